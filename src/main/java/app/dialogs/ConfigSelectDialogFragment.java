/*
 * Shows a list of configurations with checkboxes and reports the user's choice to the host
 * DialogImportExport activity. The constructor copies the given list, and onCreateDialog binds it
 * to a CheckableConfigAdapter so that tapping a row toggles its check. The three buttons get their
 * real handlers in an OnShowListener, so OK can keep the dialog open when nothing is checked. On a
 * valid OK, the checked items are stored in selected and the host's onActivityResult is called.
 * The host then reads the items back through getSelected.
 */
package app.dialogs;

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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.AsuiteActivity;
import com.elralor.asuite.R;
import com.elralor.asuite.smartkom.DialogImportExport;

import java.util.ArrayList;

public class ConfigSelectDialogFragment extends DialogFragment {
    View view;
    ListView listView;
    CheckableConfigAdapter adapter;
    private DialogImportExport activity;
    AlertDialog dialog;
    Button selectAllButton;
    String title;
    Boolean checkedFlag = false;
    String placeholder = "";
    /**
     * True means the next neutral-button tap checks every row; each tap flips it.
     */
    Boolean allSelected = true;
    /**
     * Own copy of the constructor's list; it stays empty when the system recreates the fragment
     * through the no-argument constructor.
     */
    ArrayList configs = new ArrayList();
    /**
     * Replaced only when OK is pressed with at least one item checked; until then it is the empty
     * list.
     */
    ArrayList selected = new ArrayList();
    private int dialogWidth;
    private int dialogHeight;

    // The system uses this constructor to recreate the dialog; the list is then empty, with no title.
    public ConfigSelectDialogFragment() {
    }

    /**
     * addAll copies the element references into configs, so later adds or removes on the caller's
     * list don't change the dialog; a null list leaves configs empty.
     */
    public ConfigSelectDialogFragment(ArrayList configlist, String title) {
        super();
        if (configlist != null) {
            configs.addAll(configlist);
        }
        this.title = title;
    }

    public static ConfigSelectDialogFragment newInstance(ArrayList configlist, String title) {
        return new ConfigSelectDialogFragment(configlist, title);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null) {
            return;
        }
        // Width is the screen width minus 1/20th, for example 1080 px gives 1080 - 54 = 1026 px;
        // the height is kept as the window already has it.
        Point p = AsuiteActivity.getScreenSize(getActivity());
        dialogWidth = (p.x - p.x / 20);
        dialogHeight = (p.y - p.y / 20);
        getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_configurations, null);
        // The cast needs the host to be a DialogImportExport, since OK later calls its
        // onActivityResult directly.
        activity = (DialogImportExport) getActivity();
        listView = (ListView) view.findViewById(R.id.listView_configs);
        adapter = new CheckableConfigAdapter(activity, configs);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setItemsCanFocus(true);
        // Each tap flips the check state of that position and redraws the list so the checkbox
        // reflects it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                adapter.toggle(position);
                adapter.notifyDataSetChanged();
            }
        });

        TextView tvTitle = new TextView(getActivity().getApplicationContext());
        tvTitle.setText(title);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTitle.setPadding(5, 5, 5, 5);
        tvTitle.setBackgroundResource(R.drawable.title_background);

        builder.setCustomTitle(tvTitle);
        builder.setView(view);
        // Listeners are null here because getButton returns the buttons only after the dialog is
        // shown; the handlers set on the Buttons in onShow replace AlertDialog's default
        // auto-dismiss.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.dlg_select_configurations_selectAll, null);

        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                selectAllButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                selectAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With allSelected true, the tap checks every row, relabels the button to
                        // deselect, and sets the flag to false; the next tap unchecks all rows and
                        // restores the label.
                        if (allSelected) {
                            adapter.setAllChecked(allSelected);
                            adapter.notifyDataSetChanged();
                            selectAllButton.setText(R.string.dlg_select_configurations_desectALL);
                            allSelected = false;
                        } else {
                            adapter.setAllChecked(allSelected);

                            adapter.notifyDataSetChanged();
                            selectAllButton.setText(R.string.dlg_select_configurations_selectAll);
                            allSelected = true;
                        }
                    }
                });
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // selected takes whatever list the adapter returns, so it reflects the
                        // checks at the moment OK is pressed.
                        selected = adapter.getSelectedItems();
                        if (selected.size() > 0) { // si se selecciona alguna configuracion, cerramos el dialogo y seguimos el flujo
                            Intent intent = new Intent();
                            // The Intent carries no data, so the host can get the chosen items
                            // only through getSelected.
                            activity.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            dialog.dismiss();
                        } else { // en otro caso emitimos un mensaje al usuario
                            // With no item checked, the dialog stays open and only a toast is
                            // shown.
                            Toast.makeText(activity.getApplicationContext(), R.string.mensaje_not_selected, Toast.LENGTH_SHORT).show();

                        }
                    }
                });
                // Cancel closes the dialog without calling the host, so selected keeps its
                // previous value.
                Button bCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                bCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        });

        return dialog;
    }

    /**
     * Returns the selection from the last OK press that had at least one item checked, or the
     * empty list before any.
     */
    public ArrayList getSelected() {
        return selected;
    }

}
