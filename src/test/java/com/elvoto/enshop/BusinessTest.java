package com.elvoto.enshop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.makeramen.roundedimageview.RoundedImageView;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.type.BusinessType;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BusinessTest extends AppTestBase {

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    @Test
    public void createBusinessUploadsCroppedCompressedPictureAndOpensAddressPage() throws Exception {
        String mobile = randomMobile();
        UUID userId = signUpAndLogIn(mobile, "secret1");
        CreateBusiness screen = launch(CreateBusiness.class);
        // Compression runs at once, so the form is sent with the compressed picture.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());

        pickPicture(screen, picture(2000, 1700));
        Drawable shown = ((RoundedImageView) screen.findViewById(R.id.business_picture_image_view)).getDrawable();
        assertEquals(1700, shown.getIntrinsicWidth());
        assertEquals(1700, shown.getIntrinsicHeight());

        fill(screen, "Corner Store", "Ravi", mobile, BusinessType.PHARMACY);
        screen.findViewById(R.id.create_business).performClick();
        idleUntil(() -> "Business created".equals(snackbar(screen)));
        follow(screen, AddAddressPage.class);
        assertTrue(screen.isFinishing());

        BusinessVO business = body(api().getBusinessId(userId.toString()));
        assertEquals("Corner Store", business.getBusinessName());
        assertEquals("Ravi", business.getContactPerson());
        assertEquals(mobile, business.getContactMobile());
        assertEquals(BusinessType.PHARMACY, business.getBusinessType());
        assertEquals(business.getBusinessId().toString(), prefs().getString("BUSINESS_ID", null));
        Bitmap uploaded = BitmapFactory.decodeStream(body(api().downloadBusinessImage(business.getBusinessId().toString())).byteStream());
        assertEquals(850, uploaded.getWidth());
        assertEquals(850, uploaded.getHeight());
    }

    @Test
    public void pictureTapAsksForPermissionsThenOpensPicker() throws Exception {
        signUpAndLogIn(randomMobile(), "secret1");
        CreateBusiness screen = launch(CreateBusiness.class);
        screen.findViewById(R.id.business_picture_image_view).performClick();
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertNotNull("Dexter's screen must be in the manifest",
                screen.getPackageManager().resolveActivity(shadowOf(screen).peekNextStartedActivity(), 0));
        DexterActivity ask = follow(screen, DexterActivity.class);
        shadowOf(screen).getNextStartedActivityForResult(); // the same start, also listed with request code -1
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void createBusinessShowsEachMissingDetail() throws Exception {
        UUID userId = signUpAndLogIn(randomMobile(), "secret1");
        CreateBusiness screen = launch(CreateBusiness.class);
        pickPicture(screen, new File(screen.getCacheDir(), "gone.jpg"));
        idleUntil(() -> "Image selection failed".equals(snackbar(screen)));

        fill(screen, "Corner Store", "Ravi", "987654321", BusinessType.SHOP);
        screen.findViewById(R.id.create_business).performClick();
        assertEquals("Enter valid mobile number", error(screen, R.id.contact_mobile_text_layout));
        assertNull(error(screen, R.id.businessname_text_layout));
        assertNull(error(screen, R.id.contact_person_text_layout));
        assertNull(ShadowDialog.getLatestDialog());
        idleUntil(() -> "Select a profile picture".equals(snackbar(screen)));

        // A valid form still needs a picture.
        ((EditText) screen.findViewById(R.id.business_mobile)).setText("9876543210");
        screen.findViewById(R.id.create_business).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        fill(screen, " ", "", "", null);
        screen.findViewById(R.id.create_business).performClick();
        assertEquals("Enter Business Name", error(screen, R.id.businessname_text_layout));
        assertEquals("Enter Contact Person", error(screen, R.id.contact_person_text_layout));
        assertEquals("Enter valid mobile number", error(screen, R.id.contact_mobile_text_layout));
        Spinner type = screen.findViewById(R.id.business_type);
        assertEquals("Select business type", String.valueOf(((TextView) type.getSelectedView()).getError()));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(404, api().getBusinessId(userId.toString()).execute().code());
    }

    @Test
    public void addAddressOpensDashboardShowingIt() throws Exception {
        String mobile = randomMobile();
        UUID userId = signUpAndLogIn(mobile, "secret1");
        BusinessVO business = body(api().createbusiness(BusinessVO.builder().userId(userId)
                .businessName("Corner Store").contactPerson("Ravi").contactMobile(mobile)
                .businessType(BusinessType.SHOP).build()));
        prefs().edit().putString("BUSINESS_ID", business.getBusinessId().toString()).commit();
        AddAddressPage page = launch(AddAddressPage.class);

        fillAddress(page, "12", "Main St", "Market", "Chennai", "Temple", "Tamil Nadu", "600001");
        page.findViewById(R.id.save_address).performClick();
        idleUntil(() -> "Address created successfully".equals(snackbar(page)));
        HomePage home = follow(page, HomePage.class);
        assertTrue(page.isFinishing());

        List<UserAddressVO> saved = body(api().getAddressList(userId.toString()));
        assertEquals(1, saved.size());
        assertEquals("Tamil Nadu", saved.get(0).getState());
        TextView shown = home.findViewById(R.id.business_address_text_view);
        idleUntil(() -> shown.getText().length() > 0);
        assertEquals("12, Main St,\nMarket, Chennai,\nTemple.\nPin code : 600001", shown.getText().toString());
    }

    @Test
    public void addAddressShowsEachBlankField() throws Exception {
        UUID userId = signUpAndLogIn(randomMobile(), "secret1");
        AddAddressPage page = launch(AddAddressPage.class);

        fillAddress(page, "12", "Main St", "Market", "Chennai", "Temple", "Tamil Nadu", "60001");
        page.findViewById(R.id.save_address).performClick();
        assertEquals("Enter valid pin code", fieldError(page, R.id.pin_code));
        assertNull(fieldError(page, R.id.door_number));
        assertNull(fieldError(page, R.id.state_name));
        assertNull(ShadowDialog.getLatestDialog());

        fillAddress(page, "", " ", "", "", "", "", "");
        page.findViewById(R.id.save_address).performClick();
        assertEquals("Enter door number", fieldError(page, R.id.door_number));
        assertEquals("Enter street name", fieldError(page, R.id.street_name));
        assertEquals("Enter area name", fieldError(page, R.id.area_name));
        assertEquals("Enter city name", fieldError(page, R.id.city_name));
        assertEquals("Enter landmark", fieldError(page, R.id.landmark_name));
        assertEquals("Enter state name", fieldError(page, R.id.state_name));
        assertEquals("Enter valid pin code", fieldError(page, R.id.pin_code));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(body(api().getAddressList(userId.toString())).isEmpty());
    }

    private static File picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Taps the picture, picks the file in the chooser and runs the cropper on it.
     */
    private static void pickPicture(CreateBusiness screen, File file) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.business_picture_image_view).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    private static void fill(CreateBusiness screen, String name, String person, String mobile, BusinessType type) {
        ((EditText) screen.findViewById(R.id.businessname)).setText(name);
        ((EditText) screen.findViewById(R.id.contact_person)).setText(person);
        ((EditText) screen.findViewById(R.id.business_mobile)).setText(mobile);
        ((Spinner) screen.findViewById(R.id.business_type)).setSelection(type == null ? 0 : type.ordinal() + 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String error(Activity screen, int layout) {
        CharSequence error = ((TextInputLayout) screen.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    private static void fillAddress(AddAddressPage page, String door, String street, String area, String city,
                                    String landmark, String state, String pin) {
        int[] fields = {R.id.door_number, R.id.street_name, R.id.area_name, R.id.city_name, R.id.landmark_name,
                R.id.state_name, R.id.pin_code};
        String[] values = {door, street, area, city, landmark, state, pin};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) page.findViewById(fields[i])).setText(values[i]);
        }
    }

    private static String fieldError(Activity screen, int field) {
        CharSequence error = ((EditText) screen.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }
}
