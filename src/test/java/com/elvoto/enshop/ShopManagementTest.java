package com.elvoto.enshop;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.elvoto.enshop.activities.UploadInventoryImage;
import com.elvoto.enshop.inventory.fragments.AddToInventory;
import com.prisazo.model.BusinessCategoryVO;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.InventoryVO;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopManagementTest extends AppTestBase {

    static final String DESCRIPTION = "Fresh tea leaves picked in the hills of Assam";

    @Test
    public void firstCategoryIsCreatedAndOpensProductForm() throws IOException {
        BusinessVO business = openShop();
        ShopManagement shop = launch(ShopManagement.class);
        shop.findViewById(R.id.add_item_to_inventory_card_view).performClick();
        CreateInventoryActivity screen = follow(shop, CreateInventoryActivity.class);

        idleUntil(() -> "Business category list is empty".equals(snackbar(screen)));
        EditText name = screen.findViewById(R.id.create_category_editText);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.spinner).getVisibility());

        Button next = screen.findViewById(R.id.next_btn);
        name.setText("ab");
        next.performClick();
        idleUntil(() -> "Enter valid category name".equals(snackbar(screen)));
        assertTrue(next.isEnabled());

        name.setText("Snacks");
        next.performClick();
        CreateInventoryActivity form = follow(screen, CreateInventoryActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(2, form.getIntent().getIntExtra("INTENT_TYPE", 0));
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof AddToInventory);
        List<BusinessCategoryVO> categories = body(api().getBusinessCategoryList(business.getBusinessId().toString()));
        assertEquals(1, categories.size());
        assertEquals("Snacks", categories.get(0).getCategoryDetails());
        assertEquals(categories.get(0).getCategoryId().toString(), prefs().getString("CATEGORY_ID", null));
    }

    @Test
    public void existingCategoryIsChosenFromTheList() throws IOException {
        BusinessVO business = openShop();
        category(business, "Drinks");
        BusinessCategoryVO snacks = category(business, "Snacks");
        CreateInventoryActivity screen = launch(CreateInventoryActivity.class);
        Spinner spinner = screen.findViewById(R.id.spinner);
        idleUntil(() -> spinner.getCount() == 2);

        screen.findViewById(R.id.create_category_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.create_category_editText).getVisibility());
        screen.findViewById(R.id.choose_from_existing_btn).performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());

        spinner.setSelection(1);
        idleUntil(() -> ShadowLog.getLogsForTag("SELECTED").stream()
                .anyMatch(log -> log.msg.endsWith(snacks.getCategoryId().toString())));
        screen.findViewById(R.id.next_btn).performClick();
        idleUntil(() -> "Category selected".equals(snackbar(screen)));
        CreateInventoryActivity form = follow(screen, CreateInventoryActivity.class);
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof AddToInventory);
        assertEquals(snacks.getCategoryId().toString(), prefs().getString("CATEGORY_ID", null));
    }

    @Test
    public void productIsAddedWithItsPicture() throws IOException {
        BusinessVO business = openShop();
        BusinessCategoryVO snacks = category(business, "Snacks");
        prefs().edit().putString("CATEGORY_ID", snacks.getCategoryId().toString()).commit();
        CreateInventoryActivity form = Robolectric.buildActivity(CreateInventoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateInventoryActivity.class).putExtra("INTENT_TYPE", 2))
                .setup().get();

        type(form, R.id.add_to_inventory_name_edt_txt, "T");
        type(form, R.id.add_to_inventory_label_edt_txt, "L");
        type(form, R.id.add_to_inventory_description_edt_txt, "Tea leaves");
        type(form, R.id.add_to_inventory_price_edt_txt, "4");
        form.findViewById(R.id.add_to_inventory_next_btn).performClick();
        assertEquals("Enter valid product name *", error(form, R.id.add_to_inventory_name_input_layout));
        assertEquals("Enter valid product label", error(form, R.id.add_to_inventory_label_input_layout));
        assertEquals("Product description must be more than 30 words", error(form, R.id.add_to_inventory_description_input_layout));
        assertEquals("Enter valid price to your product", error(form, R.id.add_to_inventory_price_input_layout));
        assertFalse(form.isFinishing());

        type(form, R.id.add_to_inventory_name_edt_txt, "Tea");
        type(form, R.id.add_to_inventory_label_edt_txt, "Leaf");
        type(form, R.id.add_to_inventory_description_edt_txt, DESCRIPTION);
        type(form, R.id.add_to_inventory_price_edt_txt, "120");
        type(form, R.id.add_to_inventory_discount_edt_txt, "5");
        type(form, R.id.add_to_inventory_search_keys_edt_txt, "tea");
        form.findViewById(R.id.add_to_inventory_next_btn).performClick();
        UploadInventoryImage upload = follow(form, UploadInventoryImage.class);
        assertTrue(form.isFinishing());

        upload.findViewById(R.id.upload_btn).performClick();
        idleUntil(() -> "Select an image".equals(snackbar(upload)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageView picture = upload.findViewById(R.id.inventory_image_view);
        Drawable placeholder = picture.getDrawable();
        picture.performClick();
        pickAndCrop(upload);
        idleUntil(() -> picture.getDrawable() != placeholder);

        upload.findViewById(R.id.upload_btn).performClick();
        idleUntil(() -> "Product added successfully".equals(snackbar(upload)));
        follow(upload, ShopManagement.class);
        assertTrue(upload.isFinishing());

        List<InventoryVO> products = body(api().getInventoryListPaginationList(business.getBusinessId().toString(), 0)).getInventoryVOS();
        assertEquals(1, products.size());
        InventoryVO tea = products.get(0);
        assertEquals("Tea", tea.getProductName());
        assertEquals("Leaf", tea.getProductLabel());
        assertEquals(DESCRIPTION, tea.getProductDescription());
        assertEquals("120", tea.getProductPrice());
        assertEquals("5", tea.getProductDiscount());
        assertEquals("tea", tea.getSearchKeys());
        assertEquals(snacks.getCategoryId(), tea.getCategoryId());
        HttpURLConnection image = (HttpURLConnection) new URL(tea.getProductImageURL()).openConnection();
        assertEquals(200, image.getResponseCode());
        assertTrue(image.getInputStream().readAllBytes().length > 0);
    }

    /**
     * Plays the user picking a picture in the chooser and the cropper cropping it.
     */
    static void pickAndCrop(Activity activity) throws IOException {
        ShadowActivity shadow = shadowOf(activity);
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = nextStartedForResult(shadow);
        assertEquals(200, chooser.requestCode);
        File file = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), jpeg());
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ShadowActivity.IntentForResult crop = nextStartedForResult(shadow);
        assertEquals(203, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * The next activity started for a result, taken off both of Robolectric's lists of started activities.
     */
    private static ShadowActivity.IntentForResult nextStartedForResult(ShadowActivity shadow) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(started.intent, shadow.getNextStartedActivity());
        return started;
    }

    static byte[] jpeg() throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        image.setRGB(80, 60, 0xff8800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static BusinessCategoryVO category(BusinessVO business, String name) throws IOException {
        return body(api().createCategoryInventory(new BusinessCategoryVO(null, name, business.getBusinessId())));
    }

    /**
     * A product with a picture, saved as UploadInventoryImage saves it.
     */
    static InventoryVO product(BusinessVO business, BusinessCategoryVO category, String name, String price, String discount) throws IOException {
        InventoryVO product = InventoryVO.builder().productName(name).productLabel("Leaf").productDescription(DESCRIPTION)
                .productPrice(price).productDiscount(discount).businessId(business.getBusinessId())
                .categoryId(category.getCategoryId()).build();
        MultipartBody.Part picture = MultipartBody.Part.createFormData("uploadFileRequest", "picture.jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), jpeg()));
        return body(api().addProductToInventoryWithImage(picture, product));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
