/*
 * Lets a shop pick and crop a product image, compress it, and upload it with an InventoryVO
 * received as JSON, then return to ShopManagement. Tapping the image asks for camera and storage
 * permissions through Dexter and opens the picker. onActivityResult handles the picker result,
 * possibly via a runtime read-permission request that resumes in onRequestPermissionsResult, and
 * starts the crop. A second onActivityResult pass copies the crop into productImageFile, and
 * compression then replaces that file off the main thread and shows a preview. Upload needs both
 * productImageFile and inventoryJson; on success the screen waits briefly and opens
 * ShopManagement.
 */
package com.elvoto.enshop.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.elvoto.enshop.R;
import com.elvoto.enshop.ShopManagement;
import com.elvoto.enshop.compressor.FileUtil;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.CameraUtils;
import com.prisazo.model.InventoryVO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadInventoryImage extends AppCompatActivity implements View.OnClickListener {

    private String inventoryJson;
    private InventoryVO inventoryVO;
    private ProgressDialog progress;
    /**
     * Null until a crop is copied in, then replaced by the compressed file once compression
     * finishes; upload uses whatever it holds at click time.
     */
    private File productImageFile = null;
    private ConstraintLayout layout;
    private Button uploadProductBtn;
    /**
     * Holds the picked image URI while the storage permission request is open, so
     * onRequestPermissionsResult can start the crop with it.
     */
    private Uri mCropImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_inventory_image);

        Bundle bundle = getIntent().getExtras();
        layout = findViewById(R.id.upload_inventory_image_layout);
        uploadProductBtn = findViewById(R.id.upload_btn);
        uploadProductBtn.setOnClickListener(this);
        findViewById(R.id.inventory_image_view).setOnClickListener(this);
        progress = new ProgressDialog(this);
        progress.setMessage("Loading");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot close it during upload; only the upload callbacks
        // dismiss it.
        progress.setCancelable(false);

        // PRODUCT_ID holds an InventoryVO as JSON, not a bare id. inventoryJson keeps the raw
        // JSON and serves only as the presence check before upload.
        if(bundle != null) {
            inventoryJson = bundle.getString("PRODUCT_ID");
            Gson gson = new Gson();
            Type type = new TypeToken<InventoryVO>() {
            }.getType();
            inventoryVO = gson.fromJson(inventoryJson, type);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onClick(View v) {
        int clickId = v.getId();

        if (clickId == R.id.inventory_image_view) {
            // Passes type 1 and requestType 1, the only values requestPermission acts on; any
            // other values do nothing.
            requestPermission(1, 1);
        }

        if (clickId == R.id.upload_btn) {
            // Disabled before the check to block repeat taps; it is enabled again when the check
            // fails here or when the upload fails.
            uploadProductBtn.setEnabled(false);
            // productImageFile is set as soon as the crop is copied, so if compression is still
            // running the upload sends the uncompressed copy.
            if (productImageFile != null && inventoryJson != null) {
                progress.show();
                addProductToInventoryImage();
            } else {
                uploadProductBtn.setEnabled(true);
                Snackbar.make(layout, "Select an image", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private void requestPermission(final int type, final int requestType) {
        if (requestType == 1) {
            Dexter.withActivity(this)
                    .withPermissions(Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // The picker opens only when all three permissions are granted.
                            if (report.areAllPermissionsGranted()) {
                                if (type == 1){
                                    takeImageIntent();
                                }
                            }
                            // Permanent denial opens the settings dialog, while an ordinary denial
                            // does nothing.
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                showPermissionsAlert();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                       PermissionToken token) {
                            // Lets the system permission dialog go ahead without showing a custom
                            // rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    private void takeImageIntent() {
        // The chooser's result comes back to onActivityResult with
        // PICK_IMAGE_CHOOSER_REQUEST_CODE.
        CropImage.startPickImageActivity(UploadInventoryImage.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, which matches the single READ_EXTERNAL_STORAGE
        // request with code 0 from onActivityResult. Any other outcome shows the toast and no crop
        // starts.
        if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
        } else {
            Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Activity.requestPermissions exists from API 23, and the lint check for it is suppressed on
     * this method.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == UploadInventoryImage.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // When reading the URI needs a storage permission that has not been granted, the URI
            // is saved and permission is asked for; the crop then starts from
            // onRequestPermissionsResult.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                startCropImageActivity(imageUri);
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is parsed before resultCode is checked; a cancelled crop leaves
            // productImageFile unchanged.
            CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    // Copies the cropped content into a File. If the copy throws, the assignment
                    // is skipped, so any earlier image stays selected and no compression runs.
                    productImageFile = FileUtil.from(this, cropResult.getUri());
                } catch (IOException e) {
                    e.printStackTrace();
                    Snackbar.make(layout, "Image selection failed", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                compressSelectedImage(productImageFile);
            }
        }
    }


    @SuppressLint("CheckResult")
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void compressSelectedImage(File actualImage) {
        // Compression runs on the io scheduler and its result arrives on the main thread, because
        // the success consumer updates a view. An error is only logged, and productImageFile keeps
        // the uncompressed copy.
        new Compressor(this)
                .compressToFileAsFlowable(actualImage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        productImageFile = file;
                        RoundedImageView imageView = findViewById(R.id.inventory_image_view);
                        imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.d("ViewPreparePage", "accept: " + throwable);
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void addProductToInventoryImage() {
        HttpApi httpApi = ApiInterface.getClient(this).create(HttpApi.class);
        // The whole file is the request body, typed as multipart/form-data.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), productImageFile);
        // The form field name uploadFileRequest and the file's own name go into the part's
        // Content-Disposition.
        MultipartBody.Part body = MultipartBody.Part.createFormData("uploadFileRequest", productImageFile.getName(), requestBody);

        // inventoryVO is sent alongside the image part in the form that HttpApi declares.
        httpApi.addProductToInventoryWithImage(body, inventoryVO).enqueue(new Callback<InventoryVO>() {
            @Override
            public void onResponse(@NonNull Call<InventoryVO> call, @NonNull Response<InventoryVO> response) {
                progress.dismiss();
                if (response.isSuccessful()) {
                    // On success the button stays disabled, since the screen is about to navigate
                    // away.
                    successStatusChange();
                } else {
                    uploadProductBtn.setEnabled(true);
                    Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<InventoryVO> call, @NonNull Throwable t) {
                uploadProductBtn.setEnabled(true);
                progress.dismiss();
                Snackbar.make(layout, "Something went wrong", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void successStatusChange() {
        Snackbar.make(layout, "Product added successfully", Snackbar.LENGTH_SHORT).show();
        // The 600 ms pause lets the success snackbar be seen before ShopManagement opens and this
        // screen finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(UploadInventoryImage.this, ShopManagement.class));
                finish();
            }
        }, 600);
    }

    @Override
    public void onBackPressed() {
        // Back always opens ShopManagement and finishes this screen, rather than returning to the
        // previous one.
        startActivity(new Intent(this, ShopManagement.class));
        finish();
    }

    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(10, 10)
                .start(this);
    }

    private void showPermissionsAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Permissions required!")
                .setMessage("App needs few permissions to work properly. Grant them in settings.")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button hands off to CameraUtils.openSettings, and the
                        // negative button just closes the dialog.
                        CameraUtils.openSettings(UploadInventoryImage.this);
                    }
                })
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

}
