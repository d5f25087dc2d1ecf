/*
 * Supplies ListView rows for a list of SwitchSetting objects, inflating an editable or a read-only
 * row layout depending on the flag given to the constructor. Rows are recycled through a holder
 * kept in the view tag, so getView resets every text, typeface and visibility that a row might
 * have carried from an earlier item. In editable mode the row whose position equals
 * selectedPosition gets the selected background; the adapter never refreshes the list itself, so
 * callers that change the selection must trigger the redraw. getItemId returns 0 for every row.
 */
package com.elralor.asuite.avant12;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralor.asuite.R;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList items;
    /**
     * -1 means no row is selected, since no list position equals -1.
     */
    private int selectedPosition = -1;
    private boolean editable;

    public ChannelListAdapter(Activity activity, ArrayList itemlist, boolean allowEdit) {
        this.activity = activity;
        this.items = itemlist;
        this.editable=allowEdit;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        return 0L;
    }

    private class RowViewHolder {
        private TextView inStart;
        private TextView inEnd;
        private TextView separator;
        private TextView outStart;
        private TextView outEnd;

        private RowViewHolder() {
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelListAdapter.RowViewHolder rowHolder;
        if (convertView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            if (this.editable) {
                convertView = inflater.inflate(R.layout.list_channels_row_edit, null);
            } else {
                convertView = inflater.inflate(R.layout.list_channels_row, null);
            }
            rowHolder = new ChannelListAdapter.RowViewHolder();
            rowHolder.inStart = convertView.findViewById(R.id.ch_in);
            rowHolder.inEnd = convertView.findViewById(R.id.ch_in_end);
            rowHolder.separator = convertView.findViewById(R.id.separator);
            rowHolder.outStart = convertView.findViewById(R.id.ch_out);
            rowHolder.outEnd = convertView.findViewById(R.id.ch_out_end);
            convertView.setTag(rowHolder);
        } else {
            rowHolder = (ChannelListAdapter.RowViewHolder)convertView.getTag();
        }

        SwitchSetting item = (SwitchSetting)this.items.get(position);
        // An lnbType of 1 shows the fixed " 5" ... "12" text in normal weight, ignoring position
        // and band.
        if (item.lnbType == 1) {
            rowHolder.inStart.setText("");
            rowHolder.inEnd.setText(" 5");
            rowHolder.separator.setText("...");
            rowHolder.outStart.setText("12");
            rowHolder.outEnd.setText("");
            rowHolder.outStart.setTypeface(null, Typeface.NORMAL);
            rowHolder.outEnd.setTypeface(null, Typeface.NORMAL);
            rowHolder.inEnd.setVisibility(View.VISIBLE);
            rowHolder.outEnd.setVisibility(View.VISIBLE);
        } else {
            rowHolder.inStart.setText(String.valueOf(item.lnbType));
            rowHolder.outStart.setText(String.valueOf(item.position));
            rowHolder.separator.setText("");
            // A positive band shows both ends, for example lnbType 21, position 40 and band 3 give
            // 21–24 and 40–43; otherwise the end fields are hidden.
            if (item.band > 0) {
                rowHolder.inEnd.setText(String.valueOf(item.lnbType + item.band));
                rowHolder.outEnd.setText(String.valueOf(item.position + item.band));
                rowHolder.inEnd.setVisibility(View.VISIBLE);
                rowHolder.outEnd.setVisibility(View.VISIBLE);
            } else {
                rowHolder.inEnd.setText(" ");
                rowHolder.outEnd.setText(" ");
                rowHolder.inEnd.setVisibility(View.GONE);
                rowHolder.outEnd.setVisibility(View.GONE);
            }
            rowHolder.outStart.setTypeface(null, Typeface.BOLD);
            rowHolder.outEnd.setTypeface(null, Typeface.BOLD);
        }

        // Read-only rows never have their background set, so they keep the one from the inflated
        // layout.
        if (this.editable ) {
            if (position == this.selectedPosition) {
                convertView.setBackgroundColor(ContextCompat.getColor(this.activity.getApplicationContext(), R.color.background_item_selected));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(this.activity.getApplicationContext(), R.color.background_item_normal));
            }
        }

        return convertView;
    }
}
