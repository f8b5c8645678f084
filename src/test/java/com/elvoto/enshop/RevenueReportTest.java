/*
 * Checks the revenue report's today, month and custom-date tabs against orders created through the
 * API with chosen creation times, statuses and amounts. The order helper creates an order and then
 * sets its status and its billed and paid amounts; at builds timestamps in the system time zone.
 * Each check joins seven shown figures into one string (total, accepted, pending, rejected,
 * delivered, billed and paid), so a single assertion covers a whole summary. Orders placed one
 * second before or exactly at the midnight outside each range test the range edges.
 */
package com.elvoto.enshop;

import android.app.DatePickerDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.prisazo.model.BusinessVO;
import com.prisazo.model.InventoryOrderVO;
import com.prisazo.model.OrderVO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RevenueReportTest extends AppTestBase {

    /**
     * The last second of a day, used to place orders on a range's closing edge.
     */
    private static final LocalTime END_OF_DAY = LocalTime.of(23, 59, 59);

    @Test
    public void homePageOpensTheReportOnTodaysFiguresAndUpGoesBack() throws IOException {
        BusinessVO shop = openShop();
        order(shop, null, "NEW", 0, 0);
        order(shop, null, "CONFIRMED", 120, 0);
        order(shop, null, "DELIVERED", 250, 250);
        order(shop, null, "CANCELED", 0, 0);

        HomePage home = launch(HomePage.class);
        home.findViewById(R.id.revenue_report_onclick).performClick();
        RevenueReportPage report = follow(home, RevenueReportPage.class);

        assertEquals(0, ((TabLayout) report.findViewById(R.id.revenue_report_tabs)).getSelectedTabPosition());
        idleUntil(() -> !text(report, R.id.total_order).isEmpty());
        // NEW, CONFIRMED, DELIVERED and CANCELED give total 4, accepted 2 (CONFIRMED and
        // DELIVERED), pending 1, rejected 1 and delivered 1. Billed is 120 + 250 = 370.0 and paid
        // is 250.0.
        assertEquals("4 2 1 1 1 370.0 250.0", figures(report));

        assertTrue(shadowOf(report).clickMenuItem(android.R.id.home));
        assertTrue(report.isFinishing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void todayCountsOnlyThisBusinessTodayAndPullToRefreshReloads() throws Exception {
        BusinessVO shop = openShop();
        LocalDate today = LocalDate.now();
        order(shop, at(today, LocalTime.MIDNIGHT), "CONFIRMED", 40, 40);
        order(shop, at(today, END_OF_DAY), "NEW", 0, 0);
        order(shop, at(today.minusDays(1), END_OF_DAY), "DELIVERED", 1000, 1000);
        order(shop, at(today.plusDays(1), LocalTime.MIDNIGHT), "DELIVERED", 1000, 1000);
        BusinessVO other = openShop();
        order(other, null, "DELIVERED", 1000, 1000);
        // BUSINESS_ID is set back to the first shop after the second shop was opened, so the
        // report covers the first shop.
        prefs().edit().putString("BUSINESS_ID", shop.getBusinessId().toString()).commit();

        RevenueReportPage report = launch(RevenueReportPage.class);
        idleUntil(() -> !text(report, R.id.total_order).isEmpty());
        // Only today's midnight and end-of-day orders count. The 1000 orders from yesterday,
        // tomorrow and the other shop do not, which gives total 2 and billed and paid of 40.
        assertEquals("2 1 1 0 0 40.0 40.0", figures(report));

        order(shop, null, "DELIVERED", 60, 35.5);
        SwipeRefreshLayout todaySummary = report.findViewById(R.id.today_summary_refresh_layout);
        pullToRefresh(todaySummary);
        idleUntil(() -> !todaySummary.isRefreshing());
        // The new DELIVERED order of 60 billed and 35.5 paid adds 1 each to total, accepted and
        // delivered. Billed becomes 40 + 60 = 100.0 and paid 40 + 35.5 = 75.5.
        assertEquals("3 2 1 0 1 100.0 75.5", figures(report));
    }

    @Test
    public void monthTabCountsFromFirstToLastDayOfTheMonth() throws IOException {
        BusinessVO shop = openShop();
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        LocalDate last = first.plusMonths(1).minusDays(1);
        order(shop, at(first, LocalTime.MIDNIGHT), "CONFIRMED", 100, 0);
        order(shop, at(first, LocalTime.NOON), "CANCELED", 0, 0);
        order(shop, at(last, END_OF_DAY), "DELIVERED", 200, 150);
        order(shop, null, "NEW", 0, 0);
        order(shop, at(first.minusDays(1), END_OF_DAY), "DELIVERED", 1000, 1000);
        order(shop, at(last.plusDays(1), LocalTime.MIDNIGHT), "DELIVERED", 1000, 1000);

        RevenueReportPage report = launch(RevenueReportPage.class);
        tab(report, 1).performClick();
        // The month tab's layout is only present after switching, so the wait checks that it
        // exists before reading the figures.
        idleUntil(() -> report.findViewById(R.id.month_summary_refresh_layout) != null
                && !text(report, R.id.total_order).isEmpty());
        // In range are CONFIRMED 100, CANCELED, DELIVERED 200 with 150 paid, and today's NEW. That
        // gives total 4, accepted 2, billed 300.0 and paid 150.0, with the 1000 orders on either
        // side left out.
        assertEquals("4 2 1 1 1 300.0 150.0", figures(report));
    }

    @Test
    public void customDateNeedsADayAndShowsThatDaysFiguresOrZeros() throws Exception {
        BusinessVO shop = openShop();
        LocalDate day = LocalDate.now().minusDays(40);
        order(shop, at(day, LocalTime.MIDNIGHT), "DISPATCHED", 60, 0);
        order(shop, at(day, END_OF_DAY), "NEW", 0, 0);
        order(shop, at(day.minusDays(1), END_OF_DAY), "DELIVERED", 1000, 1000);
        order(shop, at(day.plusDays(1), LocalTime.MIDNIGHT), "CANCELED", 1000, 0);

        RevenueReportPage report = launch(RevenueReportPage.class);
        tab(report, 2).performClick();
        idleUntil(() -> report.findViewById(R.id.custom_date_search) != null);
        View results = report.findViewById(R.id.customlayout);

        // Searching before a day is picked shows a prompt, and a pull to refresh then still leaves
        // the results hidden.
        report.findViewById(R.id.custom_date_search).performClick();
        idleUntil(() -> snackbar(report) != null);
        assertEquals("Select a date", snackbar(report));
        SwipeRefreshLayout customSummary = report.findViewById(R.id.custom_summary_refresh_layout);
        pullToRefresh(customSummary);
        idleUntil(() -> !customSummary.isRefreshing());
        assertEquals(View.GONE, results.getVisibility());

        pickDay(report, day);
        assertEquals(day.format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US)), text(report, R.id.custom_date));
        report.findViewById(R.id.custom_date_search).performClick();
        idleUntil(() -> results.getVisibility() == View.VISIBLE);
        // DISPATCHED counts as accepted: total 2, accepted 1, pending 1, billed 60.0, paid 0.0.
        assertEquals("2 1 1 0 0 60.0 0.0", figures(report));
        // The latest dialog, the date picker, must have closed after the search.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        pickDay(report, day.minusDays(2));
        // Picking another day hides the old results until the next search. Two days earlier has no
        // orders, so every figure is zero.
        assertEquals(View.GONE, results.getVisibility());
        report.findViewById(R.id.custom_date_search).performClick();
        idleUntil(() -> results.getVisibility() == View.VISIBLE);
        assertEquals("0 0 0 0 0 0.0 0.0", figures(report));
    }

    /**
     * An order of the shop, created at the given time (now when null), whose status and amounts
     * are then set as the delivery side sets them.
     */
    private static void order(BusinessVO shop, Date created, String status, double billed, double paid) throws IOException {
        // Orders carry no items. When a time is given, the order is created directly through the
        // API with that creation date instead of through placeOrder.
        OrderVO order = created == null
                ? placeOrder(shop, "NEW", "PRESCRIPTION", Collections.emptyList())
                : body(api().createOrder(new InventoryOrderVO(OrderVO.builder().businessId(shop.getBusinessId())
                        .status("NEW").orderType("PRESCRIPTION").createdDate(created).build(), Collections.emptyList())));
        // Status and amounts are set by a second call after the order is created as NEW.
        body(api().changeStatus(OrderVO.builder().orderId(order.getOrderId()).status(status)
                .billedAmount(billed).paidAmount(paid).build()));
    }

    private static Date at(LocalDate day, LocalTime time) {
        // Converting in the system default zone makes MIDNIGHT and END_OF_DAY the edges of a local
        // day.
        return Date.from(LocalDateTime.of(day, time).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Total, accepted, pending, rejected, delivered, billed and paid, as shown. */
    private static String figures(RevenueReportPage report) {
        return String.join(" ", text(report, R.id.total_order), text(report, R.id.accepted_orders),
                text(report, R.id.pending_orders), text(report, R.id.rejected_orders),
                text(report, R.id.delivered_orders), text(report, R.id.total_billed_amount_text),
                text(report, R.id.total_paid_amount_text));
    }

    private static View tab(RevenueReportPage report, int position) {
        TabLayout tabs = report.findViewById(R.id.revenue_report_tabs);
        // The tab views sit inside the TabLayout's first child, so position indexes into that
        // strip.
        return ((ViewGroup) tabs.getChildAt(0)).getChildAt(position);
    }

    private static void pickDay(RevenueReportPage report, LocalDate day) {
        report.findViewById(R.id.select_date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, hence getMonthValue() - 1.
        picker.getDatePicker().updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        confirm();
    }
}
