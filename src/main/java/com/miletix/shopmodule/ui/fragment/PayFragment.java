/*
 * Pays for the order shown by OrderDetailActivity, which must host this dialog. Each button picks
 * its request from OrderDetailStatus.orderInfoAvailable. When it is true, pay info for the
 * existing order id is fetched. When it is false, a new order is created from
 * SimpleOrdersRepo.simpleOrders with that pay type. A reply whose code is not 1 shows the server's
 * message and calls onPayFailed, and so does any network error. For WeChat, the reply's pay info
 * becomes a PayReq handed to the WeChat app, and the outcome arrives later elsewhere. For Alipay,
 * the signed order string goes to PayTask on a new thread, and its resultStatus decides between
 * onPaySucceed and onPayFailed.
 */
package com.miletix.shopmodule.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alipay.sdk.app.PayTask;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.WeChatPayInfo;
import com.miletix.shopmodule.model.repo.OrderDetailStatus;
import com.miletix.shopmodule.model.repo.SimpleOrdersRepo;
import com.miletix.shopmodule.model.request.RequestCreateOrder;
import com.miletix.shopmodule.model.response.ResponseAlipayOrderInfo;
import com.miletix.shopmodule.model.response.ResponseWechatPayOrderInfo;
import com.miletix.shopmodule.network.NetworkHelper;
import com.miletix.shopmodule.network.ShopService;
import com.miletix.shopmodule.ui.OrderDetailActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * Pays for the order of OrderDetailActivity with WeChat Pay or Alipay. A new order (the cart in
 * SimpleOrdersRepo) is created with the chosen pay type; an existing unpaid order only asks for
 * its pay info again.
 */
public class PayFragment extends DialogFragment {
    private static final String TAG = PayFragment.class.getSimpleName();
    /**
     * Compared as a string against the "resultStatus" entry of PayTask's result map.
     */
    private static final String ALIPAY_SUCCESS = "9000";

    public static PayFragment newInstance() {
        return new PayFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay, container, false);
        view.findViewById(R.id.wechat_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithWeChat();
            }
        });
        view.findViewById(R.id.alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithAlipay();
            }
        });
        return view;
    }

    /**
     * The cast fails over any other activity, because onPayFailed and onPaySucceed live on
     * OrderDetailActivity.
     */
    private OrderDetailActivity host() {
        return (OrderDetailActivity) getActivity();
    }

    /**
     * Shared by both pay paths. A network or parsing error reports failure without a server
     * message.
     */
    private final Consumer<Throwable> onError = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            Log.d(TAG, throwable.toString());
            host().onPayFailed();
        }
    };

    private void payWithWeChat() {
        ShopService service = NetworkHelper.getShopService();
        // Example: after CartFragment's checkout, orderInfoAvailable is false and a new WeChat
        // order is created. For an existing unpaid order it is true, and only the pay info for its
        // orderid is requested.
        Observable<ResponseWechatPayOrderInfo> request = OrderDetailStatus.orderInfoAvailable
                ? service.getWeChatPayOrderInfo(host().getToken(), OrderDetailStatus.order.orderid)
                : service.createOrderWithWeChatPay(host().getToken(),
                new RequestCreateOrder(SimpleOrdersRepo.simpleOrders, RequestCreateOrder.PAYTYPE_WXPAY));
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseWechatPayOrderInfo>() {
                    @Override
                    public void accept(ResponseWechatPayOrderInfo response) {
                        // Code 1 is the only value taken as success.
                        if (response.code != 1) {
                            host().showMessage(response);
                            host().onPayFailed();
                            return;
                        }
                        WeChatPayInfo info = response.data.payinfo;
                        // Both the api and its registration use the appid that came back from the
                        // server.
                        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), info.appid);
                        api.registerApp(info.appid);
                        PayReq req = new PayReq();
                        req.appId = info.appid;
                        req.partnerId = info.partnerId;
                        req.prepayId = info.prepay_id;
                        req.nonceStr = info.nonce_str;
                        // PayReq takes the timestamp as a string, so the server's number is
                        // converted here.
                        req.timeStamp = String.valueOf(info.timestamp);
                        req.packageValue = info.packageValue;
                        req.sign = info.sign;
                        // WeChat answers through WXPayEntryActivity; a request it never got has
                        // failed here.
                        if (!api.sendReq(req)) {
                            // When sendReq succeeds, nothing more happens here. The result reaches
                            // WXPayEntryActivity, which records it for OrderDetailActivity.
                            host().onPayFailed();
                        }
                    }
                }, onError);
    }

    private void payWithAlipay() {
        ShopService service = NetworkHelper.getShopService();
        // The same choice as in payWithWeChat, with the Alipay pay type and endpoints.
        Observable<ResponseAlipayOrderInfo> request = OrderDetailStatus.orderInfoAvailable
                ? service.getAliPayOrderInfo(host().getToken(), OrderDetailStatus.order.orderid)
                : service.createOrderWithAliPay(host().getToken(),
                new RequestCreateOrder(SimpleOrdersRepo.simpleOrders, RequestCreateOrder.PAYTYPE_ALIPAY));
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseAlipayOrderInfo>() {
                    @Override
                    public void accept(ResponseAlipayOrderInfo response) {
                        if (response.code != 1) {
                            host().showMessage(response);
                            host().onPayFailed();
                            return;
                        }
                        final String orderInfo = response.data.payinfo;
                        // The activity is captured now so that the worker thread does not call
                        // getActivity later, by which point the fragment may be detached.
                        final OrderDetailActivity activity = host();
                        // payV2 blocks until Alipay answers, so it runs off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                                Log.d(TAG, "alipay result: " + result);
                                // Calling equals on the constant also treats a missing
                                // resultStatus as failure.
                                if (ALIPAY_SUCCESS.equals(result.get("resultStatus"))) {
                                    activity.onPaySucceed();
                                } else {
                                    activity.onPayFailed();
                                }
                            }
                        }).start();
                    }
                }, onError);
    }
}
