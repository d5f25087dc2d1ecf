/*
 * Lets the user pick which of channels 21 to 48 belong to one of three channel groups, shown as a
 * grid of 28 tappable cells. onCreateDialog copies the chosen group's channels into
 * selectedChannels and the other two groups' channels into takenChannels, whose cells are greyed
 * out and disabled. Taps toggle cells, and adding stops once chosen plus taken channels reach the
 * ChannelCapacity limit; "delete all" only clears the in-memory selection. Only the OK button
 * writes selectedChannels back into the shared MixerConfig and then calls the target fragment's
 * onActivityResult, while Cancel discards the edits.
 */
package com.elralor.asuite.smartnova;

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

import java.util.ArrayList;
import java.util.Collections;

import app.channel.ChannelCapacity;

public class ChannelSelectDialog extends DialogFragment {

    private MainActivity activity;

    /**
     * One cell per channel: index i shows channel 21 + i, so channel 48 is index 27.
     */
    TextView channelViews[];

    /**
     * Shared config from MainActivity.getConfig(); the dialog edits its filterGroups only in
     * saveSelection.
     */
    private MixerConfig channelData;

    /**
     * Raw activity.referenceCode; the channel limit used by the click check is
     * ChannelCapacity.getMaxChannels of this value.
     */
    private int maxChannels;

    /**
     * Boxed Byte channel numbers already used by the other two groups; they are only read with
     * contains.
     */
    private ArrayList takenChannels;
    /**
     * Boxed Byte channel numbers currently chosen for this group, edited by taps and by delete
     * all.
     */
    private ArrayList selectedChannels;
    private String title;
    /**
     * Group index 0 to 2 being edited, taken from the "entrada" argument.
     */
    private int listType;
    /**
     * Kept so the button handlers set in onShow can dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Drawable for selected cells. onCreateDialog replaces it for groups 0 to 2; any other option keeps
     * R.color.white.
     */
    int selectedColor = R.color.white;

    /**
     * Grid position while cells are added in onCreateDialog; each row holds 8 cells.
     */
    int columnIndex = 0;
    int rowIndex = 0;

    public ChannelSelectDialog() {
        // 28 cells cover channels 21 to 48.
        channelViews = new TextView[28];
    }

    View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is a Byte set in onCreateDialog, so the cast unboxes it to the channel
            // number.
            byte cnl = (byte) v.getTag();

