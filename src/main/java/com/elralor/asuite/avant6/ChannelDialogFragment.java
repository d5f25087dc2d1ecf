/*
 * Shows a dialog grid of 48 channel cells, 5 to 12 on the first row and 21 to 60 on four rows of
 * ten, for picking the channels of one of two entries. The entry index comes from the "entrada"
 * argument set by newInstance. onCreateDialog loads that entry's channels from the activity's
 * AvantConfig groups as selected and the other entry's channels as unavailable, then builds the
 * cells and highlights the selection. Cell clicks toggle membership in selectedChannels, and the
 * neutral button clears it after a confirmation. Only the positive button writes the selection
 * back through saveSelection and reports to the target fragment. Both channel lists hold Byte
 * values, so every lookup casts to byte before boxing.
 */
package com.elralor.asuite.avant6;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;

import com.elralor.asuite.R;

import app.gesture.ModelConfig;

public class ChannelDialogFragment extends DialogFragment {
    private MainActivity          activity;
    private AlertDialog           dialog;

    /**
     * One cell per channel: indexes 0 to 7 hold channels 5 to 12 and indexes 8 to 47 hold channels
     * 21 to 60, the mapping that highlightSelected and refreshChannelStates reverse.
     */
    TextView[]                    channelViews = new TextView[48];
    /**
     * Channel numbers, as Byte, currently picked for this entry; this is the list saveSelection
     * writes back.
     */
    private ArrayList             selectedChannels;
    /**
     * Channels taken by the other entry; their cells are disabled and they count against the cap
     * in the click listener.
     */
    private ArrayList             unavailableChannels;

    private String title;
    private int entryIndex;
    private int maxChannels;
    private AvantConfig receiverSettings;

    /**
     * Background used to mark a selected cell, orange for entry 0 and blue for entry 1; any other
     * entry keeps this white colour.
     */
    int                           selectedBackground = R.color.white;
    /**
     * Grid cursor used only while onCreateDialog places cells; UHF rows wrap after ten columns.
     */
    int                           columnIndex  = 0;
    int                           rowIndex     = 0;

    /**
     * Maps each selected channel back to its cell: below 21 the index is the channel minus 5,
     * otherwise the channel minus 21 plus 8, so channel 30 lands on index 17. It only changes
     * backgrounds, so it must run after the cells exist.
     */
    private void highlightSelected(){
        for (int i=0; i<selectedChannels.size(); i++){
            byte channel = (Byte)selectedChannels.get(i);

            if (channel < 21){
                channelViews[channel - 5].setBackgroundResource(selectedBackground);
            }
            else{
                channelViews[channel - 21 + 8].setBackgroundResource(selectedBackground);
            }
        }
    }

    /**
     * Empties the in-memory selection and restores each cell's look from unavailableChannels; the
     * stored groups stay untouched until the positive button saves.
     */
    private void refreshChannelStates()  {
        selectedChannels.clear();

        for (int i=0; i<48; i++) {
            int ch;
            // Inverse of the channel-to-index mapping: index 3 gives channel 8 and index 17 gives
            // channel 30.
            if (i < 8) ch = (i + 5);
            else ch = (i - 8) + 21;
            // The cast to byte makes the boxed key a Byte, which matches the list contents; an
            // Integer key would never be equal.
            if (unavailableChannels.contains((byte)ch)) {
                channelViews[i].setEnabled(false);
                channelViews[i].setBackgroundResource(R.drawable.ch_not_selectable);
            }
            else {
                channelViews[i].setEnabled(true);
                channelViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Asks before clearing; only the positive answer runs refreshChannelStates, and the negative
     * one leaves the selection as it was.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity()); //creating a builder for an AlertDialog

        builder.setTitle( R.string.button_eliminar );
        builder.setMessage( R.string.pregunta_eliminar ); //set alertdialog message
        builder.setPositiveButton( R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshChannelStates();
            }
        });
        builder.setNegativeButton( R.string.button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alert11 = builder.create(); //creating alertdialog
        alert11.show(); //showing the alertdialog
    }

