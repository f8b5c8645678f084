/*
 * Shows the stored business's orders that have the status "NEW" in a scrolling list. It loads them
 * when the screen opens and again on every swipe-to-refresh. Each successful response replaces
 * both the list and the adapter. Tapping a row opens a detail screen picked by the order's type
 * and passes the order, address and buyer ids to it. Back and the home icon both return to
 * HomePage.
 */
package com.elvoto.enshop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.elvoto.enshop.activities.ViewInventoryOrderInfo;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.NetworkConnectionChecker;
import com.elvoto.enshop.utils.NewOrderAdapter;
import com.elvoto.enshop.utils.RecyclerTouchListener;
import com.prisazo.model.OrderVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewOrderList extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView newOrders;
    /**
     * Replaced by each successful response. The tap handler reads from this field by row position,
     * so it must stay the same list the current adapter was built from.
     */
    private List<OrderVO> orderVOS = new ArrayList<>();
    private NewOrderAdapter newOrderAdapter;
    private LinearLayout layout;
    private SwipeRefreshLayout refreshLayout;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_list);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_home);
        findView();
        runWebService();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void runWebService() {
        // This method ask for order list from web service
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
        // The business id saved at login and the status "NEW" are sent together as one list
        // argument.
        Call<List<OrderVO>> call = ApiInterface.getClient(this).create(HttpApi.class)
                .getOrderList(Arrays.asList(getSharedPreferences("LoginPrefs", MODE_PRIVATE)
                        .getString("BUSINESS_ID", ""), "NEW"));
        call.enqueue(new Callback<List<OrderVO>>() {
            @Override
            public void onResponse(Call<List<OrderVO>> call, Response<List<OrderVO>> response) {
                if (response.isSuccessful()) {
                    // A new adapter is built for each response instead of updating the old one, so
                    // the list and the adapter always match.
                    orderVOS = response.body();
                    newOrderAdapter = new NewOrderAdapter(orderVOS);
                    newOrders.setAdapter(newOrderAdapter);
                } else {
                    // On a non-success response the previous list and adapter stay in place.
                    Snackbar.make(layout, "No orders found", Snackbar.LENGTH_SHORT).show();
                }
                // Both callbacks clear the spinner; without this it would keep spinning after a
                // response.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<List<OrderVO>> call, Throwable t) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the home icon is handled here, and it goes through the custom back behaviour
            // below.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void findView() {
        layout = findViewById(R.id.new_order_list_relative_layout);
        refreshLayout = findViewById(R.id.new_order_list_refresh_layout);
        refreshLayout.setColorScheme(R.color.colorPrimary, R.color.lightGreen, R.color.red,
                R.color.yellow, R.color.accent);
        newOrders = findViewById(R.id.new_order_recycler_view);
        newOrders.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        newOrders.setLayoutManager(layoutManager);
        newOrders.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), newOrders,
                new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // The position indexes orderVOS, which stays valid because the adapter was
                        // built from that same list.
                        OrderVO orderVO = orderVOS.get(position);
                        Intent intent;
                        Log.d("ORDER_ID", "onClick: "+orderVO.getOrderType());
                        // Only the type "INVENTORY" opens the inventory view; every other type
                        // opens the prescription page.
                        if (orderVO.getOrderType().equals("INVENTORY")) {
                            intent = new Intent(NewOrderList.this, ViewInventoryOrderInfo.class);
                        } else {
                            intent = new Intent(NewOrderList.this, ViewPrescriptionPage.class);
                        }
                        Log.d("ORDER_ID", "onClick: "+orderVO.getOrderId().toString());
                        // The ids are passed as strings under fixed extra keys, which the detail
                        // screens need to find the order.
                        intent.putExtra("ORDER_ID", orderVO.getOrderId().toString());
                        intent.putExtra("ADDRESS_ID", orderVO.getAddressId().toString());
                        intent.putExtra("USER_ID", orderVO.getBuyerId().toString());
                        startActivity(intent);
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }

        ));
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomePage.class);
        // CLEAR_TOP closes any activities above an existing HomePage in the task instead of adding
        // another one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onRefresh() {
        // refresh this list while user scrolls down the page
        NetworkConnectionChecker checker = new NetworkConnectionChecker();
        if(checker.isOnline(this)){
            runWebService();
        }else {
            // No request is sent while offline, so no callback will clear the spinner; it has to
            // be stopped here.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
        }
    }
}
