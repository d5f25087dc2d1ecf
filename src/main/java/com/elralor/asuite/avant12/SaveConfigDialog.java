/*
 * Saves the current DeviceConfig under a name and description into a per-slot list of stored
 * configurations, and lets the user delete entries. onCreateDialog loads the list through
 * AvantConfigList for activity.referenceId, sorts it and shows it; tapping an item copies its name
 * and description into the inputs. The buttons are wired in the OnShowListener so that a click
 * does not close the dialog automatically. OK calls saveConfig, which stores a new entry or asks
 * before overwriting one with the same name, then writes the list file and reports request code 5
 * with the filename to MainActivity. Delete removes the entry from configs and sets dirty, and a
 * later Cancel then writes the file.
 */
package com.elralor.asuite.avant12;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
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
import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.dialog.AdjustUtils;
import widget.ConfigAdapter;
import widget.ConfigEntry;

public class SaveConfigDialog extends DialogFragment{

	View dialogView;
	EditText nameInput;
	EditText descriptionInput;
	ListView configList;
	ConfigAdapter listAdapter;
	ArrayList<ConfigEntry> configs;
	AbstractConfigStore configStore;
	MainActivity activity;
	AlertDialog dialog;
	DeviceConfig config;
	private int dialogWidth;
	private int dialogHeight;

	/**
	 * Set only by a confirmed delete; Cancel writes the file only when this is true.
	 */
	Boolean dirty = false;

	/**
	 * Position of the saved entry whose name matches the typed one, or -1 for none; the overwrite
	 * confirmation reads it later.
	 */
	int selectedIndex = -1;

	/**
	 * Built from referenceId by AdjustUtils and used with buildPath to find the list file.
	 */
	private String slotName;


	/**
	 * Returns true only after an immediate save of a new name, so the OK handler dismisses the
	 * dialog. An empty name shows a toast and returns false. A matching name (exact and
	 * case-sensitive, first match wins) opens a confirmation and returns false; on confirm it
	 * overwrites the entry, writes the file, reports, and dismisses this dialog itself.
	 */
	private boolean saveConfig() {

		String name = nameInput.getText().toString();
		if(name.isEmpty()) {
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_name_is_empty, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}

		this.selectedIndex = -1;

		// For example, with saved names [A, B] and "B" typed, selectedIndex becomes 1.
		for(int i=0; i<configs.size(); i++) {
			if(configs.get(i).name.equals(name)) {
				this.selectedIndex = i;
				break;
			}
		}

		if(this.selectedIndex != -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Add the buttons
			builder.setTitle(R.string.button_override);
			builder.setMessage(R.string.pregunta_edit);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					overwriteConfig(selectedIndex);
					refreshList();
					Intent result = new Intent();
					result.putExtra("filename", nameInput.getText().toString());
					activity.onActivityResult(5, Activity.RESULT_OK, result);
					// Uses the outer field, because the parameter named dialog here is the
					// confirmation dialog.
					if(SaveConfigDialog.this.dialog.isShowing()) {
						SaveConfigDialog.this.dialog.dismiss();
					}
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			return false;
		} else {
			saveNewConfig();
			refreshList();
			Intent result = new Intent();
			result.putExtra("filename", nameInput.getText().toString());
			activity.onActivityResult(5, Activity.RESULT_OK, result);
		}

		return true;
	}

	/**
	 * The slot text is referenceId in decimal and the date is today as two-digit day/month plus
	 * the year; the third field is passed empty.
	 */
	private void saveNewConfig() {

		String name = nameInput.getText().toString();
		String description = descriptionInput.getText().toString();
		String slot = String.valueOf(this.activity.referenceId);

		final Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String date = sdf.format(c.getTime());

		configStore.store(name, slot, "", date, description, config);
	}


