package com.elvoto.enshop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.services.LoginSignUpInterface;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.UserVO;
import com.prisazo.model.type.UserType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalkInOrderTest extends AppTestBase {

    @Test
    public void newWalkInCustomerOrderIsPlacedAndReadyForDelivery() throws IOException {
        BusinessVO shop = openShop();
        ShopManagement management = launch(ShopManagement.class);
        management.findViewById(R.id.create_order).performClick();
        CreateExternalUser signUp = follow(management, CreateExternalUser.class);
        String mobile = randomMobile();
        type(signUp, R.id.mobile_number, mobile);
        View nameField = signUp.findViewById(R.id.first_name_text_layout);
        idleUntil(() -> nameField.getVisibility() == View.VISIBLE);
        type(signUp, R.id.first_name, "Meena");
        signUp.findViewById(R.id.sign_up).performClick();

        CreateExternalAddress addressForm = follow(signUp, CreateExternalAddress.class);
        assertEquals("Meena", text(addressForm, R.id.delivery_name_text_view));
        assertEquals(mobile, text(addressForm, R.id.contact_number));
        fillAddress(addressForm);
        addressForm.findViewById(R.id.save_address).performClick();

        CreateExternalNewOrder orderForm = follow(addressForm, CreateExternalNewOrder.class);
        OrderPlacedSuccess success = placeOrder(orderForm, "Paracetamol 10 tablets", "250");

        UserVO customer = body(api().getUserDatas(customerId(mobile)));
        assertEquals(UserType.USER, customer.getUserType());
        assertEquals("Meena", customer.getFirstName());
        List<UserAddressVO> addresses = body(api().getAddressList(customerId(mobile)));
        assertEquals(1, addresses.size());
        assertEquals("Chennai", addresses.get(0).getCity());
        OrderVO order = dispatchedOrder(shop);
        assertEquals(order.getOrderNumber(), text(success, R.id.order_id_text_view));
        assertEquals("PRESCRIPTION", order.getOrderType());
        assertEquals(customer.getUserId(), order.getBuyerId());
        assertEquals(addresses.get(0).getAddressId(), order.getAddressId());
        assertEquals("Paracetamol 10 tablets", order.getAdditionalinstruction());
        assertEquals(250.0, order.getBilledAmount(), 0);
        assertTrue(body(api().downloadOrderImage("bill", order.getOrderId().toString())).bytes().length > 0);

        HomePage home = follow(success, HomePage.class);
        idleUntil(() -> "1".equals(text(home, R.id.ready_for_delivery)));
    }

    @Test
    public void knownCustomerPicksOneOfTheirAddresses() throws IOException {
        BusinessVO shop = openShop();
        String mobile = randomMobile();
        UserVO customer = body(api().createNewUser(UserVO.builder().firstName("Asha").mobileNo(mobile)
                .userType(UserType.USER).build()));
        body(api().createAddress(address(customer.getUserId(), "Asha", mobile)));
        UserAddressVO office = address(customer.getUserId(), "Asha", mobile);
        office.setStreetName("Office Rd");
        office = body(api().createAddress(office));

        CreateExternalUser lookup = launch(CreateExternalUser.class);
        type(lookup, R.id.mobile_number, mobile);
        AddressPage addressPage = follow(lookup, AddressPage.class);
        RecyclerView list = addressPage.findViewById(R.id.address_list);
        idleUntil(() -> list.getChildCount() == 2);
        assertTrue(text(list.getChildAt(1), R.id.address_text).contains("Office Rd"));
        tapRow(list, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).contains("Office Rd"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CreateExternalNewOrder orderForm = follow(addressPage, CreateExternalNewOrder.class);
        placeOrder(orderForm, "Cough syrup", "120.5");
        OrderVO order = dispatchedOrder(shop);
        assertEquals(customer.getUserId(), order.getBuyerId());
        assertEquals(office.getAddressId(), order.getAddressId());
    }

    @Test
    public void addressFormNamesEachMissingOrShortFieldThenSavesForTheCustomer() throws IOException {
        openShop();
        String mobile = randomMobile();
        UserVO customer = body(api().createNewUser(UserVO.builder().firstName("Ravi").mobileNo(mobile)
                .userType(UserType.USER).build()));
        CreateExternalUser lookup = launch(CreateExternalUser.class);
        type(lookup, R.id.mobile_number, mobile);
        AddressPage addressPage = follow(lookup, AddressPage.class);
        addressPage.findViewById(R.id.add_address).performClick();
        CreateExternalAddress form = follow(addressPage, CreateExternalAddress.class);

        type(form, R.id.delivery_name_text_view, "Ravi");
        type(form, R.id.contact_number, mobile.substring(1));
        fillAddress(form);
        type(form, R.id.pin_code, "60001");
        form.findViewById(R.id.save_address).performClick();
        assertEquals("Enter a valid contact number", error(form, R.id.contact_number));
        assertEquals("Enter valid pin code", error(form, R.id.pin_code));
        assertNull(error(form, R.id.door_number));

        for (int field : new int[]{R.id.delivery_name_text_view, R.id.contact_number, R.id.door_number, R.id.street_name,
                R.id.area_name, R.id.city_name, R.id.landmark_name, R.id.state_name, R.id.pin_code}) {
            type(form, field, "");
        }
        form.findViewById(R.id.save_address).performClick();
        assertEquals("Enter name", error(form, R.id.delivery_name_text_view));
        assertEquals("Enter door number", error(form, R.id.door_number));
        assertEquals("Enter street name", error(form, R.id.street_name));
        assertEquals("Enter area", error(form, R.id.area_name));
        assertEquals("Enter city", error(form, R.id.city_name));
        assertEquals("Enter landmark", error(form, R.id.landmark_name));
        assertEquals("Enter state", error(form, R.id.state_name));

        type(form, R.id.delivery_name_text_view, "Ravi");
        fillAddress(form);
        type(form, R.id.contact_number, mobile);
        type(form, R.id.pin_code, "600001");
        form.findViewById(R.id.save_address).performClick();
        follow(form, CreateExternalNewOrder.class);
        List<UserAddressVO> saved = body(api().getAddressList(customer.getUserId().toString()));
        assertEquals(1, saved.size());
        assertEquals("Ravi", saved.get(0).getBuyerName());
        assertEquals(mobile, saved.get(0).getContactNumber());
        assertEquals(600001, (int) saved.get(0).getPinCode());
    }

    @Test
    public void signUpRefusesInvalidNumberMissingNameAndTakenNumber() throws IOException {
        openShop();
        CreateExternalUser screen = launch(CreateExternalUser.class);
        TextInputLayout mobileField = screen.findViewById(R.id.mobile_number_text_layout);
        TextInputLayout nameField = screen.findViewById(R.id.first_name_text_layout);

        type(screen, R.id.mobile_number, "0123456789");
        idleUntil(() -> nameField.getVisibility() == View.VISIBLE);
        type(screen, R.id.first_name, "Meena");
        screen.findViewById(R.id.sign_up).performClick();
        assertEquals("Enter valid mobilenumber", String.valueOf(mobileField.getError()));
        assertNull(nameField.getError());
        idleUntil(() -> mobileField.getError() == null);

        type(screen, R.id.mobile_number, randomMobile());
        idleUntil(() -> nameField.getVisibility() == View.VISIBLE);
        type(screen, R.id.first_name, "");
        screen.findViewById(R.id.sign_up).performClick();
        assertEquals("Enter first name", String.valueOf(nameField.getError()));
        assertNull(mobileField.getError());
        idleUntil(() -> nameField.getError() == null);

        String taken = randomMobile();
        body(api().createNewUser(UserVO.builder().firstName("Asha").mobileNo(taken).userType(UserType.USER).build()));
        // The lookup of a known number moves on by itself, so Sign up is tapped before it answers.
        type(screen, R.id.mobile_number, taken);
        type(screen, R.id.first_name, "Meena");
        screen.findViewById(R.id.sign_up).performClick();
        idleUntil(() -> "Mobile number already exist".equals(snackbar(screen)));
    }

    @Test
    public void newOrderNeedsBillPhotoDetailsAndAmount() throws IOException {
        CreateExternalNewOrder form = launch(CreateExternalNewOrder.class);
        TextInputLayout detailsField = form.findViewById(R.id.order_details_text_layout);
        TextInputLayout amountField = form.findViewById(R.id.bill_amount_layout);
        type(form, R.id.order_details, "Paracetamol");
        type(form, R.id.bill_amount, "250");
        form.findViewById(R.id.place_order).performClick();
        idleUntil(() -> "Please attach an invoice".equals(snackbar(form)));
        idleUntil(() -> snackbar(form) == null);

        // The camera is closed without a picture.
        shadowOf(form).receiveResult(openCamera(form), Activity.RESULT_CANCELED, null);
        form.findViewById(R.id.place_order).performClick();
        idleUntil(() -> "Please attach an invoice".equals(snackbar(form)));

        takePhoto(form);
        type(form, R.id.order_details, " ");
        form.findViewById(R.id.place_order).performClick();
        assertEquals("Enter order details", String.valueOf(detailsField.getError()));
        assertNull(amountField.getError());
        idleUntil(() -> detailsField.getError() == null);

        type(form, R.id.order_details, "Paracetamol");
        type(form, R.id.bill_amount, "");
        form.findViewById(R.id.place_order).performClick();
        assertEquals("Enter bill total amount", String.valueOf(amountField.getError()));
        assertNull(detailsField.getError());
    }

    private static OrderPlacedSuccess placeOrder(CreateExternalNewOrder form, String details, String amount) {
        takePhoto(form);
        type(form, R.id.order_details, details);
        type(form, R.id.bill_amount, amount);
        form.findViewById(R.id.place_order).performClick();
        return follow(form, OrderPlacedSuccess.class);
    }

    /**
     * Taps the bill image and returns the camera request; the started-activity queue is left
     * empty.
     */
    private static Intent openCamera(CreateExternalNewOrder form) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        forgetFileProviderRoots();
        form.findViewById(R.id.bill_image_view).performClick();
        idleUntil(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        return capture.intent;
    }

    /**
     * Plays the camera app: writes a picture where the screen asked and answers RESULT_OK.
     */
    private static void takePhoto(CreateExternalNewOrder form) {
        Intent capture = openCamera(form);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.elvoto.enshop.provider", output.getAuthority());
        File picture = new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/pictures/", ""));
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        ImageView bill = form.findViewById(R.id.bill_image_view);
        idleUntil(() -> bill.getDrawable() != null);
    }

    /**
     * FileProvider keeps the roots it first saw in a static cache, while each test gets its own
     * external storage folder.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static OrderVO dispatchedOrder(BusinessVO shop) throws IOException {
        List<OrderVO> orders = body(api().getOrderList(Arrays.asList(shop.getBusinessId().toString(), "DISPATCHED")));
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    private static String customerId(String mobile) throws IOException {
        return body(LoginSignUpInterface.getClient().create(HttpApi.class).checkExistingUser(mobile));
    }

    private static void fillAddress(Activity form) {
        type(form, R.id.door_number, "7");
        type(form, R.id.street_name, "Lake Rd");
        type(form, R.id.area_name, "Adyar");
        type(form, R.id.city_name, "Chennai");
        type(form, R.id.landmark_name, "Park");
        type(form, R.id.state_name, "Tamil Nadu");
        type(form, R.id.pin_code, "600020");
    }

    private static void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String error(Activity screen, int id) {
        CharSequence error = ((EditText) screen.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
