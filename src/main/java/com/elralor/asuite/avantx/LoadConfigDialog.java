package com.elralor.asuite.avantx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elralor.asuite.R;

import widget.ConfigEntry;
import app.config.ConfigListAdapter;
import app.config.ProductCatalog;

import java.io.InvalidClassException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Dialog fragment responsible for displaying and loading available configurations.
 */
public class LoadConfigDialog extends androidx.fragment.app.DialogFragment {
    /** MainActivity reference */
    private MainActivity activity;

    /**
     * The activity's own configuration object. loadConfig copies into it, so a successful load
     * changes the activity's state before any result is sent.
     */
    private ConfigData config;

    /** List of configurations */
    ArrayList configs;

    /** ListView element for the ListView dynamic created */
    ListView listView;

    /** Custom view for the content dialog */
    View dialogView;

    /** Dialog object */
    AlertDialog dialog;

    /** Dialog width */
    private int dialogWidth;

    /** Dialog height */
    private int dialogHeight;

    /** Default filename for configuration file */
    private String fileName = "";

    /** Class used to get and update stored configuration files */
    RecordStore storage;

    /** Flag activated when any list change appears */
    Boolean changed = false;

    /** Adapter to avoid multiple call to getView */
    ConfigListAdapter adapter;

    /** Name of the configuration file selected */
    String selectedFileName = "";

    public static LoadConfigDialog newInstance()
    {
        return new LoadConfigDialog();
    }

    /**
     * Check if any configuration file has been selected.
     * @return true if a configuration has been selected and loaded, false otherwise.
     */
    private boolean hasSelection() {
        // Check if any selection
        if (adapter.getSelectedPosition() == -1) {
            // No changes
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_not_selected, Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }

        // Also loads the selected row; false is returned if loadConfig fails.
        return loadConfig(adapter.getSelectedPosition());
    }

    /**
     * Add a default configuration to the list.
     */
    private void addDefaultConfig(){
        // The default entry is added each time the dialog opens, and removeDefaultConfig runs
        // before every saveConfigs call so it is taken out before the list is written.
        String sName = getResources().getString(R.string.config_default_name);
        String sDescription = getResources().getString(R.string.config_default_description);
        Calendar c = Calendar.getInstance();
        // Date only, with no time, in the default locale.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String sDate = df.format(c.getTime());

        String sRef = String.valueOf(activity.reference);

        String sZone = "_default_zone";

        // The entry gets a new ConfigData for the current product reference.
        storage.save(sName, sRef, sZone, sDate, sDescription, new ConfigData(activity.reference));
    }

    /**
     * Show dialog asking for confirmation.
     */
    private void confirmDelete()
    {
        // Create an AlertDialog to confirm the operation
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.button_eliminar);
        alert.setMessage(R.string.pregunta_eliminar);

