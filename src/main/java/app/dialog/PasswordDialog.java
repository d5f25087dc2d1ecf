/*
 * Asks for a numeric password to lock or unlock, depending on the locked flag given to
 * newInstance, and passes it to the hosting MainActivity. onCreateDialog picks the prompt and the
 * positive button text from that flag, and a checkbox switches the field between masked and plain
 * text. The positive button validates the entry before calling the activity's onActivityResult
 * with request code 7 and the text in the extra password. Both buttons close the dialog through
 * AlertDialog's default handling, whether or not the entry was accepted.
 */
package app.dialog;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;
import com.elralor.asuite.avant12.MainActivity;

public class PasswordDialog extends DialogFragment {


	private EditText passwordField;
	private MainActivity activity;

	public static PasswordDialog newInstance(boolean locked) {
		PasswordDialog frag = new PasswordDialog();
		Bundle args = new Bundle();

		// The flag is kept in the arguments so that the prompt is still correct after the system
		// recreates the fragment.
		args.putBoolean("locked", locked);

		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Dialog dialog = null;

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View contentView = inflater.inflate(R.layout.dialog_password, null);
		// The host must be a MainActivity, otherwise this cast throws.
		activity = (MainActivity)getActivity();
		// true means the device is locked now, so the dialog offers to unlock it.
		Boolean locked = getArguments().getBoolean("locked");
		TextView msg = (TextView) contentView.findViewById(R.id.text_password);
		if(locked){
			msg.setText(getResources().getString(R.string.text_password_unlock));
		}else{
			msg.setText(getResources().getString(R.string.text_password_lock));
		}
		passwordField = (EditText) contentView.findViewById(R.id.password);
		CheckBox cbShowPassword = (CheckBox) contentView.findViewById(R.id.cbShowPwd);
		cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When unchecked, every character is masked. When checked,
				// HideReturnsTransformationMethod shows the text as typed.
				if(!isChecked){
					passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}else{
					passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
			}
		});

		TextView customTitle = new TextView(getActivity().getApplicationContext());
		customTitle.setText(getResources().getString(R.string.title_password));
		customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		customTitle.setTextColor(Color.WHITE);
		customTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		customTitle.setPadding(5,5,5,5);
		customTitle.setBackgroundResource(R.drawable.title_background);

		builder.setView(contentView);
		builder.setCustomTitle(customTitle);

		builder
				.setPositiveButton(locked ? getResources().getString(R.string.password_btn_unlock) : getResources().getString(R.string.password_btn_lock), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {


							// Only whole numbers from 1 to 9999 pass. For example, 0042 parses to
							// 42 and is accepted, while 0, 10000, blank input or non-digit input
							// all fail.
							int i = Integer.valueOf(passwordField.getText().toString());
							if(i<1 || i>9999){
								// Out-of-range values go into the same catch as text that cannot
								// be parsed, so both cases show the same error toast.
								throw new NumberFormatException();
							}else{
								Intent intent = new Intent();
								// The raw text is sent rather than the parsed number, so leading
								// zeros such as those in 0042 are kept.
								intent.putExtra("password", passwordField.getText().toString());
								String pwd = passwordField.getText().toString();
								activity.onActivityResult(7, Activity.RESULT_OK, intent);
							}

						}catch (Exception e) {

							// The dialog still closes after this toast, so the user has to reopen
							// it to try again.
							Toast.makeText(getActivity().getApplicationContext(),	R.string.mensaje_password_error, Toast.LENGTH_SHORT).show();
						}


					}
				});

		// An empty listener is enough, because AlertDialog dismisses the dialog on its own.
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

		dialog = builder.create();


		return dialog;
	}

}
