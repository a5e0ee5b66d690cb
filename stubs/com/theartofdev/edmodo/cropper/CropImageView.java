// Stand-in for Android Image Cropper's CropImageView: only its Guidelines option, which the crop
// builder takes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { ON }
}