    /**
     * The entry index travels in the fragment arguments under "entrada", which onCreateDialog
     * reads back, so it survives recreation of the fragment.
     */
    public static ChannelDialogFragment newInstance(int entrada){
        ChannelDialogFragment instance = new ChannelDialogFragment();

        Bundle args= new Bundle();
        args.putInt("entrada", entrada);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Toggles the clicked cell's channel, read from the Byte tag set when the cell was built;
     * disabled cells of unavailable channels receive no clicks.
     */
    View.OnClickListener channelClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            byte channel = (byte)view.getTag();

            if (!selectedChannels.contains(channel)) {
                // The cap counts the channels of both entries together, using the limit from
                // ModelConfig for maxChannels.
                if ((selectedChannels.size() + unavailableChannels.size()) == ModelConfig.getDefaultRecordLength(maxChannels)) {
                    // At the cap the click only shows a message and leaves both the selection and
                    // the cell unchanged.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dlg_channels_max_channels_title);
                    builder.setMessage(R.string.avant6_dlg_channels_max_channels_message);
                    builder.setPositiveButton(R.string.button_ok, null);

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    view.setBackgroundResource(selectedBackground);
                    selectedChannels.add(channel);
                }
            }
            else {
                view.setBackgroundColor(Color.TRANSPARENT);
                // Removal goes through indexOf and remove(int) because calling remove with a byte
                // would widen it to an int and remove by position instead of by value.
                int index = selectedChannels.indexOf(channel);
                if (index >= 0) selectedChannels.remove(index);
            }
        }
    };

    /**
     * Only entries 0 and 1 are written. Each selected channel becomes one Version with the
     * same channel in both fields. The group is sorted, and then the slots are rebuilt from the
     * groups so both stay consistent.
     */
    private void saveSelection() {
        if ((entryIndex >= 0) && (entryIndex <= 1)) {
            receiverSettings.groups[entryIndex].clear();

            for (int i=0; i<selectedChannels.size(); i++) {
                receiverSettings.groups[entryIndex].add(new Version((byte)((byte)selectedChannels.get(i)), (byte)((byte)selectedChannels.get(i)), (byte)0));
            }

            Collections.sort(receiverSettings.groups[entryIndex]);
            receiverSettings.syncSlotsFromGroups();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fragment shown without a dialog has no window to size.
        if ( getDialog() == null ) {
            return;
        }

        int dialogWidth = getResources().getDimensionPixelSize( R.dimen.dialog_channels_ch_width );
        int dialogHeight = getResources().getDimensionPixelSize( R.dimen.dialog_channels_ch_height );
        // The width is ten cell widths, one per grid column, while the height already set on the
        // window is kept.
        getDialog().getWindow().setLayout( dialogWidth*10, getDialog().getWindow().getAttributes().height );
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The entry picks the highlight colour, which group is edited and which group is blocked.
        entryIndex = getArguments().getInt("entrada");

        if (entryIndex == 0) {
            selectedBackground = R.drawable.ch_selected_orange;
        }
        else {
            if (entryIndex == 1) {
                selectedBackground = R.drawable.ch_selected_blue;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_channels_avant6, null);

        activity = (MainActivity) getActivity();

        receiverSettings = activity.getConfig();
        // maxChannels feeds the selection cap checked in the click listener.
        maxChannels = activity.reference;

        // For entry 0 its own group is groups[0] and groups[1] is blocked; entry 1 swaps the two.
        // Only the major field of each Version is taken as the channel number.
        if (entryIndex == 0) {
            title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (entryIndex + 1);
            selectedChannels = new ArrayList();
            for (int i=0; i<receiverSettings.groups[0].size(); i++){
                selectedChannels.add(((Version) receiverSettings.groups[0].get(i)).major);
            }
            unavailableChannels = new ArrayList();
            for (int i=0; i<receiverSettings.groups[1].size(); i++){
                unavailableChannels.add(((Version) receiverSettings.groups[1].get(i)).major);
            }
        }
        else {
            if (entryIndex == 1) {
                title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (entryIndex + 1);
                selectedChannels = new ArrayList();
                for (int i=0; i<receiverSettings.groups[1].size(); i++){
                    selectedChannels.add(((Version) receiverSettings.groups[1].get(i)).major);
                }
                unavailableChannels = new ArrayList();
                for (Integer i=0; i<receiverSettings.groups[0].size(); i++){
                    unavailableChannels.add(((Version) receiverSettings.groups[0].get(i)).major);
                }
            }
        }

        Collections.sort(selectedChannels);
        Collections.sort(unavailableChannels);

        LinearLayout[] channelLayouts = new LinearLayout[5];
        channelLayouts[0] = (LinearLayout)dialogView.findViewById(R.id.layout_fila0);
        channelLayouts[1] = (LinearLayout)dialogView.findViewById(R.id.layout_fila1);
        channelLayouts[2] = (LinearLayout)dialogView.findViewById(R.id.layout_fila2);
        channelLayouts[3] = (LinearLayout)dialogView.findViewById(R.id.layout_fila3);
        channelLayouts[4] = (LinearLayout)dialogView.findViewById(R.id.layout_fila4);

        int dialogChWidth  = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width);
        int dialogChHeight = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);

        LinearLayout.LayoutParams channelParams = new LinearLayout.LayoutParams(dialogChWidth, dialogChHeight, 1);
        channelParams.gravity = Gravity.CENTER;

        // Row 0 holds two blank spacer cells followed by the eight VHF cells, making ten cells,
        // the same as each UHF row.
        rowIndex     = 0;
        columnIndex  = 0;

        // Block for the VHF channels 5..12
        TextView ch_empty_1 = new TextView(dialogView.getContext());
        ch_empty_1.setText(" ");
        ch_empty_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ch_empty_1.setGravity(Gravity.CENTER);
        ch_empty_1.setLayoutParams(channelParams);

        channelLayouts[rowIndex].addView(ch_empty_1);

        TextView ch_empty_2 = new TextView(dialogView.getContext());
        ch_empty_2.setText(" ");
        ch_empty_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ch_empty_2.setGravity(Gravity.CENTER);
        ch_empty_2.setLayoutParams(channelParams);

        channelLayouts[rowIndex].addView(ch_empty_2);

        for (int i=0; i<8; i++){
            channelViews[i] = new TextView(dialogView.getContext());
            channelViews[i].setText(String.valueOf(i + 5));
            channelViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // The tag carries the channel as a Byte so the click listener can cast it back
            // directly.
            channelViews[i].setTag((byte)(i + 5));
            channelViews[i].setOnClickListener(channelClickListener);
            channelViews[i].setGravity(Gravity.CENTER);
            channelViews[i].setLayoutParams(channelParams);

            // Cells of the other entry's channels are disabled and drawn as not selectable; the
            // rest keep the default background until highlightSelected runs.
            if (unavailableChannels.contains((byte)(i+5))){
                channelViews[i].setEnabled(false);
                channelViews[i].setBackgroundResource(R.drawable.ch_not_selectable);
            }

            channelLayouts[rowIndex].addView(channelViews[i]);

            columnIndex++;
        }

        // Block for the UHF channels 21..60
        rowIndex    = 1;
        columnIndex = 0;
        for (int i=0; i<40; i++){
            channelViews[8 + i] = new TextView(dialogView.getContext());
            channelViews[8 + i].setText(String.valueOf(i + 21));
            channelViews[8 + i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            channelViews[8 + i].setTag((byte)(i + 21));
            channelViews[8 + i].setOnClickListener(channelClickListener);
            channelViews[8 + i].setGravity(Gravity.CENTER);
            channelViews[8 + i].setLayoutParams(channelParams);

            if (unavailableChannels.contains((byte)(i+21))){
                channelViews[8 + i].setEnabled(false);
                channelViews[8 + i].setBackgroundResource(R.drawable.ch_not_selectable);
            }

            channelLayouts[rowIndex].addView(channelViews[8 + i]);
            columnIndex++;

            if (columnIndex == 10){
                rowIndex++;
                columnIndex = 0;
            }
        }

        // Runs only after every cell exists, because it addresses cells by index.
        highlightSelected();

        // Create a title for the Dialog
        TextView textTitle = new TextView(getActivity().getApplicationContext());
        textTitle.setText(title);
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textTitle.setTextColor(Color.WHITE);
        textTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        textTitle.setPadding(5, 5, 5, 5);
        textTitle.setBackgroundResource(R.drawable.title_background);

        builder.setView(dialogView);
        builder.setCustomTitle(textTitle);
        // Buttons get null listeners here and are wired in onShow instead. A button whose own View
        // click listener is replaced no longer dismisses the dialog, which keeps it open after the
        // neutral button.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_eliminar_todo, null);

        dialog = builder.create();

        // getButton returns the buttons only once the dialog is shown, hence the show listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                buttonNeutral.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        showDeleteConfirm();
                    }
                });

                Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Writes the selection into the config before the result is sent, so the
                        // target fragment sees the saved groups when it handles request code 0
                        // with the entry index in "entrada".
                        saveSelection();

                        // Tell this DialogFragment is done
                        Intent data = new Intent();
                        data.putExtra("entrada", entryIndex);
                        // The caller must have set a target fragment before showing this dialog.
                        getTargetFragment().onActivityResult(0,Activity.RESULT_OK,data);
                        ChannelDialogFragment.this.dialog.dismiss();
                    }
                });

                Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                buttonNegative.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Cancel only dismisses; any edits made in the dialog are dropped because
                        // nothing was saved.
                        ChannelDialogFragment.this.dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }
}
