/*
 * Dialog that edits the variant field of the configuration object obtained from the host
 * MainActivity. A switch turns the selection on or off, and four radio buttons choose among four
 * states. onCreateDialog wires the widgets and the switch listener, builds a custom title and
 * OK/Cancel buttons, then calls restoreLnbSelection to show the stored variant. OK writes the
 * widget state back with saveLnbSelection and notifies the target fragment; Cancel leaves the
 * configuration as it was. The switch tag holds the last handled checked state, which the listener
 * compares to tell real toggles from repeated calls.
 */
package com.elralor.asuite.avantx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

public class LnbDialog2 extends DialogFragment {

    /**
     * Whatever getConfig returns; saveLnbSelection writes variant straight into it.
     */
    ConfigData lnbConfig;
    private RadioButton rbVerticalLow, rbVerticalHigh, rbHorizontalLow, rbHorizontalHigh;
    private Switch remoteLocalSwitch;
    /**
     * Copied from the activity's reference each time the dialog is built.
     */
    int slot;

    /**
     * Takes no arguments; the configuration comes from the host activity in onCreateDialog, so the
     * host must be a MainActivity.
     */
    public static LnbDialog2 newInstance() {
        LnbDialog2 frag = new LnbDialog2();

        return frag;
    }

    // 0 = switch off, 1 = VL, 2 = VH, 3 = HL, 4 = HH
    private void saveLnbSelection() {

        // With the switch off the result is 0 whatever radio is checked; with it on and no radio
        // checked, variant keeps its previous value.
        if (!remoteLocalSwitch.isChecked()) {
            lnbConfig.variant = 0;
        } else if (rbVerticalLow.isChecked()) {
            lnbConfig.variant = 1;
        } else if (rbVerticalHigh.isChecked()) {
            lnbConfig.variant = 2;
        } else if (rbHorizontalLow.isChecked()) {
            lnbConfig.variant = 3;
        } else if (rbHorizontalHigh.isChecked()) {
            lnbConfig.variant = 4;
        }
    }

    private void restoreLnbSelection() {

        if (lnbConfig.variant == 0) {
            // The tag is set before setChecked because the listener unboxes the tag, and matching
            // it to the new state makes the listener skip its reset to vertical low.
            remoteLocalSwitch.setTag(false);
            remoteLocalSwitch.setChecked(false);
            rbVerticalLow.setEnabled(false);
            rbVerticalHigh.setEnabled(false);
            rbHorizontalLow.setEnabled(false);
            rbHorizontalHigh.setEnabled(false);
        } else {
            remoteLocalSwitch.setTag(true);
            remoteLocalSwitch.setChecked(true);
            rbVerticalLow.setEnabled(true);
            rbVerticalHigh.setEnabled(true);
            rbHorizontalLow.setEnabled(true);
            rbHorizontalHigh.setEnabled(true);
            // A variant outside 1 to 4 leaves the radio buttons as the layout defines them.
            switch (lnbConfig.variant) {
                case 1:
                    rbVerticalLow.setChecked(true);
                    break;
                case 2:
                    rbVerticalHigh.setChecked(true);
                    break;
                case 3:
                    rbHorizontalLow.setChecked(true);
                    break;
                case 4:
                    rbHorizontalHigh.setChecked(true);
                    break;

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart(); // call super on start

        // safety check
        if (getDialog() == null) {
            // No dialog window exists to resize, for example when the fragment is shown embedded.
            return;
        }

        int width = getResources().getDimensionPixelSize(R.dimen.dialog_lnb_width);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_lnb_height);

        // Width comes from the dimension resource; height stays at the window's current value.
        getDialog().getWindow().setLayout(width, getDialog().getWindow().getAttributes().height); // set dimensions

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_fi_lnb, null);
        // Get configuration
        MainActivity activity = (MainActivity) getActivity();
        // The cast requires the host activity to be a MainActivity.
        lnbConfig = activity.getConfig();
        slot = activity.reference;

        // Get radio buttons
        rbVerticalLow = (RadioButton) view.findViewById(R.id.rB_VL);
        rbVerticalHigh = (RadioButton) view.findViewById(R.id.rB_VH);
        rbHorizontalLow = (RadioButton) view.findViewById(R.id.rB_HL);
        rbHorizontalHigh = (RadioButton) view.findViewById(R.id.rB_HH);
        // Get switch
        remoteLocalSwitch = (Switch) view.findViewById(R.id.switch_remoto_local);

        // set listener for remote/local switch
        remoteLocalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The tag holds the last handled state; only a real change resets the choice and
                // toggles the radios.
                if ((Boolean) remoteLocalSwitch.getTag() != remoteLocalSwitch.isChecked()) { // switch state changed

                    // Any toggle resets the choice to vertical low, so turning the switch on with
                    // no further pick saves variant 1.
                    rbVerticalLow.setChecked(true);

                    if (remoteLocalSwitch.isChecked()) {
                        rbVerticalLow.setEnabled(true);
                        rbVerticalHigh.setEnabled(true);
                        rbHorizontalLow.setEnabled(true);
                        rbHorizontalHigh.setEnabled(true);
                    } else {
                        rbVerticalLow.setEnabled(false);
                        rbVerticalHigh.setEnabled(false);
                        rbHorizontalLow.setEnabled(false);
                        rbHorizontalHigh.setEnabled(false);
                    }

                    // Records this state so a repeated callback with the same value does nothing.
                    remoteLocalSwitch.setTag(remoteLocalSwitch.isChecked());
                }

            }
        });


        // Custom title
        TextView title = new TextView(getActivity().getApplicationContext());
        title.setText("LNB");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Opaque white in ARGB.
        title.setTextColor(0xFFFFFFFF);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(3, 3, 3, 3);
        title.setBackgroundResource(R.drawable.title_background);

        builder.setView(view);
        builder.setCustomTitle(title);

        // Add action buttons
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // store params
                saveLnbSelection();
                Intent returnIntent = new Intent();
                // Request code 6 and result -1, the value of Activity.RESULT_OK; the caller must
                // have set a target fragment before showing the dialog.
                getTargetFragment().onActivityResult(6, -1, returnIntent);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Runs after the listener is attached and all widgets are found, because it sets the
        // switch tag and the radio states that the listener relies on.
        restoreLnbSelection();

        // Create the AlertDialog object and return it
        return builder.create();

    }


}
