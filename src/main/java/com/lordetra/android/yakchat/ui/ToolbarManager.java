package com.lordetra.android.yakchat.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.lordetra.android.yakchat.R;

/**
 * Holds the activity and its two header panels that command buttons go into. The activity's layout
 * must contain views with ids left_commands and right_commands.
 */
public class ToolbarManager {

	private Activity activity;
	private View rightPanel;
	private View leftPanel;

	/**
	 * Throws at construction if the activity is null or either panel id is missing, so the
	 * activity's content view must be set before this is built.
	 */
	public ToolbarManager(Activity targetActivity) {
		setActivity(targetActivity);
		// The activity must be set first, since both panel lookups go through it.
		setLeftPanel(activity.findViewById(R.id.left_commands));
		setRightPanel(activity.findViewById(R.id.right_commands));
	}

	/**
	 * Add a button to the right side of the header.
	 * 
	 * @param imageResource
	 *            the resource id for the action button image
	 * @return the view that will represent the button
	 */
	public final View addRightCommandButton(int imageResource,
			View.OnClickListener clickListener) {
		return HeaderButtonsHelper.addButton(getRightPanel(), imageResource,
				clickListener, getActivity(), false);

	}

	/**
	 * Add a button to the left side of the header.
	 * 
	 * @param imageResource
	 *            the resource id for the action button image
	 * @return the view that will represent the button
	 */
	public final View addLeftCommandButton(int imageResource,
			View.OnClickListener clickListener) {
		return HeaderButtonsHelper.addButton(getLeftPanel(), imageResource,
				clickListener, getActivity(), true);
	}

	public LinearLayout getRightPanel() {
		if (rightPanel == null)
			throw new RuntimeException(
					"Your Layout must have a View whose id attribute is 'r.id.right_commands'");

		// Throws ClassCastException if the view with that id is not a LinearLayout.
		return (LinearLayout) rightPanel;
	}

	public void setRightPanel(View rightPanel) {
		if (rightPanel == null)
			throw new RuntimeException(
					"Your Layout must have a View whose id attribute is 'r.id.right_commands'");

		this.rightPanel = rightPanel;
	}

	public LinearLayout getLeftPanel() {
		if (leftPanel == null)
			throw new RuntimeException(
					"Your Layout must have a View whose id attribute is 'r.id.left_commands'");

		return (LinearLayout) leftPanel;
	}

	public void setLeftPanel(View leftPanel) {
		if (leftPanel == null)
			throw new RuntimeException(
					"Your Layout must have a View whose id attribute is 'r.id.left_commands'");

		this.leftPanel = leftPanel;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity targetActivity) {
		if (targetActivity == null)
			throw new RuntimeException(
					"Your targetActivity must be not null");

		this.activity = targetActivity;
	}

	/**
	 * Must be called after all buttons are added.
	 */
	public final void allCommandButtonsAdded() {
		// Asks both panels to redraw once, after the whole batch of buttons is in place.
		getRightPanel().invalidate();
		getLeftPanel().invalidate();
	}

	public void checkToolbar() {
		// Empties both panels so buttons from an earlier setup are not shown twice. The getters
		// throw rather than return null.
		if ((getRightPanel() != null && getRightPanel().getChildCount() != 0))
			getRightPanel().removeAllViews();

		if ((getLeftPanel() != null && getLeftPanel().getChildCount() != 0))
			getLeftPanel().removeAllViews();
	}
}
