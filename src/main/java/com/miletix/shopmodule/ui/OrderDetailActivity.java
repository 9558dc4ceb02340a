/*
 * Shows an order's items, total, status, delivery details and shipping address. It works in one of
 * two modes, chosen by the shared static OrderDetailStatus flag: a stored order opened from the
 * order list, which is read-only, or a new order built from the server-side cart. onCreate picks
 * the mode and fills the list and status, while onResume reloads the address and takes any payment
 * result left in the static WeChatPayStateRepo flag. The pay button opens PayFragment only once an
 * address is known, and onPaySucceed and onPayFailed update the screen afterwards.
 */
package com.miletix.shopmodule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.basemodule.ui.UpEnabledActivity;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.Address;
import com.miletix.shopmodule.model.AddressInfo;
import com.miletix.shopmodule.model.CartItem;
import com.miletix.shopmodule.model.Good;
import com.miletix.shopmodule.model.Order;
import com.miletix.shopmodule.model.SimpleOrder;
import com.miletix.shopmodule.model.repo.GoodsRepo;
import com.miletix.shopmodule.model.repo.OrderDetailStatus;
import com.miletix.shopmodule.model.repo.SimpleOrdersRepo;
import com.miletix.shopmodule.model.repo.WeChatPayStateRepo;
import com.miletix.shopmodule.model.response.ResponseAddressInfo;
import com.miletix.shopmodule.model.response.ResponseAllCartItems;
import com.miletix.shopmodule.network.NetworkHelper;
import com.miletix.shopmodule.ui.adapter.CartItemListAdapter;
import com.miletix.shopmodule.ui.fragment.PayFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OrderDetailActivity extends UpEnabledActivity
        implements CartItemListAdapter.OnCartItemActionListener {
    private static final String TAG = OrderDetailActivity.class.getSimpleName();

    private TextView status;
    private Button confirm;
    private Button pay;
    private Button modify;
    private TextView tv_name, tv_phone, tv_address;
    /**
     * Set true once an address is shown, from the stored order or from the server; the pay button
     * refuses to open the payment dialog while it is false.
     */
    private boolean hasAddress = false;

    private CartItemListAdapter adapter;
    /**
     * Rows currently given to the adapter; set to null when the cart request returns a non-success
     * code.
     */
    private List<CartItem> items;
    /**
     * Null until the pay button opens the dialog; onResume relies on this so that only a screen
     * that started a payment consumes the success flag, and onPaySucceed dismisses it.
     */
    private PayFragment payFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        setTitle(getString(R.string.order_detail));

        tv_name = findViewById(R.id.name);
        tv_phone = findViewById(R.id.phone);
        tv_address = findViewById(R.id.address);
        modify = findViewById(R.id.modify_address);
        // After the address screen closes, onResume calls initAddress again, so in cart mode a
        // newly added address is fetched and shown.
        modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderDetailActivity.this, AddressActivity.class);
                startActivity(intent);
            }
        });
        TextView total = findViewById(R.id.total);
        status = findViewById(R.id.status);
        confirm = findViewById(R.id.confirm_received);

        View deliveryLayout = findViewById(R.id.delivery_layout);
        TextView deliveryName = findViewById(R.id.delivery_name);
        TextView deliveryNumber = findViewById(R.id.delivery_number);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CartItemListAdapter(this, 1);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        pay = findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasAddress is only set by initAddress, so a tap made before the address request
                // returns shows the prompt instead of the dialog.
                if (hasAddress) {
                    payFragment = PayFragment.newInstance();
                    payFragment.show(getSupportFragmentManager(), "pay_fragment");
                } else {
                    showMessage(getString(R.string.please_add_address));
                }
            }
        });

        // The mode comes from static state set before this screen starts; when true,
        // OrderDetailStatus.order must already hold the order to show.
        if (OrderDetailStatus.orderInfoAvailable) {
            initListFromOrder(OrderDetailStatus.order);

            // bottom button
            if (OrderDetailStatus.order.status != Order.STATUS_UNPAID) {
                pay.setVisibility(View.GONE);
            }
            // %s prints the amount as it is stored in the order.
            total.setText(String.format("￥%s", OrderDetailStatus.order.amount));

            String statusStr = "";
            // If the status matches none of the four cases, the text stays empty and passing 0 to
            // setBackgroundResource removes the background.
            int statusColor = 0;
            switch (OrderDetailStatus.order.status) {
                case Order.STATUS_UNPAID:
                    statusStr = getString(R.string.unpaid);
                    statusColor = R.color.red;
                    break;

                case Order.STATUS_PAID:
                    statusStr = getString(R.string.paid);
                    statusColor = R.color.green;
                    break;

                // Only a delivered order shows the confirm button, so confirmReceived can only be
                // reached for that status.
                case Order.STATUS_DELIVERED:
                    statusStr = getString(R.string.delivered);
                    statusColor = R.color.blue;
                    // show delivery view
                    deliveryLayout.setVisibility(View.VISIBLE);
                    deliveryName.setText(OrderDetailStatus.order.logisticsname);
                    deliveryNumber.setText(OrderDetailStatus.order.logisticsnum);
                    // bottom view
                    confirm.setVisibility(View.VISIBLE);
                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmReceived();
                        }
                    });
                    break;

                // A received order shows the same delivery details but no confirm button, because
                // nothing is left to confirm.
                case Order.STATUS_RECEIVED:
                    statusStr = getString(R.string.received);
                    statusColor = R.color.black;
                    // show delivery view
                    deliveryLayout.setVisibility(View.VISIBLE);
                    deliveryName.setText(OrderDetailStatus.order.logisticsname);
                    deliveryNumber.setText(OrderDetailStatus.order.logisticsnum);
                    break;
            }
            status.setText(statusStr);
            status.setBackgroundResource(statusColor);
        } else {
            initListFromCart();
            // %d needs an integral total; for example a total of 128 is shown as ￥128.
            total.setText(String.format("￥%d", SimpleOrdersRepo.getTotal()));
            status.setText(getString(R.string.unpaid));
            status.setBackgroundResource(R.color.red);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on the first one, so the address always reflects what the
        // address screen last saved.
        initAddress();

        // The payment result arrives through the static WeChatPayStateRepo flag, so it is checked
        // on every resume, including the return from the payment screen. Only the screen that
        // opened the pay dialog takes it.
        if (WeChatPayStateRepo.success && payFragment != null) {
            onPaySucceed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // reset pay state
        WeChatPayStateRepo.success = false;
    }

    /**
     * For a stored order the address comes from the order and cannot be edited; in cart mode the
     * current default address is requested from the server with the session token.
     */
    private void initAddress() {
        if (OrderDetailStatus.orderInfoAvailable) {
            Address address = OrderDetailStatus.order.address;
            if (address != null) {
                hasAddress = true;
                tv_name.setText(address.name);
                tv_phone.setText(address.phone);
                tv_address.setText(address.address);
            }
            // INVISIBLE hides the button but keeps its space in the layout.
            modify.setVisibility(View.INVISIBLE);
        } else {
            NetworkHelper.getShopService()
                    .getAddress(getToken())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<ResponseAddressInfo>() {
                        @Override
                        public void accept(ResponseAddressInfo addressInfo) throws Exception {
                            // A code of 1 means success; any other code is treated as "no
                            // address", which leaves hasAddress unchanged and relabels the modify
                            // button for adding one.
                            if (addressInfo.code == 1) {
                                AddressInfo data = addressInfo.data;
                                hasAddress = true;
                                tv_name.setText(data.name);
                                tv_phone.setText(data.phone);
                                tv_address.setText(data.address);
                            } else {
                                showMessage(getString(R.string.please_add_address));
                                modify.setText(getString(R.string.add_address));
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.d(TAG, throwable.toString());
                            showMessage(getString(R.string.network_error));
                        }
                    });
        }
    }

    /**
     * Fills the list from the user's cart on the server; the result arrives on the main thread
     * after onCreate has returned.
     */
    private void initListFromCart() {
        NetworkHelper.getShopService()
                .getAllCartItems(getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseAllCartItems>() {
                    @Override
                    public void accept(ResponseAllCartItems responseAllCartItems) {
                        if (responseAllCartItems.code == 1) {
                            items = responseAllCartItems.data;
                            adapter.setData(items);
                        } else {
                            // Clearing the adapter on failure keeps an earlier list from being
                            // shown as this order.
                            items = null;
                            adapter.setData(null);
                            showMessage(responseAllCartItems);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG, throwable.toString());
                        showMessage(getString(R.string.network_error));
                    }
                });
    }

    /**
     * Converts the stored order's goods into cart rows, so the same adapter can show them without
     * a network call.
     */
    private void initListFromOrder(Order order) {
        items = getCartItemsFromOrder(order);
        adapter.setData(items);
    }

    /**
     * Sends the stored order's id to the server; the status text and button change only on code 1,
     * but the server message is shown in either case.
     */
    private void confirmReceived() {
        NetworkHelper.getShopService()
                .confirmReceived(getToken(), OrderDetailStatus.order.orderid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse baseResponse) {
                        if (baseResponse.code == 1) {
                            status.setText(getString(R.string.received));
                            status.setBackgroundResource(R.color.black);
                            confirm.setVisibility(View.GONE);
                        }
                        showMessage(baseResponse);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG, throwable.toString());
                        showMessage(getString(R.string.network_error));
                    }
                });
    }

    @Override
    public void onItemClick(View view) {
        // Expects the tapped view's tag to hold the CartItem of that row.
        CartItem item = (CartItem) view.getTag();
        // Goods missing from GoodsRepo.goods are treated as no longer sold, so no detail screen is
        // opened for them.
        Good good = GoodsRepo.goods.get(item.gid);
        if (good != null) {
            Intent intent = new Intent(OrderDetailActivity.this, GoodDetailActivity.class);
            intent.putExtra("good_id", item.gid);
            startActivity(intent);
        } else {
            showMessage("此商品已下架");
        }
    }

    @Override
    public void onDeleteClick(View view) {
        // this is order detail view, cannot delete actually
    }

    /**
     * Posts its work to the UI thread so it can be called from any thread; payFragment must be
     * non-null when the posted work runs, which the check in onResume guarantees for that caller.
     */
    public void onPaySucceed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                modify.setVisibility(View.INVISIBLE);
                pay.setVisibility(View.GONE);
                status.setText(getString(R.string.paid));
                status.setBackgroundResource(R.color.green);
                payFragment.dismiss();
            }
        });
    }

    /**
     * Leaves the dialog and the buttons as they are, so the user can try to pay again.
     */
    public void onPayFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage("支付失败");
            }
        });
    }

    /**
     * order.goods and order.goods2 are read as parallel lists by index, so goods2 must have at
     * least as many entries as goods. For example, an order with two goods gives two rows, the
     * second made from goods.get(1) and goods2.get(1). Each row gets a random id and 0 as its
     * second argument.
     */
    private static List<CartItem> getCartItemsFromOrder(Order order) {
        List<CartItem> list = new ArrayList<>(order.goods.size());
        Random random = new Random();
        for (int i = 0; i < order.goods.size(); i++) {
            SimpleOrder o = order.goods.get(i);
            list.add(new CartItem(random.nextInt(), 0, o.gid, o.num, o.type, order.goods2.get(i)));
        }
        return list;
    }
}
