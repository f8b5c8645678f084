package com.elvoto.enshop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvoto.enshop.activities.InventoryProductPrepareActivity;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.OrderDetailsVO;
import com.prisazo.model.OrderVO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.elvoto.enshop.NewOrdersTest.confirm;
import static com.elvoto.enshop.NewOrdersTest.item;
import static com.elvoto.enshop.NewOrdersTest.prescriptionOrder;
import static com.elvoto.enshop.NewOrdersTest.product;
import static com.elvoto.enshop.NewOrdersTest.tapRow;
import static com.elvoto.enshop.NewOrdersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrepareOrdersTest extends AppTestBase {

    @Test
    @Config(qualifiers = "h800dp")
    public void inventoryOrderIsDispatchedOnlyOnceEveryItemIsPacked() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = placeOrder(shop, "CONFIRMED", "INVENTORY", Arrays.asList(item(product(shop, "Soap"), "2", "80"),
                item(product(shop, "Rice"), "1", "60"), item(product(shop, "Salt"), "3", "30")));
        InventoryProductPrepareActivity packing = follow(openFirstRow(), InventoryProductPrepareActivity.class);
        RecyclerView items = packing.findViewById(R.id.prepare_order_inventory_info);
        idleUntil(() -> items.getChildCount() == 3 && "Salt".equals(text(items.getChildAt(2), R.id.product_name_view_prepare_inventory_order)));
        assertEquals("Soap", text(items.getChildAt(0), R.id.product_name_view_prepare_inventory_order));
        assertEquals("Sub Total \n\u20b940 X 2", text(items.getChildAt(0), R.id.sub_total_view_prepare_inventory_order));
        assertEquals("3", text(packing, R.id.total_number_of_orders_inventory_order_prepare_page));

        assertPackedSays(packing, "No items packed");
        items.getChildAt(0).findViewById(R.id.checkbox_packed_products).performClick();
        assertPackedSays(packing, "2 items remaining !");
        items.getChildAt(2).findViewById(R.id.checkbox_packed_products).performClick();
        assertPackedSays(packing, "1 item remaining !");
        assertEquals("CONFIRMED", status(order));

        items.getChildAt(1).findViewById(R.id.checkbox_packed_products).performClick();
        assertEquals("3", text(packing, R.id.packed_products_number));
        assertPackedSays(packing, "Order Dispatched");
        assertEquals("DISPATCHED", status(order));
        follow(packing, HomePage.class);
    }

    @Test
    public void ticksStayWithTheirItemsWhileTheListScrolls() throws IOException {
        BusinessVO shop = openShop();
        List<OrderDetailsVO> lines = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            lines.add(item(product(shop, "Item " + i), "1", "10"));
        }
        placeOrder(shop, "CONFIRMED", "INVENTORY", lines);
        InventoryProductPrepareActivity packing = follow(openFirstRow(), InventoryProductPrepareActivity.class);
        RecyclerView items = packing.findViewById(R.id.prepare_order_inventory_info);
        scrollTo(items, 0).performClick();
        for (int position = 1; position < 6; position++) {
            assertFalse(scrollTo(items, position).isChecked());
        }
        assertTrue(scrollTo(items, 0).isChecked());
        assertPackedSays(packing, "5 items remaining !");
    }

    @Test
    public void prescriptionOrderIsDispatchedWithBillPhotoAndAmount() throws Exception {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "CONFIRMED");
        ViewPreparePage page = follow(openFirstRow(), ViewPreparePage.class);
        idleUntil(() -> !text(page, R.id.address).isEmpty());
        assertEquals(order.getOrderNumber(), text(page, R.id.order_id));
        assertEquals("Asha", text(page, R.id.buyer_name));
        assertTrue(text(page, R.id.address).contains("Market, Chennai,\nTamil Nadu."));
        ImageView image = page.findViewById(R.id.prescription);
        idleUntil(() -> image.getDrawable() != null);

        takePhoto(page);
        Button invoice = page.findViewById(R.id.add_invoice_button);
        assertEquals("View invoice", invoice.getText().toString());
        // The bill is ready once the compressed photo can be viewed.
        idleUntil(() -> {
            invoice.performClick();
            return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
        });
        NewOrdersTest.assertEnlarged();
        ((EditText) page.findViewById(R.id.amount)).setText("250");
        page.findViewById(R.id.move_to_dispatch).performClick();
        idleUntil(() -> "Order Dispatched".equals(snackbar(page)));

        OrderVO saved = body(api().getOrderInfo(order.getOrderId().toString()));
        assertEquals("DISPATCHED", saved.getStatus());
        assertEquals(250.0, saved.getBilledAmount(), 0);
        assertTrue(body(api().downloadOrderImage("bill", order.getOrderId().toString())).bytes().length > 0);
        follow(page, HomePage.class);
    }

    @Test
    public void prescriptionOrderNeedsAmountAndBillPhoto() throws Exception {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "CONFIRMED");
        ViewPreparePage page = follow(openFirstRow(), ViewPreparePage.class);
        idleUntil(() -> !text(page, R.id.address).isEmpty());

        page.findViewById(R.id.move_to_dispatch).performClick();
        idleUntil(() -> "Enter a valid amount".equals(snackbar(page)));
        idleUntil(() -> snackbar(page) == null);
        ((EditText) page.findViewById(R.id.amount)).setText("250");
        page.findViewById(R.id.move_to_dispatch).performClick();
        idleUntil(() -> "Please attach an invoice".equals(snackbar(page)));
        idleUntil(() -> snackbar(page) == null);

        // The camera is closed without a picture.
        shadowOf(page).receiveResult(openCamera(page), Activity.RESULT_CANCELED, null);
        page.findViewById(R.id.move_to_dispatch).performClick();
        idleUntil(() -> "Please attach an invoice".equals(snackbar(page)));
        assertEquals("CONFIRMED", status(order));
        // The user can still take the photo.
        openCamera(page);
    }

    @Test
    public void prescriptionOrderIsRejectedWithChosenReason() throws IOException {
        BusinessVO shop = openShop();
        OrderVO order = prescriptionOrder(shop, "CONFIRMED");
        ViewPreparePage page = follow(openFirstRow(), ViewPreparePage.class);
        idleUntil(() -> !text(page, R.id.address).isEmpty());

        page.findViewById(R.id.prepare_page_reject).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).clickFirstItemContainingText("Product not in inventory");
        confirm();
        idleUntil(() -> "Order Rejected".equals(snackbar(page)));
        OrderVO saved = body(api().getOrderInfo(order.getOrderId().toString()));
        assertEquals("CANCELED", saved.getStatus());
        assertEquals("Product not in inventory", saved.getCancelReason());
        follow(page, PrepareOrderList.class);
    }

    private static PrepareOrderList openFirstRow() {
        PrepareOrderList list = launch(PrepareOrderList.class);
        RecyclerView rows = list.findViewById(R.id.prepare_order_recycler_view);
        idleUntil(() -> rows.getChildCount() == 1);
        tapRow(rows, 0);
        return list;
    }

    private static void assertPackedSays(InventoryProductPrepareActivity packing, String message) {
        idleUntil(() -> snackbar(packing) == null);
        packing.findViewById(R.id.order_packed_btn).performClick();
        idleUntil(() -> message.equals(snackbar(packing)));
    }

    private static CheckBox scrollTo(RecyclerView items, int position) {
        items.scrollToPosition(position);
        idleUntil(() -> items.findViewHolderForAdapterPosition(position) != null);
        return items.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox_packed_products);
    }

    private static String status(OrderVO order) throws IOException {
        return body(api().getOrderInfo(order.getOrderId().toString())).getStatus();
    }

    /**
     * Taps "Add invoice" on a phone with a camera app, camera and storage permissions granted, and
     * returns the camera request.
     */
    private static Intent openCamera(ViewPreparePage page) throws ReflectiveOperationException {
        // FileProvider keeps the storage roots it first read for the whole JVM; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        page.findViewById(R.id.add_invoice_button).performClick();
        idleUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        return capture.intent;
    }

    /**
     * Plays the camera app: writes a picture where the screen asked and answers RESULT_OK.
     */
    private static void takePhoto(ViewPreparePage page) throws Exception {
        Intent capture = openCamera(page);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pictures", output.getPathSegments().get(0));
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/pictures/".length()));
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(page).receiveResult(capture, Activity.RESULT_OK, null);
    }
}
