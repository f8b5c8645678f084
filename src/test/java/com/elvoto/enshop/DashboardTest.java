/*
 * Drives the shop owner's home screen against the test backend. Each test seeds orders or a
 * profile image through the API, launches HomePage, and waits with idleUntil until the loading
 * dialog has closed and the asynchronous data has arrived. It then reads views and Robolectric's
 * queue of started activities. The tests cover the business header, the four status counters, the
 * tiles that open each list or screen, pull-to-refresh, sign-out clearing the stored login, the
 * double back press, and the message shown when the count request is refused.
 */
package com.elvoto.enshop;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;

import com.makeramen.roundedimageview.RoundedImageView;
import com.prisazo.model.BusinessVO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTestBase {

    @Test
    public void dashboardShowsBusinessAndCountsAndOpensEachList() throws Exception {
        BusinessVO business = openShop();
        // The image is uploaded at 400 by 300, so the 256 by 256 drawable checked below differs
        // from the source on both sides.
        body(api().uploadBusinessProfileImage(jpegPart(400, 300), business.getBusinessId().toString()));
        // The eight orders give a known count for each tile. NEW gives 1 new, two CONFIRMED give 2
        // in progress, one DISPATCHED plus two PICKUP give 3 ready for delivery, one DELIVERED
        // gives 1 delivered, and the CANCELED order appears in no counter.
        order(business, "NEW");
        order(business, "CONFIRMED");
        order(business, "CONFIRMED");
        order(business, "DISPATCHED");
        order(business, "PICKUP");
        order(business, "PICKUP");
        order(business, "DELIVERED");
        order(business, "CANCELED");

        HomePage home = launch(HomePage.class);
        RoundedImageView image = home.findViewById(R.id.profile_image_view);
        // All three conditions are awaited together because the dialog, the image load and the
        // address block finish independently; reading texts earlier could see blanks.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && image.getDrawable() != null
                && home.findViewById(R.id.business_address_layout_dash_board).getVisibility() == View.VISIBLE);
        assertEquals("Corner Store", text(home, R.id.business_name_text_view));
        assertEquals(business.getContactMobile(), text(home, R.id.business_contact_text_view));
        assertEquals("12, Main St,\nMarket, Chennai,\nTemple.\nPin code : 600001", text(home, R.id.business_address_text_view));
        Drawable thumbnail = image.getDrawable();
        assertEquals(256, thumbnail.getIntrinsicWidth());
        assertEquals(256, thumbnail.getIntrinsicHeight());
        assertEquals("1", text(home, R.id.neworder));
        assertEquals("2", text(home, R.id.inprogress));
        assertEquals("3", text(home, R.id.ready_for_delivery));
        assertEquals("1", text(home, R.id.delivered));

        // Each call clicks a tile and consumes the next queued start intent, so the six checks
        // never see each other's screens.
        assertOpens(home, R.id.new_order_onclick, NewOrderList.class);
        assertOpens(home, R.id.prepare_list_onclick, PrepareOrderList.class);
        assertOpens(home, R.id.dispatch_onclick, DispatchOrderList.class);
        assertOpens(home, R.id.delivered_onclick, DeliveredOrderList.class);
        assertOpens(home, R.id.shop_management, ShopManagement.class);
        assertOpens(home, R.id.revenue_report_onclick, RevenueReportPage.class);
    }

    @Test
    public void emptyCountOpensNothingUntilPullToRefreshFindsOrders() throws Exception {
        BusinessVO business = openShop();
        HomePage home = launch(HomePage.class);
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        int[] buttons = {R.id.new_order_onclick, R.id.prepare_list_onclick, R.id.dispatch_onclick, R.id.delivered_onclick};
        // With no orders every counter is zero, and each of the four tiles must show the No Orders
        // found snackbar and start nothing.
        for (int button : buttons) {
            home.findViewById(button).performClick();
            idleUntil(() -> "No Orders found".equals(snackbar(home)));
            assertNull(shadowOf(home).getNextStartedActivity());
        }

        order(business, "NEW");
        order(business, "PICKUP");
        pullToRefresh(home.findViewById(R.id.dash_board_refresh_layout));
        // The ready-for-delivery counter moves from 0 to 1 only once the refreshed counts arrive,
        // so waiting on it makes the other counters safe to read afterwards.
        idleUntil(() -> "1".equals(text(home, R.id.ready_for_delivery)));
        assertEquals("1", text(home, R.id.neworder));
        assertEquals("0", text(home, R.id.inprogress));
        assertOpens(home, R.id.new_order_onclick, NewOrderList.class);
        assertOpens(home, R.id.dispatch_onclick, DispatchOrderList.class);
        // The spinner must be off once the refresh has been handled.
        assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.dash_board_refresh_layout)).isRefreshing());
    }

    @Test
    public void signOutClearsLoginAndOpensLogin() throws Exception {
        BusinessVO business = openShop();
        HomePage home = launch(HomePage.class);
        // The action bar's overflow menu
        Menu menu = find(home.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        assertEquals("Sign out", menu.findItem(R.id.sign_out).getTitle().toString());
        // Fires the menu item as a tap would, without opening the overflow popup.
        menu.performIdentifierAction(R.id.sign_out, 0);
        follow(home, Login.class);
        assertTrue(home.isFinishing());
        // Sign-out must remove the token and the three user keys yet leave BUSINESS_ID holding the
        // shop's id.
        assertNull(prefs().getString("AUTHORIZATION_TOKEN", null));
        assertNull(prefs().getString("USER_ID", null));
        assertNull(prefs().getString("USER_NAME", null));
        assertNull(prefs().getString("USER_PASS", null));
        assertEquals(business.getBusinessId().toString(), prefs().getString("BUSINESS_ID", null));
    }

    @Test
    public void backTwiceQuits() throws Exception {
        openShop();
        HomePage home = launch(HomePage.class);
        // The first press only warns with a toast; the second must finish the activity.
        home.onBackPressed();
        assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * Places an INVENTORY order with no items and the given status, for tests where only the
     * counts matter.
     */
    private static void order(BusinessVO business, String status) throws IOException {
        placeOrder(business, status, "INVENTORY", Collections.emptyList());
    }

    /**
     * Fails with a NullPointerException if the click started nothing, since getNextStartedActivity
     * then returns null.
     */
    private static void assertOpens(Activity from, int button, Class<? extends Activity> screen) {
        from.findViewById(button).performClick();
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedCountClosesLoadingDialogWithMessage() throws Exception {
        openShop();
        // With calls refused the count request fails, yet the loading dialog must still close and
        // the snackbar must carry the generic error text.
        refuseCalls();
        HomePage home = launch(HomePage.class);
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Something went wrong", snackbar(home));
    }
}
