/*
 * Shows a dialog for choosing how the current device configuration gets its satellite signal. The
 * choices are remote (slot 0), one of four local polarity/band choices (slots 1–4), or a table of
 * up to 32 user band entries (slot 5). onCreateDialog builds the table rows in code, wires the
 * listeners, then calls restoreState to copy the DeviceConfig from MainActivity into the widgets.
 * OK runs saveState, which writes the widgets back into that same config object, and then calls
 * the target fragment's onActivityResult with request code 9. The source radios only switch which
 * panel shows, and the row-count spinner sets how many table rows stay visible.
 */
package com.elralor.asuite.avant12;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

public class SatConfigDialog extends DialogFragment{

    /**
     * Choices for the row-count spinner: position p holds the count p+1, so showRows and
     * restoreState convert between position and count by adding or subtracting one.
     */
    private static final Integer[] numUbValues = { 1, 2, 3,4,5,6,7,8,
            9, 10, 11,12,13,14,15,16,
            17, 18, 19,20,21,22,23,24,
            25, 26, 27,28,29,30,31,32};
	/**
	 * The five arrays from here to rows are parallel, indexed by table row 0..31, and are filled
	 * by the construction loop in onCreateDialog.
	 */
	CheckBox[]	enableChecks;
	EditText [] valueInputs;
	Spinner []	firstSpinners;
	Spinner []	secondSpinners;
	Spinner numUbSpinner;
	LinearLayout  localLayout;
	LinearLayout  dcssLayout;
	TableRow []	rows;
	/**
	 * The object returned by MainActivity.getCurrentConfig; restoreState reads it and saveState
	 * writes into it.
	 */
	DeviceConfig config;
	int lnbIndex;
	/**
	 * Screen size less a tenth, computed in onCreateDialog; for example a width of 1080 gives 972.
	 */
	private int maxWidth;
	private int maxHeight;

	private RadioButton radioVerticalLow;
	private RadioButton radioVerticalHigh;
	private RadioButton radioHorizontalLow;
	private RadioButton radioHorizontalHigh;

	private RadioButton radioSatRemote;
	private RadioButton radioSatLocal;
	private RadioButton radioSatDcss;

    /**
     * Leaves the row's checkbox enabled, so an unchecked row can still be switched back on by the
     * user.
     */
    private void setRowEnabled(int index,boolean enabled) {

        valueInputs[index].setEnabled(enabled);
        firstSpinners[index].setEnabled(enabled);
        secondSpinners[index].setEnabled(enabled);

    }

	public static SatConfigDialog newInstance() {
        return new SatConfigDialog();
	}

	/**
	 * Index 0 is remote, 1 local, 2 table. The local panel is GONE and takes no space, while the
	 * table panel is INVISIBLE and keeps its space. The four polarity/band radios are enabled only
	 * for the local source.
	 */
	private void  onSourceChanged(int index) {
		switch (index) {
			case 0:
				localLayout.setVisibility(LinearLayout.GONE);
				dcssLayout.setVisibility(LinearLayout.INVISIBLE);
				radioVerticalLow.setEnabled(false);
				radioVerticalHigh.setEnabled(false);
				radioHorizontalLow.setEnabled(false);
				radioHorizontalHigh.setEnabled(false);
				break;
			case 1:
				localLayout.setVisibility(LinearLayout.VISIBLE);
				dcssLayout.setVisibility(LinearLayout.INVISIBLE);
				radioVerticalLow.setEnabled(true);
				radioVerticalHigh.setEnabled(true);
				radioHorizontalLow.setEnabled(true);
				radioHorizontalHigh.setEnabled(true);
				break;
			case 2:
				localLayout.setVisibility(LinearLayout.GONE);
				dcssLayout.setVisibility(LinearLayout.VISIBLE);
				radioVerticalLow.setEnabled(false);
				radioVerticalHigh.setEnabled(false);
				radioHorizontalLow.setEnabled(false);
				radioHorizontalHigh.setEnabled(false);
				break;
		}
	}

