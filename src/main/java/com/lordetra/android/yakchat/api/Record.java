/*
 * Base for fixed-width text records: each subclass fits every field to its width through formatRec
 * in its setters, and joins the fields in toString. The string overload pads or cuts by UTF-8 byte
 * count, the int overload zero-pads, and the byte overload copies a prefix.
 */
package com.lordetra.android.yakchat.api;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public abstract class Record implements Serializable {
	
	private static final long serialVersionUID = -3720749946795755361L;
	private String mRecTerm;
	
	public abstract int getLength();
	
	/**
	 * Zero-pads to maxLength digits, e.g. (7, 3) gives "007"; longer numbers are not cut, so
	 * (1234, 3) gives "1234".
	 */
	public String formatRec(int inputInt, int maxLength) {
		return String.format("%0"+maxLength+"d", inputInt);
	}
	/**
	 * Trims, then pads with spaces or cuts until the UTF-8 byte count is maxLength, e.g. ("ab", 4)
	 * gives "ab  ".
	 */
	public String formatRec(String inputString, int maxLength) {
		inputString = inputString.trim();
		byte[] arr;
		try {
			arr = inputString.getBytes("UTF8");
	
		 
			for (int l = arr.length; l < maxLength; l++) {
			
				inputString += " ";
				
			}
            
		
            // multi-byte text is cut to maxLength bytes at a character start, then padded
            if (arr.length > maxLength) {
				int end = maxLength;
				while ((arr[end] & 0xC0) == 0x80) end--;
				inputString = new String(arr, 0, end, "UTF8");
				for (int l = end; l < maxLength; l++) inputString += " ";
			} 
            
            
         	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		
		  
		return inputString;
	}
	public byte[] formatRec(byte[] input, int maxLength) {
		byte[] arr = new byte[maxLength];
		
				for (int l = 0; l < maxLength; l++) {
			
								// input must hold at least maxLength bytes or this throws
								// ArrayIndexOutOfBoundsException.
								arr[l] = input[l];
				
				}
            
       
		return arr;		
	}	
	
	public abstract void setRecFormat(String recFormat);
	public abstract String getRecFormat();
	public abstract void setRecType(String recType);
	public abstract String getRecType();
	public void setRecTerm(String mRecTerm) {
		this.mRecTerm = formatRec(mRecTerm, 1);
	}
	public String getRecTerm() {
		return mRecTerm;
	}
	
	public abstract String toString();	
}
