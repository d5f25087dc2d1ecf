/*
 * Lets the user pick channels for one of three inputs, chosen by the entry index 0 to 2, on a grid
 * of 36 cells: channels 5 to 12 in the first row and 21 to 48 in four rows of eight.
 * onCreateDialog loads that input's current channels as the selection and the channels of the
 * other two inputs as occupied. It then builds the grid and highlights the selection. Taps toggle
 * channels in selectedChannels, up to a limit from ConfigReferences. OK writes the selection back
 * into channelStore and calls onActivityResult on the target fragment. The neutral button clears
 * the selection after a confirmation.
 */
package com.elralor.asuite.smartkom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import app.dialogs.ConfigReferences;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelSelectionDialog extends DialogFragment {

    /**
     * View index 0 to 7 holds channels 5 to 12, and index 8 to 35 holds channels 21 to 48;
     * highlightSelected and refreshAvailability rely on this mapping.
     */
    TextView[] channelViews = new TextView[36];
    private int entryIndex;
    /**
     * Raw list of Byte channel numbers; the click listener matches it against the Byte tags, so
     * elements must stay boxed Byte values, not Integer.
     */
    private ArrayList selectedChannels;
    /**
     * Channels already held by the other two inputs; their cells are disabled and they count
     * toward the channel limit.
     */
    private ArrayList occupiedChannels;
    private SmartkomConfig channelStore;
    private MainActivity activity;
    private String title;

    /**
     * Stays the white color only if the entry index is outside 0 to 2; otherwise onCreateDialog
     * replaces it with the input's drawable.
     */
    int selectedBackground = R.color.white;
    /**
     * Grid-building cursors used only inside onCreateDialog.
     */
    int rowFill = 0;
    int currentRow = 0;
    private AlertDialog dialog;
    /**
     * Taken from activity.currentRef and passed to ConfigReferences.getHighChannelLimit on each
     * new selection.
     */
    private int maxChannels;

    View.OnClickListener channelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tags are set as byte values, so this unboxes a Byte; chNumber is boxed again to Byte
            // for contains, matching the list's elements.
            byte chNumber = ((byte)v.getTag());

            if(!selectedChannels.contains(chNumber)){
                // Occupied channels count toward the limit, so with a limit of 12 and 5 channels
                // used by other inputs, only 7 can be selected here; the check is for equality,
                // reached exactly as channels are added one at a time.
                if(selectedChannels.size() + occupiedChannels.size() == ConfigReferences.getHighChannelLimit(maxChannels)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dlg_channels_max_channels_title);
                    builder.setMessage(R.string.avant6_dlg_channels_max_channels_message);
                    builder.setPositiveButton(R.string.button_ok, null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return;
                }

                v.setBackgroundResource(selectedBackground);
                selectedChannels.add(chNumber);
            }
            else{
                v.setBackgroundColor(Color.TRANSPARENT);
                // Removing by position avoids remove(chNumber), which would widen the byte to int
                // and delete by index instead of by value.
                int position = selectedChannels.indexOf(chNumber);

                if(position >= 0){
                    selectedChannels.remove(position);
                }
            }
        }
    };

    /**
     * Paints every selected channel's cell, converting channel numbers to view indices; it assumes
     * channelViews is already filled.
     */
    private void highlightSelected(){
        int index;

        for(int i = 0; i < selectedChannels.size(); i++){
            index = (Byte)selectedChannels.get(i);

            // Channels 5-12 fill views 0-7, channels 21 and up start at view 8
            if(index < 21){
                // For example, channel 7 maps to view 2.
                index -= 5;
                channelViews[index].setBackgroundResource(selectedBackground);
            }
            else{
                // For example, channel 30 maps to view 30 - 21 + 8 = 17.
                index = index - 21 + 8;
                channelViews[index].setBackgroundResource(selectedBackground);
            }

        }
    }

    /**
     * Empties the in-memory selection and restores every cell to its base look, which also removes
     * selection highlights; channelStore is unchanged until OK saves.
     */
    private void refreshAvailability(){
        selectedChannels.clear();

        for(int i = 0; i < 8; i++){
            if(occupiedChannels.contains((byte)(i + 5))){
                channelViews[i].setEnabled(false);
                channelViews[i].setBackgroundResource(R.drawable.ch_not_selectable);
            }
            else{
                channelViews[i].setEnabled(true);
                channelViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }

        for(int i = 8; i < 36; i++){
            if(occupiedChannels.contains((byte)(i - 8 + 21))){
                channelViews[i].setEnabled(false);
                channelViews[i].setBackgroundResource(R.drawable.ch_not_selectable);
            }
            else{
                channelViews[i].setEnabled(true);
                channelViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Only the positive button clears the selection; the negative one does nothing and leaves it
     * intact.
     */
    private void showDeleteConfirmation(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.button_eliminar);
        builder.setMessage(R.string.pregunta_eliminar);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshAvailability();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    /**
     * The index goes under the key "entrada", which onCreateDialog reads and the result intent
     * reuses.
     */
    public static ChannelSelectionDialog newInstance(int entryIndex){
        ChannelSelectionDialog d = new ChannelSelectionDialog();
        Bundle args = new Bundle();
        args.putInt("entrada", entryIndex);
        d.setArguments(args);

        return d;
    }

    /**
     * Indices outside 0 to 2 save nothing. Otherwise the input's group is rebuilt from scratch
     * with one ChannelEntry per selected channel, built with the channel twice, the input index
     * and the constants 0 and 3. The group is sorted and then passed through fromGroups.
     */
    private void saveChannels(){
        if(entryIndex >= 0 && entryIndex <= 2){
            channelStore.channelGroups[entryIndex].clear();

            for(int i = 0; i < selectedChannels.size(); i++){
                channelStore.channelGroups[entryIndex].add(new ChannelEntry((Byte)selectedChannels.get(i), (Byte)selectedChannels.get(i), (byte)entryIndex, (byte)0, (byte)3));
            }

            Collections.sort(channelStore.channelGroups[entryIndex]);
            channelStore.fromGroups();
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is not being shown as a dialog, so no window exists
        // to size.
        if(getDialog() == null) return;

        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width);
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);
        // Width is ten cell widths, enough for the eight weighted cells per row; the height is
        // left as the window already has it.
        getDialog().getWindow().setLayout(dialogWidth * 10, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments set by newInstance; without them getArguments is null.
        entryIndex = getArguments().getInt("entrada");

        switch(entryIndex){
            case 0:
                selectedBackground = R.drawable.ch_selected_orange;
                break;
            case 1:
                selectedBackground = R.drawable.ch_selected_blue;
                break;
            case 2:
                selectedBackground = R.drawable.ch_selected_green;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_channels_avant6, null);

        // The host must be a MainActivity, which supplies the config and the current reference.
        activity = (MainActivity)getActivity();
        channelStore = activity.getConfig();
        maxChannels = activity.currentRef;

        // Channels of the other two inputs cannot be selected here
        switch(entryIndex){
            case 0:
                title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (entryIndex +1);
                selectedChannels = new ArrayList();

                // The input's own channels start out selected.
                for(int i = 0; i < channelStore.channelGroups[entryIndex].size(); i++){
                    selectedChannels.add(((ChannelEntry) channelStore.channelGroups[entryIndex].get(i)).channel);
                }

                occupiedChannels = new ArrayList();

                for(int i = 0; i < channelStore.channelGroups[1].size(); i++){
                    occupiedChannels.add(((ChannelEntry) channelStore.channelGroups[1].get(i)).channel);
                }

                for(int i = 0; i < channelStore.channelGroups[2].size(); i++){
                    occupiedChannels.add(((ChannelEntry) channelStore.channelGroups[2].get(i)).channel);
                }
                break;
            case 1:
                title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (entryIndex +1);
                selectedChannels = new ArrayList();

                for(int i = 0; i < channelStore.channelGroups[entryIndex].size(); i++){
                    selectedChannels.add(((ChannelEntry) channelStore.channelGroups[entryIndex].get(i)).channel);
                }

                occupiedChannels = new ArrayList();

                for(int i = 0; i < channelStore.channelGroups[0].size(); i++){
                    occupiedChannels.add(((ChannelEntry) channelStore.channelGroups[0].get(i)).channel);
                }

                for(int i = 0; i < channelStore.channelGroups[2].size(); i++){
                    occupiedChannels.add(((ChannelEntry) channelStore.channelGroups[2].get(i)).channel);
                }
                break;
            case 2:
                title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (entryIndex +1);
                selectedChannels = new ArrayList();

                for(int i = 0; i < channelStore.channelGroups[entryIndex].size(); i++){
                    selectedChannels.add(((ChannelEntry) channelStore.channelGroups[entryIndex].get(i)).channel);
                }

                occupiedChannels = new ArrayList();

                for(int i = 0; i < channelStore.channelGroups[0].size(); i++){
                    occupiedChannels.add(((ChannelEntry) channelStore.channelGroups[0].get(i)).channel);
                }

                for(int i = 0; i < channelStore.channelGroups[1].size(); i++){
                    occupiedChannels.add(((ChannelEntry) channelStore.channelGroups[1].get(i)).channel);
                }
                break;
        }

        // Lists are sorted into ascending Byte order; saveChannels sorts the stored entries again
        // on OK.
        Collections.sort(selectedChannels);
        Collections.sort(occupiedChannels);

        LinearLayout[] rows = new LinearLayout[5];

        rows[0] = dialogView.findViewById(R.id.layout_fila0);
        rows[1] = dialogView.findViewById(R.id.layout_fila1);
        rows[2] = dialogView.findViewById(R.id.layout_fila2);
        rows[3] = dialogView.findViewById(R.id.layout_fila3);
        rows[4] = dialogView.findViewById(R.id.layout_fila4);

        int chWidth = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width);
        int chHeight = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);
        // One shared params object with weight 1 spreads the cells evenly across each row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(chWidth, chHeight, 1);
        params.gravity = Gravity.CENTER;

        currentRow = 0;
        rowFill = 0;

        // First row: channels 5 to 12
        for(int i = 0; i < 8; i++){
            channelViews[i] = new TextView(dialogView.getContext());
            channelViews[i].setText(String.valueOf(i + 5));
            channelViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            channelViews[i].setTag((byte)(i + 5));
            channelViews[i].setOnClickListener(channelClickListener);
            channelViews[i].setGravity(Gravity.CENTER);
            channelViews[i].setLayoutParams(params);

            // Disabled cells never fire the click listener, so occupied channels cannot be
            // selected.
            if(occupiedChannels.contains((byte)(i + 5))){
                channelViews[i].setEnabled(false);
                channelViews[i].setBackgroundResource(R.drawable.ch_not_selectable);
            }

            // rowFill is counted here only for symmetry; it is reset right after this loop.
            rows[currentRow].addView(channelViews[i]);
            rowFill++;
        }

        currentRow = 1;
        rowFill = 0;

        // Following rows: channels 21 to 48, eight per row
        for(int i = 0; i < 28; i++){
            channelViews[i + 8] = new TextView(dialogView.getContext());
            channelViews[i + 8].setText(String.valueOf(i + 21));
            channelViews[i + 8].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            channelViews[i + 8].setTag((byte)(i + 21));
            channelViews[i + 8].setOnClickListener(channelClickListener);
            channelViews[i + 8].setGravity(Gravity.CENTER);
            channelViews[i + 8].setLayoutParams(params);

            if(occupiedChannels.contains((byte)(i + 21))){
                channelViews[i + 8].setEnabled(false);
                channelViews[i + 8].setBackgroundResource(R.drawable.ch_not_selectable);
            }

            rows[currentRow].addView(channelViews[i + 8]);

            rowFill++;

            // 28 cells fill rows 1 to 3 (24 cells) and put 4 in row 4, so the loop ends with
            // currentRow at 4.
            if(rowFill == 8){
                currentRow++;
                rowFill = 0;
            }
        }

        // Blank cells to complete the last row
        for(int i = 0; i < 4; i++){
            TextView t = new TextView(dialogView.getContext());
            t.setText(" ");
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            t.setGravity(Gravity.CENTER);
            t.setLayoutParams(params);
            // These four blanks go into row 4, padding it to eight cells so its widths match the
            // full rows.
            rows[currentRow].addView(t);
        }

        // Must run after all 36 cells exist, since it indexes channelViews directly.
        highlightSelected();

        TextView titleView = new TextView(getActivity().getApplicationContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(5, 5, 5, 5);
        titleView.setBackgroundResource(R.drawable.title_background);

        builder.setView(dialogView);
        builder.setCustomTitle(titleView);
        // Null listeners here are replaced in onShow, because buttons wired through the builder
        // dismiss the dialog on every click.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_eliminar_todo, null);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the buttons once the dialog is shown, which is why wiring
                // happens in onShow.
                Button neutralButton = ChannelSelectionDialog.this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dialog stays open; clearing happens only if the confirmation is
                        // accepted.
                        showDeleteConfirmation();
                    }
                });

                Button positiveButton = ChannelSelectionDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Saving first means the target fragment reads the updated config when
                        // notified.
                        saveChannels();

                        Intent intent = new Intent();
                        intent.putExtra("entrada", entryIndex);
                        // Request code 3 and the entry index tell the target what changed; a
                        // target fragment must have been set by the caller.
                        getTargetFragment().onActivityResult(3, Activity.RESULT_OK, intent);
                        ChannelSelectionDialog.this.dialog.dismiss();
                    }
                });

                Button negativeButton = ChannelSelectionDialog.this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Dismissing without saveChannels discards every change, since only
                        // saveChannels writes to channelStore.
                        ChannelSelectionDialog.this.dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }

}
