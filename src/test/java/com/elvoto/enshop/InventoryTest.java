/*
 * Exercises the owner's product inventory: the paged list opened from shop management, the details
 * screen with its discount and delete, and the edit form with its field checks. The list tests
 * seed twelve products, so four things can be observed: the first page of ten with a loading
 * footer, the second page on scrolling, pull-to-refresh, and a later page that fails twice before
 * it loads. Detail and edit screens are started either by tapping a row or directly with a
 * PRODUCT_ID extra. Results are read once idleUntil sees the asynchronous loads land. The private
 * helpers read rows by adapter position and return null while a row is not laid out, so wait
 * conditions can poll them without failing.
 */
package com.elvoto.enshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvoto.enshop.activities.InventoryEditInfoActivity;
import com.elvoto.enshop.activities.InventoryProductInfo;
import com.prisazo.model.BusinessCategoryVO;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.InventoryVO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InventoryTest extends AppTestBase {

    @Test
    public void listLoadsPagesAsItScrollsAndRefreshesFromTheFirst() throws IOException {
        BusinessVO business = openShop();
        BusinessCategoryVO snacks = category(business, "Snacks");
        // Twelve products make two pages; only Item 01 gets 10 percent off, so the list shows one
        // discount badge and one hidden badge.
        for (int i = 1; i <= 12; i++) {
            product(business, snacks, String.format("Item %02d", i), "100", i == 1 ? "10" : "");
        }
        ShopManagement shop = launch(ShopManagement.class);
        shop.findViewById(R.id.inventory_product_list_shop_management_layout).performClick();
        InventoryListActivity list = follow(shop, InventoryListActivity.class);
        RecyclerView rows = list.findViewById(R.id.inventory_list_recycler_view);

        idleUntil(() -> "Snacks".equals(text(rows, 0, R.id.product_category_name)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Item 01", text(rows, 0, R.id.product_name_text_view));
        // The list writes the price with the rupee sign and no space, unlike the details screen.
        assertEquals("₹100", text(rows, 0, R.id.product_price_text_view));
        assertEquals("10% Off", text(rows, 0, R.id.product_discount_textview));
        assertEquals(View.GONE, row(rows, 1).findViewById(R.id.product_discount_textview).getVisibility());
        ImageView picture = row(rows, 0).findViewById(R.id.product_image_view_inventory_list);
        idleUntil(() -> picture.getDrawable() != null);
        // Ten products and the loading footer.
        assertEquals(11, rows.getAdapter().getItemCount());

        // Position 10 is the loading footer; bringing it on screen asks for the second page, after
        // which the count is 12, all twelve products with no footer.
        rows.scrollToPosition(10);
        idleUntil(() -> rows.getAdapter().getItemCount() == 12);
        rows.scrollToPosition(11);
        idleUntil(() -> "Item 12".equals(text(rows, 11, R.id.product_name_text_view)));
        // Rows from the second page carry the category name too.
        assertEquals("Snacks", text(rows, 11, R.id.product_category_name));

        // The adapter is kept so the test can prove the refresh builds a new one instead of
        // appending to the old.
        RecyclerView.Adapter<?> before = rows.getAdapter();
        // Back at the top, the first row exists again, so after the refresh position 0 can be
        // read.
        rows.scrollToPosition(0);
        idleUntil(() -> row(rows, 0) != null);
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_refresh_layout_list_inventory_activity);
        pullToRefresh(swipe);
        idleUntil(() -> !swipe.isRefreshing());
        assertNotSame(before, rows.getAdapter());
        // Eleven again: the refresh restarts at the first page of ten plus the footer, dropping
        // the two second-page products.
        assertEquals(11, rows.getAdapter().getItemCount());
        idleUntil(() -> "Item 01".equals(text(rows, 0, R.id.product_name_text_view)));
    }

    @Test
    public void emptyListLetsTheOwnerIn() throws IOException {
        openShop();
        InventoryListActivity list = launch(InventoryListActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The dialog is captured before idling so the wait tracks this screen's own loading
        // dialog.
        idleUntil(() -> !loading.isShowing());
        // An empty result leaves zero items, with no loading footer.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.inventory_list_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void detailsShowTheDiscountAndDeleteReturnsToTheList() throws IOException {
        BusinessVO business = openShop();
        InventoryVO tea = product(business, category(business, "Drinks"), "Tea", "200", "10");
        InventoryListActivity list = launch(InventoryListActivity.class);
        RecyclerView rows = list.findViewById(R.id.inventory_list_recycler_view);
        idleUntil(() -> "Tea".equals(text(rows, 0, R.id.product_name_text_view)));
        row(rows, 0).performClick();
        InventoryProductInfo info = follow(list, InventoryProductInfo.class);

        TextView listPrice = info.findViewById(R.id.product_without_offer_price);
        // 200 is the struck-through list price; the actual price 180.0 is 200 less 10 percent.
        idleUntil(() -> "₹ 200".equals(listPrice.getText().toString()));
        assertTrue((listPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.VISIBLE, listPrice.getVisibility());
        assertEquals("₹ 180.0", text(info, R.id.product_actual_price_info));
        assertEquals("10% Off", text(info, R.id.product_discount_info));

        info.findViewById(R.id.delete_product_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Declining must dismiss the dialog and keep the details screen open.
        ask.findViewById(R.id.negative_button).performClick();
        assertFalse(ask.isShowing());
        assertFalse(info.isFinishing());

        info.findViewById(R.id.delete_product_btn).performClick();
        // Confirming finishes the details screen while the list stays, and the backend then
        // answers 404 for the deleted product.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive_button).performClick();
        idleUntil(info::isFinishing);
        assertFalse(list.isFinishing());
        assertEquals(404, api().getInventoryProductInfo(tea.getInventoryId().toString()).execute().code());
    }

    @Test
    public void editChecksEachFieldAndTheDetailsShowTheSavedEdit() throws IOException {
        BusinessVO business = openShop();
        InventoryVO tea = product(business, category(business, "Drinks"), "Tea", "200", "10");
        InventoryProductInfo info = productScreen(InventoryProductInfo.class, tea);
        info.findViewById(R.id.edit_product_info_btn).performClick();
        InventoryEditInfoActivity edit = follow(info, InventoryEditInfoActivity.class);
        // Opening the editor finishes the details screen, so saving must start a new details
        // screen.
        assertTrue(info.isFinishing());
        TextView price = edit.findViewById(R.id.product_edit_info_price_edt_txt);
        idleUntil(() -> "200".equals(price.getText().toString()));

        // Each input gets a value its check refuses: a one-letter name, an empty label, a two-word
        // description and a price of 4; one save must raise all four errors.
        type(edit, R.id.product_edit_info_name_edt_txt, "T");
        type(edit, R.id.product_edit_info_label_edt_txt, "");
        type(edit, R.id.product_edit_info_description_edt_txt, "Tea leaves");
        type(edit, R.id.product_edit_info_price_edt_txt, "4");
        edit.findViewById(R.id.edit_info_inventory_btn).performClick();
        assertEquals("Enter valid product name *", error(edit, R.id.product_edit_info_name_input_layout));
        assertEquals("Enter valid product label", error(edit, R.id.product_edit_info_label_input_layout));
        assertEquals("Product description must be more than 30 words", error(edit, R.id.product_edit_info_description_input_layout));
        assertEquals("Enter valid price to your product", error(edit, R.id.product_edit_info_price_input_layout));
        // An empty price is refused too, so the editor stays open.
        type(edit, R.id.product_edit_info_price_edt_txt, "");
        edit.findViewById(R.id.edit_info_inventory_btn).performClick();
        assertFalse(edit.isFinishing());

        type(edit, R.id.product_edit_info_name_edt_txt, "Green Tea");
        type(edit, R.id.product_edit_info_label_edt_txt, "Leaf");
        type(edit, R.id.product_edit_info_description_edt_txt, DESCRIPTION);
        type(edit, R.id.product_edit_info_price_edt_txt, "250");
        type(edit, R.id.product_edit_info_discount_edt_txt, "20");
        edit.findViewById(R.id.edit_info_inventory_btn).performClick();
        InventoryProductInfo saved = follow(edit, InventoryProductInfo.class);
        assertTrue(edit.isFinishing());
        TextView name = saved.findViewById(R.id.product_name_info);
        idleUntil(() -> "Green Tea".equals(name.getText().toString()));
        // A saved price of 250 with 20 percent off gives the actual price 200.0, with 250 as the
        // struck list price.
        assertEquals("₹ 200.0", text(saved, R.id.product_actual_price_info));
        assertEquals("₹ 250", text(saved, R.id.product_without_offer_price));
        assertEquals("20% Off", text(saved, R.id.product_discount_info));
        assertEquals(DESCRIPTION, text(saved, R.id.product_description_info));
    }

    @Test
    public void editSavesADecimalPriceAndRefusesADiscountThatIsNoNumber() throws IOException {
        BusinessVO business = openShop();
        // The product is created with a decimal price and a blank discount.
        InventoryVO tea = product(business, category(business, "Drinks"), "Tea", "200.5", "");
        InventoryEditInfoActivity edit = productScreen(InventoryEditInfoActivity.class, tea);
        TextView price = edit.findViewById(R.id.product_edit_info_price_edt_txt);
        idleUntil(() -> "200.5".equals(price.getText().toString()));

        // A discount that is not a number must raise only the discount error and leave the decimal
        // price unflagged.
        type(edit, R.id.product_edit_info_discount_edt_txt, "ten");
        edit.findViewById(R.id.edit_info_inventory_btn).performClick();
        assertEquals("Enter valid discount to your product", error(edit, R.id.product_edit_info_discount_input_layout));
        assertNull(error(edit, R.id.product_edit_info_price_input_layout));
        assertFalse(edit.isFinishing());

        // Clearing the discount lets the save go through, and with no discount the actual price is
        // the price itself, 200.5.
        type(edit, R.id.product_edit_info_discount_edt_txt, "");
        edit.findViewById(R.id.edit_info_inventory_btn).performClick();
        InventoryProductInfo saved = follow(edit, InventoryProductInfo.class);
        TextView shown = saved.findViewById(R.id.product_actual_price_info);
        idleUntil(() -> "₹ 200.5".equals(shown.getText().toString()));
    }

    @Test
    public void laterPageThatFailsIsAskedForAgain() throws IOException {
        BusinessVO business = openShop();
        BusinessCategoryVO snacks = category(business, "Snacks");
        for (int i = 1; i <= 12; i++) {
            product(business, snacks, String.format("Item %02d", i), "100", "");
        }
        InventoryListActivity list = launch(InventoryListActivity.class);
        RecyclerView rows = list.findViewById(R.id.inventory_list_recycler_view);
        // Eleven items means the first page and its footer are in place.
        idleUntil(() -> rows.getAdapter().getItemCount() == 11);

        // After both refused and dropped connections, the list must still be able to ask for the
        // same page again.
        refuseCalls();
        nextPageFails(list, rows);
        dropCalls();
        nextPageFails(list, rows);

        // Points the enshop.baseUrl system property at the test backend so the third request for
        // page two can reach it.
        System.setProperty("enshop.baseUrl", backend.baseUrl());
        scrollToTheEnd(rows);
        // Twelve shows that the page which failed twice was fetched on this attempt.
        idleUntil(() -> rows.getAdapter().getItemCount() == 12);
        rows.scrollToPosition(11);
        idleUntil(() -> "Item 12".equals(text(rows, 11, R.id.product_name_text_view)));
    }

    /** Scrolls to the end of the list and waits until the page it asks for has failed. */
    private static void nextPageFails(InventoryListActivity list, RecyclerView rows) {
        scrollToTheEnd(rows);
        // Waiting first for isLoading to turn true makes sure the request has started; waiting
        // only for false could pass before the page was even requested.
        idleUntil(() -> ReflectionHelpers.<Boolean>getField(list, "isLoading"));
        idleUntil(() -> !ReflectionHelpers.<Boolean>getField(list, "isLoading"));
    }

    /** Scrolls to the top and back to the last row, as a user does to see more. */
    private static void scrollToTheEnd(RecyclerView rows) {
        // Jumping to the top and waiting for row 0 first makes the later jump to the last position
        // a real scroll, even when the list already sits at the end.
        rows.scrollToPosition(0);
        idleUntil(() -> row(rows, 0) != null);
        // While more pages remain, the last position is the loading footer.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
    }

    /** Starts the product's screen as the list starts it, with the product's id. */
    private static <T extends Activity> T productScreen(Class<T> screen, InventoryVO product) {
        // setup takes the activity through create, start and resume, so the screen loads the
        // product before the test reads it.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("PRODUCT_ID", product.getInventoryId().toString())).setup().get();
    }

    private static View row(RecyclerView rows, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, such as
        // one off screen or not yet bound.
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Returns null instead of throwing while the row is missing, so idleUntil conditions written
     * as "expected".equals(text(...)) simply keep polling.
     */
    private static String text(RecyclerView rows, int position, int id) {
        View row = row(rows, position);
        return row == null ? null : text(row, id);
    }
}
