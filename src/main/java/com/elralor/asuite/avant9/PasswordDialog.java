/*
 * Asks for a numeric password used to lock or unlock the device, with button and label text chosen
 * by whether the device reports bit 4 as set. A check box switches the field between masked and
 * plain text. On OK the text must parse as an integer from 1 to 9999; if it does, the raw text
 * goes to the activity as a "password" extra with request code 5, and if not a toast reports the
 * error.
 */
package com.elralor.asuite.avant9;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

public class PasswordDialog extends DialogFragment {
	private MainActivity activity;
	private DeviceConfig config;

	private TextView		passwordLabel;
	private EditText		passwordField;
	private CheckBox		showPasswordBox;

	public static PasswordDialog newInstance() {
		PasswordDialog f = new PasswordDialog();
		return f;
	}

	/*
	 * Life cycle
	 */

	@Override
	public void onStart() {
		super.onStart();
		
		final Dialog dialog = getDialog();
   	    if (dialog == null)
            return;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);

		activity = (MainActivity) getActivity();
        config = activity.getDeviceConfig();
        
        passwordLabel = (TextView) dialog.findViewById(R.id.text_password);
        // When bit 4 is set the unlock label is shown, otherwise the lock label; the OK button
        // text below follows the same test.
        if(activity.device.isBit4Set()){
        	passwordLabel.setText(getResources().getString(R.string.text_password_unlock));
        }else{
        	passwordLabel.setText(getResources().getString(R.string.text_password_lock));
        }
        passwordField = (EditText) dialog.findViewById(R.id.password);
        showPasswordBox = (CheckBox) dialog.findViewById(R.id.cbShowPwd);
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               	// Unchecked masks the characters; checked shows them as typed.
               	if(!isChecked){
            	 	passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
               	}else{
               	 	passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
               	}
           }
         });


		TextView myMsg = new TextView(getActivity().getApplicationContext());
		myMsg.setText(getResources().getString(R.string.title_password));
		myMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		myMsg.setTextColor( Color.WHITE );
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setPadding(5, 5, 5, 5);
		myMsg.setBackgroundResource(R.drawable.title_background);


		builder.setView(dialog); 
        builder.setCustomTitle(myMsg);
        String positiveButtonStr = "";
        
        if(activity.device.isBit4Set()){
        	positiveButtonStr = getResources().getString(R.string.password_btn_unlock);
        }
        else {
        	positiveButtonStr = getResources().getString(R.string.password_btn_lock);
        }
        // The builder's button closes the dialog after this handler runs, so a rejected password
        // also closes it once the toast has been shown.
        builder.setPositiveButton(positiveButtonStr, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	int password;
           		
           		try{
           			// Integer.valueOf throws NumberFormatException for empty or non-numeric text,
           			// which lands in the catch below just like an out-of-range value.
           			password = Integer.valueOf(passwordField.getText().toString());
           			// Accepts 1 through 9999, so "0" and "10000" are both rejected.
           			if(password<1 || password > 9999) {
           				throw new NumberFormatException();
           			}else{
		           		Intent resultIntent = new Intent();
		           		// The text is sent as typed, not as the parsed number, so "0042" passes
		           		// the range check as 42 but arrives as "0042".
		           		resultIntent.putExtra("password", passwordField.getText().toString());
		           		String psw = passwordField.getText().toString();
		           		
		           		// Delivered by calling the activity directly with request code 5 rather
		           		// than through the fragment result mechanism.
		           		activity.onActivityResult(5, Activity.RESULT_OK, resultIntent);
           			}
           		} catch (Exception e) {
           			// mostrar el fallo
           			Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_password_error, Toast.LENGTH_SHORT).show();
           		}

	        	
	        }
	    });
	    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    });
		return builder.create();
	}
}
