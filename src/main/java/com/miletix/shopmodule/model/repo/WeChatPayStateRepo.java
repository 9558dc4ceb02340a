/*
 * Static flag for WeChat Pay success shared across the process. It stays false until something
 * sets it.
 */
package com.miletix.shopmodule.model.repo;

/**
 * 微信支付成功与否标记
 */
public class WeChatPayStateRepo {
    public static boolean success;
}
