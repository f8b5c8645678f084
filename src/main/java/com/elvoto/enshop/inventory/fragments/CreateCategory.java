/*
 * Runs the screen where a shop either picks one of its existing inventory categories or creates a
 * new one. During view setup it fetches the business's category list, fills a spinner and keeps a
 * name-to-id map. A boolean mode flag decides which controls are visible and which branch the next
 * button takes. Choosing passes the selected id straight on, while creating first posts the
 * trimmed name and uses the id the server returns. On success both paths end in successIntent,
 * which stores the id under CATEGORY_ID and, after a short pause, opens the inventory activity and
 * finishes the host.
 */
package com.elvoto.enshop.inventory.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvoto.enshop.CreateInventoryActivity;
import com.elvoto.enshop.R;
import com.elvoto.enshop.services.ApiInterface;
import com.elvoto.enshop.services.HttpApi;
import com.elvoto.enshop.utils.OnBackPressed;
import com.prisazo.model.BusinessCategoryVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.elvoto.enshop.services.Constants.ADD_TO_INVENTORY_ACTIVITY;
import static com.elvoto.enshop.services.Constants.BUSINESS_ID;
import static com.elvoto.enshop.services.Constants.CATEGORY_ID;
import static com.elvoto.enshop.services.Constants.INTENT_TYPE;
import static com.elvoto.enshop.services.Constants.PREFS_NAME;

/**
 * Listens to its own spinner's selections and answers the host's back handling through
 * onBackPressed.
 */
public class CreateCategory extends Fragment implements OnBackPressed, AdapterView.OnItemSelectedListener {

    private View view;
    private ConstraintLayout rootView;
    private TextInputEditText inputEditText;
    private TextInputLayout textInputLayout;
    private Spinner chooseCategorySpinner;
    private TextView separatorChooseCategory;
    private TextView separatorCreateCategory;
    private Button chooseFromExistingCategoryBtn, createCategoryBtn;
    private TextView chooseCategoryLabel, createCategoryLabel;
    private Button nextBtn;
    /**
     * Maps each category's display text to its id as text. A name that appears twice keeps only
     * the id stored last, so either spinner entry resolves to that id.
     */
    private HashMap<String, String> categoriesStringHashMap = new HashMap<>();
    /**
     * Backs the spinner adapter in the order the server returned the categories; setSpinner
     * appends to it and nothing clears it.
     */
    private ArrayList<String> categoryNameList = new ArrayList<>();
    /**
     * Id of the current spinner choice. It stays null until the spinner reports a selection, and
     * validateData checks for that in choose mode.
     */
    private String categoryIdString;
    /**
     * True shows the choose-existing controls and false the create-new ones; it also picks
     * validateData's branch. It starts true and is flipped by the two switch buttons or by an
     * empty category list.
     */
    private Boolean changeToChooseCategory = true;

    public CreateCategory() {

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated and setUpView must find every control before inValidateView
        // touches them; otherwise those fields are still null.
        view = inflater.inflate(R.layout.create_category_layout, container, false);
        // Pan mode shifts the window instead of resizing it, so the focused text field stays
        // visible above the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setUpView();
        inValidateView();
        return view;
    }

