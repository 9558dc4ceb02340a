/*
 * Lists the shop's goods and routes the user to login, cart, orders, goods details and outside
 * links. onCreate fetches every good once from the shop service on an io thread and handles the
 * result on the main thread, where each good is stored by id in GoodsRepo.goods before the adapter
 * gets the list. Login state comes from BaseActivity's isLoggedIn, getToken and logout. The status
 * label, cart button and orders button each send a logged-out user to LoginActivity instead.
 * checkToken runs at creation when logged in, and onResume refreshes the label so a login finished
 * elsewhere shows on return.
 */
package com.miletix.shopmodule.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletix.basemodule.ui.BaseActivity;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.Good;
import com.miletix.shopmodule.model.repo.GoodsRepo;
import com.miletix.shopmodule.model.repo.OrderDetailStatus;
import com.miletix.shopmodule.model.response.ResponseAllCartItems;
import com.miletix.shopmodule.model.response.ResponseAllGoods;
import com.miletix.shopmodule.network.NetworkHelper;
import com.miletix.shopmodule.ui.adapter.GoodListAdapter;
import com.miletix.shopmodule.ui.fragment.CartFragment;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.glide.GlideImageLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class GoodListActivity extends BaseActivity implements GoodListAdapter.OnItemClickListener {
    private static final String TAG = GoodListActivity.class.getSimpleName();

    /**
     * Kept as a field because the goods subscriber fills it after onCreate has returned.
     */
    private GoodListAdapter adapter;
    /**
     * Read by updateLoginUI on every resume and after each logout.
     */
    private TextView loginStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.good_list));
        // Sets the shared OrderDetailStatus flag back to false each time this screen is created.
        OrderDetailStatus.orderInfoAvailable = false;
        loginStatus = findViewById(R.id.login_status);
        loginStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-in tap asks for confirmation through LogoutFragment instead of logging
                // out at once.
                if (isLoggedIn()) {
                    LogoutFragment.newInstance().show(getSupportFragmentManager(), "dialog");
                } else {
                    startActivity(new Intent(GoodListActivity.this, LoginActivity.class));
                }
            }
        });
        // Gives the BigImageViewer library a Glide loader, using the application context so the
        // loader does not hold this activity.
        BigImageViewer.initialize(GlideImageLoader.with(getApplicationContext()));
        RecyclerView rv = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        rv.setLayoutManager(lm);
        adapter = new GoodListAdapter(this);
        rv.setAdapter(adapter);
        // The request runs on Schedulers.io() and its result arrives on the main thread, which is
        // what lets the consumers touch the adapter and show messages.
        NetworkHelper.getShopService().getAllGoods()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseAllGoods>() {
                    @Override
                    public void accept(ResponseAllGoods shopGoods) {
                        // Each good is cached by id before display; onGoodItemClick later passes
                        // only the id onward.
                        for (Good good : shopGoods.data) {
                            GoodsRepo.goods.put(good.id, good);
                        }
                        adapter.setData(shopGoods.data);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the list stays empty and only a network-error message is
                        // shown.
                        Log.d(TAG, throwable.toString());
                        showMessage(getString(R.string.network_error));
                    }
                });

        Button cart = findViewById(R.id.cart);
        cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoggedIn()) {
                    CartFragment.newInstance().show(getSupportFragmentManager(), "cart_fragment");
                } else {
                    startActivity(new Intent(GoodListActivity.this, LoginActivity.class));
                }
            }
        });
        Button myOrders = findViewById(R.id.my_orders);
        myOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLoggedIn()) {
                    startActivity(new Intent(GoodListActivity.this, OrderListActivity.class));
                } else {
                    startActivity(new Intent(GoodListActivity.this, LoginActivity.class));
                }
            }
        });

        // Only runs when a login is already recorded, since the probe needs a stored token.
        if (isLoggedIn()) {
            checkToken();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLoginUI();
    }

    // Requests the cart with the stored token; an error code of 100 or above logs the user out.
    private void checkToken() {
        NetworkHelper.getShopService().getAllCartItems(getToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseAllCartItems>() {
                    @Override
                    public void accept(ResponseAllCartItems responseAllCartItems) throws Exception {
                        // Any other code leaves the stored login untouched.
                        if (responseAllCartItems.code >= 100) {
                            onLogout();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network failure is only logged, so being offline never logs the user
                        // out.
                        Log.d(TAG, throwable.toString());
                    }
                });
    }

    /**
     * Shared by checkToken and LogoutFragment's OK button; the label is refreshed right away
     * because no resume follows either path.
     */
    private void onLogout() {
        logout();
        updateLoginUI();
    }

    /**
     * Called from onResume, so returning from LoginActivity after it finishes shows the new state.
     */
    private void updateLoginUI() {
        if (isLoggedIn()) {
            loginStatus.setText(R.string.logged_in);
        } else {
            loginStatus.setText(R.string.logged_out);
        }
    }

    @Override
    public void onGoodItemClick(View view) {
        // The adapter must have set the clicked row's tag to its Good; any other tag makes this
        // cast throw.
        Good good = (Good) view.getTag();
        Intent intent = new Intent(this, GoodDetailActivity.class);
        intent.putExtra("good_id", good.id);
        startActivity(intent);
    }

    @Override
    public void onBannerGuanwangClick() {
        // Banner taps open a fixed address in whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://shop.example/"));
        startActivity(intent);
    }

    @Override
    public void onBannerTaobaoClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://taobao-store.example/"));
        startActivity(intent);
    }

    @Override
    public void onBannerWeidianClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://weidian-store.example/"));
        startActivity(intent);
    }

    @Override
    public void onBannerKefuClick() {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.fromParts("tel", "10000000000", null);
        intent.setData(data);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in onCreate, handled as a plain back press.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks before logging out. OK casts the host to GoodListActivity and calls its onLogout, so
     * the dialog works only when shown from that activity. Cancel has an empty handler and just
     * dismisses the dialog. The class is static with a no-argument factory, as DialogFragment
     * needs in order to be recreated.
     */
    public static class LogoutFragment extends DialogFragment {

        public static LogoutFragment newInstance() {
            return new LogoutFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.log_out)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((GoodListActivity) getActivity()).onLogout();
                                }
                            }
                    )
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    )
                    .create();
        }
    }

}
