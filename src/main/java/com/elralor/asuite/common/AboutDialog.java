package com.elralor.asuite.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.dialogs2.LegalDialogs;

import com.elralor.asuite.R;

/**
 * Dialog showing the app version, device firmware, hardware and reference, plus a link to the EULA.
 * Same shape as app.ui.AboutDialogFragment with a hardware line.
 */
public class AboutDialog extends androidx.fragment.app.DialogFragment {

	public static AboutDialog newInstance(String title, String appVersion, String firmwareVersion,
										  String hardwareVersion, String reference) {
		AboutDialog f = new AboutDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("appVersion", appVersion);
		args.putString("deviceFirmware", firmwareVersion);
		args.putString("deviceHardware", hardwareVersion);
		args.putString("reference", reference);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_about, null);

		((TextView) dialogView.findViewById(R.id.about_app_ver)).setText(getArguments().getString("appVersion"));
		((TextView) dialogView.findViewById(R.id.about_fw_ver)).setText(getArguments().getString("deviceFirmware"));
		((TextView) dialogView.findViewById(R.id.about_hw_ver)).setText(getArguments().getString("deviceHardware"));
		((TextView) dialogView.findViewById(R.id.about_ref)).setText(getArguments().getString("reference"));

		TextView tv_eula = (TextView) dialogView.findViewById(R.id.about_view_eula);
		tv_eula.setPaintFlags(tv_eula.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tv_eula.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LegalDialogs.showEula(getContext());
			}
		});

		TextView titleText = new TextView(getActivity().getApplicationContext());
		titleText.setText(getArguments().getString("title"));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleText.setTextColor(Color.WHITE);
		titleText.setGravity(Gravity.CENTER_HORIZONTAL);
		titleText.setPadding(5, 5, 5, 5);
		titleText.setBackgroundResource(R.drawable.title_background);

		builder.setView(dialogView);
		builder.setCustomTitle(titleText);
		return builder.create();
	}
}
