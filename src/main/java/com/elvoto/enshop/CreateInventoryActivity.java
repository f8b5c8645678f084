/*
 * Hosts one of two inventory fragments, category creation or adding to inventory, chosen by the
 * INTENT_TYPE extra and defaulting to category creation when there are no extras. Back from the
 * category screen leaves for ShopManagement, while back from the add-to-inventory screen swaps the
 * category fragment back in.
 */
package com.elvoto.enshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.widget.FrameLayout;

import com.elvoto.enshop.inventory.fragments.AddToInventory;
import com.elvoto.enshop.inventory.fragments.CreateCategory;

import java.util.Objects;

import static com.elvoto.enshop.services.Constants.ADD_TO_INVENTORY_ACTIVITY;
import static com.elvoto.enshop.services.Constants.CREATE_CATEGORY_ACTIVITY;

public class CreateInventoryActivity extends AppCompatActivity {
    private FrameLayout frameLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_inventory);
        Objects.requireNonNull(getSupportActionBar()).hide();
        frameLayout = findViewById(R.id.frameLayout);
        Bundle extras = getIntent().getExtras();
        // Category creation is the default only when the intent has no extras at all; with extras,
        // a missing INTENT_TYPE key reads as 0.
        int type = CREATE_CATEGORY_ACTIVITY;
        if (extras != null) {
            type = getIntent().getExtras().getInt("INTENT_TYPE");
        }
        setUpView(type);
    }
    private void setUpView(int type) {
        Fragment fragment = null;
        if (type == CREATE_CATEGORY_ACTIVITY) {
            fragment = new CreateCategory();
        } else if (type == ADD_TO_INVENTORY_ACTIVITY) {
            fragment = new AddToInventory();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The delayed transition animates the frame's layout change as the fragment is replaced.
        TransitionManager.beginDelayedTransition(frameLayout);
        fragmentTransaction.replace(R.id.frameLayout, fragment);
        fragmentTransaction.commit();
    }
    @Override
    public void onBackPressed() {
        // Back is handled entirely here without calling super, so with any other fragment in the
        // frame the key does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (fragment instanceof CreateCategory) {
            startActivity(new Intent(this, ShopManagement.class));
            finish();
        } else if (fragment instanceof AddToInventory) {
            setUpView(CREATE_CATEGORY_ACTIVITY);
        }
    }
}
