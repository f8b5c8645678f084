/*
 * Lets a shop attach a photographed invoice and a bill amount, then places a dispatched order and
 * uploads the image against it. Tapping the image requests camera and storage permissions and
 * launches the camera into a file whose path is kept in selectedFilePath. onActivityResult passes
 * the photo to compressSelectedImage, which swaps that path for the compressed copy and shows it.
 * Placing the order needs that path and both fields; placeOrder then posts the order with ids from
 * the LoginPrefs preferences, uploadBillImage sends the image with the returned order id, and
 * orderSuccess opens the confirmation screen.
 */
package com.elvoto.enshop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.RequiresApi;

import com.elvoto.enshop.compressor.FileUtil;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.Constants;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.CameraUtils;
import com.prisazo.model.InventoryOrderVO;
import com.prisazo.model.OrderVO;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.makeramen.roundedimageview.RoundedImageView;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class CreateExternalNewOrder extends AppCompatActivity {
    private RoundedImageView billImage;
    private ProgressDialog progressDialog;
    private TextInputLayout ordeDetailsLayout, billAmountLayoutLayout;
    private TextInputEditText orderdetailsEditText, billAmountEditetxt;
    private Button placeOrder;
    private LinearLayout layout;
    private ScrollView scrollView;
    /**
     * Path of the invoice image. It is set to the camera's target file before capture on Lollipop
     * and later, replaced by the compressed file once compression succeeds, and cleared when a
     * capture is cancelled. Both the place-order check and the upload read it.
     */
    private File selectedFilePath = null;
    private Bitmap billImageBitmap;
    /**
     * Order number from the create-order response, held so orderSuccess can pass it on after the
     * separate upload call finishes.
     */
    private String orderNumber;
    /**
     * Caller's INTENT_CODE extra. It stays 0 when the activity starts without extras, because
     * Bundle.getInt also yields 0 for a missing key, and 0 sends back navigation to the new
     * customer screen.
     */
    private int intentCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_create_external_new_order);
        findView();
        Bundle  extras = getIntent().getExtras();
        if (extras != null) {
            intentCode = extras.getInt("INTENT_CODE");
            Log.d("verymuch_intet", "onCreate:" + intentCode);
        }
    }
    private void findView() {
        // The spinner is not cancelable, so the user cannot close it while the order and upload
        // calls run; the request callbacks dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        billImage = findViewById(R.id.bill_image_view);
        layout = findViewById(R.id.layout);
        scrollView = findViewById(R.id.scrollview);
        ordeDetailsLayout = findViewById(R.id.order_details_text_layout);
        orderdetailsEditText = findViewById(R.id.order_details);
        billAmountLayoutLayout = findViewById(R.id.bill_amount_layout);
        billAmountEditetxt = findViewById(R.id.bill_amount);
        placeOrder = findViewById(R.id.place_order);
        placeOrder.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void onClick(View view) {
                // selectedFilePath is set when a capture starts on Lollipop and later, or when
                // compression finishes, and is cleared when a capture is cancelled, so this blocks
                // orders with no invoice image.
                if (selectedFilePath == null) {
                    Snackbar.make(layout, "Please attach an invoice", Snackbar.LENGTH_SHORT).show();
                } else {
                    validateData();
                }
            }
        });
        billImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermission(1);
            }
        });
    }
    /*Take Image (Camera)*/
    private void requestPermission(final int type) {
        // Dexter checks camera and storage permissions together. Type 1 opens the camera only when
        // both are granted, a permanent denial shows the settings prompt, and any other denial
        // does nothing.
        Dexter.withActivity(CreateExternalNewOrder.this)
                .withPermissions(Manifest.permission.CAMERA, WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            if (type == 1) {
                                takePhoto();
                            }
                        } else if (report.isAnyPermissionPermanentlyDenied()) {
                            showCameraPermissionsAlert();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system permission dialog without showing any
                        // rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Offers a shortcut to the app's settings, where permanently denied permissions can be granted
     * again; Dismiss only closes the dialog.
     */
    private void showCameraPermissionsAlert() {
        new AlertDialog.Builder(CreateExternalNewOrder.this)
                .setTitle("Permissions required!")
                .setMessage("Camera needs few permissions to work properly. Grant them in settings.")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CameraUtils.openSettings(CreateExternalNewOrder.this);
                    }
                })
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                })
                .show();
    }
    /**
     * Does nothing when no app can handle the capture intent.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            // Before Lollipop, the camera writes to a fixed temp.jpg at the external storage root
            // and returns with request code 188. From Lollipop on, it writes to a file from
            // CameraUtils whose path is recorded first so onActivityResult can find the photo, and
            // it returns with code 1.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File (Environment.getExternalStorageDirectory(), "temp.jpg")));
                startActivityForResult(takePictureIntent, 188);
            } else {
                File file = CameraUtils.getOutputMediaFile(Constants.MEDIA_TYPE_IMAGE);
                if (file != null) {
                    selectedFilePath = new File(file.getAbsolutePath());
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        CameraUtils.getOutputMediaFileUri(getApplicationContext(), file));
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }
    @android.support.annotation.RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            File photo = null;
            if (requestCode == 188) {
                File f = new File(Environment.getExternalStorageDirectory().toString());
                // Falls back to the storage directory itself when temp.jpg is not found
                photo = f;
                // Scans the storage root for the temp.jpg the camera was told to write.
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        photo = temp;
                        break;
                    }
                }
            } else {
                // For every other request code, the photo is read back from selectedFilePath,
                // which takePhoto set before launching the camera; a failure is only logged and
                // leaves photo null.
                CameraUtils.refreshGallery(this, String.valueOf(selectedFilePath));
                try {
                    photo = FileUtil.from(this, Uri.fromFile(selectedFilePath));
                } catch (IOException | RuntimeException e) {
                    Log.d("CameraOnActivityResult", "onActivityResult: " + e);
                }
            }
            // A photo that could not be resolved restarts the camera instead of giving up.
            if (photo != null) {
                compressSelectedImage(photo);
            } else {
                takePhoto();
            }
        } else {
            // A cancelled capture forgets the path taken for the photo, so no invoice is attached.
            selectedFilePath = null;
        }
    }
    /**
     * Picks the largest 1024-based unit not above the size. For 1536 bytes,
     * log10(1536)/log10(1024) is about 1.06, so digitGroups is 1 and the result is "1.5 KB"; zero
     * or negative sizes give "0".
     */
    public String getReadableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    @SuppressLint("CheckResult")
    @android.support.annotation.RequiresApi(api = Build.VERSION_CODES.N)
    private void compressSelectedImage(File photo) {
        // Compression runs on an IO thread and the result arrives on the main thread, where the
        // views can be updated. On success, selectedFilePath points to the compressed file, so
        // that smaller file is what uploadBillImage sends; an error is only logged and keeps the
        // uncompressed path.
        new Compressor(this).compressToFileAsFlowable(photo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                            selectedFilePath = file;
                            Log.d("IMAGE_SIZE", "accept: " + getReadableFileSize(file.length()));
                            billImageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            billImage.setImageBitmap(billImageBitmap);
                        }, throwable -> Log.d("ViewPreparePage", "accept: " + throwable)
                );
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void validateData() {
        // Both checks run before deciding, so every empty field shows its error at once, and the
        // handler clears the errors 1500 ms later whether or not the data was valid. When both
        // fail, the bill amount layout ends with focus because it requests it last.
        final Handler handler = new Handler();
        Boolean valid = true;
        // Whitespace-only details count as empty.
        if (StringUtils.isBlank(orderdetailsEditText.getText())) {
            valid = false;
            ordeDetailsLayout.setError("Enter order details");
            ordeDetailsLayout.requestFocus();
        }
        // Text that Double.valueOf cannot read, such as a lone ".", counts as no amount.
        if (Double.isNaN(NumberUtils.toDouble(billAmountEditetxt.getText().toString(), Double.NaN))) {
            valid = false;
            billAmountLayoutLayout.setError("Enter bill total amount");
            billAmountLayoutLayout.requestFocus();
        }
        handler.postDelayed(() -> {
            ordeDetailsLayout.setErrorEnabled(false);
            billAmountLayoutLayout.setErrorEnabled(false);
        }, 1500);
        if (valid) {
            // The button stays unclickable until the order request fails, and the spinner blocks
            // further input meanwhile.
            progressDialog.show();
            placeOrder.setClickable(false);
            placeOrder();
        }
    }
    @android.support.annotation.RequiresApi(api = Build.VERSION_CODES.O)
    private void placeOrder() {
        // The business, customer and address ids come from the LoginPrefs preferences written by
        // earlier screens, such as CUSTOMER_USER_ID stored by CreateExternalUser. Each must hold
        // UUID text for UUID.fromString.
        SharedPreferences sharedPreferences =getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        OrderVO order = new OrderVO();
        order.setBusinessId(UUID.fromString(sharedPreferences.getString("BUSINESS_ID", null)));
        order.setOrderType("PRESCRIPTION");
        order.setBuyerId(UUID.fromString(sharedPreferences.getString("CUSTOMER_USER_ID", null)));
        order.setAddressId(UUID.fromString(sharedPreferences.getString("CUSTOMER_ADDRESS_ID", null)));
        // One timestamp serves as both the created and the updated date.
        Date date = new Date();
        order.setCreatedDate(date);
        order.setAdditionalinstruction(Objects.requireNonNull(orderdetailsEditText.getText()).toString());
        // validateData lets through only bill amount text that Double.valueOf can parse, such as
        // "250" or "99.5".
        order.setBilledAmount(Double.valueOf(billAmountEditetxt.getText().toString()));
        order.setUpdateDate(date);
        order.setCreatedBy("SHOP");
        order.setUpdateBy("SHOP");
        order.setStatus("DISPATCHED");
        // The order travels wrapped in an InventoryOrderVO, the body type createOrder takes.
        InventoryOrderVO inventoryOrderVO = new InventoryOrderVO();
        inventoryOrderVO.setOrderVO(order);
        HttpApi request = ApiInterface.getClient(this).create(HttpApi.class);
        Call<OrderVO> call = request.createOrder(inventoryOrderVO);
        call.enqueue(new Callback<OrderVO>() {
            @Override
            public void onResponse(Call<OrderVO> call, Response<OrderVO> response) {
                // A successful reply carries the new order's id and number: the id keys the image
                // upload, and the number is kept for the success screen.
                if (response.isSuccessful()) {
                    OrderVO orderVO = response.body();
                    if (!StringUtils.isBlank(orderVO.getOrderId().toString())) {
                        orderNumber = orderVO.getOrderNumber();
                        uploadBillImage(String.valueOf(orderVO.getOrderId()), selectedFilePath);
                    }
                } else {
                    // Failed replies re-enable the button so the user can try again.
                    placeOrder.setClickable(true);
                    progressDialog.dismiss();
                    Snackbar.make(scrollView, "Failed", Snackbar.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<OrderVO> call, Throwable t) {
                placeOrder.setClickable(true);
                progressDialog.dismiss();
                Snackbar.make(scrollView, "Something went wrong!", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    @android.support.annotation.RequiresApi(api = Build.VERSION_CODES.N)
    private void uploadBillImage(String orderId, File billImageFile) {
        HttpApi apiInterface = ApiInterface.getClient(this).create(HttpApi.class);
        // The whole image file becomes one multipart part named uploadFileRequest, carrying the
        // file's own name. A plain "uploadFileRequest" text body, "bill" and the order id are
        // passed alongside it.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), billImageFile);
        Call<ResponseBody> call = apiInterface.uploadBillImage(MultipartBody.Part.createFormData(
                "uploadFileRequest", billImageFile.getName(), requestFile),
                RequestBody.create(MediaType.parse("multipart/form-data"), "uploadFileRequest"), "bill", orderId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful upload leads to the confirmation screen; otherwise the spinner
                // closes and an error shows.
                if (response.isSuccessful()) {
                    orderSuccess(orderNumber);
                } else {
                    progressDialog.dismiss();
                    Snackbar.make(layout, "Something went wrong !", Snackbar.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Snackbar.make(layout, "Something went wrong !", Snackbar.LENGTH_SHORT).show();
            }
        });
    }
    @SuppressLint("InflateParams")
    private void orderSuccess(String orderNumber) {
        progressDialog.dismiss();
        Intent intent = new Intent(this, OrderPlacedSuccess.class);
        intent.putExtra("ORDER_ID", orderNumber);
        startActivity(intent);
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
    @Override
    public void onBackPressed() {
        // Codes 1 and 2 both return to the address list. Any other value, including the default 0,
        // returns to the new customer screen, and this screen finishes either way.
        if (intentCode == 1) {
            startActivity(new Intent(this, AddressPage.class));
            finish();
        } else if (intentCode == 2) {
            startActivity(new Intent(this, AddressPage.class));
            finish();
        } else {
            startActivity(new Intent(this, CreateExternalUser.class));
            finish();
        }
    }
}
