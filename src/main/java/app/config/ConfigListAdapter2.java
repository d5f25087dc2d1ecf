/*
 * Shows a list of ConfigEntry items as rows with name, date, description and a checkbox, and keeps
 * which rows are selected. Selection is held in checked, a list of Booleans that matches configs
 * index by index and starts all false. toggle and setAllChecked change it, getSelectedItems reads
 * it, and getView copies it onto each row's checkbox. A row shows a new flag only when getView
 * binds that row again.
 */
package app.config;

import widget.ConfigEntry;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralor.asuite.R;

import java.util.ArrayList;

public class ConfigListAdapter2 extends BaseAdapter{

    Activity activity;
    public ArrayList configs;
    /**
     * One Boolean per position in configs, sized once in the constructor, so configs must keep the
     * same length for indexes to stay aligned.
     */
    public ArrayList checked;

    public ConfigListAdapter2(Activity activity, ArrayList configs){
        super();
        this.activity = activity;
        this.configs = configs;

        this.checked = new ArrayList();
        // The loop only counts entries; the cast to ConfigEntry means a non-ConfigEntry element
        // throws ClassCastException here.
        for(ConfigEntry cfg : (ArrayList<ConfigEntry>) configs) {
            this.checked.add(false);
        }
    }

    /**
     * Walks the flags in order and collects the matching entries, so flags [false, true, true]
     * return items 1 and 2. An empty configs returns an empty list.
     */
    public ArrayList getSelectedItems() {
        ArrayList ret = new ArrayList();

        if(this.configs.size() > 0){
            for(int i=0;i<this.checked.size();i++){
                if((Boolean)checked.get(i)) {
                    ret.add((ConfigEntry) this.configs.get(i));
                }
            }
        }

        return ret;
    }

    /**
     * Flips one flag; an index outside the list throws IndexOutOfBoundsException from ArrayList.
     */
    public void toggle(int index) {

        if((Boolean)checked.get(index) == false)
        {
            checked.set(index, true);
        }
        else
        {
            checked.set(index, false);
        }
    }

    /**
     * Overwrites every existing flag with b without changing the list's size.
     */
    public void setAllChecked(Boolean b) {
        for(int i=0;i<checked.size();i++){
            checked.set(i, b);
        }
    }

    @Override
    public int getCount() {
        return this.configs.size();
    }

    @Override
    public Object getItem(int position) {
        return this.configs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up child views only when no recycled row is given; the holder is
        // stored in the tag so reused rows skip findViewById.
        if(convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.list_configs_row_checked, null);
            holder = new ViewHolder();
            holder.checkBox = ((CheckBox)convertView.findViewById(R.id.selected));
            holder.nameView = ((TextView)convertView.findViewById(R.id.name));
            holder.dateView = ((TextView)convertView.findViewById(R.id.date));
            holder.descriptionView = ((TextView)convertView.findViewById(R.id.description));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConfigEntry item = (ConfigEntry) configs.get(position);

        // Set the content
        holder.nameView.setText(item.name);
        holder.dateView.setText(item.date);
        holder.descriptionView.setText(item.description);

        // Backgrounds are reset on every bind, so a recycled row shows the same normal colour as a
        // fresh one.
        holder.nameView.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(),
                R.color.background_item_normal));
        holder.dateView.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(),
                R.color.background_item_normal));
        holder.descriptionView.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(),
                R.color.background_item_normal));

        // Both states are set explicitly because a recycled row still carries the checkbox state
        // of the row it showed before.
        if((Boolean)checked.get(position) == true)
        {
            holder.checkBox.setChecked(true);
        }
        else
        {
            holder.checkBox.setChecked(false);
        }

        return convertView;
    }

    private class ViewHolder {

        private CheckBox checkBox;
        private TextView nameView;
        private TextView dateView;
        private TextView descriptionView;
    }
}
