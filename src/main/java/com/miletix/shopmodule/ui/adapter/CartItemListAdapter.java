/*
 * Shows a list of cart entries in a RecyclerView, one row per entry. The caller supplies the list
 * through setData, which replaces it and redraws every row. The adapter creates one holder type,
 * and both its row click and its delete-button click go to the single listener given at
 * construction. Each bound row view carries its CartItem as its tag, so listener code can read the
 * entry back from the View it receives. The location value fixed at construction is passed to
 * every holder and decides whether the delete button shows.
 */
package com.miletix.shopmodule.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miletix.shopmodule.GlideApp;
import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.CartItem;
import com.miletix.shopmodule.model.Good;

import java.util.List;

public class CartItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "CartItemListAdapter";
    private static final int TYPE_CART_ITEM = 1;
    private List<CartItem> items;
    private OnCartItemActionListener listener;
    /**
     * Set once in the constructor and passed unchanged to every holder that is created.
     */
    private int location = 0;

    public void setData(List<CartItem> data) {
        items = data;
        notifyDataSetChanged();
    }

    public CartItemListAdapter(OnCartItemActionListener listener,int location){
        this.listener = listener;
        this.location = location;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound before setData is called.
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_CART_ITEM) {
            View views = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart, parent, false);
            return new CartItemViewHolder(views,listener,location);
        } else {
            // Reached only if getItemViewType returns something other than TYPE_CART_ITEM, which
            // it never does here.
            throw new RuntimeException("wrong view type");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (items != null && items.size() > 0) {
            ((CartItemViewHolder) holder).fillData(items.get(position));
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the entry's own id and needs a list that covers this position.
        return items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_CART_ITEM;
    }

    static class CartItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView tv_name;
        final TextView tv_price;
        final TextView tv_number;
        final TextView tv_type;
        final Button delete;
        private View itemView;
        private OnCartItemActionListener listener;

        CartItemViewHolder(View itemView, OnCartItemActionListener listener,int location) {
            super(itemView);
            this.listener = listener;
            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.image);
            tv_name = itemView.findViewById(R.id.name);
            tv_price = itemView.findViewById(R.id.price);
            tv_number = itemView.findViewById(R.id.number);
            tv_type = itemView.findViewById(R.id.type);
            delete = itemView.findViewById(R.id.delete);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the row view rather than an item; its tag, set in fillData, holds the
                    // CartItem bound to it.
                    CartItemViewHolder.this.listener.onItemClick(itemView);
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CartItemViewHolder.this.listener.onDeleteClick(itemView);
                }
            });
            // the delete button is hidden when shown at location 1
            if (location == 1){
                // INVISIBLE keeps the button's space in the row, so the row layout is the same at
                // both locations.
                delete.setVisibility(View.INVISIBLE);
            }
        }

        void fillData(CartItem data) {
            // Storing the entry on the row lets both click callbacks recover the entry shown now,
            // even after the holder is reused for another entry.
            itemView.setTag(data);
            Good good = data.goods;
            // Loads only the first image, so each good needs at least one entry in gimg.
            GlideApp.with(imageView.getContext()).load(good.gimg.get(0)).into(imageView);
            tv_name.setText(good.gname);
            // The %d conversion needs price to be an integral type.
            tv_price.setText(String.format("单价 ￥%d",data.goods.price));
            tv_number.setText(String.format(tv_name.getResources().getString(R.string.order_num),String.valueOf(data.num)));
            tv_type.setText(data.type);
        }
    }


    public interface OnCartItemActionListener {
        void onItemClick(View view);
        void onDeleteClick(View view);
    }
}
