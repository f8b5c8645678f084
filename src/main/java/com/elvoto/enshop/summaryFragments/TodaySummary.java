/*
 * Shows order and payment totals for the current day. onCreateView binds the views and calls
 * getSummaryReport with today's yyyy-MM-dd date as both ends of the range. A swipe refresh sends
 * the same request again, with the date read anew. Both callbacks stop the refresh spinner and a
 * successful reply fills the text views, so findView has to run before the first request.
 */
package com.elvoto.enshop.summaryFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvoto.enshop.R;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.prisazo.model.CountingVO;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TodaySummary extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private TextView billAmount,paidAmount,totalOrders,acceptOrders;
    private TextView pendingOrders,rejectOrders,deliveredOrders;
    private SwipeRefreshLayout refreshLayout;
    private View view;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.todays_business_summary,container,false);
        findView();
        getTodaySummary();
        return view;
    }


    /**
     * Formats the current moment in the default time zone, so the day follows the device clock.
     */
    public String getTodaysDate() {
        Calendar c = getCalendarForNow();

        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static Calendar getCalendarForNow() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        return calendar;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getTodaySummary(){

        // BUSINESS_ID must be stored in LoginPrefs. UUID.fromString throws if it is absent or
        // malformed.
        SharedPreferences prefs = getActivity().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        HttpApi apiService = ApiInterface.getClient(getActivity()).create(HttpApi.class);

        CountingVO counter=new CountingVO();
        // From and to are the same day, so the report covers today only.
        counter.setFromDate(getTodaysDate());
        counter.setToDate(getTodaysDate());
        counter.setBusinessID(UUID.fromString(prefs.getString("BUSINESS_ID", null)));


        Call<CountingVO> call = apiService.getSummaryReport(counter);
        call.enqueue(new Callback<CountingVO>() {
            @Override
            public void onResponse(Call<CountingVO> call, Response<CountingVO> response) {

                // body is null for a non-2xx reply, so it is only read inside the success branch.
                CountingVO countData = response.body();
                if(response.isSuccessful()){

                    // String.valueOf gives the text null for a null total, and the checks below
                    // replace that with 0.0.
                    String billed= String.valueOf(countData.getTotalBilledAmout());
                    String paid= String.valueOf(countData.getTotalPaidAmount());

                    if(countData.getTotalBilledAmout()!=null){
                        billAmount.setText(billed);
                    }else{
                        billAmount.setText("0.0 ");
                    }
                    if(countData.getTotalPaidAmount()!=null){
                        paidAmount.setText(paid);
                    }else{
                        paidAmount.setText("0.0 ");
                    }

                    totalOrders.setText(countData.getTotalOrders());
                    acceptOrders.setText(countData.getAccepted());
                    pendingOrders.setText(countData.getPending());
                    rejectOrders.setText(countData.getRejected());
                    deliveredOrders.setText(countData.getDelivered());

                }
                // Stops the spinner after every response, whether it succeeded or not.
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(Call<CountingVO> call, Throwable t) {

                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }
                // Every call failure shows the same connection message.
                Snackbar.make(refreshLayout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });

    }

    private void findView() {

        refreshLayout=view.findViewById(R.id.today_summary_refresh_layout);
        billAmount=view.findViewById(R.id.total_billed_amount_text);
        paidAmount=view.findViewById(R.id.total_paid_amount_text);
        totalOrders=view.findViewById(R.id.total_order);
        acceptOrders=view.findViewById(R.id.accepted_orders);
        pendingOrders=view.findViewById(R.id.pending_orders);
        rejectOrders=view.findViewById(R.id.rejected_orders);
        deliveredOrders=view.findViewById(R.id.delivered_orders);

        refreshLayout.setOnRefreshListener(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onRefresh() {

        // Recomputes today's date, so a refresh after midnight asks for the new day.
        getTodaySummary();

    }
}
