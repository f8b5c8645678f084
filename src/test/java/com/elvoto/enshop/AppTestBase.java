package com.elvoto.enshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.services.LoginSignUpInterface;
import com.elvoto.enshop.services.LoginVO;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.InventoryOrderVO;
import com.prisazo.model.OrderDetailsVO;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.UserVO;
import com.prisazo.model.type.BusinessType;
import com.prisazo.model.type.UserType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.Backend;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the screens under Robolectric against a backend stand-in of their own on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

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

    protected static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The calls the app makes with the stored token.
     */
    protected static HttpApi api() {
        return ApiInterface.getClient(RuntimeEnvironment.getApplication()).create(HttpApi.class);
    }

    protected static String randomMobile() {
        return String.valueOf(9000000000L + random.nextInt(999999999));
    }

    protected static <T> T body(retrofit2.Call<T> call) throws IOException {
        Response<T> response = call.execute();
        assertTrue(response.toString(), response.isSuccessful());
        return response.body();
    }

    /**
     * Signs a shop owner up and logs in, storing the login in LoginPrefs as Login does.
     */
    protected static UUID signUpAndLogIn(String mobile, String password) throws IOException {
        HttpApi open = LoginSignUpInterface.getClient().create(HttpApi.class);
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
        UserVO customer = body(api().createNewUser(UserVO.builder().firstName("Asha").mobileNo(mobile)
                .userType(UserType.USER).build()));
        UserAddressVO address = body(api().createAddress(address(customer.getUserId(), "Asha", mobile)));
        OrderVO order = OrderVO.builder().businessId(business.getBusinessId()).buyerId(customer.getUserId())
                .addressId(address.getAddressId()).status(status).orderType(type).build();
        return body(api().createOrder(new InventoryOrderVO(order, items)));
    }
}
