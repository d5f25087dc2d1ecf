/*
 * Lets the user pick which channels belong to one of two channel groups, shown as a grid of toggle
 * cells: one row for channels 5 to 12 and four rows for channels 21 to 48. onCreateDialog loads
 * the group's current channels as the selection and the other group's channels as occupied, builds
 * the cells and wires the buttons once the dialog is shown. Cell clicks change only the in-memory
 * selection. OK writes it back into the shared config through saveSelection and then notifies the
 * target fragment. "Remove all" clears the selection after a confirmation, and Cancel discards it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import app.gesture.ModelConfig;

import java.util.ArrayList;
import java.util.Collections;

public class ChannelSelectDialog extends DialogFragment {
    /**
     * Channel numbers as Byte objects, in the order they were clicked after the initial sort; the
     * group this dialog edits.
     */
    private ArrayList selectedChannels;
    /**
     * Channels already used by the other group; they stay disabled and count toward the channel
     * limit.
     */
    private ArrayList occupiedChannels;
    private int bandIndex;
    private String title;
    private AvantConfig settings;
    private int maxChannels;
    /**
     * 8 VHF cells (indices 0..7 for channels 5..12) followed by 28 UHF cells (indices 8..35 for
     * channels 21..48).
     */
    TextView channelButtons[] = new TextView[36];
    private MainActivity activity;
    private AlertDialog dialog;
    /**
     * Placeholder until onCreateDialog picks the orange or blue drawable for band 0 or 1.
     */
    int selectedBackground = R.color.white;
    /**
     * Placement cursor used while filling the five rows in onCreateDialog.
     */
    int columnIndex = 0;
    int rowIndex = 0;

    /**
     * Maps each selected channel number back to its cell index and paints it with the band colour,
     * for example channel 12 to 12-5=7 and channel 21 to 21-21+8=8.
     */
    private void highlightSelected() {
        for (int i = 0; i < selectedChannels.size(); i++) {
            byte ch = ((Byte) selectedChannels.get(i)).byteValue();
            if (ch < 21) {
                ch -= 5; // 5 .. 20
                channelButtons[ch].setBackgroundResource(selectedBackground);
            } else {
                ch = (byte)(ch -21 + 8); // 21 ..48
                channelButtons[ch].setBackgroundResource(selectedBackground);
            }
        }
    }

    /**
     * Clears the selection and returns every cell to its unselected look, keeping occupied
     * channels (and all VHF cells in basic setup) disabled. Nothing is written to settings here;
     * OK still has to be pressed to store the empty group.
     */
    private void refreshChannelButtons() {
        boolean nextDecoMode = settings.isBasicSetup();
        selectedChannels.clear();   // Clear previous selection
        // VHF
        // Refresh and enable all VHF channels available
        for (int i = 0; i < 8; i++) {
            if (nextDecoMode || occupiedChannels.contains(new Byte((byte) (5 + i)))) {
                channelButtons[i].setEnabled(false);
                channelButtons[i].setBackgroundResource(R.drawable.ch_not_selectable); // Set to not usable
            } else {
                channelButtons[i].setEnabled(true);
                channelButtons[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // UHF
        // Refresh and enable all UHF channels available
        for (int i = 8; i < channelButtons.length; i++) {
            if (occupiedChannels.contains(new Byte((byte) (21 + i - 8)))) {
                channelButtons[i].setEnabled(false);
                channelButtons[i].setBackgroundResource(R.drawable.ch_not_selectable); // Set to not usable
            } else {
                channelButtons[i].setEnabled(true);
                channelButtons[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Asks for confirmation before clearing; on OK the dialog stays open with an empty selection.
     */
    private void confirmReset () {
        AlertDialog.Builder  builder = new AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.button_eliminar);
        builder.setMessage(R.string.pregunta_eliminar);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refresh all channels enabled
                refreshChannelButtons();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        builder.create().show();
    }

    /**
     * Stores the band index in the arguments so onCreateDialog can read it back, including when
     * the fragment is recreated.
     */
    public static ChannelSelectDialog newInstance(int entrada){
        ChannelSelectDialog dialog = new ChannelSelectDialog();
        Bundle args = new Bundle();

        args.putInt("entrada", entrada);
        dialog.setArguments(args);

        return dialog;
    }


    /**
     * Widens the window to ten channel-cell widths and keeps whatever height the window already
     * has.
     */
    @Override
    public void onStart() {
        // call super onStart()
        super.onStart();
        // safety check
        if (this.getDialog() == null) {
            return;
        }
        // set the dialog size
        int dWidth = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width);
        int dHeight = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);
        // set the dialog size
        getDialog().getWindow().setLayout((int)dWidth * 10,  getDialog().getWindow().getAttributes().height);
    }

    /**
     * Replaces the edited group with one entry per selected channel, passing the channel number
     * twice and 0 as the third value. It sorts the group and then rebuilds the slots from the
     * groups. Any band index other than 0 or 1 leaves the settings untouched.
     */
    private void saveSelection(){
        if ( (bandIndex >= 0) && (bandIndex  <= 1) ) {
            settings.groups[bandIndex].clear();
            // add the selected channels to the group
            for (int i = 0; i < selectedChannels.size(); i++) {
                settings.groups[bandIndex].add(new Version(((Byte) selectedChannels.get(i)).byteValue(), ((Byte) selectedChannels.get(i)).byteValue(), (byte) 0));
            }
            Collections.sort(settings.groups[bandIndex]);
            // synchronize the Slots
            settings.syncSlotsFromGroups();
        }
    }


    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {

        // Band index, either 0 or 1; other values leave the title, the lists and the highlight
        // colour unset.
        bandIndex = getArguments().getInt("entrada");

        switch (bandIndex) {
            case 0:
                selectedBackground = R.drawable.ch_selected_orange;
                break;
            case 1:
                selectedBackground = R.drawable.ch_selected_blue;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_channels_avant6, null);

        activity = (MainActivity) this.getActivity();
        settings = activity.getConfig();
        // Passed to ModelConfig.getDefaultRecordLength in the click listener to get the maximum
        // number of channels.
        maxChannels = activity.reference;
        boolean nextDecoMode = settings.isBasicSetup();

        // All VHF and UHF channels enabled if Adv, only VHF if Simple
        switch(bandIndex){
            case 0:
                title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (bandIndex + 1);
                // Add already selected channels to the list
                selectedChannels = new ArrayList();
                for (int i = 0; i < settings.groups[0].size(); i++) {
                    selectedChannels.add(new Byte(((Version)settings.groups[0].get(i)).major));
                }
                occupiedChannels = new ArrayList();
                for (int i = 0; i < settings.groups[1].size(); i++) {
                    occupiedChannels.add(new Byte(((Version)settings.groups[1].get(i)).major));
                }
                break;
            case 1:
                title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (bandIndex + 1);
                // Add already selected channels to the list
                selectedChannels = new ArrayList();
                for (int i = 0; i < settings.groups[1].size(); i++) {
                    selectedChannels.add(new Byte(((Version)settings.groups[1].get(i)).major));
                }
                occupiedChannels = new ArrayList();
                for (int i = 0; i < settings.groups[0].size(); i++) {
                    occupiedChannels.add(new Byte(((Version)settings.groups[0].get(i)).major));
                }
                break;
        }
        
        Collections.sort(selectedChannels);
        Collections.sort(occupiedChannels);

        LinearLayout rows[] = {
                (LinearLayout) view.findViewById(R.id.layout_fila0),
                (LinearLayout) view.findViewById(R.id.layout_fila1),
                (LinearLayout) view.findViewById(R.id.layout_fila2),
                (LinearLayout) view.findViewById(R.id.layout_fila3),
                (LinearLayout) view.findViewById(R.id.layout_fila4)};



        int cWidth = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width);
        int cHeight = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);
        // Every cell shares one LayoutParams with weight 1, so the eight cells of a row split its
        // width equally.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cWidth, cHeight, 1f);
        layoutParams.gravity = Gravity.CENTER;

        rowIndex = 0;
        columnIndex = 0;

        /* ******************************************************************************** */
        /* VHF  *******************************************************************************/
        for (int i = 0; i < 8; ++i) {
            channelButtons[i] = new TextView(view.getContext());
            channelButtons[i].setText(String.valueOf(i + 5));
            channelButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            channelButtons[i].setTag((byte)(i + 5));
            channelButtons[i].setOnClickListener(channelClickListener);
            channelButtons[i].setGravity(Gravity.CENTER);
            channelButtons[i].setLayoutParams(layoutParams);
            if (nextDecoMode || occupiedChannels.contains(new Byte((byte) (i + 5)))) {
                channelButtons[i].setEnabled(false); // Set the channel not selectable
                channelButtons[i].setBackgroundResource(R.drawable.ch_not_selectable); // Set to not usable
            }
            rows[rowIndex].addView(channelButtons[i]);
            ++columnIndex;
        }

        /* UHF **********************************************************************************/
        rowIndex = 1;
        columnIndex = 0;
        for (int i = 0; i < 28; ++i) {
            channelButtons[i + 8] = new TextView(view.getContext());
            channelButtons[i + 8].setText(String.valueOf(i + 21));
            channelButtons[i + 8].setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            // The tag holds the channel number that the click listener reads back.
            channelButtons[i + 8].setTag((byte)(i + 21));
            channelButtons[i + 8].setOnClickListener(channelClickListener);
            channelButtons[i + 8].setGravity(Gravity.CENTER);
            channelButtons[i + 8].setLayoutParams(layoutParams);
             
            if (occupiedChannels.contains(new Byte((byte)(i + 21)))) {
                channelButtons[i + 8].setEnabled(false); // Set the channel not selectable
                channelButtons[i + 8].setBackgroundResource(R.drawable.ch_not_selectable); // Set to not usable
            }
            rows[rowIndex].addView(channelButtons[i + 8]);

            ++columnIndex;
            if (columnIndex == 8) {
                ++rowIndex;
                columnIndex = 0;
            }
        }

        // Pads row 4 with four blank cells so it also has eight and its cells line up with the
        // rows above.
        for (int ii = 0; ii < 4; ii++) {

            TextView buttonAux = new TextView(view.getContext());
            buttonAux.setText(" ");
            buttonAux.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            buttonAux.setGravity(Gravity.CENTER);
            buttonAux.setLayoutParams(layoutParams);
            rows[rowIndex].addView(buttonAux);
        }

        // Called only after every cell exists, because it indexes channelButtons directly.
        highlightSelected();

        TextView titleView = new TextView(this.getActivity().getApplicationContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(5, 5, 5, 5);
        titleView.setBackgroundResource(R.drawable.title_background);

        builder.setView(view);
        builder.setCustomTitle(titleView);
        // Buttons get null listeners here and real View listeners in onShow, because the
        // AlertDialog buttons only exist after show. A View listener also replaces the automatic
        // dismiss, so the neutral button can keep the dialog open.
        builder.setNegativeButton(R.string.button_cancel, null);                  
        builder.setPositiveButton(R.string.button_ok, null); // with a null listener. overriding after dialog built
        builder.setNeutralButton(R.string.button_eliminar_todo, null);

        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        confirmReset();
                    }
                });

                button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Saves before notifying, so the target sees the updated groups when it
                        // handles request code 0. This relies on the caller having set a target
                        // fragment.
                        saveSelection();
                        // send the resultCode to the target
                        Intent i = new Intent();
                        i.putExtra("entrada", bandIndex);
                        // send the resultCode, the target fragment will receive it
                        getTargetFragment().onActivityResult(0, Activity.RESULT_OK, i);
                        dialog.dismiss();
                    }
                });
                Button button2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

            }
        });
        return dialog;
    }

    /**
     * Toggles a channel in or out of the selection. Adding is refused once selected plus occupied
     * channels reach the record length for maxChannels; for example, with a limit of 8 and 3
     * occupied, the sixth pick shows a warning.
     */
    View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            byte channel = (Byte)v.getTag();
            // The byte is autoboxed to Byte, so contains matches the stored Byte values by value.
            if (! selectedChannels.contains(channel)) {
                if (selectedChannels.size() + occupiedChannels.size() == ModelConfig.getDefaultRecordLength(maxChannels)) {
                    // Cannot use more slots
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dlg_channels_max_channels_title);
                    builder.setMessage(R.string.avant6_dlg_channels_max_channels_message);
                    builder.setPositiveButton(R.string.button_ok, null); // with null to dismiss
                    builder.create().show();
                }
                else {
                    v.setBackgroundResource(selectedBackground);
                    selectedChannels.add(new Byte(channel));
                }
            }
            else {
                v.setBackgroundColor(Color.TRANSPARENT);
                // Looks up the position first because remove(channel) with a byte would pick
                // remove(int) and delete by index instead of by value.
                int pos = selectedChannels.indexOf(new Byte(channel));
                if (pos >= 0) {
                    selectedChannels.remove(pos);
                }
            }
        }
    };
}
