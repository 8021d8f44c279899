/*
 * Builds header-bar image buttons and appends them to a LinearLayout. Every addButton overload
 * ends in the Integer-id version, which sets the listener, the header background and an optional
 * id, then adds the view last. createButtonView makes a centered ImageView sized 56×48 dip; the
 * pixel sizes are computed once and cached in static fields. addSpacer adds a blank gap of a given
 * dip width. removeButton also removes any separator view stored in the button's tag.
 */
package com.lordetra.android.yakchat.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordetra.android.yakchat.R;
import com.lordetra.android.yakchat.utils.ApplicationUtils;

public class HeaderButtonsHelper {
    private static final float DIMENSION_DIP  = 45f;
    /**
     * Button width and height in dip, turned into pixels on the first createButtonView call.
     */
    private static final float DIMENSION_DIPX = 56f;
    private static final float DIMENSION_DIPY = 48f;
    private static Integer DIMENSION_PIXELS = null;
    /**
     * Null means not yet computed; after that the values are shared by every later button.
     */
    private static Integer DIMENSION_PIXELSX = null;
    private static Integer DIMENSION_PIXELSY = null;
    
	public static View addButton(LinearLayout main, int imageId, View.OnClickListener onClickListener, Activity activity, boolean left) {
		// Defaults needDelimiter to true.
		return addButton(main, imageId, true, onClickListener, activity, left);
	}
	
	public static View addButton(LinearLayout main, int imageId, boolean needDelimiter, View.OnClickListener onClickListener, Activity activity, boolean left) {
		return addButton(main, createButtonView(imageId, activity), needDelimiter, onClickListener, activity, left);
	}
	
	public static View addButton(LinearLayout main, View button, boolean needDelimiter, View.OnClickListener onClickListener, Activity activity, boolean left) {
		return addButton(null, main, button, needDelimiter, onClickListener, activity, left);
	}
	public static View addButton(int id, LinearLayout main, int imageId, boolean needDelimiter, View.OnClickListener onClickListener, Activity activity, boolean left) {
		// The id is set here on the new view, and the chained call passes a null id, so it is not
		// set twice.
		return addButton(main, createButtonView(id, imageId, activity), needDelimiter, onClickListener, activity, left);
	}
	
    public static View addButton(Integer id, LinearLayout main, View button, boolean needDelimiter, View.OnClickListener onClickListener, Activity activity, boolean left) {

		button.setOnClickListener(onClickListener);
		button.setBackgroundResource(R.drawable.btn_header_bg);
		
		if (id != null) {
			button.setId(id);
		}

        main.addView(button);
		
        return button;
    }

    public static ImageView createButtonView(int imageId, Activity activity) {
    	return createButtonView(null, imageId, activity);
    }

    public static ImageView createButtonView(Integer id, int imageId, Activity activity) {
    	ImageView button = new ImageView(activity);
		if (id != null) {
			button.setId(id);
		}
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		button.setImageResource(imageId);
    	
        // Both fields are set together, so the first activity's display metrics fix the size for
        // all later buttons, even in other activities.
        if (DIMENSION_PIXELSX == null && DIMENSION_PIXELSY == null) {
        	DIMENSION_PIXELSX = (int) ApplicationUtils.dipToPixels(DIMENSION_DIPX, activity);
        	DIMENSION_PIXELSY = (int) ApplicationUtils.dipToPixels(DIMENSION_DIPY, activity);
        }

		button.setLayoutParams(new ViewGroup.LayoutParams(DIMENSION_PIXELSX, DIMENSION_PIXELSY));
        
    	return button;
    }

	
	public static View addSpacer(LinearLayout main, int dimension, Activity activity) {
    	View item = new View(activity);
		// The dip width is converted to pixels on every call; the height fills the parent.
		int dim = (int) ApplicationUtils.dipToPixels(dimension, activity);
		item.setLayoutParams(new ViewGroup.LayoutParams(dim, ViewGroup.LayoutParams.FILL_PARENT));
        main.addView(item);
        
        return item;
    }

	public static boolean removeButton(LinearLayout main, View button) {
		if (button != null) {
			main.removeView(button);
			// A View stored as the tag is treated as the button's separator and removed as well;
			// the result is true even for a null button.
			if (button.getTag() != null && button.getTag() instanceof View) {
				View separator = (View) button.getTag();
				main.removeView(separator);
			}
		}
		
		return true;
	}
}
