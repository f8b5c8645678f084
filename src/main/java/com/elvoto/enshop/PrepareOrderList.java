/*
 * Shows the shop's confirmed orders in a pull-to-refresh list and opens a preparation screen for
 * the order the user taps. On create, and on each swipe while online, the business id saved in the
 * login preferences is sent to the order-list endpoint along with the status "CONFIRMED". A
 * successful reply replaces both the held order list and the adapter. Taps are resolved against
 * that same list, so the order behind a position matches the row shown. Back and the home arrow
 * both return to the home page instead of the previous screen.
 */
package com.elvoto.enshop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvoto.enshop.activities.InventoryProductPrepareActivity;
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

public class PrepareOrderList extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RelativeLayout layout;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView prepareOrder;
    private NewOrderAdapter newOrderAdapter;
    /**
     * Source for both the adapter and the tap handler, which reads orderVOS.get(position).
     * Replacing it without also replacing the adapter would make taps open a different order than
     * the row shown.
     */
    private List<OrderVO> orderVOS = new ArrayList<>();

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_home);
        setContentView(R.layout.activity_prepare_order_list);
        // Must run after setContentView, which supplies the views, and before runWebService, which
        // uses refreshLayout and prepareOrder.
        findView();
        runWebService();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void runWebService() {
        // When a swipe starts the request the spinner is already showing; the guard only turns it
        // on for the first load from onCreate.
        if (!refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(true);
        HttpApi httpServices = ApiInterface.getClient(this).create(HttpApi.class);
        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        // The endpoint takes a two-item list: the business id saved at login, then the status
        // filter "CONFIRMED".
        List<String> inputParam = Arrays.asList(sharedPreferences.getString("BUSINESS_ID", ""), "CONFIRMED");
        Call<List<OrderVO>> orderCall = httpServices.getOrderList(inputParam);
        orderCall.enqueue(new Callback<List<OrderVO>>() {
            @Override
            public void onResponse(@NonNull Call<List<OrderVO>> call, @NonNull Response<List<OrderVO>> response) {
                if (response.isSuccessful()) {
                    // The list and adapter are swapped as a pair, so the position-to-order mapping
                    // used by the tap handler stays in step with what is displayed.
                    orderVOS = response.body();
                    newOrderAdapter = new NewOrderAdapter(orderVOS);
                    prepareOrder.setAdapter(newOrderAdapter);
                } else {
                    Snackbar.make(layout, "No orders found", Snackbar.LENGTH_SHORT)
                            .show();
                }
                // Runs after either branch, so the spinner stops whether orders arrived or not.
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(@NonNull Call<List<OrderVO>> call, @NonNull Throwable t) {
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void findView() {
        layout = findViewById(R.id.prepare_order_list_relative_layout);
        refreshLayout = findViewById(R.id.prepare_order_list_refresh_layout);
        refreshLayout.setColorScheme(R.color.colorPrimary, R.color.lightGreen, R.color.red, R.color.yellow, R.color.accent);
        prepareOrder = findViewById(R.id.prepare_order_recycler_view);
        prepareOrder.setHasFixedSize(true);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        prepareOrder.setLayoutManager(lm);

        // Row taps are detected by a touch listener on the RecyclerView, which reports the adapter
        // position.
        prepareOrder.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), prepareOrder, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                OrderVO orderVO = orderVOS.get(position);
                Intent intent;
                // Orders of type "INVENTORY" open the inventory preparation screen; every other
                // type opens the general preparation page.
                if (orderVO.getOrderType().equals("INVENTORY")) {
                    intent = new Intent(PrepareOrderList.this, InventoryProductPrepareActivity.class);
                } else {
                    intent = new Intent(PrepareOrderList.this, ViewPreparePage.class);
                }

                // Both targets receive the same three string extras: the order id, the delivery
                // address id, and the buyer id as "USER_ID".
                intent.putExtra("ORDER_ID", orderVO.getOrderId().toString());
                intent.putExtra("ADDRESS_ID", orderVO.getAddressId().toString());
                intent.putExtra("USER_ID", orderVO.getBuyerId().toString());
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The home arrow reuses the back handling, so both lead to the home page.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP removes any screens above an existing home page in the task, and finish drops
        // this screen, so back does not return here.
        Intent intent = new Intent(this, HomePage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.finish();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onRefresh() {
        // Connectivity is checked before requesting. Offline, the spinner started by the swipe is
        // stopped here, because runWebService never runs to stop it.
        NetworkConnectionChecker networkConnectionChecker = new NetworkConnectionChecker();
        boolean isOnline = networkConnectionChecker.isOnline(this);
        if (isOnline)
            runWebService();
        else {
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);
            Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT)
                    .show();
        }

    }
}
