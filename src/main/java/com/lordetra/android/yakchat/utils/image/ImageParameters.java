/*
 * Holds a target width, height and crop flag set once in the constructor and only read through
 * getters.
 */
package com.lordetra.android.yakchat.utils.image;

public class ImageParameters {
private boolean crop;
private int width;
private int height;

public ImageParameters(int width, int height, boolean crop) {
this.crop = crop;
this.height = height;
this.width = width;
}

public boolean isCrop() {
return crop;
}

public int getHeight() {
return height;
}

public int getWidth() {
return width;
}
}
