/*
 * Backs a list of configuration entries in which each row shows a name, date and description
 * beside a checkbox. A parallel list of Booleans holds the check marks, one per entry and all
 * false at construction. toggle and setAllChecked change those flags, getView copies them into
 * each row's checkbox, and getSelectedItems collects the entries whose flag is true. The Boolean
 * list is sized only once, so items must keep its size while this adapter uses it.
 */
package app.dialogs;

import widget.ConfigEntry;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralor.asuite.R;

import java.util.ArrayList;

public class CheckableConfigAdapter extends BaseAdapter {
    Activity activity;

    public ArrayList items;
    /**
     * Index i flags the entry at index i of items, and getView and getSelectedItems read both
     * lists by the same position.
     */
    public ArrayList checkedStates;

    public CheckableConfigAdapter(Activity a, ArrayList items) {
        int i;

        activity = a;
        this.items = items;
        checkedStates = new ArrayList();
        for (i = 0; i < items.size(); i++) {
            checkedStates.add(false);
        }
    }

    /**
     * Returns the checked entries in list order, so flags [true, false, true] give the entries at
     * 0 and 2. Each one is cast to ConfigEntry.
     */
    public ArrayList getSelectedItems() {
        ArrayList selected = new ArrayList();
        int i;

        if (this.items.size() > 0) {
            for (i = 0; i < this.checkedStates.size(); i++) {
                if ((Boolean) checkedStates.get(i))
                    selected.add((ConfigEntry) items.get(i));
            }
        }

        return selected;
    }

    /**
     * Flips one flag. The row shows the change only when getView next runs for that position.
     */
    public void toggle(int item) {
        if ((Boolean) checkedStates.get(item) == false)
            checkedStates.set(item, true);
        else
            checkedStates.set(item, false);
    }

    public void setAllChecked(Boolean state) {
        for (int i = 0; i < checkedStates.size(); i++) {
            checkedStates.set(i, state);
        }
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // A new row is inflated and its child views are cached in a holder, while a recycled row
        // reuses the holder already stored in its tag.
        if (vi == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            vi = inflater.inflate(R.layout.list_configs_row_checked, null);

            holder = new ViewHolder();
            holder.checkBox = (CheckBox) vi.findViewById(R.id.selected);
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

        // The normal background is set on every bind, so each row, whether fresh or recycled,
        // shows the same color.
        holder.nameView.setBackgroundColor(ContextCompat.getColor(
                activity.getApplicationContext(), R.color.background_item_normal));
        holder.dateView.setBackgroundColor(ContextCompat.getColor(
                activity.getApplicationContext(), R.color.background_item_normal));
        holder.descriptionView.setBackgroundColor(ContextCompat.getColor(
                activity.getApplicationContext(), R.color.background_item_normal));

        // Both branches set the checkbox because a recycled row keeps the checked state of the
        // entry it showed before.
        if ((Boolean) checkedStates.get(position))
            holder.checkBox.setChecked(true);
        else
            holder.checkBox.setChecked(false);

        return vi;
    }

    // View holder object, encapsulating fields in the standard list view
    private class ViewHolder {
        private CheckBox checkBox;
        private TextView nameView;
        private TextView dateView;
        private TextView descriptionView;
    }
}
