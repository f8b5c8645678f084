/*
 * Shows order and payment totals for the current calendar month. onCreateView binds the views and
 * at once calls getSummaryReport with the first and last day of this month as yyyy-MM-dd strings.
 * A swipe refresh repeats the same request. A successful reply fills the text views, and both
 * callbacks stop the refresh spinner, so findView must run before any request.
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

public class MonthSummary extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private TextView billAmount,paidAmount,totalOrders,acceptOrders;
    private TextView pendingOrders,rejectOrders,deliveredOrders;
    private View view;
    private SwipeRefreshLayout refreshLayout;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.month_business_summary,container,false);
        findView();
        getMonthSummary();
        return view;
    }


    /**
     * Moves today to the lowest day of the month, which is 1 for a Gregorian calendar. For
     * example, any day in March yields yyyy-03-01. The format keeps only the date part of the
     * result.
     */
    public String getFirstDate() {
        Calendar c = getCalendarForNow();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
        setTimeToBeginningOfDay(c);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * getActualMaximum follows the length of the month. April gives 30 and a leap-year February
     * gives 29, so the string ends in -04-30 or -02-29.
     */
    public String getLastDate() {
        Calendar c = getCalendarForNow();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        setTimeToEndofDay(c);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }


    /**
     * Returns a new instance on each call, in the default time zone and locale, set to now.
     */
    private static Calendar getCalendarForNow() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        return calendar;
    }

    private static void setTimeToBeginningOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static void setTimeToEndofDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getMonthSummary(){

        // BUSINESS_ID must be in LoginPrefs. UUID.fromString throws on a missing or malformed
        // value before the request is built.
        SharedPreferences prefs = getActivity().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        HttpApi apiService = ApiInterface.getClient(getActivity()).create(HttpApi.class);

        CountingVO counter=new CountingVO();
        // The range covers the whole month inclusive. It is recomputed on each refresh, so it
        // moves on when the month changes.
        counter.setFromDate(getFirstDate());
        counter.setToDate(getLastDate());
        counter.setBusinessID(UUID.fromString(prefs.getString("BUSINESS_ID", null)));


        Call<CountingVO> call = apiService.getSummaryReport(counter);
        call.enqueue(new Callback<CountingVO>() {
            @Override
            public void onResponse(Call<CountingVO> call, Response<CountingVO> response) {

                // body is null for a non-2xx reply, but it is only used inside the success branch.
                CountingVO countData = response.body();
                if(response.isSuccessful()){
                    // A null total would become the text null here, so the checks below show 0.0
                    // instead.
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
                // Runs after both successful and non-2xx replies, so the spinner never stays on
                // after a response.
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(Call<CountingVO> call, Throwable t) {

                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }
                // Every failed call gets the same connection message.
                Snackbar.make(refreshLayout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });

    }

    private void findView() {

        refreshLayout=view.findViewById(R.id.month_summary_refresh_layout);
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

        // Sends a fresh request with this month's range. The callbacks then clear the spinner that
        // the swipe started.
        getMonthSummary();
    }
}
