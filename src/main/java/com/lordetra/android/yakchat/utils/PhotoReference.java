/*
 * Describes a photo by its image path and an optional thumbnail path, and can be serialized. The
 * path setters keep each File field in step with its path string. The File getters rebuild a
 * missing File from its path before returning it. The temporary flag starts false and the valid
 * flag starts true, and only callers change them.
 */
package com.lordetra.android.yakchat.utils;

import java.io.File;
import java.io.Serializable;

public final class PhotoReference implements Serializable {
   /**
    * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
    * compatible.
    */
   private static final long serialVersionUID = -7432924783101077816L;

   private File imageFile;
   private File thumbFile;
   private String imageFilePath;
   private String thumbFilePath;
   private String orientation;

   private boolean temporary = false;
   private boolean valid = true;

   /**
    * Stores the File and the path exactly as given, without checking that they name the same file,
    * and leaves the thumbnail unset.
    */
   public PhotoReference(File imageFile, String imageFilePath) {
      this.imageFile = imageFile;
      this.imageFilePath = imageFilePath;
   }

   public PhotoReference(String imageFilePath, String thumbFilePath) {
      this(imageFilePath, thumbFilePath, null);
   }

   public boolean isTemporary() {
      return temporary;
   }

   public void setTemporary(boolean temporary) {
      this.temporary = temporary;
   }

   public PhotoReference(String imageFilePath, String thumbFilePath, String orientation) {
      setImageFilePath(imageFilePath);
      setThumbFilePath(thumbFilePath);
      this.orientation = orientation;
   }

   public PhotoReference(File imageFile) {
      // Takes the path from the File itself, so a null File throws NullPointerException here.
      this(imageFile, imageFile.getPath());
   }

   public String getImageFilePath() {
      return imageFilePath;
   }

   public String getThumbFilePath() {
      return thumbFilePath;
   }

   public void setImageFilePath(String imageFilePath) {
      this.imageFilePath = imageFilePath;
      // A null path clears the File, so the path and the File are never left out of step by this
      // setter.
      imageFile = imageFilePath == null ? null : new File(imageFilePath);
   }

   public void setThumbFilePath(String thumbFilePath) {
      this.thumbFilePath = thumbFilePath;
      thumbFile = thumbFilePath == null ? null : new File(thumbFilePath);
   }

   public File getImageFile() {
      // Rebuilds the File when only the path is set, for example when the File/String constructor
      // was given a null File.
      if (imageFile == null && imageFilePath != null) setImageFilePath(imageFilePath);
      return imageFile;
   }

   public File getThumbFile() {
      if (thumbFile == null && thumbFilePath != null) setThumbFilePath(thumbFilePath);
      return thumbFile;
   }

   public boolean checkPhotoExists() {
      // Calls getImageFile first so that the File exists before the disk check; if there is no
      // path, the result is false.
      return getImageFile() != null && imageFile.exists();
   }

   public boolean isSamePictureAs(PhotoReference photo) {
      // Compares path strings only, so two references to the same file through different path
      // spellings count as different; it returns false when either path is null.
      return photo != null && imageFilePath != null && imageFilePath.equals(photo.getImageFilePath());
   }

   public String getOrientation() {
      return orientation;
   }

   public boolean isValid() {
      return valid;
   }

   public void setValid(boolean valid) {
      this.valid = valid;
   }
}
