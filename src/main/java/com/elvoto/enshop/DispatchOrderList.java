/*
 * Shows a pull-to-refresh list of dispatched and pickup orders for the business saved at login,
 * using a dispatch-specific adapter, and opens an order's detail screen on tap. findView binds the
 * views and listeners; onCreate then starts the first load. Swipes go through onRefresh, which
 * checks the connection before calling runWebService. A successful reply replaces orderVOS and
 * creates a new adapter over it, and taps index that same list. The back key and the home arrow
 * both send the user to HomePage.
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
import com.elvoto.enshop.utils.DispatchPickupAdapter;
import com.elvoto.enshop.utils.NetworkConnectionChecker;
import com.elvoto.enshop.utils.RecyclerTouchListener;
import com.prisazo.model.OrderVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DispatchOrderList extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	private RelativeLayout layout;
	private RecyclerView dispatchOrders;
	private DispatchPickupAdapter dispatchOrderAdapter;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Replaced wholesale on every successful load. Row taps look up entries here by position, so
	 * it must match the list held by dispatchOrderAdapter.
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
		// On the first load from onCreate nothing has started the spinner yet, so it is switched
		// on here. After a swipe it is already showing.
		if (!refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(true);
		}
		SharedPreferences preferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
		// A missing id yields null, which is still placed first in the query list.
		String business_id = preferences.getString("BUSINESS_ID", null);
		HttpApi service = ApiInterface.getClient(this).create(HttpApi.class);
		// The first element is the business id and the rest are states. Asking for both
		// "DISPATCHED" and "PICKUP" puts both kinds of order in one list.
		Call<List<OrderVO>> call = service.getOrderList(Arrays.asList(business_id, "DISPATCHED", "PICKUP"));
		call.enqueue(new Callback<List<OrderVO>>() {
			@Override
			public void onResponse (Call<List<OrderVO>> call, Response<List<OrderVO>> response) {
				// A non-2xx status leaves whatever list was already showing and just reports "No
				// orders found".
				if (response.isSuccessful()) {
					orderVOS = response.body();
					dispatchOrderAdapter = new DispatchPickupAdapter(orderVOS);
					dispatchOrders.setAdapter(dispatchOrderAdapter);
				} else {
					Snackbar.make(layout, "No orders found", Snackbar.LENGTH_SHORT)
							.show();
					//show that there are no new orders available.
				}
				// The spinner is cleared after either outcome so another pull can start a new
				// load.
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
	 * This sets up refreshLayout and dispatchOrders, which runWebService uses, so it has to run
	 * first.
	 */
	private void findView() {
		layout = findViewById(R.id.dispatch_order_list_relative_layout);
		refreshLayout = findViewById(R.id.dispatch_order_list_refresh_layout);
		refreshLayout.setColorScheme(R.color.colorPrimary, R.color.lightGreen, R.color.red, R.color.yellow, R.color.accent);

		dispatchOrders = findViewById(R.id.dispatch_order_recycler_view);
		dispatchOrders.setHasFixedSize(true);

		RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
		dispatchOrders.setLayoutManager(linearLayoutManager);
		// The touch listener is given the application context rather than the activity.
		dispatchOrders.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), dispatchOrders, new RecyclerTouchListener.ClickListener() {
			@Override
			public void onClick (View view, int position) {
				// The position is used as an index into orderVOS, trusting the adapter to keep the
				// same order.
				OrderVO clickedOrder = orderVOS.get(position);
				orderInfoPageIntent(String.valueOf(clickedOrder.getOrderId()));
			}

			@Override
			public void onLongClick (View view, int position) {

			}
		}));
		refreshLayout.setOnRefreshListener(this);


	}

	/**
	 * The caller tag "DISPATCH_ORDER_LIST_INTENT" goes along with the order id as a string.
	 */
	private void orderInfoPageIntent(String orderId) {
		Intent intent = new Intent(this, OrderInfo.class);
		intent.putExtra("ORDER_ID", orderId);
		intent.putExtra("INTENT_TYPE", "DISPATCH_ORDER_LIST_INTENT");
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// The home arrow calls onBackPressed, so it also lands on HomePage.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// HomePage is started with FLAG_ACTIVITY_CLEAR_TOP, and this activity finishes.
		Intent intent = new Intent(this, HomePage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	@Override
	public void onRefresh() {
		NetworkConnectionChecker networkConnection = new NetworkConnectionChecker();
		// Without a connection no request is made. The swipe's spinner is stopped and the user is
		// told to check the connection.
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
