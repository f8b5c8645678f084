/*
 * Shows one incoming order so a seller can view its prescription image, call the buyer, and accept
 * or reject the order. On creation the order id from the launching intent starts two independent
 * Retrofit calls: one for the order details, which chains into a delivery-address lookup, and one
 * for the image download. A shared progress dialog is shown before these calls and is dismissed
 * when the address lookup ends or when a step in the chain fails. Accept and reject each post a
 * status change built from the order id and an id stored in login preferences, then open another
 * screen after 1.5 seconds. Fields such as orderImage, mobileNoStr, reason and p are filled by
 * callbacks and read later by click handlers.
 */
package com.elvoto.enshop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.Constants;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.CameraUtils;
import com.elvoto.enshop.utils.DateFormatter;
import com.elvoto.enshop.utils.ImagePopUp;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewPrescriptionPage extends AppCompatActivity {

    private TextView time, date;
    private String orderId;

    /**
     * A single spinner shared by every network step; it is shown in onCreate and on accept or
     * reject, and it is closed only from callbacks.
     */
    private ProgressDialog progress;
    private RoundedImageView viewPrescription;
    private TextView orderIdTextView, buyerName, mobileNo, address, instruction;
    private LinearLayout layout;
    /**
     * Holds the decoded prescription image for the pop-up; it stays null until the download
     * succeeds.
     */
    private Bitmap orderImage;
    /**
     * mobileNoStr is set from the address response and read by the call button; reason is set by
     * the reject dialogs before rejectStatusChange reads it.
     */
    private String mobileNoStr, reason;
    /**
     * Keeps the reason-list dialog so the item click handler can close it after a reason is
     * picked.
     */
    private AlertDialog alertDialog;
    /**
     * Labels of the reject reasons; the index of the chosen label selects a case in
     * CreateAlertDialogWithRadioButtonGroup.
     */
    private CharSequence[] values = {"Product not in inventory", "Quantity not available", "Same brand not available", "Other reasons"};

    /**
     * Screen position of the prescription image, passed to ImagePopUp so the pop-up can be placed
     * relative to it.
     */
    private Point p;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_prescription_page);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // getExtras() must be non-null here, and the id defaults to null when the key is absent;
        // later UUID.fromString needs this string in UUID form.
        orderId = getIntent().getExtras().getString("ORDER_ID", null);
        findView();
        // findView must run first because it creates the progress dialog shown here.
        progress.show();
        // The two requests run in parallel; only the order-info chain closes the spinner on
        // success, while the image request closes it only on failure.
        getOrderInfo(orderId);
        downloadOrderImage(orderId);

    }

    /**
     * Fetches the order's image bytes and decodes them into a Bitmap; if the server refuses, the
     * whole image section is hidden instead of showing an empty frame.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void downloadOrderImage(String orderId) {
        HttpApi httpApi = ApiInterface.getClient(this).create(HttpApi.class);
        Call<ResponseBody> call = httpApi.downloadOrderImage("order", orderId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                    // image, so orderImage and the view can end up empty even on a successful
                    // response.
                    orderImage = BitmapFactory.decodeStream(response.body().byteStream());
                    viewPrescription.setImageBitmap(orderImage);
                } else {
                    LinearLayout adImageLayout = findViewById(R.id.order_image_layout);
                    adImageLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * First step of the loading chain: it fills the order fields and passes the order's address id
     * to getAddressInfo, which finishes the chain.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getOrderInfo(String orderId) {
        HttpApi httpApi = ApiInterface.getClient(this).create(HttpApi.class);
        Call<OrderVO> call = httpApi.getOrderInfo(orderId);
        call.enqueue(new Callback<OrderVO>() {
            @Override
            public void onResponse(Call<OrderVO> call, Response<OrderVO> response) {
                if (response.isSuccessful()) {
                    OrderVO order = response.body();
                    if (order != null) {
                        LinearLayout instructionLayout = findViewById(R.id.instruction_layout);
                        // The instruction row appears only when the text is neither null nor
                        // empty.
                        if (order.getAdditionalinstruction() == null || order.getAdditionalinstruction().equals("")) {
                            instructionLayout.setVisibility(View.GONE);
                        } else {
                            instructionLayout.setVisibility(View.VISIBLE);
                            instruction.setText(order.getAdditionalinstruction());
                        }
                        orderIdTextView.setText(String.valueOf(order.getOrderNumber()));

                        DateFormatter dateFormatter = new DateFormatter();
                        // The creation date is passed in string form to DateFormatter, once with a
                        // pattern giving abbreviated month, two-digit day and four-digit year, and
                        // once for the time.
                        date.setText(dateFormatter.formatDateFromString(String.valueOf(order.getCreatedDate()), "MMM dd, yyyy"));
                        time.setText(dateFormatter.formatTimeFromString(String.valueOf(order.getCreatedDate())));

                        // The address lookup has to wait for this response because the address id
                        // comes only from the order; getAddressId() must be non-null for
                        // toString().
                        getAddressInfo(order.getAddressId().toString());
                    } else {
                        // A successful response with an empty body is treated like a network
                        // error.
                        progress.dismiss();
                        Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    progress.dismiss();
                    Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<OrderVO> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Records where the prescription image sits on screen; it runs on every window focus change,
     * gained or lost, since hasFocus is not checked.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        int[] location = new int[2];
        ImageView imageView = findViewById(R.id.prescription_view);
        imageView.getLocationOnScreen(location);

        //Initialize the Point with x, and y positions
        p = new Point();
        p.x = location[0];
        p.y = location[1];
    }

    /**
     * Last step of the loading chain: it fills the buyer's name, phone and address, and keeps the
     * phone number for the call button.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getAddressInfo(String addressId) {
        HttpApi httpApi = ApiInterface.getClient(this).create(HttpApi.class);
        Call<UserAddressVO> call = httpApi.getDeliveryAddress(addressId);
        call.enqueue(new Callback<UserAddressVO>() {
            @Override
            public void onResponse(Call<UserAddressVO> call, Response<UserAddressVO> response) {
                if (response.isSuccessful()) {
                    UserAddressVO userAddress = response.body();
                    if (userAddress != null) {
                        // Builds a three-line address plus a landmark line and a pin code line;
                        // string concatenation turns any null field into the text "null".
                        String addressStr = userAddress.getDoorNumber() + ", " + userAddress.getStreetName() + ",\n" + userAddress.getArea() + ", " + userAddress.getCity() + ",\n" + userAddress.getState() + ".\nLandmark: " + userAddress.getLandmark() + "\nPin code: " + userAddress.getPinCode() + ".";

                        address.setText(addressStr);
                        mobileNo.setText(userAddress.getContactNumber());
                        buyerName.setText(userAddress.getBuyerName());
                        // The call button reads this later; it holds no number until this response
                        // arrives.
                        mobileNoStr = userAddress.getContactNumber();
                    }
                    // The spinner closes here even when the body is null, because this ends the
                    // loading chain.
                    progress.dismiss();
                } else {
                    progress.dismiss();
                    Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<UserAddressVO> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates the progress dialog, binds every view field and wires the image, accept, reject and
     * call buttons.
     */
    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void findView() {
        progress = new ProgressDialog(this);
        progress.setMessage("Loading");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog can't be cancelled by the user, so only the network callbacks can close it.
        progress.setCancelable(false);
        Button accept = findViewById(R.id.accept);
        Button reject = findViewById(R.id.reject);
        Button callButton = findViewById(R.id.call_button);
        orderIdTextView = findViewById(R.id.Orderid_textview);
        date = findViewById(R.id.date);
        time = findViewById(R.id.time);
        buyerName = findViewById(R.id.buyername);
        mobileNo = findViewById(R.id.mobile_number);
        address = findViewById(R.id.address);
        instruction = findViewById(R.id.instruction);
        viewPrescription = findViewById(R.id.prescription_view);
        layout = findViewById(R.id.view_prescription_layout);

        viewPrescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new pop-up is built on each tap from the current p and orderImage, so it shows
                // whatever those hold at the moment of the tap.
                ImagePopUp imagePopUp = new ImagePopUp(p, orderImage, layout, ViewPrescriptionPage.this);
                imagePopUp.showPopupForOrderImage();
            }
        });

        // Reject opens the reason list; the status change starts only after a reason is confirmed
        // there.
        reject.setOnClickListener((View v) -> {
            CreateAlertDialogWithRadioButtonGroup();
        });

        // Accept skips any confirmation and posts the CONFIRMED status right away.
        accept.setOnClickListener((View v) -> {
            progress.show();
            acceptStatusChange();

        });

        callButton.setOnClickListener((View v) -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Are you sure want to call?");
            alertDialogBuilder.setPositiveButton("CONFIRM", (DialogInterface dialog, int which) -> {
                // ACTION_CALL starts the call without the dialer's own confirmation and needs
                // CALL_PHONE, which is why a confirm dialog and a permission check come first.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobileNoStr));
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    requestCallPermission(Constants.CALL_REQUEST_CODE, intent);
                } else {
                    startActivity(intent);
                }
            });

            alertDialogBuilder.setNegativeButton("DISMISS", (DialogInterface dialog, int which) -> dialog.cancel());
            alertDialogBuilder.show();
        });

    }

    /**
     * Requests CALL_PHONE through Dexter and starts the pending call intent once it is granted;
     * the code parameter is not used.
     */
    private void requestCallPermission(int code, final Intent intent) {
        // The two checks in the listener are independent: a grant starts the call, and a permanent
        // denial opens the settings prompt.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.CALL_PHONE
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            startActivity(intent);
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert box with navigation to app settings
                            showPermissionsAlert();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt without showing a custom
                        // rationale.
                        token.continuePermissionRequest();
                    }
                }).check();
    }


    /**
     * Explains that the call permission is needed; the positive button hands off to
     * CameraUtils.openSettings, and the negative button only closes the dialog.
     */
    private void showPermissionsAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Permissions required")
                .setMessage("Give permission to make call")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CameraUtils.openSettings(ViewPrescriptionPage.this);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Shows the reason list; each reason opens a confirmation dialog whose positive button stores
     * reason and starts rejectStatusChange.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void CreateAlertDialogWithRadioButtonGroup() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ViewPrescriptionPage.this);
        alertDialogBuilder.setTitle("Select cancel reason ");
        // -1 means no item is preselected; a single tap on a reason acts as the choice, with no
        // separate OK button.
        alertDialogBuilder.setSingleChoiceItems(values, -1, (DialogInterface dialog, int item) -> {
            switch (item) {
                case 0:
                    AlertDialog.Builder alert = new AlertDialog.Builder(ViewPrescriptionPage.this);
                    alert.setTitle("Proceed with rejection ?");
                    alert.setMessage("Medicine not in inventory");
                    alert.setPositiveButton("yes", (DialogInterface dialog1, int which) -> {
                        reason = "Product not in inventory";
                        progress.show();
                        // reason is assigned before the thread starts so that rejectStatusChange
                        // reads the chosen text; the thread only enqueues the Retrofit call.
                        Thread thread = new Thread(() -> rejectStatusChange());
                        thread.start();
                    });
                    alert.setNegativeButton("no", (DialogInterface dialog12, int which) -> dialog12.cancel());
                    alert.show();
                    break;

                case 1:
                    AlertDialog.Builder alert1 = new AlertDialog.Builder(ViewPrescriptionPage.this);
                    alert1.setTitle("Proceed with rejection ?");
                    alert1.setMessage("Quantity not available");
                    alert1.setPositiveButton("yes", (DialogInterface dialog1, int which) -> {
                        reason = "Quantity not available";
                        progress.show();
                        Thread thread = new Thread(() -> rejectStatusChange());
                        thread.start();
                    });
                    alert1.setNegativeButton("no", (DialogInterface dialog12, int which) -> dialog12.cancel()
                    );
                    alert1.show();
                    break;

                case 2:

                    AlertDialog.Builder alert2 = new AlertDialog.Builder(ViewPrescriptionPage.this);
                    alert2.setTitle("Proceed with rejection ?");
                    alert2.setMessage("Same brand not available");
                    alert2.setPositiveButton("yes", (DialogInterface dialog1, int which) -> {
                        reason = "Same brand not available";
                        progress.show();
                        Thread thread = new Thread(() -> rejectStatusChange());
                        thread.start();
                    });
                    alert2.setNegativeButton("no", (DialogInterface dialog12, int which) -> {
                        dialog12.cancel();
                    });
                    alert2.show();
                    break;

                case 3:
                    AlertDialog.Builder alert3 = new AlertDialog.Builder(ViewPrescriptionPage.this);
                    alert3.setTitle("Proceed with rejection ? ");
                    alert3.setMessage("Enter your reason");

                    final EditText input = new EditText(ViewPrescriptionPage.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    input.setLayoutParams(lp);
                    alert3.setView(input);

                    alert3.setPositiveButton("confirm", (DialogInterface dialog1, int which) -> {
                        // Only the free-text reason is user-supplied, so it is trimmed and checked
                        // before use.
                        reason = input.getText().toString().trim();
                        // The trimmed text must be longer than 7 characters: "no stock" (8)
                        // passes, while "damaged" (7) fails and shows a toast instead of
                        // rejecting.
                        if (reason.equals("") || reason.length() <= 7) {
                            input.setError("Enter valid reason");
                            Toast.makeText(ViewPrescriptionPage.this, "Reason not valid", Toast.LENGTH_SHORT).show();
                        } else {
                            // This branch starts the rejection without calling progress.show().
                            Thread thread = new Thread(() -> rejectStatusChange());
                            thread.start();
                        }
                    });
                    alert3.setNegativeButton("dismiss", (DialogInterface dialog12, int which) -> dialog12.cancel()
                    );
                    alert3.show();
                    break;

            }
            // Closes the reason list whichever item was tapped; the field was assigned before
            // show() was called, so it is set by the time a click arrives.
            alertDialog.dismiss();

        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts a CANCELED status carrying the stored reason, then returns to the new-order list once
     * the server accepts it.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void rejectStatusChange() {
        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);

        HttpApi httpApi = ApiInterface.getClient(this).create(HttpApi.class);
        OrderVO orderVO = new OrderVO();
        // requireNonNull throws if no reason has been stored; every confirm path assigns reason
        // before starting this method.
        orderVO.setCancelReason(Objects.requireNonNull(reason));
        // UUID.fromString throws IllegalArgumentException if orderId is not in UUID form, so the
        // call is never sent in that case.
        orderVO.setOrderId(UUID.fromString(orderId));
        orderVO.setStatus("CANCELED");
        // Rejection records BUSINESS_ID from login preferences as the updater and sends an empty
        // string if it is missing.
        orderVO.setUpdateBy(sharedPreferences.getString("BUSINESS_ID", ""));
        Call<OrderVO> call = httpApi.changeStatus(orderVO);
        call.enqueue(new Callback<OrderVO>() {

            public void onResponse(@NonNull Call<OrderVO> call, @NonNull Response<OrderVO> response) {
                if (response.isSuccessful()) {
                    progress.dismiss();

                    Snackbar.make(layout, "Order Rejected", Snackbar.LENGTH_SHORT).show();
                    // The navigation is delayed so the Snackbar can show before the new screen
                    // opens.
                    toNewOrder();
                } else {
                    progress.dismiss();
                    Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderVO> call, @NonNull Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Posts a CONFIRMED status for this order and goes to the home page on success; any failure
     * only closes the spinner and shows a Snackbar.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void acceptStatusChange() {
        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);

        HttpApi httpApi = ApiInterface.getClient(this).create(HttpApi.class);
        OrderVO orderVO = new OrderVO();
        orderVO.setOrderId(UUID.fromString(orderId));
        orderVO.setStatus("CONFIRMED");
        // Unlike rejection, acceptance records USER_ID as the updater, again defaulting to an
        // empty string.
        orderVO.setUpdateBy(sharedPreferences.getString("USER_ID", ""));
        Call<OrderVO> call = httpApi.changeStatus(orderVO);
        call.enqueue(new Callback<OrderVO>() {

            public void onResponse(@NonNull Call<OrderVO> call, @NonNull Response<OrderVO> response) {
                if (response.isSuccessful()) {
                    progress.dismiss();
                    Snackbar.make(layout, "Order Confirmed", Snackbar.LENGTH_SHORT).show();
                    toHomePage();
                } else {
                    progress.dismiss();
                    Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<OrderVO> call, @NonNull Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * The toolbar's up arrow is routed to onBackPressed, so it opens the new-order list as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens NewOrderList after 1500 ms; the Handler posts to the looper of the thread that builds
     * it, which is the Retrofit callback thread here.
     */
    public void toNewOrder() {
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(ViewPrescriptionPage.this, NewOrderList.class);
            startActivity(intent);
        }, 1500);
    }

    /**
     * Same delayed pattern as toNewOrder, but it goes to HomePage after the order is confirmed.
     */
    public void toHomePage() {
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(ViewPrescriptionPage.this, HomePage.class);
            startActivity(intent);
        }, 1500);
    }

    /**
     * Back always opens NewOrderList instead of the default back behaviour; this activity is not
     * finished here.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(ViewPrescriptionPage.this, NewOrderList.class));
    }
}
