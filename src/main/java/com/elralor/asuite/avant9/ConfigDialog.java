/*
 * Saves the current DeviceConfig as a named entry in an XML file kept per device reference, and
 * deletes entries from that file. onCreateDialog reads the file into configs through
 * Avant9ConfigXml, sorts the entries by name, and lists them; tapping an entry copies its name and
 * description into the edit fields. OK goes through trySave, which overwrites a same-named entry
 * after confirmation or appends a new one. Either way the whole list is rewritten and MainActivity
 * receives request code 2 with the file name. Deletions only change the in-memory list, and Cancel
 * writes them out.
 */
package com.elralor.asuite.avant9;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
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

import app.ui.ReferenceCatalog;

import com.elralor.asuite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class ConfigDialog extends androidx.fragment.app.DialogFragment {

    View dialogView;
    EditText nameField;
    EditText descriptionField;
    ListView configList;
    ChannelEntry adapter;
    private DeviceConfig settings;
    /**
     * Raw list of Avant9ConfigXml.Avant9Settings that is parsed, sorted, edited in memory, and
     * always written back whole.
     */
    ArrayList configs;
    Avant9ConfigXml store;
    /**
     * Set only by a confirmed deletion; when it is true, Cancel rewrites the file.
     */
    Boolean changed = false;
    private MainActivity activity;
    /**
     * Index of the entry that trySave matched by name, or -1. The overwrite confirmation reads it
     * later through this field.
     */
    int selectedIndex = -1;
    private int dialogWidth;
    private int dialogHeight;
    /**
     * A leading slash plus the per-reference file name, joined to storageDir by string
     * concatenation.
     */
    private String fileName;
    /**
     * Chosen once in onCreateDialog, and reused by every write so that reads and writes hit the
     * same directory.
     */
    private File storageDir;
    /**
     * The save dialog itself; the overwrite confirmation uses it to close the save dialog.
     */
    AlertDialog dialog;
    /**
     * Set by writeConfigs when the last write failed.
     */
    private boolean writeFailed = false;



    //Attempt to write all configurations into the file
    private boolean trySave() {
        // Returns true only when a new entry was appended and the write succeeded. An empty name,
        // a failed write or the overwrite path all return false, which keeps the dialog open.
        boolean saveDone = false;
        Intent i;
        String filename = nameField.getText().toString();

        if (filename.isEmpty()) {
           Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_name_is_empty, Toast.LENGTH_SHORT);
            toast.show();
        }

        else {
            selectedIndex =  -1;
            // The match is exact and case-sensitive, so "Casa" and "casa" become separate entries
            // even though the list sorts them together.
            for (int index = 0; index < configs.size(); index++) {
                if (((Avant9ConfigXml.Avant9Settings)configs.get(index)).name.equals(filename)) {
                    selectedIndex = index;
                    break;
                }
            }

            // The overwrite path returns false at once, so the question stays on top of the
            // still-open save dialog. Its own OK button finishes the save and closes both.
            if (selectedIndex != -1)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.button_override)
                        .setMessage(R.string.pregunta_edit)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Overwrites the matched entry in place, so its list position does
                                // not change.
                                applyConfig(selectedIndex);
                                writeConfigs();
                                // After a failed write no result is sent and the save dialog stays
                                // open.
                                if (writeFailed) {
                                    return;
                                }

                                //Notificamos al main una write de config
                                Intent i = new Intent();
                                // The name is read from the field again at click time. Result code
                                // -1 equals Activity.RESULT_OK, and request code 2 marks a config
                                // write.
                                i.putExtra("filename", nameField.getText().toString());
                                //Cierro ventana y propago evento
                                activity.onActivityResult(2,-1,i);

                                if(ConfigDialog.this.dialog.isShowing()) {
                                    ConfigDialog.this.dialog.dismiss();
                                }
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else {

                // The new entry goes to the end of configs and is only placed in name order when
                // the dialog is next built.
                addConfig();
                writeConfigs();
                // If the write fails, the appended entry stays in configs, and returning false
                // keeps the dialog open.
                if (writeFailed) {
                    return false;
                }
                saveDone = true;

                //Notificamos al main una write de config
                i = new Intent();
                i.putExtra("filename", nameField.getText().toString());
                //Cierro ventana y propago evento
                activity.onActivityResult(2,-1,i);
            }
        }
        return saveDone;

    }

    private void addConfig() {
        Avant9ConfigXml.Avant9Settings item = new Avant9ConfigXml.Avant9Settings();
        captureSettings(item);
        configs.add(item);
    }

    /**
     * Removes the selected entry from the in-memory list only and sets changed; the file is
     * rewritten when Cancel is pressed. The selection is checked again at confirm time.
     */
    private void confirmDelete() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.button_eliminar)
                .setMessage(R.string.pregunta_eliminar)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (adapter.getSelectedPosition() >= 0) {
                            configs.remove(adapter.getSelectedPosition());
                            adapter.setSelectedPosition(-1);
                            adapter.notifyDataSetChanged();
                            // Clears the fields that tapping the deleted entry had filled in.
                            nameField.setText("");
                            descriptionField.setText("");
                            changed = true;
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Overwrites the entry at selIndex with the current fields and settings; the caller must pass
     * a valid index.
     */
    private void applyConfig(int selIndex) {
        Avant9ConfigXml.Avant9Settings item = (Avant9ConfigXml.Avant9Settings)configs.get(selIndex);
        captureSettings(item);
    }

    /**
     * Fills item from the two text fields, today's date, the activity's reference and every
     * DeviceConfig value, each as decimal text. It reads slots 0 to 9 and bands 0 to 7, so both
     * arrays must be at least that long.
     */
    private void captureSettings(Avant9ConfigXml.Avant9Settings item) {
        String nombre = nameField.getText().toString();
        String descripcion = descriptionField.getText().toString();

        item.name = nombre;
        item.description = descripcion;
        Calendar c = Calendar.getInstance();
        // Day/month/four-digit year in the default time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formatted = df.format(c.getTime());
        item.date = formatted;
        item.zone = "";
        item.ref = String.valueOf(activity.reference);
        item.uhfCe = String.valueOf(settings.mode);
        item.uhfDc = String.valueOf(settings.flags);
        item.uhfSal = String.valueOf(settings.baseValue);
        item.uhfEq = String.valueOf(settings.trimValue);
        item.f0Ini = String.valueOf(settings.slots[0].lower);
        item.f0Fin = String.valueOf(settings.slots[0].upper);
        item.f1Ini = String.valueOf(settings.slots[1].lower);
        item.f1Fin = String.valueOf(settings.slots[1].upper);
        item.f2Ini = String.valueOf(settings.slots[2].lower);
        item.f2Fin = String.valueOf(settings.slots[2].upper);
        item.f3Ini = String.valueOf(settings.slots[3].lower);
        item.f3Fin = String.valueOf(settings.slots[3].upper);
        item.f4Ini = String.valueOf(settings.slots[4].lower);
        item.f4Fin = String.valueOf(settings.slots[4].upper);
        item.f5Ini = String.valueOf(settings.slots[5].lower);
        item.f5Fin = String.valueOf(settings.slots[5].upper);
        item.f6Ini = String.valueOf(settings.slots[6].lower);
        item.f6Fin = String.valueOf(settings.slots[6].upper);
        item.f7Ini = String.valueOf(settings.slots[7].lower);
        item.f7Fin = String.valueOf(settings.slots[7].upper);
        item.f8Ini = String.valueOf(settings.slots[8].lower);
        item.f8Fin = String.valueOf(settings.slots[8].upper);
        item.f9Ini = String.valueOf(settings.slots[9].lower);
        item.f9Fin = String.valueOf(settings.slots[9].upper);
        item.fiAt = String.valueOf(settings.rangeLimit);
        item.fiEq = String.valueOf(settings.gainStep);
        item.fiLnb = String.valueOf(settings.filterIndex);
        item.vhfOn = String.valueOf(settings.enableFlag);
        
        // The eight band bytes as ChannelDialog stores them: a channel number in its slot, or 0.
        item.vhfCh0 = String.valueOf(settings.bands[0]);
        item.vhfCh1 = String.valueOf(settings.bands[1]);
        item.vhfCh2 = String.valueOf(settings.bands[2]);
        item.vhfCh3 = String.valueOf(settings.bands[3]);
        item.vhfCh4 = String.valueOf(settings.bands[4]);
        item.vhfCh5 = String.valueOf(settings.bands[5]);
        item.vhfCh6 = String.valueOf(settings.bands[6]);
        item.vhfCh7 = String.valueOf(settings.bands[7]);
        
        item.fmOn = String.valueOf(settings.polarity);
    }

    public static ConfigDialog newInstance() {
        ConfigDialog frag = new ConfigDialog();
        return frag;
    }

    /**
     * Rewrites the whole file from configs, replacing its contents. An IOException is logged and
     * recorded in writeFailed.
     */
    private void writeConfigs() {
        // Cleared first so the flag reflects only this call.
        writeFailed = false;
        try {
            FileOutputStream op;
            // storageDir was already picked when the file was read, so both branches open the same
            // path.
            if (isExternalStorageMounted()){
                // Opening the stream truncates an existing file, which is why the whole list is
                // written each time.
                op = new FileOutputStream(storageDir + fileName);
            } else {
                op = new FileOutputStream(storageDir + fileName);
            }
            // A false return from writeConfig counts as a failure, the same as an IOException.
            if (!store.writeConfig(configs, op)) {
                writeFailed = true;
            }
            op.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            writeFailed = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        if (getDialog() == null) {
            return;
        }
        // Uses the width computed in onCreateDialog and keeps the window's current height.
        getDialog().getWindow().setLayout( dialogWidth, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        setStyle(androidx.fragment.app.DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);

        //Construir lista de configs
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        dialogView = inflater.inflate(R.layout.dialog_save, null);

        activity = (MainActivity) getActivity();
        settings = activity.getDeviceConfig();

        dialogWidth = activity.screenSize.x;
        // 90% of the screen width; for example, 1080 px gives 1080 - 108 = 972.
        dialogWidth = dialogWidth - (dialogWidth /10);

        dialogHeight = activity.screenSize.y;
        dialogHeight = dialogHeight - (dialogHeight /10);
        // The file depends on activity.reference, so each reference keeps its own list.
        fileName = "/" + ReferenceCatalog.configFileFor(activity.reference);
        store = new Avant9ConfigXml();
        try {
            InputStream is;
            // storageDir is assigned before the file is opened, so it is set for later writes even
            // when the file does not exist yet.
            if (isExternalStorageMounted()){
                storageDir = getActivity().getExternalFilesDir(null);
                is = new FileInputStream(storageDir + fileName);
            } else {
                storageDir = activity.getApplicationContext().getFilesDir();
                is = new FileInputStream(storageDir + fileName);
            }
            try {
                configs = store.parseConfig(is);
            } finally {
                is.close();
            }
        }
        catch (FileNotFoundException e) {
            // A missing file on first use leaves configs null, and the check below turns it into
            // an empty list.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (configs == null) {
            configs = new ArrayList();
        }

        //Ordenar por nombre
        Collections.sort(configs, new Comparator() {
            public int compareByName(Avant9ConfigXml.Avant9Settings left, Avant9ConfigXml.Avant9Settings right) {
                return left.name.compareToIgnoreCase(right.name);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((Avant9ConfigXml.Avant9Settings)o1, (Avant9ConfigXml.Avant9Settings)o2);
            }


        });

        configList = (ListView) dialogView.findViewById(R.id.listView_configs);
        adapter = new ChannelEntry(activity, configs);
        configList.setAdapter(adapter);
        configList.setTextFilterEnabled(true);

        configList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter's selected position is what Delete and the protection of the default
                // entry rely on.
                v.setSelected(true);
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();

                // position is used directly as an index into configs.
                String nombre = ((Avant9ConfigXml.Avant9Settings)configs.get(position)).name;
                nameField.setText(nombre);

                String descripcion = ((Avant9ConfigXml.Avant9Settings)configs.get(position)).description;
                descriptionField.setText(descripcion);
            }
        });

        nameField = (EditText) dialogView.findViewById(R.id.editText_name);
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // Caps the name at 32 characters.
        nameField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});

        descriptionField = (EditText) dialogView.findViewById(R.id.editText_description);
        InputFilter filter2 = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))&& !Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // Caps the description at 64 characters.
        descriptionField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(64)});

        TextView titulo = new TextView(getActivity().getApplicationContext());

        titulo.setText(getResources().getString(R.string.title_save_config));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        titulo.setTextColor(Color.WHITE);
        titulo.setGravity(Gravity.CENTER_HORIZONTAL);
        titulo.setPadding(5, 5, 5, 5);
        titulo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.title_background));

        builder.setCustomTitle(titulo);
        builder.setView(dialogView);

        // The null listeners, with the real handlers set in onShow, stop the buttons from
        // dismissing on their own, so each handler decides whether to close.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);

        builder.setNeutralButton(R.string.button_eliminar, null);
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Delete acts only when an entry is selected. The entry named by
                        // config_default_name is never offered for deletion.
                        if (adapter.getSelectedPosition() >= 0) {
                            //No permitido eliminar NoConfig
                            String noconfig = getResources().getString(R.string.config_default_name);
                            if (((Avant9ConfigXml.Avant9Settings)configs.get(adapter.getSelectedPosition())).name.equals(noconfig)) {
                                return;
                            }
                            confirmDelete();
                        }
                    }
                });

                Button o = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                o.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The dialog closes only when trySave reports a finished new save;
                        // overwrites close from their confirmation.
                        if (trySave()) {
                            dialog.dismiss();
                        }
                    }
                });

                Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Writes out pending deletions. Without a deletion, Cancel writes nothing.
                        if(changed) {
                            writeConfigs();
                        }
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }
    /**
     * True only for the exact MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
