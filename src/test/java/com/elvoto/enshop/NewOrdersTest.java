package com.elvoto.enshop;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvoto.enshop.activities.ViewInventoryOrderInfo;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.InventoryVO;
import com.prisazo.model.OrderDetailsVO;
import com.prisazo.model.OrderVO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewOrdersTest extends AppTestBase {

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

        OrderVO order = placeOrder(shop, "NEW", "INVENTORY", Arrays.asList(item(soap, "2", "80"), item(rice, "1", "45.5")));
        backend.storeUserImage(order.getBuyerId(), jpeg(30, 20));
        pull(refresh);
        idleUntil(() -> rows.getChildCount() == 1);
        assertEquals("Order no. " + order.getOrderNumber(), text(rows.getChildAt(0), R.id.order_number_new_order_item));
        assertEquals("INVENTORY", text(rows.getChildAt(0), R.id.order_type_new_order_item));
        tapRow(rows, 0);

        ViewInventoryOrderInfo info = follow(list, ViewInventoryOrderInfo.class);
        RecyclerView items = info.findViewById(R.id.prepare_order_inventory_info);
        idleUntil(() -> items.getChildCount() == 2 && "Rice".equals(text(items.getChildAt(1), R.id.product_name_view_order_info)));
        assertEquals("Soap", text(items.getChildAt(0), R.id.product_name_view_order_info));
        assertEquals("QTY 2", text(items.getChildAt(0), R.id.product_quantity_view_order_info));
        assertEquals("\u20b9 80", text(items.getChildAt(0), R.id.product_amount_view_order_info));
        assertEquals("2", text(info, R.id.total_items_view_inventory_order_info));
        assertEquals("\u20b9 125.5", text(info, R.id.total_order_amount_txt_view));
        tapRow(items, 0);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.product_name_alert_info) != null);
        Dialog product = ShadowDialog.getLatestDialog();
        assertEquals("Soap", text(product.getWindow().getDecorView(), R.id.product_name_alert_info));
        assertEquals("\u20b9 40", text(product.getWindow().getDecorView(), R.id.product_price_alert_info));
        product.dismiss();
        String mobile = buyerMobile(order);
        idleUntil(() -> text(info, R.id.buyer_address_txt_view).endsWith("Contact: " + mobile));
        assertEquals("Asha", text(info, R.id.buyer_name_txt_view));
        assertTrue(text(info, R.id.buyer_address_txt_view).startsWith("12, Main St,\nMarket, Tamil Nadu."));
        info.findViewById(R.id.expand_click_layout).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.buyer_address_info_layout).getVisibility());
        ImageView photo = info.findViewById(R.id.buyer_image_view);
        idleUntil(() -> photo.getDrawable() != null);

        assertCallsAfterConfirming(info, R.id.call_buyer_btn, mobile);

        info.findViewById(R.id.accept_order_btn).performClick();
        idleUntil(() -> "Order Accepted".equals(snackbar(info)));
        assertEquals("CONFIRMED", body(api().getOrderInfo(order.getOrderId().toString())).getStatus());
        follow(info, HomePage.class);
    }

    @Test
    public void inventoryOrderRejectionRefusesShortTypedReasonAndCancelsWithLongerOne() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = placeOrder(shop, "NEW", "INVENTORY", Collections.singletonList(item(product(shop, "Soap"), "1", "40")));
        ViewInventoryOrderInfo info = follow(openFirstRow(), ViewInventoryOrderInfo.class);

        EditText reason = chooseReason(info.findViewById(R.id.reject_order_btn), "Other reasons");
        reason.setText(" expired ");
        confirm();
        assertEquals("Reason not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("NEW", body(api().getOrderInfo(order.getOrderId().toString())).getStatus());

        chooseReason(info.findViewById(R.id.reject_order_btn), "Other reasons").setText("Shop closed today");
        confirm();
        idleUntil(() -> "Order Rejected".equals(snackbar(info)));
        OrderVO saved = body(api().getOrderInfo(order.getOrderId().toString()));
        assertEquals("CANCELED", saved.getStatus());
        assertEquals("Shop closed today", saved.getCancelReason());
        follow(info, HomePage.class);
    }

    @Test
    public void prescriptionOrderShowsImageAndAddressThenIsAccepted() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "NEW");
        ViewPrescriptionPage page = follow(openFirstRow(), ViewPrescriptionPage.class);
        String mobile = buyerMobile(order);
        idleUntil(() -> mobile.equals(text(page, R.id.mobile_number)));
        assertEquals(order.getOrderNumber(), text(page, R.id.Orderid_textview));
        assertEquals("Asha", text(page, R.id.buyername));
        assertEquals("12, Main St,\nMarket, Chennai,\nTamil Nadu.\nLandmark: Temple\nPin code: 600001.", text(page, R.id.address));
        assertTrue(text(page, R.id.date).matches("[A-Z][a-z]{2} \\d{2}, \\d{4}"));
        ImageView image = page.findViewById(R.id.prescription_view);
        idleUntil(() -> image.getDrawable() != null);
        image.performClick();
        assertEnlarged();

        assertCallsAfterConfirming(page, R.id.call_button, mobile);

        page.findViewById(R.id.accept).performClick();
        idleUntil(() -> "Order Confirmed".equals(snackbar(page)));
        assertEquals("CONFIRMED", body(api().getOrderInfo(order.getOrderId().toString())).getStatus());
        follow(page, HomePage.class);
    }

    @Test
    public void prescriptionOrderIsRejectedWithChosenReason() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "NEW");
        ViewPrescriptionPage page = follow(openFirstRow(), ViewPrescriptionPage.class);
        idleUntil(() -> !text(page, R.id.address).isEmpty());

        page.findViewById(R.id.reject).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).clickFirstItemContainingText("Quantity not available");
        confirm();
        idleUntil(() -> "Order Rejected".equals(snackbar(page)));
        OrderVO saved = body(api().getOrderInfo(order.getOrderId().toString()));
        assertEquals("CANCELED", saved.getStatus());
        assertEquals("Quantity not available", saved.getCancelReason());
        follow(page, NewOrderList.class);
    }

    private static NewOrderList openFirstRow() {
        NewOrderList list = launch(NewOrderList.class);
        RecyclerView rows = list.findViewById(R.id.new_order_recycler_view);
        idleUntil(() -> rows.getChildCount() == 1);
        tapRow(rows, 0);
        return list;
    }

    /**
     * Taps the reject button, picks the reason and returns the text field of "Other reasons".
     */
    private static EditText chooseReason(View rejectButton, String reason) {
        rejectButton.performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).clickFirstItemContainingText(reason);
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertCallsAfterConfirming(Activity screen, int callButton, String mobile) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(callButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure want to call?", text(dialog.getWindow().getDecorView(), android.R.id.message));
        confirm();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:" + mobile), call.getData());
    }

    /**
     * The popup that enlarges an image shows a bitmap of the given one's size.
     */
    static void assertEnlarged() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertNotNull(((ImageView) popup.getContentView()).getDrawable());
        popup.dismiss();
    }

    static InventoryVO product(BusinessVO shop, String name) throws IOException {
        MultipartBody.Part image = MultipartBody.Part.createFormData("uploadFileRequest", "p.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), jpeg(10, 10)));
        return body(api().addProductToInventoryWithImage(image, InventoryVO.builder().businessId(shop.getBusinessId())
                .productName(name).productPrice("40").build()));
    }

    static OrderDetailsVO item(InventoryVO product, String quantity, String total) {
        return OrderDetailsVO.builder().inventoryId(product.getInventoryId()).quantity(quantity).totalAmount(total).build();
    }

    /**
     * A customer's prescription order with its photo, as the customer's app uploads it.
     */
    static OrderVO prescriptionOrder(BusinessVO shop, String status) throws IOException {
        OrderVO order = placeOrder(shop, status, "PRESCRIPTION", null);
        MultipartBody.Part image = MultipartBody.Part.createFormData("uploadFileRequest", "o.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), jpeg(40, 60)));
        body(api().uploadBillImage(image, RequestBody.create(MediaType.parse("text/plain"), "order"),
                "order", order.getOrderId().toString()));
        return order;
    }

    static String buyerMobile(OrderVO order) throws IOException {
        return body(api().getDeliveryAddress(order.getAddressId().toString())).getContactNumber();
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Pulls the list down with a finger, as a user does to refresh it. Robolectric draws nothing,
     * so the spinner's settling animation is ended here as drawing would end it.
     */
    static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        float x = layout.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, x, 640, 0));
        assertTrue(layout.isRefreshing());
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                animationEnd.invoke(layout.getChildAt(i));
            }
        }
    }

    static void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
