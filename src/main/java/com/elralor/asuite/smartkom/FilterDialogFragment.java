/*
 * Lets the user pick which of channels 2 to 36 belong to one of three channel groups in the
 * SmartkomConfig held by MainActivity. onCreateDialog copies the group's channels into
 * selectedChannels and the other two groups' channels into usedChannels, then builds a grid of
 * channel views, disabling those already in use. Taps only change the working list and the cell
 * backgrounds. OK passes the list to saveSelection, which rebuilds the group, sorts it, calls
 * fromGroups on the config and reports to the target fragment. "Delete all" clears only the
 * working list, and Cancel discards it.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import app.dialogs.ConfigReferences;

import java.util.ArrayList;
import java.util.Collections;

public class FilterDialogFragment extends DialogFragment {
    private int bandIndex;
    private SmartkomConfig settings;
    private String title;
    /**
     * Working copy of this group's channel numbers as Byte values; the config is untouched until
     * saveSelection runs.
     */
    private ArrayList selectedChannels;
    /**
     * Channels held by the other two groups; these cells are disabled, so one channel cannot be in
     * two groups.
     */
    private ArrayList usedChannels;
    /**
     * One view per channel, where the array index is the channel minus 2: channel 2 is at index 0
     * and channel 36 at index 34.
     */
    TextView[] channelViews = new TextView[35];
    /**
     * Replaced in onCreateDialog by the group's highlight drawable; the initial value stays only
     * when the index is outside 0 to 2.
     */
    int selectedBackground = R.color.white;
    /**
     * Grid cursor used while the cells are built: the cell within the current row, and the row,
     * with 8 cells per row.
     */
    int cellIndex = 0;
    int rowIndex = 0;
    private int zone;
    private MainActivity activity;

    @Override
    public void onStart() {
        super.onStart();
        //Rescale the dialog
        if (getDialog()== null)
            return;
        // The width allows room for ten cell widths; the height argument keeps the window's
        // current height.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width)*10;
        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);

        getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
    }

    View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Byte channel number set when the cell was built.
            byte channel = (Byte) v.getTag();
            if (!selectedChannels.contains(channel)) {
                // New selections are refused once this group plus the other groups reach the
                // unit's upper limit: with a limit of 20, 12 used and 8 selected, one more tap
                // only shows the warning.
                if (((selectedChannels.size()+usedChannels.size()) == ConfigReferences.getHighChannelLimit(zone))) {
                    AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dlg_channels_max_channels_title);
                    builder.setMessage(R.string.avant6_dlg_channels_max_channels_message);
                    builder.setPositiveButton(R.string.button_ok,null);
                    AlertDialog dialog=builder.create();
                    dialog.show();
                } else {
                    v.setBackgroundResource(selectedBackground);
                    selectedChannels.add(Byte.valueOf(channel));
                }
            } else {
                v.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                // indexOf takes the boxed Byte, and position is an int, so remove deletes by index
                // rather than by value.
                int position=selectedChannels.indexOf(channel);
                if (position >= 0)
                    selectedChannels.remove(position);
            }

        }
    };

    private void markSelectedChannels() {
        for (int i=0;i < selectedChannels.size(); i++) {
            // Converts a channel number to its view index; stored channels are expected to be 2 to
            // 36 so that the index falls in 0 to 34.
            int position = ((Byte) selectedChannels.get(i)).byteValue() - 2;
            channelViews[position].setBackgroundResource(selectedBackground);
        }
    }

    /**
     * Empties the working selection, then sets every cell to disabled (if another group uses it)
     * or enabled and transparent, which clears all highlights.
     */
    private void resetChannelStates() {
        selectedChannels.clear();
        for (int i=0;i < 35; i++) {
            if (usedChannels.contains((byte)(i+2))) {
                channelViews[i].setEnabled(false);
                channelViews[i].setBackgroundResource(R.drawable.ch_not_selectable);
            } else {
                channelViews[i].setEnabled(true);
                channelViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Clearing affects only the working list and the grid; the config keeps its channels unless OK
     * is pressed afterwards.
     */
    private void confirmClearAll() {
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.button_eliminar);
        builder.setMessage(R.string.pregunta_eliminar);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetChannelStates();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    /**
     * The "entrada" key must match the one read in onCreateDialog and the one put in the result intent.
     */
    public static FilterDialogFragment newInstance(int index) {
        FilterDialogFragment f = new FilterDialogFragment();
        //Pass the arguments to the fragment
        Bundle args = new Bundle();
        args.putInt("entrada", index);
        f.setArguments(args);
        return f;
    }

    private void saveSelection() {
        // The range check matches the three channel groups and the three backgrounds chosen in onCreateDialog.
        if ((bandIndex >= 0) && (bandIndex <= 2)) {
            // The group is rebuilt from scratch, so a channel that was deselected disappears from
            // it.
            settings.channelGroups[bandIndex].clear();
            for (int i=0;i < selectedChannels.size(); i++) {
                // Each selected channel becomes one entry, with the channel number passed as both
                // of its first two values and the group index as the third.
                settings.channelGroups[bandIndex].add(new ChannelEntry(((Byte) selectedChannels.get(i)).byteValue(),((Byte) selectedChannels.get(i)).byteValue(), (byte)bandIndex,(byte)0,(byte)3));
            }
            //Sort the channels prior to conversion
            Collections.sort(settings.channelGroups[bandIndex]);

            //Now we can convert to raw groups
            settings.fromGroups();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        int index,ch;

        //VHF or UHF input?
        index = getArguments().getInt("entrada");
        // The argument is kept in bandIndex because index is reused below as a loop counter.
        bandIndex = index;

        //Set background color
        switch (index) {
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

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());

        //Append the layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_channels_avant6, null);

        activity = ((MainActivity) getActivity());
        settings = ((SmartkomConfig) activity.getConfig());
        zone = activity.currentRef;

        // Each case copies its own group into selectedChannels and the other two groups into
        // usedChannels; an index outside 0 to 2 leaves both lists null.
        switch (bandIndex) {
            case 0:
                title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (bandIndex + 1);
                selectedChannels = new ArrayList();
                for (index = 0; index < ((ArrayList) settings.channelGroups[0]).size(); index++)
                    selectedChannels.add(Byte.valueOf(((ChannelEntry) (settings.channelGroups[0]).get(index)).channel));
                usedChannels = new ArrayList();
                for (index = 0; index < ((ArrayList) settings.channelGroups[1]).size(); index++)
                    usedChannels.add(Byte.valueOf(((ChannelEntry) (settings.channelGroups[1]).get(index)).channel));
                for (index = 0; index < ((ArrayList) settings.channelGroups[2]).size(); index++)
                    usedChannels.add(Byte.valueOf(((ChannelEntry) (settings.channelGroups[2]).get(index)).channel));
                break;
            case 1:
                title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (bandIndex + 1);
                selectedChannels = new ArrayList();
                for (index = 0; index < ((ArrayList) settings.channelGroups[1]).size(); index++)
                    selectedChannels.add(Byte.valueOf(((ChannelEntry) (settings.channelGroups[1]).get(index)).channel));
                usedChannels = new ArrayList();
                for (index = 0; index < ((ArrayList) settings.channelGroups[0]).size(); index++)
                    usedChannels.add(Byte.valueOf(((ChannelEntry) (settings.channelGroups[0]).get(index)).channel));
                for (index = 0; index < ((ArrayList) settings.channelGroups[2]).size(); index++)
                    usedChannels.add(Byte.valueOf(((ChannelEntry) (settings.channelGroups[2]).get(index)).channel));
                break;
            case 2:
                title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (bandIndex + 1);
                selectedChannels = new ArrayList();
                for (index = 0; index < ((ArrayList) settings.channelGroups[2]).size(); index++)
                    selectedChannels.add(Byte.valueOf(((ChannelEntry) (settings.channelGroups[2]).get(index)).channel));
                usedChannels = new ArrayList();
                for (index = 0; index < ((ArrayList) settings.channelGroups[0]).size(); index++)
                    usedChannels.add(Byte.valueOf(((ChannelEntry) (settings.channelGroups[0]).get(index)).channel));
                for (index = 0; index < ((ArrayList) settings.channelGroups[1]).size(); index++)
                    usedChannels.add(Byte.valueOf(((ChannelEntry) (settings.channelGroups[1]).get(index)).channel));
                break;
        }

        //Sort results
        Collections.sort(selectedChannels);
        Collections.sort(usedChannels);

        //Get layout children
        LinearLayout rowViews[] = new LinearLayout[]{view.findViewById(R.id.layout_fila0),
                view.findViewById(R.id.layout_fila1),
                view.findViewById(R.id.layout_fila2),
                view.findViewById(R.id.layout_fila3),
                view.findViewById(R.id.layout_fila4)};

        int ch_width = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width);
        int ch_height = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);
        // One params object with weight 1 is shared by every cell, so all cells in a row get equal
        // width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ch_width, ch_height, 1.0f);
        layoutParams.gravity= Gravity.CENTER;
        //Now generate the gui: channels 2 to 36, 8 per row
        rowIndex=0;
        cellIndex=0;
        // 35 channels at 8 per row fill rows 0 to 3 and put 3 cells in row 4, leaving rowIndex at
        // 4 and cellIndex at 3.
        for (ch=0;ch < 35; ch++) {

            channelViews[ch] = new TextView((view.getContext()));
            channelViews[ch].setText(String.valueOf(ch+2));
            channelViews[ch].setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            channelViews[ch].setTag(Byte.valueOf((byte)(ch+2)));
            channelViews[ch].setOnClickListener(channelClickListener);
            channelViews[ch].setGravity(Gravity.CENTER);
            channelViews[ch].setLayoutParams(layoutParams);

            //Is it unselectable?
            if (usedChannels.contains((byte)(ch+2))) {
                channelViews[ch].setEnabled(false);
                channelViews[ch].setBackgroundResource(R.drawable.ch_not_selectable);
            }
            rowViews[rowIndex].addView(channelViews[ch]);

            cellIndex++;
            if (cellIndex ==8) {
                rowIndex++;
                cellIndex=0;
            }
        }


        //Add empty cells so that the channels remain in the center
        for (ch=0;ch<5;ch++) {
            TextView emptycell = new TextView((view.getContext()));
            emptycell.setText(" ");
            emptycell.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            emptycell.setGravity(Gravity.CENTER);
            emptycell.setLayoutParams(layoutParams);
            rowViews[rowIndex].addView(emptycell);

        }

        // Runs only after every view exists, because it indexes channelViews by channel.
        markSelectedChannels();

        // Set custom view
        builder.setView(view);

        // Set the dialog title
        TextView titleView = new TextView(getActivity().getApplicationContext());
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(5, 5, 5, 5);
        titleView.setBackgroundResource(R.drawable.title_background);
        builder.setCustomTitle(titleView);

        // Add action buttons
        builder.setNegativeButton(R.string.button_cancel,null);
        builder.setPositiveButton(R.string.button_ok,null);
        builder.setNeutralButton(R.string.button_eliminar_todo, null);//Handled in the onShow method

        dialog = builder.create();

        //When disabling close,the dialog won't be closed. You have to set the onClickListener afterwards
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmClearAll();

                    }
                });
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Commits the working list into the config before the target fragment is
                        // told.
                        saveSelection();

                        Intent data = new Intent();
                        data.putExtra("entrada",bandIndex);
                        // Request code 3 with the group index lets the target fragment refresh
                        // that group; a target fragment must be set before the dialog is shown.
                        getTargetFragment().onActivityResult(3,Activity.RESULT_OK,data);
                        dialog.dismiss();
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes without calling saveSelection, so all taps since the dialog
                        // opened are discarded.
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }
}
