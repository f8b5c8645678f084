package com.elvoto.enshop.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.elvoto.enshop.R;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.prisazo.model.InventoryVO;
import com.prisazo.model.OrderDetailsVO;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Read-only rows of an order's line items: product name, quantity and amount. The constructor
 * writes the sum of the line totals into the caller's total view. Row taps are handled by the
 * caller.
 */
public class ViewOrderInfoActivityAdapter extends RecyclerView.Adapter<ViewOrderInfoActivityAdapter.OrderInfoViewHolder> {

    private Context mCtx;
    private List<OrderDetailsVO> orderDetailsVOS;

    public ViewOrderInfoActivityAdapter(Context mCtx, List<OrderDetailsVO> orderDetailsVOS, TextView totalOrderAmountTxtView) {
        this.mCtx = mCtx;
        this.orderDetailsVOS = orderDetailsVOS;

        float total = 0;
        for (OrderDetailsVO orderDetailsVO : orderDetailsVOS) {
            total += Float.parseFloat(orderDetailsVO.getTotalAmount());
        }
        totalOrderAmountTxtView.setText("\u20b9 " + total);
    }

    @NonNull
    @Override
    public OrderInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_order_info_list_item, parent, false);
        return new OrderInfoViewHolder(view);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onBindViewHolder(@NonNull OrderInfoViewHolder holder, int position) {
        OrderDetailsVO orderDetailsVO = orderDetailsVOS.get(position);
        String inventoryId = String.valueOf(orderDetailsVO.getInventoryId());

        holder.productQuantityTxt.setText("QTY " + orderDetailsVO.getQuantity());
        holder.productAmountTxt.setText("\u20b9 " + orderDetailsVO.getTotalAmount());

        ApiInterface.getClient(mCtx).create(HttpApi.class)
                .getInventoryProductInfo(inventoryId)
                .enqueue(new Callback<InventoryVO>() {
                    @Override
                    public void onResponse(Call<InventoryVO> call, Response<InventoryVO> response) {
                        if (response.isSuccessful()) {
                            InventoryVO inventoryVO = response.body();
                            if (inventoryVO != null) {
                                holder.productNameTxt.setText(inventoryVO.getProductName());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<InventoryVO> call, Throwable t) {
                    }
                });
    }

    @Override
    public int getItemCount() {
        return orderDetailsVOS.size();
    }

    static class OrderInfoViewHolder extends RecyclerView.ViewHolder {

        TextView productNameTxt, productQuantityTxt, productAmountTxt;

        OrderInfoViewHolder(@NonNull View itemView) {
            super(itemView);
            productNameTxt = itemView.findViewById(R.id.product_name_view_order_info);
            productQuantityTxt = itemView.findViewById(R.id.product_quantity_view_order_info);
            productAmountTxt = itemView.findViewById(R.id.product_amount_view_order_info);
        }
    }
}
