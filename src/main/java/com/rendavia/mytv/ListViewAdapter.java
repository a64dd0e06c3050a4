/*
 * Backs a ListView with a list of strings, inflating one TextView per row and painting the row at
 * the stored selection with the blue colour resource and every other row transparent. The
 * selection lives only in this adapter: setSelection replaces it and notifies the list so shown
 * rows are rebound. A subclass passes its own row layout through the protected constructor.
 */
package com.rendavia.mytv;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One item_list row a string; the selected row has the blue background.
 */
public class ListViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mItems;
	/**
	 * Position painted as selected; a value outside 0..size-1, such as -1, leaves every row
	 * transparent.
	 */
	private int mSelected;
	/**
	 * Layout inflated for each row; its root must be a TextView, since getView casts it.
	 */
	private int mLayout;

	public ListViewAdapter(Context context, ArrayList<String> items, int selected) {
		this(context, items, selected, R.layout.item_list);
	}

	protected ListViewAdapter(Context context, ArrayList<String> items, int selected, int layout) {
		mContext = context;
		mItems = items;
		mSelected = selected;
		mLayout = layout;
	}

	public void setSelection(int selected) {
		mSelected = selected;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, so the background below is set on every call, or a
		// reused row would keep the blue of its earlier position.
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(mLayout, parent, false));
		row.setText(mItems.get(position));
		row.setBackgroundColor(position == mSelected ? mContext.getResources().getColor(R.color.blue) : Color.TRANSPARENT);
		return row;
	}
}
