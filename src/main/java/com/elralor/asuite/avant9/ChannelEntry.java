/*
 * Shows a list of Avant9ConfigXml.Avant9Settings entries, one list_configs_row per entry with its
 * name, date and description, and highlights at most one row. The caller owns the items list and
 * the selected index. The list view calls getView for each visible row, and it reuses row views
 * through a cached holder.
 */
package com.elralor.asuite.avant9;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elralor.asuite.R;

import java.util.ArrayList;

public class ChannelEntry extends BaseAdapter {
    public ArrayList items;
    Activity activity;
    /**
     * -1 means no row is highlighted, and any index outside the list has the same effect because
     * no position matches it.
     */
    int selectedPosition = -1;
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index; the highlight changes when getView runs again, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public ChannelEntry(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        private TextView nameView;
        private TextView dateView;
        private TextView descriptionView;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated once, and its holder is kept in the view's tag so recycled rows
        // skip the findViewById lookups.
        if(convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.list_configs_row,null);
            holder = new ViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.description);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The list is raw, so each element must be an Avant9Settings or this cast throws
        // ClassCastException.
        Avant9ConfigXml.Avant9Settings avant9Settings = (Avant9ConfigXml.Avant9Settings) items.get(position);

        holder.nameView.setText(avant9Settings.name);
        holder.dateView.setText(avant9Settings.date);
        holder.descriptionView.setText(avant9Settings.description);

        // Both branches set the background because a recycled view may still carry the previous
        // row's highlight.
        if(position == selectedPosition){
            convertView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(activity.getApplicationContext(), R.color.background_item_selected));
        }
        else{
            convertView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(activity.getApplicationContext(), R.color.background_item_normal));
        }

        return convertView;
    }
}
