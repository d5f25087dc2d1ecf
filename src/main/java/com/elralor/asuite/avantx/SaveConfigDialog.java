/*
 * Dialog that saves the current configuration under a name the user chooses and lets the user
 * delete stored configurations. onCreateDialog picks the store type from the model, loads its
 * records into a list, and wires the three buttons once the dialog is shown. Selecting a row
 * copies its name and description into the inputs. Saving either adds a new record or, after
 * confirmation, overwrites the one with the same name; it then writes the storage file and hands
 * the name to MainActivity. Deletions only edit the list and set configChanged, which makes Cancel
 * write the storage file before closing.
 */
package com.elralor.asuite.avantx;

import static android.app.Activity.RESULT_OK;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elralor.asuite.R;

import widget.ConfigEntry;
import app.config.ConfigListAdapter;
import app.config.ProductCatalog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SaveConfigDialog extends androidx.fragment.app.DialogFragment {
    private MainActivity activity;
    private ConfigData store;
    // para anchura de cuadro de diálogo
    private int dialogWidth;
    private int dialogHeight;
    /**
     * File key derived from the model reference; persistConfigs uses it to locate the storage
     * file.
     */
    private String configKey;
    View dialogView;
    EditText nameInput;
    EditText descriptionInput;
    ListView listView;
    ConfigListAdapter listAdapter;
    /**
     * Set by a confirmed delete so that Cancel knows to write the storage file.
     */
    Boolean configChanged = false;
    ArrayList configs;
    /**
     * Position of the record whose name matches the input, or -1; the overwrite confirmation
     * handler reads it when OK is clicked, so it must stay set until then.
     */
    int selectedIndex = -1;
    RecordStore configStorage;
    AlertDialog dialog;

    /**
     * Returns true only when a new record was added, so the caller dismisses the dialog; an empty
     * name or an overwrite request returns false and keeps it open. Names are compared exactly and
     * case-sensitively, and the first match wins.
     */
    private boolean saveConfig() {
        String name = nameInput.getText().toString();
        if (name.isEmpty()) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_name_is_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        selectedIndex = -1;
        for (int x = 0; x < configs.size(); x++) {
            if (((ConfigEntry)configs.get(x)).name.equals(name)) {
                selectedIndex = x;
                break;
            }
        }

        // A match leads to a second confirmation dialog. The overwrite, the file write and the
        // result all happen in its OK handler, which dismisses the save dialog itself because this
        // method has already returned false.
        if (selectedIndex != -1) {
            // Create an AlertDialog for edit confirmation
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.button_override);
            builder.setMessage(R.string.pregunta_edit);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dalog, int which) {
                    updateConfig(selectedIndex);
                    persistConfigs();
                    // Pass the config name to the main activity
                    Intent intent = new Intent();
                    intent.putExtra("filename", nameInput.getText().toString());
                    // Reports the saved name to MainActivity by calling its result handler
                    // directly with request code 2 and the "filename" extra.
                    activity.onActivityResult(2, RESULT_OK, intent);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog editDialog = builder.create();
            editDialog.show();
            return false;
        }

        // With no match, a new record is saved and the storage file rewritten before the name is
        // reported.
        addConfig();
        persistConfigs();

        // Pass the config name to the main activity
        Intent intent = new Intent();
        intent.putExtra("filename", nameInput.getText().toString());
        activity.onActivityResult(2, RESULT_OK, intent);

        return true;
    }

    /**
     * Builds a record from the inputs, with the current date formatted day/month/year and the
     * model reference as text.
     */
    private void addConfig() {
        String name = nameInput.getText().toString();
        String description = descriptionInput.getText().toString();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String modified = df.format(c.getTime());
        String model = String.valueOf(activity.reference);


        // The third field is passed empty, and store is the configuration taken from MainActivity
        // when the dialog was created.
        configStorage.save(name, model, "", modified, description, store);
    }

    /**
     * Asks for confirmation, then removes the selected row from the shown list, clears the
     * selection and both inputs, and sets configChanged. It does nothing if no row is selected
     * when OK is clicked.
     */
    private void confirmDelete() {
        // Create an AlertDialog for delete confirmation
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.button_eliminar);
        builder.setMessage(R.string.pregunta_eliminar);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dalog, int which) {
                if (listAdapter.getSelectedPosition() >= 0) {
                    // The int argument makes this a removal by position, not by object.
                    configs.remove((int) listAdapter.getSelectedPosition());
                    listAdapter.setSelectedPosition(-1);
                    listAdapter.notifyDataSetChanged();
                    nameInput.setText("");
                    descriptionInput.setText("");
                    configChanged = true;
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog editDialog = builder.create();
        editDialog.show();
    }

    /**
     * Uses the same record fields as addConfig, but writes them over the record at selectedIndex,
     * the position saveConfig found by name.
     */
    private void updateConfig(int selectedIndex) {
        String name = nameInput.getText().toString();
        String description = descriptionInput.getText().toString();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String modified = df.format(c.getTime());
        String model = String.valueOf(activity.reference);

        configStorage.update(selectedIndex, name, model, "", modified, description, store);
    }

    public static SaveConfigDialog newInstance() {
        return new SaveConfigDialog();
    }

    // Persist the configs to storage
    private void persistConfigs() {
        // Write all configs to the storage file
        String path = configStorage.getFilePath(activity, configKey);
        configStorage.writeFile(activity, path);
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        if (getDialog() == null)
            return;

        // Widens the dialog to dialogWidth and keeps the height its window already has.
        getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // No frame around the dialog
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because it's going in the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_save, null);

        // Set up essential global variables
        activity = (MainActivity) getActivity();
        store = activity.getConfig();
        // 90% of the display size: a width of 1080 gives 1080 - 108 = 972 pixels.
        dialogWidth = this.activity.displaySize.x - this.activity.displaySize.x / 10;
        dialogHeight = this.activity.displaySize.y - this.activity.displaySize.y / 10;

        // Storage file name
        configKey = ProductCatalog.getConfigFileName(activity.reference);
        // The model decides both the store type and the file key. Both must be set before records
        // are listed, and the same store later writes them back.
        if (ProductCatalog.isAmericasEdition(activity.reference)) {
            configStorage = new CatvConfigStore();
        } else {
            configStorage = new SatConfigStore();
        }

        // Load available configs from storage
        String configFilePath = configStorage.getFilePath(activity, configKey);
        // The adapter, the row click handler and the delete handler all share this list, so
        // removals show up in the list view after notifyDataSetChanged.
        configs = configStorage.listRecords(activity, configFilePath);
        configStorage.sortByName();

        // Get the configs list view and set up list adapter
        listView = (ListView) dialogView.findViewById(R.id.listView_configs);
        listAdapter = new ConfigListAdapter(activity, configs);
        listView.setAdapter(listAdapter);

        // Listen for user selection
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Marks the row as selected in the adapter and copies its name and description
                // into the inputs, so a following save with an unchanged name takes the overwrite
                // path.
                view.setSelected(true);
                listAdapter.setSelectedPosition(position);
                listAdapter.notifyDataSetChanged();
                String name = ((ConfigEntry)configs.get(position)).name;
                nameInput.setText(name);
                String description = ((ConfigEntry)configs.get(position)).description;
                descriptionInput.setText(description);
            }
        });

        // Get the name and filter it (only the length filter is applied)
        nameInput = (EditText) dialogView.findViewById(R.id.editText_name);
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });

        // Get the description and filter it (only the length filter is applied)
        descriptionInput = (EditText) dialogView.findViewById(R.id.editText_description);
        filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        descriptionInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });

        // The dialog title
        TextView title = new TextView(getActivity().getApplicationContext());
        title.setText(getResources().getString(R.string.title_save_config));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(-1);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(5, 5, 5, 5);
        title.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.title_background));

        // Add buttons, set title and view
        builder.setCustomTitle(title);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);

        // The delete button only acts when a config is selected
        builder.setNeutralButton(R.string.button_eliminar, null);

        // Create the dialog
        dialog = builder.create();

        // When shown, override the cancel, save and delete buttons
        // Handlers are set here so that a click does not always dismiss the dialog
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The delete button click
                Button deletebutton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                deletebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listAdapter.getSelectedPosition() >= 0) {
                            // Can't delete default config!
                            String defaultName = getResources().getString(R.string.config_default_name);
                            if (!((ConfigEntry)configs.get(listAdapter.getSelectedPosition())).name.equals(defaultName)) {
                                confirmDelete();
                            }
                        }
                    }
                });

                // The save button click
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (saveConfig()) {
                            dialog.dismiss();
                        }
                    }
                });

                // The cancel button click
                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Write storage file if config changed
                        if (configChanged) {
                            persistConfigs();
                        }
                        // The negative button closes the dialog itself here, since its default
                        // dismiss handling was replaced.
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }
}
