/*
 * Lists orders in a RecyclerView with one row type that shows the order id, time, amount and a
 * coloured status label. setData replaces the list and redraws all rows, and a null list shows
 * nothing. Each row's click goes to the listener given at construction, passing the row view,
 * whose tag is the bound Order.
 */
package com.miletix.shopmodule.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miletix.shopmodule.R;
import com.miletix.shopmodule.model.Order;

import java.util.List;

public class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ORDER = 1;
    private List<Order> orders;
    private OnOrderActionListener listener;

    public void setData(List<Order> data) {
        orders = data;
        notifyDataSetChanged();
    }

    public OrderListAdapter(OnOrderActionListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder is not reached before setData is
        // called.
        return orders == null ? 0 : orders.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ORDER) {
            View views = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false);

            return new OrderViewHolder(views,listener);
        } else {
            throw new RuntimeException("wrong view type");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (orders != null && orders.size() > 0) {
            ((OrderViewHolder) holder).fillData(orders.get(position));
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the order's own id and needs a list that covers this position.
        return orders.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ORDER;
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        final TextView orderid;
        final TextView time;
        final TextView total;
        final TextView status;
        private View itemView;
        private OnOrderActionListener listener;

        OrderViewHolder(View itemView,OnOrderActionListener listener) {
            super(itemView);
            this.itemView = itemView;
            this.listener = listener;
            orderid = itemView.findViewById(R.id.orderid);
            time = itemView.findViewById(R.id.time);
            total = itemView.findViewById(R.id.total);
            status = itemView.findViewById(R.id.status);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view here is the row itself, which fillData tags with its Order.
                    listener.onItemClick(view);
                }
            });
        }

        void fillData(Order data) {
            // Tagging the row on every bind keeps the click tied to the order shown now, because
            // holders are reused.
            itemView.setTag(data);
            orderid.setText(data.orderid);
            time.setText(data.inserttime);
            // %s formats amount through its string form, whatever its type.
            total.setText(String.format("￥%s", data.amount));
            // color stays 0 and show stays empty when status matches none of the four cases;
            // setBackgroundResource(0) then removes the background, so an unknown status gives a
            // blank label with no colour.
            int color = 0;
            String show = "";
            // Each known status picks a colour resource for the background and a string resource
            // for the label; for example, STATUS_PAID gives green with the paid text.
            switch (data.status){
                case Order.STATUS_UNPAID:
                    color = R.color.red;
                    show = orderid.getResources().getString(R.string.unpaid);
                    break;
                case Order.STATUS_PAID:
                    color = R.color.green;
                    show = orderid.getResources().getString(R.string.paid);
                    break;
                case Order.STATUS_DELIVERED:
                    color = R.color.blue;
                    show = orderid.getResources().getString(R.string.delivered);
                    break;
                case Order.STATUS_RECEIVED:
                    color = R.color.black;
                    show = orderid.getResources().getString(R.string.received);
                    break;
            }
            status.setText(show);
            // Text and background are both set on every bind, so a reused row never keeps the
            // previous order's status look.
            status.setBackgroundResource(color);

        }
    }


    public interface OnOrderActionListener {
        void onItemClick(View view);
    }

}
