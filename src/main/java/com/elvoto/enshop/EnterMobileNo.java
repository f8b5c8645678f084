/*
 * Collects a phone number for sign-up, checks its format, and asks the server whether it is
 * already registered before moving on to OTP verification. The spinner position selects both the
 * shown country name and its code, so CountryData.countryNames and countryAreaCodes must stay
 * aligned. Continue goes through isOnline, then isValidPhone, builds the "+" code form, and calls
 * checkExistingMobile. Only an unsuccessful reply from that call opens VerifyPhoneActivity.
 */
package com.elvoto.enshop;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.services.LoginSignUpInterface;
import com.elvoto.enshop.utils.CountryData;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnterMobileNo extends AppCompatActivity {

	private EditText editText;
	private Spinner spinner;
	LinearLayout mobileValidate;

	/**
	 * Both fields are set on Continue but read later by verifyOTPIntent, when the asynchronous
	 * reply arrives.
	 */
	String number;
	String phoneNumberWithCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_mobileno);
		Objects.requireNonNull(getSupportActionBar()).hide();

		editText = findViewById(R.id.editTextPhone);
		mobileValidate = findViewById(R.id.mobilevalidate);
		spinner = findViewById(R.id.spinnerCountries);

		spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, CountryData.countryNames));

		findViewById(R.id.buttonContinue).setOnClickListener(new View.OnClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.N)
			@Override
			public void onClick(View view) {
				if(isOnline())
				{
					// For example, code "1" with number "2025550143" gives "+12025550143".
					String code = CountryData.countryAreaCodes[spinner.getSelectedItemPosition()];
					number = editText.getText().toString().trim();

					if (!isValidPhone(editText.getText().toString().trim())) {
						editText.setError("Valid number is required");
						editText.requestFocus();
						return;
					}

					phoneNumberWithCode = "+" + code + number;
					// The server is asked about the bare number, without the country code.
					checkExistingMobile(number);
				}
				else
				{
					Snackbar.make(mobileValidate, "Please check your data connection", Snackbar.LENGTH_SHORT)
							.show();
				}

			}
		});
	}

	private void verifyOTPIntent() {
		Intent intent = new Intent(this, VerifyPhoneActivity.class);
		intent.putExtra("MOBILE_NO_WITH_CODE", phoneNumberWithCode);
		intent.putExtra("MOBILE_NO", number);
		startActivity(intent);
		finish();
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	private void checkExistingMobile(String mobileNo) {
		HttpApi service = LoginSignUpInterface.getClient().create(HttpApi.class);
		Call<String> callable = service.checkExistingUser(mobileNo);
		callable.enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				// A successful status means the number is already registered, so the user stays
				// here with an error on the field.
				if (response.isSuccessful()) {
					editText.setError("Mobile number already exist");
					editText.requestFocus();
				} else {
					// Retrofit leaves body() null on unsuccessful responses, so any non-2xx reply
					// continues to OTP verification.
					if (response.body() == null)
						verifyOTPIntent();
				}
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				Log.d("FAILURE", "onFailure: " + t.getMessage());

				Snackbar.make(mobileValidate, "Please check your data connection", Snackbar.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * The number must be exactly ten digits with a first digit of 1–9. "9876543210" passes,
	 * "0123456789" fails on its first digit, and "98765" fails on length.
	 */
	public static boolean isValidPhone(String phone) {
		String expression = "^[1-9]\\d{9}$";
		CharSequence inputStr = phone;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * A network that is still connecting counts as online. A null active network means offline.
	 */
	protected boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}


	@Override
	public void onBackPressed() {
		// Back always opens Login and closes this screen.
		startActivity(new Intent(this, Login.class));
		finish();
	}

}