        // Create OK button
        alert.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){

                // Check if the selected config is valid
                if (adapter.getSelectedPosition() < 0){
                    return;
                }
                // Delete config
                configs.remove(adapter.getSelectedPosition());
                // Reset selection
                adapter.setSelectedPosition(-1);
                // Selection is reset because the removed index no longer refers to the same entry.
                // changed makes both OK and Cancel write the file.
                adapter.notifyDataSetChanged();
                changed = true;
            }
        });

        // Create cancel button and set empty listener
        alert.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert3 = alert.create();
        alert3.show();
    }

    /**
     * Load configuration stored on position {index} of the configuration list.
     * @param index position of the entry in the configuration list
     * @return true if the configuration has been loaded, false if there has been any error.
     */
    private boolean loadConfig(int index){
        // Read file
        ConfigData conf = storage.loadConfig(index, activity.reference);
        // Check null
        if (conf == null){
            // A null from the store returns false without a message.
            return false;
        }
        // Check if file is valid
        if (!conf.isValid(activity.reference)){
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
            errorDialog.setTitle(R.string.dlg_wrong_configuration_title);
            errorDialog.setMessage(R.string.dlg_wrong_configuration_msg);
            errorDialog.setPositiveButton(R.string.button_ok,null);
            errorDialog.create().show();
            return false;
        }
        try {
            // Set before the copy, so it stays set even if copyFrom throws.
            selectedFileName = ((ConfigEntry) configs.get(index)).name;
            config.copyFrom(conf);

            // Only a warning: the configuration has already been copied and true is still
            // returned.
            if (storage.getRecordState(index)>ProductCatalog.getKeyLength(activity.reference))
            {
                // Channels number greater than supported number
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dlg_channels_max_channels_title);
                builder.setMessage(R.string.dlg_channels_max_channels_message);
                builder.setPositiveButton(R.string.button_ok, null);
                AlertDialog alert9 = builder.create();
                alert9.show();
            }
            return true;
        } catch (InvalidClassException e) {
            // copyFrom may have stopped partway, and config is not restored here.
            return false;
        }
    }

    /**
     * Saves the configuration in the correspondent XML file.
     */
    private void saveConfigs()
    {
        String sFilePath = storage.getFilePath(activity, fileName);
        storage.writeFile(activity, sFilePath);
    }

    /**
     * Remove the default config from the configuration list (if existing).
     */
    private void removeDefaultConfig(){
        // The break is required, because removing from the list inside a for-each throws
        // ConcurrentModificationException on the next iteration. Only the first entry with the
        // default name is removed.
        for (ConfigEntry e : (ArrayList<ConfigEntry>) configs){
            if (e.name.equals(getResources().getString(R.string.config_default_name))){
                configs.remove(e);
                break;
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (getDialog() == null)
        {
            return;
        }
        // Width is 9/10 of the screen; height keeps the window's own value.
        getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        this.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout content is inflated from the correspondent XML file
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_open, null);
        activity = (MainActivity) getActivity();
        config = activity.getConfig();
        Point bestSize = activity.displaySize;
        // Only 9/10 of the screen is used
        dialogWidth=bestSize.x-bestSize.x/10;
        dialogHeight=bestSize.y-bestSize.y/10;

        // Get config file name depending on situation
        fileName = ProductCatalog.getConfigFileName(activity.reference);
        // fileName and the store class both depend on the product reference. saveConfigs later
        // writes to the same file through the same store.
        if (ProductCatalog.isAmericasEdition(activity.reference)) {
            storage = new CatvConfigStore();
        } else {
            storage = new SatConfigStore();
        }
        // Fill list with stored configurations
        String sFilePath = storage.getFilePath(activity, fileName);
        configs = storage.listRecords(activity, sFilePath);

        // Added before sorting so the default entry takes its place in name order.
        addDefaultConfig();
        storage.sortByName();

        listView = dialogView.findViewById(R.id.listView_configs);
        adapter = new ConfigListAdapter(activity, configs);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index,
                                    long arg3) {
                view.setSelected(true);
                LoadConfigDialog.this.adapter.setSelectedPosition(index);
                LoadConfigDialog.this.adapter.notifyDataSetChanged();
            }

        });
        // Creates title view
        TextView title = new TextView(getActivity().getApplicationContext());
        String mensaje = getResources().getString(R.string.title_load_config);
        title.setText(mensaje);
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
        // Create delete button
        builder.setNeutralButton(R.string.button_eliminar, null);

        dialog = builder.create();

        // Assign buttons actions
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Define delete button
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Nothing happens without a selection, and the default entry cannot be
                        // deleted.
                        if (adapter.getSelectedPosition()>=0) {
                            // The default configuration cannot be deleted
                            String sName = getResources().getString(R.string.config_default_name);
                            if (((ConfigEntry) configs.get(adapter.getSelectedPosition())).name.equals(sName)){
                                return;
                            }
                            confirmDelete();
                        }
                    }
                });
                // Define positive button
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // While no row is selected, OK only shows a toast and the dialog stays
                        // open.
                        if (hasSelection()) {
                            // Remove default config and save list in file
                            if (changed) {
                                removeDefaultConfig();
                                saveConfigs();
                            }
                            Intent output = new Intent();
                            output.putExtra("filename", selectedFileName);
                            // Request code 1 carries only "filename"; the configuration itself was
                            // already copied into the activity's config by loadConfig.
                            activity.onActivityResult(1, Activity.RESULT_OK, output);
                            dialog.dismiss();
                        }
                    }
                });
                // Define negative button
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel still saves deletions confirmed earlier, unlike the history
                        // dialog, where Cancel discards them.
                        if (changed) {
                            removeDefaultConfig();
                            saveConfigs();
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
