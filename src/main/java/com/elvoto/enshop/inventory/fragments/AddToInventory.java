package com.elvoto.enshop.inventory.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvoto.enshop.R;
import com.elvoto.enshop.activities.UploadInventoryImage;
import com.google.gson.Gson;
import com.prisazo.model.InventoryVO;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import static com.elvoto.enshop.services.Constants.BUSINESS_ID;
import static com.elvoto.enshop.services.Constants.CATEGORY_ID;
import static com.elvoto.enshop.services.Constants.PREFS_NAME;
import static com.elvoto.enshop.services.Constants.PRODUCT_ID;

/**
 * Product form shown after CreateCategory stored the CATEGORY_ID. Nothing is sent from here: the
 * filled InventoryVO goes as JSON in PRODUCT_ID to UploadInventoryImage, which uploads it together
 * with the product image.
 */
public class AddToInventory extends Fragment {

    private View view;
    private TextInputLayout nameInputLayout, labelInputLayout, descriptionInputLayout, priceInputLayout;
    private TextInputEditText nameEditText, labelEditText, descriptionEditText, priceEditText;
    private TextInputEditText discountEditText, searchKeysEditText;

    public AddToInventory() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.add_to_inventory_layout, container, false);
        setUpView();
        return view;
    }

    private void setUpView() {
        nameInputLayout = view.findViewById(R.id.add_to_inventory_name_input_layout);
        nameEditText = view.findViewById(R.id.add_to_inventory_name_edt_txt);
        labelInputLayout = view.findViewById(R.id.add_to_inventory_label_input_layout);
        labelEditText = view.findViewById(R.id.add_to_inventory_label_edt_txt);
        descriptionInputLayout = view.findViewById(R.id.add_to_inventory_description_input_layout);
        descriptionEditText = view.findViewById(R.id.add_to_inventory_description_edt_txt);
        priceInputLayout = view.findViewById(R.id.add_to_inventory_price_input_layout);
        priceEditText = view.findViewById(R.id.add_to_inventory_price_edt_txt);
        discountEditText = view.findViewById(R.id.add_to_inventory_discount_edt_txt);
        searchKeysEditText = view.findViewById(R.id.add_to_inventory_search_keys_edt_txt);

        Button nextBtn = view.findViewById(R.id.add_to_inventory_next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateProductData();
            }
        });
    }

    /**
     * The same checks as InventoryEditInfoActivity: name and label need at least 2 characters,
     * description at least 35, and price must be an integer of at least 5. Discount and search
     * keys are not checked.
     */
    private void validateProductData() {
        boolean valid = true;

        if (text(nameEditText).length() < 2) {
            valid = false;
            nameInputLayout.setError("Enter valid product name *");
        }

        if (text(labelEditText).length() < 2) {
            valid = false;
            labelInputLayout.setError("Enter valid product label");
        }

        if (text(descriptionEditText).length() < 35) {
            valid = false;
            descriptionInputLayout.setError("Product description must be more than 30 words");
        }

        if (StringUtils.isEmpty(text(priceEditText)) || Integer.parseInt(text(priceEditText)) < 5) {
            valid = false;
            priceInputLayout.setError("Enter valid price to your product");
        }

        if (valid)
            startUploadImage();
    }

    private void startUploadImage() {
        SharedPreferences preferences = Objects.requireNonNull(getActivity()).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        InventoryVO inventoryVO = new InventoryVO();
        inventoryVO.setProductName(text(nameEditText));
        inventoryVO.setProductLabel(text(labelEditText));
        inventoryVO.setProductDescription(text(descriptionEditText));
        inventoryVO.setProductPrice(text(priceEditText));
        inventoryVO.setProductDiscount(text(discountEditText));
        inventoryVO.setSearchKeys(text(searchKeysEditText));
        inventoryVO.setBusinessId(UUID.fromString(preferences.getString(BUSINESS_ID, null)));
        inventoryVO.setCategoryId(UUID.fromString(preferences.getString(CATEGORY_ID, null)));

        Intent intent = new Intent(getActivity(), UploadInventoryImage.class);
        intent.putExtra(PRODUCT_ID, new Gson().toJson(inventoryVO));
        startActivity(intent);
        // UploadInventoryImage leads to ShopManagement on back and on success.
        getActivity().finish();
    }

    private static String text(TextInputEditText editText) {
        return String.valueOf(editText.getText());
    }
}