	/**
	 * On confirmation, removes the adapter's selected entry, clears the selection and both inputs,
	 * and sets dirty. The list file is only written by a later refreshList.
	 */
	private void deleteConfig() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.button_eliminar);
		builder.setMessage(R.string.pregunta_eliminar);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(listAdapter.getSelectedPosition() >= 0) {
					configs.remove((int) listAdapter.getSelectedPosition());
					listAdapter.setSelectedPosition(-1);
					listAdapter.notifyDataSetChanged();
					nameInput.setText("");
					descriptionInput.setText("");
					dirty = true;
				}
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Takes the same fields as saveNewConfig but replaces the entry at index through
	 * storeWithIndex.
	 */
	private void overwriteConfig(int index) {

		String name = nameInput.getText().toString();
		String description = descriptionInput.getText().toString();
		String slot = String.valueOf(this.activity.referenceId);

		final Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String date = sdf.format(c.getTime());


		configStore.storeWithIndex(index, name, slot, "",date, description, config);
	}

	public static SaveConfigDialog newInstance() {

		return new SaveConfigDialog();
	}

	/**
	 * Writes the config store to the slot's file path; it does not reread the list.
	 */
	private void refreshList() {
		String path;

		path = this.configStore.buildPath(this.activity, this.slotName);

		this.configStore.writeFile(this.activity, path);

	}

	public void onStart() {
		super.onStart();
		if(getDialog() == null) {
			return;
		}
		// The width is 90% of the screen width computed in onCreateDialog; the height stays as the
		// window has it.
		getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		setStyle(2, android.R.style.Theme_Dialog);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dialog_save, null);

		this.activity = (MainActivity) getActivity();

		this.config = this.activity.getCurrentConfig();

		dialogWidth = this.activity.screenSize.x;
		dialogWidth -= dialogWidth / 10;
		dialogHeight = this.activity.screenSize.y;
		dialogHeight -= dialogHeight / 10;

		this.slotName = AdjustUtils.getSlotName(this.activity.referenceId);

		// The store is keyed by referenceId, so each slot keeps its own list.
		this.configStore = new AvantConfigList(this.activity.referenceId);
		String path = this.configStore.buildPath(	this.activity,
												this.slotName	);
		this.configs = this.configStore.listFiles(this.activity, path);

		this.configStore.sortByName();

		configList = dialogView.findViewById(R.id.listView_configs);
		listAdapter = new ConfigAdapter(this.activity, this.configs);
		configList.setAdapter(listAdapter);
		configList.setTextFilterEnabled(true);
		// Selecting an item fills the inputs, so a following OK targets that name for overwrite
		// and Delete acts on that row.
		configList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				view.setSelected(true);
				listAdapter.setSelectedPosition(position);
				listAdapter.notifyDataSetChanged();

				String name = configs.get(position).name;
				nameInput.setText(name);

				String description = configs.get(position).description;

				descriptionInput.setText(description);
			}
		});

		nameInput = dialogView.findViewById(R.id.editText_name);

		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					android.text.Spanned dest, int dstart, int dend) {

				 for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i))) {
						return "";
					}
				 }
				return null;
			}
		};

		// Only a length cap of 32 characters is applied to the name.
		nameInput.setFilters( new InputFilter[] { new InputFilter.LengthFilter(32) });

		descriptionInput = dialogView.findViewById(R.id.editText_description);

		filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					android.text.Spanned dest, int dstart, int dend) {

				 for (int i = start; i < end; i++) {
					if (	!Character.isLetterOrDigit(source.charAt(i)) &&
							!Character.isSpaceChar(source.charAt(i))) {
						return "";
					}
				 }
				return null;
			}
		};

		// Only a length cap of 64 characters is applied to the description.
		descriptionInput.setFilters( new InputFilter[] { new InputFilter.LengthFilter(64) });

		TextView tv = new TextView(getActivity().getApplicationContext());
		tv.setText(getResources().getString(R.string.title_save_config));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setPadding(5, 5, 5, 5);
		tv.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.title_background));

		builder.setCustomTitle(tv);
		builder.setView(dialogView);
		builder.setNegativeButton(R.string.button_cancel, null);

		builder.setPositiveButton(R.string.button_ok, null);

		builder.setNeutralButton(R.string.button_eliminar, null);

		dialog = builder.create();

		// Button handlers are set here so that the dialog is not closed automatically
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// Delete does nothing when no row is selected, or when the selected entry is named
				// config_default_name, so that entry cannot be removed here.
				Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);

				button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
						if(listAdapter.getSelectedPosition() >= 0) {
							String defaultName = getResources().getString(R.string.config_default_name);
							if(configs.get(listAdapter.getSelectedPosition()).name.equals(defaultName)) {
								return;
							}
							deleteConfig();
						}
                    }

                });

				button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

				button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The dialog stays open on an empty name or while the overwrite
                        // confirmation is pending.
                        if(saveConfig()) {
							dialog.dismiss();
						}
                    }

                });

				button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

				button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
						// Writes the file only after a delete, so deletions are saved even when
						// the user cancels.
						if(dirty == true) {
							refreshList();
						}
                        dialog.dismiss();
                    }

                });
			}
		});

		return dialog;
	}

}
