/*
 * Builds a popup menu entirely in code. The constructor wraps a vertical LinearLayout in a
 * ScrollView and puts it in a focusable PopupWindow, addActionItem appends one row per ActionItem,
 * and show drops the window under an anchor. Each row captures its position when it is added, so
 * positions follow the order of addActionItem calls and index into actionItems for getActionItem.
 * Items are added before show, and a tap on a row reports to the listener and then dismisses the
 * window.
 */
package com.velvoria.ergsart_game.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Popup menu anchored at a view. It lists the action items (icon and title) in the order they
 * were added. A tap on an item calls the listener with the item's position and id, then closes
 * the popup. The views are built in code, so no layout is needed.
 */
public class QuickAction {

	/**
	 * ARGB with alpha 0xEE, so the popup background is slightly see-through.
	 */
	private static final int COLOR_BACKGROUND = 0xEE222222;
	private static final int COLOR_PRESSED = 0xFF3A6EA5;
	private static final int ICON_SIZE_DP = 32;

	/**
	 * Called when an item is tapped. pos is the position in adding order, actionId the item's id.
	 */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final PopupWindow mWindow;
	/**
	 * The column of rows; child i is the row for actionItems index i.
	 */
	private final LinearLayout mTrack;
	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mItemClickListener = null;
	private int mAnimStyle = 0;

	public QuickAction(Context context) {
		mContext = context;

		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.VERTICAL);
		mTrack.setPadding(0, dp(4), 0, dp(4));

		ScrollView scroller = new ScrollView(context);
		scroller.addView(mTrack, new ScrollView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The last argument makes the window focusable, so it receives key events such as back.
		mWindow = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup or the back key close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(COLOR_BACKGROUND));
		mWindow.setOutsideTouchable(true);
		mWindow.setTouchable(true);
	}

	@SuppressWarnings("deprecation")
	public void addActionItem(final ActionItem action) {
		// Captured before the add, so the first item gets 0, the second 1, and so on; the click
		// listener closes over this value.
		final int pos = actionItems.size();
		actionItems.add(action);

		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(10), dp(6), dp(16), dp(6));
		// The pressed state is added first, because a StateListDrawable uses the first state set
		// that matches. The empty set that follows matches every state, so adding it first would
		// hide COLOR_PRESSED.
		StateListDrawable rowBackground = new StateListDrawable();
		rowBackground.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(COLOR_PRESSED));
		rowBackground.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		row.setBackgroundDrawable(rowBackground);

		// The icon place is kept for items without icon, so the titles line up.
		ImageView icon = new ImageView(mContext);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (action.getIcon() != null) {
			icon.setImageDrawable(action.getIcon());
		}
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(ICON_SIZE_DP), dp(ICON_SIZE_DP));
		iconParams.rightMargin = dp(10);
		row.addView(icon, iconParams);

		TextView title = new TextView(mContext);
		title.setText(action.getTitle());
		title.setTextColor(Color.WHITE);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.addView(title, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		row.setClickable(true);
		// The listener field is read at click time, so a listener set after the item was added is
		// still called.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				// Dismissed even when no listener is set.
				mWindow.dismiss();
			}
		});

		mTrack.addView(row, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public ActionItem getActionItem(int pos) {
		return actionItems.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Shows the popup below the anchor, or above it when there is no room below.
	 */
	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	/**
	 * Stores the animation style. The callers set it after show(), and the popup keeps the
	 * system animation.
	 */
	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	/**
	 * Converts density-independent pixels to pixels, truncating the result; e.g. 32 dp at density
	 * 1.5 gives 48 px.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				mContext.getResources().getDisplayMetrics());
	}
}
