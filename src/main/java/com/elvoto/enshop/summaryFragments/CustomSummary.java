/*
 * Shows order and payment totals for one day the user picks. The date button opens a
 * DatePickerDialog. The chosen day is stored in date as yyyy-MM-dd and shown in customDate. The
 * search button or a swipe refresh then sends that day as both ends of the range in a CountingVO
 * to getSummaryReport. The reply fills the text views and reveals customLayout, which is hidden
 * again whenever a new date is picked. findView must run from onCreateView before any request,
 * because the listeners and callbacks use the views and progress dialog it sets up.
 */
package com.elvoto.enshop.summaryFragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvoto.enshop.R;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.DateFormatter;
import com.prisazo.model.CountingVO;

import java.util.Calendar;
import java.util.Objects;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomSummary extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * The selected day as yyyy-MM-dd. It stays null until a date is picked, and both search and
     * refresh refuse to query while it is null.
     */
    private String date=null;
    private TextView billAmount,paidAmount,totalOrders,acceptOrders,pendingOrders,customDate;
    private TextView rejectOrders,deliveredOrders;
    private LinearLayout customLayout;
    private SwipeRefreshLayout refreshLayout;
    private View view;
    /**
     * The current day, read each time the picker opens so the picker starts on today. mMonth is
     * zero-based like Calendar.MONTH, which is what DatePickerDialog also expects.
     */
    private int mYear, mMonth, mDay;
    /**
     * A blocking dialog that only the search button shows. Both callbacks cancel it if it is
     * showing, so a request started by a refresh leaves it alone.
     */
    private ProgressDialog progress;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view=inflater.inflate(R.layout.custom_date_business_sumary,container,false);
        findView();
        return view;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getCustomSummary(){

        // BUSINESS_ID must have been saved in LoginPrefs. UUID.fromString throws if the stored
        // value is missing or malformed, before any request is sent.
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        HttpApi apiService = ApiInterface.getClient(getActivity()).create(HttpApi.class);

        CountingVO counter=new CountingVO();
        // The same day goes in as both the from date and the to date, so the report covers a
        // single day.
        counter.setFromDate(date);
        counter.setToDate(date);
        counter.setBusinessID(UUID.fromString(prefs.getString("BUSINESS_ID", null)));


        Call<CountingVO> call = apiService.getSummaryReport(counter);
        // enqueue runs the request off the main thread. Retrofit on Android delivers these
        // callbacks on the main thread, so they can touch views directly.
        call.enqueue(new Callback<CountingVO>() {
            @Override
            public void onResponse(Call<CountingVO> call, Response<CountingVO> response) {

                Log.d("ContentValues", "onCustomeDate: "+ response.body());
                // Only a 2xx reply fills the views. On any other code the old values stay and only
                // the progress indicators are stopped.
                if(response.isSuccessful()){

                    customLayout.setVisibility(View.VISIBLE);
                    CountingVO countData = response.body();
                    // String.valueOf turns a null total into the text null, so the checks below
                    // show 0.0 in that case instead.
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
                // Runs whether or not the reply succeeded, so neither the dialog nor the refresh
                // spinner stays on after any response.
                if(progress.isShowing()){
                    progress.cancel();
                }
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(Call<CountingVO> call, Throwable t) {

                if(progress.isShowing()){
                    progress.cancel();
                }
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }
                // Every failed call, whatever the cause, gets the same connection message.
                Snackbar.make(refreshLayout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });

    }

    private void findView() {

        refreshLayout=view.findViewById(R.id.custom_summary_refresh_layout);
        // The user cannot cancel it, so it stays up until one of the request callbacks cancels it.
        progress = new ProgressDialog(getActivity());
        progress.setMessage("Loading");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(false);

        customLayout=view.findViewById(R.id.customlayout);
        billAmount=view.findViewById(R.id.total_billed_amount_text);
        paidAmount=view.findViewById(R.id.total_paid_amount_text);
        totalOrders=view.findViewById(R.id.total_order);
        acceptOrders=view.findViewById(R.id.accepted_orders);
        pendingOrders=view.findViewById(R.id.pending_orders);
        rejectOrders=view.findViewById(R.id.rejected_orders);
        customDate=view.findViewById(R.id.custom_date);
        deliveredOrders=view.findViewById(R.id.delivered_orders);

        refreshLayout.setOnRefreshListener(this);

        Button datePick =view.findViewById(R.id.select_date_button);
        Button customSearch=view.findViewById(R.id.custom_date_search);

        customSearch.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View view) {
                // A search without a picked date only shows a hint, and nothing is sent.
                if(date!=null){
                    progress.show();
                    getCustomSummary();
                }else{
                    Snackbar.make(refreshLayout, "Select a date", Snackbar.LENGTH_SHORT).show();
                }

            }
        });

        datePick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the previous results until a new search fills them again.
                customLayout.setVisibility(View.GONE);
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {

                                // Sets only the date fields, so c keeps the current time of day.
                                c.set(year, monthOfYear, dayOfMonth);
                                DateFormatter format = new DateFormatter();
                                // date gets the query form yyyy-MM-dd and customDate gets the
                                // display form MMM dd, yyyy. DateFormatter builds both from the
                                // Date's toString text.
                                date=format.formatDateFromString(String.valueOf(c.getTime()), "yyyy-MM-dd");
                                customDate.setText(format.formatDateFromString(String.valueOf(c.getTime()), "MMM dd, yyyy"));
                            }
                        }, mYear, mMonth, mDay);
                        datePickerDialog.show();
            }
            });

    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onRefresh() {

        // Without a date there is nothing to query. The spinner started by the swipe is stopped at
        // once and the result area is hidden.
        if(date!=null){
        getCustomSummary();
        }else{
            customLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
        }
    }
}
