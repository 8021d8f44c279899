package com.lordetra.android.yakchat.utils;

/**
 * Array helpers.
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * Returns a copy of array without the entries equal to element (TextUtils.removeElements).
	 */
	public static String[] removeElement(String[] array, String element) {
		// On null arguments this behaves exactly as TextUtils.removeElements does.
		return TextUtils.removeElements(array, element);
	}
}
