/*
 * Lets the user pick a device reference and hands the result straight to the host MainActivity
 * through onActivityResult with request code 8 and the "referencia" extra. newInstance stores the
 * current reference, and onCreateDialog keeps it as both originalRef and selectedRef. Tapping the
 * first row highlights it, sets selectedRef, marks rowPicked and enables OK; onStart keeps OK
 * disabled until that happens. OK returns selectedRef with RESULT_OK, and Cancel returns
 * originalRef with RESULT_CANCELED. Only the first row gets a click handler and text here.
 */
package app.dialogs;

import android.app.Activity;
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
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;
import com.elralor.asuite.smartkom.MainActivity;

public class ReferenceDialogFragment extends DialogFragment {
    private int[] refs = {0x81e0e, 0x81e0e, 0x81e0e};
    private AlertDialog dialog;
    private View dialogView;
    private ImageView image;
    private TextView ref1View;
    private TextView ref2View;
    private TextView ref3View;
    /**
     * Reference at open time, sent back unchanged when the user cancels.
     */
    private int originalRef;
    private int selectedRef;
    /**
     * Stays false until the first row is tapped; onStart reapplies it each time the dialog starts,
     * so OK stays disabled until a pick.
     */
    private boolean rowPicked;
    /**
     * Set in onCreateDialog, which DialogFragment runs before onStart, so onStart can use it for
     * the display metrics.
     */
    private MainActivity activity;

    /**
     * The reference is passed through arguments and becomes both originalRef and selectedRef in
     * onCreateDialog.
     */
    public static ReferenceDialogFragment newInstance(int referencia) {
        final ReferenceDialogFragment rdf = new ReferenceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("last_reference", referencia);
        rdf.setArguments(args);
        return rdf;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        // The dimension width is capped at the screen width, for example a 900 px dimension on a
        // 720 px wide screen gives 720 px.
        int w = getResources().getDimensionPixelSize(R.dimen.smartkom_dialog_references_width);
        getResources().getDimensionPixelSize(R.dimen.smartkom_dialog_references_height);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.widthPixels < w)
            w = dm.widthPixels;
        // This runs after the dialog is shown, so the positive button exists and its enabled state
        // can be set from rowPicked.
        getDialog().getWindow().setLayout(w, getDialog().getWindow().getAttributes().height);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(rowPicked);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        // getInt returns 0 if the key is absent, so a fragment built without newInstance would
        // start from reference 0 (or throw, since the arguments would be null).
        originalRef = b.getInt("last_reference");
        selectedRef = originalRef;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_references_smartkom, null);
        activity = (MainActivity)getActivity();

        image = (ImageView)dialogView.findViewById(R.id.dialog_references_image);
        ref1View = (TextView) dialogView.findViewById(R.id.dialog_references_ref_1);
        ref2View = (TextView) dialogView.findViewById(R.id.dialog_references_ref_2);
        ref3View = (TextView) dialogView.findViewById(R.id.dialog_references_ref_3);

        // The click highlights this row, clears the other two rows' backgrounds, and sets the same
        // number that the row's text shows as selectedRef.
        ref1View.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                ref1View.setBackgroundColor(getResources().getColor(R.color.btn_pressed_light));
                ref2View.setBackgroundColor(getResources().getColor(R.color.transparente));
                ref3View.setBackgroundColor(getResources().getColor(R.color.transparente));
                selectedRef = 531982;
                rowPicked = true;
                // dialog is assigned below before the dialog can be shown, so it is never null
                // when this click runs.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

            }
        });
        String string = "REF. " + "531982" + "  (" + getString(R.string.mast) + " - Americas Ed.)";
        ref1View.setText(string);

        TextView tvTitle = new TextView(getActivity().getApplicationContext());
        tvTitle.setText(getResources().getString(R.string.text_select_reference));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTitle.setPadding(5, 5, 5, 5);
        tvTitle.setBackgroundResource(R.drawable.title_background);

        builder.setCustomTitle(tvTitle);
        builder.setView(dialogView);

        // The fixed request code 8 is used instead of getTargetRequestCode, so the host must match
        // on 8; AlertDialog buttons close the dialog on their own as well.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                intent.putExtra("referencia", selectedRef);
                activity.onActivityResult(8, Activity.RESULT_OK, intent);
                dialog.dismiss();
            }
        });

        // Sending originalRef lets the host restore the reference it had before the dialog opened.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                intent.putExtra("referencia", originalRef);
                activity.onActivityResult(8, Activity.RESULT_CANCELED, intent);
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
