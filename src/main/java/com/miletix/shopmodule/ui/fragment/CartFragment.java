/*
 * Shows the server-side cart of the logged-in user in a dialog. Each time its view is created, the
 * cart is fetched with the host's token. A reply with code 1 replaces items, while any other code
 * clears items and shows the server's message. Deleting a row calls the server and then reloads
 * the whole list. Checkout copies the rows into the static SimpleOrdersRepo and marks
 * OrderDetailStatus as having no order yet, so the order screen and PayFragment treat the order as
 * new. The host activity must be a BaseActivity, because the token and messages come from it.
 */
package com.miletix.shopmodule.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.basemodule.ui.BaseActivity;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.CartItem;
import com.miletix.shopmodule.model.Good;
import com.miletix.shopmodule.model.SimpleOrder;
import com.miletix.shopmodule.model.repo.GoodsRepo;
import com.miletix.shopmodule.model.repo.OrderDetailStatus;
import com.miletix.shopmodule.model.repo.SimpleOrdersRepo;
import com.miletix.shopmodule.model.response.ResponseAllCartItems;
import com.miletix.shopmodule.network.NetworkHelper;
import com.miletix.shopmodule.ui.GoodDetailActivity;
import com.miletix.shopmodule.ui.OrderDetailActivity;
import com.miletix.shopmodule.ui.adapter.CartItemListAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's cart as a dialog over a BaseActivity: rows with a delete button, a tap opens the
 * good, and checkout turns the rows into a new order in OrderDetailActivity.
 */
public class CartFragment extends DialogFragment implements CartItemListAdapter.OnCartItemActionListener {
    private static final String TAG = CartFragment.class.getSimpleName();

    /**
     * The adapter is built in onCreateView and refilled after every load.
     */
    private CartItemListAdapter adapter;
    /**
     * Null before the first reply and after a reply with a non-1 code. checkout does nothing while
     * it is null or empty.
     */
    private List<CartItem> items;

    public static CartFragment newInstance() {
        return new CartFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Passing this routes row taps and delete taps back to onItemClick and onDeleteClick.
        adapter = new CartItemListAdapter(this, 0);
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.checkout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });
        // Starts the fetch as soon as the view exists, so an empty list shows until the reply
        // arrives.
        loadCart();
        return view;
    }

    /**
     * The cast fails if the dialog is shown over an activity that is not a BaseActivity.
     */
    private BaseActivity host() {
        return (BaseActivity) getActivity();
    }

    private void loadCart() {
        // The request runs on the io scheduler and its result is handled on the main thread, where
        // the adapter and toasts may be touched.
        NetworkHelper.getShopService()
                .getAllCartItems(host().getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseAllCartItems>() {
                    @Override
                    public void accept(ResponseAllCartItems responseAllCartItems) {
                        // Code 1 is the only value treated as success here.
                        if (responseAllCartItems.code == 1) {
                            items = responseAllCartItems.data;
                        } else {
                            // Dropping the old rows keeps checkout from ordering a cart the server
                            // just failed to return.
                            items = null;
                            host().showMessage(responseAllCartItems);
                        }
                        adapter.setData(items);
                    }
                }, new Consumer<Throwable>() {
                    // On a network error, items and the list keep whatever the last successful
                    // load gave them.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG, throwable.toString());
                        host().showMessage(getString(R.string.network_error));
                    }
                });
    }

    @Override
    public void onItemClick(View view) {
        // The row view's tag must hold its CartItem, or this cast fails.
        CartItem item = (CartItem) view.getTag();
        // Only goods present in GoodsRepo can be opened. For a gid with no entry there, a message
        // is shown instead.
        Good good = GoodsRepo.goods.get(item.gid);
        if (good != null) {
            Intent intent = new Intent(getActivity(), GoodDetailActivity.class);
            // The detail screen receives only the good's id under "good_id".
            intent.putExtra("good_id", item.gid);
            startActivity(intent);
        } else {
            host().showMessage("此商品已下架");
        }
    }

    /**
     * Deletes the row's item on the server, then reloads the cart.
     */
    @Override
    public void onDeleteClick(View view) {
        CartItem item = (CartItem) view.getTag();
        NetworkHelper.getShopService()
                .deleteCartItem(host().getToken(), item.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse>() {
                    @Override
                    public void accept(BaseResponse baseResponse) {
                        // The server's message is shown and the cart reloaded whatever the reply
                        // code, so a refused delete just redraws the same rows.
                        host().showMessage(baseResponse);
                        loadCart();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // After a network error the cart is not reloaded.
                        Log.d(TAG, throwable.toString());
                        host().showMessage(getString(R.string.network_error));
                    }
                });
    }

    /**
     * The order lines take each row's good, amount, type and the good's unit price.
     */
    private void checkout() {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Example: two rows, one with gid 3 and num 2 and one with gid 5 and num 1, become two
        // SimpleOrder lines in the same order.
        List<SimpleOrder> simpleOrders = new ArrayList<>(items.size());
        for (CartItem item : items) {
            simpleOrders.add(new SimpleOrder(item.gid, item.num, item.type, item.goods.price));
        }
        // Replaces the shared list that PayFragment sends when it creates the order.
        SimpleOrdersRepo.simpleOrders = simpleOrders;
        // Tells PayFragment that no server order exists yet, so it creates one instead of fetching
        // pay info.
        OrderDetailStatus.orderInfoAvailable = false;
        startActivity(new Intent(getActivity(), OrderDetailActivity.class));
        // The cart dialog closes once the order screen has been started.
        dismiss();
    }
}
