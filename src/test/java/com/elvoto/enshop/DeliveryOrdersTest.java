/*
 * Checks the order details screen reached from the dispatch and delivered lists. One test seeds
 * three orders of different statuses. It then bills an inventory order of two items and assigns a
 * registered delivery associate who has a photo. From there it walks from the list row through
 * each field, the bill and photo enlargements, the call action and back navigation. The other test
 * bills a delivered prescription order, records a payment, and checks that the screen shows the
 * order image and hides the items and associate sections.
 */
package com.elvoto.enshop;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.prisazo.model.BusinessVO;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserVO;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeliveryOrdersTest extends AppTestBase {

    @Test
    public void orderReadyForDeliveryShowsItemsBillAndDeliveryAssociate() throws IOException {
        BusinessVO shop = openShop();
        prescriptionOrder(shop, "DISPATCHED");
        OrderVO order = placeOrder(shop, "PICKUP", "INVENTORY",
                Arrays.asList(item(product(shop, "Soap"), "2", "80"), item(product(shop, "Rice"), "1", "45.5")));
        prescriptionOrder(shop, "DELIVERED");
        String associateMobile = randomMobile();
        UserVO associate = registerUser("Kumar", associateMobile);
        backend.storeUserImage(associate.getUserId(), jpeg(30, 30));
        // Sets the billed amount and the associate in one status change; no paid amount is given,
        // which is why the paid amount layout is expected hidden below.
        body(api().changeStatus(OrderVO.builder().orderId(order.getOrderId()).billedAmount(125.5)
                .deliveryAssociateId(associate.getUserId()).build()));
        uploadOrderImage(order, "bill");

        DispatchOrderList list = launch(DispatchOrderList.class);
        RecyclerView rows = list.findViewById(R.id.dispatch_order_recycler_view);
        // Two rows, not three: the DELIVERED prescription order stays out of this list, and the
        // rows follow placement order, so the billed PICKUP order is row 1.
        idleUntil(() -> rows.getChildCount() == 2);
        assertEquals("DISPATCHED", text(rows.getChildAt(0), R.id.order_status_new_order_item));
        assertEquals("PICKUP", text(rows.getChildAt(1), R.id.order_status_new_order_item));
        tapRow(rows, 1);

        OrderInfo info = follow(list, OrderInfo.class);
        RecyclerView items = info.findViewById(R.id.dispatch_order_inventory_info);
        // The associate's name and the item rows load separately, so both are awaited before any
        // field is read.
        idleUntil(() -> "Kumar".equals(text(info, R.id.delivery_associate_name_text_view))
                && items.getChildCount() == 2 && "Rice".equals(text(items.getChildAt(1), R.id.product_name_view_order_info)));
        assertEquals("Order no. " + order.getOrderNumber(), text(info, R.id.order_reference_number_text_view));
        assertEquals("PICKUP", text(info, R.id.order_status_text_view));
        // The pattern accepts a three-letter month, a two-digit day, a four-digit year, three
        // spaces and a 12-hour time with AM or PM; the exact moment is not fixed, so only the
        // shape is checked.
        assertTrue(text(info, R.id.order_placed_date_text_view)
                .matches("Order placed on [A-Z][a-z]{2} \\d{2}, \\d{4} {3}\\d{2}:\\d{2} [AP]M"));
        assertEquals("Asha", text(info, R.id.buyer_name_text_view));
        assertEquals(buyerMobile(order), text(info, R.id.buyer_mobile_number_text_view));
        assertEquals("12, Main St,\nMarket, Chennai,\nTamil Nadu.\nLandmark: Temple\nPin code: 600001",
                text(info, R.id.delivery_address_text_view));
        assertEquals("Soap", text(items.getChildAt(0), R.id.product_name_view_order_info));
        // Two is the number of line items, not the units, which add to three.
        assertEquals("2", text(info, R.id.total_items_view_inventory_order_info));
        // The total carries the rupee sign and a space, while the billed amount field shows the
        // bare number.
        assertEquals("\u20b9 125.5", text(info, R.id.total_order_amount_txt_view));
        assertEquals("125.5", text(info, R.id.order_billed_amount_text_view));
        assertEquals(View.GONE, info.findViewById(R.id.paid_amount_layout).getVisibility());
        // An inventory order shows its item list instead of an order image.
        assertEquals(View.GONE, info.findViewById(R.id.orderImage_layout).getVisibility());

        View bill = info.findViewById(R.id.bill_image_layout);
        // The bill section appears only after the bill image uploaded above has loaded.
        idleUntil(() -> bill.getVisibility() == View.VISIBLE);
        info.findViewById(R.id.view_bill).performClick();
        assertEnlarged();
        assertEquals(associateMobile, text(info, R.id.delivery_associate_mobile_number_text_view));
        ImageView photo = info.findViewById(R.id.delivery_associate_profile_image);
        idleUntil(() -> photo.getDrawable() != null);
        photo.performClick();
        assertEnlarged();
        assertCallsAfterConfirming(info, R.id.call_delivery_associate, associateMobile);

        // Back must return to the dispatch list and finish the details screen.
        info.onBackPressed();
        follow(info, DispatchOrderList.class);
        assertTrue(info.isFinishing());
    }

    @Test
    public void deliveredPrescriptionOrderShowsOrderImageAndAmounts() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "DELIVERED");
        // Billed 300 and paid 250 are set after the order is DELIVERED; both must come back as
        // one-decimal strings.
        body(api().changeStatus(OrderVO.builder().orderId(order.getOrderId()).billedAmount(300.0).paidAmount(250.0).build()));

        OrderInfo info = openFirstRow(DeliveredOrderList.class, R.id.dispatch_order_recycler_view, OrderInfo.class);
        ImageView image = info.findViewById(R.id.order_image);
        idleUntil(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, info.findViewById(R.id.orderImage_layout).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.inventory_product_list).getVisibility());
        assertEquals("DELIVERED", text(info, R.id.order_status_text_view));
        assertEquals("300.0", text(info, R.id.order_billed_amount_text_view));
        assertEquals("250.0", text(info, R.id.order_paid_amount_text_view));
        // No associate was assigned, so the whole associate block is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.delivery_associate_info_layout).getVisibility());

        info.onBackPressed();
        follow(info, DeliveredOrderList.class);
    }
}