	/**
	 * num is the spinner position, not the count: position 15 gives n = 16, so rows 0..15 are
	 * shown and rows 16..31 are hidden.
	 */
	private void showRows(int num) {
		int n = numUbValues[num].intValue();
		for(int i = 0; i < 32; i++) {
			if(i < n) {
				rows[i].setVisibility(TableRow.VISIBLE);
			} else {
				rows[i].setVisibility(TableRow.GONE);
			}
		}

	}

    /**
     * The table is reset first, so every entry not written below keeps its reset value. If the
     * local source is checked but none of its four radios is, slot keeps its previous value. Table
     * fields are written only for the table source.
     */
    private void saveState() {
        config.table.reset();

        if(radioSatRemote.isChecked()) {
            config.slot = 0;
        } else if (radioSatLocal.isChecked()) {
            if(radioVerticalLow.isChecked()) {
                config.slot = 1;
            } else if(radioVerticalHigh.isChecked()) {
                config.slot = 2;
            } else if(radioHorizontalLow.isChecked()) {
                config.slot = 3;
            } else if(radioHorizontalHigh.isChecked()) {
                config.slot = 4;
            }
        } else if (radioSatDcss.isChecked()) {
            config.slot = 5;

            // The selected item is the count itself (1..32), not the spinner position.
            config.table.limit = (Integer) numUbSpinner.getSelectedItem();

            for (int i = 0; i < 32; i++) {
                int value = 0;
                // Empty or non-numeric text leaves value at 0, which makes the row be skipped
                // below.
                try {
                    value = Integer.parseInt(valueInputs[i].getText().toString());
                } catch (Exception e) {

                }
                // Rows hidden by the row-count spinner are ignored even if their checkbox is still
                // checked. For example, a visible, checked row 3 holding "1210" becomes an active
                // entry 3 with frequency 1210.
                if (rows[i].getVisibility() == TableRow.VISIBLE) {
                    if(enableChecks[i].isChecked() && (value!=0)) {
                        config.table.entries[i].active = true;
                        config.table.entries[i].frequency = value;
                        // The first spinner's position, whose list is FrequencyTable.BAND_CODES,
                        // is stored as polarity; the second spinner's position, listing
                        // FrequencyTable.SAT_NAMES, is stored as band; satellite is always 0.
                        config.table.entries[i].polarity = firstSpinners[i].getSelectedItemPosition();
                        config.table.entries[i].satellite = 0;
                        config.table.entries[i].band = secondSpinners[i].getSelectedItemPosition();
                    }
                }
            }
        }
    }

    /**
     * Repeats onSourceChanged's panel and radio setup for the stored slot, then checks the
     * matching radio. For slot 5 a limit of 8 selects spinner position 7. A slot outside 0..5
     * checks no radio. refreshRows runs in every case, so the table reflects config.table
     * whichever source is chosen.
     */
    private void restoreState() {

        if (config.slot == 0) {
            radioSatRemote.setChecked(true);
            localLayout.setVisibility(LinearLayout.GONE);
            dcssLayout.setVisibility(LinearLayout.INVISIBLE);
            radioVerticalLow.setEnabled(false);
            radioVerticalHigh.setEnabled(false);
            radioHorizontalLow.setEnabled(false);
            radioHorizontalHigh.setEnabled(false);
        } else if ((config.slot > 0)&& (config.slot < 5)) {
            radioSatLocal.setChecked(true);
            localLayout.setVisibility(LinearLayout.VISIBLE);
            dcssLayout.setVisibility(LinearLayout.INVISIBLE);
            radioVerticalLow.setEnabled(true);
            radioVerticalHigh.setEnabled(true);
            radioHorizontalLow.setEnabled(true);
            radioHorizontalHigh.setEnabled(true);
            switch (config.slot) {
                case 1:
                    radioVerticalLow.setChecked(true);
                    break;
                case 2:
                    radioVerticalHigh.setChecked(true);
                    break;
                case 3:
                    radioHorizontalLow.setChecked(true);
                    break;
                case 4:
                    radioHorizontalHigh.setChecked(true);
                    break;
            }
        } else if (config.slot == 5) {
            radioSatDcss.setChecked(true);
            localLayout.setVisibility(LinearLayout.GONE);
            dcssLayout.setVisibility(LinearLayout.VISIBLE);
            int limit;
            limit = config.table.limit;
            // A limit of 0 leaves the spinner at its default selection, while refreshRows still
            // hides every row.
            if(limit > 0) {
                numUbSpinner.setSelection(limit - 1);
                numUbSpinner.setTag(config.table.limit - 1);
            }
        }
        refreshRows();
    }

