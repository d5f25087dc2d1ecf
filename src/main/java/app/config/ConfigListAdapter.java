/*
 * Binds a list of ConfigEntry items to rows showing name, date and description. The row at
 * selectedPosition gets the selected background and every other row the normal one. Row views are
 * recycled through a ViewHolder kept in each view's tag, so findViewById runs only once per
 * inflated row.
 */
package app.config;

import widget.ConfigEntry;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elralor.asuite.R;

import java.util.ArrayList;

/**
 * @description adapter for configurations list
 **/

public class ConfigListAdapter extends BaseAdapter {

	Activity activity;
	public ArrayList items;
	/**
	 * -1 matches no row, so nothing is highlighted until a position is set.
	 */
	int selectedPosition = -1;
	// Value used for position

	public ConfigListAdapter(Activity a, ArrayList results) {
		activity = a;
		items = results;
	}

	public int getSelectedPosition(){
		return selectedPosition;
	}

	/**
	 * Only stores the index; the list shows the new highlight after notifyDataSetChanged is
	 * called.
	 */
	public void setSelectedPosition(int pos){
		this.selectedPosition = pos;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.list_configs_row, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.dateView = (TextView) convertView.findViewById(R.id.date);
			holder.descriptionView= (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		} else

			holder = (ViewHolder) convertView.getTag();

		// Every element of items must be a ConfigEntry, or this cast throws ClassCastException.
		ConfigEntry jf = (ConfigEntry) items.get(position);


		holder.nameView.setText(jf.name);
		holder.dateView.setText(jf.date);
		holder.descriptionView.setText(jf.description);

		// Both branches set a colour because a recycled row may still carry another row's
		// highlight.
		if (position == selectedPosition) {
			convertView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this.activity.getApplicationContext(), R.color.background_item_selected));
		} else {
			convertView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this.activity.getApplicationContext(), R.color.background_item_normal));
		}


		return convertView;


	}

	private class ViewHolder {

		private TextView nameView;
		private TextView dateView;
		private TextView descriptionView;
	}
}
