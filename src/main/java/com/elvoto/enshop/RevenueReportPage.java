package com.elvoto.enshop;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.elvoto.enshop.summaryFragments.CustomSummary;
import com.elvoto.enshop.summaryFragments.MonthSummary;
import com.elvoto.enshop.summaryFragments.TodaySummary;

import java.util.Objects;

/**
 * Revenue report with three tabs: today, this month and a picked day, each shown by its summary
 * fragment.
 */
public class RevenueReportPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revenue_report_page);
        setTitle("Revenue report");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        TabLayout tabLayout = findViewById(R.id.revenue_report_tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showSummary(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showSummary(tabLayout.getSelectedTabPosition());
    }

    private void showSummary(int position) {
        Fragment fragment;
        if (position == 1) {
            fragment = new MonthSummary();
        } else if (position == 2) {
            fragment = new CustomSummary();
        } else {
            fragment = new TodaySummary();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.revenue_report_frame, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
