/*
 * Byte codes naming each kind of cached file, used as keys for cache strategies and in cached file
 * names.
 */
package com.lordetra.android.yakchat.cache.file;

public interface FileCategory {
  byte USER_AVATAR = 0;
  byte MESSAGE_PHOTO_THUMB = 1;
  byte MESSAGE_LOCATION_THUMB = 2;
  byte MESSAGE_AUDIO = 3;
  byte MESSAGE_PHOTO = 4;
  byte MESSAGE_VIDEO = 5;
  byte MESSAGE_LOCATION = 6;
}
