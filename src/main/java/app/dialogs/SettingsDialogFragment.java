/*
 * Builds a settings dialog with two optional sections: a units choice made with two radio buttons,
 * and a timeout that is either always on or a number of hours picked from a spinner. newInstance
 * packs the units and a timeout in minutes into the arguments, and -1 in either one hides its
 * section. onCreateDialog reads them and presets the controls. On OK it converts the controls back
 * to units and minutes and hands them in an Intent to the host activity's onActivityResult.
 * onStart narrows the window to the screen width on small displays.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elralor.asuite.smartkom.MainActivity;
import com.elralor.asuite.smartkom.SmartkomConfig;

import java.util.Arrays;

public class SettingsDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Timeout choices in hours. Spinner position 0 is 1 hour and position 1 is 2 hours, which is
     * the fallback used below.
     */
    private static final Integer[] timeoutOptions = new Integer[] {
        1,2,3,4,5,
        6,12,24,48
    };
    private int timeoutMinutes;
    private int timeoutHours;
    private int units;
    private Spinner timeoutSpinner;
    private RadioButton alwaysOnYesRadio;
    private RadioButton alwaysOnNoRadio;
    private RadioButton dbuvRadio;
    private RadioButton dbmvRadio;

    private SmartkomConfig device;
    private Activity activity;

    private TableLayout unitsTable;
    private TableLayout bleTable;

    /**
     * units 0 preselects the first radio, and any other value except -1 preselects the second.
     * timeout is in minutes, with 0 meaning always on, and -1 in either argument hides that
     * section.
     */
    public static SettingsDialogFragment newInstance(int units, int timeout) {
        SettingsDialogFragment f = new SettingsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("units", units);
        args.putInt("timeout_min", timeout);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Nothing to size when getDialog() yields null.
        if (getDialog() == null) return;
        
        int width = getResources().getDimensionPixelSize(com.elralor.asuite.R.dimen.avantx_dialog_settings_width);
        int height = getResources().getDimensionPixelSize(com.elralor.asuite.R.dimen.avantx_dialog_settings_height);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // override dialog size for small displays
        if(dm.widthPixels < width)
            width = dm.widthPixels;

        // The width, clamped above to the screen width (a 600 px dimension on a 480 px wide
        // display gives 480), is applied while the height keeps the window's current value.
        getDialog().getWindow().setLayout(width, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(com.elralor.asuite.R.layout.dialog_settings_smartkom, null);

        //get parameters
        units = getArguments().getInt("units");
        timeoutMinutes = getArguments().getInt("timeout_min");

        // get activity and settings
        activity = getActivity();
        // smartkom's MainActivity hosts it, and the Avant 12's.
        if (activity instanceof MainActivity) {
            device = ((MainActivity) activity).getConfig();
        }

        //get views
        dbuvRadio = v.findViewById(com.elralor.asuite.R.id.dlg_settings_rdb_dbuv);
        dbmvRadio = v.findViewById(com.elralor.asuite.R.id.dlg_settings_rdb_dbmv);
        alwaysOnYesRadio = v.findViewById(com.elralor.asuite.R.id.dlg_settings_ble_allways_on_yes);
        alwaysOnNoRadio = v.findViewById(com.elralor.asuite.R.id.dlg_settings_ble_allways_on_no);
        timeoutSpinner = v.findViewById(com.elralor.asuite.R.id.dlg_settings_ble_spinner_timeout);
        unitsTable = v.findViewById(com.elralor.asuite.R.id.dlg_settings_table_units);
        bleTable = v.findViewById(com.elralor.asuite.R.id.dlg_settings_table_ble);

        // setup timeout spinner
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                Arrays.asList(timeoutOptions));
        // The spinner lists timeoutOptions in order, so adapter positions match the array indices
        // passed to setSelection below.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeoutSpinner.setAdapter(adapter);

        // timeout fields enabled only when "Always on" is disabled
        alwaysOnYesRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Disables the spinner while the Yes radio is checked and enables it once that
                // radio is unchecked.
                if (b)
                    timeoutSpinner.setEnabled(false);
                else
                    timeoutSpinner.setEnabled(true);
            }
        });

        // activate UNITS selection if needed (parameter units != -1)
        if (units == -1)
        {
            unitsTable.setVisibility(View.GONE);
        }
        else
        {
            unitsTable.setVisibility(View.VISIBLE);
            // units 0 checks dbuvRadio and any other value checks dbmvRadio. If dbuvRadio is
            // missing from the layout, dbmvRadio is checked instead when it exists.
            if (units != 0 || dbuvRadio == null)
            {
                if(dbmvRadio != null)
                    dbmvRadio.setChecked(true);
            }
            else
                dbuvRadio.setChecked(true);
        }

        // activate timeout selection if needed (parameter timeout_min != -1)
        if (timeoutMinutes == -1)
        {
            // INVISIBLE hides the timeout table but, unlike the GONE used for units, keeps its
            // space in the layout.
            bleTable.setVisibility(View.INVISIBLE);
        }
        else
        {
            bleTable.setVisibility(View.VISIBLE);
            if (timeoutMinutes == 0)
            {
                // 0 minutes means always on, so the spinner is locked and parked on position 1,
                // which is 2 hours.
                alwaysOnYesRadio.setChecked(true);
                timeoutSpinner.setEnabled(false);
                timeoutSpinner.setSelection(1);
            }
            else
            {

                if (timeoutMinutes >= 60)
                {
                    alwaysOnNoRadio.setChecked(true);
                    // Integer division drops leftover minutes. 150 gives 2 hours at position 1,
                    // and 1440 gives 24 at position 7. 420 gives 7, which is not in the list, so
                    // position 1 is used.
                    timeoutHours = timeoutMinutes/60;
                    timeoutSpinner.setEnabled(true);

                    // find in the adapter the position of the timeout in hours
                    int value_pos = adapter.getPosition(timeoutHours);
                    if(value_pos >= 0)
                        timeoutSpinner.setSelection(value_pos);
                    else // if not found in the adapter this could be considered an error
                        timeoutSpinner.setSelection(1);
                }
                else
                {
                    // Values from 1 to 59 minutes select position 0, which is 1 hour.
                    timeoutHours = 1;
                    timeoutSpinner.setEnabled(true);
                    timeoutSpinner.setSelection(0);
                }
            }
        }

        // The title is a centered, white, 20 sp TextView on the title background drawable, set as
        // the dialog's custom title.
        TextView tv = new TextView(getActivity().getApplicationContext());
        tv.setText(getString(com.elralor.asuite.R.string.dlg_settings_title));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(5, 5, 5, 5);
        tv.setBackgroundResource(com.elralor.asuite.R.drawable.title_background);

        builder.setView(v);
        builder.setCustomTitle(tv);
        builder.setPositiveButton(com.elralor.asuite.R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // handle timeout parameter if needed
                    if (timeoutMinutes != -1) {
                        // Minutes are rebuilt from the controls, so 3 hours on the spinner gives
                        // 180. A timeout section hidden with -1 keeps -1.
                        if (alwaysOnYesRadio.isChecked())
                            timeoutMinutes = 0;
                        else {
                            int hours = (Integer) timeoutSpinner.getSelectedItem();
                            timeoutMinutes = hours * 60;
                        }
                    }


                    // units becomes 0 or 1 from the radio state, even when the units table was
                    // hidden with -1.
                    if (dbmvRadio.isChecked())
                        units = 1;
                    else
                        units = 0;

                    Intent resultIntent = new Intent();

                    resultIntent.putExtra("units", units);
                    resultIntent.putExtra("timeout_min", timeoutMinutes);

                    // The result goes straight to the host's onActivityResult, with request code 9
                    // for smartkom and 11 for the Avant 12, and the "units" and "timeout_min" extras.
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).onActivityResult(9, Activity.RESULT_OK, resultIntent);
                    } else {
                        ((com.elralor.asuite.avant12.MainActivity) activity).onActivityResult(11, Activity.RESULT_OK, resultIntent);
                    }
                    // Reached only if sending the result succeeded. Any exception above skips it
                    // and shows the Invalid Timeout toast.
                    dialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(activity, "Invalid Timeout",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Cancel does nothing itself, so the host receives no result.
        builder.setNegativeButton(com.elralor.asuite.R.string.button_cancel, (dialog, which) -> { });

        return builder.create();
    }
}
