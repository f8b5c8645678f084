package com.elvoto.enshop.utils;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvoto.enshop.R;
import com.prisazo.model.OrderVO;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the order lists. Row clicks are handled by the activity's
 * RecyclerTouchListener. A null list shows no rows.
 */
public class NewOrderAdapter extends RecyclerView.Adapter<NewOrderAdapter.OrderViewHolder> {

    private List<OrderVO> orderVOS;

    public NewOrderAdapter(List<OrderVO> orderVOS) {
        this.orderVOS = orderVOS;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.new_order_list_item, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        OrderVO orderVO = orderVOS.get(position);
        holder.orderNumber.setText("Order no. " + orderVO.getOrderNumber());
        holder.orderType.setText(orderVO.getOrderType());
        holder.orderStatus.setText(orderVO.getStatus());
        holder.orderDate.setText(orderVO.getCreatedDate() == null ? ""
                : new SimpleDateFormat("MMM dd, yyyy  hh:mm a", Locale.getDefault()).format(orderVO.getCreatedDate()));
    }

    @Override
    public int getItemCount() {
        return orderVOS == null ? 0 : orderVOS.size();
    }

    static class OrderViewHolder extends RecyclerView.ViewHolder {

        TextView orderNumber, orderType, orderStatus, orderDate;

        OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            orderNumber = itemView.findViewById(R.id.order_number_new_order_item);
            orderType = itemView.findViewById(R.id.order_type_new_order_item);
            orderStatus = itemView.findViewById(R.id.order_status_new_order_item);
            orderDate = itemView.findViewById(R.id.order_date_new_order_item);
        }
    }
}
