/*
 * Loads the user's orders from the server when the screen is created and lists them. Tapping an
 * order stores it in the static OrderDetailStatus fields and opens OrderDetailActivity, which
 * reads those fields instead of intent extras.
 */
package com.miletix.shopmodule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletix.basemodule.ui.UpEnabledActivity;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.Order;
import com.miletix.shopmodule.model.repo.OrderDetailStatus;
import com.miletix.shopmodule.model.response.ResponseAllOrders;
import com.miletix.shopmodule.network.NetworkHelper;
import com.miletix.shopmodule.ui.adapter.OrderListAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class OrderListActivity extends UpEnabledActivity
        implements OrderListAdapter.OnOrderActionListener {
    private static final String TAG = OrderListActivity.class.getSimpleName();

    private OrderListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        setTitle(getString(R.string.my_orders));
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrderListAdapter(this);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // Requested only in onCreate, so the list is not refreshed when the user comes back from a
        // detail screen.
        NetworkHelper.getShopService()
                .getAllOrders(getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseAllOrders>() {
                    @Override
                    public void accept(ResponseAllOrders responseAllOrders) {
                        // A code of 1 means success; on any other code the adapter keeps no data
                        // and the server message is shown.
                        if (responseAllOrders.code == 1) {
                            adapter.setData(responseAllOrders.data);
                        } else {
                            showMessage(responseAllOrders);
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

    @Override
    public void onItemClick(View view) {
        // The order must be stored before the flag is set and the screen starts, because
        // OrderDetailActivity reads both fields in onCreate to choose its read-only mode.
        OrderDetailStatus.order = (Order) view.getTag();
        OrderDetailStatus.orderInfoAvailable = true;
        startActivity(new Intent(this, OrderDetailActivity.class));
    }
}
