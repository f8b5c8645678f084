/*
 * Shows a shop's dashboard: business name, contact, address and profile image, plus four
 * order-status counters. On start, if online, it shows a blocking spinner and starts two
 * asynchronous Retrofit calls keyed by the BUSINESS_ID stored in "LoginPrefs". The business-info
 * reply starts two more calls, one for the profile image and one for the address. The order-count
 * reply fills four int fields that the four order buttons read at click time to decide whether to
 * open their list screen. Pull-to-refresh repeats only the order-count call, and only that call's
 * callbacks close the spinner.
 */
package com.elvoto.enshop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.BitmapUtils;
import com.elvoto.enshop.utils.NetworkConnectionChecker;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.CountingOrderVO;
import com.prisazo.model.UserAddressVO;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dashboard activity; it is its own pull-to-refresh listener, so onRefresh below runs when the
 * user swipes down.
 */
public class HomePage extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener
{

    private TextView businessNameText,businessAddressText,businessContactText;
    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog progress;
    private Toast mToast;
    private TextView newOrders,inProgress,dispatch,delivered;


    /**
     * Counts start at 0, so until a count reply arrives (or when offline) every order button shows
     * "No Orders found" instead of opening a list.
     */
    private int newOrdersCount=0;
    private int inProgressOrderCount=0;
    private int dispatchOrdersCount=0;
    private int deliveredOrdersCount=0;


    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        // Runs before setContentView so the views inflated from the layout already use the forced
        // font scale.
        adjustFontScale(getResources().getConfiguration());
        setContentView( R.layout.dashboard_layout );

        findView();

        // BUSINESS_ID is read with a null default, and whatever is read, null included, is passed
        // unchanged to both requests.
        SharedPreferences prefs = getSharedPreferences( "LoginPrefs", MODE_PRIVATE );
        NetworkConnectionChecker connectionChecker=new NetworkConnectionChecker();
        if (connectionChecker.isOnline(HomePage.this))
        {
            // This non-cancelable dialog is closed only by getOrderCount's callbacks, not by
            // getBusinessInfo's.
            progress.show();
            getBusinessInfo( prefs.getString( "BUSINESS_ID",null ) );
            getOrderCount( prefs.getString( "BUSINESS_ID",null ) );
        }
        else
        {
            // Offline start: no request is made, the counters stay 0 and the dialog is never
            // shown.
            Snackbar.make(refreshLayout,"Please check your data connection", Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Forces a font scale of 0.89 whatever the user's system setting. It overwrites the passed
     * configuration and sets scaledDensity to 0.89 × density, e.g. density 2.0 gives 1.78, so
     * sp-sized text draws at 89% of its dp size.
     */
    public void adjustFontScale(Configuration configuration)
    {
        configuration.fontScale = (float) 0.89;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Refreshes the metrics from the default display before scaledDensity is derived from
        // them.
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        this.getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }


    /**
     * Must run before any request is started, because the callbacks use progress, refreshLayout
     * and the text views bound here.
     */
    private void findView()
    {
        refreshLayout=findViewById(R.id.dash_board_refresh_layout);
        refreshLayout.setColorScheme( R.color.colorPrimary,R.color.lightGreen,R.color.red,R.color.yellow
                ,R.color.accent);

        progress = new ProgressDialog(HomePage.this);
        progress.setProgressStyle( ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the back key cannot close it; it stays up until the order-count call
        // responds or fails.
        progress.setCancelable(false);

        businessNameText=findViewById( R.id.business_name_text_view );
        businessAddressText=findViewById( R.id.business_address_text_view );
        businessContactText=findViewById( R.id.business_contact_text_view );

        Button newOrderClick=findViewById( R.id.new_order_onclick );
        Button prepareOrderClick=findViewById( R.id.prepare_list_onclick );
        Button dispatchClick=findViewById( R.id.dispatch_onclick );
        Button deliveredClick=findViewById( R.id.delivered_onclick );
        Button shopManagementClick=findViewById( R.id.shop_management );

        newOrders=findViewById( R.id.neworder );
        inProgress=findViewById( R.id.inprogress );
        dispatch=findViewById( R.id.ready_for_delivery );
        delivered=findViewById( R.id.delivered );

        // Routes swipe-down gestures to onRefresh, which reloads only the order counts.
        refreshLayout.setOnRefreshListener( this );


        Button revenueReportClick=findViewById( R.id.revenue_report_onclick );



        // Each order button checks its counter at click time, so it reflects the last successful
        // count reply, or 0 if none has arrived.
        newOrderClick.setOnClickListener(view ->
        {
            if (newOrdersCount!=0)
            {
                startActivity( new Intent( HomePage.this,NewOrderList.class ) );
            }
            else
            {
                Snackbar.make(refreshLayout,"No Orders found",Snackbar.LENGTH_SHORT).show();
            }
        } );

        prepareOrderClick.setOnClickListener(view ->
        {
            if (inProgressOrderCount!=0)
            {
                startActivity( new Intent( HomePage.this,PrepareOrderList.class ) );
            }
            else
            {
                Snackbar.make(refreshLayout,"No Orders found",Snackbar.LENGTH_SHORT).show();
            }
        });

        dispatchClick.setOnClickListener(view ->
        {
            if (dispatchOrdersCount!=0)
            {
                startActivity( new Intent( HomePage.this,DispatchOrderList.class) );
            }
            else
            {
                Snackbar.make(refreshLayout,"No Orders found",Snackbar.LENGTH_SHORT).show();
            }
        } );

        deliveredClick.setOnClickListener(view ->
        {
            if (deliveredOrdersCount!=0)
            {
                startActivity( new Intent( HomePage.this,DeliveredOrderList.class ) );
            }
            else
            {
                Snackbar.make(refreshLayout,"No Orders found",Snackbar.LENGTH_SHORT).show();
            }
        } );

        // Shop management and revenue report open with no count check.
        shopManagementClick.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                 startActivity( new Intent( HomePage.this,ShopManagement.class ) );
            }
        } );


        revenueReportClick.setOnClickListener(view ->
        {
            startActivity( new Intent( HomePage.this,RevenueReportPage.class ) );
        } );


    }

