/*
 * Feeds a list widget with one row per RankedItem, inflating either an editable or a plain row
 * layout according to the editMode given at construction. getView reuses recycled rows through a
 * ViewHolder kept in the view tag, then fills five text views: group 1 rows show a fixed range in
 * normal type, and other rows show group and rank in bold, plus range ends when value is positive.
 * In edit mode the row at selectedPosition, which callers set, gets a highlight background.
 */
package com.elralor.asuite.avantx;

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

/**
 * Lists RankedItem rows; every item must be a RankedItem or getView throws on the cast.
 */
public class ChannelAdapter extends BaseAdapter {

    /**
     * Supplies the layout inflater and the application context used to resolve row colors.
     */
    private Activity activity;
    /**
     * Read only by position; every element is cast to RankedItem in getView.
     */
    private ArrayList items;
    /**
     * Fixed at construction, so every recycled row shares one layout and getView never has to
     * check which layout a reused view came from.
     */
    private boolean editMode;
    /**
     * -1 matches no position, so no row is highlighted until a caller sets one.
     */
    private int selectedPosition = -1;

    public ChannelAdapter(Activity activity, ArrayList items, boolean editMode) {

        this.activity = activity;
        this.items = items;
        this.editMode = editMode;

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index; the highlight changes the next time getView draws the rows.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches the five lookups so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView channelIn, channelInEnd, separator, channelOut, channelOutEnd;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        // A null view means no recycled row is available, so one is inflated and its holder is
        // built once.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            if (editMode) {
                view = inflater.inflate(R.layout.list_channels_row_edit, null);
            } else {
                view = inflater.inflate(R.layout.list_channels_row, null);
            }

            holder = new ViewHolder();

            holder.channelIn = (TextView) view.findViewById(R.id.ch_in);
            holder.channelInEnd = (TextView) view.findViewById(R.id.ch_in_end);
            holder.separator = (TextView) view.findViewById(R.id.separator);
            holder.channelOut = (TextView) view.findViewById(R.id.ch_out);
            holder.channelOutEnd = (TextView) view.findViewById(R.id.ch_out_end);

            // The holder goes in the tag so the else branch can get it back from a recycled view.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        RankedItem entry = (RankedItem) items.get(position);

        // Set channels and separator
        if (entry.group == 1) { // Group 1 - show fixed range 5...12
            // Every field is set in both branches because a recycled row may still hold text,
            // visibility or type from another item.
            holder.channelIn.setText("");
            holder.channelInEnd.setText(" 5");
            holder.separator.setText("...");
            holder.channelOut.setText("12");
            holder.channelOutEnd.setText("");
            // Do not set bold
            holder.channelOut.setTypeface(null, Typeface.NORMAL);
            holder.channelOutEnd.setTypeface(null, Typeface.NORMAL);
            // Show items
            holder.channelInEnd.setVisibility(View.VISIBLE);
            holder.channelOutEnd.setVisibility(View.VISIBLE);
        } else {
            // Show input and output channels
            holder.channelIn.setText(String.valueOf(entry.group));
            holder.channelOut.setText(String.valueOf(entry.rank));
            holder.separator.setText("");
            // Example: group 3, rank 7, value 2 shows "3" to "5" on the input side and "7" to "9"
            // on the output side.
            if (entry.value > 0) {
                holder.channelInEnd.setText(String.valueOf(entry.group + entry.value));
                holder.channelOutEnd.setText(String.valueOf(entry.rank + entry.value));
                // Show items
                holder.channelInEnd.setVisibility(View.VISIBLE);
                holder.channelOutEnd.setVisibility(View.VISIBLE);
            } else {
                holder.channelInEnd.setText(" ");
                holder.channelOutEnd.setText(" ");
                // Hide items
                holder.channelInEnd.setVisibility(View.GONE);
                holder.channelOutEnd.setVisibility(View.GONE);
            }
            holder.channelOut.setTypeface(null, Typeface.BOLD); // Set channel number in bold
            holder.channelOutEnd.setTypeface(null, Typeface.BOLD); // Set channel number in bold

        }

        // In plain mode the background is left to the row layout.
        if (editMode) {
            // Both branches set a color so that a recycled row does not keep an old highlight.
            if (position == selectedPosition) {
                view.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.background_item_selected));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.background_item_normal));
            }

        }

        return view;

    }
}
