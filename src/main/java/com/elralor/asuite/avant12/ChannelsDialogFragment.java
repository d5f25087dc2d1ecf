/*
 * Edits the channel entries of one input (index 0 to 3) of the configuration held by MainActivity,
 * in a dialog with three modes: a grid of channel cells, a list edited through input and output
 * spinners, and a DAB mode. onCreateDialog copies the input's entries into selectedChannels,
 * gathers the other inputs' entries into otherInputChannels as blocked channels, builds the views
 * and then picks the mode with selectLayoutForCurrent. Most edits change selectedChannels, re-sort
 * it and then call refreshOutputLists or refreshChannelButtons, which rebuild the spinner choices
 * and cell backgrounds from the two lists. OK runs confirmSelection and then saveAndDismiss, which
 * writes the list back into the store's group and reports the input index to the target fragment
 * with request code 3. Cancel dismisses without writing anything.
 */
package com.elralor.asuite.avant12;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import widget.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Must be created through newInstance, because onCreateDialog reads the "entrada" argument, and it
 * must be hosted by MainActivity, because onCreateDialog casts the activity to it.
 */
public class ChannelsDialogFragment extends DialogFragment {

    // Channel layout A
    int currentChannel;
    /**
     * Cell labels for the standard band: 5 to 12, then 21 to 48, which is 36 cells. The remaining
     * cells of the 40-cell grid are left blank.
     */
    private static final int[] channelsLayoutA = {5,6,7,8,9,10,11,12,
            21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,
            41,42,43,44,45,46,47,48};

    // Channel layout B (wide band)
    private static final int[] channelsLayoutB = {2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 30, 31, 32, 33,
            34, 35, 36};
    /**
     * Either channelsLayoutA or channelsLayoutB. The position of a channel in this array is also
     * the index of its cell in channelButtons.
     */
    int[] channelGrid;

    // Table cells where each channel is displayed
    TextView channelButtons[] = new TextView[40];

    /**
     * Taken from mainActivity.referenceId; every DeviceUtils lookup of range, capacity and band
     * width is keyed on it.
     */
    private int bandType;
    /**
     * Configuration whose groups[inputIndex] is replaced on save; groups of the other inputs are
     * only read, except in the DAB confirmation.
     */
    private DeviceConfig channelStore;
    /**
     * Drawable used to mark this input's cells. The colour default is kept only if inputIndex
     * falls outside 0 to 3.
     */
    int selectedBackground = R.color.white;
    /**
     * Holds the same objects as the store's group, not copies. saveToStore only compares it with
     * selectedChannels to detect a change.
     */
    private ArrayList originalChannels;
    /**
     * Working copies of this input's entries. It is also the list behind channelAdapter, so it
     * must be modified in place.
     */
    private ArrayList selectedChannels;
    private LinearLayout basicLayout;
    private LinearLayout advancedLayout;
    private ListView channelList;
    private ChannelListAdapter channelAdapter;
    /**
     * inputChoices and outputChoices are the lists behind the two spinner adapters, cleared and
     * refilled in place by refreshOutputLists.
     */
    private ArrayList inputChoices;
    private ArrayList outputChoices;
    private Spinner inputSpinner;
    private Spinner outputSpinner;
    /**
     * Last input and output used. refreshOutputLists preselects the first free output above
     * lastOutputChannel.
     */
    private byte lastInputChannel, lastOutputChannel;
    private ArrayAdapter inputAdapter;
    private ArrayAdapter outputAdapter;
    private ImageView addButton;
    private ImageView deleteButton;
    /**
     * Index of the list row being edited, or -1 when the spinners create a new entry rather than
     * overwrite one.
     */
    private int selectedPosition;
    View selectedView;
    private TextView errorText;
    private RadioButton vuhfRadio;
    /**
     * When either flag is true, onOutputSpinnerChanged shows the error text and disables the add
     * button.
     */
    private boolean overlapping;
    private boolean filterActive;
    private RadioButton vuhfProcRadio;
    /**
     * Entries of the other three inputs. The channels they cover cannot be chosen here and are
     * drawn as not selectable.
     */
    private ArrayList otherInputChannels;
    /**
     * Grid placement counters: 8 cells per row across the five row layouts.
     */
    int columnIndex = 0;
    int rowIndex = 0;
    private LinearLayout dabLayout;
    private RadioButton dabRadio;
    private final String[] inputNamesNoDab = {"V+UHF", "V+UHF proc."};
    private final String[] inputNames = {"V+UHF", "V+UHF proc.", "DAB"};
    /**
     * Zero-based input from the "entrada" argument; the title shows it plus one.
     */
    private int inputIndex;
    /**
     * Range bounds from DeviceUtils for bandType, used to build the spinner choices.
     */
    private byte lowerStart, lowerEnd, upperEnd, firstChannel, lastChannel;
    private int screenWidth, screenHeight;
    /**
     * Kept because the OK, Cancel and clear-all handlers dismiss it themselves.
     */
    private AlertDialog channelDialog;

