/*
 * Drives the shop owner's walk-in order flow through Robolectric against a test backend. The flow
 * looks up or signs up a customer by mobile number, picks or enters a delivery address, then
 * attaches a bill photo, details and amount to place an order. Tests set up shops, customers and
 * addresses through the API helpers, launch or follow screens in the order the app opens them,
 * then check the fields, snackbars and backend records. dispatchedOrder expects exactly one
 * DISPATCHED order for the shop, so the tests that read it each place a single order.
 */
package com.elvoto.enshop;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.prisazo.model.BusinessVO;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.UserVO;
import com.prisazo.model.type.UserType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WalkInOrderTest extends AppTestBase {

    @Test
    public void newWalkInCustomerOrderIsPlacedAndReadyForDelivery() throws IOException {
        BusinessVO shop = openShop();
        ShopManagement management = launch(ShopManagement.class);
        // The create_order button opens CreateExternalUser. The name field appears only after the
        // typed number has been looked up, which is why its visibility is waited for.
        management.findViewById(R.id.create_order).performClick();
        CreateExternalUser signUp = follow(management, CreateExternalUser.class);
        String mobile = randomMobile();
        type(signUp, R.id.mobile_number, mobile);
        View nameField = signUp.findViewById(R.id.first_name_text_layout);
        idleUntil(() -> nameField.getVisibility() == View.VISIBLE);
        type(signUp, R.id.first_name, "Meena");
        signUp.findViewById(R.id.sign_up).performClick();

        CreateExternalAddress addressForm = follow(signUp, CreateExternalAddress.class);
        // The address form arrives filled with the name and number just entered at sign-up.
        assertEquals("Meena", text(addressForm, R.id.delivery_name_text_view));
        assertEquals(mobile, text(addressForm, R.id.contact_number));
        typeAddress(addressForm, "7", "Lake Rd", "Adyar", "Chennai", "Park", "Tamil Nadu", "600020");
        addressForm.findViewById(R.id.save_address).performClick();

        CreateExternalNewOrder orderForm = follow(addressForm, CreateExternalNewOrder.class);
        OrderPlacedSuccess success = placeOrder(orderForm, "Paracetamol 10 tablets", "250");

        // customerId turns the mobile number into the new customer's user id through
        // checkExistingUser.
        UserVO customer = body(api().getUserDatas(customerId(mobile)));
        assertEquals(UserType.USER, customer.getUserType());
        assertEquals("Meena", customer.getFirstName());
        List<UserAddressVO> addresses = body(api().getAddressList(customerId(mobile)));
        assertEquals(1, addresses.size());
        assertEquals("Chennai", addresses.get(0).getCity());
        // The placed order is read back from the shop's DISPATCHED list. Its number must match the
        // success screen, its type is PRESCRIPTION, the details become its instructions, and "250"
        // becomes 250.0. Its bill image must download with content.
        OrderVO order = dispatchedOrder(shop);
        assertEquals(order.getOrderNumber(), text(success, R.id.order_id_text_view));
        assertEquals("PRESCRIPTION", order.getOrderType());
        assertEquals(customer.getUserId(), order.getBuyerId());
        assertEquals(addresses.get(0).getAddressId(), order.getAddressId());
        assertEquals("Paracetamol 10 tablets", order.getAdditionalinstruction());
        assertEquals(250.0, order.getBilledAmount(), 0);
        assertTrue(body(api().downloadOrderImage("bill", order.getOrderId().toString())).bytes().length > 0);

        HomePage home = follow(success, HomePage.class);
        // Going home, the ready_for_delivery counter must read "1" for the one order.
        idleUntil(() -> "1".equals(text(home, R.id.ready_for_delivery)));
    }

    @Test
    public void knownCustomerPicksOneOfTheirAddresses() throws IOException {
        BusinessVO shop = openShop();
        String mobile = randomMobile();
        UserVO customer = registerUser("Asha", mobile);
        // Two addresses are created and the second has Office Rd. Looking up a known number moves
        // to AddressPage by itself, without a tap.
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
        // Tapping row 1 opens a dialog whose message names the chosen address. Confirming it leads
        // to the order form.
        tapRow(list, 1);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("Office Rd"));
        confirm();

        CreateExternalNewOrder orderForm = follow(addressPage, CreateExternalNewOrder.class);
        // A decimal amount such as "120.5" must be accepted.
        placeOrder(orderForm, "Cough syrup", "120.5");
        OrderVO order = dispatchedOrder(shop);
        assertEquals(customer.getUserId(), order.getBuyerId());
        assertEquals(office.getAddressId(), order.getAddressId());
    }

    @Test
    public void addressFormNamesEachMissingOrShortFieldThenSavesForTheCustomer() throws IOException {
        openShop();
        String mobile = randomMobile();
        UserVO customer = registerUser("Ravi", mobile);
        CreateExternalUser lookup = launch(CreateExternalUser.class);
        type(lookup, R.id.mobile_number, mobile);
        AddressPage addressPage = follow(lookup, AddressPage.class);
        addressPage.findViewById(R.id.add_address).performClick();
        CreateExternalAddress form = follow(addressPage, CreateExternalAddress.class);

        type(form, R.id.delivery_name_text_view, "Ravi");
        // Dropping the first digit makes the contact number one digit short, and "60001" is a
        // five-digit pin, so both get errors while the door number has none.
        type(form, R.id.contact_number, mobile.substring(1));
        typeAddress(form, "7", "Lake Rd", "Adyar", "Chennai", "Park", "Tamil Nadu", "60001");
        form.findViewById(R.id.save_address).performClick();
        assertEquals("Enter a valid contact number", error(form, R.id.contact_number));
        assertEquals("Enter valid pin code", error(form, R.id.pin_code));
        assertNull(error(form, R.id.door_number));

        for (int field : new int[]{R.id.delivery_name_text_view, R.id.contact_number, R.id.door_number, R.id.street_name,
                R.id.area_name, R.id.city_name, R.id.landmark_name, R.id.state_name, R.id.pin_code}) {
            // All nine fields are blanked. Seven of them get their own "Enter ..." error, checked
            // below.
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
        typeAddress(form, "7", "Lake Rd", "Adyar", "Chennai", "Park", "Tamil Nadu", "600001");
        type(form, R.id.contact_number, mobile);
        form.findViewById(R.id.save_address).performClick();
        follow(form, CreateExternalNewOrder.class);
        List<UserAddressVO> saved = body(api().getAddressList(customer.getUserId().toString()));
        assertEquals(1, saved.size());
        assertEquals("Ravi", saved.get(0).getBuyerName());
        assertEquals(mobile, saved.get(0).getContactNumber());
        // The saved pin is stored as the integer 600001.
        assertEquals(600001, (int) saved.get(0).getPinCode());
    }

    @Test
    public void signUpRefusesInvalidNumberMissingNameAndTakenNumber() throws IOException {
        openShop();
        CreateExternalUser screen = launch(CreateExternalUser.class);
        View nameField = screen.findViewById(R.id.first_name_text_layout);

        // This number fails the mobile check on tap. The name field still appears, and only the
        // mobile field gets an error, which clears by itself.
        type(screen, R.id.mobile_number, "0123456789");
        idleUntil(() -> nameField.getVisibility() == View.VISIBLE);
        type(screen, R.id.first_name, "Meena");
        screen.findViewById(R.id.sign_up).performClick();
        assertEquals("Enter valid mobilenumber", error(screen, R.id.mobile_number_text_layout));
        assertNull(error(screen, R.id.first_name_text_layout));
        idleUntil(() -> error(screen, R.id.mobile_number_text_layout) == null);

        type(screen, R.id.mobile_number, randomMobile());
        idleUntil(() -> nameField.getVisibility() == View.VISIBLE);
        // A valid number with a blank name gets only the name error, which also clears by itself.
        type(screen, R.id.first_name, "");
        screen.findViewById(R.id.sign_up).performClick();
        assertEquals("Enter first name", error(screen, R.id.first_name_text_layout));
        assertNull(error(screen, R.id.mobile_number_text_layout));
        idleUntil(() -> error(screen, R.id.first_name_text_layout) == null);

        String taken = randomMobile();
        registerUser("Asha", taken);
        // The lookup of a known number moves on by itself, so Sign up is tapped before it answers.
        type(screen, R.id.mobile_number, taken);
        type(screen, R.id.first_name, "Meena");
        screen.findViewById(R.id.sign_up).performClick();
        idleUntil(() -> "Mobile number already exist".equals(snackbar(screen)));
    }

    @Test
    public void newOrderNeedsBillPhotoDetailsAndAmount() throws IOException {
        // No shop or customer is set up, since every check here happens on the screen before any
        // order call.
        CreateExternalNewOrder form = launch(CreateExternalNewOrder.class);
        type(form, R.id.order_details, "Paracetamol");
        type(form, R.id.bill_amount, "250");
        form.findViewById(R.id.place_order).performClick();
        idleUntil(() -> "Please attach an invoice".equals(snackbar(form)));
        idleUntil(() -> snackbar(form) == null);

        // The camera is closed without a picture.
        shadowOf(form).receiveResult(openCamera(form, R.id.bill_image_view), Activity.RESULT_CANCELED, null);
        form.findViewById(R.id.place_order).performClick();
        idleUntil(() -> "Please attach an invoice".equals(snackbar(form)));

        photographBill(form);
        // Details made only of a space count as empty, and only the details field gets an error.
        type(form, R.id.order_details, " ");
        form.findViewById(R.id.place_order).performClick();
        assertEquals("Enter order details", error(form, R.id.order_details_text_layout));
        assertNull(error(form, R.id.bill_amount_layout));
        idleUntil(() -> error(form, R.id.order_details_text_layout) == null);

        type(form, R.id.order_details, "Paracetamol");
        type(form, R.id.bill_amount, "");
        // With the details restored and the amount blank, only the amount error remains.
        form.findViewById(R.id.place_order).performClick();
        assertEquals("Enter bill total amount", error(form, R.id.bill_amount_layout));
        assertNull(error(form, R.id.order_details_text_layout));
    }

    /**
     * Attaches a bill photo, fills details and amount, submits, and returns the success screen
     * that the order form opens.
     */
    private static OrderPlacedSuccess placeOrder(CreateExternalNewOrder form, String details, String amount) throws IOException {
        photographBill(form);
        type(form, R.id.order_details, details);
        type(form, R.id.bill_amount, amount);
        form.findViewById(R.id.place_order).performClick();
        return follow(form, OrderPlacedSuccess.class);
    }

    /**
     * Takes the bill's photo and waits for it to show.
     */
    private static void photographBill(CreateExternalNewOrder form) throws IOException {
        // Waiting for the image view to hold a drawable makes sure the photo is attached before
        // the form is submitted.
        takePhoto(form, R.id.bill_image_view);
        ImageView bill = form.findViewById(R.id.bill_image_view);
        idleUntil(() -> bill.getDrawable() != null);
    }

    private static OrderVO dispatchedOrder(BusinessVO shop) throws IOException {
        // The list is requested by business id and status, and exactly one order must come back.
        List<OrderVO> orders = body(api().getOrderList(Arrays.asList(shop.getBusinessId().toString(), "DISPATCHED")));
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    private static String customerId(String mobile) throws IOException {
        return body(openApi().checkExistingUser(mobile));
    }

    @Test
    public void newOrderRefusesUnreadableAmountAndLetsGoOfTheSpinnerWhenTheBillIsNotTaken() throws IOException {
        openShop();
        String mobile = randomMobile();
        UserVO customer = registerUser("Asha", mobile);
        UserAddressVO address = body(api().createAddress(address(customer.getUserId(), "Asha", mobile)));
        // The saved customer and address ids give a directly launched order form a buyer and
        // address to order for.
        prefs().edit().putString("CUSTOMER_USER_ID", customer.getUserId().toString())
                .putString("CUSTOMER_ADDRESS_ID", address.getAddressId().toString()).commit();
        // One pass refuses calls and the other drops them. Each pass points the app at the backend
        // again first, so the next launch starts with calls answered.
        for (Runnable failure : new Runnable[]{AppTestBase::refuseCalls, AppTestBase::dropCalls}) {
            System.setProperty("enshop.baseUrl", backend.baseUrl());
            CreateExternalNewOrder form = launch(CreateExternalNewOrder.class);
            photographBill(form);
            type(form, R.id.order_details, "Paracetamol");
            // An amount of just "." cannot be read as a number, so it gets the same error as a
            // blank amount.
            type(form, R.id.bill_amount, ".");
            form.findViewById(R.id.place_order).performClick();
            assertEquals("Enter bill total amount", error(form, R.id.bill_amount_layout));

            // The order is made, but its bill is refused or cannot be sent.
            type(form, R.id.bill_amount, "250");
            form.findViewById(R.id.place_order).performClick();
            failure.run();
            Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner instanceof ProgressDialog);
            // After the failure the progress dialog must close and the error snackbar must show,
            // rather than the spinner staying up.
            idleUntil(() -> !spinner.isShowing() && "Something went wrong !".equals(snackbar(form)));
        }
    }
}
