/*
 * Declares the shop backend's HTTP endpoints for Retrofit, which NetworkHelper turns into the
 * single shared implementation. Each method returns an RxJava2 Observable that sends its request
 * only when subscribed and emits one parsed response or an error. The goods calls, getCode and
 * login carry no token; every address, cart and order call takes the session token as a "token"
 * header. Parameters marked @Body are serialized to JSON by Gson, while @FormUrlEncoded methods
 * send their @Field values as form parameters.
 */
package com.miletix.shopmodule.network;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.shopmodule.model.SimpleOrder;
import com.miletix.shopmodule.model.request.RequestAddress;
import com.miletix.shopmodule.model.request.RequestCreateOrder;
import com.miletix.shopmodule.model.request.RequestLogin;
import com.miletix.shopmodule.model.request.RequestUpdateCartItem;
import com.miletix.shopmodule.model.response.ResponseAddressInfo;
import com.miletix.shopmodule.model.response.ResponseAlipayOrderInfo;
import com.miletix.shopmodule.model.response.ResponseAllCartItems;
import com.miletix.shopmodule.model.response.ResponseAllGoods;
import com.miletix.shopmodule.model.response.ResponseAllOrders;
import com.miletix.shopmodule.model.response.ResponseLogin;
import com.miletix.shopmodule.model.response.ResponseSingleGood;
import com.miletix.shopmodule.model.response.ResponseWechatPayOrderInfo;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * ShopModule的Retrofit Service
 */

public interface ShopService {

    /**
     * Paths are relative to the base URL set in NetworkHelper.
     */
    @GET("api/goods/lists")
    Observable<ResponseAllGoods> getAllGoods();

    /**
     * The id is substituted into the path, so good 12 requests api/goods/goodsfind/id/12.
     */
    @GET("api/goods/goodsfind/id/{id}")
    Observable<ResponseSingleGood> getSingleGood(@Path("id") int id);

    /********************************************************************************
     **************************** 用户登录 ****************************
     ********************************************************************************/

    @FormUrlEncoded
    @POST("api/send/message")
    Observable<BaseResponse> getCode(@Field("phone") String phone);

    /**
     * Unlike getCode, which sends the phone as a form field, login posts RequestLogin as a JSON
     * body.
     */
    @Headers("Content-Type: application/json")
    @POST("api/login/index")
    Observable<ResponseLogin> login(@Body RequestLogin requestLogin);

    /********************************************************************************
     **************************** 地址 ****************************
     ********************************************************************************/

    @Headers("Content-Type: application/json")
    @GET("api/address/checkaddress")
    Observable<ResponseAddressInfo> getAddress(@Header("token") String token);

    /**
     * addAddress and updateAddress take the same RequestAddress body and response type and differ
     * only in path; AddressActivity picks between them by whether an address has already loaded.
     */
    @Headers("Content-Type: application/json")
    @POST("api/address/addressadd")
    Observable<ResponseAddressInfo> addAddress(@Header("token") String token,
                                               @Body RequestAddress requestAddress);

    @Headers("Content-Type: application/json")
    @POST("api/address/addressupdate")
    Observable<ResponseAddressInfo> updateAddress(@Header("token") String token,
                                                  @Body RequestAddress requestAddress);

    /********************************************************************************
     **************************** 购物车 ****************************
     ********************************************************************************/

    @Headers("Content-Type: application/json")
    @GET("api/shopping/shoppingall")
    Observable<ResponseAllCartItems> getAllCartItems(@Header("token") String token);

    /**
     * The body is a SimpleOrder, the same object GoodDetailActivity builds from the good id,
     * amount, type and price.
     */
    @Headers("Content-Type: application/json")
    @POST("api/shopping/shoppingadd")
    Observable<BaseResponse> addCartItem(@Header("token") String token,
                                         @Body SimpleOrder cartItem);

    @Headers("Content-Type: application/json")
    @POST("api/shopping/shoppingupdate")
    Observable<BaseResponse> updateCartItem(@Header("token") String token,
                                            @Body RequestUpdateCartItem requestUpdateCartItem);

    /**
     * Deletion is a GET with the cart item id in the path, e.g. id 7 gives
     * api/shopping/shoppingdel/id/7.
     */
    @Headers("Content-Type: application/json")
    @GET("api/shopping/shoppingdel/id/{id}")
    Observable<BaseResponse> deleteCartItem(@Header("token") String token,
                                            @Path("id") int id);

    /********************************************************************************
     **************************** 订单 ****************************
     ********************************************************************************/

    @Headers("Content-Type: application/json")
    @POST("api/order/createorder")
    Observable<ResponseWechatPayOrderInfo> createOrderWithWeChatPay(@Header("token") String token,
                                                                     @Body RequestCreateOrder requestCreateOrder);

    /**
     * Both createOrder methods post the same RequestCreateOrder to the same path; only the
     * response class Gson parses the reply into differs, so the method chosen decides how the
     * reply is read.
     */
    @Headers("Content-Type: application/json")
    @POST("api/order/createorder")
    Observable<ResponseAlipayOrderInfo> createOrderWithAliPay(@Header("token") String token,
                                                               @Body RequestCreateOrder requestCreateOrder);

    /**
     * Order actions by id send a form field rather than JSON, and the id is a String here, unlike
     * the int path ids of goods and cart items.
     */
    @FormUrlEncoded
    @POST("api/order/received")
    Observable<BaseResponse> confirmReceived(@Header("token") String token,
                                                   @Field("orderid") String orderId);

    /**
     * getWeChatPayOrderInfo and getAliPayOrderInfo fetch payment info for an existing order by its
     * id, returning the same response classes as the matching createOrder method.
     */
    @FormUrlEncoded
    @POST("api/againpay/wxpay")
    Observable<ResponseWechatPayOrderInfo> getWeChatPayOrderInfo(@Header("token") String token,
                                                                 @Field("orderid") String orderId);

    @FormUrlEncoded
    @POST("api/againpay/alipay")
    Observable<ResponseAlipayOrderInfo> getAliPayOrderInfo(@Header("token") String token,
                                                            @Field("orderid") String orderId);

    /**
     * Fetches all orders for the given token in one ResponseAllOrders.
     */
    @Headers("Content-Type: application/json")
    @GET("api/order/orderall")
    Observable<ResponseAllOrders> getAllOrders(@Header("token") String token);
}
