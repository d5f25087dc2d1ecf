/*
 * Lists the saved configurations for the current unit and loads the chosen one into the
 * SmartkomConfig held by MainActivity. onCreateDialog reads the list file named after the unit's
 * reference, adds a generated default entry, sorts the items and shows them in a ListView whose
 * adapter tracks the selected position. The buttons are wired in onShow so that they can keep the
 * dialog open. OK loads the selection through loadSelected and loadConfig, Delete removes an entry
 * after confirmation, and both OK and Cancel rewrite the file without the default entry, but only
 * when a deletion set the changed flag.
 */
package com.elralor.asuite.smartkom;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import widget.ConfigEntry;
import app.dialogs.ConfigListAdapter;
import app.dialogs.ConfigReferences;

import java.io.InvalidClassException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class ChannelDialog2 extends DialogFragment {

    private int dialogWidth,dialogHeight;
    private SmartkomConfig settings;
    private MainActivity activity;
    /**
     * File key for the current unit reference; reading the list and persistConfigs both build the
     * file path from it.
     */
    private String defaultKey = "";
    View view;
    ListView listView;
    ConfigListAdapter adapter;
    /**
     * Holds ConfigEntry items; an adapter position is used both to index this list and to ask the
     * store for the matching config.
     */
    ArrayList configs;
    ConfigListStore store;
    /**
     * Set only by a confirmed delete, so closing the dialog rewrites the file only after something
     * was removed.
     */
    Boolean changed=false;
    /**
     * Name of the most recently loaded entry, sent back to the activity under "filename".
     */
    String selectedFile="";
    AlertDialog dialog;

    @Override
    public void onStart() {
        super.onStart();
        //Rescale the dialog
        if (getDialog()== null)
            return;
        // This uses the width computed in onCreateDialog, which is 90% of the display width.
        getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
    }

    private boolean loadSelected() {
        // The adapter uses -1 to mean no selection; in that case a toast is shown and the dialog
        // stays open.
        if (adapter.getSelectedPosition()==-1) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_not_selected, Toast.LENGTH_SHORT).show();
            return false;
        }
        return loadConfig(adapter.getSelectedPosition());
    }

    /**
     * Adds an entry built from a fresh SmartkomConfig for the current unit reference, named and
     * described from string resources, with the reference as its zone text and today's date
     * formatted day/month/year.
     */
    private void saveDefaultConfig() {
        String name=getResources().getString(R.string.config_default_name);
        String description=getResources().getString(R.string.config_default_description);
        //Get current date
        Calendar c=Calendar.getInstance();
        SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
        String strDate=sdf.format(c.getTime());
        //Get current zone
        String strZone=String.valueOf(activity.currentRef);
        store.storeConfig(name,strZone,"_default_zone",strDate,description,new SmartkomConfig(activity.currentRef));
    }

    /**
     * Deletion changes only the in-memory list; the file is written later, when OK or Cancel sees
     * changed set.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.button_eliminar);
        builder.setMessage(R.string.pregunta_eliminar);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Remove
                if (adapter.getSelectedPosition()>=0) {
                    configs.remove(adapter.getSelectedPosition());
                    adapter.setSelectedPosition(-1);
                    adapter.notifyDataSetChanged();
                    changed=true;
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true only when the entry exists, belongs to the current unit and copies into
     * settings without error; each failure shows its own message and returns false.
     */
    private boolean loadConfig(int position) {
        SmartkomConfig aux;
        boolean result=false;

        aux = (SmartkomConfig) store.loadConfig( position);
        if (aux==null)
            return false;

        //Does it correspond to the current unit?
        if (!aux.isValid(activity.currentRef)) {
            //Show an error dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dlg_wrong_configuration_title);
            builder.setMessage(R.string.dlg_wrong_configuration_msg);
            builder.setPositiveButton(R.string.button_ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }
        try {
            // The name is recorded before the copy, so a failed copy still leaves it set even
            // though the method returns false.
            selectedFile=((ConfigEntry) configs.get( position)).name;

            settings.copyFrom(aux);//InvalidClassException

            //Check for the maximum number of allowed channels
            int slots=store.getSlotCount(position);
            // Too many slots for the unit's lower channel limit only triggers a warning; the load
            // still succeeds and result becomes true.
            if (slots > ConfigReferences.getLowChannelLimit(activity.currentRef)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dlg_channels_max_channels_title);
                builder.setMessage(R.string.avant6_dlg_channels_max_channels_message);
                builder.setPositiveButton(R.string.button_ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            result=true;
        } catch (InvalidClassException ex) {
            Toast.makeText(getActivity().getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }


        return result;
    }

    public static ChannelDialog2 newInstance() {
        ChannelDialog2 f = new ChannelDialog2();
        return f;
    }

    private void removeDefaultConfig() {
        // Removes only the first entry whose name matches the default name. The break right after
        // the removal is required, because advancing this iterator after a direct list removal
        // would throw ConcurrentModificationException.
        Iterator iterator = configs.iterator();
        while (iterator.hasNext()) {
            ConfigEntry entry = (ConfigEntry) iterator.next();
            if (entry.name.equals(getResources().getString(R.string.config_default_name))) {
                //Remove
                configs.remove(entry);
                break;
            }
        }
    }

    private void persistConfigs() {
        // This uses the same file path the list was read from in onCreateDialog.
        String filePath=store.getFilePath(activity,defaultKey);
        store.writeFile(activity,filePath);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        //Use style 2 (no frame) with the dialog theme
        setStyle(2, android.R.style.Theme_Dialog);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());

        //Append the layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_open, null);

        activity=(MainActivity) getActivity();
        settings=((SmartkomConfig) activity.getConfig());

        // Get display size and set size to 90%
        Point size = activity.displaySize;
        // Subtracting a tenth gives about 90%: a display 1080 pixels wide gives 1080 - 108 = 972.
        dialogWidth = size.x - (size.x  / 10);
        dialogHeight = size.y - (size.y  / 10);

        //Now, create the saved config list
        defaultKey=ConfigReferences.getConfigFileName(activity.currentRef);
        store=new SmartkomConfigList(activity.currentRef);
        String filePath=store.getFilePath(activity,defaultKey);
        configs=store.listConfigs(activity,filePath);
        //Save a default reference
        saveDefaultConfig();
        //Sort the items
        store.sortItems();

        listView=(ListView) view.findViewById(R.id.listView_configs);
        adapter= new ConfigListAdapter(((MainActivity) activity),configs);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        //Callback for list item selection
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent,View view,int position,long id) {
                view.setSelected(true);
                // Storing the position in the adapter and then notifying it redraws the rows so
                // that the highlight follows the tap.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });

        //Create the title
        TextView titleView=new TextView(getActivity().getApplicationContext());
        titleView.setText(getResources().getString(R.string.title_load_config));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(5,5,5,5);
        titleView.setBackgroundResource(R.drawable.title_background);

        // Set custom view
        builder.setCustomTitle(titleView);
        builder.setView(view);
        // Add action buttons
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_eliminar, null);//Handled in the onShow method

        dialog=builder.create();

        //When disabling close,the dialog won't be closed. You have to set the onClickListener afterwards
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Nothing happens when no row is selected or when the selected row is the
                        // generated default entry, so that entry cannot be deleted.
                        if (adapter.getSelectedPosition() >= 0) {
                            //Check if /default has been selected
                            String defaultName=getResources().getString(R.string.config_default_name);
                            if (((ConfigEntry) configs.get(adapter.getSelectedPosition())).name.equals(defaultName))
                                return;
                        } else
                            return;

                        //Delete. Ask for confirmation
                        confirmDelete();

                    }
                });
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //If something has been loaded, get out
                        if (loadSelected()) {

                            if (changed) {
                                //Persist the list without the default entry
                                removeDefaultConfig();
                                persistConfigs();
                            }

                            Intent data = new Intent();
                            data.putExtra("filename",selectedFile);
                            // The result goes straight to the activity with request code 4, and
                            // the dialog is then closed by hand because this listener replaced the
                            // builder's default dismiss.
                            activity.onActivityResult(4,Activity.RESULT_OK,data);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel still saves deletions, so a removal confirmed earlier is kept
                        // even though no configuration was loaded.
                        if (changed) {
                            //Persist the list without the default entry
                            removeDefaultConfig();
                            persistConfigs();
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
