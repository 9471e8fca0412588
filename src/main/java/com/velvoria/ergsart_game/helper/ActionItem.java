/*
 * Immutable value for one popup menu entry. QuickAction reads the id for its click callback, the
 * title for the row text and the icon, which may be null, for the row image.
 */
package com.velvoria.ergsart_game.helper;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: an id, a title and an optional icon.
 */
public class ActionItem {
	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	/**
	 * Entry without an icon; QuickAction still keeps an empty icon slot for it.
	 */
	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
