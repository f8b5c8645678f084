// Stands in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper), which no
// registry serves for this build. Only what the app's callers use is here.
package com.theartofdev.edmodo.cropper;

/**
 * Holds the Guidelines option the callers pass to CropImage.ActivityBuilder.setGuidelines. This
 * stand-in crops without an on-screen frame, so the option is accepted and has no effect.
 */
public class CropImageView {

    public enum Guidelines {
        ON
    }
}
