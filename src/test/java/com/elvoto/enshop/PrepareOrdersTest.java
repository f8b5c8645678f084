/*
 * Drives the order-preparation screens against the backend: packing inventory orders line by line,
 * and dispatching prescription orders with a bill photo and an amount. Orders are placed already
 * CONFIRMED, so they are listed for preparation, and each test opens the first row of that list.
 * Packing progress is read only from the snackbar the packed button shows. The helper that presses
 * it first waits for any earlier snackbar to clear. The scrolling helpers bring a row into view
 * before its view holder is read, because a row that is not laid out has no holder. Failure tests
 * refuse or drop backend calls partway through, then check that the spinner closes and that the
 * order keeps its status.
 */
package com.elvoto.enshop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvoto.enshop.activities.InventoryProductPrepareActivity;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.OrderDetailsVO;
import com.prisazo.model.OrderVO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrepareOrdersTest extends AppTestBase {

    /**
     * The taller screen lets all three rows be laid out at once, which the child count of 3 and
     * getChildAt(2) depend on.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void inventoryOrderIsDispatchedOnlyOnceEveryItemIsPacked() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = placeOrder(shop, "CONFIRMED", "INVENTORY", Arrays.asList(item(product(shop, "Soap"), "2", "80"),
                item(product(shop, "Rice"), "1", "60.5"), item(product(shop, "Salt"), "3", "30")));
        InventoryProductPrepareActivity packing = openFirstRow(PrepareOrderList.class, R.id.prepare_order_recycler_view,
                InventoryProductPrepareActivity.class);
        RecyclerView items = packing.findViewById(R.id.prepare_order_inventory_info);
        idleUntil(() -> items.getChildCount() == 3 && "Salt".equals(text(items.getChildAt(2), R.id.product_name_view_prepare_inventory_order)));
        assertEquals("Soap", text(items.getChildAt(0), R.id.product_name_view_prepare_inventory_order));
        // The sub total shows unit price times quantity: Soap's amount of 80 over its quantity of
        // 2 gives 40 X 2.
        assertEquals("Sub Total \n\u20b940 X 2", text(items.getChildAt(0), R.id.sub_total_view_prepare_inventory_order));
        // The total counts order lines, not units: quantities 2, 1 and 3 still give 3.
        assertEquals("3", text(packing, R.id.total_number_of_orders_inventory_order_prepare_page));
        Dialog rice = productDialog(items, 1);
        // Rice's 60.5 for a single item is expected to read 60 in the dialog.
        assertEquals("\u20b9 60", text(rice.getWindow().getDecorView(), R.id.product_price_alert_info));
        rice.dismiss();

        // With three lines, ticking one leaves "2 items remaining !", two leave "1 item remaining
        // !" in the singular, and with all three ticked the button dispatches the order.
        assertPackedSays(packing, "No items packed");
        items.getChildAt(0).findViewById(R.id.checkbox_packed_products).performClick();
        assertPackedSays(packing, "2 items remaining !");
        items.getChildAt(2).findViewById(R.id.checkbox_packed_products).performClick();
        assertPackedSays(packing, "1 item remaining !");
        // A partly packed order must not change status on the server.
        assertEquals("CONFIRMED", savedOrder(order).getStatus());

        items.getChildAt(1).findViewById(R.id.checkbox_packed_products).performClick();
        // The packed counter counts ticked lines and reaches 3 here.
        assertEquals("3", text(packing, R.id.packed_products_number));
        assertPackedSays(packing, "Order Dispatched");
        assertEquals("DISPATCHED", savedOrder(order).getStatus());
        follow(packing, HomePage.class);
    }

    @Test
    public void ticksStayWithTheirItemsWhileTheListScrolls() throws IOException {
        BusinessVO shop = openShop();
        List<OrderDetailsVO> lines = sixItems(shop);
        placeOrder(shop, "CONFIRMED", "INVENTORY", lines);
        InventoryProductPrepareActivity packing = openFirstRow(PrepareOrderList.class, R.id.prepare_order_recycler_view,
                InventoryProductPrepareActivity.class);
        RecyclerView items = packing.findViewById(R.id.prepare_order_inventory_info);
        scrollTo(items, 0).performClick();
        for (int position = 1; position < 6; position++) {
            assertFalse(scrollTo(items, position).isChecked());
        }
        assertTrue(scrollTo(items, 0).isChecked());
        // One of six lines ticked leaves 5 remaining.
        assertPackedSays(packing, "5 items remaining !");
    }

    @Test
    public void prescriptionOrderIsDispatchedWithBillPhotoAndAmount() throws Exception {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "CONFIRMED");
        ViewPreparePage page = openFirstRow(PrepareOrderList.class, R.id.prepare_order_recycler_view, ViewPreparePage.class);
        idleUntil(() -> !text(page, R.id.address).isEmpty());
        assertEquals(order.getOrderNumber(), text(page, R.id.order_id));
        assertEquals("Asha", text(page, R.id.buyer_name));
        assertTrue(text(page, R.id.address).contains("Market, Chennai,\nTamil Nadu."));
        ImageView image = page.findViewById(R.id.prescription);
        idleUntil(() -> image.getDrawable() != null);

        takePhoto(page, R.id.add_invoice_button);
        Button invoice = page.findViewById(R.id.add_invoice_button);
        assertEquals("View invoice", invoice.getText().toString());
        // The bill is ready once the compressed photo can be viewed.
        idleUntil(() -> {
            // The click is repeated on each poll until a popup window appears, rather than made
            // once.
            invoice.performClick();
            return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
        });
        assertEnlarged();
        // The typed amount is what the server must store as the billed amount, 250.0.
        type(page, R.id.amount, "250");
        page.findViewById(R.id.move_to_dispatch).performClick();
        idleUntil(() -> "Order Dispatched".equals(snackbar(page)));

        OrderVO saved = savedOrder(order);
        assertEquals("DISPATCHED", saved.getStatus());
        assertEquals(250.0, saved.getBilledAmount(), 0);
        // The bill photo sent with the dispatch is downloaded back and must not be empty.
        assertTrue(body(api().downloadOrderImage("bill", order.getOrderId().toString())).bytes().length > 0);
        follow(page, HomePage.class);
    }

    @Test
    public void prescriptionOrderNeedsAmountAndBillPhoto() throws Exception {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "CONFIRMED");
        ViewPreparePage page = openFirstRow(PrepareOrderList.class, R.id.prepare_order_recycler_view, ViewPreparePage.class);
        idleUntil(() -> !text(page, R.id.address).isEmpty());

        // The amount is checked before the invoice: with neither given, only the amount message
        // appears.
        page.findViewById(R.id.move_to_dispatch).performClick();
        idleUntil(() -> "Enter a valid amount".equals(snackbar(page)));
        // Waiting for the snackbar to clear keeps the next wait from matching the old message.
        idleUntil(() -> snackbar(page) == null);
        type(page, R.id.amount, "250");
        page.findViewById(R.id.move_to_dispatch).performClick();
        idleUntil(() -> "Please attach an invoice".equals(snackbar(page)));
        idleUntil(() -> snackbar(page) == null);

        // The camera is closed without a picture.
        shadowOf(page).receiveResult(openCamera(page, R.id.add_invoice_button), Activity.RESULT_CANCELED, null);
        // A cancelled camera result attaches nothing, so dispatch still asks for an invoice and
        // the status stays CONFIRMED.
        page.findViewById(R.id.move_to_dispatch).performClick();
        idleUntil(() -> "Please attach an invoice".equals(snackbar(page)));
        assertEquals("CONFIRMED", savedOrder(order).getStatus());
        // The user can still take the photo.
        openCamera(page, R.id.add_invoice_button);
    }

    @Test
    public void prescriptionOrderIsRejectedWithChosenReason() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "CONFIRMED");
        ViewPreparePage page = openFirstRow(PrepareOrderList.class, R.id.prepare_order_recycler_view, ViewPreparePage.class);
        idleUntil(() -> !text(page, R.id.address).isEmpty());

        chooseReason(page.findViewById(R.id.prepare_page_reject), "Product not in inventory");
        confirm();
        idleUntil(() -> "Order Rejected".equals(snackbar(page)));
        OrderVO saved = savedOrder(order);
        assertEquals("CANCELED", saved.getStatus());
        assertEquals("Product not in inventory", saved.getCancelReason());
        // Rejecting from this page returns to the prepare list.
        follow(page, PrepareOrderList.class);
    }

    @Test
    public void packedButtonBeforeTheItemsHaveComeSaysNothingIsPacked() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = placeOrder(shop, "CONFIRMED", "INVENTORY", Collections.singletonList(item(product(shop, "Soap"), "1", "40")));
        refuseCalls();
        // The screen is built straight from an intent carrying the order, address and buyer ids,
        // since with calls refused no list row would load to tap.
        InventoryProductPrepareActivity packing = Robolectric.buildActivity(InventoryProductPrepareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InventoryProductPrepareActivity.class)
                        .putExtra("ORDER_ID", order.getOrderId().toString())
                        .putExtra("ADDRESS_ID", order.getAddressId().toString())
                        .putExtra("USER_ID", order.getBuyerId().toString())).setup().get();
        // The items never arrive, so the packed button must report that nothing is packed.
        assertPackedSays(packing, "No items packed");
    }

    @Test
    public void discountLabelsStayWithTheirItemsWhileTheListScrolls() throws IOException {
        BusinessVO shop = openShop();
        List<OrderDetailsVO> lines = sixItems(shop);
        // Only the first line gets a discount of 10. Its label must read "10% Off", and the five
        // other rows must keep the label hidden as views are reused.
        lines.get(0).setDiscount("10");
        placeOrder(shop, "CONFIRMED", "INVENTORY", lines);
        InventoryProductPrepareActivity packing = openFirstRow(PrepareOrderList.class, R.id.prepare_order_recycler_view,
                InventoryProductPrepareActivity.class);
        RecyclerView items = packing.findViewById(R.id.prepare_order_inventory_info);
        TextView discount = discountLabel(items, 0);
        assertEquals(View.VISIBLE, discount.getVisibility());
        assertEquals("10% Off", discount.getText().toString());
        for (int position = 1; position < 6; position++) {
            assertEquals(View.GONE, discountLabel(items, position).getVisibility());
        }
    }

    /**
     * Six lines, each a quantity of 1 for 10, on six products named "Item 0" to "Item 5".
     */
    private static List<OrderDetailsVO> sixItems(BusinessVO shop) throws IOException {
        List<OrderDetailsVO> lines = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            lines.add(item(product(shop, "Item " + i), "1", "10"));
        }
        return lines;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row is
     * scrolled in first.
     */
    private static TextView discountLabel(RecyclerView items, int position) {
        scrollTo(items, position);
        return items.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.product_discount_view_prepare_inventory_order);
    }

    private static void assertPackedSays(InventoryProductPrepareActivity packing, String message) {
        // Waiting for any earlier snackbar to go first means the message matched afterwards comes
        // from this press.
        idleUntil(() -> snackbar(packing) == null);
        packing.findViewById(R.id.order_packed_btn).performClick();
        idleUntil(() -> message.equals(snackbar(packing)));
    }

    private static CheckBox scrollTo(RecyclerView items, int position) {
        items.scrollToPosition(position);
        // The wait ensures the holder exists before the next line reads its item view.
        idleUntil(() -> items.findViewHolderForAdapterPosition(position) != null);
        return items.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox_packed_products);
    }

    @Test
    public void prescriptionOrderDispatchThatFailsLetsGoOfTheSpinner() throws Exception {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "CONFIRMED");
        ViewPreparePage page = openFirstRow(PrepareOrderList.class, R.id.prepare_order_recycler_view, ViewPreparePage.class);
        idleUntil(() -> !text(page, R.id.address).isEmpty());
        takePhoto(page, R.id.add_invoice_button);
        type(page, R.id.amount, "250");
        View dispatch = page.findViewById(R.id.move_to_dispatch);

        // The bill is taken, but the status change that follows is refused.
        dispatch.performClick();
        // Refusing after the click rather than before lets the first request of this dispatch
        // through.
        refuseCalls();
        assertSpinnerClosesWithConnectionMessage(page);
        // The bill is refused, then it cannot be sent.
        dispatch.performClick();
        assertSpinnerClosesWithConnectionMessage(page);
        // Dropped calls are a second kind of failure, and the spinner must close for these too.
        dropCalls();
        dispatch.performClick();
        assertSpinnerClosesWithConnectionMessage(page);
        // enshop.baseUrl is pointed back at the backend before the order is read, and the order
        // must still be CONFIRMED after all three failed dispatches.
        System.setProperty("enshop.baseUrl", backend.baseUrl());
        assertEquals("CONFIRMED", savedOrder(order).getStatus());
    }
}
