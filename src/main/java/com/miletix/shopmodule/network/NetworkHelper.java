/*
 * Builds one ShopService when the class loads, on the shared GlobalHelper.client, with Gson
 * parsing JSON bodies and RxJava2 turning each call into an Observable; getShopService returns
 * that same instance to every caller.
 */
package com.miletix.shopmodule.network;

import com.miletix.basemodule.network.GlobalHelper;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * ShopModule的Network工具类
 */

public class NetworkHelper {
    private static ShopService shopService = new Retrofit.Builder()
            .baseUrl("https://shop.example/")
            .client(GlobalHelper.client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ShopService.class);


    public static ShopService getShopService() {
        return shopService;
    }

}
