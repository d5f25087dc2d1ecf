/*
 * Builds a picker dialog over the two numbers in REFERENCES, each shown as the ModelConfig label
 * followed by "REF." and the number. A tap does not go through setResult: it calls
 * onActivityResult directly on the hosting MainActivity, passing the chosen number in an Intent,
 * and then dismisses the dialog. The dialog can only be hosted by that MainActivity, because
 * onCreateDialog casts getActivity() to it.
 */
package app.gesture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.elralor.asuite.R;
import com.elralor.asuite.avant6.MainActivity;

/**
 * Lists the AVANT 6 references. Picking one reports it to MainActivity with code 7 in the
 * "referencia" extra and closes the dialog.
 */
public class ReferencesDialog extends androidx.fragment.app.DialogFragment {

	/**
	 * The list items are built in this array's order, so onClick can use its position argument as
	 * a direct index here.
	 */
	static final int[] REFERENCES = { 532601, 532603 };

	public static ReferencesDialog newInstance() {
		return new ReferencesDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Throws ClassCastException if the fragment is shown from any activity other than this
		// MainActivity.
		final MainActivity activity = (MainActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String[] labels = new String[REFERENCES.length];
		for (int i = 0; i < REFERENCES.length; i++) {
			labels[i] = ModelConfig.getModelLabel(REFERENCES[i]) + "  REF. " + REFERENCES[i];
		}
		builder.setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.putExtra("referencia", REFERENCES[which]);
				// -1 is the value of Activity.RESULT_OK.
				activity.onActivityResult(7, -1, intent);
				dialog.dismiss();
			}
		});

		// A custom title view replaces the builder's plain title so it can be styled.
		TextView titleTextView = new TextView(activity.getApplicationContext());
		titleTextView.setText(getResources().getString(R.string.text_select_reference));
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleTextView.setTextColor(Color.WHITE);
		titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleTextView.setPadding(5, 5, 5, 5);
		titleTextView.setBackgroundResource(R.drawable.title_background);
		builder.setCustomTitle(titleTextView);
		return builder.create();
	}
}
