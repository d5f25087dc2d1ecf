package widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adapter to fill table config with checkboxes
 */
public class CheckableConfigAdapter extends BaseAdapter {

    Activity activity;
    public ArrayList items;
    /**
     * One Boolean per row, matched by index. It is sized only in the constructor, so it must stay
     * as long as items; getView reads it for every position.
     */
    public ArrayList checkedStates;

    /**
     * Constructor to fill the table config with checkboxes
     * @param pActivity Activity that creates the adapter
     * @param pItems ArrayList with the values shown
     */
    public CheckableConfigAdapter(Activity pActivity, ArrayList pItems)
    {
        activity = pActivity;
        items = pItems;
        // Every row starts unchecked; an empty items list gives an empty state list.
        checkedStates = new ArrayList<Boolean>();
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            it.next();
            checkedStates.add(false);
        }
    }

    /**
     * Method to obtain the checked items in the table
     * @return ArrayList with the row with checkbox checked
     */
    public ArrayList getCheckedItems() {
        ArrayList checkeditems = new ArrayList();
        if (items.size() > 0) {
            // The result keeps row order and is empty when nothing is checked.
            for(int i=0; i < checkedStates.size(); i++){
                if ((Boolean) checkedStates.get(i)) {
                    checkeditems.add(items.get(i));
                }
            }
        }
        return checkeditems;
    }

    /**
     * Method to check or uncheck the checkbox of an item
     * @param pPosition int with the row index
     */
    public void toggleChecked(int pPosition){

        // The position must be in range. The list is not refreshed here, so call
        // notifyDataSetChanged() afterwards.
        if((Boolean) checkedStates.get(pPosition) == false) {
            checkedStates.set(pPosition, true);
        }
        else {
            checkedStates.set(pPosition, false);
        }

    }

    /**
     * Method to check or uncheck all items in the table
     * @param pChecked Boolean indicating if the checks has to be done or not
     */
    public void setAllChecked(Boolean pChecked){
        // pChecked must not be null, because getView and getCheckedItems unbox each state.
        for(int i=0; i < checkedStates.size(); i++) {
            checkedStates.set(i, pChecked);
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        CheckableViewHolder holder;
        if(convertView==null)
        {
            vi = activity.getLayoutInflater().inflate(R.layout.list_configs_row_checked, null);
            holder = new CheckableViewHolder();
            holder.checkBox = (CheckBox) vi.findViewById(R.id.selected);
            holder.nameView = (TextView) vi.findViewById(R.id.name);
            holder.dateView = (TextView) vi.findViewById(R.id.date);
            holder.descriptionView = (TextView) vi.findViewById(R.id.description);
            vi.setTag(holder);
        }
        else
            holder=(CheckableViewHolder)vi.getTag();

        ConfigEntry config = (ConfigEntry) items.get( position );

        holder.nameView.setText(config.name);
        holder.dateView.setText(config.date);
        holder.descriptionView.setText(config.description);
        // Backgrounds and the checkbox are set on every bind because recycled rows keep earlier
        // values.
        holder.nameView.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.background_item_normal));
        holder.dateView.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.background_item_normal));
        holder.descriptionView.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.background_item_normal));

        // The checkbox only shows the stored state; no listener is attached here, so state changes
        // only through toggleChecked or setAllChecked.
        if ((Boolean) checkedStates.get(position)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        return vi;
    }

    private class CheckableViewHolder
    {
        private CheckBox checkBox;
        private TextView nameView;
        private TextView dateView;
        private TextView descriptionView;
    }
}
