/*
 * Shows a modal dialog that asks for a numeric password to lock or unlock the activity's
 * connection, with the label and button text chosen from activity.connection.isLocked(). A
 * checkbox toggles whether the typed text is masked. When the positive button is pressed, the text
 * must parse to an integer from 1 to 9999. A valid value is handed to the hosting MainActivity in
 * an Intent through onActivityResult with request code 4; otherwise a short toast reports the
 * error. The host must be a MainActivity, because onCreateDialog casts getActivity() to it.
 */
package com.elralor.asuite.avantx;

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

import com.elralor.asuite.R;

public class PasswordDialog extends androidx.fragment.app.DialogFragment
{
    /** MainActivity reference */
    private MainActivity activity;

    private ConfigData config;

    /** Label for the password and its description */
    private TextView label;

    /** Password input field */
    private EditText passwordField;

    /** Password show checkbox */
    private CheckBox showPasswordBox;

    public static PasswordDialog newInstance()
    {
        return new PasswordDialog();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        getDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout content is inflated from the correspondent XML file
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);
        activity = (MainActivity) getActivity();
        config = activity.getConfig();
        // Get elements
        label = (TextView)dialogView.findViewById(R.id.text_password);
        // The lock state is read only once, when the dialog is built, so the label and button text
        // stay as they are if the state changes while the dialog is open.
        if (activity.connection.isLocked()){
            label.setText(getResources().getString(R.string.text_password_unlock));
        }
        else{
            label.setText(getResources().getString(R.string.text_password_lock));
        }
        // Get the data password
        passwordField = (EditText)dialogView.findViewById(R.id.password);
        // Get show option checkbox and set listener
        showPasswordBox = (CheckBox)dialogView.findViewById(R.id.cbShowPwd);
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // b is the new checked state. Unchecked masks each character with
                // PasswordTransformationMethod, and checked switches to
                // HideReturnsTransformationMethod so the text shows as typed.
                if (!b) {
                    // hide password
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    // show password
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        // Creates title view
        TextView title = new TextView(getActivity().getApplicationContext());
        String mensaje = getResources().getString(R.string.title_password);
        title.setText(mensaje);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(5, 5, 5, 5);
        title.setBackgroundResource(R.drawable.title_background);

        builder.setView(dialogView);
        builder.setCustomTitle(title);

        // Create OK button with listener to check validity of data password
        String buttonText = getResources().getString(R.string.password_btn_lock);
        // The button text defaults to the lock wording and is replaced with the unlock wording
        // when the connection is locked, matching the label chosen above.
        if (activity.connection.isLocked()){
            buttonText = getResources().getString(R.string.password_btn_unlock);
        }
        builder.setPositiveButton(buttonText,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try{
                    // Check if password is a number between 1 and 9999
                    int pass = Integer.valueOf(passwordField.getText().toString());
                    // Integer.valueOf throws NumberFormatException on empty or non-numeric text.
                    // Out-of-range values throw the same exception, so both cases reach the catch
                    // below. For example, "0" or "10000" shows the toast, while "42" passes.
                    if (pass<1 || pass>9999) {
                        throw new NumberFormatException();
                    }
                    Intent output = new Intent();
                    // The raw field text, not the parsed number, goes into the "password" extra,
                    // so "0042" passes the check as 42 but is sent as "0042".
                    output.putExtra("password", passwordField.getText().toString());
                    String aux = passwordField.getText().toString();
                    // The result is delivered by calling onActivityResult on the activity
                    // directly, not through a started activity.
                    activity.onActivityResult(4, Activity.RESULT_OK, output);
                }
                catch (Exception e){
                    // Password is not a valid number
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_password_error, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // Create cancel button and set empty listener
        builder.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        return builder.create();
    }
}
