/*
 * Backs a ListView with the rows held in mListItems: Normal items show two text lines, and every
 * other item type shows as one separator heading. addItem skips exact duplicates and
 * clearNewDevices cuts the list back. Neither tells the view, so callers must call
 * notifyDataSetChanged afterward.
 */
package com.ZenlaVan.BLE.iReemo2.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ZenlaVan.BLE.iReemo2_TVBOX.R;

import java.util.ArrayList;
import java.util.List;

class BLEListAdapter extends BaseAdapter {
	
	private Context mContext;

	List<ListItem> mListItems = new ArrayList<ListItem>();

	public BLEListAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int position) {
		return (!mListItems.isEmpty() && mListItems.size() > position) ? mListItems.get(position) : null;
	}

	public String getItemText(int position) {
		return (!mListItems.isEmpty() && mListItems.size() > position) ? mListItems.get(position).text1 : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (null == v) {
			v = View.inflate(mContext, R.layout.item_text_3, null);
		}
		if (!mListItems.isEmpty() && mListItems.size() > position) {
			TextView sep = (TextView)v.findViewById(R.id.it3_separator);
			TextView t1 = (TextView)v.findViewById(R.id.it3_text1);
			TextView t2 = (TextView)v.findViewById(R.id.it3_text2);
			ListItem i = mListItems.get(position);
			// Normal rows show both texts and are the only enabled rows (see isEnabled). Every
			// other type shows just text1 in the separator view and cannot be selected.
			if (ListItem.Type.Normal == i.type) {
				sep.setVisibility(View.GONE);
				t1.setVisibility(View.VISIBLE);
				t2.setVisibility(View.VISIBLE);
				t1.setText(i.text1);
				t2.setText(i.text2);
			}
			else {
				sep.setVisibility(View.VISIBLE);
				t1.setVisibility(View.GONE);
				t2.setVisibility(View.GONE);
				sep.setText(i.text1);
			}
		}
		else {
			// A position past the end of the list yields a hidden view instead of an exception.
			v.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	@Override  
	public boolean isEnabled(int position) { 
		return (mListItems.size() <= position) ? false : (ListItem.Type.Normal == mListItems.get(position).type);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;	// So ListView asks isEnabled() for each item
	}
	
	public boolean addItem(ListItem item) {
		for (ListItem i : mListItems) {
			// Equality needs type, text1 and text2 to all match, so the same texts under another
			// type are still added. Stored items need non-null text1 and text2 for these equals
			// calls.
			if (i.type == item.type && i.text1.equals(item.text1) && i.text2.equals(item.text2)) {
				return false;
			}
		}
		mListItems.add(item);
		return true;
	}
	
	public void clearNewDevices() {
		int posNewItem = -1;
        for (int idx = 0, sz = mListItems.size(); idx < sz; ++idx) {
        	if (ListItem.Type.SeparatorNewDevices == mListItems.get(idx).type) {
        		posNewItem = idx;
        		break;
        	}
        }
        // Removes the first new-devices separator and everything after it. For example, [sep, A,
        // newSep, B, C] gives posNewItem 2 and leaves [sep, A]. With no such separator nothing
        // changes.
        if (-1 != posNewItem) {
        	while (mListItems.size() > posNewItem) {
        		mListItems.remove(posNewItem);
        	}
        }		
	}
	
}
