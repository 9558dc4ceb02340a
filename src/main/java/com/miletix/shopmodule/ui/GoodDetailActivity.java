/*
 * Shows one good from GoodsRepo, chosen by the good_id intent extra, and lets the user pick a type
 * and amount and add it to the cart. onCreate fills the slider, name, price and stock from the
 * cached Good, wires the buttons, then requests the good's detail, whose reply refreshes the
 * stock, renders the HTML description and adds one chip per type. Tapping a chip sets
 * selectedType, which the add button needs together with a positive amount and a login before
 * addToCart posts a SimpleOrder. Images in the description are made clickable by setUpImageClick
 * and open full size in bigImageView, which back or Up hides again.
 */
package com.miletix.shopmodule.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.miletix.basemodule.model.response.BaseResponse;
import com.miletix.basemodule.ui.BaseActivity;
import com.miletix.shopmodule.GlideImageGetter;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.Good;
import com.miletix.shopmodule.model.GoodDetail;
import com.miletix.shopmodule.model.SimpleOrder;
import com.miletix.shopmodule.model.TypePOJO;
import com.miletix.shopmodule.model.repo.GoodsRepo;
import com.miletix.shopmodule.model.response.ResponseSingleGood;
import com.miletix.shopmodule.network.NetworkHelper;
import com.miletix.shopmodule.ui.adapter.ImageSliderAdapter;
import com.miletix.shopmodule.ui.fragment.CartFragment;
import com.github.piasy.biv.view.BigImageView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import me.relex.circleindicator.CircleIndicator;

/**
 * GoodDetail界面
 */

public class GoodDetailActivity extends BaseActivity {
    private static final String TAG = "GoodDetailActivity";

    private TextView number;
    private EditText et_amount;
    private ChipGroup chipGroup;

