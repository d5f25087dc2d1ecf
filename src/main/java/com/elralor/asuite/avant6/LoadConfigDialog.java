/*
 * Lists the stored configurations for the current model plus a generated default entry. The user
 * can pick one to copy into the activity's configuration, or delete any entry but the default.
 * onCreateDialog loads the list from a file named after the model, adds the default and wires the
 * buttons. confirmSelection and applyConfig check the chosen row and copy it, then the chosen name
 * goes back through activity.onActivityResult. Deletions stay in memory; on OK or Cancel, if
 * anything changed, the default entry is taken out of the list and the store writes the file.
 */
package com.elralor.asuite.avant6;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import widget.ConfigAdapter;
import widget.ConfigEntry;
import app.gesture.ModelConfig;

import java.io.InvalidClassException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class LoadConfigDialog extends DialogFragment {
    private MainActivity activity;
    /**
     * Object returned by activity.getConfig(); a successful load copies the chosen configuration
     * into it.
     */
    private AvantConfig config;
    private int dialogWidth, dialogHeight;
    View dialogView;
    ListView configList;
    ConfigAdapter adapter;
    ArrayList entries;
    FileStore store;
    /**
     * Set by a confirmed delete; decides whether closing writes the file.
     */
    Boolean changed = false;
    AlertDialog dialog;
    private String fileName = "";
    /**
     * Name of the last row that passed the validity check in applyConfig; sent back on OK.
     */
    String selectedFile = "";

    /**
     * Returns false with a toast when nothing is selected, otherwise the result of applying the
     * selected row.
     */
    private boolean confirmSelection() {
        if (adapter.getSelectedPosition() == -1) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_not_selected, Toast.LENGTH_SHORT).show();
            return false;
        }
        return applyConfig(adapter.getSelectedPosition());
    }

    // Adds the model's default configuration to the list of entries
    private void addDefaultConfig() {
        String name = getResources().getString(R.string.config_default_name);
        String description = getResources().getString(R.string.config_default_description);
        Calendar calendar = Calendar.getInstance();
        // The date carries only the day, with no time, and uses the default locale; the model
        // reference becomes both the entry's ref and the model of a new AvantConfig.
        String date = new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());
        String ref = String.valueOf(activity.reference);
        // "_default_zone" goes in the zone field in place of coordinates.
        store.saveEntry(name, ref, "_default_zone", date, description, new AvantConfig(activity.reference));
    }

    private void confirmDelete() {
        AlertDialog.Builder dialogX = new AlertDialog.Builder(getActivity());
        dialogX.setTitle(R.string.button_eliminar);
        dialogX.setMessage(R.string.pregunta_eliminar);
        dialogX.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection is checked again at confirm time, then reset to -1 after removal
                // because every later row shifts up by one.
                if (adapter.getSelectedPosition() >= 0) {
                    entries.remove(adapter.getSelectedPosition());
                    adapter.setSelectedPosition(-1);
                    adapter.notifyDataSetChanged();
                    changed = true;
                }
            }
        });
        dialogX.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogX.create().show();
    }

    /**
     * Returns true only if the stored configuration exists, passes isValid for the current model
     * and copies without error. An invalid configuration shows an alert and returns false. An
     * InvalidClassException from copyFrom also returns false, with selectedFile already set to the
     * row's name.
     */
    private boolean applyConfig(int position) {
        AvantConfig tmpConfig = store.getConfig(position, activity.reference);
        if (tmpConfig != null) {
            if (!tmpConfig.isValid(activity.reference)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dlg_wrong_configuration_title);
                builder.setMessage(R.string.dlg_wrong_configuration_msg);
                builder.setPositiveButton(R.string.button_ok, null);
                builder.create().show();
            } else {
                try {
                    selectedFile = ((ConfigEntry) entries.get(position)).name;
                    config.copyFrom(tmpConfig);
                    // A configuration whose status value exceeds the model's record length still
                    // loads and returns true, but the user is warned about the channel limit.
                    if (store.getStatus(position) > ModelConfig.getRecordLength(activity.reference)) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.dlg_channels_max_channels_title);
                        dialog.setMessage(R.string.avant6_dlg_channels_max_channels_message);
                        dialog.setPositiveButton(R.string.button_ok, null);
                        dialog.create().show();
                    }
                    return true;
                } catch (InvalidClassException e) {
                }
            }
        }
        return false;
    }

    public static LoadConfigDialog newInstance() {
        return new LoadConfigDialog();
    }

    private void removeDefaultConfig() {
        // Removes only the first entry whose name equals the localized default name and stops at
        // once; breaking right after the removal also keeps the iterator from running on a changed
        // list. A user entry with that same name would be treated as the default.
        Iterator it = entries.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ConfigEntry entry = (ConfigEntry) it.next();
            if (entry.name.equals(getResources().getString(R.string.config_default_name))) {
                entries.remove(entry);
                break;
            }
        }
    }

    private void saveConfigs() {
        String filepath = store.getFilePath(activity, fileName);
        store.writeFile(activity, filepath);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        window.setLayout(dialogWidth, window.getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        super.onCreateDialog(savedInstance);
        setStyle(2, android.R.style.Theme_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_open, null);
        activity = (MainActivity) getActivity();

        config = activity.getConfig();

        dialogWidth = activity.screenSize.x;
        // Width and height each lose a tenth by integer division, so 1080 becomes 1080 - 108 =
        // 972; only the width is applied in onStart.
        dialogWidth -= dialogWidth / 10;
        dialogHeight = activity.screenSize.y;
        dialogHeight -= dialogHeight / 10;

        // The file name comes from the model reference, so each model keeps its own list.
        fileName = ModelConfig.getConfigFileName(activity.reference);
        store = new Avant6ConfigStore();
        String filepath = store.getFilePath(activity, fileName);
        entries = store.listFiles(activity, filepath);

        addDefaultConfig();
        store.sortByName();

        configList = (ListView) dialogView.findViewById(R.id.listView_configs);
        adapter = new ConfigAdapter(activity, entries);
        configList.setAdapter(adapter);
        configList.setTextFilterEnabled(true);
        // Tapping only selects a row; loading waits for OK.
        configList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);
                adapter.setSelectedPosition(i);
                adapter.notifyDataSetChanged();
            }
        });
        TextView tvTitle = new TextView(getActivity().getApplicationContext());
        tvTitle.setText(getResources().getString(R.string.title_load_config));
        tvTitle.setTextSize(2, 20.0f);
        tvTitle.setTextColor(-1);
        tvTitle.setGravity(1);
        tvTitle.setPadding(5, 5, 5, 5);
        tvTitle.setBackgroundResource(R.drawable.title_background);
        builder.setCustomTitle(tvTitle);
        builder.setView(dialogView);
        // These null listeners are replaced in onShow so that each button runs its own checks and
        // decides whether to dismiss.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_eliminar, null);
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(-3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Delete asks for confirmation only when a row is selected and it isn't
                        // the default entry, so the default can never be deleted.
                        if (adapter.getSelectedPosition() >= 0) {
                            String defaultName = getResources().getString(R.string.config_default_name);
                            if (!((ConfigEntry) entries.get(adapter.getSelectedPosition())).name.equals(defaultName)) {
                                confirmDelete();
                            }
                        }
                    }
                });
                dialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stays open when nothing is selected or the load fails. On success it
                        // writes pending deletions, then returns the loaded name with request code
                        // 1 and RESULT_OK (-1).
                        if (confirmSelection()) {
                            if (changed) {
                                removeDefaultConfig();
                                saveConfigs();
                            }
                            Intent intent = new Intent();
                            intent.putExtra("filename", selectedFile);
                            activity.onActivityResult(1, -1, intent);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.getButton(-2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel also writes pending deletions; it just loads nothing.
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
