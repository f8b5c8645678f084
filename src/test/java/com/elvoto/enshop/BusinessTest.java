/*
 * Drives the create-business and add-address screens under Robolectric against the local backend,
 * checking what each screen shows and what the backend then holds. Each test logs in through the
 * base class, fills a form and taps its button. It then runs the main looper until a snackbar or
 * the next screen appears, and reads the saved records back through the API. Picture tests pass a
 * JPEG through the chooser and the cropper. One test swaps RxJava's io scheduler, and the @After
 * method resets it.
 */
package com.elvoto.enshop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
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
import java.util.List;
import java.util.UUID;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BusinessTest extends AppTestBase {

    @After
    public void resetSchedulers() {
        // RxJavaPlugins keeps its handlers in static state for the whole JVM, so a scheduler
        // swapped in one test would carry over into the next.
        RxJavaPlugins.reset();
    }

    @Test
    public void createBusinessUploadsCroppedCompressedPictureAndOpensAddressPage() throws Exception {
        String mobile = randomMobile();
        UUID userId = signUpAndLogIn(mobile, "secret1");
        CreateBusiness screen = launch(CreateBusiness.class);
        // Compression runs at once, so the form is sent with the compressed picture.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());

        // A 2000 x 1700 photo comes back from the cropper as 1700 x 1700, as the checks below
        // show.
        pickAndCrop(screen, R.id.business_picture_image_view, writeJpeg(new File(screen.getCacheDir(), "photo.jpg"), 2000, 1700));
        Drawable shown = ((RoundedImageView) screen.findViewById(R.id.business_picture_image_view)).getDrawable();
        assertEquals(1700, shown.getIntrinsicWidth());
        assertEquals(1700, shown.getIntrinsicHeight());

        fill(screen, "Corner Store", "Ravi", mobile, BusinessType.PHARMACY);
        screen.findViewById(R.id.create_business).performClick();
        idleUntil(() -> "Business created".equals(snackbar(screen)));
        follow(screen, AddAddressPage.class);
        // The form closes itself once the address page opens, so going back does not return to it.
        assertTrue(screen.isFinishing());

        BusinessVO business = body(api().getBusinessId(userId.toString()));
        assertEquals("Corner Store", business.getBusinessName());
        assertEquals("Ravi", business.getContactPerson());
        assertEquals(mobile, business.getContactMobile());
        assertEquals(BusinessType.PHARMACY, business.getBusinessType());
        // The new business id is kept in LoginPrefs for the screens that follow.
        assertEquals(business.getBusinessId().toString(), prefs().getString("BUSINESS_ID", null));
        // The stored picture is 850 x 850, half the 1700 side shown on screen, so the backend
        // receives the compressed copy and not the cropped file itself.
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
        // Dexter asks for permissions through an activity of its own, which resolves only if it is
        // declared in the app's manifest.
        assertNotNull("Dexter's screen must be in the manifest",
                screen.getPackageManager().resolveActivity(shadowOf(screen).peekNextStartedActivity(), 0));
        DexterActivity ask = follow(screen, DexterActivity.class);
        shadowOf(screen).getNextStartedActivityForResult(); // the same start, also listed with request code -1
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // An all-zero result array grants each permission, since PERMISSION_GRANTED is 0.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // Only after the grant does the screen open the image chooser.
        assertEquals(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, shadowOf(screen).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void createBusinessShowsEachMissingDetail() throws Exception {
        UUID userId = signUpAndLogIn(randomMobile(), "secret1");
        CreateBusiness screen = launch(CreateBusiness.class);
        // gone.jpg is never written, so the pick yields no picture and the screen reports the
        // failure.
        pickAndCrop(screen, R.id.business_picture_image_view, new File(screen.getCacheDir(), "gone.jpg"));
        idleUntil(() -> "Image selection failed".equals(snackbar(screen)));

        // A nine-digit number fails on its own: the other fields show no error, and no spinner
        // dialog opens, so nothing is sent.
        fill(screen, "Corner Store", "Ravi", "987654321", BusinessType.SHOP);
        screen.findViewById(R.id.create_business).performClick();
        assertEquals("Enter valid mobile number", error(screen, R.id.contact_mobile_text_layout));
        assertNull(error(screen, R.id.businessname_text_layout));
        assertNull(error(screen, R.id.contact_person_text_layout));
        assertNull(ShadowDialog.getLatestDialog());
        idleUntil(() -> "Select a profile picture".equals(snackbar(screen)));

        // A valid form still needs a picture.
        type(screen, R.id.business_mobile, "9876543210");
        screen.findViewById(R.id.create_business).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // A name of one space still counts as missing. A null type selects position 0, the
        // spinner's placeholder.
        fill(screen, " ", "", "", null);
        screen.findViewById(R.id.create_business).performClick();
        assertEquals("Enter Business Name", error(screen, R.id.businessname_text_layout));
        assertEquals("Enter Contact Person", error(screen, R.id.contact_person_text_layout));
        assertEquals("Enter valid mobile number", error(screen, R.id.contact_mobile_text_layout));
        Spinner type = screen.findViewById(R.id.business_type);
        // The spinner's error is set on its selected row view, not on the Spinner.
        assertEquals("Select business type", String.valueOf(((TextView) type.getSelectedView()).getError()));
        assertNull(ShadowDialog.getLatestDialog());
        // 404 shows that no business was created for the user by any of the attempts.
        assertEquals(404, api().getBusinessId(userId.toString()).execute().code());
    }

    @Test
    public void addAddressOpensDashboardShowingIt() throws Exception {
        String mobile = randomMobile();
        UUID userId = signUpAndLogIn(mobile, "secret1");
        BusinessVO business = body(api().createbusiness(BusinessVO.builder().userId(userId)
                .businessName("Corner Store").contactPerson("Ravi").contactMobile(mobile)
                .businessType(BusinessType.SHOP).build()));
        // The business is created through the API and its id is stored, so the test can start at
        // the address page directly.
        prefs().edit().putString("BUSINESS_ID", business.getBusinessId().toString()).commit();
        AddAddressPage page = launch(AddAddressPage.class);

        typeAddress(page, "12", "Main St", "Market", "Chennai", "Temple", "Tamil Nadu", "600001");
        page.findViewById(R.id.save_address).performClick();
        idleUntil(() -> "Address created successfully".equals(snackbar(page)));
        HomePage home = follow(page, HomePage.class);
        assertTrue(page.isFinishing());

        List<UserAddressVO> saved = body(api().getAddressList(userId.toString()));
        assertEquals(1, saved.size());
        assertEquals("Tamil Nadu", saved.get(0).getState());
        TextView shown = home.findViewById(R.id.business_address_text_view);
        idleUntil(() -> shown.getText().length() > 0);
        // The dashboard lays the saved address out over four lines in this fixed format.
        assertEquals("12, Main St,\nMarket, Chennai,\nTemple.\nPin code : 600001", shown.getText().toString());
    }

    @Test
    public void addAddressShowsEachBlankField() throws Exception {
        UUID userId = signUpAndLogIn(randomMobile(), "secret1");
        AddAddressPage page = launch(AddAddressPage.class);

        // A five-digit pin code is refused while the other fields pass.
        typeAddress(page, "12", "Main St", "Market", "Chennai", "Temple", "Tamil Nadu", "60001");
        page.findViewById(R.id.save_address).performClick();
        assertEquals("Enter valid pin code", error(page, R.id.pin_code));
        assertNull(error(page, R.id.door_number));
        assertNull(error(page, R.id.state_name));
        assertNull(ShadowDialog.getLatestDialog());

        // A single space in the street name counts as blank, like the empty fields.
        typeAddress(page, "", " ", "", "", "", "", "");
        page.findViewById(R.id.save_address).performClick();
        assertEquals("Enter door number", error(page, R.id.door_number));
        assertEquals("Enter street name", error(page, R.id.street_name));
        assertEquals("Enter area name", error(page, R.id.area_name));
        assertEquals("Enter city name", error(page, R.id.city_name));
        assertEquals("Enter landmark", error(page, R.id.landmark_name));
        assertEquals("Enter state name", error(page, R.id.state_name));
        assertEquals("Enter valid pin code", error(page, R.id.pin_code));
        assertNull(ShadowDialog.getLatestDialog());
        // Neither failed attempt saved an address.
        assertTrue(body(api().getAddressList(userId.toString())).isEmpty());
    }

    private static void fill(CreateBusiness screen, String name, String person, String mobile, BusinessType type) {
        type(screen, R.id.businessname, name);
        type(screen, R.id.contact_person, person);
        type(screen, R.id.business_mobile, mobile);
        ((Spinner) screen.findViewById(R.id.business_type)).setSelection(type == null ? 0 : type.ordinal() + 1);
        // Running the looper lets the posted selection callback run before the form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lostPictureOrRefusedCreateOrUploadShowsMessage() throws Exception {
        String mobile = randomMobile();
        signUpAndLogIn(mobile, "secret1");
        CreateBusiness screen = launch(CreateBusiness.class);
        // The cropped picture is gone before the screen copies it.
        File photo = writeJpeg(new File(screen.getCacheDir(), "photo.jpg"), 40, 40);
        // Calling onActivityResult directly skips the chooser and hands the photo straight to the
        // cropper.
        screen.onActivityResult(CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity(); // the same start, in Robolectric's other list
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Intent cropped = shadowOf(cropper).getResultIntent();
        // The cropper's output file is deleted before the screen receives the result, so reading
        // it fails.
        assertTrue(new File(CropImage.getActivityResult(cropped).getUri().getPath()).delete());
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, cropped);
        idleUntil(() -> "Image selection failed".equals(snackbar(screen)));

        pickAndCrop(screen, R.id.business_picture_image_view, photo);
        fill(screen, "Corner Store", "Ravi", mobile, BusinessType.SHOP);
        // With calls refused, the create call gets 404, so the spinner closes with the connection
        // message and no business id is stored.
        refuseCalls();
        screen.findViewById(R.id.create_business).performClick();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Please check your data connection", snackbar(screen));
        assertNull(prefs().getString("BUSINESS_ID", null));

        // The business is created, and its picture's upload refused.
        System.setProperty("enshop.baseUrl", backend.baseUrl());
        screen.findViewById(R.id.create_business).performClick();
        // The tap's create call goes out first, and the switch right after it refuses the picture
        // upload that follows.
        refuseCalls();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(prefs().getString("BUSINESS_ID", null));
        // With the upload refused, the business id is stored but the address page is not opened.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
