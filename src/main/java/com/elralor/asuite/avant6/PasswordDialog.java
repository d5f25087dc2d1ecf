/*
 * Asks for a numeric password to lock or unlock the device, choosing its wording from the device's
 * status flag, and hands a valid entry to the activity. The checkbox toggles whether the typed
 * text is masked, and the positive button checks the number before calling
 * activity.onActivityResult directly.
 */
package com.elralor.asuite.avant6;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
    private AvantConfig config;
    private TextView messageView;
    private EditText passwordField;
    private CheckBox showPasswordBox;

    public static PasswordDialog newInstance() {
        return new PasswordDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);
        activity = (MainActivity) getActivity();
        config = activity.getConfig();
        messageView = (TextView) dialogView.findViewById(R.id.text_password);
        // When isStatusFlag4() is true the texts offer unlocking, otherwise locking; the positive
        // button label below follows the same test.
        if (activity.device.isStatusFlag4()) {
            messageView.setText(getResources().getString(R.string.text_password_unlock));
        } else {
            messageView.setText(getResources().getString(R.string.text_password_lock));
        }
        passwordField = (EditText) dialogView.findViewById(R.id.password);
        showPasswordBox = (CheckBox) dialogView.findViewById(R.id.cbShowPwd);
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the input; checked shows it as plain text.
                if (!isChecked) {
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        TextView tvTitle = new TextView(getActivity().getApplicationContext());
        tvTitle.setText(getResources().getString(R.string.title_password));
        tvTitle.setTextSize(2, 20.0f);
        tvTitle.setTextColor(-1);
        tvTitle.setGravity(1);
        tvTitle.setPadding(5, 5, 5, 5);
        tvTitle.setBackgroundResource(R.drawable.title_background);
        builder.setView(dialogView);
        builder.setCustomTitle(tvTitle);
        builder.setPositiveButton(activity.device.isStatusFlag4() ? getResources().getString(R.string.password_btn_unlock)
                : getResources().getString(R.string.password_btn_lock), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Empty or non-numeric text throws here, and a value outside 1 to 9999 is
                    // turned into the same exception, so one toast covers both. For example "0"
                    // and "10000" are rejected, while "0042" passes as 42.
                    int password = Integer.valueOf(passwordField.getText().toString());
                    if (password < 1 || password > 9999) {
                        throw new NumberFormatException();
                    }
                    Intent intent = new Intent();
                    // The original text is sent, not the parsed number, so "0042" arrives with its
                    // leading zeros.
                    intent.putExtra("password", passwordField.getText().toString());
                    passwordField.getText().toString();
                    // Request code 4 with RESULT_OK (-1). The dialog closes after this handler
                    // whether or not the input was valid, since a listener set through the builder
                    // leaves dismissal to AlertDialog.
                    activity.onActivityResult(4, -1, intent);
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_password_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }
}
