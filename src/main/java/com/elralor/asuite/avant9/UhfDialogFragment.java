/*
 * Shows a dialog for one numbered entry (the "entrada" argument) where the user picks an
 * auto/on/off radio mode and a count on a number picker, both seeded from the host activity's
 * DeviceConfig. onCreateDialog reads the config and per-entry slot sizes, works out the picker
 * range from the entry number and from whether ReferenceCatalog.isPro accepts the activity's
 * reference, and presets the radios from two flag bits per entry. On OK, the radio choice is
 * written back with setFlagBits. If the picker value changed, applyFilterChange then maps it onto
 * settings.mode. The target fragment is then notified through onActivityResult with request code
 * 3. Cancel leaves the config untouched.
 */
package com.elralor.asuite.avant9;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ui.ReferenceCatalog;

import com.elralor.asuite.R;

public class UhfDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Config object returned by MainActivity.getDeviceConfig in onCreateDialog; every read and
     * write in this class goes through it, so the OK handler relies on onCreateDialog having run
     * first.
     */
    DeviceConfig settings;
    int deviceMode;
    /**
     * Per-entry counts captured once at dialog creation; countType1 also bounds the ranges of
     * entries 2 and 3 and selects the mode mapping for entry 2 on pro references.
     */
    int countType1 = 0;
    int countType2 = 0;
    int countType3 = 0;
    int maxValue = 10;
    int minValue = 0;
    int mode = 0;
    /**
     * Holds the initial picker value until OK is pressed; the OK handler compares it with the
     * picker to decide whether applyFilterChange must run, and that method then overwrites it.
     */
    int currentValue = 0;
    private int entryType;
    private RadioButton autoRadio;
    private RadioButton onRadio;
    private RadioButton offRadio;
    private NumberPicker filterPicker;

    /**
     * Both onCreateDialog and applyFilterChange read the entry number back from these arguments,
     * so a fragment built without this factory has no arguments to read.
     */
    public static UhfDialogFragment newInstance(int num) {
        UhfDialogFragment f = new UhfDialogFragment();
        Bundle args = new Bundle();
        args.putInt("entrada", num);
        f.setArguments(args);
        return f;
    }

    /**
     * Encodes the radios as 0 = auto, 1 = on, 2 = off, the same encoding onCreateDialog decodes
     * from the flags; if neither on nor off is checked the result stays 0.
     */
    private void applyRadioMode() {
        int option = 0;
        option = onRadio.isChecked() ? 1 : option;
        option = offRadio.isChecked() ? 2 : option;
        settings.setFlagBits(entryType, option);
    }

    /**
     * Maps the new picker value to settings.mode; values not listed in a switch leave mode and
     * flags unchanged. For a pro entry 1, picks 5 to 10 give modes 2, 5, 8, 9, 10, 11, e.g.
     * picking 9 sets mode 10 and writes 2 (off) into entry 2's flag bits.
     */
    private void applyFilterChange() {
        entryType = getArguments().getInt("entrada");
        currentValue = filterPicker.getValue();

        if (ReferenceCatalog.isPro(deviceMode)) {
            if (entryType == 1) {
                switch (currentValue) {
                    case 10:
                        settings.mode = 11;
                        settings.setFlagBits(2, 2);
                        settings.setFlagBits(3, 2);
                        break;
                    case 9:
                        settings.mode = 10;
                        settings.setFlagBits(2, 2);
                        break;
                    case 8:
                        settings.mode = 9;
                        settings.setFlagBits(2, 2);
                        break;
                    case 7:
                        settings.mode = 8;
                        settings.setFlagBits(3, 2);
                        break;
                    case 6:
                        settings.mode = 5;
                        settings.setFlagBits(3, 2);
                        break;
                    case 5:
                        settings.mode = 2;
                        settings.setFlagBits(3, 2);
                        break;
                }
            } else if (entryType == 2) {
                switch (countType1) {
                    case 10:
                        settings.mode = 11;
                        settings.setFlagBits(2, 2);
                        settings.setFlagBits(3, 2);
                        break;
                    case 9:
                        settings.mode = 10;
                        settings.setFlagBits(2, 2);
                        break;
                    case 8:
                        settings.mode = 9;
                        settings.setFlagBits(2, 2);
                        break;
                    case 7:
                        if (currentValue == 3) {
                            settings.mode = 8;
                            settings.setFlagBits(3, 2);
                        } else if (currentValue == 2) {
                            settings.mode = 7;
                        } else if (currentValue == 1) {
                            settings.mode = 6;
                        }
                        break;
                    case 6:
                        if (currentValue == 4) {
                            settings.mode = 5;
                            settings.setFlagBits(3, 2);
                        } else if (currentValue == 3) {
                            settings.mode = 4;
                        } else if (currentValue == 2) {
                            settings.mode = 3;
                        }
                        break;
                    case 5:
                        if (currentValue == 5) {
                            settings.mode = 2;
                            settings.setFlagBits(3, 2);
                        } else if (currentValue == 4) {
                            settings.mode = 1;
                        } else if (currentValue == 3) {
                            settings.mode = 0;
                        }
                        break;
                }
            }
        } else {
            // On non-pro references only entry 1 changes the mode: picks 5 to 10 map to modes 0 to
            // 5, and 10 also forces entry 2's flag bits to 2.
            if (entryType == 1) {
                switch (currentValue) {
                    case 10:
                        settings.mode = 5;
                        settings.setFlagBits(2, 2);
                        break;
                    case 9:
                        settings.mode = 4;
                        break;
                    case 8:
                        settings.mode = 3;
                        break;
                    case 7:
                        settings.mode = 2;
                        break;
                    case 6:
                        settings.mode = 1;
                        break;
                    case 5:
                        settings.mode = 0;
                        break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is shown as an ordinary view, so there is no
        // window to size.
        if (getDialog() == null) return;

        // Only the width is forced from resources; the window keeps its current height from its
        // own attributes.
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_uhf_width);
        getResources().getDimensionPixelSize(R.dimen.dialog_uhf_height);

        Window win = getDialog().getWindow();
        win.setLayout(width, win.getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        entryType = getArguments().getInt("entrada");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View UhfDialogView = inflater.inflate(R.layout.dialog_uhf, null);

        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException here.
        MainActivity ma = (MainActivity) getActivity();
        settings = ma.getDeviceConfig();
        deviceMode = ma.reference;

        autoRadio = UhfDialogView.findViewById(R.id.rB_auto);
        onRadio = UhfDialogView.findViewById(R.id.rB_on);
        offRadio = UhfDialogView.findViewById(R.id.rB_off);
        filterPicker = UhfDialogView.findViewById(R.id.numPick_filtros);

        countType1 = settings.getSlotSize(1, deviceMode);
        countType2 = settings.getSlotSize(2, deviceMode);
        countType3 = settings.getSlotSize(3, deviceMode);

        TextView title = new TextView(getActivity().getApplicationContext());
        String tit = getString(R.string.title_uhf_dialog);
        title.setText(tit + " " + entryType);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(5, 5, 5, 5);
        title.setBackgroundResource(R.drawable.title_background);

        // Entry 1 uses flag bits 0-1 and range 5..10. Entry 2 uses bits 2-3: on pro references
        // with countType1 6 the range is 2..4, with 8 or more it collapses to 0..0, and on others
        // it is fixed at 10 - countType1 (7 gives 3). Entry 3 uses bits 4-5, fixed at 10 -
        // countType1 - countType2. Other entries keep 0..10 and mode 0.
        switch (entryType) {
            case 1:
                maxValue = 10;
                minValue = 5;
                mode = 3 & settings.flags;
                currentValue = countType1;
                break;
            case 2:
                mode = (settings.flags >> 2) & 3;
                currentValue = countType2;
                if (ReferenceCatalog.isPro(deviceMode)) {
                    if (countType1 < 8) {
                        maxValue = 10 - countType1;
                        minValue = 8 - countType1;
                    } else {
                        maxValue = 0;
                        minValue = 0;
                    }
                } else {
                    maxValue = 10 - countType1;
                    minValue = maxValue;
                }
                break;
            case 3:
                mode = (settings.flags >> 4) & 3;
                currentValue = countType3;
                maxValue = 10 - countType1 - countType2;
                minValue = maxValue;
        }

        // A zero count forces off and locks all radios, so applyRadioMode will write 2 for this
        // entry.
        if (currentValue == 0) {
            offRadio.setChecked(true);
            offRadio.setEnabled(false);
            onRadio.setEnabled(false);
            autoRadio.setEnabled(false);
        } else {
            offRadio.setEnabled(true);
            onRadio.setEnabled(true);
            autoRadio.setEnabled(true);
            // Bit pattern 3 has no radio of its own and is shown as auto.
            switch (mode) {
                case 0:
                    autoRadio.setChecked(true);
                    break;
                case 1:
                    onRadio.setChecked(true);
                    break;
                case 2:
                    offRadio.setChecked(true);
                    break;
                default:
                    autoRadio.setChecked(true);
                    break;
            }
        }

        filterPicker.setMaxValue(maxValue);
        filterPicker.setMinValue(minValue);
        filterPicker.setEnabled(true);
        filterPicker.setValue(currentValue);
        filterPicker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's text field from taking focus, so the value
        // changes only by scrolling.
        filterPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        builder.setView(UhfDialogView);
        builder.setCustomTitle(title);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The radio choice is written before the filter mapping, so any setFlagBits(2, 2)
                // or setFlagBits(3, 2) in applyFilterChange overrides the radios for those
                // entries.
                applyRadioMode();
                if (currentValue != filterPicker.getValue()) {
                    applyFilterChange();
                }
                Intent myIntent = new Intent();
                myIntent.putExtra("entrada", entryType);
                // The caller must have set a target fragment; the extra tells it which entry was
                // edited.
                getTargetFragment().onActivityResult(3, Activity.RESULT_OK, myIntent);

            }
        });
        // Cancel only dismisses the dialog; settings are not touched.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }
}
