/*
 * One static, mutable SparseArray of Good records keyed by int, shared by every caller.
 */
package com.miletix.shopmodule.model.repo;

import android.util.SparseArray;

import com.miletix.shopmodule.model.Good;

public class GoodsRepo {
    public static final SparseArray<Good> goods = new SparseArray<>();
}
