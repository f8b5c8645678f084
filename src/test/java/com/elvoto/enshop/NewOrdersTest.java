/*
 * Drives the new-order screens through Robolectric against a live backend, one scenario per test.
 * Each test opens a shop and places inventory or prescription orders through the API. It then
 * opens the new-order list, taps into an order's details and accepts or rejects it, checking both
 * what the screen shows and the status the backend saved. Each screen is reached by following the
 * intent the previous activity started, and loading is awaited by polling a condition on the main
 * looper. Two tests cut the backend off partway through to check that progress spinners close with
 * a connection message.
 */
package com.elvoto.enshop;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvoto.enshop.activities.ViewInventoryOrderInfo;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.InventoryVO;
import com.prisazo.model.OrderVO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewOrdersTest extends AppTestBase {

    /**
     * The list is checked empty first, so the single row that comes in with the pull to refresh is
     * known to be the order placed here.
     */
    @Test
    public void inventoryOrderShowsItemsAndBuyerThenIsAccepted() throws Exception {
        BusinessVO shop = openShop();
        InventoryVO soap = product(shop, "Soap");
        InventoryVO rice = product(shop, "Rice");
        NewOrderList list = launch(NewOrderList.class);
        RecyclerView rows = list.findViewById(R.id.new_order_recycler_view);
        SwipeRefreshLayout refresh = list.findViewById(R.id.new_order_list_refresh_layout);
        idleUntil(() -> !refresh.isRefreshing());
        assertEquals(0, rows.getChildCount());

        // The order has two lines, 2 Soap for 80 and 1 Rice for 45.5, so the screen should show 2
        // items and a total of 80 + 45.5 = 125.5.
        OrderVO order = placeOrder(shop, "NEW", "INVENTORY", Arrays.asList(item(soap, "2", "80"), item(rice, "1", "45.5")));
        // A buyer picture is stored so the details screen has a photo to load once it is expanded.
        backend.storeUserImage(order.getBuyerId(), jpeg(30, 20));
        pullToRefresh(refresh);
        idleUntil(() -> rows.getChildCount() == 1);
        assertEquals("Order no. " + order.getOrderNumber(), text(rows.getChildAt(0), R.id.order_number_new_order_item));
        assertEquals("INVENTORY", text(rows.getChildAt(0), R.id.order_type_new_order_item));
        tapRow(rows, 0);

        ViewInventoryOrderInfo info = follow(list, ViewInventoryOrderInfo.class);
        RecyclerView items = info.findViewById(R.id.prepare_order_inventory_info);
        // The wait also checks the second row's name, not just the row count, so both rows are
        // bound before they are read.
        idleUntil(() -> items.getChildCount() == 2 && "Rice".equals(text(items.getChildAt(1), R.id.product_name_view_order_info)));
        assertEquals("Soap", text(items.getChildAt(0), R.id.product_name_view_order_info));
        assertEquals("QTY 2", text(items.getChildAt(0), R.id.product_quantity_view_order_info));
        assertEquals("\u20b9 80", text(items.getChildAt(0), R.id.product_amount_view_order_info));
        assertEquals("2", text(info, R.id.total_items_view_inventory_order_info));
        assertEquals("\u20b9 125.5", text(info, R.id.total_order_amount_txt_view));
        Dialog product = productDialog(items, 0);
        assertEquals("Soap", text(product.getWindow().getDecorView(), R.id.product_name_alert_info));
        // The expected unit price is the line amount over its quantity: 80 / 2 gives 40.
        assertEquals("\u20b9 40", text(product.getWindow().getDecorView(), R.id.product_price_alert_info));
        product.dismiss();
        product = productDialog(items, 1);
        // Rice's amount is 45.5 for a quantity of 1, yet the dialog is expected to read 45, with
        // the fraction dropped.
        assertEquals("\u20b9 45", text(product.getWindow().getDecorView(), R.id.product_price_alert_info));
        product.dismiss();
        String mobile = buyerMobile(order);
        // Buyer details arrive apart from the items, and the wait ends when the address ends with
        // the contact number, so name and address are both filled when read.
        idleUntil(() -> text(info, R.id.buyer_address_txt_view).endsWith("Contact: " + mobile));
        assertEquals("Asha", text(info, R.id.buyer_name_txt_view));
        assertTrue(text(info, R.id.buyer_address_txt_view).startsWith("12, Main St,\nMarket, Tamil Nadu."));
        info.findViewById(R.id.expand_click_layout).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.buyer_address_info_layout).getVisibility());
        ImageView photo = info.findViewById(R.id.buyer_image_view);
        idleUntil(() -> photo.getDrawable() != null);

        // The call button must ask for confirmation before it dials the buyer's number.
        assertCallsAfterConfirming(info, R.id.call_buyer_btn, mobile);

        info.findViewById(R.id.accept_order_btn).performClick();
        idleUntil(() -> "Order Accepted".equals(snackbar(info)));
        // The status is read back from the backend rather than the screen, so the accept must have
        // reached the server.
        assertEquals("CONFIRMED", savedOrder(order).getStatus());
        follow(info, HomePage.class);
    }

    @Test
    public void inventoryOrderRejectionRefusesShortTypedReasonAndCancelsWithLongerOne() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = placeOrder(shop, "NEW", "INVENTORY", Collections.singletonList(item(product(shop, "Soap"), "1", "40")));
        ViewInventoryOrderInfo info = openFirstRow(NewOrderList.class, R.id.new_order_recycler_view, ViewInventoryOrderInfo.class);

        // A short reason padded with spaces is refused with a toast and the order stays NEW; the
        // longer reason typed next cancels the order and is saved as its cancel reason.
        otherReason(info.findViewById(R.id.reject_order_btn)).setText(" expired ");
        confirm();
        assertEquals("Reason not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("NEW", savedOrder(order).getStatus());

        otherReason(info.findViewById(R.id.reject_order_btn)).setText("Shop closed today");
        confirm();
        idleUntil(() -> "Order Rejected".equals(snackbar(info)));
        OrderVO saved = savedOrder(order);
        assertEquals("CANCELED", saved.getStatus());
        assertEquals("Shop closed today", saved.getCancelReason());
        follow(info, HomePage.class);
    }

    @Test
    public void prescriptionOrderShowsImageAndAddressThenIsAccepted() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "NEW");
        ViewPrescriptionPage page = openFirstRow(NewOrderList.class, R.id.new_order_recycler_view, ViewPrescriptionPage.class);
        String mobile = buyerMobile(order);
        idleUntil(() -> mobile.equals(text(page, R.id.mobile_number)));
        assertEquals(order.getOrderNumber(), text(page, R.id.Orderid_textview));
        assertEquals("Asha", text(page, R.id.buyername));
        assertEquals("12, Main St,\nMarket, Chennai,\nTamil Nadu.\nLandmark: Temple\nPin code: 600001.", text(page, R.id.address));
        // The date must be a capitalised three-letter month, a two-digit day, a comma and a
        // four-digit year.
        assertTrue(text(page, R.id.date).matches("[A-Z][a-z]{2} \\d{2}, \\d{4}"));
        ImageView image = page.findViewById(R.id.prescription_view);
        idleUntil(() -> image.getDrawable() != null);
        // Tapping the loaded prescription must open it enlarged.
        image.performClick();
        assertEnlarged();

        assertCallsAfterConfirming(page, R.id.call_button, mobile);

        page.findViewById(R.id.accept).performClick();
        idleUntil(() -> "Order Confirmed".equals(snackbar(page)));
        assertEquals("CONFIRMED", savedOrder(order).getStatus());
        follow(page, HomePage.class);
    }

    @Test
    public void prescriptionOrderIsRejectedWithChosenReason() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "NEW");
        ViewPrescriptionPage page = openFirstRow(NewOrderList.class, R.id.new_order_recycler_view, ViewPrescriptionPage.class);
        idleUntil(() -> !text(page, R.id.address).isEmpty());

        chooseReason(page.findViewById(R.id.reject), "Quantity not available");
        confirm();
        idleUntil(() -> "Order Rejected".equals(snackbar(page)));
        OrderVO saved = savedOrder(order);
        assertEquals("CANCELED", saved.getStatus());
        assertEquals("Quantity not available", saved.getCancelReason());
        // Rejecting from the prescription page returns to the new-order list, while accepting
        // leads to the home page.
        follow(page, NewOrderList.class);
    }

    /**
     * Taps the reject button, picks "Other reasons" and returns its text field.
     */
    private static EditText otherReason(View rejectButton) {
        // The text field is taken from the most recently opened dialog, which is the one that
        // appears once "Other reasons" is chosen.
        chooseReason(rejectButton, "Other reasons");
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void prescriptionOrderWhoseDetailsAreRefusedLetsGoOfTheSpinner() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "NEW");
        NewOrderList list = launch(NewOrderList.class);
        RecyclerView rows = list.findViewById(R.id.new_order_recycler_view);
        idleUntil(() -> rows.getChildCount() == 1);
        tapRow(rows, 0);
        // Calls are refused before the details screen loads, so its requests fail and its spinner
        // must still close.
        refuseCalls();
        assertSpinnerClosesWithConnectionMessage(follow(list, ViewPrescriptionPage.class));

        // Only the address is refused: the backend answers one call at a time, so holding it keeps
        // the order's reply back until later calls are refused.
        System.setProperty("enshop.baseUrl", backend.baseUrl());
        // One second of looper time lets the first screen finish with the backend address restored
        // before the row is tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapRow(rows, 0);
        ViewPrescriptionPage page;
        synchronized (backend) {
            page = follow(list, ViewPrescriptionPage.class);
            refuseCalls();
        }
        assertSpinnerClosesWithConnectionMessage(page);
        // The order number still shows even though the screen's later request failed and the
        // connection message appeared.
        assertEquals(order.getOrderNumber(), text(page, R.id.Orderid_textview));
    }

    @Test
    public void prescriptionOrderStatusChangeRefusedByServerLetsGoOfTheSpinner() throws IOException {
        BusinessVO shop = openShop();
        prescriptionOrder(shop, "NEW");
        ViewPrescriptionPage page = openFirstRow(NewOrderList.class, R.id.new_order_recycler_view, ViewPrescriptionPage.class);
        idleUntil(() -> !text(page, R.id.address).isEmpty());
        refuseCalls();

        // With calls refused, accept and then reject on the same page must each end with the
        // spinner closed and the connection message shown.
        page.findViewById(R.id.accept).performClick();
        assertSpinnerClosesWithConnectionMessage(page);
        chooseReason(page.findViewById(R.id.reject), "Quantity not available");
        confirm();
        assertSpinnerClosesWithConnectionMessage(page);
    }
}
