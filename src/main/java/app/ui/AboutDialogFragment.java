/*
 * Builds an "about" dialog entirely from its arguments Bundle. newInstance stores the title,
 * versions and reference there; onCreateDialog reads them back, fills the inflated layout, and
 * wires an underlined EULA link that opens LegalDialogs.showEula. The dialog uses a custom
 * centered title view. The hardware row appears only when the five-argument factory was used.
 * Keeping the data in arguments, rather than constructor fields, lets the framework recreate the
 * fragment with the same values.
 */
package app.ui;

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

public class AboutDialogFragment extends androidx.fragment.app.DialogFragment {

	// info items
	private String appVersion;
	/**
	 * These fields are filled only in onCreateDialog and are null before it runs.
	 */
	private String deviceFirmware;
	private String reference;

	
	//----------------- INICIALIZACIÓN ---------------------------------------------

	public static AboutDialogFragment newInstance(String title, String appVersion,
												  String firmwareVersion, String reference) {
		AboutDialogFragment f = new AboutDialogFragment();

		// suministrar información como argumento
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("appVersion", appVersion);
		args.putString("deviceFirmware", firmwareVersion);
		args.putString("reference", reference);
		f.setArguments(args);

		return f;
	}

	/** The same dialog with the device's hardware version on a line of its own (Avant 6, Avant X). */
	public static AboutDialogFragment newInstance(String title, String appVersion, String firmwareVersion,
												  String hardwareVersion, String reference) {
		// Reuses the four-argument factory, then adds one key to the same Bundle that getArguments
		// returns.
		AboutDialogFragment f = newInstance(title, appVersion, firmwareVersion, reference);
		f.getArguments().putString("deviceHardware", hardwareVersion);
		return f;
	}


	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		// Besides the superclass call, onStart does nothing.
		if (dialog == null) return;
	}


	// crear diálogo
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    // obtener parámetros desde argumento
	    appVersion =  getArguments().getString("appVersion");
	    deviceFirmware = getArguments().getString("deviceFirmware");
	    reference =  getArguments().getString("reference");
	    String title = getArguments().getString("title");

		// generar instancia de AlertDialog.Builder para crear el diálogo
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// inflar la vista
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with a null parent because the AlertDialog hosts the view through setView.
		View dialogView = inflater.inflate(R.layout.dialog_about, null);

		// cargar información en la vista
		TextView tv_app = (TextView) dialogView.findViewById(R.id.about_app_ver);
		tv_app.setText(appVersion);

		TextView tv_fw = (TextView) dialogView.findViewById(R.id.about_fw_ver);
		tv_fw.setText(deviceFirmware);
		
		TextView tv_ref = (TextView) dialogView.findViewById(R.id.about_ref);
		tv_ref.setText(reference);

		// The hardware line shows only when a hardware version was given.
		TextView tv_hw = (TextView) dialogView.findViewById(R.id.about_hw_ver);
		// Visibility depends on whether the key exists, not on its value. A null hardwareVersion
		// passed to the five-argument factory still shows the row, just with empty text.
		tv_hw.setText(getArguments().getString("deviceHardware"));
		((View) tv_hw.getParent()).setVisibility(getArguments().containsKey("deviceHardware") ? View.VISIBLE : View.GONE);

		// enlace al texto del EULA
		TextView tv_eula = (TextView) dialogView.findViewById(R.id.about_view_eula);
		// subrayarlo
		tv_eula.setPaintFlags(tv_eula.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// asociar manejador del 'click'
		tv_eula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is fetched when the click happens, not when the dialog is built.
                LegalDialogs.showEula(getContext());
            }
        });
		
		TextView titleText;
		titleText = new TextView(  getActivity().getApplicationContext() );
		titleText.setText( title );
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		titleText.setTextColor(Color.WHITE);
		titleText.setGravity( Gravity.CENTER_HORIZONTAL );
		// setPadding takes pixels, so this padding does not scale with screen density, unlike the
		// 20sp text size.
		titleText.setPadding(5,5,5,5);
		titleText.setBackgroundResource(R.drawable.title_background);
		
		// establecer vista
		builder.setView(dialogView);
		builder.setCustomTitle(titleText);
		// devolver AlertDialog
		return builder.create();
	}



}
