/*
 * Shows a multi-select list of configurations in a dialog with Cancel, OK and a select-all toggle.
 * The list given at construction is copied into configList and shown through ConfigListAdapter2,
 * and tapping a row toggles its check. On OK with at least one row checked, the checked items are
 * stored in selectedConfigs. The host activity's onActivityResult is then called with the target
 * request code and -1 (Activity.RESULT_OK), so the host can read the selection through
 * getSelectedConfigs. With nothing checked, a toast is shown and the dialog stays open.
 */
package app.config;

import widget.ConfigEntry;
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

import com.elralor.asuite.AsuiteActivity;
import com.elralor.asuite.R;
import com.elralor.asuite.avantx.DialogImportExport;

import java.util.ArrayList;

public class ConfigSelectDialog extends androidx.fragment.app.DialogFragment {
	private Activity activity;
	View rootView;
	ListView listView;
	ConfigListAdapter2 adapter;
	ArrayList configList = new ArrayList();
	/**
	 * Replaced by the adapter's checked items on each OK press that finds at least one; empty
	 * until then.
	 */
	ArrayList<ConfigEntry> selectedConfigs = new ArrayList<ConfigEntry>();
	Boolean initialFlag=false;
	AlertDialog dialog;
	private int dialogWidth;
	String unusedText="",title;
	private int dialogHeight;
	Button toggleButton;
	/**
	 * Holds the action the neutral button performs next: true selects all rows, false clears them.
	 */
	Boolean selectAllState=true;

	// The system uses this constructor to recreate the dialog; the list is then empty, with no title.
	public ConfigSelectDialog() {
	}

	/**
	 * addAll copies the element references into the dialog's own list, so later changes to the
	 * caller's list do not show here; a null list leaves it empty.
	 */
	public ConfigSelectDialog(ArrayList list, String title2) {
		if(list!=null) {
			configList.addAll(list);
		}
		this.title=title2;
	}

	public static ConfigSelectDialog newInstance(ArrayList list, String title) {
		ConfigSelectDialog dialog = new ConfigSelectDialog(list,title);
		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if(getDialog()== null){
			return;
		}
		//Compute values for proper Dialog Width and Height
		Point size = AsuiteActivity.getScreenSize(getActivity());
		// Width is the screen width less a twentieth, by integer division: a 1080 px wide screen
		// gives 1080 - 54 = 1026. The height passed to setLayout stays at the window's current
		// value.
		int w = size.x;
		int wFract=w/20;
		dialogWidth=w-wFract;

		int h = size.y;
		int hFract=h/20;
		dialogHeight=h-hFract;

		getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		super.onCreateDialog(savedInstanceState);
		setStyle(2, android.R.style.Theme_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		rootView =(View) inflater.inflate(R.layout.dialog_select_configurations, null);

		activity = getActivity();

		listView=(ListView)rootView.findViewById(R.id.listView_configs);
		adapter=new ConfigListAdapter2(activity, configList);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent,
									final View view, final int position, final long id) {
				adapter.toggle(position);
				adapter.notifyDataSetChanged();
			}
		});

		// Set our Title Textview

		TextView titleTextView=new TextView(getActivity().getApplicationContext());
		titleTextView.setText(title);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleTextView.setTextColor(Color.WHITE);
		titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleTextView.setPadding(5,5,5,5);
		titleTextView.setBackgroundResource(R.drawable.title_background);

		builder.setCustomTitle(titleTextView);

		builder.setView(rootView);
		// Listeners are null here and set again in onShow through getButton. A listener given to
		// the builder is followed by an automatic dismiss, and OK must be able to keep the dialog
		// open when nothing is checked.
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok,null);
        builder.setNeutralButton(R.string.dlg_select_configurations_selectAll,null);
		dialog=builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// The buttons can only be fetched once the dialog is shown, which is why they are
				// looked up in this listener.
				toggleButton=((AlertDialog) ConfigSelectDialog.this.dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
				toggleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both branches pass the current state to setAllChecked, then flip the
						// label and the state, so presses alternate between selecting all and
						// clearing all.
						if(selectAllState) {
							adapter.setAllChecked(selectAllState);
							adapter.notifyDataSetChanged();
							toggleButton.setText(R.string.dlg_select_configurations_desectALL);
							selectAllState=false;
						} else {
							adapter.setAllChecked(selectAllState);
							adapter.notifyDataSetChanged();
							toggleButton.setText(R.string.dlg_select_configurations_selectAll);
							selectAllState=true;
						}
					}
				});
				Button b = ((AlertDialog) ConfigSelectDialog.this.dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// selectedConfigs is set before onActivityResult runs, since the host
						// reads the selection through getSelectedConfigs during that call.
						selectedConfigs=adapter.getSelectedItems();

						if(selectedConfigs.size()>0) {
							// The activity must be one of the two host classes; any other type
							// fails the cast in the else branch.
							Intent intent=new Intent();

							// The intent carries no data; the caller gets the selection from
							// getSelectedConfigs.
							// avantx's and avant6's DialogImportExport host this dialog.
							if (activity instanceof DialogImportExport) {
								((DialogImportExport) activity).onActivityResult(getTargetRequestCode(), -1, intent);
							} else {
								((com.elralor.asuite.avant6.DialogImportExport) activity).onActivityResult(getTargetRequestCode(), -1, intent);
							}
						// Dismisses only after the result has been delivered.
						ConfigSelectDialog.this.dialog.dismiss();
					}
					else
						Toast.makeText(activity.getApplicationContext(), R.string.mensaje_not_selected,Toast.LENGTH_SHORT).show();
				}
				});
				
				Button c = ((AlertDialog) ConfigSelectDialog.this.dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
				c.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ConfigSelectDialog.this.dialog.dismiss();
					}
				});
			}
		});
		
		return dialog;
	}
	/**
	 * Returns the list stored by the last OK press that found checked items, or an empty list if
	 * none happened.
	 */
	public ArrayList getSelectedConfigs() {
		return selectedConfigs;
	}
}