    /**
     * Shared by the first load and pull-to-refresh; both callbacks stop the dialog and swipe
     * spinner.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getOrderCount(String businessId)
    {
        HttpApi apiService = ApiInterface.getClient(HomePage.this).create(HttpApi.class);
        Call<CountingOrderVO> call = apiService.getOrderCount(businessId);
        call.enqueue(new Callback<CountingOrderVO>()
        {
            @Override
            public void onResponse(Call<CountingOrderVO> call, Response<CountingOrderVO> response)
            {
                if (response.isSuccessful())
                {
                    CountingOrderVO counts=response.body();
                    if (counts!=null)
                    {
                        // Counts arrive as strings and are parsed with Integer.parseInt; e.g.
                        // dispatched "3" and pick-up "2" give dispatchOrdersCount 5.
                        String dispatch_count =counts.getDispatched();
                        String pickupCount =counts.getPickUp();

                        // dispatched and pick-up orders are shown together as ready for delivery
                        dispatchOrdersCount=Integer.parseInt(dispatch_count) + Integer.parseInt( pickupCount );
                        newOrdersCount=Integer.parseInt( counts.getNewOrder());
                        inProgressOrderCount=Integer.parseInt(counts.getConfirmed());
                        deliveredOrdersCount=Integer.parseInt(counts.getDelivered());
                        // The other three badges show the server strings as received, while the
                        // ready-for-delivery badge shows the computed sum.
                        newOrders.setText(counts.getNewOrder());
                        inProgress.setText(counts.getConfirmed());
                        dispatch.setText(String.valueOf( dispatchOrdersCount ));
                        delivered.setText(counts.getDelivered());
                    }
                }
                else
                {
                    // On an error status the counters and badges keep their previous values.
                    Snackbar.make(refreshLayout,"Something went wrong",Snackbar.LENGTH_SHORT).show();
                }
                // Runs on any response, successful or not, so the loading dialog and the swipe
                // spinner always stop; the failure callback stops them separately.
                if (progress.isShowing())
                    progress.dismiss();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            // Transport failure: counters keep their previous values, and both spinners are
            // stopped before the message is shown.
            @Override
            public void onFailure(Call<CountingOrderVO> call, Throwable throwable)
            {
                if (progress.isShowing())
                    progress.dismiss();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                Snackbar.make(refreshLayout,"Please check your data connection",Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.menu_layot,menu );
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only sign-out is handled here; every item, sign-out included, is then passed to the
        // superclass.
        if (item.getItemId()==R.id.sign_out)
        {
           signOut();
        }

        return super.onOptionsItemSelected( item );
    }



    /**
     * Removes the stored login and customer keys, then opens Login. It finishes this activity so
     * back does not return to the dashboard.
     */
    private void signOut()
    {
        SharedPreferences prefs = getSharedPreferences( "LoginPrefs", MODE_PRIVATE );
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove( "AUTHORIZATION_TOKEN" );
        edit.remove( "USER_ID" );
        edit.remove( "USER_NAME" );
        edit.remove( "USER_PASS" );
        edit.remove( "CUSTOMER_MOBILE_NUMBER" );
        edit.remove( "CUSTOMER_USER_NAME" );
        edit.remove( "CUSTOMER_USER_ID" );
        edit.remove( "CUSTOMER_ADDRESS_ID" );
        // apply writes the removals asynchronously; the in-memory preferences already reflect them
        // when Login starts.
        edit.apply();
        startActivity( new Intent( HomePage.this,Login.class ) );
        finish();
    }

