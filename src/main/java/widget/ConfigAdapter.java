/*
 * Binds a list of ConfigEntry rows to a name/date/description layout and highlights one chosen
 * row. The row index is kept in selectedPosition, which -1 leaves unmatched. getView reuses
 * recycled rows through a ViewHolder stored in the view tag, so the three TextView lookups happen
 * only when a row is inflated.
 */
package widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elralor.asuite.R;

import java.util.ArrayList;

/**
 * Adapter to fill the config table
 */
public class ConfigAdapter extends BaseAdapter {

    Activity activity;
    public ArrayList items;
    /**
     * -1 matches no position, so no row is highlighted until a row is chosen.
     */
    int selectedPosition = -1 ;

    /**
     * Adapter constructor
     * @param pActivity Activity that creates the adapter
     * @param pItems ArrayList with the values shown
     */
    public ConfigAdapter(Activity pActivity, ArrayList pItems)
    {
        activity = pActivity;
        this.items = pItems;
    }

    /**
     * Method to obtain de selected row
     * @return int with the row index
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Method to set the selected row
     * @param pSelectedPosition int with the row index selected
     */
    public void setSelectedPosition(int pSelectedPosition) {
        // Only stores the index. Rows already on screen keep their colour until getView runs for
        // them again, for example after notifyDataSetChanged.
        selectedPosition = pSelectedPosition;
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        ViewHolder holder;
        // A recycled view already carries its holder in the tag. Only new views are inflated and
        // have their children looked up.
        if(convertView==null)
        {
            vi = activity.getLayoutInflater().inflate(R.layout.list_configs_row, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) vi.findViewById(R.id.name);
            holder.dateView = (TextView) vi.findViewById(R.id.date);
            holder.descriptionView = (TextView) vi.findViewById(R.id.description);
            vi.setTag(holder);
        }
        else
            holder=(ViewHolder)vi.getTag();

        // Each item must be a ConfigEntry, or this cast throws ClassCastException.
        ConfigEntry config = (ConfigEntry) items.get( position );

        holder.nameView.setText(config.name);
        holder.dateView.setText(config.date);
        holder.descriptionView.setText(config.description);
        // Both branches set a colour because a recycled view may still show the previous row's
        // highlight.
        if (position == selectedPosition) {
            vi.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.background_item_selected)); //Color Seleccionado
        } else {
            vi.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.background_item_normal));
        }

        return vi;
    }

    private class ViewHolder
    {
        private TextView nameView;
        private TextView dateView;
        private TextView descriptionView;
    }


}
