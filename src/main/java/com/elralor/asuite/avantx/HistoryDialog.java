package com.elralor.asuite.avantx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elralor.asuite.R;

import widget.ConfigEntry;
import app.config.ProductCatalog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog fragment responsible for displaying selectable past configurations
 * and deleting entries from the configuration history file.
 */
public class HistoryDialog extends androidx.fragment.app.DialogFragment
{
    /** MainActivity reference */
    private MainActivity activity;
    /** Screen width, used to set dialog width */
    private int screenWidth;
    /** Screen height */
    private int screenHeight;

    /** List with all configurations */
    ArrayList entries;

    /** Custom adapter for the list */
    HistoryAdapter historyAdapter;

    /** ListView element for the ListView dynamic created */
    ListView listView;

    /** Custom view for the content dialog */
    View dialogView;

    /** Dialog object */
    AlertDialog dialog;

    /** Default filename for history file */
    private String fileName = "";

    /** Class used to get and update stored configuration files */
    RecordStore storage;

    /** Flag activated when any list change appears */
    Boolean changed = false;

    /**
     * Name of the entry last passed to loadConfig. It is set before the product and validity
     * checks, so it is set even when loading fails.
     */
    String selectedName = "";

    /**
     * Store any list change in file and close dialog.
     */
    private void saveAndDismiss() {
        // The history file is rewritten only after a row deletion or clearAll. Otherwise OK closes
        // without touching it.
        if (changed) {
            saveHistory();
        }
        dialog.dismiss();
    }

    /**
     * Clear all entries on the list.
     */
    private void clearAll(){
        // Only the in-memory list is emptied. The file changes when OK calls saveHistory, and
        // Cancel leaves it untouched.
        entries.clear();
        // -1 means no row is selected. An old index would point past the now empty list.
        historyAdapter.setSelectedIndex(-1);
        historyAdapter.notifyDataSetChanged();
        changed = true;
    }

    /**
     * Load configuration stored on position {position} of the list.
     * @param position position on the list of the entry to be loaded
     * @return loaded config, null if loading has gone wrong.
     */
    private ConfigData loadConfig(int position){
        // Save selected file name
        selectedName = ((ConfigEntry)entries.get(position)).name;
        // Read reference
        int ref = Integer.parseInt(((ConfigEntry)entries.get(position)).ref);

        // Check product
        if (!ProductCatalog.isKnownProduct(ref)) {
            // An unknown reference returns null with no message to the user.
            return null;
        }

        // Read file
        ConfigData conf = storage.loadConfig(position, ref);
        // A null from the store is passed on silently; only an invalid config shows an error
        // dialog.
        if (conf == null){
            return null;
        }
        // Check if file is valid
        if (!conf.isValid(ref)){
            // For an invalid config the error dialog is shown and execution falls through to
            // return null below.
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
            errorDialog.setTitle(R.string.dlg_wrong_configuration_title);
            errorDialog.setMessage(R.string.dlg_wrong_configuration_msg);
            errorDialog.setPositiveButton(R.string.button_ok,null);
            errorDialog.create().show();
        }
        else {
            // Configuration is correct
            return conf;
        }
        return null;
    }

    public static HistoryDialog newInstance()
    {
        return new HistoryDialog();
    }