    // Toggles between choosing an existing category and creating a new one
    private void inValidateView() {
        if (changeToChooseCategory) {
            // Starting a delayed transition before the visibility changes makes the layout animate
            // between the two modes instead of jumping.
            TransitionManager.beginDelayedTransition(rootView);
            createCategoryLabel.setVisibility(View.GONE);
            inputEditText.setVisibility(View.GONE);
            textInputLayout.setVisibility(View.GONE);
            separatorChooseCategory.setVisibility(View.GONE);
            chooseFromExistingCategoryBtn.setVisibility(View.GONE);
            chooseCategoryLabel.setVisibility(View.VISIBLE);
            chooseCategorySpinner.setVisibility(View.VISIBLE);
            separatorCreateCategory.setVisibility(View.VISIBLE);
            createCategoryBtn.setVisibility(View.VISIBLE);
        } else {
            TransitionManager.beginDelayedTransition(rootView);
            createCategoryLabel.setVisibility(View.VISIBLE);
            textInputLayout.setVisibility(View.VISIBLE);
            inputEditText.setVisibility(View.VISIBLE);
            separatorChooseCategory.setVisibility(View.VISIBLE);
            chooseFromExistingCategoryBtn.setVisibility(View.VISIBLE);
            chooseCategoryLabel.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the spinner's space in the layout while create mode
            // is shown.
            chooseCategorySpinner.setVisibility(View.INVISIBLE);
            separatorCreateCategory.setVisibility(View.GONE);
            createCategoryBtn.setVisibility(View.GONE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void setUpView() {
        rootView = view.findViewById(R.id.create_category_layout);
        inputEditText = view.findViewById(R.id.create_category_editText);
        textInputLayout = view.findViewById(R.id.product_edit_info_name_input_layout);
        chooseCategorySpinner = view.findViewById(R.id.spinner);
        separatorChooseCategory = view.findViewById(R.id.or_choose_from_existing_category);
        separatorCreateCategory = view.findViewById(R.id.or_create_category);
        chooseFromExistingCategoryBtn = view.findViewById(R.id.choose_from_existing_btn);
        createCategoryBtn = view.findViewById(R.id.create_category_btn);
        chooseCategoryLabel = view.findViewById(R.id.choose_category_label);
        createCategoryLabel = view.findViewById(R.id.create_category_label);
        nextBtn = view.findViewById(R.id.next_btn);

        // The two switch buttons only flip the mode and redraw. They neither clear the typed text
        // nor reset the chosen id.
        chooseFromExistingCategoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToChooseCategory = true;
                inValidateView();
            }
        });

        createCategoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToChooseCategory = false;
                inValidateView();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View v) {
                // Disabling first blocks a double tap from sending two requests. validateData or
                // the create callbacks enable the button again on failure, and success leaves it
                // off while the screen closes.
                nextBtn.setEnabled(false);
                validateData();
            }
        });
        chooseCategorySpinner.setOnItemSelectedListener(CreateCategory.this);
        // The list request starts during view setup, so the spinner stays empty until the reply
        // arrives.
        getCategoryList();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void getCategoryList() {
        // Each call builds a fresh Retrofit client from the activity's context.
        HttpApi httpApi = ApiInterface.getClient(Objects.requireNonNull(getActivity())).create(HttpApi.class);
        SharedPreferences preferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The business id read under BUSINESS_ID is passed to the request as it is, even when
        // nothing is stored.
        String business_id = preferences.getString(BUSINESS_ID, null);
        httpApi.getBusinessCategoryList(business_id).enqueue(new Callback<List<BusinessCategoryVO>>() {
            @Override
            public void onResponse(Call<List<BusinessCategoryVO>> call, Response<List<BusinessCategoryVO>> response) {
                // A fragment detached meanwhile, e.g. by a configuration change, has no screen to fill.
                if (getActivity() == null) return;
                // Only successful replies change the screen; other status codes leave the spinner
                // empty and show no message.
                if (response.isSuccessful()) {
                    List<BusinessCategoryVO> businessCategoryVOList = response.body();
                    if (!Objects.requireNonNull(businessCategoryVOList).isEmpty()) {
                        setSpinner(businessCategoryVOList);
                    } else {
                        Snackbar.make(nextBtn, "Business category list is empty", Snackbar.LENGTH_SHORT).show();
                        changeToChooseCategory = false;
                        inValidateView();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<BusinessCategoryVO>> call, Throwable t) {
                if (getActivity() == null) return;
                Snackbar.make(nextBtn, "Please check your data connection", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void setSpinner(List<BusinessCategoryVO> businessCategoryVOList) {
        // Each entry adds its text to the list and the map. For example, categories A with id 7
        // and B with id 9 give the list [A, B] and the map A→"7", B→"9".
        for (BusinessCategoryVO businessCategoryVO : businessCategoryVOList) {
            categoryNameList.add(businessCategoryVO.getCategoryDetails());
            categoriesStringHashMap.put(businessCategoryVO.getCategoryDetails(), String.valueOf(businessCategoryVO.getCategoryId()));
        }
        // A non-empty adapter makes the spinner select its first entry and call onItemSelected, so
        // categoryIdString is set without a tap.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(Objects.requireNonNull(getActivity()), android.R.layout.simple_spinner_item, categoryNameList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        chooseCategorySpinner.setAdapter(arrayAdapter);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void validateData() {
        boolean allValid = true;
        if (!changeToChooseCategory) {
            // The length is counted before trimming. "ab" is rejected and "abc" passes; "  a" also
            // passes, though only "a" is sent.
            if (inputEditText.getText().toString().isEmpty() || inputEditText.getText().toString().length() < 3) {
                Snackbar.make(nextBtn, "Enter valid category name", Snackbar.LENGTH_SHORT).show();
                allValid = false;
            }
        } else if (categoryIdString == null) {
            // Nothing is chosen until the list has loaded with at least one category.
            Snackbar.make(nextBtn, "Select a category", Snackbar.LENGTH_SHORT).show();
            allValid = false;
        }
        if (allValid) {
            // Choose mode finishes at once with the stored id, while create mode waits for the
            // server to return the new id.
            if (changeToChooseCategory) successIntent("Category selected", categoryIdString);
            else callCreateCategoryService();
        } else {
            nextBtn.setEnabled(true);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void callCreateCategoryService() {
        HttpApi httpApi = ApiInterface.getClient(Objects.requireNonNull(getActivity())).create(HttpApi.class);
        BusinessCategoryVO businessCategoryVO = new BusinessCategoryVO();
        SharedPreferences preferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String business_id = preferences.getString(BUSINESS_ID, null);
        // UUID.fromString needs the stored business id in UUID text form; a missing or malformed
        // value throws here before any request is made.
        businessCategoryVO.setBusinessId(UUID.fromString(business_id));
        businessCategoryVO.setCategoryDetails(inputEditText.getText().toString().trim());
        httpApi.createCategoryInventory(businessCategoryVO).enqueue(new Callback<BusinessCategoryVO>() {
            @Override
            public void onResponse(Call<BusinessCategoryVO> call, Response<BusinessCategoryVO> response) {
                // A fragment detached meanwhile has no activity to leave from.
                if (getActivity() == null) return;
                if (response.isSuccessful()) {
                    BusinessCategoryVO businessCategoryVO = response.body();
                    if (businessCategoryVO != null) {
                        // The new id comes from the server's reply, not from anything the client
                        // sent.
                        successIntent("Category created", String.valueOf(businessCategoryVO.getCategoryId()));
                    }
                } else {
                    // A rejected create lets the user edit the name and try again.
                    nextBtn.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<BusinessCategoryVO> call, Throwable t) {
                // A network failure likewise re-enables the button for another attempt.
                nextBtn.setEnabled(true);
            }
        });
    }

    private void successIntent(String message, String categoryId) {
        // The id is written under CATEGORY_ID in the shared preferences file; apply saves it in
        // the background.
        SharedPreferences.Editor editor = Objects.requireNonNull(getActivity()).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(CATEGORY_ID, categoryId);
        editor.apply();
        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
        // The Handler posts to the calling thread's looper, here the main thread where Retrofit
        // delivers callbacks. The 600 ms delay lets the snackbar show before the activity changes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Detached during the wait, e.g. by a configuration change: there is no activity
                // left to start from or to finish.
                if (getActivity() == null) return;
                // INTENT_TYPE carries ADD_TO_INVENTORY_ACTIVITY (2) to the next activity, and
                // finishing the host removes this screen from the back stack.
                startActivity(new Intent(getActivity(), CreateInventoryActivity.class).putExtra(INTENT_TYPE, ADD_TO_INVENTORY_ACTIVITY));
                getActivity().finish();
            }
        }, 600);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Looks the id up by the shown text rather than by position, so it depends on the map
        // filled in setSpinner.
        categoryIdString = categoriesStringHashMap.get(chooseCategorySpinner.getSelectedItem().toString());
        Log.d("SELECTED", "onItemSelected: " + categoryIdString);
    }

    /**
     * Leaves categoryIdString at its last value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onBackPressed() {
        // Returns true whatever the current mode.
        return true;
    }
}
