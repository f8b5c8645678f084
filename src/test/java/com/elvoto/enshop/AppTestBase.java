package com.elvoto.enshop;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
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

import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.services.LoginSignUpInterface;
import com.elvoto.enshop.services.LoginVO;
import com.prisazo.model.BusinessCategoryVO;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.InventoryOrderVO;
import com.prisazo.model.InventoryVO;
import com.prisazo.model.OrderDetailsVO;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.UserVO;
import com.prisazo.model.type.BusinessType;
import com.prisazo.model.type.UserType;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the screens under Robolectric against a backend stand-in of their own on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** A product description long enough for the product forms. */
    protected static final String DESCRIPTION = "Fresh tea leaves picked in the hills of Assam";
    private static final Random random = new Random();
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = Backend.start(0);
        System.setProperty("enshop.baseUrl", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Waits for the calls still on their way (OkHttp names its thread after the call while it runs),
     * so that no reply lands on the next test's looper before its application exists.
     */
    @After
    public void letCallsFinish() {
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("OkHttp http")));
        System.setProperty("enshop.baseUrl", backend.baseUrl());
    }

    /** From now on the server answers each call the app makes with 404 and no body. */
    protected static void refuseCalls() {
        System.setProperty("enshop.baseUrl", backend.baseUrl() + "refused/");
    }

    /** From now on each call the app makes fails on the network, as with no connection. */
    protected static void dropCalls() {
        System.setProperty("enshop.baseUrl", "http://127.0.0.1:1/");
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds (30 s at most).
     */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the screen as Android starts it, with no extras. */
    protected static <T extends Activity> T launch(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * Waits for the activity to start another screen, checks which, and starts it as Android
     * would, with the same intent.
     */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The text of the snackbar the activity shows, or null. */
    protected static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The app's LoginPrefs. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The calls the app makes with the stored token.
     */
    protected static HttpApi api() {
        return ApiInterface.getClient(RuntimeEnvironment.getApplication()).create(HttpApi.class);
    }

    /** The calls the app makes before a token is stored (number check, login), without one. */
    protected static HttpApi openApi() {
        return LoginSignUpInterface.getClient().create(HttpApi.class);
    }

    /** A fresh ten-digit mobile number. */
    protected static String randomMobile() {
        return String.valueOf(9000000000L + random.nextInt(999999999));
    }

    /** Makes the call, checks it succeeded and returns its body. */
    protected static <T> T body(retrofit2.Call<T> call) throws IOException {
        Response<T> response = call.execute();
        assertTrue(response.toString(), response.isSuccessful());
        return response.body();
    }

    /**
     * Signs a shop owner up and logs in, storing the login in LoginPrefs as Login does.
     */
    protected static UUID signUpAndLogIn(String mobile, String password) throws IOException {
        HttpApi open = openApi();
        body(open.signUp(UserVO.builder().firstName("Owner").mobileNo(mobile).userName(mobile)
                .password(password).userType(UserType.SHOP).build()));
        Response<ResponseBody> login = open.logIn(new LoginVO(mobile, password)).execute();
        prefs().edit().putString("AUTHORIZATION_TOKEN", login.headers().get("authorization"))
                .putString("USER_ID", login.headers().get("X-USER-ID"))
                .putString("USER_NAME", mobile).putString("USER_PASS", password).commit();
        return UUID.fromString(login.headers().get("X-USER-ID"));
    }

    /**
     * A logged-in shop owner with a business and its address; BUSINESS_ID is stored.
     */
    protected static BusinessVO openShop() throws IOException {
        String mobile = randomMobile();
        UUID userId = signUpAndLogIn(mobile, "secret1");
        BusinessVO business = body(api().createbusiness(BusinessVO.builder().userId(userId)
                .businessName("Corner Store").contactPerson("Ravi").contactMobile(mobile)
                .businessType(BusinessType.SHOP).build()));
        body(api().createAddress(address(userId, "Ravi", mobile)));
        prefs().edit().putString("BUSINESS_ID", business.getBusinessId().toString()).commit();
        return business;
    }

    /** An address of the user with the given name and contact number. */
    protected static UserAddressVO address(UUID userId, String name, String mobile) {
        return UserAddressVO.builder().userId(userId).buyerName(name).contactNumber(mobile)
                .doorNumber("12").streetName("Main St").area("Market").city("Chennai")
                .landmark("Temple").state("Tamil Nadu").pinCode(600001).build();
    }

    /**
     * An order placed by a new customer, as the customer's app would post it.
     */
    protected static OrderVO placeOrder(BusinessVO business, String status, String type, List<OrderDetailsVO> items) throws IOException {
        String mobile = randomMobile();
        UserVO customer = registerUser("Asha", mobile);
        UserAddressVO address = body(api().createAddress(address(customer.getUserId(), "Asha", mobile)));
        OrderVO order = OrderVO.builder().businessId(business.getBusinessId()).buyerId(customer.getUserId())
                .addressId(address.getAddressId()).status(status).orderType(type).build();
        return body(api().createOrder(new InventoryOrderVO(order, items)));
    }

    /** A customer (or delivery associate) registered as a user, as the customer's app registers one. */
    protected static UserVO registerUser(String firstName, String mobile) throws IOException {
        return body(api().createNewUser(UserVO.builder().firstName(firstName).mobileNo(mobile)
                .userType(UserType.USER).build()));
    }

    /** A customer's prescription order with its photo, as the customer's app uploads it. */
    protected static OrderVO prescriptionOrder(BusinessVO shop, String status) throws IOException {
        OrderVO order = placeOrder(shop, status, "PRESCRIPTION", null);
        uploadOrderImage(order, "order");
        return order;
    }

    /** Uploads a photo as the order's image of the given type ("order" for the prescription, "bill"). */
    protected static void uploadOrderImage(OrderVO order, String type) throws IOException {
        body(api().uploadBillImage(jpegPart(40, 60), RequestBody.create(MediaType.parse("text/plain"), type),
                type, order.getOrderId().toString()));
    }

    /** The order as the backend holds it now. */
    protected static OrderVO savedOrder(OrderVO order) throws IOException {
        return body(api().getOrderInfo(order.getOrderId().toString()));
    }

    /** The contact number of the order's delivery address. */
    protected static String buyerMobile(OrderVO order) throws IOException {
        return body(api().getDeliveryAddress(order.getAddressId().toString())).getContactNumber();
    }

    /** An order line of the product. */
    protected static OrderDetailsVO item(InventoryVO product, String quantity, String total) {
        return OrderDetailsVO.builder().inventoryId(product.getInventoryId()).quantity(quantity).totalAmount(total).build();
    }

    /** A product of the shop priced 40, with a picture. */
    protected static InventoryVO product(BusinessVO shop, String name) throws IOException {
        return body(api().addProductToInventoryWithImage(jpegPart(10, 10), InventoryVO.builder()
                .businessId(shop.getBusinessId()).productName(name).productPrice("40").build()));
    }

    /** A product of the category with a picture, saved as UploadInventoryImage saves it. */
    protected static InventoryVO product(BusinessVO business, BusinessCategoryVO category, String name, String price, String discount) throws IOException {
        InventoryVO product = InventoryVO.builder().productName(name).productLabel("Leaf").productDescription(DESCRIPTION)
                .productPrice(price).productDiscount(discount).businessId(business.getBusinessId())
                .categoryId(category.getCategoryId()).build();
        return body(api().addProductToInventoryWithImage(jpegPart(160, 120), product));
    }

    /** A product category of the business. */
    protected static BusinessCategoryVO category(BusinessVO business, String name) throws IOException {
        return body(api().createCategoryInventory(new BusinessCategoryVO(null, name, business.getBusinessId())));
    }

    /** A width x height JPEG picture. */
    protected static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A width x height JPEG picture as the upload part the backend reads. */
    protected static MultipartBody.Part jpegPart(int width, int height) {
        return MultipartBody.Part.createFormData("uploadFileRequest", "picture.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), jpeg(width, height)));
    }

    /** Writes a width x height JPEG picture to the file and returns the file. */
    protected static File writeJpeg(File file, int width, int height) throws IOException {
        Files.write(file.toPath(), jpeg(width, height));
        return file;
    }

    /** The text of the TextView with the id on the screen. */
    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the TextView with the id under the view. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Types the text into the EditText with the id. */
    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types an address into the address form's fields. */
    protected static void typeAddress(Activity form, String door, String street, String area, String city,
                                      String landmark, String state, String pin) {
        type(form, R.id.door_number, door);
        type(form, R.id.street_name, street);
        type(form, R.id.area_name, area);
        type(form, R.id.city_name, city);
        type(form, R.id.landmark_name, landmark);
        type(form, R.id.state_name, state);
        type(form, R.id.pin_code, pin);
    }

    /** The error shown on the field or TextInputLayout with the id, or null. */
    protected static String error(Activity screen, int id) {
        View view = screen.findViewById(id);
        CharSequence error = view instanceof TextInputLayout ? ((TextInputLayout) view).getError() : ((TextView) view).getError();
        return error == null ? null : error.toString();
    }

    /** The first view of the type in the view's tree, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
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

    /** Taps the list's row with a finger, as RecyclerTouchListener needs it. */
    protected static void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps an order line and returns the product dialog it opens. */
    protected static Dialog productDialog(RecyclerView items, int position) {
        Dialog shown = ShadowDialog.getLatestDialog();
        // A second tap soon after the first would make a double tap, which opens nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapRow(items, position);
        idleUntil(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().findViewById(R.id.product_name_alert_info) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the list screen, waits for its single row, taps it and returns the screen the row opens. */
    protected static <T extends Activity> T openFirstRow(Class<? extends Activity> listScreen, int listId, Class<T> expected) {
        Activity list = launch(listScreen);
        RecyclerView rows = list.findViewById(listId);
        idleUntil(() -> rows.getChildCount() == 1);
        tapRow(rows, 0);
        return follow(list, expected);
    }

    /** Pulls the layout down with a finger and lets go, as a user does to refresh it. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) {
        float x = layout.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, x, 640, 0));
        assertTrue(layout.isRefreshing());
        // Robolectric draws nothing, so the spinner's settling animation, whose end tells the listener, is ended here.
        View spinner = ReflectionHelpers.getField(layout, "mCircleView");
        ReflectionHelpers.callInstanceMethod(spinner, "onAnimationEnd");
    }

    /**
     * The spinner the screen showed last closes, and the screen asks to check the data connection.
     */
    protected static void assertSpinnerClosesWithConnectionMessage(Activity screen) {
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog);
        idleUntil(() -> !spinner.isShowing() && "Please check your data connection".equals(snackbar(screen)));
        idleUntil(() -> snackbar(screen) == null);
    }

    /** Taps the positive button of the latest dialog and runs what the tap posts. */
    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the reject button and picks the reason in the list it shows. */
    protected static void chooseReason(View rejectButton, String reason) {
        rejectButton.performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).clickFirstItemContainingText(reason);
    }

    /** The call button asks first, and once confirmed calls the number. */
    protected static void assertCallsAfterConfirming(Activity screen, int callButton, String mobile) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(callButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure want to call?", text(dialog.getWindow().getDecorView(), android.R.id.message));
        confirm();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:" + mobile), call.getData());
    }

    /** The popup that enlarges an image is showing a picture; it is then closed. */
    protected static void assertEnlarged() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertNotNull(((ImageView) popup.getContentView()).getDrawable());
        popup.dismiss();
    }

    /** Taps the button that opens the camera, on a phone with a camera app, and returns the camera's request. */
    protected static Intent openCamera(Activity screen, int button) {
        // FileProvider keeps the storage roots it first read for the whole JVM; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        screen.findViewById(button).performClick();
        idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        return capture.intent;
    }

    /** Plays the camera app: writes a picture to the file behind the request's content Uri and answers RESULT_OK. */
    protected static void takePhoto(Activity screen, int button) throws IOException {
        Intent capture = openCamera(screen, button);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.elvoto.enshop.provider", output.getAuthority());
        assertEquals("pictures", output.getPathSegments().get(0));
        writeJpeg(new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/pictures/".length())), 40, 60);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Taps the picture view, picks the file in the chooser the screen opens and lets the cropper crop it. */
    protected static void pickAndCrop(Activity screen, int pictureView, File file) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(pictureView).performClick();
        ShadowActivity shadow = shadowOf(screen);
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = nextStartedForResult(shadow);
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ShadowActivity.IntentForResult crop = nextStartedForResult(shadow);
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The next activity started for a result, taken off both of Robolectric's lists of started activities. */
    private static ShadowActivity.IntentForResult nextStartedForResult(ShadowActivity shadow) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(started.intent, shadow.getNextStartedActivity());
        return started;
    }
}
