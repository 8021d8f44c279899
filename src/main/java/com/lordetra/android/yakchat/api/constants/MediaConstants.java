package com.lordetra.android.yakchat.api.constants;

/**
 * Audio/video constant class
 * This class contains constant of video/audio 
 */

public interface MediaConstants {
	
	/**
	 * These download flags are plain ints stored alongside media. MEDIA_NOT_DOWNLOADED is 0, so a
	 * field left at its default reads as not downloaded.
	 */
	public static final int MEDIA_NOT_DOWNLOADED        = 0;
	public static final int MEDIA_DOWNLOADED   			= 1;
	
	public static final int BITMAP_CUT_BY_Y             = 95;
}
