/*
 * Shows a list of saved device configurations so one can be chosen, applied to the activity's
 * device settings or deleted. onCreateDialog reads the list from a per-reference file, adds a
 * generated entry built from defaults, sorts the list by name and binds it to the list view. The
 * OK, Cancel and delete buttons are rewired once the dialog is shown, so they act on the adapter's
 * selected position without closing the dialog by themselves. Deletions and entries dropped as
 * invalid set configChanged, and the list is written back to the same file only when that flag is
 * set.
 */
package com.elralor.asuite.avant9;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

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

public class LoadConfigDialog extends DialogFragment {
	/**
	 * Device settings object returned by the activity; applyEntry writes the chosen entry's values
	 * into it.
	 */
	private DeviceConfig config;
	/**
	 * Window width in pixels, computed in onCreateDialog and applied in onStart.
	 */
	private int dialogWidth;
	private int dialogHeight;

	View dialogView;
	ListView configListView;
	ChannelEntry configAdapter;
	/**
	 * Settings entries read from the file plus newEntry, sorted by name; list positions match the
	 * adapter's row positions.
	 */
	ArrayList configList;
	/**
	 * Entry generated by fillEntry for the current reference; it is shown in the list but removed
	 * again before any save.
	 */
	Avant9ConfigXml.Avant9Settings newEntry;
	Avant9ConfigXml configFileStore;
	/**
	 * Set by a confirmed delete or by applyEntry dropping an invalid entry; both closing buttons
	 * save the list only when it is set.
	 */
	Boolean configChanged = Boolean.FALSE;

	AlertDialog dialog;
	/**
	 * Name of the entry last applied, sent back to the activity as the "filename" extra.
	 */
	String selectedName = "";

	private MainActivity activity;
	private File storageDir;
	/**
	 * Path part appended to storageDir, a leading "/" plus the catalog's file name for the
	 * activity's reference.
	 */
	private String fileName = "";