	/**
	 * Rows below config.table.limit are shown and filled from their entries; all other rows are
	 * hidden. Active rows are not enabled here: checking the box fires the checkbox listener,
	 * which enables the row when the box was unchecked before. Inactive rows are cleared,
	 * unchecked and disabled.
	 */
	private void refreshRows() {

		for (int i=0; i<32; i++) {
			if (i < config.table.limit) {
				rows[i].setVisibility(TableRow.VISIBLE);
				if(config.table.entries[i].active == true) {
				enableChecks[i].setChecked(true);
				valueInputs[i].setText(String.valueOf(config.table.entries[i].frequency));
				firstSpinners[i].setSelection(config.table.entries[i].polarity);
				secondSpinners[i].setSelection(config.table.entries[i].band);
				} else {
                    enableChecks[i].setChecked(false);
                    setRowEnabled(i,false);
                    valueInputs[i].setText("");
                    firstSpinners[i].setSelection(0);
                    secondSpinners[i].setSelection(0);
				}
			} else {
				rows[i].setVisibility(TableRow.GONE);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		if(getDialog() != null) {
			int width = getResources().getDimensionPixelSize(R.dimen.dialog_lnb_width);
			int height = getResources().getDimensionPixelSize(R.dimen.dialog_lnb_height);
			// Only the width comes from dialog_lnb_width; the window keeps its current height.
			getDialog().getWindow().setLayout(width, getDialog().getWindow().getAttributes().height);
		}
	}

	/**
	 * The host activity must be MainActivity because of the cast. restoreState is called last
	 * because it touches the radios, spinner and rows, which all have to exist by then.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_sat_config, null);
		TableLayout dcssTable;
		MainActivity mainActivity;

		mainActivity = (MainActivity) getActivity();

		config = mainActivity.getCurrentConfig();
		lnbIndex = mainActivity.referenceId;
		maxWidth = mainActivity.screenSize.x;
		maxWidth -= maxWidth / 10;
		maxHeight = mainActivity.screenSize.y;
		maxHeight -= maxHeight / 10;
		localLayout = view.findViewById(R.id.sat_config_local_layout);
		dcssLayout = view.findViewById(R.id.sat_config_dcss_layout);
		numUbSpinner =  view.findViewById(R.id.sat_config_dcss_num_ub);
		dcssTable = view.findViewById(R.id.sat_config_dcss_table);

		enableChecks = new CheckBox[32];
		valueInputs = new EditText[32];
		firstSpinners = new Spinner[32];
		secondSpinners = new Spinner[32];
		rows = new TableRow[32];

		// One length filter shared by all 32 inputs caps each entry at four digits, so the largest
		// value is 9999.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(4);

		ArrayAdapter<Integer> adapter1 = new ArrayAdapter<Integer>(getActivity(),
							android.R.layout.simple_spinner_dropdown_item, numUbValues);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		numUbSpinner.setAdapter(adapter1);
		// Default of 16 rows; restoreState overrides it when a stored table limit is greater than
		// 0.
		numUbSpinner.setSelection(15);

		numUbSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
						showRows(position);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});

		int i;
		for(i=0; i< 32; i++) {
			rows[i] = new TableRow(mainActivity);
			// Only even rows get the tinted background, which gives the table alternating stripes.
			if((i % 2) == 0) {
				rows[i].setBackgroundColor(getResources().getColor(R.color.background_item_normal));
			}
			enableChecks[i] = new CheckBox(mainActivity);
			// The row index is stored as a tag, so the listener can look up which row's controls
			// to enable or disable.
			enableChecks[i].setTag(i);
			enableChecks[i].setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener(){
						public void onCheckedChanged(CompoundButton buttonView,
													 boolean isChecked) {
							int i = (int)buttonView.getTag();
							setRowEnabled(i, isChecked );
						}
					});
			rows[i].addView(enableChecks[i]);

			TextView textView = new TextView(mainActivity);
			// Row labels are 1-based, so row index 0 shows "1".
			textView.setText(""+(i+1));
			textView.setTextSize(14);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			rows[i].addView(textView);

			valueInputs[i] = new EditText(mainActivity);
			valueInputs[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			valueInputs[i].setText("");
			valueInputs[i].setEms(4);
			valueInputs[i].setFilters(filters);
			valueInputs[i].setImeOptions(EditorInfo.IME_ACTION_DONE);
			valueInputs[i].setTag(i);
			// On Enter, the checkbox follows the typed value: 0, empty or unparsable text unchecks
			// it, and the checkbox listener then disables the row; any other number checks it.
			// Returning true consumes the Enter key; other keys are passed on.
			valueInputs[i].setOnKeyListener(new EditText.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_ENTER:
								int freq = 0;
								try {
									freq = Integer.parseInt(((EditText) v).getText().toString());
								} catch (NumberFormatException e) {
									// an empty field counts as zero
								}
								int i = (int)((EditText) v).getTag();
								if(freq == 0) {
									enableChecks[i].setChecked(false);
								} else {
									enableChecks[i].setChecked(true);
								}
								return true;
						}
					}
					return false;
				}
			});

			rows[i].addView(valueInputs[i]);

			// Each row gets its own adapters, built from the same shared arrays.
			firstSpinners[i] = new Spinner(mainActivity);
			ArrayAdapter<String> adapter2 = new ArrayAdapter(mainActivity,
					android.R.layout.simple_spinner_dropdown_item, FrequencyTable.BAND_CODES);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			firstSpinners[i].setAdapter(adapter2);
			rows[i].addView(firstSpinners[i]);
			secondSpinners[i] = new Spinner(mainActivity);
			ArrayAdapter<String> adapter3 = new ArrayAdapter(mainActivity,
					android.R.layout.simple_spinner_dropdown_item, FrequencyTable.SAT_NAMES);
			adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			secondSpinners[i].setAdapter(adapter3);
			rows[i].addView(secondSpinners[i]);
			dcssTable.addView(rows[i]);
		}

		radioVerticalLow = view.findViewById(R.id.rB_VL);
		radioVerticalHigh = view.findViewById(R.id.rB_VH);
		radioHorizontalLow = view.findViewById(R.id.rB_HL);
		radioHorizontalHigh = view.findViewById(R.id.rB_HH);

		radioSatRemote =  view.findViewById(R.id.rb_sat_remote);
		// The radio clicks only change what is shown; config.slot is written only when OK runs
		// saveState.
		radioSatRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSourceChanged(0);
			}
		});
		radioSatLocal =  view.findViewById(R.id.rb_sat_local);
		radioSatLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSourceChanged(1);
			}
		});
		radioSatDcss =  view.findViewById(R.id.rb_sat_dcss);
		radioSatDcss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSourceChanged(2);
			}
		});


		TextView tv = new TextView(getActivity().getApplicationContext());
		tv.setText("LNB / MSW");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setPadding(3, 3, 3, 3);
		tv.setBackgroundResource(R.drawable.title_background);
		builder.setView(view);
		builder.setCustomTitle(tv);

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveState();

				Intent returnIntent = new Intent();
				// Needs a target fragment set by the caller. The returned intent carries no
				// extras, so the receiver has to read the changes from the shared config.
				getTargetFragment().onActivityResult(9, Activity.RESULT_OK,returnIntent);
			}
		});
		// Cancel leaves config unchanged, because only the OK handler calls saveState.
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});

		restoreState();

		return builder.create();
	}
}
