/*
 * Shows a confirmation screen with the order ID passed in the ORDER_ID extra and hides the action
 * bar. It then returns to HomePage, either automatically after a short delay or when the user
 * presses Back.
 */
package com.elvoto.enshop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.Objects;

public class OrderPlacedSuccess extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the theme provides no action bar to hide.
        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.order_placed_successfully_page);
        findView();
    }

    private void findView() {
        TextView orderIdTView = findViewById(R.id.order_id_text_view);
        Intent intent = getIntent();
        orderIdTView.setText(intent.getStringExtra("ORDER_ID"));
        // After 1600 ms the same path as Back runs, so both automatic and manual exit lead home,
        // unless this screen was left or recreated before then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    onBackPressed();
                }
            }
        }, 1600);
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomePage.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing HomePage instance.
        // finish then removes this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
