/*
 * Collects a new business's name, contact person, mobile number, type and a cropped profile
 * picture, registers the business with the server and then uploads the picture for it. The picture
 * flow runs from a tap on the image, through a Dexter permission check and the cropper's pick and
 * crop activities, to onActivityResult, which stores the result in profileImageFile and starts
 * compressing it. The create button runs validateData, which on success shows the shared progress
 * dialog and calls createBusiness. Its callback saves the returned business id and name in the
 * "LoginPrefs" preferences and hands the id to uploadBusinessProfileImage. Only a successful
 * upload moves the activity on to the address page.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvoto.enshop.compressor.FileUtil;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.CameraUtils;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.type.BusinessType;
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
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also acts as the listener for the business type spinner, so businessType always holds the text
 * of the latest selection.
 */
public class CreateBusiness extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private TextInputLayout businessName;
    private TextInputLayout businessPerson;
    private TextInputLayout businessMobile;
    private TextInputEditText businessNameEditText;
    private TextInputEditText businessPersonEditText;
    private EditText businessMobileEditText;
    private Spinner businessTypeSpinner;
    /**
     * Set from the crop result, then replaced by the compressed copy when compression emits;
     * validateData refuses to submit while it is null, and the upload sends whichever file it
     * holds at that moment.
     */
    private File profileImageFile;
    /**
     * Holds a picked image uri while READ_EXTERNAL_STORAGE is being requested, so
     * onRequestPermissionsResult can still start cropping it.
     */
    private Uri mCropImageUri;
    private LinearLayout layout;
    private Button signUp;
    /**
     * Text of the selected spinner item, written by onItemSelected; stays null until the spinner
     * reports a selection.
     */
    private String businessType = null;
    /**
     * One non-cancelable dialog shared by validateData and both network callbacks, which are the
     * only places that dismiss it.
     */
    private ProgressDialog progress;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_business);
        // Views and listeners must exist before any click or spinner event can reach the handlers
        // below.
        findViewComponents();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void createBusiness() {
        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        String retrievedUserId = sharedPreferences.getString("USER_ID", null);
        HttpApi httpApi = ApiInterface.getClient(CreateBusiness.this).create(HttpApi.class);
        BusinessVO businessVO = new BusinessVO();
        businessVO.setBusinessName(Objects.requireNonNull(businessNameEditText.getText()).toString());
        // The spinner text is matched against each enum's toString. A value matching none of SHOP,
        // PHARMACY or GROCERY leaves the type unset on the VO. businessType is not blank here
        // because validateData checks that before calling.
        if (businessType.equals(BusinessType.SHOP.toString())) {
            businessVO.setBusinessType(BusinessType.SHOP);
        } else if (businessType.equals(BusinessType.PHARMACY.toString())) {
            businessVO.setBusinessType(BusinessType.PHARMACY);
        } else if (businessType.equals(BusinessType.GROCERY.toString())) {
            businessVO.setBusinessType(BusinessType.GROCERY);
        }
        businessVO.setContactPerson(Objects.requireNonNull(businessPersonEditText.getText()).toString());
        businessVO.setContactMobile(String.valueOf(businessMobileEditText.getText()));
        businessVO.setUserId(UUID.fromString(retrievedUserId));

        Call<BusinessVO> businessVOCall = httpApi.createbusiness(businessVO);
        businessVOCall.enqueue(new Callback<BusinessVO>() {
            @Override
            public void onResponse(Call<BusinessVO> call, Response<BusinessVO> response) {
                // Only a successful response with a body goes on to the upload. The progress
                // dialog shown in validateData is then dismissed by the upload callbacks, so it
                // stays up across both requests; any other response dismisses it here.
                if (response.isSuccessful() && response.body() != null) {
                    BusinessVO businessCreated = response.body();
                    if (businessCreated != null) {
                        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Stored so that later screens can read the current business id and name
                        // from the same preferences file.
                        editor.putString("BUSINESS_ID", businessCreated.getBusinessId().toString());
                        editor.putString("BUSINESS_NAME", businessCreated.getBusinessName());
                        editor.apply();
                        String businessCreatedId = String.valueOf(businessCreated.getBusinessId());
                        // The upload is chained from this callback because it needs the id the
                        // server just assigned.
                        uploadBusinessProfileImage(businessCreatedId);
                    }
                } else {
                    progress.dismiss();
                    Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BusinessVO> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Waits 1.5 seconds so the "Business created" snackbar can be seen, then opens AddAddressPage.
     * It finishes this activity so that Back does not return to a form that has already been
     * submitted.
     */
    private void AddressPageIntent() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(CreateBusiness.this, AddAddressPage.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void findViewComponents() {
        // Built once here and reused for every submission.
        progress = new ProgressDialog(this);
        progress.setMessage("Loading");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);

        layout = findViewById(R.id.createbusiness_linear_layout);
        businessName = findViewById(R.id.businessname_text_layout);
        businessPerson = findViewById(R.id.contact_person_text_layout);
        businessMobile = findViewById(R.id.contact_mobile_text_layout);
        businessNameEditText = findViewById(R.id.businessname);
        businessPersonEditText = findViewById(R.id.contact_person);
        businessMobileEditText = findViewById(R.id.business_mobile);
        businessTypeSpinner = findViewById(R.id.business_type);

        businessTypeSpinner.setOnItemSelectedListener(this);

        RoundedImageView profileImage = findViewById(R.id.business_picture_image_view);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the permission check passes, the picker opens at once; otherwise
                // requestPermission with type 1 opens it after all three permissions are granted.
                if (CameraUtils.checkPermissions(getApplicationContext())) {
                    takeImageIntent();
                } else {
                    requestPermission(1, 1);
                }
            }
        });
        signUp = findViewById(R.id.create_business);
        signUp.setOnClickListener(view -> {
            validateData();
        });
    }

    private void takeImageIntent() {
        CropImage.startPickImageActivity(this);
    }

    /**
     * Only permission group 1 is handled, and other values do nothing. Type 1 means "open the
     * image picker once granted". A denial that is not permanent does nothing, while a permanent
     * denial offers a route to the app settings.
     */
    private void requestPermission(final int type, int permissionGroup) {
        if (permissionGroup == 1) {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                if (type == 1) {
                                    takeImageIntent();
                                }
                            } else if (report.isAnyPermissionPermanentlyDenied()) {
                                showPermissionsAlert();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Goes straight back to the system dialog without showing a custom
                            // rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    /**
     * The positive button hands off to CameraUtils.openSettings; Dismiss only closes the dialog.
     */
    private void showPermissionsAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Permissions required!")
                .setMessage("App needs few permissions to work properly. Grant them in settings.")
                .setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CameraUtils.openSettings(CreateBusiness.this);
                    }
                })
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void validateData() {
        boolean validData = true;
        Handler handler = new Handler();

        if (StringUtils.isBlank(businessNameEditText.getText())) {
            validData = false;
            businessName.setError("Enter Business Name");
            businessNameEditText.requestFocus();
        }
        if (StringUtils.isBlank(businessPersonEditText.getText())) {
            validData = false;
            businessPerson.setError("Enter Contact Person");
            businessPersonEditText.requestFocus();
        }
        if (StringUtils.isBlank(businessMobileEditText.getText()) || businessMobileEditText.getText().toString().length() < 10) {
            validData = false;
            businessMobile.setError("Enter valid mobile number");
            businessMobileEditText.requestFocus();
        }
        if (StringUtils.isBlank(businessType)) {
            validData = false;
            // The cast expects the selected spinner item's view to be a TextView, since that is
            // where the error is shown.
            TextView spinnerText = (TextView) businessTypeSpinner.getSelectedView();
            spinnerText.setError("Select business type");
            businessTypeSpinner.requestFocus();
        }
        if (profileImageFile == null) {
            validData = false;
            Snackbar.make(layout, "Select a profile picture", Snackbar.LENGTH_SHORT).show();
        }
        // Runs whether or not the data was valid and clears only the three text layouts; the
        // spinner's error is not reset here.
        handler.postDelayed(() -> {
            businessName.setErrorEnabled(false);
            businessPerson.setErrorEnabled(false);
            businessMobile.setErrorEnabled(false);
        }, 1500);

        if (validData) {
            progress.show();
            createBusiness();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void uploadBusinessProfileImage(String businessId) {
        HttpApi httpApi = ApiInterface.getClient(CreateBusiness.this).create(HttpApi.class);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), profileImageFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("uploadFileRequest", profileImageFile.getName(), requestFile);
        Call<ResponseBody> uploadImageToServer = httpApi.uploadBusinessProfileImage(body, businessId);
        uploadImageToServer.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Blocks the button so that it cannot be pressed again during the 1.5 second
                    // delay before leaving.
                    signUp.setClickable(false);
                    progress.dismiss();
                    Snackbar.make(layout, "Business created", Snackbar.LENGTH_SHORT).show();
                    AddressPageIntent();
                } else {
                    progress.dismiss();
                    Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progress.dismiss();
                Snackbar.make(layout, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result of the chooser started by takeImageIntent; a cancelled pick falls through and
        // nothing changes.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, intent);

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                // Request code 0 is not checked by onRequestPermissionsResult, which relies only
                // on mCropImageUri being set.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }

        // Result of the crop started by startCropImageActivity; a cancelled crop matches neither
        // branch and is ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Turns the cropped image's uri into a File that the compressor and the upload
                    // can use.
                    profileImageFile = FileUtil.from(this, result.getUri());
                } catch (IOException e) {
                    e.printStackTrace();
                    Snackbar.make(layout, "Image selection failed", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // Compression is asynchronous, so the preview below is decoded from the
                // uncompressed crop, and profileImageFile changes later when the compressor emits.
                compressSelectedImage(profileImageFile);
                Bitmap resultBitmap = BitmapFactory.decodeFile(profileImageFile.getAbsolutePath());
                RoundedImageView imageView = findViewById(R.id.business_picture_image_view);
                imageView.setImageBitmap(resultBitmap);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Snackbar.make(layout, "Image selection failed", Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressLint("CheckResult")
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void compressSelectedImage(File originalImage) {
        new Compressor(this)
                .compressToFileAsFlowable(originalImage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        profileImageFile = file;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.d("ViewPreparePage", "accept: " + throwable);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Cropping starts only if a uri is waiting and the first result is a grant. An empty
        // grantResults array, from an interrupted request, leads to the cancel toast.
        if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
        } else {
            Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(10, 10)
                .start(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Stores the item's text rather than its position, because createBusiness matches it
        // against the enum names.
        businessType = adapterView.getItemAtPosition(i).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Moves the spinner back to its first item.
        businessTypeSpinner.setSelection(0);
    }

    @Override
    public void onBackPressed() {
        // Back always leads to Login, and finishing removes this form from the back stack.
        Intent backIntent = new Intent(CreateBusiness.this, Login.class);
        startActivity(backIntent);
        finish();
    }
}
