/*
 * Shows the saved configurations for the current device reference and lets the user save the live
 * configuration under a new or existing name, or delete an entry. onCreateDialog loads the list
 * from a file whose path follows from activity.currentRef, then wires the OK, Cancel and Delete
 * buttons once the dialog is shown. saveConfig either appends or, after a confirmation,
 * overwrites, then writes the file and hands the typed name to MainActivity with request code 5. A
 * delete only changes the list in memory; Cancel writes the file when one happened.
 */
package com.elralor.asuite.smartkom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import com.elralor.asuite.R;

import widget.ConfigEntry;
import app.dialogs.ConfigListAdapter;
import app.dialogs.ConfigReferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SaveConfigDialog extends androidx.fragment.app.DialogFragment{

    private MainActivity activity;
    ListView configListView;
    EditText nameEdit;
    EditText descriptionEdit;
    private int dialogWidth;
    private int dialogHeight;
    View dialogView;
    ConfigListStore configDatabase;
    AlertDialog dialog;
    /**
     * Set only by a confirmed delete; the Cancel handler reads it to decide whether the file must
     * be rewritten.
     */
    Boolean configChanged = false;
    private SmartkomConfig deviceConfig;
    ConfigListAdapter configAdapter;
    ArrayList savedConfigs;
    private String deviceName;
    /**
     * Position of the saved entry whose name matches the typed name, or -1; kept in a field so the
     * confirmation listener in saveConfig can still read it after saveConfig has returned.
     */
    int selectedIndex = -1;

    /**
     * Returns true only when the dialog may close at once. An empty name shows a toast and returns
     * false. A name equal to a saved entry's name (exact, case-sensitive) opens a confirmation and
     * returns false, because that confirmation dismisses the dialog itself after overwriting. A
     * new name is appended and true is returned. Both saving paths write the file and call
     * activity.onActivityResult directly with request code 5 and the typed name under "filename".
     */
    private boolean saveConfig(){

        String configName;
        configName = nameEdit.getText().toString();

        if(configName.isEmpty()){
            Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_name_is_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Reset on every attempt so a match from an earlier attempt cannot steer this one.
        selectedIndex = -1;

        // The first match wins, so with duplicate names only the earliest entry is overwritten.
        for(int i = 0; i < savedConfigs.size(); i++){
            if(((ConfigEntry)savedConfigs.get(i)).name.equals(configName)){
                selectedIndex = i;
                break;
            }
        }

        if(selectedIndex != -1){
           AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

           alert.setTitle(R.string.button_override);
           alert.setMessage(R.string.pregunta_edit);

           alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    overwriteConfig(selectedIndex);
                    persistConfigs();
                    Intent mIntent = new Intent();
                    mIntent.putExtra("filename", nameEdit.getText().toString());
                    // A direct method call, not a result delivered by the framework, so the
                    // activity handles it before this dialog closes.
                    activity.onActivityResult(5, Activity.RESULT_OK, mIntent);
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
           });

           alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
           });
           alert.create().show();
           return false;
        }else{
            storeNewConfig();
            persistConfigs();
            Intent mIntent = new Intent();
            mIntent.putExtra("filename", nameEdit.getText().toString());
            activity.onActivityResult(5, Activity.RESULT_OK, mIntent);
            return true;
        }
    }

    /**
     * The date is day/month/year in the default time zone. The model is activity.currentRef as
     * decimal text.
     */
    private void storeNewConfig(){
        String name = nameEdit.getText().toString();
        String description = descriptionEdit.getText().toString();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String date = sdf.format(calendar.getTime());
        String model = String.valueOf(activity.currentRef);

        configDatabase.storeConfig(name, model, "", date, description, deviceConfig);
    }

    /**
     * The highlighted row is read again when OK is pressed, and nothing is removed if no row is
     * selected by then. After removal the selection and both fields are cleared so they no longer
     * show the deleted entry.
     */
    private void confirmDelete(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.button_eliminar);

        alert.setMessage(R.string.pregunta_eliminar);

        alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(configAdapter.getSelectedPosition() >= 0) {
                    savedConfigs.remove(configAdapter.getSelectedPosition());
                    configAdapter.setSelectedPosition(-1);
                    configAdapter.notifyDataSetChanged();
                    nameEdit.setText("");
                    descriptionEdit.setText("");
                    configChanged = true;
                }
            }
        });

        alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.create().show();
    }

    /**
     * Builds the same values as storeNewConfig (today's date as dd/MM/yyyy, currentRef as the
     * model) but replaces the entry at index through storeConfigAt instead of adding one.
     */
    private void overwriteConfig(int index){
        String name = nameEdit.getText().toString();
        String description = descriptionEdit.getText().toString();

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String date = sdf.format(calendar.getTime());
        String model = String.valueOf(activity.currentRef);
        configDatabase.storeConfigAt(index, name, model, "", date, description, deviceConfig);
    }

    public static SaveConfigDialog newInstance() {
        return new SaveConfigDialog();
    }

    /**
     * Recomputes the path from deviceName on each call, so it can only run after onCreateDialog
     * has set configDatabase and deviceName.
     */
    private void persistConfigs(){
        String fileName = configDatabase.getFilePath(activity, deviceName);
        configDatabase.writeFile(activity, fileName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog; there is then no window
        // to size.
        if (getDialog() == null) {
            return;
        }

        // Only the width changes; the height stays as the window currently has it.
        getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        super.onCreateDialog(savedInstanceState);

        // style 2: no frame
        setStyle(2, android.R.style.Theme_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
        String fileName;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_save, null);

        activity = (MainActivity)getActivity();

        deviceConfig = activity.getConfig();
        dialogWidth = activity.displaySize.x;
        // A tenth is cut off with integer division: a display 1080 pixels wide gives 1080 - 108 =
        // 972.
        dialogWidth -= dialogWidth / 10;
        dialogHeight = activity.displaySize.y;
        dialogHeight -= dialogHeight / 10;

        // The list file's path follows from currentRef through deviceName, and persistConfigs
        // derives the same path again later.
        deviceName = ConfigReferences.getConfigFileName(activity.currentRef);

        configDatabase = new SmartkomConfigList(activity.currentRef);
        fileName = configDatabase.getFilePath(activity, deviceName);

       savedConfigs = configDatabase.listConfigs(activity, fileName);

        configDatabase.sortItems();

        configListView = (ListView) dialogView.findViewById(R.id.listView_configs);

        configAdapter = new ConfigListAdapter(activity, savedConfigs);
        configListView.setAdapter(configAdapter);
        configListView.setTextFilterEnabled(true);

        // Selecting a row copies its name and description into the fields, so pressing OK without
        // changing the name takes saveConfig's overwrite path for that entry.
        configListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                configAdapter.setSelectedPosition(position);
                configAdapter.notifyDataSetChanged();

                String configName = ((ConfigEntry)savedConfigs.get(position)).name;
                nameEdit.setText(configName);

                String configDescription = ((ConfigEntry)savedConfigs.get(position)).description;
                descriptionEdit.setText(configDescription);
            }
        });

        // Returning an empty string rejects the whole insertion if any inserted character is not a
        // letter or digit; returning null keeps the insertion unchanged.
        InputFilter validateNameFilter = new InputFilter(){
            @Override
            public CharSequence filter(CharSequence source, int i, int i1, Spanned spanned, int i2, int i3) {
                for (int k = i; k < i1; k++) {
                    if(!Character.isLetterOrDigit(source.charAt(k))){
                        return "";
                    }
                }
                return null;
            }
        };

        int filterNumber = 32;
        nameEdit = (EditText) dialogView.findViewById(R.id.editText_name);

        InputFilter[] fArray1 = new InputFilter[1];
        fArray1[0] = new InputFilter.LengthFilter(filterNumber);
        // nameEdit accepts at most 32 characters.
        nameEdit.setFilters(fArray1);

        // Works like the name filter but also lets space characters through.
        InputFilter validateDescriptionFilter = new InputFilter(){
            @Override
            public CharSequence filter(CharSequence source, int i, int i1, Spanned spanned, int i2, int i3) {
                for (int k = i; k < i1; k++) {
                    if(!Character.isLetterOrDigit(source.charAt(k)) && !Character.isSpaceChar(source.charAt(k))){
                        return "";
                    }
                }
                return null;
            }
        };

        int filterNumber2 = 64;
        descriptionEdit = (EditText) dialogView.findViewById(R.id.editText_description);

        InputFilter[] fArray2 = new InputFilter[1];
        fArray2[0] = new InputFilter.LengthFilter(filterNumber2);
        // descriptionEdit accepts at most 64 characters.
        descriptionEdit.setFilters(fArray2);



        TextView title = new TextView(getActivity().getApplicationContext());
        title.setText(getResources().getString(R.string.title_save_config));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(5,5,5,5);
        title.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.title_background));

        builder.setCustomTitle(title);
        builder.setView(dialogView);

        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_eliminar, null);

        dialog = builder.create();

        // Button handlers are set here so that the dialog stays open when saving fails
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Delete does nothing without a selected row, and it refuses the entry whose name
                // equals R.string.config_default_name, so that entry cannot be removed here.
                Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(configAdapter.getSelectedPosition() >= 0) {
                            String defaultConfig = getResources().getString(R.string.config_default_name);
                            if(((ConfigEntry) savedConfigs.get(configAdapter.getSelectedPosition())).name.equals(defaultConfig)){
                                return;
                            }
                            confirmDelete();
                        }
                    }
                });

                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes only after a new-name save; an empty name or a pending overwrite
                        // confirmation keeps the dialog open.
                        if(saveConfig()){
                            dialog.dismiss();
                        }
                    }
                });

                Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each save has already written the file, so only deletions can leave
                        // unwritten changes behind.
                        if (configChanged) {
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
