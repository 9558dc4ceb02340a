/*
 * Builds one ControllerService when the class is first loaded and hands that same instance to
 * every caller.
 */
package com.miletix.acshirt.network;

import com.miletix.basemodule.network.GlobalHelper;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkHelper {
    /**
     * Uses the shared OkHttp client from GlobalHelper and the RxJava2 adapter, so each call
     * returns an Observable. Gson maps JSON bodies into the response classes, and relative paths
     * such as api/update resolve against the base URL.
     */
    private static ControllerService controllerService = new Retrofit.Builder()
            .baseUrl("https://shop.vendor.example/")
            .client(GlobalHelper.client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ControllerService.class);

    public static ControllerService getControllerService() {
        return controllerService;
    }
}