    // Adds a new filter, or updates the one being edited, from the input/output spinners
    private void addFilter() {
        // Without a free output there is nothing to assign, so the click is ignored.
        if (outputChoices.size() == 0)
            return;
        // Edit mode: overwrite the entry loaded by loadChannel instead of adding one.
        if (selectedPosition != -1) {
            SwitchSetting cs = (SwitchSetting) selectedChannels.get(selectedPosition);
            cs.lnbType = (byte) inputSpinner.getSelectedItem();
            cs.position = (byte) outputSpinner.getSelectedItem();
            // Band 0 makes the entry cover a single channel, since entries span position to
            // position+band.
            cs.band = 0;
            if (selectedPosition != -1) {
                selectedView.setSelected(false);
                selectedPosition = -1;
            }
            // New values can change the entry's sort order, so the list is sorted again before the
            // adapter refreshes.
            Collections.sort(this.selectedChannels);
            channelAdapter.notifyDataSetChanged();
            channelAdapter.setSelectedPosition(-1);
            // Remember the values so the next refreshOutputLists preselects the channel after this
            // one.
            lastInputChannel = cs.lnbType;
            lastOutputChannel = cs.position;
        } else if (selectedChannels.size() + otherInputChannels.size() < DeviceUtils.channelCapacity(bandType)) {
            SwitchSetting cs = new SwitchSetting();
            cs.lnbType = (byte) inputSpinner.getSelectedItem();
            cs.position = (byte) outputSpinner.getSelectedItem();
            // These fields match the entries that a grid click creates: polarity holds the input
            // index, band is 0 and toneMode is 3.
            cs.polarity = (byte) inputIndex;
            cs.toneMode = 3;
            cs.band = 0;
            selectedChannels.add(cs);
            Collections.sort(this.selectedChannels);
            channelAdapter.notifyDataSetChanged();
            channelAdapter.setSelectedPosition(-1);
            refreshChannelButtons();
            // Look up the entry after sorting to scroll to its new row; indexOf compares with
            // equals, so an equal entry earlier in the list would be found first.
            int index = this.selectedChannels.indexOf(cs);
            if (index >= 0)
                channelList.smoothScrollToPosition(index);
            lastInputChannel = cs.lnbType;
            lastOutputChannel = cs.position;
        } else if (selectedChannels.size() + otherInputChannels.size() == DeviceUtils.channelCapacity(bandType)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.dlg_channels_max_channels_title);
            dialogBuilder.setMessage(R.string.dlg_channels_max_channels_message);
            dialogBuilder.setPositiveButton(R.string.button_ok, null);
            AlertDialog d = dialogBuilder.create();
            d.show();
        }
        // Takes the new or changed channels out of the output choices and leaves edit mode's arrow
        // icon and delete button.
        refreshOutputLists();
        addButton.setImageResource(R.drawable.ic_add);
        deleteButton.setVisibility(View.INVISIBLE);
    }

    // Confirms the selection; in DAB mode the V/UHF channels of the other inputs are removed
    private void confirmSelection() {
        // DAB mode replaces this input's whole list with a single entry. First it checks the other
        // groups in the store for channels inside the V/UHF range.
        if (dabRadio.isChecked()) {
            boolean otherInputs = false;
            for (int i = 0; i < 4; i++) {
                if (i != inputIndex && hasRangeChannels(i))
                    otherInputs = true;
            }
            if (otherInputs) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.dlg_vhf_channels_deleted_title);
                dialogBuilder.setMessage(R.string.dlg_vhf_channels_deleted_msg);
                dialogBuilder.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // After confirmation, the in-range entries of every other input are
                        // removed from the store directly, not from otherInputChannels.
                        for (int i = 0; i < 4; i++)
                            if (i != inputIndex)
                                removeGroupEntries(i);
                        // The DAB marker is an entry on channel 1 with band 0 and toneMode 5.
                        // selectLayoutForCurrent and onCreateDialog recognise DAB mode by channel
                        // 1.
                        selectedChannels.clear();
                        selectedChannels.add(new SwitchSetting((byte) 1, (byte) 1, (byte) inputIndex, (byte) 0, (byte) 5));
                        saveAndDismiss();

                    }
                });
                // Cancel only closes this warning; the channel dialog stays open because its OK
                // button does not auto-dismiss.
                dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                    }
                });
                AlertDialog d = dialogBuilder.create();
                d.show();
            } else {
                selectedChannels.clear();
                selectedChannels.add(new SwitchSetting((byte) 1, (byte) 1, (byte) inputIndex, (byte) 0, (byte) 5));
                saveAndDismiss();
            }
        } else {
            saveAndDismiss();
        }
    }

    /**
     * getTargetFragment must be set by the caller. Request code 3 and the "entrada" extra tell it
     * which input changed.
     */
    private void saveAndDismiss() {
        saveToStore();
        Intent intent = new Intent();
        intent.putExtra("entrada", inputIndex);
        getTargetFragment().onActivityResult(3, Activity.RESULT_OK, intent);
        // The dialog's buttons have their own click listeners, set in onShow, so closing must be
        // done here.
        channelDialog.dismiss();
    }

    // Removes all channels and resets the editor
    private void clearChannels() {
        // Empties the working list only; the store is untouched until OK is pressed.
        selectedChannels.clear();
        channelAdapter.setSelectedPosition(-1);
        channelAdapter.notifyDataSetChanged();
        channelAdapter.setSelectedPosition(-1);
        refreshOutputLists();
        addButton.setImageResource(R.drawable.ic_add);
        addButton.setEnabled(true);
        addButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        // Leaves edit mode so the next add creates a new entry.
        selectedPosition = -1;
        refreshChannelButtons();
    }

    /**
     * Asks before clearing; only OK runs clearChannels.
     */
    private void confirmClearAll() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.button_eliminar);
        dialogBuilder.setMessage(R.string.pregunta_eliminar);
        dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                clearChannels();
            }
        });
        dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
            }
        });
        AlertDialog d = dialogBuilder.create();
        d.show();
    }

    // Deletes the selected filter
    private void deleteFilter() {
        // Leaves edit mode before removing, so later adds are not treated as overwrites of a
        // removed row.
        if (selectedPosition != -1) {
            selectedView.setSelected(false);
            selectedPosition = -1;
        }
        // The row to delete comes from the adapter's selection, which loadChannel set.
        if (channelAdapter.getSelectedPosition() != -1) {
            int s = channelAdapter.getSelectedPosition();
            selectedChannels.remove(s);
            channelAdapter.setSelectedPosition(s);
            channelAdapter.notifyDataSetChanged();
            channelAdapter.setSelectedPosition(-1);
        }
        // Gives the removed entry's channels back to the output choices.
        refreshOutputLists();
        addButton.setImageResource(R.drawable.ic_add);
        addButton.setEnabled(true);
        addButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
    }

    // Loads channel for editing
    private void loadChannel(int position) {
        // Enters edit mode for one row; the caller records selectedPosition and selectedView.
        channelAdapter.setSelectedPosition(position);
        deleteButton.setVisibility(View.VISIBLE);
        // refreshOutputLists removed this entry's own span from the outputs, so the span is added
        // back to let the current output stay selectable. For example, position 30 with band 1
        // adds 30 and 31.
        for (int i = 0; i <= ((SwitchSetting) selectedChannels.get(position)).band; i++) {
            byte nextFilterIn = (byte) (((SwitchSetting) selectedChannels.get(position)).position + i);
            outputChoices.add(nextFilterIn);
        }
        Collections.sort(outputChoices);
        outputAdapter.notifyDataSetChanged();
        byte in = ((SwitchSetting) selectedChannels.get(position)).lnbType;
        // getPosition matches by equals on the boxed Byte. Storing the same position in the tag
        // makes the spinner callback triggered by setSelection return early.
        int pos = inputAdapter.getPosition(in);
        inputSpinner.setTag((int) pos);
        inputSpinner.setSelection(pos);
        lastInputChannel = in;
        in = ((SwitchSetting) selectedChannels.get(position)).position;
        pos = outputAdapter.getPosition(in);
        outputSpinner.setTag((int) pos);
        outputSpinner.setSelection(pos);
        lastOutputChannel = in;
        // The arrow icon shows that the add button now writes the spinners into the loaded entry.
        addButton.setImageResource(R.drawable.ic_action_arrow_right);
        errorText.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves edit mode and rebuilds the choices, which again excludes the entry's own span.
     */
    private void unloadChannel(int position) {
        channelAdapter.setSelectedPosition(-1);
        refreshOutputLists();
        deleteButton.setVisibility(View.INVISIBLE);
        addButton.setImageResource(R.drawable.ic_add);
    }

    // Checks if any filter has different input and output channels
    private boolean hasMismatch(ArrayList selectedChannels) {
        // Returns true at the first entry whose output differs from its input; only processed
        // entries have such a mismatch.
        for (SwitchSetting cs : (ArrayList<SwitchSetting>)selectedChannels)
            if (cs.lnbType != cs.position)
                return true;
        return false;
    }

    /**
     * Reads the store's group directly, so it sees saved entries, not edits in progress. The range
     * check is inclusive at both ends.
     */
    private boolean hasRangeChannels(int groupIndex) {
        for (Iterator<SwitchSetting> it = channelStore.groups[groupIndex].iterator(); it.hasNext(); ) {
            SwitchSetting cs = it.next();
            if (cs.position >= DeviceUtils.firstChannel(bandType) && cs.position <= DeviceUtils.lastChannel(bandType))
                return true;
        }
        return false;
    }

    // Checks if there are overlapping filters
    private boolean overlapsAny(int startChannel, int count) {
        // The candidate spans startChannel to startChannel+count inclusive. For example, start 30
        // with count 0 overlaps an entry at 29 with band 1, since 29 to 30 contains 30.
        for (SwitchSetting cs : (ArrayList<SwitchSetting>) otherInputChannels) {
            for (int i = 0; i <= count; i++) {
                int frequency = startChannel + i;
                if (cs.position <= frequency && frequency <= cs.position + cs.band) {
                    return true;
                }
            }
        }
        // The row being edited is skipped so that an entry does not collide with its own old span.
        for (int i = 0; i < selectedChannels.size(); i++) {
            if (selectedPosition != -1 && i == selectedPosition)
                continue;
            for (int j = 0; j <= count; j++) {
                int frequency = startChannel + j;
                if (((SwitchSetting) selectedChannels.get(i)).position <= frequency
                        && frequency <= ((SwitchSetting) selectedChannels.get(i)).position + ((SwitchSetting) selectedChannels.get(i)).band) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An entry matches if ch lies anywhere in its outputChannel..position+width span, not
     * only at its start. The sum is cast back to byte to compare in the same type as ch.
     */
    private boolean containsChannel(ArrayList channelList, byte ch) {
        // A negative band would skip an entry completely, because the inner loop would not run.
        for (SwitchSetting cs : (ArrayList<SwitchSetting>) channelList) {
            for (byte j = 0; j <= cs.band; j++) {
                if ((byte) (cs.position + j) == ch)
                    return true;
            }
        }
        return false;
    }

    /**
     * Same span test as containsChannel, but returns the index of the first matching entry, or -1,
     * so callers can remove by channel.
     */
    private int indexOfChannel(ArrayList channelList, byte ch) {
        for (int i = 0; i < channelList.size(); i++) {
            SwitchSetting cs = (SwitchSetting) channelList.get(i);
            for (byte j = 0; j <= cs.band; j++) {
                if ((byte) (cs.position + j) == ch)
                    return i;
            }
        }
        return -1;
    }

    // Creates the fragment and sets the input index as its argument
    public static ChannelsDialogFragment newInstance(int inputIndex) {
        // The argument survives fragment re-creation and is read back in onCreateDialog.
        ChannelsDialogFragment frag = new ChannelsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("entrada", inputIndex);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Mode 0 is the grid, 1 is the spinner list and 2 is DAB. Modes 0 and 1 remove the channel-1
     * DAB marker if it is present.
     */
    private void showLayout(int i) {
        if (i == 0) {
            basicLayout.setVisibility(View.VISIBLE);
            advancedLayout.setVisibility(View.GONE);
            dabLayout.setVisibility(View.GONE);
            int j = indexOfChannel(selectedChannels, (byte) 1);
            if (j >= 0)
                selectedChannels.remove(j);
            // The grid can only show unprocessed entries, so outputs are forced back to their
            // inputs. An entry with input 30 and output 35 becomes 30 to 30.
            alignOutputToInput(selectedChannels);
            refreshChannelButtons();
        } else if (i == 1) {
            basicLayout.setVisibility(View.GONE);
            advancedLayout.setVisibility(View.VISIBLE);
            dabLayout.setVisibility(View.GONE);
            int j = indexOfChannel(selectedChannels, (byte) 1);
            if (j >= 0)
                selectedChannels.remove(j);
            refreshOutputLists();
            channelAdapter.notifyDataSetChanged();
        } else if (i == 2) {
            basicLayout.setVisibility(View.GONE);
            advancedLayout.setVisibility(View.GONE);
            // Switching to DAB keeps the current list; the marker entry is only created when OK is
            // pressed.
            dabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Changes the entries in place; it does not merge entries that end up on the same channel.
     */
    private void alignOutputToInput(ArrayList selectedChannels) {
        for (SwitchSetting cs : (ArrayList<SwitchSetting>) selectedChannels) {
            if (cs.lnbType != cs.position) {
                cs.position = cs.lnbType;
            }
        }
    }

    /**
     * Iterator.remove is used so entries can be deleted while the group is being walked without a
     * ConcurrentModificationException.
     */
    private void removeGroupEntries(int groupIndex) {
        for (Iterator<SwitchSetting> it = channelStore.groups[groupIndex].iterator(); it.hasNext(); ) {
            SwitchSetting cs = it.next();
            if (cs.position >= DeviceUtils.firstChannel(bandType) && cs.position <= DeviceUtils.lastChannel(bandType))
                it.remove();
        }
    }

    private void onInputSpinnerChanged() {
        byte input;
        int pos;

        // Programmatic selections store their position in the tag first, so the callback they
        // trigger returns here.
        if (inputSpinner.getTag() != null && (int) inputSpinner.getTag() == inputSpinner.getSelectedItemPosition())
            return;

        input = (byte) inputSpinner.getSelectedItem();
        // Only in add mode, the output follows the chosen input when that channel is still free;
        // getPosition gives -1 when it is not.
        if (selectedPosition == -1) {
            pos = outputAdapter.getPosition(input);
            if (pos >= 0) {
                outputSpinner.setTag((int) pos);
                outputSpinner.setSelection(pos);
            }
        }
    }

    private void onOutputSpinnerChanged() {
        // Returns early for programmatic selections, the same way as the input spinner.
        if (outputSpinner.getTag() != null && (int) outputSpinner.getTag() == outputSpinner.getSelectedItemPosition())
            return;

        byte ch = (byte) outputSpinner.getSelectedItem();
        // A count of 0 tests just the single chosen output channel.
        overlapping = overlapsAny(ch, 0);
        if (filterActive || overlapping) {
            errorText.setVisibility(View.VISIBLE);
            addButton.setEnabled(false);
        } else {
            errorText.setVisibility(View.INVISIBLE);
            addButton.setEnabled(true);
        }
    }

    private void refreshOutputLists() {
        byte nextFilterIn = 0;

        // Rebuild input and output lists
        inputChoices.clear();
        outputChoices.clear();
        // Both lists start with the main range firstChannel to lastChannel.
        for (byte ch = firstChannel; ch <= lastChannel; ch++) {
            outputChoices.add(ch);
            inputChoices.add(ch);
        }
        // Inputs also get lowerStart to lowerEnd, and outputs get lowerStart to upperEnd, so some
        // outputs are offered that have no matching input.
        for (byte ch = lowerStart; ch <= lowerEnd; ch++)
            inputChoices.add(ch);
        for (byte ch = lowerStart; ch <= upperEnd; ch++)
            outputChoices.add(ch);

        // Removes by index after indexOf so that List.remove(int) is used on the boxed Byte list.
        // Only the first equal element is removed each time.
        for (SwitchSetting cs : (ArrayList<SwitchSetting>) otherInputChannels) {
            for (byte j = 0; j <= cs.band; j++) {
                nextFilterIn = (byte) (cs.position + j);
                int index = outputChoices.indexOf(nextFilterIn);
                if (index >= 0)
                    outputChoices.remove(index);
            }
        }

        // This input's own spans are taken out as well, so an output can hold only one entry.
        for (SwitchSetting cs : (ArrayList<SwitchSetting>) selectedChannels) {
            for (byte j = 0; j <= cs.band; j++) {
                nextFilterIn = (byte) (cs.position + j);
                int index = outputChoices.indexOf(nextFilterIn);
                if (index >= 0)
                    outputChoices.remove(index);
            }
        }
        // The lower range was appended after the main range, so the list is sorted to keep the
        // spinner ordered.
        Collections.sort(outputChoices);
        inputAdapter.notifyDataSetChanged();
        outputAdapter.notifyDataSetChanged();
        int index = -1;
        if (outputChoices.size() > 0) {
            // Finds the first choice that is at least firstChannel and above lastOutputChannel.
            // For example, with choices 21, 22, 25, lastOutputChannel 22 and firstChannel 21,
            // index 2 (channel 25) is picked.
            for (index = 0; index < outputChoices.size(); ) {
                if ((byte) outputChoices.get(index) < firstChannel || (byte) outputChoices.get(index) <= lastOutputChannel) {
                    index++;
                    continue;
                }
                nextFilterIn = (byte) outputChoices.get(index);
                break;
            }
            // No free channel above the last output one: fall back to the first entry
            if (index >= outputChoices.size())
                index = 0;
            // The tag is set before setSelection so that onOutputSpinnerChanged ignores the
            // resulting callback.
            outputSpinner.setTag((int) index);
            outputSpinner.setSelection(index);
            // The input spinner is moved to the same channel number when it is offered as an
            // input; otherwise it falls back to the first input.
            int inspos = inputAdapter.getPosition((byte) outputChoices.get(index));
            if (inspos < 0)
                inspos = 0;
            inputSpinner.setTag((int) inspos);
            inputSpinner.setSelection(inspos);
            nextFilterIn = (byte) inputChoices.get(inspos);
        }
        // Every choice left is free, so any earlier error is cleared.
        errorText.setVisibility(View.INVISIBLE);
        addButton.setEnabled(true);
    }

    private void refreshChannelButtons() {
        byte nextChannel;
        // First pass: every one of the 40 cells is reset, and cells covered by other inputs are
        // marked not selectable. Blank cells carry tag 0.
        for (int i = 0; i < 40; i++) {
            nextChannel = (byte) channelButtons[i].getTag();
            if (containsChannel(otherInputChannels, nextChannel)) {
                channelButtons[i].setBackgroundResource(R.drawable.ch_not_selectable);
            } else {
                channelButtons[i].setBackgroundColor(0);
            }
        }
        // Second pass: this input's cells are painted, skipping outputs below firstChannel, such
        // as the channel-1 DAB marker.
        for (int i = 0; i < selectedChannels.size(); i++) {
            SwitchSetting cs = (SwitchSetting) selectedChannels.get(i);
            if (cs.position < DeviceUtils.firstChannel(bandType))
                continue;
            int k;
            // The position of the entry in channelGrid gives its cell, because cells were created
            // in that order.
            for (k = 0; k < channelGrid.length; k++) {
                if (cs.position == channelGrid[k])
                    break;
            }
            channelButtons[k].setBackgroundResource(selectedBackground);
        }
    }

    private void saveToStore() {
        // Both lists are sorted so that ArrayList.equals, which compares element by element in
        // order, detects only real changes.
        Collections.sort(selectedChannels);
        Collections.sort(originalChannels);
        if (!originalChannels.equals(selectedChannels)) {
            // On change, count moves from 2 to 4, from 1 to 3, and from any other value to 5.
            if (channelStore.count == 2)
                channelStore.count = 4;
            else if (channelStore.count == 1)
                channelStore.count = 3;
            else
                channelStore.count = 5;
        }
        // Only indexes 0 to 3 are written back, replacing the group's contents with the sorted
        // working list.
        if (inputIndex >= 0 && inputIndex <= 3) {
            channelStore.groups[inputIndex].clear();
            channelStore.groups[inputIndex].addAll(selectedChannels);
            Collections.sort(channelStore.groups[inputIndex]);
            channelStore.rebuildGroups();
        }
    }

    /**
     * Any processed entry selects the spinner mode; otherwise a channel-1 entry selects DAB, and
     * otherwise the grid is shown.
     */
    private void selectLayoutForCurrent() {
        // Identify layout for the current channel list
        if (hasMismatch(selectedChannels)) {
            vuhfProcRadio.setChecked(true);
            showLayout(1);
        } else {
            if (containsChannel(selectedChannels, (byte) 1)) {
                dabRadio.setChecked(true);
                showLayout(2);
            } else {
                vuhfRadio.setChecked(true);
                showLayout(0);
            }
        }
        // Runs after the mode is chosen because showLayout may have removed or realigned entries.
        refreshChannelButtons();
        refreshOutputLists();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Width fits 12 channel cells
        if (getDialog() == null)
            return;
        int w = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width);
        int h = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);
        // Sets the width to twelve cell widths and keeps the window's current height.
        getDialog().getWindow().setLayout(12 * w, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int i;

        // getArguments is only non-null when the fragment was made by newInstance.
        inputIndex = getArguments().getInt("entrada");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_channels_avant12, null);
        // Requires the host activity to be MainActivity; the store, band type and screen size are
        // read from it.
        MainActivity mainActivity = (MainActivity) getActivity();
        channelStore = mainActivity.getCurrentConfig();
        bandType = mainActivity.referenceId;
        screenWidth = mainActivity.screenSize.x;
        screenHeight = mainActivity.screenSize.y;
        firstChannel = DeviceUtils.firstChannel(bandType);
        lowerStart = DeviceUtils.lowerStart(bandType);
        lowerEnd = DeviceUtils.lowerEnd(bandType);
        upperEnd = DeviceUtils.upperEnd(bandType);
        lastChannel = DeviceUtils.lastChannel(bandType);

        String title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (inputIndex + 1);

        selectedChannels = new ArrayList();
        originalChannels = new ArrayList();
        otherInputChannels = new ArrayList();

        // Copy this input's channels for editing
        ArrayList src = channelStore.groups[inputIndex];
        // Working entries are new copies, so edits do not touch the store before OK.
        // originalChannels keeps the store's own objects for the change test.
        if (src != null) {
            for (Iterator<SwitchSetting> it = src.iterator(); it.hasNext(); ) {
                SwitchSetting s = it.next();
                selectedChannels.add(new SwitchSetting(s.lnbType, s.position, s.polarity, s.band, s.toneMode));
            }
            originalChannels.addAll(src);
        }

        // Gathers the entries of the other three inputs.
        for (i = 0; i < 4; i++) {
            if (i == inputIndex)
                continue;
            // If another input is in DAB mode, synthetic entries for every range channel are
            // added, marked with that input's index, so the whole range is blocked here.
            if (containsChannel(channelStore.groups[i], (byte) 1)) {
                for (currentChannel = DeviceUtils.firstChannel(bandType); currentChannel <= DeviceUtils.lastChannel(bandType); currentChannel++) {
                    otherInputChannels.add(new SwitchSetting((byte) currentChannel, (byte) currentChannel, (byte) i, (byte) 0, (byte) 3));
                }
            }
            otherInputChannels.addAll(channelStore.groups[i]);
        }
        // All three lists are sorted so the first comparison in saveToStore and the list rows
        // start in order.
        Collections.sort(selectedChannels);
        Collections.sort(originalChannels);
        Collections.sort(otherInputChannels);

        vuhfRadio = (RadioButton) layout.findViewById(R.id.rb_channels_vuhf);
        // Leaving the spinner mode would lose processed entries, so it asks first. Continue clears
        // everything; Cancel re-checks the processed radio.
        vuhfRadio.setOnClickListener(new RadioButton.OnClickListener() {
            public void onClick(View view) {
                if (hasMismatch(selectedChannels)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setTitle(R.string.dlg_processed_channels_deleted_title);
                    dialogBuilder.setMessage(R.string.dlg_processed_channels_deleted_msg);
                    dialogBuilder.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            clearChannels();
                            showLayout(0);
                        }
                    });
                    dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            vuhfProcRadio.setChecked(true);
                        }
                    });
                    AlertDialog d = dialogBuilder.create();
                    d.show();
                } else {
                    showLayout(0);
                }
            }
        });
        vuhfProcRadio = (RadioButton) layout.findViewById(R.id.rb_channels_vuhf_proc);
        vuhfProcRadio.setOnClickListener(new RadioButton.OnClickListener() {
            public void onClick(View view) {
                showLayout(1);
            }
        });
        dabRadio = (RadioButton) layout.findViewById(R.id.rb_channels_dab);
        // DAB mode is offered only for the fourth input (index 3); for the others the radio is
        // hidden.
        if (inputIndex == 3) {
            dabRadio.setOnClickListener(new RadioButton.OnClickListener() {
                public void onClick(View view) {
                    showLayout(2);
                }
            });
        } else {
            dabRadio.setVisibility(View.INVISIBLE);
        }
        basicLayout = (LinearLayout) layout.findViewById(R.id.dlg_channels_layout_basic);
        advancedLayout = (LinearLayout) layout.findViewById(R.id.dlg_channels_layout_advanced);
        dabLayout = (LinearLayout) layout.findViewById(R.id.dlg_channels_layout_dab);

        inputChoices = new ArrayList();
        outputChoices = new ArrayList();

        // Autofill with last channel configs
        inputChoices.clear();
        outputChoices.clear();
        // The last entry of the sorted list seeds the spinner preselection; an empty list starts
        // at 0.
        if (selectedChannels.size() > 0) {
            lastInputChannel = (byte) ((SwitchSetting) selectedChannels.get(selectedChannels.size() - 1)).lnbType;
            lastOutputChannel = (byte) ((SwitchSetting) selectedChannels.get(selectedChannels.size() - 1)).position;
        } else {
            lastInputChannel = 0;
            lastOutputChannel = 0;
        }

        // Each input has its own cell colour; any other index keeps the white default.
        switch (inputIndex) {
            case 0:
                selectedBackground = R.drawable.ch_selected_orange;
                break;
            case 1:
                selectedBackground = R.drawable.ch_selected_blue;
                break;
            case 2:
                selectedBackground = R.drawable.ch_selected_green;
                break;
            case 3:
                selectedBackground = R.drawable.ch_selected_red;
                break;
        }

        // Create the channel buttons
        LinearLayout[] layouts = {
                (LinearLayout) layout.findViewById(R.id.layout_fila0),
                (LinearLayout) layout.findViewById(R.id.layout_fila1),
                (LinearLayout) layout.findViewById(R.id.layout_fila2),
                (LinearLayout) layout.findViewById(R.id.layout_fila3),
                (LinearLayout) layout.findViewById(R.id.layout_fila4)
        };
        int w = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_width);
        int h = getResources().getDimensionPixelSize(R.dimen.dialog_channels_ch_height);
        // Weight 1 spreads the cells evenly across each row.
        LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(w, h, 1);
        cellLayoutParams.gravity = Gravity.CENTER;

        // The spinner and DAB layouts share one params object set to five cell heights, matching
        // the five grid rows.
        LinearLayout.LayoutParams cparam = (LinearLayout.LayoutParams) advancedLayout.getLayoutParams();
        cparam.height = h * 5;
        advancedLayout.setLayoutParams(cparam);
        dabLayout.setLayoutParams(cparam);

        // The band type decides which label set fills the grid.
        if (DeviceUtils.isWideBand(bandType))
            channelGrid = channelsLayoutB;
        else
            channelGrid = channelsLayoutA;

        rowIndex = 0;
        columnIndex = 0;
        // Cell i goes to row i/8 and column i%8; for example, cell 17 goes to row 2, column 1.
        for (i = 0; i < 40; i++) {
            channelButtons[i] = new TextView(layout.getContext());
            channelButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            channelButtons[i].setGravity(Gravity.CENTER);
            channelButtons[i].setLayoutParams(cellLayoutParams);
            // Cells past the end of channelGrid get no label, a tag of 0 and no click listener.
            if (i < channelGrid.length) {
                currentChannel = channelGrid[i];
                channelButtons[i].setText(String.valueOf(currentChannel));
                channelButtons[i].setTag((byte) currentChannel);
                channelButtons[i].setOnClickListener(channelClickListener);
                // Cells covered by other inputs are disabled at creation, so channelClickListener
                // never sees them.
                if (containsChannel(otherInputChannels, (byte) currentChannel)) {
                    channelButtons[i].setEnabled(false);
                    channelButtons[i].setBackgroundResource(R.drawable.ch_not_selectable);
                }
            } else {
                channelButtons[i].setText(" ");
                channelButtons[i].setTag((byte) 0);
            }
            layouts[rowIndex].addView(channelButtons[i]);
            columnIndex++;
            if (columnIndex == 8) {
                rowIndex++;
                columnIndex = 0;
            }
        }
        // The dialog opens in add mode with no row selected.
        selectedPosition = -1;

        channelList = (ListView) layout.findViewById(R.id.dlg_channels_list);
        channelAdapter = new ChannelListAdapter(mainActivity, selectedChannels, true);
        channelList.setAdapter(channelAdapter);
        channelList.setTextFilterEnabled(true);
        channelList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
                // Clicking any row while one is loaded only leaves edit mode; a second click is
                // needed to load another row.
                if (selectedPosition != -1) {
                    selectedView.setSelected(false);
                    unloadChannel(selectedPosition);
                    selectedPosition = -1;
                } else {
                    v.setSelected(true);
                    loadChannel(pos);
                    selectedPosition = pos;
                    selectedView = v;
                }
                channelAdapter.notifyDataSetChanged();
            }
        });
        channelList.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView arg0, View arg1, int pos, long id) {
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // Spinner para seleccionar canal de entrada
        inputSpinner = (Spinner) layout.findViewById(R.id.dlg_channels_spinner_ch_in);
        // Both adapters wrap the shared choice lists, so refreshOutputLists only needs to call
        // notifyDataSetChanged.
        inputAdapter = new ArrayAdapter(mainActivity, android.R.layout.simple_spinner_dropdown_item, inputChoices);
        inputAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputSpinner.setAdapter(inputAdapter);
        inputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onInputSpinnerChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        outputSpinner = (Spinner) layout.findViewById(R.id.dlg_channels_spinner_ch_out);
        outputAdapter = new ArrayAdapter(mainActivity, android.R.layout.simple_spinner_dropdown_item, outputChoices);
        outputAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        outputSpinner.setAdapter(outputAdapter);
        outputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onOutputSpinnerChanged();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A single button both adds and applies edits; addFilter uses selectedPosition to tell
        // which.
        addButton = (ImageView) layout.findViewById(R.id.dlg_channels_add_filter);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                addFilter();
            }
        });
        addButton.setEnabled(true);
        addButton.setVisibility(View.VISIBLE);
        deleteButton = (ImageView) layout.findViewById(R.id.dlg_channels_delete_filter);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                deleteFilter();
            }
        });
        deleteButton.setEnabled(true);
        deleteButton.setVisibility(View.INVISIBLE);
        // Both error flags start false; onOutputSpinnerChanged recomputes overlapping on each user
        // change.
        filterActive = false;
        overlapping = false;
        errorText = (TextView)layout.findViewById(R.id.dlg_channels_text_error);
        errorText.setVisibility(View.INVISIBLE);

        // A custom title view replaces the plain dialog title.
        TextView titleTextView = new TextView(getActivity().getApplicationContext());
        titleTextView.setText(title);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTextView.setPadding(5, 5, 5, 5);
        titleTextView.setBackgroundResource(R.drawable.title_background);

        builder.setView(layout);
        builder.setCustomTitle(titleTextView);

        // The buttons are created without listeners here and get their handlers in onShow, because
        // getButton only returns them once the dialog is shown. This also stops them from
        // dismissing the dialog on their own.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_eliminar_todo, null);

        channelDialog = builder.create();
        channelDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button btn1 = channelDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmClearAll();
                    }
                });

                Button btn2 = channelDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmSelection();
                    }
                });
                Button btn3 = channelDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btn3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes without saving; the store is left unchanged.
                        channelDialog.dismiss();
                    }
                });
            }
        });

        // Runs last, because it uses the radios, layouts, adapters and spinners bound above.
        selectLayoutForCurrent();
        return channelDialog;
    }

    /**
     * Toggles a grid cell: a free channel becomes an entry with output equal to input; a selected
     * channel removes the entry that covers it.
     */
    View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag was stored as a Byte, so the unboxing cast matches it.
            byte chan = (byte) view.getTag();
            if (!containsChannel(selectedChannels, chan)) {
                int size = selectedChannels.size() + otherInputChannels.size();
                // The grid checks against maxChannels and blocks only at exact equality, while
                // addFilter uses channelCapacity.
                if (size == DeviceUtils.maxChannels(bandType)) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setTitle(R.string.dlg_channels_max_channels_title);
                    dialogBuilder.setMessage(R.string.avant6_dlg_channels_max_channels_message);
                    dialogBuilder.setPositiveButton(R.string.button_ok, null);
                    AlertDialog d = dialogBuilder.create();
                    d.show();
                } else {
                    view.setBackgroundResource(selectedBackground);
                    // Created in the same shape as addFilter's new entries: band 0, polarity set
                    // to the input index and toneMode 3.
                    selectedChannels.add(new SwitchSetting(chan, chan, (byte) inputIndex, (byte) 0, (byte) 3));
                }
            } else {
                // Clears the cell and removes the first entry whose span covers the channel.
                view.setBackgroundColor(0);
                int index = indexOfChannel(selectedChannels, chan);
                if (index >= 0)
                    selectedChannels.remove(index);
            }
            // Keeps the list sorted, refreshes the rows and rebuilds the spinner choices so they
            // match the grid.
            Collections.sort(selectedChannels);
            channelAdapter.notifyDataSetChanged();
            refreshOutputLists();

        }
    };

}