    /**
     * Returns false and shows a toast when no row is selected; otherwise applies the selected
     * entry and returns true, even if applyEntry then finds it invalid and resets the settings.
     */
    private boolean loadSelectedConfig() {
       	    if(configAdapter.getSelectedPosition() == -1){
       	    	// Nada seleccionado
      	    	Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_not_selected, Toast.LENGTH_SHORT).show();
       	    	return false;
       	    }
       	    applyEntry((Avant9ConfigXml.Avant9Settings)configList.get(configAdapter.getSelectedPosition()));
       	    return true;
}	

    /**
     * Asks for confirmation; the entry is only removed from the in-memory list here, and the file
     * is rewritten when the dialog is closed with OK or Cancel.
     */
    private void confirmDelete() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.button_eliminar);
		builder.setMessage(R.string.pregunta_eliminar);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	    		// The selection is read again when OK is pressed, so the row removed is whatever
	    		// is selected at that moment.
	    		if(configAdapter.getSelectedPosition() < 0){
	        		return;
	        	}
	    		configList.remove(configAdapter.getSelectedPosition());
	    		// Clearing the selection keeps a later OK press from loading the row that took the
	    		// removed one's place.
	    		configAdapter.setSelectedPosition(-1);
	    		configAdapter.notifyDataSetChanged();
	    		configChanged = Boolean.TRUE;
	        }
	    });
	    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	    return;
    }
    /**
     * Fills every field of an entry as text from a DeviceConfig built for the activity's
     * reference, with today's date and the default name, description and zone strings.
     */
    private void fillEntry(Avant9ConfigXml.Avant9Settings entry){
		DeviceConfig devParams = new DeviceConfig(activity.reference);
		Calendar							cal = Calendar.getInstance();

		// Day, month and four-digit year, for example 05/03/2024.
		entry.date = new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
		entry.name = getResources().getString(R.string.config_default_name);
		entry.description = getResources().getString(R.string.config_default_description);
		entry.zone = getResources().getString(R.string.config_default_name);
		entry.ref = String.valueOf(activity.reference);
		entry.uhfCe = String.valueOf(devParams.mode);
		entry.uhfDc = String.valueOf(devParams.flags);
		entry.uhfSal = String.valueOf(devParams.baseValue);
		entry.uhfEq = String.valueOf(devParams.trimValue);
		entry.f0Ini = String.valueOf(devParams.slots[0].lower);
		entry.f0Fin = String.valueOf(devParams.slots[0].upper);
		entry.f1Ini = String.valueOf(devParams.slots[1].lower);
		entry.f1Fin = String.valueOf(devParams.slots[1].upper);
		entry.f2Ini = String.valueOf(devParams.slots[2].lower);
		entry.f2Fin = String.valueOf(devParams.slots[2].upper);
		entry.f3Ini = String.valueOf(devParams.slots[3].lower);
		entry.f3Fin = String.valueOf(devParams.slots[3].upper);
		entry.f4Ini = String.valueOf(devParams.slots[4].lower);
		entry.f4Fin = String.valueOf(devParams.slots[4].upper);
		entry.f5Ini = String.valueOf(devParams.slots[5].lower);
		entry.f5Fin = String.valueOf(devParams.slots[5].upper);
		entry.f6Ini = String.valueOf(devParams.slots[6].lower);
		entry.f6Fin = String.valueOf(devParams.slots[6].upper);
		entry.f7Ini = String.valueOf(devParams.slots[7].lower);
		entry.f7Fin = String.valueOf(devParams.slots[7].upper);
		entry.f8Ini = String.valueOf(devParams.slots[8].lower);
		entry.f8Fin = String.valueOf(devParams.slots[8].upper);
		entry.f9Ini = String.valueOf(devParams.slots[9].lower);
		entry.f9Fin = String.valueOf(devParams.slots[9].upper);
		entry.fiAt  = String.valueOf(devParams.rangeLimit);
		entry.fiEq  = String.valueOf(devParams.gainStep);
		entry.fiLnb = String.valueOf(devParams.filterIndex);
		entry.vhfOn  = String.valueOf(devParams.enableFlag);
		entry.vhfCh0 = String.valueOf(devParams.bands[0]);
		entry.vhfCh1 = String.valueOf(devParams.bands[1]);
		entry.vhfCh2 = String.valueOf(devParams.bands[2]);
		entry.vhfCh3 = String.valueOf(devParams.bands[3]);
		entry.vhfCh4 = String.valueOf(devParams.bands[4]);
		entry.vhfCh5 = String.valueOf(devParams.bands[5]);
		entry.vhfCh6 = String.valueOf(devParams.bands[6]);
		entry.vhfCh7 = String.valueOf(devParams.bands[7]);
		entry.fmOn = String.valueOf(devParams.polarity);

	}


    
    /**
     * Parses each text field of the entry into the matching byte of config, then checks the result
     * against the activity's reference.
     */
    private void applyEntry(Avant9ConfigXml.Avant9Settings entry){
    	selectedName = entry.name;
       	// Byte.valueOf reads decimal text in -128..127, so "12" gives 12; text outside that range
       	// or not a number throws NumberFormatException, which nothing in this class catches.
       	config.mode = (byte)Byte.valueOf(entry.uhfCe);
       	config.flags = (byte)Byte.valueOf(entry.uhfDc);
       	config.trimValue = (byte)Byte.valueOf(entry.uhfEq);
       	config.baseValue = (byte)Byte.valueOf(entry.uhfSal);
       	config.slots[0].lower = (byte)Byte.valueOf(entry.f0Ini);
       	config.slots[0].upper = (byte)Byte.valueOf(entry.f0Fin);
       	config.slots[1].lower = (byte)Byte.valueOf(entry.f1Ini);
       	config.slots[1].upper = (byte)Byte.valueOf(entry.f1Fin);
       	config.slots[2].lower = (byte)Byte.valueOf(entry.f2Ini);
       	config.slots[2].upper = (byte)Byte.valueOf(entry.f2Fin);
       	config.slots[3].lower = (byte)Byte.valueOf(entry.f3Ini);
       	config.slots[3].upper = (byte)Byte.valueOf(entry.f3Fin);
       	config.slots[4].lower = (byte)Byte.valueOf(entry.f4Ini);
       	config.slots[4].upper = (byte)Byte.valueOf(entry.f4Fin);
       	config.slots[5].lower = (byte)Byte.valueOf(entry.f5Ini);
       	config.slots[5].upper = (byte)Byte.valueOf(entry.f5Fin);
       	config.slots[6].lower = (byte)Byte.valueOf(entry.f6Ini);
       	config.slots[6].upper = (byte)Byte.valueOf(entry.f6Fin);
       	config.slots[7].lower = (byte)Byte.valueOf(entry.f7Ini);
       	config.slots[7].upper = (byte)Byte.valueOf(entry.f7Fin);
       	config.slots[8].lower = (byte)Byte.valueOf(entry.f8Ini);
       	config.slots[8].upper = (byte)Byte.valueOf(entry.f8Fin);
       	config.slots[9].lower = (byte)Byte.valueOf(entry.f9Ini);
       	config.slots[9].upper = (byte)Byte.valueOf(entry.f9Fin);
       	config.rangeLimit = (byte)Byte.valueOf(entry.fiAt);
       	config.gainStep = (byte)Byte.valueOf(entry.fiEq);
       	config.filterIndex = (byte)Byte.valueOf(entry.fiLnb);
       	config.enableFlag = (byte)Byte.valueOf(entry.vhfOn);
       	config.bands[0] = (byte)Byte.valueOf(entry.vhfCh0);
       	config.bands[1] = (byte)Byte.valueOf(entry.vhfCh1);
       	config.bands[2] = (byte)Byte.valueOf(entry.vhfCh2);
       	config.bands[3] = (byte)Byte.valueOf(entry.vhfCh3);
       	config.bands[4] = (byte)Byte.valueOf(entry.vhfCh4);
       	config.bands[5] = (byte)Byte.valueOf(entry.vhfCh5);
       	config.bands[6] = (byte)Byte.valueOf(entry.vhfCh6);
       	config.bands[7] = (byte)Byte.valueOf(entry.vhfCh7);
       	config.polarity = (byte)Byte.valueOf(entry.fmOn);

       	// If the loaded values fail the check, the settings are reset for the reference and the
       	// entry is dropped from the list, which marks the list for saving.
       	if(!config.isValid(activity.reference)){
       		config.reset(activity.reference);
       		configList.remove(entry);
       		configChanged = Boolean.TRUE;
       	}
    }

	/* Public interface */

	public static LoadConfigDialog newInstance() {
		LoadConfigDialog f = new LoadConfigDialog();
		return f;
	}

	/*
	 * Life cycle
	 */

	@Override
	public void onStart() {
		super.onStart();
		
		final Dialog dialog = getDialog();
   	    if (dialog == null)
            return;

		// Only the width is forced; the height stays whatever the window attributes already hold.
		dialog.getWindow().setLayout(dialogWidth, dialog.getWindow().getAttributes().height);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_open, null);

		activity = (MainActivity) getActivity();
        config = activity.getDeviceConfig();
        Point size = activity.screenSize;
        // Leaves a tenth of the screen free, so a 1080-pixel-wide screen gives 1080 - 108 = 972.
        dialogWidth = size.x - (size.x / 10);
		dialogHeight = size.y - (size.y / 10);

    	fileName = "/" + ReferenceCatalog.configFileFor(activity.reference);
		configFileStore = new Avant9ConfigXml();
		try {
			InputStream fis;
			// The file is read from the app's external files directory when external storage is
			// mounted, otherwise from internal files; storageDir keeps that choice for
			// saveConfigs.
			if (isStorageMounted()) {
				storageDir = getActivity().getExternalFilesDir(null);
				fis = new FileInputStream(storageDir + fileName);
			} else {
				storageDir = activity.getApplicationContext().getFilesDir();
				fis = new FileInputStream(storageDir + fileName);
			}
			try {
				configList = configFileStore.parseConfig(fis);
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(configList == null){
			configList = new ArrayList();
		}

		newEntry = new Avant9ConfigXml.Avant9Settings();
		fillEntry(newEntry);
		// The generated entry is added after loading, so the list is never empty.
		configList.add(newEntry);

		// Case-insensitive name order, so "alpha" sorts before "Beta".
		Collections.sort(configList, new Comparator() {
			public int compare(Object obj1, Object obj2) {
				return compareByName((Avant9ConfigXml.Avant9Settings) obj1, (Avant9ConfigXml.Avant9Settings) obj2);
			}

			private int compareByName(Avant9ConfigXml.Avant9Settings obj1, Avant9ConfigXml.Avant9Settings obj2) {
				return obj1.name.compareToIgnoreCase(obj2.name);
			}
		});


		configListView = (ListView) dialogView.findViewById(R.id.listView_configs);
		configAdapter = new ChannelEntry(activity, configList);
		configListView.setAdapter(configAdapter);

		configListView.setTextFilterEnabled(true);
		configListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Mark the tapped row as the selected configuration
				view.setSelected(true);
				// The adapter's selected position is the single source the buttons read; notifying
				// redraws the rows to show it.
				configAdapter.setSelectedPosition(position);
				configAdapter.notifyDataSetChanged();
			}
		});

		TextView myMsg = new TextView(getActivity().getApplicationContext());
		myMsg.setText(getResources().getString(R.string.title_load_config));
		myMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		myMsg.setTextColor( Color.WHITE );
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setPadding(5, 5, 5, 5);
		myMsg.setBackgroundResource(R.drawable.title_background);

		builder.setCustomTitle(myMsg);



		builder.setView(dialogView);
		// Listeners are left null here and set in onShow, because a listener set through the
		// builder closes the dialog after every click.
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);
	    builder.setNeutralButton(R.string.button_eliminar, null);

		dialog = builder.create();


		// The buttons exist only once the dialog is shown, so their click handlers are attached
		// here.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button btn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Nothing happens without a selection, and rows named with the default
						// name, including the generated entry, cannot be deleted.
						if(configAdapter.getSelectedPosition() < 0){
						    return;
						}
						// No borrar configuracion por defecto
						String defaultName = getResources().getString(R.string.config_default_name);
						if(((Avant9ConfigXml.Avant9Settings)configList.get(configAdapter.getSelectedPosition())).name.equals(defaultName)){
						    return;
						}
						confirmDelete();
					}
				});
				btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
				       	// The dialog stays open when nothing is selected, so the user can still
				       	// pick a row.
				       	if(loadSelectedConfig()){
				       		if(configChanged) {
				       			// The generated entry is taken out so that only stored and
				       			// unchanged entries are written back.
				       			if(configList.contains(newEntry)){
				       				configList.remove(newEntry);
				       			}
								saveConfigs();
				       		}
				       		Intent resultIntent = new Intent();
				       		resultIntent.putExtra("filename",selectedName);
				       		// Sends the result straight to the activity with request code 1 and
				       		// the applied entry's name.
				       		activity.onActivityResult(1, Activity.RESULT_OK, resultIntent);
							dialog.dismiss();
				       	}
					}
				});
				btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Cancel still writes deletions and dropped entries to the file, even
						// though no entry is applied.
						if(configChanged) {
							if(configList.contains(newEntry)){
								configList.remove(newEntry);
							}
							saveConfigs();
						}
						dialog.dismiss();
					}
				});
			}

		});

		return dialog;
	}

	/**
	 * Overwrites the file at storageDir plus fileName with the current list; an I/O failure is
	 * only printed, and the list stays in memory.
	 */
	private void saveConfigs() {
		try {
			FileOutputStream fos;
			if (isStorageMounted()) {
				fos = new FileOutputStream(storageDir + fileName);
			} else {
				fos = new FileOutputStream(storageDir + fileName);
			}

			try {
				configFileStore.writeConfig(configList, fos);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED.
	 */
	public boolean isStorageMounted(){
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
}
