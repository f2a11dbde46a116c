/*
 * Adapts a list of sosContactEntry objects to list rows, one row per entry. The adapter keeps the
 * caller's list itself, so changes to it show after notifyDataSetChanged, and setArray swaps in
 * another list. getItemId uses each entry's _id, so row ids follow the stored contacts rather than
 * positions. Rows are reused through convertView, and both text fields are set every time.
 */
package kr.co.mf.simbadda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.data.sosContactEntry;

/**
 * Rows for the SOS contacts: the name, and the number below it.
 */
public class sosContactListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Not copied: the adapter reads the very list it was given.
     */
    private ArrayList<sosContactEntry> mArray;

    public sosContactListAdapter(Context context, ArrayList<sosContactEntry> array) {
        inflater = LayoutInflater.from(context);
        mArray = array;
    }

    /** The list may be replaced by a new one; notifyDataSetChanged shows it. */
    public void setArray(ArrayList<sosContactEntry> array) {
        mArray = array;
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public sosContactEntry getItem(int position) {
        return mArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The int _id is widened to long; rows keep their id when the list is reordered.
        return mArray.get(position)._id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows the previous entry until both texts below are overwritten.
        View v = convertView != null ? convertView : inflater.inflate(R.layout.sos_contact_row, parent, false);
        ((TextView) v.findViewById(R.id.tv_name)).setText(getItem(position).name);
        ((TextView) v.findViewById(R.id.tv_number)).setText(getItem(position).number);
        return v;
    }
}
