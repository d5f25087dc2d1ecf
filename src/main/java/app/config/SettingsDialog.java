/*
 * Edits two settings for the host: units, 0 or 1, and a channel-type byte. Bit 0 of that byte
 * picks CATV over off-air, and bits 4 to 7 each pick analog (1) or digital (0) for the four
 * numbered positions. newInstance stores both values in the arguments, and onCreateDialog reads
 * them back, splits the byte into flag fields and checks the matching radio buttons. OK rebuilds
 * the byte from the radios and sends units and channel type to the host MainActivity through
 * onActivityResult under the same keys; Cancel sends nothing.
 */
package app.config;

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
import android.widget.RadioButton;
import android.widget.TextView;

import com.elralor.asuite.R;
import com.elralor.asuite.avantx.MainActivity;

public class SettingsDialog extends androidx.fragment.app.DialogFragment {
	private int units;
	private int channelType;
	RadioButton dbuvRadio;
	RadioButton dbmvRadio;
	RadioButton catvRadio;
	RadioButton offAirRadio;
	RadioButton analog1Radio;
	RadioButton digital1Radio;
	RadioButton analog2Radio;
	RadioButton digital2Radio;
	RadioButton analog3Radio;
	RadioButton digital3Radio;
	RadioButton analog4Radio;
	RadioButton digital4Radio;
	/**
	 * Each holds 0 or 1, the value of the named bit of the incoming channel type.
	 */
	int flagBit0 = 0;
	int flagBit4 = 0;
	int flagBit5 = 0;
	int flagBit6 = 0;
	int flagBit7 = 0;
	
	/**
	 * Passing the values through arguments lets them survive the system recreating the fragment.
	 */
	public static SettingsDialog newInstance(int u,int c) {
		SettingsDialog dialog = new SettingsDialog();
		Bundle b = new Bundle();
		b.putInt("units", u);
		b.putInt("ch_type", c);
		dialog.setArguments(b);
		return dialog;
	}
	@Override
    public void onStart()
    {
        super.onStart();
        if(getDialog()== null){
            return;
        }
        // Width comes from a dimension resource, clamped to the screen width; the height stays at
        // the window's current value.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.avantx_dialog_settings_width);
        int dialogHeight=getResources().getDimensionPixelSize(R.dimen.avantx_dialog_settings_height);
        DisplayMetrics metrics = new DisplayMetrics(); 
    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	if(metrics.widthPixels<dialogWidth) {
    		dialogWidth=metrics.widthPixels;
    	}
        getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
    }
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		units = getArguments().getInt("units");
		channelType = getArguments().getInt("ch_type");
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
        View layout = (View) inflater.inflate(R.layout.dialog_settings, null);
        
        MainActivity activity = (MainActivity) getActivity();

        // Find the radio buttons
        dbuvRadio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_dbuv);
        dbmvRadio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_dbmv);
        offAirRadio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_off_air);
        catvRadio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_catv);
        analog1Radio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_1_analog);
        digital1Radio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_1_digital);
        analog2Radio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_2_analog);
        digital2Radio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_2_digital);
        analog3Radio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_3_analog);
        digital3Radio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_3_digital);
        analog4Radio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_4_analog);
        digital4Radio = (RadioButton)layout.findViewById(R.id.dlg_settings_rdb_4_digital);

        //Recover settings information
        if(units==0 && dbuvRadio!=null){
        	dbuvRadio.setChecked(true);
        }
        else{
        	if(dbmvRadio!=null)
        		dbmvRadio.setChecked(true);
        }
        // Narrowing keeps the low 8 bits, and each mask isolates one bit even though the byte is
        // sign-extended when promoted to int, so each shift yields 0 or 1. For example, ch_type
        // 0x51 gives CATV, analog 1, digital 2, analog 3 and digital 4.
        byte channel=(byte)channelType;
        flagBit0=channel&0x01;
        flagBit4=(channel&0x10)>>4;
        flagBit5=(channel&0x20)>>5;
        flagBit6=(channel&0x40)>>6;
        flagBit7=(channel&0x80)>>7;
        if(flagBit0==1 && catvRadio!=null) {
        	catvRadio.setChecked(true);
        }
        else {
        	if(offAirRadio!=null)
        		offAirRadio.setChecked(true);
        }

        if(flagBit4==0 && digital1Radio!=null) {
        	digital1Radio.setChecked(true);
        }
        else {
        	if(analog1Radio!=null)
        		analog1Radio.setChecked(true);
        }

        if(flagBit5==0 && digital2Radio!=null) {
        	digital2Radio.setChecked(true);
        }
        else {
        	if(analog2Radio!=null)
        		analog2Radio.setChecked(true);
        }

        if(flagBit6==0 && digital3Radio!=null) {
        	digital3Radio.setChecked(true);
        }
        else {
        	if(analog3Radio!=null)
        		analog3Radio.setChecked(true);
        }

        if(flagBit7==0 && digital4Radio!=null) {
        	digital4Radio.setChecked(true);
        }
        else {
        	if(analog4Radio!=null)
        		analog4Radio.setChecked(true);
        }

		// Set our Title Textview

		TextView titleTextView=new TextView(getActivity().getApplicationContext());
		titleTextView.setText(getResources().getString(R.string.dlg_settings_title));
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleTextView.setTextColor(Color.WHITE);
		titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleTextView.setPadding(5,5,5,5);
		titleTextView.setBackgroundResource(R.drawable.title_background);

        builder.setView(layout)
        .setCustomTitle(titleTextView)
    	   .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {

				   // Starts from zero, so bits 1 to 3 of the incoming value are not carried over;
				   // the radios for 0x51 rebuild 1 + 0x10 + 0x40 = 0x51.
				   byte channel=0;
				   if( catvRadio.isChecked())
					   channel+=1;

				    if(analog1Radio.isChecked())
					    channel+=0x10;

				   if(analog2Radio.isChecked() )
					   channel+=0x20;

				   if( analog3Radio.isChecked())
					   channel+=0x40;

				   // Byte compound addition wraps, so once bit 7 is added the byte is negative:
				   // 0x81 becomes -127, and that is the int channelType sent. Reading it back
				   // masks the same bits.
				   if( analog4Radio.isChecked())
					   channel+=0x80;

				   channelType = channel;

                   // Set the selected value in a intent fd activity result
    	    		if(dbmvRadio.isChecked())
    	    			units=1;
    	    		else
    	    			units=0;
    	    		Intent intent = new Intent();
    	    		// Uses the same keys newInstance uses, "units" and "ch_type".
    	    		intent.putExtra("units",units);
    	    		intent.putExtra("ch_type",channelType);
    	    		MainActivity activity=(MainActivity) getActivity();
    	    		// Request code 10 and -1, which equals Activity.RESULT_OK; the host must be a
    	    		// MainActivity or this cast throws.
    	    		activity.onActivityResult(10, -1, intent);
    				dialog.dismiss();
               }
           })
           .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
               // The empty listener still lets AlertDialog close the dialog after the click, and
               // no result is sent.
               public void onClick(DialogInterface dialog, int id) {
		   
               }
           });
        // Create the AlertDialog object and return it
        return builder.create();
		}
}
