/*
 * Shows an Auto/On/Off choice for one port and writes it into the SmartkomConfig held by
 * MainActivity. newInstance stores the port index, onCreateDialog reads it and checks the button
 * that matches portModes[index], and only the OK button calls saveMode and then reports back to
 * the target fragment. Cancel therefore leaves the config unchanged.
 */
package com.elralor.asuite.smartkom;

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

public class ChannelDialog extends DialogFragment {
    private RadioButton autoButton,onButton,offButton;
    private SmartkomConfig settings;
    private int index;
    private int currentMode=0;
    private int zone;


    public static ChannelDialog newInstance(int id) {
        ChannelDialog f = new ChannelDialog();
        //Pass the arguments to the fragment
        Bundle args = new Bundle();
        // The "entrada" key must match the one read at the start of onCreateDialog.
        args.putInt("entrada", id);
        f.setArguments(args);
        return f;
    }

    /**
     * Maps the checked button to the stored byte: On gives 1, Off gives 2, and Auto (or no checked
     * button) keeps 0. It relies on onCreateDialog having set settings, index and the buttons.
     */
    private void saveMode() {
        int mode=0;
        if (onButton.isChecked())
            mode=1;
        if (offButton.isChecked())
            mode=2;
        settings.portModes[index]=(byte) mode;
    }

    @Override
    public void onStart() {
        super.onStart();
        //Rescale the dialog
        if (getDialog()== null)
            return;
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_uhf_width);
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_uhf_height);
        // Only the width comes from the dimension resource; the height argument reuses the
        // window's current height.
        getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //VHF or UHF input?
        index = getArguments().getInt("entrada");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());

        //Append the layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_dc, null);
        settings=((MainActivity) getActivity()).getConfig();
        zone=((MainActivity)getActivity()).currentRef;

        autoButton = (RadioButton) view.findViewById(R.id.rB_auto);
        onButton = (RadioButton) view.findViewById(R.id.rB_on);
        offButton = (RadioButton) view.findViewById(R.id.rB_off);

        //Create the title
        TextView titleView=new TextView(getActivity().getApplicationContext());
        // The index is zero-based, so port 0 is titled with 1.
        titleView.setText(getString(R.string.title_vhf_uhf)+" "+(index+1));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(5,5,5,5);
        titleView.setBackgroundResource(R.drawable.title_background);

        //Current status?
        currentMode=settings.portModes[index];
        offButton.setEnabled(true);
        onButton.setEnabled(true);
        autoButton.setEnabled(true);
        // Mode 1 checks On and mode 2 checks Off; any other stored value, including 0, falls back
        // to Auto, which mirrors saveMode.
        switch (currentMode) {
            case 1:
                onButton.setChecked(true);
                break;
            case 2:
                offButton.setChecked(true);
                break;
            default: //Auto by default
                autoButton.setChecked(true);
                break;
        }

        // Set custom view
        builder.setView(view);
        builder.setCustomTitle(titleView);
        // Set action buttons
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Save the checkbox value
                saveMode();
                Intent data=new Intent();
                data.putExtra("entrada",index);
                // Request code 6 plus the port index tells the target fragment which port changed;
                // the caller must set a target fragment before showing this dialog.
                getTargetFragment().onActivityResult(6,Activity.RESULT_OK,data);
            }
        });
        // Because saveMode runs only on OK, this empty listener closes the dialog without touching
        // portModes.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }
}