    /**
     * Modal dialog that allows to show the location of a past configuration from the history
     * list or to load it as the current configuration.
     * @param position position in the entry list
     */
    private void showItemOptions(final int position){
        // Create an AlertDialog to select the operation to perform
        CharSequence[] options = {getString(R.string.dlg_history_open_location), getString(R.string.dlg_history_load_configuration)};
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        // Get the entry and show it in the dialog title
        ConfigEntry entry = (ConfigEntry) entries.get(position);
        // The title is HTML: short date, two non-breaking spaces, "Ref." and the reference, a line
        // break, then the description. The description is inserted as is, so markup in it is
        // rendered.
        alert.setTitle(Html.fromHtml(formatDate(entry.date) + "&nbsp;&nbsp;Ref." + entry.ref + "<br>" + entry.description));

        alert.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                Intent output;
                ConfigEntry entry = (ConfigEntry) entries.get(position);
                // Item indexes follow the options array: 0 opens the location, 1 loads the
                // configuration.
                if (item == 0){
                    // Get coordinates
                    String[] zone = entry.zone.split(",");
                    // zone must hold "latitude,longitude". Fewer than two parts, or non-numeric
                    // text, throws here inside the click handler.
                    double latitude = Double.parseDouble(zone[0]);
                    double longitude = Double.parseDouble(zone[1]);
                    // A latitude of exactly 0 is taken as "no location", whatever the longitude.
                    if (latitude ==0){
                        Toast toast = Toast.makeText(activity,getString(R.string.text_no_location),Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else{
                        activity.showMap(latitude, longitude, formatDate(((ConfigEntry) entries.get(position)).date) + "  Ref. " + ((ConfigEntry) entries.get(position)).ref);
                    }

                }
                else{
                    output = new Intent();
                    // config is null when loadConfig fails. The Intent is still built and sent,
                    // with a null "config" extra.
                    ConfigData config = loadConfig(position);
                    output.putExtra("name", entry.name);
                    output.putExtra("ref", entry.ref);
                    output.putExtra("date", entry.date);
                    output.putExtra("zone", entry.zone);
                    output.putExtra("description", entry.description);
                    output.putExtra("config", config);

                    // The result goes straight to the activity's onActivityResult with request
                    // code 12, and the activity must read the extras set above under that code.
                    activity.onActivityResult(12, Activity.RESULT_OK, output);
                    // Closes the history dialog itself without calling saveHistory, so deletions
                    // not yet confirmed with OK are not written.
                    HistoryDialog.this.dialog.dismiss();
                }
            }
        });
        AlertDialog alert4 = alert.create();
        alert4.show();

    }

    /**
     * Saves the list of configuration in the history XML file.
     */
    private void saveHistory(){
        // No list is passed; what is written comes from the state held by storage.
        String sFilePath = storage.getFilePath(activity, fileName);
        storage.writeFile(activity, sFilePath);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (getDialog() == null)
        {
            return;
        }
        // Width is the full screen width reported by the activity, and height keeps whatever the
        // window already has. This runs in onStart because the window exists only once the dialog
        // is created.
        int dialogWidth = screenWidth;// ViewGroup.LayoutParams.MATCH_PARENT
        int dialogHeight = getDialog().getWindow().getAttributes().height;// ViewGroup.LayoutParams.WRAP_CONTENT
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The dialog from super is discarded; the AlertDialog built below is returned.
        super.onCreateDialog(savedInstanceState);

        this.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout content is inflated from the correspondent XML file
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_history, null);
        activity = (MainActivity) getActivity();
        Point globalScreenSize = activity.displaySize;
        screenWidth = globalScreenSize.x;
        screenHeight = globalScreenSize.y;

        // Initialise flag and parameters to get configs
        changed = false;
        // Set here so saveHistory, which reads it later, uses the same file that was listed.
        fileName = "avantx_history.xml";
        storage = new Measurement();

        // Fill list with stored entries
        String sFilePath = storage.getFilePath(activity, fileName);
        entries = storage.listRecords(activity, sFilePath);
        // Row positions are later passed to storage.loadConfig, so sorting has to happen before
        // the adapter is bound, and the list must not be reordered afterwards.
        storage.sortByDate(true);

        listView = dialogView.findViewById(R.id.listView_history);
        // The adapter holds the same list object as entries, so removals in the adapter and
        // clearAll act on one list.
        historyAdapter = new HistoryAdapter(activity, entries);
        listView.setAdapter(historyAdapter);

        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index,
                                    long arg3) {

                view.setSelected(true);
                historyAdapter.setSelectedIndex(index);
                historyAdapter.notifyDataSetChanged();
                showItemOptions(index);
            }

        });
        // Creates title view
        TextView title = new TextView(getActivity().getApplicationContext());
        String mensaje = getResources().getString(R.string.text_history);
        title.setText(mensaje.toUpperCase());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(5, 5, 5, 5);
        title.setBackgroundResource(R.drawable.title_background);
        builder.setCustomTitle(title);

        builder.setView(dialogView);
        // Create button to close the dialog without action
        builder.setNegativeButton(R.string.button_cancel, null);
        // Create general OK button
        builder.setPositiveButton(R.string.button_ok, null);
        // Create clear all button
        builder.setNeutralButton(R.string.button_eliminar_todo, null);

        // Buttons get null listeners above and real ones in onShow, because a listener set through
        // getButton does not auto-dismiss. That lets Clear All keep the dialog open. getButton
        // returns the buttons only once the dialog is shown.
        dialog = builder.create();

        // Assign buttons actions
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Define positive button
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveAndDismiss();
                    }
                });
                // Define negative button
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Define clear all button
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the list but keeps the dialog open; nothing is saved until OK.
                        clearAll();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Convert a stored date to its short display form.
     * @param date stored date
     * @return the short date, or the given text if it cannot be parsed.
     */
    public String formatDate(String date) {

        // The stored form has a four-digit year and seconds. The display form drops the seconds
        // and shortens the year to two digits. Text not matching the stored form is returned
        // unchanged.
        SimpleDateFormat entryFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());
        String formattedDate = date;

        try {
            // parse reads from the start and ignores trailing text. A value without the time part
            // fails and is shown as stored.
            Date d = entryFormat.parse(date);
            if (d != null) formattedDate = dateFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    /** Class for the history list adapter */
    public class HistoryAdapter extends BaseAdapter
    {

        int selectedIndex = -1;
        MainActivity activity;
        public ArrayList entries;

        public HistoryAdapter(Activity a, ArrayList l)
        {
            activity = (MainActivity) a;
            entries = l;
        }

        public void setSelectedIndex(int ind){
            selectedIndex = ind;
        }

        @Override
        public int getCount()
        {
            return entries.size();
        }

        @Override
        public Object getItem(int p)
        {
            return entries.get(p);
        }

        @Override
        public long getItemId(int p)
        {
            // There are no stable ids; every row reports 0.
            return 0;
        }

        /** Internal class to avoid multiple calls to findviewbyid, only needed the first time */
        private class ViewHolder {
            private TextView referenceView;
            private TextView dateView;
            private TextView descriptionView;
            private LinearLayout deleteLayout;
            private ImageView deleteButton;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            View vi = convertView;
            if (convertView == null)
            {
                vi = activity.getLayoutInflater().inflate(R.layout.list_history_row, null);
                holder = new ViewHolder();
                holder.referenceView = vi.findViewById(R.id.reference);
                holder.dateView = vi.findViewById(R.id.date);
                holder.descriptionView = vi.findViewById(R.id.description);
                holder.deleteButton = vi.findViewById(R.id.delete);
                holder.deleteLayout = vi.findViewById(R.id.delete_layout);
                vi.setTag(holder);
            }
            else {
                holder = (ViewHolder)vi.getTag();
            }

            ConfigEntry entry = (ConfigEntry)entries.get(position);
            holder.dateView.setText(formatDate(entry.date));
            holder.referenceView.setText(entry.ref);
            holder.descriptionView.setText(entry.description);
            // The listener is reset on each bind, so a recycled row deletes the entry at its
            // current position, not the one it was first built for.
            holder.deleteLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the list for saving on OK; the deletion is in memory only until then.
                    HistoryDialog.this.changed = true;
                    entries.remove(position);
                    notifyDataSetChanged();
                }
            });

            return vi;
        }
    }
}