    /**
     * Null until a chip is checked; since chips only exist after the detail reply, adding cannot
     * succeed before it arrives.
     */
    private String selectedType;
    /**
     * Created in onCreate on the main thread, so runnables it posts run there too.
     */
    private Handler handler;
    private BigImageView bigImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_detail);

        // The extra defaults to -1 when absent; the good is read from the in-memory GoodsRepo
        // rather than fetched.
        int selectedGood = getIntent().getIntExtra("good_id", -1);
        final Good good = GoodsRepo.goods.get(selectedGood);
        // With no good the layout stays shown, but nothing is filled or wired and no detail
        // request is made.
        if (null == good)
            return;

        // Top Toolbar
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
            actionBar.setDisplayHomeAsUpEnabled(true);

        this.setTitle(good.gname);
        handler = new Handler();

        // 轮播图
        ViewPager viewPager = this.findViewById(R.id.view_pager);
        CircleIndicator circleIndicator = this.findViewById(R.id.indicator);
        ImageSliderAdapter gAdapter = new ImageSliderAdapter(this, good.gimg);
        viewPager.setAdapter(gAdapter);
        circleIndicator.setViewPager(viewPager);

        // 商品名称、价格、剩余件数
        TextView name = this.findViewById(R.id.name);
        name.setText(good.gname);
        TextView price = this.findViewById(R.id.price);
        price.setText(String.format("￥%s", String.valueOf(good.price)));
        number = this.findViewById(R.id.number);
        // Counts come from the cached entry, e.g. num 12 shows as 12件; the detail reply later
        // overwrites this with the server's count.
        number.setText(String.format("%s件", String.valueOf(good.num)));
        et_amount = this.findViewById(R.id.amount);
        chipGroup = this.findViewById(R.id.chip_group);
        // Single selection lets at most one type chip be checked at a time, matching the single
        // selectedType.
        chipGroup.setSingleSelection(true);

        // 免费试用
        this.findViewById(R.id.free_trial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://shop.example/shop/free/index"));
                startActivity(intent);
            }
        });

        // 购物车
        Button button_cart = this.findViewById(R.id.cart);
        button_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLoggedIn comes from the base class; logged-out users are sent to LoginActivity
                // instead of seeing the cart.
                if (isLoggedIn()) {
                    CartFragment.newInstance()
                            .show(getSupportFragmentManager(), "cart_fragment");
                } else {
                    startActivity(new Intent(GoodDetailActivity.this, LoginActivity.class));
                }
            }
        });

        // 添加购物车
        Button button_add = this.findViewById(R.id.add);
        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoggedIn()) {
                    // Checks run in order: login, a chosen type, then a positive amount; only a
                    // missing type produces a message.
                    if (null != selectedType) {
                        int amount;
                        try {
                            // Empty, non-numeric or out-of-int-range text such as 99999999999
                            // throws NumberFormatException and falls back to 0.
                            amount = Integer.parseInt(et_amount.getText().toString());
                        } catch (NumberFormatException e) {
                            // 数量为空或不是数字时不添加
                            amount = 0;
                        }
                        // Zero or negative amounts, including the fallback, are dropped silently;
                        // e.g. 3 sends SimpleOrder(good.id, 3, selectedType, good.price).
                        if (amount > 0) {
                            addToCart(new SimpleOrder(good.id, amount, selectedType, good.price));
                        }
                    } else {
                        showMessage("请选择尺码");
                    }
                } else {
                    startActivity(new Intent(GoodDetailActivity.this, LoginActivity.class));
                }
            }
        });

        // 大图
        bigImageView = this.findViewById(R.id.bigImage);

        // 商品描述
        NetworkHelper.getShopService().getSingleGood(good.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResponseSingleGood>() {
                               @Override
                               public void accept(ResponseSingleGood responseSingleGood) {
                                   // The reply's data refreshes the stock count shown from the
                                   // cached good, then builds the description and the type chips.
                                   GoodDetail currentGoodDetail = responseSingleGood.data;
                                   number.setText(String.format("%s件", String.valueOf(currentGoodDetail.num)));
                                   TextView describe = GoodDetailActivity.this.findViewById(R.id.describe);
                                   // Negative extra spacing of 20% of the font spacing tightens
                                   // lines, e.g. 50px font spacing adds -10px per line with
                                   // multiplier 1.0.
                                   describe.setLineSpacing(-describe.getPaint().getFontSpacing() * 0.2f, 1.0f);
                                   // GlideImageGetter supplies drawables for img tags, so each
                                   // image becomes an ImageSpan; the Spanned result is cast to
                                   // Spannable so spans can be added.
                                   Spannable spannable = (Spannable) Html.fromHtml(currentGoodDetail.describe, new GlideImageGetter(describe), null);
                                   // Spans are added before setText so the text handed to the view
                                   // already has them, and LinkMovementMethod below is what routes
                                   // taps to them.
                                   setUpImageClick(spannable);
                                   describe.setText(spannable);
                                   describe.setMovementMethod(LinkMovementMethod.getInstance());
                                   // 类型
                                   for (TypePOJO typePOJO : currentGoodDetail.type) {
                                       // One checkable chip per type, all sharing
                                       // onChipClickListener, which reads the chip's checked state
                                       // after the tap toggles it.
                                       Chip chip = new Chip(GoodDetailActivity.this);
                                       chip.setChipText(typePOJO.type);
                                       chip.setCheckable(true);
                                       chip.setOnClickListener(onChipClickListener);
                                       chipGroup.addView(chip);
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.d(TAG, throwable.toString());
                                showMessage(getString(R.string.network_error));
                            }
                        });
    }

    /**
     * Field initializers run before onCreate, so this listener exists when the chips are created.
     */
    private View.OnClickListener onChipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Chip chip = (Chip) v;
            // This is the only place selectedType is set. It holds the text of the checked chip,
            // or null once a tap unchecks it.
            selectedType = chip.isChecked() ? chip.getChipText().toString() : null;
            Log.d(TAG, "selected: " + selectedType);
        }
    };

    private void addToCart(SimpleOrder simpleOrder) {
        Log.d(TAG, simpleOrder.toString());
        // Posts the order with the current token and shows whatever reply comes back, success or
        // not; the amount field is not cleared.
        NetworkHelper.getShopService().addCartItem(getToken(), simpleOrder)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseResponse>() {
                               @Override
                               public void accept(BaseResponse baseResponse) throws Exception {
                                   showMessage(baseResponse);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Log.d(TAG, throwable.toString());
                                showMessage(getString(R.string.network_error));
                            }
                        });
    }

    /**
     * For each ImageSpan in the description, lays a URLSpan over the same range with the same
     * flags, carrying the image's source URL. The ImageSpan stays, so the picture is still drawn,
     * while the overridden onClick shows the image in bigImageView instead of opening the link.
     */
    private void setUpImageClick(Spannable html) {
        ImageSpan[] images = html.getSpans(0, html.length(), ImageSpan.class);
        for (ImageSpan image : images) {
            int flag = html.getSpanFlags(image);
            int start = html.getSpanStart(image);
            int end = html.getSpanEnd(image);
            URLSpan urlSpan = new URLSpan(image.getSource()) {
                @Override
                public void onClick(View widget) {
                    showBigImage(getURL());
                }
            };
            html.setSpan(urlSpan, start, end, flag);
        }
    }

    /**
     * showImage starts loading the URI at once; the view becomes visible 100 ms later through
     * handler on the main thread.
     */
    private void showBigImage(String url) {
        bigImageView.showImage(Uri.parse(url));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bigImageView.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled here; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While the large image is shown, back hides it instead of leaving the screen. The toolbar
        // Up button is routed here as well. An unknown good leaves bigImageView unset.
        if (bigImageView != null && bigImageView.getVisibility() == View.VISIBLE) {
            bigImageView.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }
}
