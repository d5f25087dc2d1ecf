/*
 * Edits the mode of one input in the activity's current DeviceConfig through three radio buttons
 * (auto, on and off), stored as bytes 0, 1 and 2 in inputModes. newInstance packs the input index
 * into the fragment arguments, and onCreateDialog reads it back, takes the config from
 * MainActivity and checks the button that matches the stored byte. OK calls saveSelection to write
 * the choice back, then reports result code 6 with the index to the target fragment. Cancel leaves
 * the config untouched.
 */
package com.elralor.asuite.avant12;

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

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

public class ChannelDialog2 extends DialogFragment {
	private int sourceType;
	private int entryIndex;
	private int currentValue = 0;
	private RadioButton autoButton;
	private RadioButton onButton;
	private RadioButton offButton;

	/**
	 * saveSelection writes into the inputModes array of this object, the one returned by
	 * getCurrentConfig, rather than into a local field.
	 */
	private DeviceConfig plan;
	
	/**
	 * The index travels in the fragment arguments under "entrada", so it is still there when the
	 * fragment is re-created, and onCreateDialog reads it from there.
	 */
	public static ChannelDialog2 newInstance(int entrada) {
    	ChannelDialog2 f = new ChannelDialog2();
        Bundle args = new Bundle();
        args.putInt("entrada", entrada);
        f.setArguments(args);
        return f;
    }
    
    private void saveSelection()
    {
    	// Off is tested first, then on; anything else, including auto, stores 0, so off wins if
    	// more than one button reads as checked.
    	int modoDC = 0;
    	if(offButton.isChecked())
    		modoDC = 2;
    	else if(onButton.isChecked())
    		modoDC = 1;
    	plan.inputModes[entryIndex]=(byte) modoDC;
    }
    
	@Override
	public void onStart() {
		super.onStart();
		// getDialog() is null when the fragment is not shown as a dialog, and then there is no
		// window to size.
		if (getDialog() == null) return;
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_uhf_width);
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_uhf_height);
        // Only the width is forced to the dimension resource; the height is passed back unchanged
        // from the window attributes.
        getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		entryIndex = getArguments().getInt("entrada");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
    	final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_dc, null);
    	// The cast requires the host to be MainActivity, which supplies both the config and
    	// referenceId.
    	MainActivity a = (MainActivity)getActivity();
    	plan = a.getCurrentConfig();
    	sourceType = a.referenceId;
        
        autoButton = (RadioButton) dialogView.findViewById(R.id.rB_auto);
        onButton = (RadioButton) dialogView.findViewById(R.id.rB_on);
        offButton = (RadioButton) dialogView.findViewById(R.id.rB_off);

        
        
        TextView title = new TextView(getActivity().getApplicationContext());
        // entryIndex is zero-based, so input 0 is titled as 1.
        title.setText(getString(R.string.title_vhf_uhf)+" "+(entryIndex+1));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(5, 5, 5, 5);
        title.setBackgroundResource(R.drawable.title_background);
        
        
        
        // A stored 1 checks on, 2 checks off, and 0 or any other value falls back to auto, so an
        // unknown byte such as 5 is rewritten as 0 if the user presses OK without changing
        // anything.
        currentValue = (int)plan.inputModes[entryIndex];
        	offButton.setEnabled(true);
        	onButton.setEnabled(true);
	        autoButton.setEnabled(true);
	        switch(currentValue)
	        {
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
	        }

 
        
        builder.setView(dialogView);
        builder.setCustomTitle(title);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Persist DC
                	saveSelection();
					// Lanzamos el evento para recuperar el valor
				    Intent newIntent = new Intent();				
				    newIntent.putExtra("entrada", entryIndex);
				    
					// The target fragment learns which input changed from the "entrada" extra; it
					// must have been set by whoever showed this dialog.
					getTargetFragment().onActivityResult(6, Activity.RESULT_OK, newIntent);
            }
        });
        // Cancel only closes the dialog; saveSelection is not called, so inputModes keeps its
        // value.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int id) {
        	}
		});
        
        return builder.create();
	}
}
