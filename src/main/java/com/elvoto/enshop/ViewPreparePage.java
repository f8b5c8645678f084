/*
 * Shows one order to a shop user who is preparing it, and lets them either reject it with a reason
 * or attach a photographed bill with an amount and mark it dispatched. onCreate reads the order id
 * from the intent, then fetches the order details, which chains into a fetch of the delivery
 * address, and it also starts a download of the order image; one shared progress dialog covers
 * these calls and is dismissed in their callbacks. The invoice path runs from the add-invoice
 * button through a permission check, the camera, onActivityResult and compression, which leaves
 * the compressed file in selectedFilePath. Move-to-dispatch uploads that file and posts the
 * DISPATCHED status only after the upload succeeds. Rejection stores the chosen reason in a field
 * and posts CANCELED, and both outcomes leave the screen after 1.5 seconds.
 */
package com.elvoto.enshop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvoto.enshop.compressor.FileUtil;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.Constants;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.CameraUtils;
import com.elvoto.enshop.utils.DateFormatter;
import com.elvoto.enshop.utils.ImagePopUp;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.type.UserType;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.makeramen.roundedimageview.RoundedImageView;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen state lives in fields shared by the click listeners, the network callbacks and the camera
 * result, so the order in which they fire decides what each one sees.
 */
public class ViewPreparePage extends AppCompatActivity{

    /**
     * Set by the reject dialogs just before rejectStatusChange runs; that method requires it to be
     * non-null.
     */
    private String reason;
    /**
     * Holds the reason picker so its own item listener can dismiss it after opening the follow-up
     * confirmation dialog.
     */
    private AlertDialog alertDialog;
    /**
     * Comes from the "ORDER_ID" extra and is reused as the image name to download, the upload file
     * name, and the UUID sent with each status change.
     */
    private String orderIdString;
    private TextView orderIdTv, date, instruction, address, buyerName, mobileNo;
    private RoundedImageView viewPrescription;
    /**
     * Screen position of the prescription image, filled in onWindowFocusChanged and handed to
     * ImagePopUp for both the order image and the bill image.
     */
    private Point p;
    private ProgressDialog progress;
    /**
     * orderImage is set from the download response; billImageBitmap is set only after a captured
     * photo has been compressed.
     */
    private Bitmap orderImage, billImageBitmap;
    private EditText amount;
    private Button addInvoiceButton;
    private LinearLayout layout, orderImageLayout;
    private Drawable topDrawable;
    /**
     * Null means no invoice yet. It gets the camera output path before capture, the compressed
     * file after compression, and null again on a cancelled capture; the add-invoice and dispatch
     * buttons both branch on it.
     */
    private File selectedFilePath = null;
    /**
     * Filled from the address response and used to build the tel: URI for the call button.
     */
    String mobileNoStr;

