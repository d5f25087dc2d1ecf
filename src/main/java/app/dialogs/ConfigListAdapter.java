/*
 * Backs a single-selection list of configuration entries, showing a name, date and description in
 * each row. The selected position is held here, with -1 meaning none. getView paints that row with
 * the selected background and every other row with the normal one.
 */
package app.dialogs;

import widget.ConfigEntry;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralor.asuite.R;

import java.util.ArrayList;

public class ConfigListAdapter extends BaseAdapter {
    Activity activity;
    /**
     * -1 matches no position, so no row is highlighted until setSelectedPosition is called.
     */
    int selectedPosition = -1;

    public ArrayList items;

    public ConfigListAdapter(Activity a, ArrayList items) {
        activity = a;
        this.items = items;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index. Rows are repainted when the list next calls getView, for instance
     * after notifyDataSetChanged.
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
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // Child views are looked up once per newly inflated row and cached. Recycled rows reuse
        // the holder from their tag.
        if (vi == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            vi = inflater.inflate(R.layout.list_configs_row, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) vi.findViewById(R.id.name);
            holder.dateView = (TextView) vi.findViewById(R.id.date);
            holder.descriptionView = (TextView) vi.findViewById(R.id.description);

            // Remember our holder for later
            vi.setTag(holder);
        } else {
            // Recover the holder we stored earlier
            holder = (ViewHolder) vi.getTag();
        }

        ConfigEntry item = (ConfigEntry) items.get(position);

        holder.nameView.setText(item.name);
        holder.dateView.setText(item.date);
        holder.descriptionView.setText(item.description);

        // Both branches set a color because a recycled row keeps its old background. With
        // selectedPosition 2, a view moved from position 2 to position 5 is switched back to
        // normal.
        if (position == this.selectedPosition) {
            vi.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(),
                    R.color.background_item_selected));
        } else {
            vi.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(),
                    R.color.background_item_normal));
        }

        return vi;
    }

    // View holder object, encapsulating fields in the standard list view
    private class ViewHolder {
        private TextView nameView;
        private TextView dateView;
        private TextView descriptionView;
    }
}
