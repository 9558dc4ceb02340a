/*
 * Retrofit declaration of two backend calls, each emitting one parsed reply as an RxJava
 * Observable. One is a GET of update info and the other is a form-encoded POST that looks up
 * whether a device address is blocked.
 */
package com.miletix.acshirt.network;

import com.miletix.acshirt.model.response.ResponseBlockInfo;
import com.miletix.acshirt.model.response.ResponseUpdate;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ControllerService {

    @GET("api/update")
    @Headers("Content-Type: application/json")
    Observable<ResponseUpdate> checkUpdate();

    @FormUrlEncoded
    @POST("api/device/find")
    Observable<ResponseBlockInfo> checkBlocked(@Field("mac") String mac);

}
