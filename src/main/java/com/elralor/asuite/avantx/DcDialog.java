/*
 * Shows an auto/on/off choice for one of four inputs. The input's index arrives in the fragment
 * arguments under "entrada". onCreateDialog reads that input's current two-bit mode from the
 * shared ConfigData header and checks the matching radio button. Pressing OK writes the chosen
 * mode back through setBitField, then reports to the target fragment with request code 3 and the
 * same "entrada" extra. Cancel changes nothing.
 */
package com.elralor.asuite.avantx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elralor.asuite.R;

public class DcDialog extends androidx.fragment.app.DialogFragment {
    private ConfigData settings;
    private int tvSystem;

    private int inputIndex;
    private int currentMode = 0;
    private int channelCount = 0;

    private RadioButton onButton;
    private RadioButton offButton;
    private RadioButton autoButton;

    /**
     * Factory method. The index is kept in the arguments bundle so it survives fragment
     * re-creation, and onCreateDialog reads it back from there.
     */
    public static DcDialog newInstance(int entrada) {
        DcDialog fragment = new DcDialog();
        Bundle args = new Bundle();
        args.putInt("entrada", entrada);
        fragment.setArguments(args);
        return fragment;
    }

    // 0 = auto, 1 = on, 2 = off
    private void saveMode() {
        // Starts at auto, so if neither on nor off is checked the stored mode is 0. The off check
        // runs last, so it would win over on.
        int bitField = 0;
        if(onButton.isChecked()) {
            bitField = 1;
        }

        if(offButton.isChecked()) {
            bitField = 2;
        }

        settings.setBitField(inputIndex, bitField);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }

        // Only the width comes from resources. The height is passed back from the window's current
        // attributes, so the dialog keeps its present height. This must come after the null check,
        // because it needs the dialog's window.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_uhf_width);
        getResources().getDimensionPixelSize(R.dimen.dialog_uhf_height);

        getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the index stored by newInstance. The switches below handle only the values 0 to 3.
        inputIndex = getArguments().getInt("entrada");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_dc, null);

        // The host must be MainActivity, because config and reference come from it; any other
        // activity makes this cast throw.
        MainActivity activity = (MainActivity)getActivity();
        settings = activity.getConfig();
        tvSystem = activity.reference;

        autoButton = (RadioButton)view.findViewById(R.id.rB_auto);
        onButton = (RadioButton)view.findViewById(R.id.rB_on);
        offButton = (RadioButton)view.findViewById(R.id.rB_off);

        TextView tv = new TextView(getActivity().getApplicationContext());
        // Input 3 is labelled as input 4 shared with DAB. The others are shown one-based, so index
        // 1 gives the title followed by 2.
        if(inputIndex == 3) {
            tv.setText(getString(R.string.title_vhf_uhf)+" 4"+" / "+"DAB");
        } else {
            tv.setText(getString(R.string.title_vhf_uhf)+" "+(inputIndex+1));
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(5, 5, 5, 5);
        tv.setBackgroundResource(R.drawable.title_background);

        // Each input owns two bits of header: input n sits at bits 2n and 2n+1, since >> binds
        // tighter than &. For example, header 0x24 gives input 1 (0x24>>2)&3 = 1 (on) and input 2
        // (0x24>>4)&3 = 2 (off). An index outside 0 to 3 leaves currentMode at 0, which is auto.
        switch (inputIndex) {
            case 0:
                currentMode = settings.header & 0x03;
                channelCount = settings.slotLists[0].size();
                break;
            case 1:
                currentMode = settings.header >> 2 & 0x03;
                channelCount = settings.slotLists[1].size();
                break;
            case 2:
                currentMode = settings.header >> 4 & 0x03;
                channelCount = settings.slotLists[2].size();
                break;
            case 3:
                currentMode = settings.header >> 6 & 0x03;
                channelCount = settings.slotLists[3].size();
                break;
        }

        offButton.setEnabled(true);
        onButton.setEnabled(true);
        autoButton.setEnabled(true);

        // Any value other than 1 or 2, including 3, checks auto.
        switch (currentMode) {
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

        builder.setView(view);
        builder.setCustomTitle(tv);
        // OK stores the mode before notifying, so the target fragment sees the updated config when
        // it handles request code 3. A target fragment must have been set before showing, because
        // the result is delivered straight to it.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveMode();
                Intent intent = new Intent();
                intent.putExtra("entrada", inputIndex);
                getTargetFragment().onActivityResult(
                        3,
                        Activity.RESULT_OK,
                        intent);
            }
        });
        // Empty listener: the AlertDialog closes itself and no mode is saved.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        return builder.create();
    }
}
