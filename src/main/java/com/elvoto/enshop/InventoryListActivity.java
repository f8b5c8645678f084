/*
 * Lists a business's inventory in a RecyclerView, loading page 0 on create and on pull-to-refresh
 * and further pages as the user scrolls. callGetInventoryListService builds a fresh adapter,
 * resets paging and reads the total page count from the first reply. The scroll listener's
 * loadMoreItems increments currentPage and, after one second, loadMore fetches that page and
 * appends it. isLoading, isLastPage, currentPage, TOTAL_PAGES and TOTAL_ITEM_COUNT are shared
 * between the scroll listener and the network callbacks. Tapping a row opens the product detail
 * screen with a shared-element image transition.
 */
package com.elvoto.enshop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

import com.elvoto.enshop.activities.InventoryProductInfo;
import com.elvoto.enshop.adapter.InventoryListAdapter;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.PaginationScrollListener;
import com.elvoto.enshop.utils.ProgressDialogHandler;
import com.prisazo.model.InventoryPageVO;
import com.prisazo.model.InventoryVO;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InventoryListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, InventoryListAdapter.ClickListener
{
    private RecyclerView recyclerView ;
    private InventoryListAdapter inventoryListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * isLoading stays true from a load-more trigger until that page's reply; the scroll listener
     * reads it through isLoading().
     */
    private boolean isLoading=false;
    private boolean isLastPage=false;
    private int TOTAL_PAGES=0;
    private int TOTAL_ITEM_COUNT=0;
    /**
     * Zero-based page index; the first request always asks for PAGE_START, 0.
     */
    private int currentPage=0;
    private final static int PAGE_START=0;
    private ProgressDialogHandler progressDialogHandler;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_list_activity_layout);
        Objects.requireNonNull( getSupportActionBar() ).setDisplayHomeAsUpEnabled( true );

        progressDialogHandler=new ProgressDialogHandler( InventoryListActivity.this );
        // The dialog shown here is closed by the first-page callbacks whatever their outcome.
        progressDialogHandler.showProgress( this );
        setUpView();
    }

    @SuppressLint("ResourceAsColor")
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void setUpView()
    {

        swipeRefreshLayout=findViewById(R.id.swipe_refresh_layout_list_inventory_activity);
        swipeRefreshLayout.setOnRefreshListener( this );
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.lightGreen, R.color.red, R.color.yellow, R.color.accent, R.color.purple);

        recyclerView=findViewById(R.id.inventory_list_recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(InventoryListActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The listener reads the paging fields through the overrides below and calls loadMoreItems
        // when it decides another page is needed.
        recyclerView.addOnScrollListener(new PaginationScrollListener(mLayoutManager)
        {
            @Override
            protected void loadMoreItems()
            {
                // Set before the one-second delay, so scrolling during that second cannot start a
                // second page request.
                isLoading=true;
                currentPage+=1;
                new Handler().postDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        loadMore();
                    }
                }, 1000);
            }

            @Override
            public int getTotalPageCount()
            {
                return TOTAL_PAGES;
            }

            @Override
            public boolean isLastPage()
            {
                return isLastPage;
            }

            @Override
            public boolean isLoading()
            {
                return isLoading;
            }

            @Override
            public int getTotalItemCount()
            {
                return TOTAL_ITEM_COUNT;
            }
        });

        callGetInventoryListService();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void loadMore()
    {
        SharedPreferences prefs=getSharedPreferences( "LoginPrefs", MODE_PRIVATE );
        HttpApi apiService=ApiInterface.getClient( InventoryListActivity.this ).create( HttpApi.class );
        // currentPage was already incremented by loadMoreItems, so this asks for the next page.
        Call<InventoryPageVO> listByPaging=apiService.getInventoryListPaginationList(prefs.getString( "BUSINESS_ID",null ),currentPage);
        listByPaging.enqueue( new Callback<InventoryPageVO>()
        {
            @Override
            public void onResponse(Call<InventoryPageVO> call, Response<InventoryPageVO> response)
            {

                if (response.isSuccessful())
                {
                    InventoryPageVO pageVO=response.body();
                    if (pageVO!=null)
                    {
                        List<InventoryVO> inventoryVOList=pageVO.getInventoryVOS();
                        // Accumulates the number of rows loaded so far across pages.
                        TOTAL_ITEM_COUNT+=inventoryVOList.size();
                        // The loading footer is removed before the new rows are appended and
                        // re-added after them unless this was the last page.
                        inventoryListAdapter.removeLoadingFooter();
                        isLoading=false;
                        inventoryListAdapter.addAll(inventoryVOList);

                        // Example: with TOTAL_PAGES 3, pages 1, 2 and 3 are requested in turn, and
                        // the reply for page 3 sets isLastPage.
                        if (currentPage!=TOTAL_PAGES)
                            inventoryListAdapter.addLoadingFooter();
                        else
                            isLastPage=true;
                    }

                }
                // On an error status or an empty body the page is asked for again on the next
                // scroll to the end.
                if (isLoading)
                {
                    // isLoading still true here means the rows were not appended, so the page
                    // number is rolled back.
                    isLoading=false;
                    currentPage-=1;
                }
            }

            @Override
            public void onFailure(Call<InventoryPageVO> call, Throwable throwable)
            {
                // Transport failure: rolls back the page number and clears isLoading so a later
                // scroll retries it.
                isLoading=false;
                currentPage-=1;
            }
        } );

    }

    /**
     * Replaces the adapter, so a refresh discards rows already shown; currentPage and TOTAL_PAGES
     * are reset only when a body arrives.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void callGetInventoryListService()
    {
        isLastPage=false;
        inventoryListAdapter=new InventoryListAdapter(InventoryListActivity.this,progressDialogHandler);
        inventoryListAdapter.setClickListener( this );
        recyclerView.setAdapter(inventoryListAdapter);
        SharedPreferences prefs=getSharedPreferences( "LoginPrefs", MODE_PRIVATE );
        HttpApi apiService=ApiInterface.getClient( InventoryListActivity.this ).create( HttpApi.class );
        Call<InventoryPageVO> listByPaging=apiService.getInventoryListPaginationList(prefs.getString( "BUSINESS_ID",null ),PAGE_START);
        listByPaging.enqueue( new Callback<InventoryPageVO>()
        {
            @Override
            public void onResponse(Call<InventoryPageVO> call, Response<InventoryPageVO> response)
            {

                if (response.isSuccessful())
                {
                    InventoryPageVO pageVO=response.body();
                    if (pageVO!=null)
                    {
                        currentPage=PAGE_START;
                        TOTAL_PAGES=pageVO.getTotalnumberOfPages();
                        List<InventoryVO> inventoryVOList=pageVO.getInventoryVOS();
                        // Reset rather than added to, since the new adapter holds only this first
                        // page.
                        TOTAL_ITEM_COUNT=inventoryVOList.size();
                        inventoryListAdapter.addAll(inventoryVOList);

                        if (currentPage!=TOTAL_PAGES)
                            inventoryListAdapter.addLoadingFooter();
                        else
                            isLastPage=true;
                    }

                }
                // Stops the swipe spinner and closes the loading dialog whatever the response status.
                progressDialogHandler.dismissProgress();
                if (swipeRefreshLayout.isRefreshing())
                {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<InventoryPageVO> call, Throwable throwable)
            {
                progressDialogHandler.dismissProgress();
                if (swipeRefreshLayout.isRefreshing())
                {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        } );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        // The action-bar up arrow behaves like back; true is returned for every item.
        if (id==android.R.id.home)
        {
            onBackPressed();
        }
        return true;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onRefresh()
    {
        // Reloads from page 0 with a new adapter.
        callGetInventoryListService();
    }

    /**
     * Opens the detail screen for the tapped row, passing its inventory id as the PRODUCT_ID
     * extra.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onclickListener(View view, ImageView imageView, int position)
    {
        // position indexes the adapter's own list.
        InventoryVO inventoryVO= inventoryListAdapter.getInventoryVOList().get(position);
        Intent intent=new Intent( InventoryListActivity.this,InventoryProductInfo.class );
        // A null row still opens the detail screen, but without PRODUCT_ID.
        if (inventoryVO !=null)
        {
            intent.putExtra("PRODUCT_ID",String.valueOf( inventoryVO.getInventoryId() ) );
        }
        // Strictly greater, so API 21 itself takes the plain startActivity path. Newer versions
        // pair the tapped image with the name "productImage" for the shared-element transition.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP )
        {
            ActivityCompat.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this,new Pair<View,String>(imageView,"productImage")).toBundle());
        }
        else
        {
            startActivity(intent);
        }
    }
}
