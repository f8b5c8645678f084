/*
 * Shows a pull-to-refresh list of delivered orders for the business saved at login, and opens an
 * order's detail screen when a row is tapped. onCreate wires the views in findView, then starts
 * the first load. Later loads come from the swipe gesture through onRefresh, which checks
 * connectivity before calling runWebService. Each successful reply replaces orderVOS and installs
 * a new adapter over it, and the tap listener reads that same field by position. Back and the home
 * arrow both return to HomePage.
 */
package com.elvoto.enshop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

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

public class DeliveredOrderList extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	private RelativeLayout layout;
	private RecyclerView deliveredOrders;
	private NewOrderAdapter deliveredOrderAdapter;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Each successful response replaces this list rather than filling it. The tap listener indexes
	 * it by row, so it must be the very list the current adapter displays.
	 */
	private List<OrderVO> orderVOS = new ArrayList<>();

	@RequiresApi(api = Build.VERSION_CODES.N)
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dispatch_order_list);
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_home);

		findView();
		runWebService();
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	private void runWebService() {
		// A swipe has already shown the spinner, so it is only switched on here for the first load
		// from onCreate.
		if (!refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(true);
		}
		SharedPreferences preferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
		// If no id was stored at login this is null, and null is sent as the first element of the
		// query.
		String business_id = preferences.getString("BUSINESS_ID", null);
		HttpApi service = ApiInterface.getClient(this).create(HttpApi.class);
		// The query list holds the business id first and the wanted order states after it; this
		// screen asks only for "DELIVERED".
		Call<List<OrderVO>> call = service.getOrderList(Arrays.asList(business_id, "DELIVERED"));
		call.enqueue(new Callback<List<OrderVO>>() {
			@Override
			public void onResponse (Call<List<OrderVO>> call, Response<List<OrderVO>> response) {
				// On a non-2xx status the previous list and adapter stay on screen and only a
				// message is shown.
				if (response.isSuccessful()) {
					orderVOS = response.body();
					deliveredOrderAdapter = new NewOrderAdapter(orderVOS);
					deliveredOrders.setAdapter(deliveredOrderAdapter);
				} else {
					Snackbar.make(layout, "No orders found", Snackbar.LENGTH_SHORT)
							.show();
					//show that there are no new orders available.
				}
				// Both branches end by stopping the spinner so the user can pull to refresh again.
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onFailure (Call<List<OrderVO>> call, Throwable t) {
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
				Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT)
						.show();
			}
		});

	}

	/**
	 * Must run before runWebService, which uses refreshLayout and deliveredOrders.
	 */
	private void findView() {
		layout = findViewById(R.id.dispatch_order_list_relative_layout);
		refreshLayout = findViewById(R.id.dispatch_order_list_refresh_layout);
		refreshLayout.setColorScheme(R.color.colorPrimary, R.color.lightGreen, R.color.red, R.color.yellow, R.color.accent);

		deliveredOrders = findViewById(R.id.dispatch_order_recycler_view);
		deliveredOrders.setHasFixedSize(true);

		RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
		deliveredOrders.setLayoutManager(linearLayoutManager);
		refreshLayout.setOnRefreshListener(this);

		deliveredOrders.addOnItemTouchListener(new RecyclerTouchListener(this, deliveredOrders,
				new RecyclerTouchListener.ClickListener() {
					@Override
					public void onClick (View view, int position) {
						// The tapped position indexes orderVOS directly, which relies on the
						// adapter showing that list in the same order.
						OrderVO clickedOrder = orderVOS.get(position);
						orderInfoPageIntent(String.valueOf(clickedOrder.getOrderId()));
					}

					@Override
					public void onLongClick (View view, int position) {

					}
				}));
	}

	/**
	 * The extra INTENT_TYPE value marks this list as the caller. The id is sent as a string.
	 */
	private void orderInfoPageIntent(String orderId) {
		Intent intent = new Intent(this, OrderInfo.class);
		intent.putExtra("ORDER_ID", orderId);
		intent.putExtra("INTENT_TYPE", "DELIVERED_ORDER_LIST_INTENT");
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// The home arrow is routed through onBackPressed so both exits lead to HomePage. The
		// superclass result is still returned.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Instead of popping back, this starts HomePage with FLAG_ACTIVITY_CLEAR_TOP and finishes
		// this screen.
		Intent intent = new Intent(this, HomePage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	@Override
	public void onRefresh() {
		NetworkConnectionChecker networkConnection = new NetworkConnectionChecker();
		// When offline the server is not called. The spinner started by the swipe is stopped and a
		// message is shown.
		if (networkConnection.isOnline(this)) {
			runWebService();
		} else {
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
			Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT)
					.show();
		}

	}
}
