/*
 * Covers adding a product to the shop's inventory against the backend: picking or creating a
 * category, filling the product form and uploading its picture. CreateInventoryActivity serves
 * both steps. An INTENT_TYPE extra of 2 opens it on the product form, and the chosen category
 * reaches that form through the CATEGORY_ID preference. Results are checked on the backend as well
 * as on screen, by reading categories and the inventory list back through the API and fetching the
 * product image over HTTP. Two further tests cover a failed category load and recreating the
 * screen right after a category is chosen.
 */
package com.elvoto.enshop;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.elvoto.enshop.activities.UploadInventoryImage;
import com.elvoto.enshop.inventory.fragments.AddToInventory;
import com.elvoto.enshop.inventory.fragments.CreateCategory;
import com.prisazo.model.BusinessCategoryVO;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.InventoryVO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopManagementTest extends AppTestBase {

    @Test
    public void firstCategoryIsCreatedAndOpensProductForm() throws IOException {
        BusinessVO business = openShop();
        ShopManagement shop = launch(ShopManagement.class);
        shop.findViewById(R.id.add_item_to_inventory_card_view).performClick();
        CreateInventoryActivity screen = follow(shop, CreateInventoryActivity.class);

        // With no categories, the screen reports the empty list and shows the name field instead
        // of the spinner.
        idleUntil(() -> "Business category list is empty".equals(snackbar(screen)));
        EditText name = screen.findViewById(R.id.create_category_editText);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.spinner).getVisibility());

        Button next = screen.findViewById(R.id.next_btn);
        // "ab" is refused as a category name while "Snacks" is accepted, and the refusal leaves
        // next enabled for another try.
        name.setText("ab");
        next.performClick();
        idleUntil(() -> "Enter valid category name".equals(snackbar(screen)));
        assertTrue(next.isEnabled());

        name.setText("Snacks");
        next.performClick();
        // A new instance of the same activity is started for the form, and the first one finishes.
        CreateInventoryActivity form = follow(screen, CreateInventoryActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(2, form.getIntent().getIntExtra("INTENT_TYPE", 0));
        assertTrue(form.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof AddToInventory);
        List<BusinessCategoryVO> categories = body(api().getBusinessCategoryList(business.getBusinessId().toString()));
        assertEquals(1, categories.size());
        assertEquals("Snacks", categories.get(0).getCategoryDetails());
        // The new category's server id is what ends up in CATEGORY_ID.
        assertEquals(categories.get(0).getCategoryId().toString(), prefs().getString("CATEGORY_ID", null));
    }

    @Test
    public void existingCategoryIsChosenFromTheList() throws IOException {
        BusinessVO business = openShop();
        category(business, "Drinks");
        BusinessCategoryVO snacks = category(business, "Snacks");
        CreateInventoryActivity screen = launch(CreateInventoryActivity.class);
        Spinner spinner = screen.findViewById(R.id.spinner);
        // Two spinner entries mean both categories have loaded.
        idleUntil(() -> spinner.getCount() == 2);

        // Switching to create and back to choose must swap which control is visible.
        screen.findViewById(R.id.create_category_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.create_category_editText).getVisibility());
        screen.findViewById(R.id.choose_from_existing_btn).performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());

        spinner.setSelection(1);
        // The SELECTED log shows that the choice reached the screen. Its message must end with the
        // Snacks id, which ties index 1 to Snacks.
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
        // Built directly with INTENT_TYPE 2 and CATEGORY_ID already stored, so it opens on the
        // product form.
        CreateInventoryActivity form = Robolectric.buildActivity(CreateInventoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateInventoryActivity.class).putExtra("INTENT_TYPE", 2))
                .setup().get();

        // A one-letter name and label, a two-word description and a price of 4 each raise their
        // own field error, and the form stays open.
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

        // Uploading without a picture is refused first.
        upload.findViewById(R.id.upload_btn).performClick();
        idleUntil(() -> "Select an image".equals(snackbar(upload)));

        ImageView picture = upload.findViewById(R.id.inventory_image_view);
        Drawable placeholder = picture.getDrawable();
        // A 160 by 120 JPEG written to the cache directory is picked and cropped, and the wait
        // ends when the image view's drawable differs from the placeholder.
        pickAndCrop(upload, R.id.inventory_image_view, writeJpeg(new File(upload.getCacheDir(), "picked.jpg"), 160, 120));
        idleUntil(() -> picture.getDrawable() != placeholder);

        upload.findViewById(R.id.upload_btn).performClick();
        // Success returns to ShopManagement and finishes the upload screen.
        idleUntil(() -> "Product added successfully".equals(snackbar(upload)));
        follow(upload, ShopManagement.class);
        assertTrue(upload.isFinishing());

        // Page 0 of the inventory must hold exactly this one product, with every typed field kept
        // (price and discount as strings) and the category chosen earlier.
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
        // The product image URL must answer 200 with a non-empty body.
        HttpURLConnection image = (HttpURLConnection) new URL(tea.getProductImageURL()).openConnection();
        assertEquals(200, image.getResponseCode());
        assertTrue(image.getInputStream().readAllBytes().length > 0);
    }

    @Test
    public void failedCategoryListIsToldAndNextWaitsForAChoice() throws IOException {
        openShop();
        // Dropped calls make the category list fail to load.
        dropCalls();
        CreateInventoryActivity screen = launch(CreateInventoryActivity.class);
        idleUntil(() -> "Please check your data connection".equals(snackbar(screen)));
        // Waiting for the connection message to clear keeps it from matching the next check.
        idleUntil(() -> snackbar(screen) == null);

        Button next = screen.findViewById(R.id.next_btn);
        // With nothing chosen, next asks for a category, stays enabled, writes no CATEGORY_ID and
        // starts no activity.
        next.performClick();
        idleUntil(() -> "Select a category".equals(snackbar(screen)));
        assertTrue(next.isEnabled());
        assertNull(prefs().getString("CATEGORY_ID", null));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void screenTurnedRightAfterChoosingACategoryGoesOn() throws IOException {
        BusinessVO business = openShop();
        BusinessCategoryVO snacks = category(business, "Snacks");
        // No choice is made by hand, so the wait relies on the only category being reported as
        // selected by itself.
        ActivityController<CreateInventoryActivity> controller = Robolectric.buildActivity(CreateInventoryActivity.class).setup();
        CreateInventoryActivity screen = controller.get();
        idleUntil(() -> ShadowLog.getLogsForTag("SELECTED").stream()
                .anyMatch(log -> log.msg.endsWith(snacks.getCategoryId().toString())));
        screen.findViewById(R.id.next_btn).performClick();
        // The activity is recreated right after next is clicked, before any started screen is
        // followed.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(snacks.getCategoryId().toString(), prefs().getString("CATEGORY_ID", null));
        // The category is still saved, and the recreated activity shows CreateCategory in its
        // frame.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof CreateCategory);
    }
}