    /*Reject reasons array*/
    private CharSequence[] values = {"Product not in inventory","Quantity not available","Same brand not available", "Other reasons"};

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_prepare_order_info);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Must run before progress.show, because findView is where the progress dialog is created.
        findView();
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Falls back to an empty string when the extra is missing.
            orderIdString = bundle.getString("ORDER_ID","");
        }
        progress.show();
        // The order lookup and the image download are both enqueued here and complete in either
        // order; the address lookup is started only from the order callback.
        getOrderInfo(orderIdString);
        downloadOrderImage(orderIdString);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getOrderInfo(String orderId){
        HttpApi apiService =
                ApiInterface.getClient(this).create(HttpApi.class);
        Call<OrderVO> call = apiService.getOrderInfo(orderId);
        call.enqueue(new Callback<OrderVO>() {
            @Override
            public void onResponse(Call<OrderVO> call, Response<OrderVO> response) {
                if (response.isSuccessful()) {
                    final OrderVO orderVO = response.body();
                    if(orderVO != null) {
                        LinearLayout instructionLayout = findViewById(R.id.instruction_layout);
                        // Both a null and an empty instruction hide the whole instruction row
                        // rather than show a blank label.
                        if(orderVO.getAdditionalinstruction() == null || orderVO.getAdditionalinstruction().equals("")){
                            instructionLayout.setVisibility(View.GONE);
                        }else {
                            instructionLayout.setVisibility(View.VISIBLE);
                            instruction.setText(orderVO.getAdditionalinstruction());
                        }
                        orderIdTv.setText(String.valueOf(orderVO.getOrderNumber()));
                        DateFormatter dateFormatter = new DateFormatter();
                        // The created date is turned into a string and reformatted by
                        // DateFormatter into a pattern such as "Mar 05, 2021".
                        date.setText(dateFormatter.formatDateFromString(String.valueOf(orderVO.getCreatedDate()), "MMM dd, yyyy"));
                    // The address fetch depends on this response for its id, and it is that fetch
                    // which dismisses the progress dialog on success.
                    getAddressInfo(orderVO.getAddressId().toString());
                    }else {
                        // A successful response with an empty body is reported the same way as a
                        // network failure.
                        Snackbar.make(layout,"Please check your data connection", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderVO> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout,"Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        int[] location = new int[2];
        ImageView v = findViewById(R.id.prescription);
        v.getLocationOnScreen(location);
        // Screen position of the prescription image, used to place the image popup
        p = new Point();
        p.x = location[0];
        p.y = location[1];
    }

    //Download order image
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void downloadOrderImage(String imageName){
        progress.show();
        HttpApi apiService =
                ApiInterface.getClient(this).create(HttpApi.class);
        Call<ResponseBody> call = apiService.downloadOrderImage("order", imageName);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    progress.dismiss();
                    // Decodes the response stream straight into a bitmap, which is kept for the
                    // full-size popup.
                    orderImage = BitmapFactory.decodeStream(response.body().byteStream());
                    viewPrescription.setImageBitmap(orderImage);
                }else {
                    progress.dismiss();
                    // A non-successful response means there is no image to show, so the whole
                    // image section is hidden.
                    orderImageLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout,"Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    /*find all views*/
    private void findView(){
        progress = new ProgressDialog(this);
        progress.setMessage("Loading");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable, so the user cannot dismiss the spinner while a request is still pending.
        progress.setCancelable(false);
        orderImageLayout = findViewById(R.id.order_image_view);
        // Used after a successful capture as the icon drawn above the add-invoice button text.
        topDrawable = getResources().getDrawable(R.drawable.ic_receipt);
        Button reject = findViewById(R.id.prepare_page_reject),
                moveToDispatch = findViewById(R.id.move_to_dispatch);
        addInvoiceButton = findViewById(R.id.add_invoice_button);
        viewPrescription = findViewById(R.id.prescription);
        orderIdTv = findViewById(R.id.order_id);
        date = findViewById(R.id.date);
        instruction = findViewById(R.id.instruction);
        address = findViewById(R.id.address);
        amount = findViewById(R.id.amount);
        layout = findViewById(R.id.view_prepare_order_layout);
        buyerName = findViewById(R.id.buyer_name);
        mobileNo = findViewById(R.id.mobile_number);
        Button callButton = findViewById(R.id.call_button);

        /*Display Prescription order in popup*/
        viewPrescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ImagePopUp(p,orderImage,layout,ViewPreparePage.this).showPopupForOrderImage();
            }
        });

        /*Show reject alert*/
        reject.setOnClickListener(v -> CreateAlertDialogWithRadioButtonGroup());

        addInvoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button has two modes: with no invoice it opens the camera flow, and
                // once a photo exists it previews the compressed bill.
                if(selectedFilePath == null){
                    if (!CameraUtils.isDeviceSupportCamera(ViewPreparePage.this)) {
                        Toast.makeText(getApplicationContext(),
                                "Your device doesn't support camera",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Request code 1 is the only code that leads on to takePhoto after the
                        // permissions are granted.
                        requestPermission(1);
                    }
                }else {
                    new ImagePopUp(p,billImageBitmap,layout,ViewPreparePage.this).showPopupForOrderImage();
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewPreparePage.this);
                builder.setMessage("Are you sure want to call?");
                builder.setPositiveButton("CONFIRM",(dialog, which) -> {
                   final Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + mobileNoStr));
                    // If the call permission is missing, the intent is passed along so the
                    // permission callback can start the call once it is granted.
                    if (ActivityCompat.checkSelfPermission(ViewPreparePage.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        requestCallPermission(Constants.CALL_REQUEST_CODE,callIntent);
                    }else {
                        startActivity(callIntent);
                    }
                });
                builder.setNegativeButton("DISMISS",(dialog, which) -> dialog.cancel());
                builder.show();
            }
        });


        /*Upload bill image*/
        moveToDispatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field or a negative number is rejected, while zero passes; for example
                // "0" goes through and "-5" shows the snackbar.
                if(amount.getText().toString().isEmpty() || Integer.parseInt(amount.getText().toString()) < 0){
                    Snackbar.make(layout,"Enter a valid amount",Snackbar.LENGTH_SHORT).show();
                }else {
                    // An amount alone is not enough; a captured invoice file is needed before
                    // anything is uploaded.
                    if(selectedFilePath == null){
                        Snackbar.make(layout,"Please attach an invoice",Snackbar.LENGTH_SHORT).show();
                    }else {
                        progress.show();
                        // The order id is used as the upload's file name; the dispatch status is
                        // sent only after this upload succeeds.
                        uploadBillImage(orderIdString, selectedFilePath);
                    }
                }
            }
        });
    }

    /*Call permissions*/
    final void requestCallPermission(int code, Intent intent) {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CALL_PHONE,Manifest.permission.CALL_PHONE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            startActivity(intent);
                        } else if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionsAlert();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt without showing a custom
                        // explanation first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Offers a shortcut to the app settings screen; CANCEL simply closes the dialog.
     */
    private void showPermissionsAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Permissions required")
                .setMessage("Give permission to make call")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CameraUtils.openSettings(ViewPreparePage.this);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getAddressInfo(String addressId){
        HttpApi apiService =
                ApiInterface.getClient(this).create(HttpApi.class);
        Call<UserAddressVO> call = apiService.getDeliveryAddress(addressId);
        call.enqueue(new Callback<UserAddressVO>() {
            @Override
            public void onResponse(Call<UserAddressVO> call, Response<UserAddressVO> response) {
                if (response.isSuccessful()) {
                    final UserAddressVO addressVO = response.body();
                    if(addressVO != null) {
                        buyerName.setText(addressVO.getBuyerName());
                        mobileNo.setText(addressVO.getContactNumber());
                        // Kept apart from the TextView so the call button can build its tel: URI
                        // from it.
                        mobileNoStr = addressVO.getContactNumber();
                        // Builds four lines; door "A", street "B", area "C", city "D", state "E",
                        // landmark "F" and pin "G" give "A, B," then "C, D," then "E." and
                        // "Landmark: F" and "Pin code: G.".
                        String addressString = addressVO.getDoorNumber() + ", " +
                                addressVO.getStreetName() + ",\n" +
                                addressVO.getArea() + ", " +
                                addressVO.getCity() + ",\n" +
                                addressVO.getState() + ".\nLandmark: " +
                                addressVO.getLandmark() + "\nPin code: " +
                                addressVO.getPinCode() + ".";
                        address.setText(addressString);
                    }
                    // Dismissed on any successful response, even when the body is null.
                    progress.dismiss();
                }
            }

            @Override
            public void onFailure(Call<UserAddressVO> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout,"Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void uploadBillImage(String fileName, File sourceFile){
        HttpApi apiService =
                ApiInterface.getClient(this).create(HttpApi.class);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), sourceFile);
        // A plain text part that carries the same "uploadFileRequest" label used as the file
        // part's field name.
        RequestBody description = RequestBody.create(MediaType.parse("multipart/form-data"), "uploadFileRequest");
        // The file part keeps the compressed file's own name on disk; the server-side name is
        // passed separately as fileName.
        MultipartBody.Part body = MultipartBody.Part.createFormData("uploadFileRequest", sourceFile.getName(), requestFile);
        Call<ResponseBody> call = apiService.uploadBillImage(body, description,"bill",fileName);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The spinner stays visible here; successStatusChange dismisses it when the
                    // status call finishes.
                    successStatusChange();
                }else {
                    progress.dismiss();
                    Snackbar.make(layout,"Please check your data connection", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout,"Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }


    @RequiresApi(api = Build.VERSION_CODES.N)
    public void CreateAlertDialogWithRadioButtonGroup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ViewPreparePage.this);
        builder.setTitle("Select reject reason ");
        // -1 means no item is pre-selected, so every tap is a fresh choice handled by the switch
        // below.
        builder.setSingleChoiceItems(values, -1, (dialog, item) -> {
            switch (item) {
                case 0:
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ViewPreparePage.this);
                    builder1.setTitle("Reject");
                    builder1.setMessage("Are you sure product not in inventory?");
                    builder1.setPositiveButton("yes", (dialog1, which) -> {
                        // The reason is stored in the field before the status change starts,
                        // because rejectStatusChange reads it from there.
                        reason = "Product not in inventory";
                        new Thread(this::rejectStatusChange).start(); //Reject
                    });
                    builder1.setNegativeButton("no", (dialog12, which) -> dialog12.cancel());
                    builder1.show();
                    break;

                case 1:
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(ViewPreparePage.this);
                    builder2.setTitle("Reject");
                    builder2.setMessage("Are you sure quantity not available?");

                    builder2.setPositiveButton("yes", (dialog13, which) -> {
                        reason = "Quantity not available";
                        new Thread(this::rejectStatusChange).start();
                    });
                    builder2.setNegativeButton("no", (dialog14, which) -> dialog14.cancel());
                    builder2.show();
                    break;

                case 2:
                    AlertDialog.Builder builder3 = new AlertDialog.Builder(ViewPreparePage.this);
                    builder3.setTitle("Reject");
                    builder3.setMessage("Are you sure same brand not available?");
                    builder3.setPositiveButton("yes", (dialog15, which) -> {
                        reason = "Same brand not available";
                        new Thread(this::rejectStatusChange).start();
                    });
                    builder3.setNegativeButton("no", (dialog16, which) -> dialog16.cancel());
                    builder3.show();
                    break;

                case 3:
                    AlertDialog.Builder alert = new AlertDialog.Builder(ViewPreparePage.this);
                    alert.setTitle("Reject reason");
                    alert.setMessage("Enter your reason");

                    // Set an EditText view to get user input
                    EditText input = new EditText(ViewPreparePage.this);
                    input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    alert.setView(input);

                    alert.setPositiveButton("CONFIRM", (dialog17, whichButton) -> {
                        String value = input.getText().toString().trim();
                        // The trimmed text must be longer than seven characters; "No stock" (8)
                        // passes, while "closed" (6) shows the toast and leaves the dialog to
                        // close.
                        if(!value.equals("") && value.length() > 7){
                            reason = value;
                            new Thread(this::rejectStatusChange).start();
                        }else {
                            Toast.makeText(ViewPreparePage.this.getApplicationContext(),"Reason not valid",Toast.LENGTH_SHORT).show();
                        }
                    });

                    alert.setNegativeButton("DISMISS", (dialog18, whichButton) -> dialog18.cancel());
                    alert.show();

                    break;

            }
            // The picker closes right after any choice, leaving only the follow-up dialog on
            // screen.
            alertDialog.dismiss();
        });
        // Assigned before show, so the item listener above has a dialog to dismiss when the user
        // taps.
        alertDialog = builder.create();
        alertDialog.show();
    }

    /*Go to list again after 1.5 sec*/
    public void toPrepareList(){
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(ViewPreparePage.this,PrepareOrderList.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    /**
     * Same delayed hand-off as toPrepareList, but used after a dispatch and leading to the home
     * screen.
     */
    public void toHomepage(){
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(ViewPreparePage.this,HomePage.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    /*Menu click*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // String.valueOf turns a null path into the text "null" instead of leaving the key empty.
        outState.putString("image_path", String.valueOf(selectedFilePath));
    }

    /*Rejection*/
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void rejectStatusChange(){
        HttpApi apiService =
                ApiInterface.getClient(this).create(HttpApi.class);
        OrderVO vo = new OrderVO();
        // Throws if no reason was set before this runs.
        vo.setCancelReason(Objects.requireNonNull(reason));
        // The order id has to be a valid UUID string; for example the empty default from onCreate
        // would make fromString throw.
        vo.setOrderId(UUID.fromString(orderIdString));
        vo.setStatus("CANCELED");
        // The updater is recorded as the SHOP user type's name, while a dispatch records the
        // logged-in USER_ID instead.
        vo.setUpdateBy(String.valueOf(UserType.SHOP));
        Call<OrderVO> call = apiService.changeStatus(vo);
        call.enqueue(new Callback<OrderVO>() {
            @Override
            public void onResponse(Call<OrderVO> call, Response<OrderVO> response) {
                // A non-successful response shows nothing, and the screen stays open.
                if (response.isSuccessful()) {
                    Snackbar.make(layout,"Order Rejected",Snackbar.LENGTH_SHORT).show();
                    toPrepareList();
                }
            }

            @Override
            public void onFailure(Call<OrderVO> call, Throwable t) {
                Snackbar.make(layout,"Please check your data connection", Snackbar.LENGTH_SHORT).show();

            }
        });
    }

    /*Status change*/
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void successStatusChange(){
        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        String amountText = amount.getText().toString();
        HttpApi apiService =
                ApiInterface.getClient(this).create(HttpApi.class);
        OrderVO vo = new OrderVO();
        vo.setOrderId(UUID.fromString(orderIdString));
        // The text already passed the integer check in the dispatch listener; for example "250"
        // becomes 250.0.
        vo.setBilledAmount(Double.valueOf(amountText));
        vo.setStatus("DISPATCHED");
        // Takes the logged-in user id from the "LoginPrefs" preferences, or an empty string if it
        // is absent.
        vo.setUpdateBy(sharedPreferences.getString("USER_ID",""));
        Call<OrderVO> call = apiService.changeStatus(vo);
        call.enqueue(new Callback<OrderVO>() {
            @Override
            public void onResponse(Call<OrderVO> call, Response<OrderVO> response) {
                if (response.isSuccessful()) {
                    progress.dismiss();
                    Snackbar.make(layout,"Order Dispatched",Snackbar.LENGTH_SHORT).show();
                    toHomepage();
                }else {
                    progress.dismiss();
                    Snackbar.make(layout,"Please check your data connection", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<OrderVO> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout,"Please check your data connection", Snackbar.LENGTH_SHORT).show();

            }
        });
    }

    //Request permission
    private void requestPermission(final int requestCode){
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            if (requestCode == 1) {
                                takePhoto();
                            }
                        } else if (report.isAnyPermissionPermanentlyDenied()) {
                            // A denial that is not permanent ends the flow silently, so the user
                            // can tap the button again to be asked once more.
                            showCameraPermissionsAlert();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    //permission is denied alert
    private void showCameraPermissionsAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Permissions required!")
                .setMessage("Camera needs few permissions to work properly. Grant them in settings.")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CameraUtils.openSettings(ViewPreparePage.this);
                    }
                })
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    //Camera Functions
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Opens the camera only if some installed app can handle an image-capture intent;
        // otherwise nothing happens.
        Boolean canRun = intent.resolveActivity(getApplicationContext().getPackageManager()) != null;
        if(canRun){
            // Older devices write to a fixed temp.jpg in external storage under request code 188;
            // newer ones get a file from CameraUtils under request code 1.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                        Environment.getExternalStorageDirectory(), "temp.jpg")));
                startActivityForResult(intent, 188);
            }else {
                File file = CameraUtils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE);
                if (file != null) {
                    // The path is stored before the camera opens, so onActivityResult knows where
                    // the photo went. Once a photo is taken, the add-invoice button shows the bill
                    // instead of opening the camera.
                    selectedFilePath = new File(file.getAbsolutePath());
                }
                // The camera app writes its full-size photo to this URI, so the result intent does
                // not need to carry the image.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, CameraUtils.getOutputMediaFileUri(getApplicationContext(), file));
                startActivityForResult(intent, 1);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed captures leave the button untouched and forget the path taken for
        // the photo, so the camera can be opened again. On success the label changes before
        // compression finishes.
        if (resultCode == Activity.RESULT_OK) {
            addInvoiceButton.setText(R.string.view_invoice);
            addInvoiceButton.setCompoundDrawablesWithIntrinsicBounds( null, topDrawable, null, null);
            File photo = null;
                // Request code 188 comes from the older-device branch of takePhoto, which saved
                // the photo as temp.jpg.
                if (requestCode == 188) {
                    File f = new File(Environment.getExternalStorageDirectory()
                            .toString());
                    // Searches the storage root for temp.jpg; if none is found, f is still the
                    // directory itself when it is assigned to photo.
                    for (File temp : f.listFiles()) {
                        if (temp.getName().equals("temp.jpg")) {
                            f = temp;
                            break;
                        }
                    }
                    photo = f;
                } else {
                    // Adds the new photo to the gallery index. FileUtil.from then yields the File
                    // to compress. If it throws, photo stays null and only a log line
                    // records it.
                    CameraUtils.refreshGallery(this, String.valueOf(selectedFilePath));
                    try {
                        photo = FileUtil.from(this, Uri.fromFile(selectedFilePath));
                    }catch (IOException | RuntimeException e){
                        Log.d("CameraOnActivityResult", "onActivityResult: "+e);
                    }
                }
                // Runs on both branches, including when the lookup above left photo null.
                compressSelectedImage(photo);
        } else {
            selectedFilePath = null;
        }
    }

    /**
     * Converting file length to file size
     */
    public String getReadableFileSize(long size) {
        // Zero or negative sizes return "0" without a unit, which also keeps log10 from being
        // called on them.
        if (size <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The cast truncates toward zero, so 1023 bytes gives group 0 and prints as "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }


    @SuppressLint("CheckResult")
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void compressSelectedImage(File photo) {

        // Compress image using RxJava in background thread
        new Compressor(this)
                .compressToFileAsFlowable(photo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        // Replaces the camera path with the compressed file, so a later upload
                        // sends the smaller copy.
                        selectedFilePath = file;
                        Log.d("IMAGE_SIZE", "accept: " + getReadableFileSize(file.length()));

                            // Decoded here so the add-invoice button can preview the bill through
                            // ImagePopUp.
                            billImageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors are only logged; selectedFilePath keeps the uncompressed camera
                        // path and billImageBitmap stays unset.
                        Log.d("ViewPreparePage", "accept: "+throwable);
                    }
                });

    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this,PrepareOrderList.class);
        startActivity(intent);
        finish();
    }
}
