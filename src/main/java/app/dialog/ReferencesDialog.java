/*
 * Lets the user choose one of four fixed references and returns the choice to the hosting
 * MainActivity. newInstance stores the last used reference, and onCreateDialog copies it into both
 * initialRef and selectedRef. Tapping a row highlights it, clears the other three, sets
 * selectedRef to that row's number and enables OK. OK sends selectedRef and Cancel sends
 * initialRef, both in the extra referencia with request code 8, with RESULT_OK or RESULT_CANCELED
 * respectively. onStart sizes the window and keeps OK disabled until a row has been tapped since
 * the dialog was built.
 */
package app.dialog;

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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;
import com.elralor.asuite.avant12.MainActivity;

public class ReferencesDialog extends DialogFragment {


	/**
	 * The reference sent by OK. It starts equal to initialRef and changes only when a row is
	 * tapped.
	 */
	private int selectedRef;
	/**
	 * The reference passed to newInstance, which Cancel sends back unchanged.
	 */
	private int initialRef;
	/**
	 * Whether a row has been tapped since onCreateDialog; onStart uses it to set whether OK is
	 * enabled.
	 */
	private boolean refPicked;
	private TextView ref1View;
	private TextView ref2View;
	private TextView ref3View;
	private TextView ref4View;
	private View contentView;
	private MainActivity activity;
	private AlertDialog dialog;
	private ImageView imageView;

    public static ReferencesDialog newInstance(int last_reference) {

        ReferencesDialog frag = new ReferencesDialog();
		Bundle args = new Bundle();

		args.putInt("last_reference", last_reference);

		frag.setArguments(args);

        return frag;

    }

	@Override
	public void onStart() {
		super.onStart();
		int w = 0, h = 0;
		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}

		// The width comes from a dimension resource and is capped at the screen width; for
		// example, a 600 px resource on a screen 480 px wide gives 480 px. The window keeps its
		// own height.
		w = getResources().getDimensionPixelSize(R.dimen.smartkom_dialog_references_width);
		h = getResources().getDimensionPixelSize(R.dimen.smartkom_dialog_references_height);

		// limit the layout width to the screen width
		DisplayMetrics metrics = new DisplayMetrics();
		// activity is assigned in onCreateDialog, which the framework runs before onStart, so it
		// is set by this point.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (metrics.widthPixels < w) {
			w = metrics.widthPixels;
		}
		dialog.getWindow().setLayout(w, dialog.getWindow().getAttributes().height);
		// disable the OK button until a reference is selected
		((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(refPicked);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// The fragment must have been created through newInstance, because getArguments() is null
		// otherwise. When the fragment is recreated, the selection starts again from this value
		// and refPicked goes back to false.
		initialRef = getArguments().getInt("last_reference");
        selectedRef = initialRef;
		refPicked = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_references_avant12, null);
		activity =  (MainActivity)getActivity();

		imageView = (ImageView) contentView.findViewById(R.id.dialog_references_image);

		ref1View = (TextView) contentView.findViewById(R.id.dialog_references_ref_1);
		// All four listeners follow one pattern and differ only in which row is highlighted and
		// which number is stored. A new row needs its own listener, and that listener must reset
		// the background of every other row.
		ref1View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ref1View.setBackgroundColor(getResources().getColor(R.color.btn_pressed_light));
				ref2View.setBackgroundColor(getResources().getColor(R.color.transparente));
				ref3View.setBackgroundColor(getResources().getColor(R.color.transparente));
				ref4View.setBackgroundColor(getResources().getColor(R.color.transparente));
				// This number must match the one shown in ref1View's label set further down.
				selectedRef = 532201;
				refPicked = true;
				imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.avant12));
				// dialog is assigned at the end of onCreateDialog, before any click can arrive. OK
				// has to be enabled here directly because onStart does not run again while the
				// dialog stays open.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		ref2View = (TextView) contentView.findViewById(R.id.dialog_references_ref_2);
		ref2View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ref2View.setBackgroundColor(getResources().getColor(R.color.btn_pressed_light));
				ref1View.setBackgroundColor(getResources().getColor(R.color.transparente));
				ref3View.setBackgroundColor(getResources().getColor(R.color.transparente));
				ref4View.setBackgroundColor(getResources().getColor(R.color.transparente));
				selectedRef = 532202;
				refPicked = true;
				imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.avant12));
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		ref3View = (TextView) contentView.findViewById(R.id.dialog_references_ref_3);
		ref3View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ref3View.setBackgroundColor(getResources().getColor(R.color.btn_pressed_light));
				ref1View.setBackgroundColor(getResources().getColor(R.color.transparente));
				ref2View.setBackgroundColor(getResources().getColor(R.color.transparente));
				ref4View.setBackgroundColor(getResources().getColor(R.color.transparente));
				selectedRef = 532203;
				refPicked = true;
				imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.avant12));
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		ref4View = (TextView) contentView.findViewById(R.id.dialog_references_ref_4);
		ref4View.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ref4View.setBackgroundColor(getResources().getColor(R.color.btn_pressed_light));
				ref1View.setBackgroundColor(getResources().getColor(R.color.transparente));
				ref2View.setBackgroundColor(getResources().getColor(R.color.transparente));
				ref3View.setBackgroundColor(getResources().getColor(R.color.transparente));
				selectedRef = 532204;
				refPicked = true;
				imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.avant12));
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		/* load the list of references */
		ref1View.setText("REF. 532201  (AVANT 12)");
		// The labels are fixed strings rather than resources, and each must keep the same number
		// that its row's listener stores in selectedRef.
		ref2View.setText("REF. 532202  (AVANT 12 SAT)");
		ref3View.setText("REF. 532203  (AVANT 12 PRO)");
		ref4View.setText("REF. 532204  (AVANT 12 PRO·SAT)");

		TextView customTitle = new TextView(getActivity().getApplicationContext());
		customTitle.setText(getResources().getString(R.string.text_select_reference));
		customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		customTitle.setTextColor(Color.WHITE);
		customTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		customTitle.setPadding(5,5,5,5);
		customTitle.setBackgroundResource(R.drawable.title_background);

		builder.setCustomTitle(customTitle);

		builder.setView(contentView);
		builder
				.setPositiveButton(R.string.button_ok,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent resultIntent = new Intent();
						// The reference is sent as an int extra, so the receiver has to read it
						// with getIntExtra.
						resultIntent.putExtra("referencia", selectedRef);

						/* Pass the selected reference to MainActivity.onActivityResult with RESULT_OK
						 * and close the dialog */
						activity.onActivityResult(8, Activity.RESULT_OK, resultIntent);
						dialog.dismiss();
					}
				});
		builder
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent resultIntent = new Intent();
						// Cancel returns the starting reference even if another row was tapped.
						// Closing the dialog with back press skips this listener, so no result is
						// sent in that case.
						resultIntent.putExtra("referencia", initialRef);

						/* Pass the initial reference to MainActivity.onActivityResult with RESULT_CANCELED
						 * and close the dialog */
						activity.onActivityResult(8, Activity.RESULT_CANCELED, resultIntent);
						dialog.dismiss();
					}
				});

		dialog = builder.create();
		// This call has to come before the dialog is first shown, because the window content is
		// installed at that point. The custom title set above belongs to the AlertDialog layout,
		// not to the window title bar.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
}
