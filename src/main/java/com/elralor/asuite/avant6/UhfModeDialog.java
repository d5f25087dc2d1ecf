/*
 * Offers a three-way choice (auto, on, off) for one band, stored as a 2-bit field of the config
 * header. onCreateDialog reads the band's two bits and checks the matching radio button. OK
 * converts the checked button back to 0, 1 or 2, writes it through setBitField and notifies the
 * target fragment with request code 3. Cancel changes nothing.
 */
package com.elralor.asuite.avant6;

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
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

public class UhfModeDialog extends DialogFragment {

    private RadioButton autoButton;
    private RadioButton onButton;
    private RadioButton offButton;
    private int bandIndex;
    private AvantConfig settings;
    private int maxChannels;
    private int currentMode = 0;
    private int channelCount = 0;

    /**
     * Stores the band index in the arguments so onCreateDialog can read it back after recreation.
     */
    public static UhfModeDialog newInstance(int entrada){
        UhfModeDialog dialog = new UhfModeDialog();
        Bundle args = new Bundle();

        args.putInt("entrada", entrada);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Mode codes are 0 for auto, 1 for on and 2 for off. Off is tested last, so it wins if both on
     * and off report checked, and auto is the result when neither does.
     */
    private void saveMode() {
        int newMode = 0;
        if (onButton.isChecked()) {
            newMode = 1;
        }
        if (offButton.isChecked()) {
            newMode = 2;
        }
        settings.setBitField(bandIndex, newMode);
    }

    /**
     * Sets the window width from the dimension resource and keeps the height the window already
     * has.
     */
    @Override
    public void onStart() {
        // call super onStart()
        super.onStart();
        // safety check
        if (this.getDialog() == null) {
            return;
        }
        // set the dialog size
        int dWidth = getResources().getDimensionPixelSize(R.dimen.dialog_uhf_width);
        int dHeight = getResources().getDimensionPixelSize(R.dimen.dialog_uhf_height);        
        // set the dialog size
        getDialog().getWindow().setLayout((int)dWidth,  getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {

        bandIndex = getArguments().getInt("entrada");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // Create dialog
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_dc, null);

        MainActivity activity = (MainActivity) this.getActivity();
        settings = activity.getConfig();
        maxChannels = activity.reference;
        // get objects from the layout
        autoButton = v.findViewById(R.id.rB_auto);
        onButton = v.findViewById(R.id.rB_on);
        offButton = v.findViewById(R.id.rB_off);

        TextView titleView = new TextView(this.getActivity().getApplicationContext());
        titleView.setText(getString(R.string.title_vhf_uhf) + " " + (bandIndex + 1));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(5,5,5,5);
        titleView.setBackgroundResource(R.drawable.title_background);

        // Each band owns two bits of the header at shift 2*band. For example, header 0x24 with
        // band 1 gives (0x24>>2)&3 = 9&3 = 1, which is on. A band outside 0..3 leaves the mode at
        // 0.
        switch (bandIndex) {
        case 0:
            this.currentMode = settings.header & 0x03;
            channelCount = settings.groups[0].size();
            break;
        case 1:
            this.currentMode = (settings.header >> 2) & 0x03;
            channelCount = settings.groups[1].size();
            break;
        case 2:
            this.currentMode = (settings.header >> 4) & 0x03;
            channelCount = settings.groups[2].size();
            break;
        case 3:
            this.currentMode = (settings.header >> 6) & 0x03;
            channelCount = settings.groups[3].size();
            break;
        }

        offButton.setEnabled(true);
        onButton.setEnabled(true);
        autoButton.setEnabled(true);

        // Value 3 is not a known mode and is shown as auto, so pressing OK would store 0 for it.
        switch (currentMode) {
        case 0:
            autoButton.setChecked(true);
            break;
        case 1:
            onButton.setChecked(true);
            break;
        case 2:
            offButton.setChecked(true);
            break;
        default:
            autoButton.setChecked(true);
            break;
        }

        builder.setView(v);
        builder.setCustomTitle(titleView);

        // The DialogInterface listener runs and then the dialog dismisses itself. This relies on
        // the caller having set a target fragment.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveMode();
                    // send the resultCode to the target
                    Intent i = new Intent();
                    i.putExtra("entrada", bandIndex);
                    // send the resultCode, the target fragment will receive it
                    getTargetFragment().onActivityResult(3,Activity.RESULT_OK,i);

                }
            });
        
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing

                }
            });
                   
        return builder.create();
    }
}
