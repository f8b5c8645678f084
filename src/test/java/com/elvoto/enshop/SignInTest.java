/*
 * Drives the sign-in screens through Robolectric against a test backend. It covers the splash
 * screen's choice of next screen, Login's field checks, sign-up by phone code and password reset.
 * Each test builds its own account or shop through the API helpers and sets the saved-login state
 * by editing shared preferences. It then taps views and checks which screen starts next, field
 * errors, snackbars and what the backend stored. Verification codes are read back from the
 * PhoneAuth log tag, so sentCode only works after the screen has logged a code for that number.
 */
package com.elvoto.enshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.elvoto.enshop.services.LoginVO;
import com.google.firebase.iid.FirebaseInstanceId;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.UserVO;
import com.prisazo.model.type.BusinessType;
import com.prisazo.model.type.UserType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void launcherStartsSplashScreenWhichOpensLoginWithoutSavedUser() {
        // Resolving a launcher intent through the package manager checks that the manifest makes
        // SplashScreen the launcher, not just that SplashScreen can be built.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashScreen.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // No login is saved first, so the splash screen goes to Login. It also finishes itself, so
        // Back cannot return to it.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        follow(splash, Login.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedLoginUploadsPushTokenAndOpensHomePageOrNewOrders() throws IOException {
        BusinessVO business = openShop();
        // Only the token and business id are removed, so SplashScreen must log in again from what
        // is still saved. The next assertion checks that the business id was fetched back.
        prefs().edit().remove("AUTHORIZATION_TOKEN").remove("BUSINESS_ID").commit();
        follow(launch(SplashScreen.class), HomePage.class);
        assertEquals(business.getBusinessId().toString(), prefs().getString("BUSINESS_ID", null));
        UserVO owner = body(api().getUserDatas(business.getUserId().toString()));
        // Logging in on the splash path uploads this device's Firebase token to the owner's user
        // record.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), owner.getFireBaseToken());

        // The same saved login, launched with INTENT_TYPE set to "New order for you", must open
        // NewOrderList instead of HomePage.
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("INTENT_TYPE", "New order for you");
        follow(Robolectric.buildActivity(SplashScreen.class, notification).setup().get(), NewOrderList.class);
    }

    @Test
    public void savedLoginThatNoLongerMatchesOpensLogin() throws IOException {
        signUpAndLogIn(randomMobile(), "secret1");
        // Only the saved password changes, so the stored login no longer matches the backend and
        // SplashScreen falls back to Login.
        prefs().edit().putString("USER_PASS", "changed1").commit();
        follow(launch(SplashScreen.class), Login.class);
    }

    @Test
    public void offlineSplashScreenShowsMessageAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info makes the device look offline. The splash screen must then show
        // the snackbar, finish and start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashScreen splash = launch(SplashScreen.class);
        idleUntil(() -> "Please check your data connection".equals(snackbar(splash)));
        idleUntil(splash::isFinishing);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void loginRefusesBlankFieldsAndWrongPassword() throws IOException {
        String mobile = randomMobile();
        signUpAndLogIn(mobile, "secret1");
        // Clearing preferences drops the login saved by signUpAndLogIn. This keeps Login on
        // screen, and lets the final assertion prove that a refused login stores no token.
        prefs().edit().clear().commit();
        Login login = launch(Login.class);
        // One tap with both fields blank reports an error on each field, with no backend call
        // needed.
        click(login, R.id.loginbutton);
        assertEquals("Enter mobile number", error(login, R.id.username));
        assertEquals("Enter password", error(login, R.id.password));

        type(login, R.id.username, mobile);
        // The number is right but the password is wrong, so the refusal comes back from the
        // backend as a snackbar and needs idleUntil.
        type(login, R.id.password, "secret2");
        click(login, R.id.loginbutton);
        idleUntil(() -> "Username or password doesn't match".equals(snackbar(login)));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("AUTHORIZATION_TOKEN", null));
    }

    @Test
    public void loginOpensHomePage() throws IOException {
        BusinessVO business = openShop();
        // openShop's account has a business, so a fresh login from Login reaches HomePage and
        // saves both the business id and the user id.
        prefs().edit().clear().commit();
        logIn(business.getContactMobile(), "secret1", HomePage.class);
        assertEquals(business.getBusinessId().toString(), prefs().getString("BUSINESS_ID", null));
        assertEquals(business.getUserId().toString(), prefs().getString("USER_ID", null));
    }

    @Test
    public void loginWithoutBusinessOrAddressOpensTheScreenThatAddsIt() throws IOException {
        String mobile = randomMobile();
        UUID userId = signUpAndLogIn(mobile, "secret1");
        prefs().edit().clear().commit();
        // An account with no business goes to CreateBusiness. Once a business is added through the
        // API but no address, the same login goes to AddAddressPage. Preferences are cleared in
        // between so each login starts again from Login.
        logIn(mobile, "secret1", CreateBusiness.class);

        body(api().createbusiness(BusinessVO.builder().userId(userId).businessName("Corner Store")
                .contactPerson("Ravi").contactMobile(mobile).businessType(BusinessType.SHOP).build()));
        prefs().edit().clear().commit();
        logIn(mobile, "secret1", AddAddressPage.class);
    }

    @Test
    public void signUpRefusesInvalidAndRegisteredNumbers() throws IOException {
        String registered = randomMobile();
        signUpAndLogIn(registered, "secret1");
        prefs().edit().clear().commit();
        EnterMobileNo enter = openFromLogin(R.id.signup, EnterMobileNo.class);

        // This number is refused by the local check right away. A registered number passes that
        // check and is refused only after the backend lookup, which is why the next error is
        // waited for.
        type(enter, R.id.editTextPhone, "0123456789");
        click(enter, R.id.buttonContinue);
        assertEquals("Valid number is required", error(enter, R.id.editTextPhone));

        type(enter, R.id.editTextPhone, registered);
        click(enter, R.id.buttonContinue);
        idleUntil(() -> "Mobile number already exist".equals(error(enter, R.id.editTextPhone)));
        assertNull(shadowOf(enter).getNextStartedActivity());
    }

    @Test
    public void signUpVerifiesCodeAndCreatesAccountThatLogsIn() throws IOException {
        String mobile = randomMobile();
        // A right code makes the same activity swap the code layout for the sign-up layout, with
        // no new screen started.
        VerifyPhoneActivity verify = verifyNumber(openFromLogin(R.id.signup, EnterMobileNo.class), mobile);
        idleUntil(() -> verify.findViewById(R.id.sign_up_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, verify.findViewById(R.id.verify_code_layout).getVisibility());
        type(verify, R.id.first_name, "Meena");
        type(verify, R.id.sign_up_password, "shop123");
        type(verify, R.id.sign_up_confirm_password, "shop123");
        click(verify, R.id.sign_up_button);

        // The new account has no business yet, so after sign-up the app goes through SplashScreen
        // to CreateBusiness, with USER_ID saved by then.
        follow(follow(verify, SplashScreen.class), CreateBusiness.class);
        UserVO user = body(api().getUserDatas(prefs().getString("USER_ID", null)));
        assertEquals("Meena", user.getFirstName());
        assertEquals(mobile, user.getMobileNo());
        assertEquals(UserType.SHOP, user.getUserType());
        // Logging in through openApi with the chosen password proves that the password reached the
        // backend.
        assertTrue(openApi().logIn(new LoginVO(mobile, "shop123")).execute().isSuccessful());
    }

    @Test
    public void verificationAndSignUpStepRefuseBadInput() {
        String mobile = randomMobile();
        // Built directly with both extras: the number with +91 in front and the bare number.
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerifyPhoneActivity.class)
                        .putExtra("MOBILE_NO_WITH_CODE", "+91" + mobile).putExtra("MOBILE_NO", mobile))
                .setup().get();
        // sentCode reads the latest PhoneAuth log entry, so building the screen must already have
        // logged a code for this number.
        String code = sentCode(mobile);
        click(verify, R.id.buttonSignIn);
        assertEquals("Enter the code", error(verify, R.id.editTextCode));
        // The wrong code is chosen so it can never equal the real one: 111111 if the sent code is
        // 000000, otherwise 000000.
        type(verify, R.id.editTextCode, code.equals("000000") ? "111111" : "000000");
        click(verify, R.id.buttonSignIn);
        idleUntil(() -> "Wrong code".equals(error(verify, R.id.editTextCode)));
        assertEquals(View.GONE, verify.findViewById(R.id.sign_up_layout).getVisibility());

        type(verify, R.id.editTextCode, code);
        click(verify, R.id.buttonSignIn);
        idleUntil(() -> verify.findViewById(R.id.sign_up_layout).getVisibility() == View.VISIBLE);
        click(verify, R.id.sign_up_button);
        assertEquals("Enter first name", error(verify, R.id.first_name_text_layout));
        assertEquals("Enter password", error(verify, R.id.sign_up_password_text_layout));
        type(verify, R.id.first_name, "Meena");
        // "ab1" has 3 characters, under the minimum of 6. "abcdefg" is long enough but has no
        // digit, so it fails the mix rule. "shop123" passes both, so the password error clears and
        // only the confirm mismatch remains.
        type(verify, R.id.sign_up_password, "ab1");
        click(verify, R.id.sign_up_button);
        assertEquals("Password must have at least 6 characters", error(verify, R.id.sign_up_password_text_layout));
        type(verify, R.id.sign_up_password, "abcdefg");
        click(verify, R.id.sign_up_button);
        assertEquals("Password must contain characters and digits", error(verify, R.id.sign_up_password_text_layout));
        type(verify, R.id.sign_up_password, "shop123");
        type(verify, R.id.sign_up_confirm_password, "shop124");
        click(verify, R.id.sign_up_button);
        assertNull(error(verify, R.id.sign_up_password_text_layout));
        assertEquals("Password and Confirm password doesn't match", error(verify, R.id.sign_up_confirm_password_text_layout));
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordRefusesUnknownNumber() {
        ForgotPasswordEnterMobileNo enter = openFromLogin(R.id.forgot_password_button, ForgotPasswordEnterMobileNo.class);
        // A fresh random number is not registered, so the backend lookup refuses it and no screen
        // starts.
        type(enter, R.id.editTextPhone, randomMobile());
        click(enter, R.id.buttonContinue);
        idleUntil(() -> "Mobile number does not exist".equals(error(enter, R.id.editTextPhone)));
        assertNull(shadowOf(enter).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordVerifiesCodeSavesNewPasswordAndOpensHomePage() throws IOException {
        BusinessVO business = openShop();
        String mobile = business.getContactMobile();
        prefs().edit().clear().commit();
        // The reset path reuses verifyNumber. Here a right code starts EnterNewPassword rather
        // than showing a sign-up layout.
        VerifyPhoneActivity verify = verifyNumber(openFromLogin(R.id.forgot_password_button, ForgotPasswordEnterMobileNo.class), mobile);
        EnterNewPassword newPassword = follow(verify, EnterNewPassword.class);

        // The password field checks while typing, with no tap: "fresh" has 5 characters and gets
        // the length error, while "fresh12" clears it. The confirm mismatch is checked only on
        // tap.
        type(newPassword, R.id.password, "fresh");
        assertEquals("Password must have at least 6 characters", error(newPassword, R.id.password_text_layout));
        type(newPassword, R.id.password, "fresh12");
        assertNull(error(newPassword, R.id.password_text_layout));
        type(newPassword, R.id.confirm_password, "fresh13");
        click(newPassword, R.id.change_password_button);
        assertEquals("Password and Confirm password doesn't match", error(newPassword, R.id.confirm_password_text_layout));
        type(newPassword, R.id.confirm_password, "fresh12");
        click(newPassword, R.id.change_password_button);
        idleUntil(() -> "Password changed successfully".equals(snackbar(newPassword)));
        follow(newPassword, HomePage.class);
        assertEquals(business.getBusinessId().toString(), prefs().getString("BUSINESS_ID", null));

        // After the change the old password must be refused and the new one accepted.
        assertFalse(openApi().logIn(new LoginVO(mobile, "secret1")).execute().isSuccessful());
        assertTrue(openApi().logIn(new LoginVO(mobile, "fresh12")).execute().isSuccessful());
    }

    /**
     * Logs in from a freshly launched Login and checks both the screen it opens and that a token
     * was saved. Callers clear preferences first so that Login is not skipped.
     */
    private static void logIn(String mobile, String password, Class<? extends Activity> expected) {
        Login login = launch(Login.class);
        type(login, R.id.username, mobile);
        type(login, R.id.password, password);
        click(login, R.id.loginbutton);
        follow(login, expected);
        assertNotNull(prefs().getString("AUTHORIZATION_TOKEN", null));
    }

    /**
     * Opens Login, taps the button and returns the screen it opens.
     */
    private static <T extends Activity> T openFromLogin(int button, Class<T> screen) {
        Login login = launch(Login.class);
        click(login, button);
        return follow(login, screen);
    }

    /**
     * Enters the number, continues and enters the code sent to it.
     */
    private static VerifyPhoneActivity verifyNumber(Activity enter, String mobile) {
        // Works for both EnterMobileNo and ForgotPasswordEnterMobileNo, which share the phone
        // field and continue button ids.
        type(enter, R.id.editTextPhone, mobile);
        click(enter, R.id.buttonContinue);
        VerifyPhoneActivity verify = follow(enter, VerifyPhoneActivity.class);
        type(verify, R.id.editTextCode, sentCode(mobile));
        click(verify, R.id.buttonSignIn);
        return verify;
    }

    /**
     * Reads the verification code from the latest PhoneAuth log message. The message must start
     * with "Code for +91" and the number. For example, "Code for +919000000001: 123456" gives
     * "123456", the last six characters.
     */
    private static String sentCode(String mobile) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuth");
        String message = logs.get(logs.size() - 1).msg;
        assertTrue(message, message.startsWith("Code for +91" + mobile + ": "));
        return message.substring(message.length() - 6);
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when the view has a click listener, so tapping a view
        // with no handler fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    @Test
    public void refusedLookupAfterLoginClosesDialogOrOpensLogin() throws Exception {
        BusinessVO business = openShop();
        String mobile = business.getContactMobile();
        // The address lookup, then the push token upload, is refused.
        for (String storedBefore : new String[]{"AUTHORIZATION_TOKEN", "BUSINESS_ID"}) {
            System.setProperty("enshop.baseUrl", backend.baseUrl());
            prefs().edit().clear().commit();
            Login login = launch(Login.class);
            type(login, R.id.username, mobile);
            type(login, R.id.password, "secret1");
            click(login, R.id.loginbutton);
            refuseCallsOnceStored(storedBefore);
            // The refusal must close the progress dialog, show the connection snackbar and start
            // no screen.
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Please check your data connection", snackbar(login));
            assertNull(shadowOf(login).getNextStartedActivity());
        }

        System.setProperty("enshop.baseUrl", backend.baseUrl());
        prefs().edit().remove("AUTHORIZATION_TOKEN").commit();
        SplashScreen splash;
        // Holding the backend's lock while launching means the backend answers no call until the
        // splash screen has been built.
        synchronized (backend) {
            splash = launch(SplashScreen.class);
        }
        // Refusing once the splash screen's login stores a token leaves the later lookups refused,
        // and the splash screen falls back to Login.
        refuseCallsOnceStored("AUTHORIZATION_TOKEN");
        follow(splash, Login.class);
    }

    @Test
    public void withoutPushTokenSignInStillOpensHomePage() throws Exception {
        BusinessVO business = openShop();
        String mobile = business.getContactMobile();
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String token = instanceId.getToken();
        // The token field is set to null to remove the push token. The finally block puts it back
        // so later tests still have one. Splash, Login and password reset must each still reach
        // HomePage.
        ReflectionHelpers.setField(instanceId, "token", null);
        try {
            prefs().edit().remove("AUTHORIZATION_TOKEN").commit();
            follow(launch(SplashScreen.class), HomePage.class);
            prefs().edit().clear().commit();
            logIn(mobile, "secret1", HomePage.class);

            prefs().edit().clear().commit();
            VerifyPhoneActivity verify = verifyNumber(openFromLogin(R.id.forgot_password_button, ForgotPasswordEnterMobileNo.class), mobile);
            EnterNewPassword newPassword = follow(verify, EnterNewPassword.class);
            type(newPassword, R.id.password, "fresh12");
            type(newPassword, R.id.confirm_password, "fresh12");
            click(newPassword, R.id.change_password_button);
            follow(newPassword, HomePage.class);
            assertEquals(business.getBusinessId().toString(), prefs().getString("BUSINESS_ID", null));
        } finally {
            ReflectionHelpers.setField(instanceId, "token", token);
        }
    }

    /**
     * Runs the screen's callbacks until one stores the key, then refuses every later call. The
     * backend answers nothing while a callback runs, so the call that callback makes still goes
     * through and its answer waits for the switch.
     */
    private static void refuseCallsOnceStored(String key) throws InterruptedException {
        // The wait has a 30-second deadline and polls every 10 ms. The key is checked before each
        // main-looper step, so refuseCalls runs right after the step that stored it, before any
        // other callback.
        long end = System.currentTimeMillis() + 30000;
        while (prefs().getString(key, null) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            synchronized (backend) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        refuseCalls();
    }
}
