/*
 * Lets the user tick one or more configurations in a list and reports back to the hosting
 * DialogImportExport activity when OK is pressed with at least one row ticked. The constructor
 * copies the items into the fragment, onCreateDialog wraps them in a CheckableConfigAdapter, and
 * row taps or the Select all button toggle them. On a successful OK the checked subset is kept in
 * selected, which getSelected returns. The button listeners are attached in an OnShowListener so
 * that OK can leave the dialog open when nothing is ticked.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.AsuiteActivity;
import com.elralor.asuite.R;
import com.elralor.asuite.avant12.DialogImportExport;

import java.util.ArrayList;

import widget.CheckableConfigAdapter;

public class ConfigurationDialog extends DialogFragment {

	private int dialogWidth;
	private int dialogHeight;
	private DialogImportExport activity;
	Boolean defaultChecked = false;
	String filter = "";
	/**
	 * Sets what the next Select all press does: true ticks every row and false clears every row.
	 * Each press flips it and changes the button label to match.
	 */
	Boolean selectAll = true;

	ListView listView;
	CheckableConfigAdapter adapter;
	Button selectAllButton;
	AlertDialog dialog;

	/**
	 * Holds the fragment's own copy of the caller's list, so adding or removing entries in the
	 * caller's list later does not reach the adapter.
	 */
	ArrayList items = new ArrayList();
	/**
	 * Empty until OK is pressed, then replaced by the adapter's checked items.
	 */
	ArrayList selected = new ArrayList();
	String title;
	View contentView;

	// The system uses this constructor to recreate the dialog; the list is then empty, with no title.
	public ConfigurationDialog() {
	}

    /**
     * A null list leaves items empty instead of failing.
     */
    public ConfigurationDialog(ArrayList items, String title) {
		if(items!=null) {
			this.items.addAll(items);
		}
		this.title = title;
    }

	public static ConfigurationDialog newInstance(ArrayList items, String title) {

        ConfigurationDialog frag = new ConfigurationDialog(items, title);

        return frag;

    }

    @Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog == null) {
			return;
		}

		Point screenSize = AsuiteActivity.getScreenSize(getActivity());

		// Each dimension keeps a margin of 1/20 of the screen; for example, a screen 1080 px wide
		// gives 1080 - 54 = 1026 px. Only the width is applied, and the window keeps its own
		// height.
		dialogWidth = screenSize.x - screenSize.x / 20;
		dialogHeight = screenSize.y - screenSize.y / 20;



		dialog.getWindow().setLayout((int)dialogWidth, dialog.getWindow().getAttributes().height);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_select_configurations, null);
		// The cast requires the host to be a DialogImportExport, and any other activity throws
		// ClassCastException here.
		activity =  (DialogImportExport)getActivity();
		listView = (ListView) contentView.findViewById(R.id.listView_configs);

		adapter = new CheckableConfigAdapter(activity, items);

		listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);
		// A tap flips the row's check state, and notifyDataSetChanged redraws the rows so that the
		// checkbox shows the new state.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				adapter.toggleChecked(i);
				adapter.notifyDataSetChanged();
			}
		});

        // Set custom title
        TextView customTitle = new TextView(getActivity().getApplicationContext());
        customTitle.setText(this.title);

        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        customTitle.setTextColor(Color.WHITE);
        customTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        customTitle.setPadding(5,5,5,5);
        customTitle.setBackgroundResource(R.drawable.title_background);

        builder.setCustomTitle(customTitle);

		builder.setView(contentView);
		// The listeners are null here because AlertDialog's own handlers would dismiss the dialog
		// after any click. The real handlers replace them in onShow, since getButton only returns
		// the buttons once the dialog is shown.
		builder
				.setNegativeButton(R.string.button_cancel, null);
		builder
				.setPositiveButton(R.string.button_ok, null);
		builder
				.setNeutralButton(R.string.dlg_select_configurations_selectAll, null);

		dialog = builder.create();


		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				selectAllButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				selectAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Both branches pass the current selectAll value, so the first press
						// checks every row, the second clears them, and later presses keep
						// alternating.
						if(selectAll) {
							adapter.setAllChecked(selectAll);
							adapter.notifyDataSetChanged();
							selectAllButton.setText(R.string.dlg_select_configurations_desectALL);
							selectAll = false;
						}else{
							adapter.setAllChecked(selectAll);
							adapter.notifyDataSetChanged();
							selectAllButton.setText(R.string.dlg_select_configurations_selectAll);
							selectAll = true;
						}
					}
				});

				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// selected is replaced on every OK press, so it always holds the
								// checked rows at the last confirmation.
								selected = adapter.getCheckedItems();

								if(selected.size()>0) {
									Intent resultIntent = new Intent();

									// The result Intent carries no data. The request code is
									// whatever setTargetFragment supplied, and 0 if it was never
									// called.
									activity.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);

									dialog.dismiss();
								}else{
									// With nothing ticked, the dialog stays open and shows only a
									// short toast.
									Toast.makeText(activity.getApplicationContext(), R.string.mensaje_not_selected, Toast.LENGTH_SHORT).show();
								}
							}
						});
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
			}
		});


        return dialog;
    }

    public ArrayList getSelected(){
		return selected;
    }

}
