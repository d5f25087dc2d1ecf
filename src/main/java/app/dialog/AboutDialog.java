/*
 * Shows a read-only dialog listing the app version, the reference, firmware version and serial
 * number of a device, the reference and firmware of a second unit labelled fte, and an underlined
 * link that opens the EULA. newInstance packs the seven strings into the fragment's argument
 * bundle, and onCreateDialog reads them back under the same keys when the dialog is built, so the
 * values survive the system recreating the fragment.
 */
package app.dialog;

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

import androidx.fragment.app.DialogFragment;

import app.dialogs2.LegalDialogs;

import com.elralor.asuite.R;

public class AboutDialog extends DialogFragment {

	private String appVersion;
	private String deviceRef;
	private String deviceFw;
	private String deviceSn;
	private String fteRef;
	private String fteFw;

	/**
	 * Any argument may be null, in which case the matching TextView shows empty text. The key
	 * strings here must match, one for one, the keys read in onCreateDialog.
	 */
	public static AboutDialog newInstance(String title, String appVersion, String deviceRef, String deviceFw, String deviceSn, String fteRef, String fteFw) {
		AboutDialog frag = new AboutDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("appVersion", appVersion);
		args.putString("device_ref", deviceRef);
		args.putString("device_fw", deviceFw);
		args.putString("fte_ref", fteRef);
		args.putString("fte_fw", fteFw);
		args.putString("device_sn", deviceSn);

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

		// The fragment must have been created through newInstance, because getArguments() is null
		// otherwise and these reads would throw.
		appVersion = getArguments().getString("appVersion");
		deviceRef = getArguments().getString("device_ref");
		deviceFw = getArguments().getString("device_fw");
		deviceSn = getArguments().getString("device_sn");
		fteRef = getArguments().getString("fte_ref");
		fteFw = getArguments().getString("fte_fw");
		String title = getArguments().getString("title");
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View contentView = inflater.inflate(R.layout.dialog_about_smartkom, null);

		((TextView) contentView.findViewById(R.id.about_app_ver)).setText(appVersion);
		((TextView) contentView.findViewById(R.id.about_device_ref)).setText(deviceRef);
		((TextView) contentView.findViewById(R.id.about_device_fw_ver)).setText(deviceFw);
		((TextView) contentView.findViewById(R.id.about_device_sn)).setText(deviceSn);
		((TextView) contentView.findViewById(R.id.about_fte_ref)).setText(fteRef);
		((TextView) contentView.findViewById(R.id.about_fte_fw_ver)).setText(fteFw);

		TextView txtEULA = contentView.findViewById(R.id.about_view_eula);
		// OR-ing in the underline flag keeps whatever paint flags the layout already set, instead
		// of replacing them.
		txtEULA.setPaintFlags(txtEULA.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		txtEULA.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LegalDialogs.showEula(getContext());
			}
		});

		// A plain TextView replaces the builder's title so that the title becomes a white, centred
		// 20sp label on the shared title background.
		TextView customTitle = new TextView(getActivity().getApplicationContext());
		customTitle.setText(title);
		customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		customTitle.setTextColor(Color.WHITE);
		customTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		customTitle.setPadding(5,5,5,5);
		customTitle.setBackgroundResource(R.drawable.title_background);

		builder.setView(contentView);
		builder.setCustomTitle(customTitle);

		// No buttons are added, so the user can leave this dialog only by cancelling it.
		dialog = builder.create();


		return dialog;
	}
}
