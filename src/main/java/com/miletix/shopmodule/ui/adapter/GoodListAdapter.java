/*
 * Shows a store front in a RecyclerView: a banner row at position 0 followed by one row per Good.
 * setData replaces the list and redraws, and the banner row is present even with no data.
 * getItemViewType picks the banner type for position 0 and the good type otherwise.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder shifts the position by one
 * to index the list. All clicks go to one listener: each good row reports its view, whose tag is
 * the bound Good, and each of the four banner views has its own callback.
 */
package com.miletix.shopmodule.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miletix.shopmodule.GlideApp;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.Good;

import java.util.List;

public class GoodListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_GOOD = 1;
    private static final int TYPE_BANNER = 2;
    private List<Good> goods;
    private OnItemClickListener listener;

    public GoodListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(List<Good> data) {
        goods = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // one extra row for the banner at the top
        int itemCount = 1;
        if (goods != null) {
            itemCount += goods.size();
        }
        return itemCount;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The banner holder wires its clicks once here and needs no binding afterwards.
        if (viewType == TYPE_BANNER) {
            View views = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
            return new BannerViewHolder(views, listener);
        } else if (viewType == TYPE_GOOD) {
            View views = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_good, parent, false);
            // The click listener is attached when the view is inflated, not on each bind; the Good
            // reaches the listener through the tag set in fillData.
            views.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onGoodItemClick(view);
                }
            });
            return new GoodViewHolder(views);
        } else {
            throw new RuntimeException("wrong view type");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Banner holders are left untouched here.
        if (holder instanceof GoodViewHolder){
            // Rows start at 1 because of the banner, so position 3 binds goods.get(2).
            if (goods != null && goods.size() > 0) {
                ((GoodViewHolder) holder).fillData(goods.get(position - 1));
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return goods.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the only banner position; every other position maps to a good.
        if (position < 1) {
            return TYPE_BANNER;
        }
        return TYPE_GOOD;
    }

    static class GoodViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView name;
        final TextView price;
        private View itemView;
        GoodViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);
        }

        void fillData(Good good) {
            itemView.setTag(good);
            // Only the first image in gimg is shown, so each good needs at least one.
            GlideApp.with(imageView.getContext())
                    .load(good.gimg.get(0))
                    .into(imageView);
            name.setText(good.gname);
            // Nests the currency sign inside the label; for example, a price of 25 gives "单价 ￥25".
            price.setText(String.format("单价 %s",String.format("￥%s",String.valueOf(good.price))));
        }
    }

    static class BannerViewHolder extends RecyclerView.ViewHolder{
        final View guanwang, taobao, weidian, kefu;

        /**
         * Each of the four views gets its own callback. None of them depends on a position or on
         * data, so the holder needs nothing after construction.
         */
        BannerViewHolder(View view,OnItemClickListener listener){
            super(view);
            guanwang = view.findViewById(R.id.guanwang);
            taobao = view.findViewById(R.id.taobao);
            weidian = view.findViewById(R.id.weidian);
            kefu = view.findViewById(R.id.kefu);

            guanwang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBannerGuanwangClick();
                }
            });

            taobao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBannerTaobaoClick();
                }
            });

            weidian.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBannerWeidianClick();
                }
            });

            kefu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBannerKefuClick();
                }
            });
        }

    }

    public interface OnItemClickListener{
        void onGoodItemClick(View view);

        void onBannerGuanwangClick();

        void onBannerTaobaoClick();

        void onBannerWeidianClick();

        void onBannerKefuClick();
    }
}