    /**
     * Only the counts are reloaded; name, contact, address and image stay as loaded in onCreate.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onRefresh()
    {
        SharedPreferences prefs = getSharedPreferences( "LoginPrefs", MODE_PRIVATE );
        getOrderCount( prefs.getString( "BUSINESS_ID",null ));
    }


    /**
     * On success it fills name and contact, then starts the image and address requests. A
     * non-success status is ignored without any message.
     */
    @androidx.annotation.RequiresApi(api = Build.VERSION_CODES.N)
    private void getBusinessInfo(String businessId)
    {
        HttpApi apiService = ApiInterface.getClient(HomePage.this).create(HttpApi.class);
        Call<BusinessVO> call = apiService.getBusinessInfo(businessId);
        call.enqueue(new Callback<BusinessVO>()
        {
            @Override
            public void onResponse(Call<BusinessVO> call, Response<BusinessVO> response)
            {
                if (response.isSuccessful())
                {
                    BusinessVO businessVO=response.body();
                    if (businessVO!=null)
                    {
                        businessNameText.setText( businessVO.getBusinessName() );
                        businessContactText.setText( businessVO.getContactMobile() );
                        // Both follow-ups use the business id from the response body rather than
                        // the argument, and run in parallel.
                        downloadBusinessProfile(String.valueOf( businessVO.getBusinessId() ) );
                        getBusinessAddressInfo(String.valueOf( businessVO.getBusinessId() ) );
                    }

                }
            }

            @Override
            public void onFailure(Call<BusinessVO> call, Throwable throwable)
            {
               Snackbar.make(refreshLayout,"Please check your data connection",Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses only the first address in the list. An error status, null body or empty list leaves the
     * address layout's visibility unchanged.
     */
    @androidx.annotation.RequiresApi(api = Build.VERSION_CODES.N)
    private void getBusinessAddressInfo(String businessId)
    {
        HttpApi apiService=ApiInterface.getClient(HomePage.this).create(HttpApi.class);
        Call<List<UserAddressVO>> call = apiService.getBusinessAddress(businessId);
        call.enqueue(new Callback<List<UserAddressVO>>()
        {
            @Override
            public void onResponse(Call<List<UserAddressVO>> call, Response<List<UserAddressVO>> response)
            {
                if (response.isSuccessful())
                {
                    List<UserAddressVO> businessAddressVOS=response.body();
                    if (businessAddressVOS!=null && !businessAddressVOS.isEmpty())
                    {
                        UserAddressVO addressVO=businessAddressVOS.get( 0 );
                        // Builds a three-line address, e.g. "12, Main St,\nNorth, Town,\nNear
                        // Park.\nPin code : 600001".
                        String bAddress=addressVO.getDoorNumber()+", "+addressVO.getStreetName()+",\n"
                                        +addressVO.getArea()+", "+addressVO.getCity()+",\n"
                                        +addressVO.getLandmark()+".\nPin code : "+addressVO.getPinCode();

                        businessAddressText.setText( bAddress );
                        LinearLayout addressLayout=findViewById(R.id.business_address_layout_dash_board );
                        // Started before the visibility change so the layout change that follows
                        // is animated.
                        TransitionManager.beginDelayedTransition( refreshLayout );
                        addressLayout.setVisibility( View.VISIBLE );
                    }
                }
            }

            @Override
            public void onFailure(Call<List<UserAddressVO>> call, Throwable throwable)
            {
                Snackbar.make(refreshLayout,"Please check your data connection",Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Streams the response body into BitmapUtils.createThumbnail and shows the result in the
     * rounded profile view; a non-success status leaves the image unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void downloadBusinessProfile(String businessId)
    {
        HttpApi apiService = ApiInterface.getClient( HomePage.this ).create( HttpApi.class );
        Call<ResponseBody> call = apiService.downloadBusinessImage( businessId );
        call.enqueue( new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response)
            {
                if (response.isSuccessful())
                {
                    Bitmap imageBitmap =BitmapUtils.createThumbnail( response.body().byteStream() );
                    RoundedImageView imageView=HomePage.this.findViewById( R.id.profile_image_view );
                    imageView.setImageBitmap( imageBitmap );

                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, Throwable throwable)
            {
                Snackbar.make(refreshLayout,"Something went wrong",Snackbar.LENGTH_SHORT).show();
            }
        } );
    }


    /**
     * True only during the 2000 ms after a first back press.
     */
    private boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed()
    {
        // Example: a press at 0 s shows the toast and sets the flag; a second press at 1.5 s
        // finishes the activity. A press at 2.5 s finds the flag already reset and shows the toast
        // again.
        if (doubleBackToExitPressedOnce)
        {
            finish();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        showAToast( "Press back again to quit" );

        new Handler().postDelayed( new Runnable()
        {

            @Override
            public void run()
            {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000 );
    }

    /**
     * Cancels the previous toast so repeated presses replace the message instead of queuing
     * toasts.
     */
    public void showAToast(String st)
    {
        if(mToast != null)
            mToast.cancel();

        mToast = Toast.makeText(HomePage.this, st, Toast.LENGTH_SHORT);
        mToast.show();
    }


}
