/*
 * Reuses ListViewAdapter's text and selection highlighting for the settings list, changing only
 * the inflated row layout to item_list_setting.
 */
package com.rendavia.mytv;

import android.content.Context;

import java.util.ArrayList;

/**
 * The settings list: rows from item_list_setting.
 */
public class ListViewAdapterSetting extends ListViewAdapter {

	public ListViewAdapterSetting(Context context, ArrayList<String> items, int selected) {
		super(context, items, selected, R.layout.item_list_setting);
	}
}
