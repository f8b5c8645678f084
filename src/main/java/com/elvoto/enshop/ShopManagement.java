/*
 * Sets up the shop management hub: each card's click starts its screen. Half a second after setup,
 * the label rows under the cards become visible with an animated layout transition. Back and the
 * home arrow both jump to the home page and close this screen.
 */
package com.elvoto.enshop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.transition.TransitionManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Objects;

/**
 * Hub screen whose cards open the inventory creation, inventory list and create-order screens.
 */
public class ShopManagement extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout addToInventoryTextLayout, inventoryListTextLayout, crateOrderTextLayout, mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_management_layout);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_home);
        setUpView();
    }

    private void showTextLayout() {
        // Starts an automatic transition on the parent, so the visibility changes below are
        // animated instead of appearing at once.
        TransitionManager.beginDelayedTransition(mainLayout);
        addToInventoryTextLayout.setVisibility(View.VISIBLE);
        inventoryListTextLayout.setVisibility(View.VISIBLE);
        crateOrderTextLayout.setVisibility(View.VISIBLE);
    }

    private void setUpView() {
        mainLayout = findViewById(R.id.shop_management_layout);
        CardView addItemCard = findViewById(R.id.add_item_to_inventory_card_view);
        CardView inventoryListCard = findViewById(R.id.inventory_product_list_shop_management_layout);
        addToInventoryTextLayout = findViewById(R.id.add_to_inventory_text_layout);
        inventoryListTextLayout = findViewById(R.id.inventory_product_list_text_layout);
        crateOrderTextLayout = findViewById(R.id.create_order_text_layout);
        addItemCard.setOnClickListener(this);
        inventoryListCard.setOnClickListener(this);
        // The create-order card is only used for its click, so no reference to it is kept.
        findViewById(R.id.create_order).setOnClickListener(this);


        // The Handler is created on the main thread in onCreate, so the label reveal runs on the
        // UI thread 500 ms after the screen is set up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showTextLayout();
            }
        }, 500);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();

        }

        // Returns true for every item, so the superclass handler is never called and each menu
        // selection counts as consumed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP brings back an existing home page and removes the screens above it; finish
        // then closes this one.
        Intent intent = new Intent(this, HomePage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The three checks are separate ifs, but a view has one id, so each click starts at most
        // one screen.
        if (id == R.id.add_item_to_inventory_card_view) {
            startActivity(new Intent(this, CreateInventoryActivity.class));
        }
        if (id == R.id.inventory_product_list_shop_management_layout) {
            startActivity(new Intent(this, InventoryListActivity.class));
        }
        if (id == R.id.create_order) {
            startActivity(new Intent(this, CreateExternalUser.class));
        }
    }
}
