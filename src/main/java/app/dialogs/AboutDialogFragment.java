/*
 * Builds a read-only "About" dialog showing the app version and the device reference, firmware and
 * serial number, plus the fteRef and fteFw values. newInstance packs the seven strings into the
 * arguments Bundle, and onCreateDialog reads them back into the fields. onCreateDialog then fills
 * the inflated layout, reveals two extra rows when the device reference is multi-reference and
 * fteRef is non-empty, and adds an underlined EULA link. deviceRef must parse as a decimal int, or
 * building the dialog throws.
 */
package app.dialogs;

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

import com.elralor.asuite.R;
import com.elralor.asuite.smartkom.MainActivity;

import app.dialogs2.LegalDialogs;

/**
 * DialogFragment dedicado a cuadro "Acerca de" de aplicación
 */
public class AboutDialogFragment extends DialogFragment {
    /**
     * These fields stay null until onCreateDialog copies them from the arguments Bundle; nothing
     * else writes them.
     */
    private String appVersion;
    private String deviceRef;
    private String deviceFw;
    private String deviceSn;
    private String fteRef;
    private String fteFw;

    /**
     * Values travel in the arguments Bundle and are read back in onCreateDialog; each key here must match the
     * key read there exactly, including the camelCase "appVersion".
     */
    public static AboutDialogFragment newInstance(String title, String app_version,
                                                  String device_ref, String device_fw, String device_sn,
                                                  String fte_ref, String fte_fw) {
        final AboutDialogFragment adf = new AboutDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("appVersion", app_version);
        args.putString("device_ref", device_ref);
        args.putString("device_fw", device_fw);
        args.putString("fte_ref", fte_ref);
        args.putString("fte_fw", fte_fw);
        args.putString("device_sn", device_sn);
        adf.setArguments(args);
        return adf;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is non-null only when the fragment came from newInstance; a fragment
        // built with the bare constructor throws here.
        appVersion = getArguments().getString("appVersion");
        deviceRef = getArguments().getString("device_ref");
        deviceFw = getArguments().getString("device_fw");
        deviceSn = getArguments().getString("device_sn");
        fteRef = getArguments().getString("fte_ref");
        fteFw = getArguments().getString("fte_fw");
        // tile holds the "title" argument and is used only for the custom title view below.
        String tile = getArguments().getString("title");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_about_smartkom, null);

        // The cast needs the host to be a MainActivity, otherwise a ClassCastException is thrown
        // before any view is filled.
        MainActivity activity = (MainActivity) getActivity();

        ((TextView) dialogView.findViewById(R.id.about_app_ver)).setText(appVersion);
        ((TextView) dialogView.findViewById(R.id.about_device_ref)).setText(deviceRef);
        ((TextView) dialogView.findViewById(R.id.about_device_fw_ver)).setText(deviceFw);
        ((TextView) dialogView.findViewById(R.id.about_device_sn)).setText(deviceSn);
        ((TextView) dialogView.findViewById(R.id.about_fte_ref)).setText(fteRef);
        ((TextView) dialogView.findViewById(R.id.about_fte_fw_ver)).setText(fteFw);

        /*** Para el caso de Multireferencia ***/
        if (ConfigReferences.isMultiReference(Integer.parseInt(deviceRef)) && !fteRef.isEmpty()) {
            ((TextView) dialogView.findViewById(R.id.about_device_amp)).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.about_device_pwr)).setVisibility(View.VISIBLE);
        }

        // OR-ing UNDERLINE_TEXT_FLAG into the current flags keeps any paint flags already set,
        // such as anti-aliasing, and adds only the underline.
        TextView eula = (TextView) dialogView.findViewById(R.id.about_view_eula);
        eula.setPaintFlags(eula.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        eula.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // getContext() is read at click time, so the EULA opens against whatever context
                // the fragment is attached to then.
                LegalDialogs.showEula(getContext());
            }
        });

        // The title is built in code rather than from a layout, so its look is set here: 20 sp
        // white text, centered, 5 px padding on every side, and the title_background drawable.
        TextView tvTitle = new TextView(getActivity().getApplicationContext());
        tvTitle.setText(tile);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTitle.setPadding(5, 5, 5, 5);
        tvTitle.setBackgroundResource(R.drawable.title_background);
        // No buttons are added, so the user can close the dialog only by cancelling it.
        builder.setView(dialogView);
        builder.setCustomTitle(tvTitle);
        return builder.create();
    }
}
