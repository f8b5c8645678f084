package com.elvoto.enshop.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Shows a bitmap enlarged in a popup over the screen. The popup opens at the anchor point, or at
 * the centre when there is no anchor yet. A tap on the image, outside it or back closes it. With
 * no bitmap (download not finished) nothing is shown.
 */
public class ImagePopUp {

    private Point anchor;
    private Bitmap image;
    private LinearLayout parent;
    private Activity activity;

    public ImagePopUp(Point anchor, Bitmap image, LinearLayout parent, Activity activity) {
        this.anchor = anchor;
        this.image = image;
        this.parent = parent;
        this.activity = activity;
    }

    public void showPopupForOrderImage() {
        if (image == null) {
            return;
        }
        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(image);

        PopupWindow popupWindow = new PopupWindow(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets touches outside and back dismiss the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        if (anchor == null) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else {
            popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, anchor.x, anchor.y);
        }
    }
}
