/*
 * Edits the channel entries of one of four inputs. Each entry pairs an input channel (group) with
 * an output channel (rank) and occupies outputs rank through rank+value. onCreateDialog fills a
 * working list from the input's slot list and gathers the other three inputs' entries, which only
 * block output channels. refreshChannelLists rebuilds both spinner lists from the band limits
 * minus every occupied channel, then suggests the next free output. Tapping a row loads it for
 * update or delete; OK writes the working list back with saveChannels and notifies the target
 * fragment with request code 0.
 */
package com.elralor.asuite.avantx;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elralor.asuite.R;

import app.config.ProductCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class DeviceChannelDialog extends androidx.fragment.app.DialogFragment {
    private MainActivity activity;
    private ConfigData settings;
    private int tvSystem;

    private int inputIndex;

    /**
     * Backing lists of the two spinner adapters. They are cleared and refilled in place, so every
     * change must be followed by notifyDataSetChanged on the matching adapter.
     */
    private ArrayList<Integer> inChoices;
    private ArrayList<Integer> outChoices;
    /**
     * Working list of this input's RankedItem entries, written to settings only by saveChannels.
     * otherChannels holds the other inputs' entries and is only read, to block their output
     * channels.
     */
    private ArrayList selectedChannels;
    private ArrayList otherChannels;

    /**
     * Input and output channel of the last entry added, updated or loaded. refreshChannelLists
     * suggests the first free output channel above lastOutChannel.
     */
    private int lastInChannel;
    private int lastOutChannel; // Used to set next channel

    private ListView channelList;
    private ChannelAdapter channelAdapter;

    /**
     * Position of the tapped row, or -1 when none. selectedView is that row's view, and its
     * selected state is cleared whenever the index is reset.
     */
    private int selectedIndex;
    View selectedView;

    /**
     * Inclusive bounds of the two input-channel ranges, looked up in ProductCatalog by tvSystem
     * and this input's variant bit.
     */
    private int lowBandMin;
    private int lowBandMax;
    private int highBandMin;
    private int highBandMax;

    private Spinner inSpinner;
    private ArrayAdapter inSpinnerAdapter;
    private Spinner outSpinner;
    private ArrayAdapter outSpinnerAdapter;
    private ImageView addButton;
    private ImageView deleteButton;

    private String title;
    private AlertDialog dialog;

    /**
     * Asks before wiping the working list. Only OK runs clearAll, and nothing reaches settings
     * until the main OK.
     */
    private void confirmDeleteAll() {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(getActivity());
        confirmDialogBuilder.setTitle(R.string.button_eliminar);

        confirmDialogBuilder.setMessage(R.string.pregunta_eliminar);

        confirmDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearAll();
            }
        });
        confirmDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        AlertDialog confirmDialog = confirmDialogBuilder.create();
        confirmDialog.show();
    }

    private void deleteSelected() {

        // Clears the tapped row's highlight first, because positions shift once an entry is
        // removed.
        if (selectedIndex != -1) {
            selectedView.setSelected(false);
            selectedIndex = -1;
        }

        // Removes by the adapter's selected position, which loadEntry set, using remove(int) to
        // drop that index. The selection is then cleared so no row stays highlighted.
        if (channelAdapter.getSelectedPosition() != -1) {
            int idx = channelAdapter.getSelectedPosition();
            selectedChannels.remove(idx);
            channelAdapter.setSelectedPosition(idx);
            channelAdapter.notifyDataSetChanged();
            channelAdapter.setSelectedPosition(-1);
        }

        // Rebuilds the lists so the removed entry's output channels are free again, then returns
        // the buttons to add mode.
        refreshChannelLists();
        addButton.setImageResource(R.drawable.ic_add);
        addButton.setEnabled(true); // Force enable just in case
        addButton.setVisibility(View.VISIBLE); // Force show just in case
        deleteButton.setVisibility(View.INVISIBLE);
    }

    private void loadEntry(int index) {

        // Puts the tapped entry into the editor. refreshChannelLists removed its own outputs, so
        // rank through rank+value are added back. For example, rank 40 with value 1 restores 40
        // and 41, so the output spinner can show the entry's current output.
        channelAdapter.setSelectedPosition(index);

        deleteButton.setVisibility(View.VISIBLE);

        for (int i = 0; i <= ((RankedItem)selectedChannels.get(index)).value; i++) {
            outChoices.add((((RankedItem)selectedChannels.get(index)).rank+i));
        }
        Collections.sort(outChoices);
        outSpinnerAdapter.notifyDataSetChanged();

        // Points both spinners at the entry's group and rank, and remembers them as the last used
        // channels.
        int it = ((RankedItem)selectedChannels.get(index)).group;
        int idx = inSpinnerAdapter.getPosition(it);
        inSpinner.setTag(idx);
        inSpinner.setSelection(idx);
        lastInChannel = it;

        it = ((RankedItem)selectedChannels.get(index)).rank;
        idx = outSpinnerAdapter.getPosition(it);
        outSpinner.setTag(idx);
        outSpinner.setSelection(idx);
        lastOutChannel = it;

        // The arrow icon shows that the add button now updates the selected entry.
        addButton.setImageResource(R.drawable.ic_action_arrow_right);
    }

    private void deselectEntry(int index) {
        channelAdapter.setSelectedPosition(-1); // Only one selectable at a time
        // Rebuilding removes again the channels that loadEntry added back for the entry.
        refreshChannelLists();
        deleteButton.setVisibility(View.INVISIBLE);
        addButton.setImageResource(R.drawable.ic_add);
    }

    public static DeviceChannelDialog newInstance(int entrada) {
        DeviceChannelDialog fragment = new DeviceChannelDialog();
        Bundle args = new Bundle();
        args.putInt("entrada", entrada);
        fragment.setArguments(args);
        return fragment;
    }

    private void refreshChannelLists() {

        // Rebuilds both lists from scratch. inChoices holds the high band then the low band,
        // unsorted. outChoices starts with highBandMin to 94 and 100 to 158. It then loses every
        // output occupied by any input's entries, each entry covering rank through rank+value.
        inChoices.clear();
        outChoices.clear();

        for (int i = highBandMin; i <= highBandMax; i++) {
            inChoices.add(i);
        }
        for (int i = lowBandMin; i <= lowBandMax; i++) {
            inChoices.add(i);
        }

        for (int i = highBandMin; i <= 94; i++) {
            outChoices.add(i);
        }
        for (int i = 100; i <= 158; i++) {
            outChoices.add(i);
        }
        for (Iterator it = otherChannels.iterator(); it.hasNext();) {
            RankedItem other = (RankedItem)it.next();
            for ( int i = 0; i <= other.value; i++ ) {
                // indexOf boxes the int and finds its position, and remove(int) then drops that
                // index. Passing the channel number itself to remove would drop by position
                // instead.
                int pos = outChoices.indexOf(other.rank+i);
                if (pos >= 0) {
                    outChoices.remove(pos);
                }
            }
        }
        // This input's own entries are removed too; loadEntry adds the selected entry's outputs
        // back.
        for (Iterator it = selectedChannels.iterator(); it.hasNext();) {
            RankedItem current = (RankedItem)it.next();
            for (int i = 0; i <= current.value; i++) {
                int pos = outChoices.indexOf(current.rank + i);
                if (pos >= 0) {
                    outChoices.remove(pos);
                }
            }
        }

        // Sorts after the ranges and removals so the spinner lists outputs in ascending order.
        Collections.sort(outChoices);

        inSpinnerAdapter.notifyDataSetChanged();
        outSpinnerAdapter.notifyDataSetChanged();

        if (outChoices.size() > 0) {
            int idx = 0;

            // First free output channel above the last one used, else the first of the list
            for (; idx < outChoices.size(); idx++) {
                if (outChoices.get(idx) >= highBandMin) {
                    if (outChoices.get(idx) > lastOutChannel) {
                        break;
                    }
                }
            }
            // Example: with free outputs 21, 22, 25, 26 and lastOutChannel 22, the search stops at
            // 25. With lastOutChannel 26 no value is larger, so idx wraps to 0 and 21 is
            // suggested.
            if (idx >= outChoices.size()) idx = 0;
            outSpinner.setTag(idx);
            outSpinner.setSelection(idx);
            // The input spinner is set to the same number as the suggested output, looked up by
            // value in inChoices.
            int idxIn = inSpinnerAdapter.getPosition(outChoices.get(idx));
            inSpinner.setTag(idxIn);
            inSpinner.setSelection(idxIn);
        }

        addButton.setEnabled(true);
    }

    private void saveChannels() {

        // Indexes outside 0 to 3 save nothing. The slot list is replaced in place by the working
        // entries in sorted order, and rebuildSlots runs after that.
        if (inputIndex < 0 || inputIndex > 3) return;
        settings.slotLists[inputIndex].clear();
        settings.slotLists[inputIndex].addAll(selectedChannels);
        Collections.sort(settings.slotLists[inputIndex]);
        settings.rebuildSlots();
    }

    private void addOrUpdateChannel() {

        // With no free output channel, nothing can be placed.
        if (outChoices.size() == 0) return;

        // Update mode: the selected entry is overwritten with both spinner values. value is reset
        // to 0, so an entry that spanned several outputs now occupies only rank.
        if (selectedIndex != -1) {
            RankedItem currentChannel = (RankedItem) selectedChannels.get(selectedIndex);
            currentChannel.group = (Integer) inSpinner.getSelectedItem();
            currentChannel.rank = (Integer) outSpinner.getSelectedItem();
            currentChannel.value = 0;

            if (selectedIndex != -1) {
                selectedView.setSelected(false);
                selectedIndex = -1;
            }

            // Re-sorts because the new rank can move the entry.
            Collections.sort(selectedChannels);
            channelAdapter.notifyDataSetChanged();
            channelAdapter.setSelectedPosition(-1);

            lastInChannel = currentChannel.group;
            lastOutChannel = currentChannel.rank;

        } else if (selectedChannels.size() + otherChannels.size() < ProductCatalog.getKeyLength(tvSystem)) {

            RankedItem add = new RankedItem();
            add.group = (Integer) inSpinner.getSelectedItem();
            add.rank = (Integer) outSpinner.getSelectedItem();
            add.value = 0;

            selectedChannels.add(add);
            Collections.sort(selectedChannels);
            channelAdapter.notifyDataSetChanged();
            channelAdapter.setSelectedPosition(-1);
            // Finds the new entry after sorting so the list can scroll to it.
            int idx =  selectedChannels.indexOf(add);
            if (idx >= 0) channelList.smoothScrollToPosition(idx);

            lastInChannel = add.group;
            lastOutChannel = add.rank;
        } else if (selectedChannels.size() + otherChannels.size() == ProductCatalog.getKeyLength(tvSystem)) {
            AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(getActivity());
            confirmDialogBuilder.setTitle(R.string.dlg_channels_max_channels_title);
            confirmDialogBuilder.setMessage(R.string.dlg_channels_max_channels_message_individual);
            confirmDialogBuilder.setPositiveButton(R.string.button_ok, null);
            AlertDialog confirmDialog = confirmDialogBuilder.create();
            confirmDialog.show();
        }

        // Rebuilds in every case, so the used output leaves the list and the next free one is
        // suggested.
        refreshChannelLists();

        addButton.setImageResource(R.drawable.ic_add);
        deleteButton.setVisibility(View.INVISIBLE);
    }

    private void clearAll() {
        // Empties only the working list; settings keep their entries until OK.
        selectedChannels.clear();
        channelAdapter.setSelectedPosition(-1);
        channelAdapter.notifyDataSetChanged();
        channelAdapter.setSelectedPosition(-1);
        refreshChannelLists();

        addButton.setImageResource(R.drawable.ic_add); // Reset add icon
        addButton.setEnabled(true); // Force enable
        addButton.setVisibility(View.VISIBLE); // Force show
        deleteButton.setVisibility(View.INVISIBLE); // Force hide

        // Resetting this makes the next add press create a new entry rather than update one.
        selectedIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            return;
        }

        getResources().getDimensionPixelSize(R.dimen.dialog_uhf_width);
        getResources().getDimensionPixelSize(R.dimen.dialog_uhf_height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Index stored by newInstance; the arrays below are indexed by it directly.
        inputIndex = getArguments().getInt("entrada");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_channels_catv, null);
        activity = (MainActivity)getActivity();
        settings = activity.getConfig();
        tvSystem = activity.reference;

        // This input's variant bit selects which band limits apply.
        int variante = settings.getVariantBit(inputIndex); // Control variant

        lowBandMin = ProductCatalog.getLimitA(tvSystem, variante);
        lowBandMax = ProductCatalog.getTimeout(tvSystem, variante);
        highBandMin = ProductCatalog.getCodeLength(tvSystem, variante);
        highBandMax = ProductCatalog.getLimitB(tvSystem, variante);

        inChoices = new ArrayList<Integer>();
        outChoices = new ArrayList<Integer>();
        inChoices.clear();
        outChoices.clear();

        // The title shows the input one-based.
        title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (inputIndex + 1);

        selectedChannels = new ArrayList();
        otherChannels = new ArrayList();
        ArrayList chList = settings.slotLists[inputIndex];
        if ( chList != null) {
            // The working list is a new list filled with each entry's clone(). Adding and removing
            // entries therefore changes only this list until OK.
            for ( Iterator it = chList.iterator(); it.hasNext(); ) {
                try {
                    selectedChannels.add(((RankedItem) it.next()).clone());
                } catch( CloneNotSupportedException e ) {
                }
            }
        }
        // Entries of the other three inputs are added as they are. They are never changed here and
        // only block output channels.
        for ( int idx = 0; idx < 4; idx++ ) {
            if ( idx != inputIndex ) {
                otherChannels.addAll( settings.slotLists[idx] );
            }
        }

        Collections.sort(selectedChannels);
        Collections.sort(otherChannels);

        // Suggestions start after the last entry of the sorted list. With no entries both values
        // are 0, so the first free output is suggested.
        if (selectedChannels.size() > 0) {
            lastInChannel = ((RankedItem)selectedChannels.get(selectedChannels.size()-1)).group;
            lastOutChannel = ((RankedItem)selectedChannels.get(selectedChannels.size()-1)).rank;
        } else {
            lastInChannel = 0;
            lastOutChannel = 0;
        }
        selectedIndex = -1;

        channelList = (ListView) view.findViewById(R.id.dlg_channels_list);
        // Add channels to ListView
        channelAdapter = new ChannelAdapter(activity, selectedChannels, true);
        channelList.setAdapter(channelAdapter);
        channelList.setTextFilterEnabled(true);
        // A tap toggles selection. If any row is already selected, the tap only deselects it, even
        // on a different row; otherwise the tapped row is loaded for editing. Notifying the
        // adapter redraws the highlight.
        channelList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int idx, long l) {
                if (selectedIndex != -1) { // Previous entry selected
                    selectedView.setSelected(false);
                    deselectEntry(selectedIndex);
                    selectedIndex = -1;
                } else { // No previous entry selected
                    view.setSelected(true);
                    loadEntry(idx);
                    selectedIndex = idx;
                    selectedView = view;
                }
                channelAdapter.notifyDataSetChanged();
            }
        });
        channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int idx, long l) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });

        inSpinner = (Spinner) view.findViewById(R.id.dlg_channels_spinner_ch_in);
        inSpinnerAdapter =
                new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_dropdown_item, inChoices);
        inSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inSpinner.setAdapter(inSpinnerAdapter);
        // Spinner changes trigger nothing; the add button reads both selections when pressed.
        inSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        outSpinner = (Spinner) view.findViewById(R.id.dlg_channels_spinner_ch_out);
        outSpinnerAdapter =
                new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_dropdown_item, outChoices);
        outSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        outSpinner.setAdapter(outSpinnerAdapter);
        outSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        addButton = (ImageView) view.findViewById(R.id.dlg_channels_add_filter);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOrUpdateChannel();
            }
        });
        addButton.setEnabled(true);
        addButton.setVisibility(View.VISIBLE);

        deleteButton = (ImageView) view.findViewById(R.id.dlg_channels_delete_filter);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
        deleteButton.setEnabled(true);
        deleteButton.setVisibility(View.INVISIBLE);

        TextView tv = new TextView(getActivity().getApplicationContext());
        tv.setText(title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setPadding(5, 5, 5, 5);
        tv.setBackgroundResource(R.drawable.title_background);

        builder.setView(view);
        builder.setCustomTitle(tv);
        // The builder gets null listeners and the real handlers are attached in onShow, because
        // the buttons exist only once the dialog is shown. Handlers attached directly to a button
        // do not close the dialog, so delete-all can open its confirmation over this one.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_eliminar_todo, null);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteAll();
                    }
                });

                // OK saves before notifying, so the target fragment sees the new lists under
                // request code 0 with the "entrada" extra. It then closes the dialog itself.
                Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                posButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveChannels();
                        Intent intent = new Intent();
                        intent.putExtra("entrada", inputIndex);

                        getTargetFragment().onActivityResult(
                                0,
                                Activity.RESULT_OK,
                                intent);

                        dialog.dismiss();
                    }
                });

                Button negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Cancel only closes the dialog; the working list is dropped with the fragment.
                negButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // Fills the spinners and picks a suggestion before the dialog is returned.
        refreshChannelLists();

        return dialog;
    }
}