            if (!selectedChannels.contains(cnl)) {
                // Adding is refused when chosen plus taken channels equal the limit; deselecting
                // never reaches this check.
                if ((selectedChannels.size() + takenChannels.size()) == ChannelCapacity.getMaxChannels(maxChannels)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.dlg_channels_max_channels_title);
                    builder.setMessage(R.string.avant6_dlg_channels_max_channels_message);
                    builder.setPositiveButton(R.string.button_ok, null);
                    builder.create().show();
                    return;
                }
                v.setBackgroundResource(selectedColor);
                selectedChannels.add(cnl);
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
                // Looks up the index first because remove(cnl) with a byte would widen to int and
                // call remove(int index), removing by position instead of by value.
                int index = selectedChannels.indexOf(cnl);
                if (index >= 0) {
                    selectedChannels.remove(index);
                }
            }
        }
    };

    /**
     * Paints each chosen channel's cell; channel ch lives at cell ch - 21, e.g. channel 30 at cell
     * 9.
     */
    private void markSelectedChannels() {
        for (int i = 0; i < selectedChannels.size(); i++) {
            int ch = (int)((byte)selectedChannels.get(i));
            // Channels below 21 have no cell and are skipped.
            if (ch >= 21) {
                channelViews[ch-21].setBackgroundResource(selectedColor);
            }
        }
    }

    /**
     * Backs the delete-all confirmation: drops every selection in memory and repaints all 28
     * cells, keeping taken channels disabled. Nothing reaches the config until OK runs
     * saveSelection.
     */
    private void refreshChannelStates() {
        /* Resetting the channels state */

        selectedChannels.clear();

        for (int i = 0; i < 28; i++) {
            int ch = 21+i;

            if (takenChannels.contains((byte)ch)) {
                channelViews[i].setEnabled(false);
                channelViews[i].setBackgroundResource(R.drawable.ch_not_selectable);
            } else {
                channelViews[i].setEnabled(true);
                channelViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return;
    }

    /**
     * Asks before clearing; Cancel leaves the selection untouched.
     */
    private void confirmDeleteAll() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.button_eliminar);
        builder.setMessage(R.string.pregunta_eliminar);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshChannelStates();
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
     * The option (0 to 2) is stored under "entrada". onCreateDialog reads it back, and the OK handler returns
     * it in the result intent.
     */
    public static ChannelSelectDialog newInstance(int option) {
        ChannelSelectDialog dialog = new ChannelSelectDialog();

        Bundle args = new Bundle();
        args.putInt("entrada", option);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Replaces the edited group in the config with one ChannelEntry per chosen channel, using the
     * channel number as both channel and sortKey with flag 0 and variant 3, so the sort below
     * orders the group by ascending channel. Group indexes outside 0 to 2 are ignored.
     */
    private void saveSelection() {
        if (listType < 0 || listType > 2) {
            return;
        }

        channelData.filterGroups[listType].clear();

        for (int i = 0; i < selectedChannels.size(); i++) {
            channelData.filterGroups[listType].add(new ChannelEntry((byte)selectedChannels.get(i), (byte)selectedChannels.get(i), (byte)listType, (byte)0, (byte)3));
        }

        Collections.sort(channelData.filterGroups[listType]);

        // Runs after the list is rebuilt and sorted, so it is handed the final group contents.
        channelData.rebuildFilters();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog, so there is no window to
        // size.
        if (getDialog() == null) {
            return;
        }

        int width = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);

        // Widens the window to ten cell widths while keeping its current height attribute.
        getDialog().getWindow().setLayout(width*10, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Option 0, 1 or 2 picks both the highlight drawable and which group is edited.
        int option = getArguments().getInt("entrada");

        listType = option;

        switch (option) {
            case 0:
                selectedColor = R.drawable.ch_selected_orange;
                break;
            case 1:
                selectedColor = R.drawable.ch_selected_blue;
                break;
            case 2:
                selectedColor = R.drawable.ch_selected_green;
                break;
            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_channels_avant6, null);

        activity = (MainActivity) getActivity();

        channelData = activity.getConfig();

        // Source of the limit used in the channel click check.
        maxChannels = activity.referenceCode;

        title = getString(R.string.text_channels);

        // Each case loads the edited group into selectedChannels and the other two groups into
        // takenChannels, e.g. option 1 selects from group 1 and blocks the channels of groups 0
        // and 2.
        switch (option) {
            case 0:
                selectedChannels = new ArrayList();
                for (int i = 0; i < channelData.filterGroups[0].size(); i++) {
                    selectedChannels.add(((ChannelEntry) channelData.filterGroups[0].get(i)).channel);
                }

                takenChannels = new ArrayList();
                for (int i = 0; i < channelData.filterGroups[1].size(); i++) {
                    takenChannels.add(((ChannelEntry) channelData.filterGroups[1].get(i)).channel);
                }
                for (int i = 0; i < channelData.filterGroups[2].size(); i++) {
                    takenChannels.add(((ChannelEntry) channelData.filterGroups[2].get(i)).channel);
                }
                break;
            case 1:
                selectedChannels = new ArrayList();
                for (int i = 0; i < channelData.filterGroups[1].size(); i++) {
                    selectedChannels.add(((ChannelEntry) channelData.filterGroups[1].get(i)).channel);
                }

                takenChannels = new ArrayList();
                for (int i = 0; i < channelData.filterGroups[0].size(); i++) {
                    takenChannels.add(((ChannelEntry) channelData.filterGroups[0].get(i)).channel);
                }
                for (int i = 0; i < channelData.filterGroups[2].size(); i++) {
                    takenChannels.add(((ChannelEntry) channelData.filterGroups[2].get(i)).channel);
                }
                break;
            case 2:
                selectedChannels = new ArrayList();
                for (int i = 0; i < channelData.filterGroups[2].size(); i++) {
                    selectedChannels.add(((ChannelEntry) channelData.filterGroups[2].get(i)).channel);
                }

                takenChannels = new ArrayList();
                for (int i = 0; i < channelData.filterGroups[0].size(); i++) {
                    takenChannels.add(((ChannelEntry) channelData.filterGroups[0].get(i)).channel);
                }
                for (int i = 0; i < channelData.filterGroups[1].size(); i++) {
                    takenChannels.add(((ChannelEntry) channelData.filterGroups[1].get(i)).channel);
                }
                break;
            default:
                break;
        }

        // Byte elements sort in ascending channel order.
        Collections.sort(selectedChannels);
        Collections.sort(takenChannels);

        LinearLayout[] layouts = new LinearLayout[5];
        layouts[0] = (LinearLayout) dialogView.findViewById(R.id.layout_fila0);
        layouts[1] = (LinearLayout) dialogView.findViewById(R.id.layout_fila1);
        layouts[2] = (LinearLayout) dialogView.findViewById(R.id.layout_fila2);
        layouts[3] = (LinearLayout) dialogView.findViewById(R.id.layout_fila3);
        layouts[4] = (LinearLayout) dialogView.findViewById(R.id.layout_fila4);

        int width = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height, 1.f);
        layoutParams.gravity = Gravity.CENTER;

        // Channel cells start on the second row layout; layouts[0] gets none of them.
        rowIndex = 1;
        columnIndex = 0;

        // Builds cells for channels 21 to 48 and wraps after every 8, so rows 1 to 3 get 8 cells
        // each and row 4 gets the last 4 (channels 45 to 48).
        for (int i = 0; i < 28; i++) {
           channelViews[i] = new TextView(dialogView.getContext());
           channelViews[i].setText(String.valueOf(21+i));
           channelViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
           channelViews[i].setTag((byte)(21+i));
           channelViews[i].setOnClickListener(channelClickListener);
           channelViews[i].setGravity(Gravity.CENTER);
           channelViews[i].setLayoutParams(layoutParams);

           // Channels of the other groups are disabled, so their clicks never reach
           // channelClickListener, and they get the not-selectable background.
           if (takenChannels.contains((byte)(21+i))) {
                channelViews[i].setEnabled(false);
                channelViews[i].setBackgroundResource(R.drawable.ch_not_selectable);
           }

           layouts[rowIndex].addView(channelViews[i]);
           
           columnIndex++;
           if (columnIndex == 8) {
               rowIndex++;
               columnIndex = 0;
           }
        }
        // After the loop rowIndex and columnIndex are both 4, so four blank cells pad the last row
        // to 8 and, with weight 1, keep its cell widths equal to the rows above.
        for (int i = 0; i < 4; i++) {
            TextView tv = new TextView(dialogView.getContext());
            tv.setText(" ");
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(layoutParams);
            layouts[rowIndex].addView(tv);
        }

        // Runs only after all cells exist, since it indexes channelViews.
        markSelectedChannels();

        TextView titleView = new TextView(getActivity().getApplicationContext());

        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(5, 5, 5, 5);
        titleView.setBackgroundResource(R.drawable.title_background);

        builder.setView(dialogView);
        builder.setCustomTitle(titleView);
        // Listeners are passed as null here and set in onShow instead, because buttons wired
        // through the builder dismiss the dialog on click, which would close it before the
        // delete-all confirmation.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_eliminar_todo, null);

        dialog = builder.create();

        // getButton returns the buttons only once the dialog is shown, so they are rewired here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button neutral = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                neutral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDeleteAll();
                    }
                });

                Button positive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Saves before sending the result, so SmartNovaConfigFragment.onActivityResult redraws
                        // from the updated config.
                        saveSelection();

                        Intent intent = new Intent();

                        intent.putExtra("entrada", listType);

                        // Request code 3 with RESULT_OK is what SmartNovaConfigFragment.onActivityResult checks
                        // before refreshing.
                        getTargetFragment().onActivityResult(3, Activity.RESULT_OK, intent);

                        dialog.dismiss();
                    }
                });

                // Cancel dismisses without saveSelection, so taps made in this session never reach
                // the config.
                Button negative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }
}
