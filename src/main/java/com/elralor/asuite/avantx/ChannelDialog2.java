/*
 * Provides a dialog fragment for editing one of four lists of channel ranges held in the shared
 * config. Each range maps an input start channel (group) to an output start channel (rank), and
 * value counts the extra channels after each start. The dialog edits clones of the chosen list's
 * items and reads the other lists only to keep output channels from colliding. Four spinners pick
 * input start, input end, output start and a single derived output end. Their selection handlers
 * rebuild the spinners that depend on them, and refreshSpinners resets all four to the next free
 * output channel after every list change. Tapping a row enters edit mode (selectedPosition), so
 * the add button then updates that row instead of appending. OK writes the working list back into
 * the config and reports the list index to the target fragment.
 */
package com.elralor.asuite.avantx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elralor.asuite.R;

import app.config.ProductCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ChannelDialog2 extends androidx.fragment.app.DialogFragment {
    private AlertDialog dialog;
    private ChannelAdapter channelAdapter;
    private ListView channelList;
    /**
     * Working list of clones for the list being edited. It is kept sorted and is the list the
     * ChannelAdapter displays, so every change must be followed by notifyDataSetChanged.
     */
    private ArrayList selectedRanges;
    /**
     * Items from every other list of the config. They are only read, to keep their output channels
     * unavailable and to detect overlaps.
     */
    private ArrayList otherRanges;
    /**
     * Backing lists of the four spinners. The channel lists hold Byte values, and the end lists
     * hold Strings whose entry "" means a span of zero.
     */
    private ArrayList inChannelValues;
    private ArrayList inEndValues;
    private ArrayList outChannelValues;
    private ArrayList outEndValues;
    private ArrayAdapter inChannelAdapter;
    private ArrayAdapter inEndAdapter;
    private ArrayAdapter outChannelAdapter;
    private ArrayAdapter outEndAdapter;
    private String title;
    private ImageView addButton;
    private ImageView deleteButton;
    private TextView errorText;
    private Spinner inChannelSpinner;
    private Spinner inEndSpinner;
    private Spinner outChannelSpinner;
    private Spinner outEndSpinner;
    /**
     * Row index in edit mode, or -1 when a new range is being composed; addOrUpdateRange and
     * overlapsExisting both branch on it.
     */
    private int selectedPosition;
    /**
     * Row view marked selected on tap, so that it can be unmarked when edit mode ends.
     */
    View selectedView;
    /**
     * Index of the edited list in rangeStore.slotLists, taken from the "entrada" argument.
     */
    private int channelSetIndex;
    private ConfigData rangeStore;
    private MainActivity activity;
    /**
     * Bounds of two channel bands, lowBandMin..lowBandMax and highBandMin..highBandMax, read from
     * ProductCatalog for this region and list variant; the spinners offer only channels inside
     * them.
     */
    private byte lowBandMin;
    private byte highBandMin;
    private byte highBandMax;
    private byte lowBandMax;
    /**
     * Validation results of the last end or output change; either one shows errorText and disables
     * the add button.
     */
    private boolean endOutOfRange;
    private boolean overlapsExisting;
    /**
     * Start channels of the last added or edited range; refreshSpinners proposes the first free
     * output channel above lastOutChannel.
     */
    private byte lastOutChannel;
    private byte lastInChannel;
    /**
     * Region value copied from the activity; it selects the Americas rules in clampEnd and
     * buildEndValues and the maximum range count.
     */
    private int regionCode;

    /**
     * Reads the spinners into a range: it updates the selected row in edit mode, otherwise appends
     * a new row while the total count is below the catalog limit. The output end spinner is never
     * read, because the output end always follows from rank plus value.
     */
    private void addOrUpdateRange() {
        // With no free output channel, the output spinner has no item to read.
        if (this.outChannelValues.size() == 0) {
            return;
        }
        int i = this.selectedPosition;
        if (i != -1) {
            RankedItem range = (RankedItem) this.selectedRanges.get(i);
            range.group = ((Byte) this.inChannelSpinner.getSelectedItem()).byteValue();
            range.rank = ((Byte) this.outChannelSpinner.getSelectedItem()).byteValue();
            String endText = (String) this.inEndSpinner.getSelectedItem();
            if (endText == "") {
                range.value = (byte) 0;
            } else {
                // The stored span is the chosen end minus the start, e.g. input start 10 with end
                // "12" gives value 2, which also makes the output cover rank..rank+2.
                range.value = (byte) (Byte.valueOf(endText).byteValue() - range.group);
            }
            if (this.selectedPosition != -1) {
                this.selectedView.setSelected(false);
                this.selectedPosition = -1;
            }
            // Start channels may have changed, so the list is sorted again before the adapter
            // redraws it.
            Collections.sort(this.selectedRanges);
            this.channelAdapter.notifyDataSetChanged();
            this.channelAdapter.setSelectedPosition(-1);
            this.lastInChannel = (byte) range.group;
            this.lastOutChannel = (byte) range.rank;
        } else if (this.selectedRanges.size() + this.otherRanges.size() < ProductCatalog.getKeyLength(this.regionCode)) {
            RankedItem newRange = new RankedItem();
            newRange.group = ((Byte) this.inChannelSpinner.getSelectedItem()).byteValue();
            newRange.rank = ((Byte) this.outChannelSpinner.getSelectedItem()).byteValue();
            String endText = (String) this.inEndSpinner.getSelectedItem();
            if (endText == "") {
                newRange.value = (byte) 0;
            } else {
                newRange.value = (byte) (Byte.valueOf(endText).byteValue() - newRange.group);
            }
            this.selectedRanges.add(newRange);
            Collections.sort(this.selectedRanges);
            this.channelAdapter.notifyDataSetChanged();
            this.channelAdapter.setSelectedPosition(-1);
            // After sorting, the new row may sit anywhere, so its index is looked up before
            // scrolling to it.
            int indexOf = this.selectedRanges.indexOf(newRange);
            if (indexOf >= 0) {
                this.channelList.smoothScrollToPosition(indexOf);
            }
            this.lastInChannel = (byte) newRange.group;
            this.lastOutChannel = (byte) newRange.rank;
        } else if (this.selectedRanges.size() + this.otherRanges.size() == ProductCatalog.getKeyLength(this.regionCode)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dlg_channels_max_channels_title);
            builder.setMessage(R.string.dlg_channels_max_channels_message);
            builder.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener) null);
            builder.create().show();
        }
        // Always resets the spinners and leaves edit mode visually, which also removes the
        // just-used output channels from the choices.
        refreshSpinners();
        this.addButton.setImageResource(R.drawable.ic_add);
        this.deleteButton.setVisibility(4);
    }

    /**
     * Empties only the working list; the config keeps its contents until OK triggers saveRanges.
     */
    private void clearAllRanges() {
        this.selectedRanges.clear();
        this.channelAdapter.setSelectedPosition(-1);
        this.channelAdapter.notifyDataSetChanged();
        this.channelAdapter.setSelectedPosition(-1);
        refreshSpinners();
        this.addButton.setImageResource(R.drawable.ic_add);
        this.addButton.setEnabled(true);
        this.addButton.setVisibility(View.VISIBLE);
        this.deleteButton.setVisibility(4);
        this.selectedPosition = -1;
    }

    /**
     * Asks before clearing; only the positive answer calls clearAllRanges.
     */
    private void confirmClearAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.button_eliminar);
        builder.setMessage(R.string.pregunta_eliminar);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ChannelDialog2.this.clearAllRanges();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }

    /**
     * Deletes the row the adapter reports as selected, after leaving edit mode, and then restores
     * the controls for adding.
     */
    private void deleteSelectedRange() {
        if (this.selectedPosition != -1) {
            this.selectedView.setSelected(false);
            this.selectedPosition = -1;
        }
        if (this.channelAdapter.getSelectedPosition() != -1) {
            int selectedPosition = this.channelAdapter.getSelectedPosition();
            this.selectedRanges.remove(selectedPosition);
            this.channelAdapter.setSelectedPosition(selectedPosition);
            this.channelAdapter.notifyDataSetChanged();
            this.channelAdapter.setSelectedPosition(-1);
        }
        refreshSpinners();
        this.addButton.setImageResource(R.drawable.ic_add);
        this.addButton.setEnabled(true);
        this.addButton.setVisibility(View.VISIBLE);
        this.deleteButton.setVisibility(4);
    }

    /**
     * Loads row i into the spinners for editing and switches the add button to its update icon.
     */
    private void selectRange(int i) {
        this.channelAdapter.setSelectedPosition(i);
        this.deleteButton.setVisibility(View.VISIBLE);
        // The channels of the edited range become selectable again as output channels.
        byte b = (byte) ((RankedItem) this.selectedRanges.get(i)).value;
        // Adds rank..rank+value back, e.g. rank 20 with value 2 adds 20, 21 and 22, because
        // refreshSpinners removed every channel of this row from the choices.
        for (byte b2 = 0; b2 <= b; b2 = (byte) (b2 + 1)) {
            this.outChannelValues.add(Byte.valueOf((byte) (((RankedItem) this.selectedRanges.get(i)).rank + b2)));
        }
        Collections.sort(this.outChannelValues);
        this.outChannelAdapter.notifyDataSetChanged();
        byte b3 = (byte) ((RankedItem) this.selectedRanges.get(i)).group;
        int position = this.inChannelAdapter.getPosition(b3);
        // The tag is set to the new position before setSelection, so onInChannelChanged sees a
        // matching tag and skips its rebuild, which would reset the end spinners loaded here.
        this.inChannelSpinner.setTag(Integer.valueOf(position));
        this.inChannelSpinner.setSelection(position);
        this.lastInChannel = b3;
        byte byteValue = ((Byte) this.inChannelValues.get(position)).byteValue();
        this.inEndValues.clear();
        this.inEndValues.add("");
        this.inEndValues.addAll(buildEndValues(byteValue));
        this.inEndAdapter.notifyDataSetChanged();
        // Looks up the stored end, e.g. group 10 with value 2 finds "12". With value 0 the text
        // "10" is absent, because the end list starts after the start channel, so position 0 ("")
        // is chosen.
        String valueOf = String.valueOf((byte) (((RankedItem) this.selectedRanges.get(i)).group + ((RankedItem) this.selectedRanges.get(i)).value));
        int position2 = this.inEndAdapter.getPosition(valueOf);
        if (position2 >= 0) {
            this.inEndSpinner.setTag(Integer.valueOf(position2));
            this.inEndSpinner.setSelection(position2);
        } else {
            this.inEndSpinner.setTag(0);
            this.inEndSpinner.setSelection(0);
        }
        byte b4 = (byte) ((RankedItem) this.selectedRanges.get(i)).rank;
        int position3 = this.outChannelAdapter.getPosition(b4);
        this.outChannelSpinner.setTag(Integer.valueOf(position3));
        this.outChannelSpinner.setSelection(position3);
        this.lastOutChannel = b4;
        this.outEndValues.clear();
        byte b5 = (byte) ((RankedItem) this.selectedRanges.get(i)).value;
        // The output end list holds just one entry: "" for a zero span, otherwise rank plus value.
        if (b5 == 0) {
            this.outEndValues.add("");
        } else {
            String endText = String.valueOf((byte) (((RankedItem) this.selectedRanges.get(i)).rank + b5));
            this.outEndValues.add(endText);
        }
        this.outEndAdapter.notifyDataSetChanged();
        this.outEndSpinner.setTag(0);
        this.outEndSpinner.setSelection(0);
        this.addButton.setImageResource(R.drawable.ic_action_arrow_right);
        this.errorText.setVisibility(4);
    }

    /**
     * Leaves edit mode; refreshSpinners drops again the channels that selectRange had added back
     * for the row.
     */
    private void cancelSelection(int i) {
        this.channelAdapter.setSelectedPosition(-1);
        refreshSpinners();
        this.deleteButton.setVisibility(4);
        this.addButton.setImageResource(R.drawable.ic_add);
    }

    // Limits the end of an output range to the band that contains its start channel.
    private byte clampEnd(byte b, byte b2) {
        // b is the output start, b2 the span, and i the end being limited.
        int i = b2 + b;
        // The first fixed limit at or above the start caps the end. E.g. start 5 with span 3 gives
        // 8; 5 is not <= 4, but 5 <= 6 and 8 > 6, so the result is 6.
        if (ProductCatalog.isAmericasModel(this.regionCode)) {
            if (b <= 4 && i > 4) {
                i = 4;
            }
            if (b <= 6 && i > 6) {
                i = 6;
            }
            if (b <= 13 && i > 13) {
                i = 13;
            }
            if (i > 51) {
                i = 51;
            }
        } else {
            // Caps the end at the top of the high band, then pulls an end that falls between the
            // two bands back to the top of the low band.
            byte b3 = this.highBandMax;
            if (i > b3) {
                i = b3;
            }
            byte b4 = this.lowBandMax;
            if (i > b4 && i < this.highBandMin) {
                i = b4;
            }
        }
        return (byte) i;
    }

    /**
     * Returns up to three end channels after start i, as Strings for the input end spinner; the
     * caller puts "" in front of them.
     */
    private ArrayList buildEndValues(int i) {
        ArrayList arrayList = new ArrayList();
        if (ProductCatalog.isAmericasModel(this.regionCode)) {
            int end = i;
            // Stops as soon as an end reaches a fixed limit. E.g. start 3 yields only "4", start 4
            // yields nothing, and start 7 yields "8", "9" and "10".
            for (byte b = 1; b < 4 && end != 4 && end != 6 && end != 13 && end != 51; b = (byte) (b + 1)) {
                end++;
                arrayList.add(String.valueOf(end));
            }
        } else {
            // Tries i+1 to i+3 and keeps only channels inside one of the two bands, so ends in the
            // gap or past the high band are skipped.
            int i3 = (byte) (i + 1);
            for (byte b2 = 1; b2 < 4; b2 = (byte) (b2 + 1)) {
                if ((i3 >= this.lowBandMin && i3 <= this.lowBandMax) || (i3 >= this.highBandMin && i3 <= this.highBandMax)) {
                    arrayList.add(String.valueOf((byte) i3));
                }
                i3++;
            }
        }
        return arrayList;
    }

    /**
     * Returns true when any output channel from i to i + span falls inside a range of another list
     * or inside another range of this list. The range being edited is skipped so it cannot
     * conflict with itself.
     */
    private boolean overlapsExisting(int i, int span) {
        Iterator it = this.otherRanges.iterator();
        while (it.hasNext()) {
            RankedItem range = (RankedItem) it.next();
            // Each candidate channel i..i+span is tested against the inclusive range
            // rank..rank+value.
            for (int i3 = 0; i3 <= span; i3++) {
                int i4 = i + i3;
                int i5 = range.rank;
                if (i5 <= i4 && i4 <= range.value + i5) {
                    return true;
                }
            }
        }
        for (int i6 = 0; i6 < this.selectedRanges.size(); i6++) {
            int i7 = this.selectedPosition;
            if (i7 == -1 || i6 != i7) {
                for (int i8 = 0; i8 <= span; i8++) {
                    int i9 = i + i8;
                    if (((RankedItem) this.selectedRanges.get(i6)).rank <= i9 && i9 <= ((RankedItem) this.selectedRanges.get(i6)).rank + ((RankedItem) this.selectedRanges.get(i6)).value) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The list index travels in the arguments Bundle under "entrada", which onCreateDialog reads
     * back.
     */
    public static ChannelDialog2 newInstance(int i) {
        ChannelDialog2 channelDialog2 = new ChannelDialog2();
        Bundle bundle = new Bundle();
        bundle.putInt("entrada", i);
        channelDialog2.setArguments(bundle);
        return channelDialog2;
    }

    /**
     * Reacts to a new input start. The tag holds the last position handled, so selections made by
     * code that already set the tag are ignored.
     */
    private void onInChannelChanged() {
        if (this.inChannelSpinner.getTag() == null || ((Integer) this.inChannelSpinner.getTag()).intValue() != this.inChannelSpinner.getSelectedItemPosition()) {
            this.inChannelSpinner.setTag(Integer.valueOf(this.inChannelSpinner.getSelectedItemPosition()));
            byte byteValue = ((Byte) this.inChannelSpinner.getSelectedItem()).byteValue();
            this.inEndValues.clear();
            this.inEndValues.add("");
            // The end choices depend on the start, so they are rebuilt and reset to "" (span 0).
            this.inEndValues.addAll(buildEndValues((int) byteValue));
            this.inEndAdapter.notifyDataSetChanged();
            this.inEndSpinner.setTag(0);
            this.inEndSpinner.setSelection(0);
            // Only when adding does the output start follow the input start, and only if that
            // channel is still free.
            if (this.selectedPosition == -1) {
                int position = this.outChannelAdapter.getPosition(Byte.valueOf(byteValue));
                if (position >= 0) {
                    this.outChannelSpinner.setTag(Integer.valueOf(position));
                    this.outChannelSpinner.setSelection(position);
                }
            }
            // A zero span means no output end, so the output end resets to "".
            this.outEndValues.clear();
            this.outEndValues.add("");
            this.outEndAdapter.notifyDataSetChanged();
            this.outEndSpinner.setTag(0);
            this.outEndSpinner.setSelection(0);
        }
    }

    /**
     * Recomputes the span from the chosen input end, derives the output end from it, and validates
     * the result.
     */
    private void onInEndChanged() {
        int i;
        if (this.inEndSpinner.getTag() == null || ((Integer) this.inEndSpinner.getTag()).intValue() != this.inEndSpinner.getSelectedItemPosition()) {
            this.inEndSpinner.setTag(Integer.valueOf(this.inEndSpinner.getSelectedItemPosition()));
            byte byteValue = ((Byte) this.inChannelSpinner.getSelectedItem()).byteValue();
            String str = (String) this.inEndSpinner.getSelectedItem();
            if (str == "") {
                i = 0;
            } else {
                i = (byte) (Byte.valueOf(str).byteValue() - byteValue);
            }
            // Returns before validating when no output channel is free, since the output spinner
            // then has no item to read.
            if (this.outChannelValues.size() <= 0) {
                return;
            }
            this.outEndValues.clear();
            if (i == 0) {
                this.endOutOfRange = false;
                this.outEndValues.add("");
            } else {
                byte outStart = ((Byte) this.outChannelSpinner.getSelectedItem()).byteValue();
                byte clampEnd = clampEnd(outStart, (byte) i);
                // A clamped end that differs from start plus span flags an error, e.g. in the
                // Americas, output start 5 with span 3 clamps to 6, which is not 8.
                if (clampEnd != outStart + i) {
                    this.endOutOfRange = true;
                } else {
                    this.endOutOfRange = false;
                }
                this.outEndValues.add(String.valueOf(clampEnd));
            }
            this.outEndAdapter.notifyDataSetChanged();
            this.outEndSpinner.setTag(0);
            this.outEndSpinner.setSelection(0);
            // Validates the whole output range rank..rank+span against the ranges of every list.
            this.overlapsExisting = overlapsExisting(((Byte) this.outChannelSpinner.getSelectedItem()).byteValue(), i);
            if (this.endOutOfRange || this.overlapsExisting) {
                this.errorText.setVisibility(View.VISIBLE);
                this.addButton.setEnabled(false);
                return;
            }
            this.errorText.setVisibility(4);
            this.addButton.setEnabled(true);
        }
    }

    /**
     * Does the same span, output end and validation work as onInEndChanged, here after a new
     * output start.
     */
    private void onOutChannelChanged() {
        int i;
        if (this.outChannelSpinner.getTag() == null || ((Integer) this.outChannelSpinner.getTag()).intValue() != this.outChannelSpinner.getSelectedItemPosition()) {
            this.outChannelSpinner.setTag(Integer.valueOf(this.outChannelSpinner.getSelectedItemPosition()));
            byte byteValue = ((Byte) this.inChannelSpinner.getSelectedItem()).byteValue();
            String str = (String) this.inEndSpinner.getSelectedItem();
            if (str == "") {
                i = 0;
            } else {
                i = (byte) (Byte.valueOf(str).byteValue() - byteValue);
            }
            this.outEndValues.clear();
            if (i == 0) {
                this.endOutOfRange = false;
                this.outEndValues.add("");
            } else {
                byte outStart = ((Byte) this.outChannelSpinner.getSelectedItem()).byteValue();
                byte clampEnd = clampEnd(outStart, (byte) i);
                if (clampEnd != outStart + i) {
                    this.endOutOfRange = true;
                } else {
                    this.endOutOfRange = false;
                }
                this.outEndValues.add(String.valueOf(clampEnd));
            }
            this.outEndAdapter.notifyDataSetChanged();
            this.outEndSpinner.setTag(0);
            this.outEndSpinner.setSelection(0);
            this.overlapsExisting = overlapsExisting(((Byte) this.outChannelSpinner.getSelectedItem()).byteValue(), i);
            if (this.endOutOfRange || this.overlapsExisting) {
                this.errorText.setVisibility(View.VISIBLE);
                this.addButton.setEnabled(false);
                return;
            }
            this.errorText.setVisibility(4);
            this.addButton.setEnabled(true);
        }
    }

    /**
     * Rebuilds all four spinner lists from the band bounds and the used channels, then selects a
     * proposed range with span 0.
     */
    private void refreshSpinners() {
        byte b;
        this.inChannelValues.clear();
        this.inEndValues.clear();
        this.outChannelValues.clear();
        this.outEndValues.clear();
        // Both bands fill both channel lists; only the output list then loses the channels already
        // in use.
        for (byte b2 = this.lowBandMin; b2 <= this.lowBandMax; b2 = (byte) (b2 + 1)) {
            this.outChannelValues.add(Byte.valueOf(b2));
            this.inChannelValues.add(Byte.valueOf(b2));
        }
        for (byte b3 = this.highBandMin; b3 <= this.highBandMax; b3 = (byte) (b3 + 1)) {
            this.outChannelValues.add(Byte.valueOf(b3));
            this.inChannelValues.add(Byte.valueOf(b3));
        }
        // Output channels already used by any range are not offered again.
        Iterator it = this.otherRanges.iterator();
        while (it.hasNext()) {
            RankedItem range = (RankedItem) it.next();
            for (byte b4 = 0; b4 <= range.value; b4 = (byte) (b4 + 1)) {
                int indexOf = this.outChannelValues.indexOf(Byte.valueOf((byte) (range.rank + b4)));
                if (indexOf >= 0) {
                    this.outChannelValues.remove(indexOf);
                }
            }
        }
        // The working list is excluded too, including the row being edited; selectRange adds that
        // row's channels back.
        Iterator it2 = this.selectedRanges.iterator();
        while (it2.hasNext()) {
            RankedItem range = (RankedItem) it2.next();
            for (byte b5 = 0; b5 <= range.value; b5 = (byte) (b5 + 1)) {
                int index = this.outChannelValues.indexOf(Byte.valueOf((byte) (range.rank + b5)));
                if (index >= 0) {
                    this.outChannelValues.remove(index);
                }
            }
        }
        Collections.sort(this.outChannelValues);
        this.inChannelAdapter.notifyDataSetChanged();
        this.outChannelAdapter.notifyDataSetChanged();
        // Proposes the first free output channel above lastOutChannel, e.g. free channels 10, 11
        // and 15 with lastOutChannel 11 give 15; if none is higher, the first free channel is
        // used.
        if (this.outChannelValues.size() > 0) {
            int i = 0;
            while (true) {
                if (i >= this.outChannelValues.size()) {
                    i = -1;
                    break;
                } else {
                    if (((Byte) this.outChannelValues.get(i)).byteValue() >= this.lowBandMin && ((Byte) this.outChannelValues.get(i)).byteValue() > this.lastOutChannel) {
                        b = ((Byte) this.outChannelValues.get(i)).byteValue();
                        break;
                    }
                    i++;
                }
            }
            if (i < 0) {
                i = 0;
            }
            this.outChannelSpinner.setTag(Integer.valueOf(i));
            this.outChannelSpinner.setSelection(i);
            byte byteValue = ((Byte) this.outChannelValues.get(i)).byteValue();
            this.outEndValues.add("");
            this.outEndAdapter.notifyDataSetChanged();
            this.outEndSpinner.setTag(0);
            this.outEndSpinner.setSelection(0);
            // The input start is set to the same channel as the output start. Both lists come from
            // the same bands, so the channel is present in the input list.
            int position = this.inChannelAdapter.getPosition((Byte) this.outChannelValues.get(i));
            this.inChannelSpinner.setTag(Integer.valueOf(position));
            this.inChannelSpinner.setSelection(position);
            byte inStart = ((Byte) this.inChannelValues.get(position)).byteValue();
            this.inEndValues.add("");
            this.inEndValues.addAll(buildEndValues(inStart));
            this.inEndAdapter.notifyDataSetChanged();
            this.inEndSpinner.setTag(0);
            this.inEndSpinner.setSelection(0);
        } else {
            this.outEndValues.add("");
            this.outEndAdapter.notifyDataSetChanged();
            this.outEndSpinner.setTag(0);
            this.outEndSpinner.setSelection(0);
            this.inEndValues.add("");
            this.inEndAdapter.notifyDataSetChanged();
            this.inEndSpinner.setTag(0);
            this.inEndSpinner.setSelection(0);
        }
        this.errorText.setVisibility(4);
        this.addButton.setEnabled(true);
    }

    /**
     * Writes back only for a list index from 0 to 3. It replaces that list's contents with the
     * working list, sorts it, and then calls rebuildSlots on the config.
     */
    private void saveRanges() {
        int i = this.channelSetIndex;
        if (i < 0 || i > 3) {
            return;
        }
        this.rangeStore.slotLists[i].clear();
        this.rangeStore.slotLists[this.channelSetIndex].addAll(this.selectedRanges);
        Collections.sort(this.rangeStore.slotLists[this.channelSetIndex]);
        this.rangeStore.rebuildSlots();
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

    /**
     * Builds the dialog. It loads the config, band bounds and lists, wires every view, and fills
     * the spinners once before returning.
     */
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        this.channelSetIndex = getArguments().getInt("entrada");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialog_channels, null);
        this.activity = (MainActivity) getActivity();
        ConfigData configData = this.activity.getConfig();
        this.rangeStore = configData;
        this.regionCode = this.activity.reference;
        // The band bounds depend on the region and on a per-list variant bit, so different lists
        // can offer different channels.
        int variantBit = configData.getVariantBit(this.channelSetIndex);
        this.lowBandMin = ProductCatalog.getCodeLength(this.regionCode, variantBit);
        this.highBandMin = ProductCatalog.getLimitA(this.regionCode, variantBit);
        this.highBandMax = ProductCatalog.getTimeout(this.regionCode, variantBit);
        this.lowBandMax = ProductCatalog.getLimitB(this.regionCode, variantBit);
        this.inChannelValues = new ArrayList();
        this.inEndValues = new ArrayList();
        this.outChannelValues = new ArrayList();
        this.outEndValues = new ArrayList();
        this.inChannelValues.clear();
        this.inEndValues.clear();
        this.outChannelValues.clear();
        this.outEndValues.clear();
        // The title shows the list index plus one.
        this.title = getString(R.string.text_channels) + "  " + getString(R.string.title_vhf_uhf) + " " + (this.channelSetIndex + 1);
        this.selectedRanges = new ArrayList();
        this.otherRanges = new ArrayList();
        // Only a non-null stored list is copied; the working list holds clones of its items.
        ArrayList arrayList = this.rangeStore.slotLists[this.channelSetIndex];
        if (arrayList != null) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                try {
                    this.selectedRanges.add((RankedItem) ((RankedItem) it.next()).clone());
                } catch (CloneNotSupportedException unused) {
                }
            }
        }
        // The loop runs over four lists and takes every list except the one being edited.
        for (int i = 0; i < 4; i++) {
            if (i != this.channelSetIndex) {
                this.otherRanges.addAll(this.rangeStore.slotLists[i]);
            }
        }
        Collections.sort(this.selectedRanges);
        Collections.sort(this.otherRanges);
        // The last row of the sorted list seeds lastInChannel and lastOutChannel, so the first
        // proposed range follows it.
        if (this.selectedRanges.size() > 0) {
            int size = this.selectedRanges.size() - 1;
            this.lastInChannel = (byte) ((RankedItem) this.selectedRanges.get(size)).group;
            this.lastOutChannel = (byte) ((RankedItem) this.selectedRanges.get(size)).rank;
        } else {
            this.lastInChannel = (byte) 0;
            this.lastOutChannel = (byte) 0;
        }
        this.selectedPosition = -1;
        ListView listView = (ListView) inflate.findViewById(R.id.dlg_channels_list);
        this.channelList = listView;
        this.channelAdapter = new ChannelAdapter(this.activity, this.selectedRanges, true);
        this.channelList.setAdapter(this.channelAdapter);
        this.channelList.setTextFilterEnabled(true);
        // A tap in edit mode always ends editing, whichever row is tapped; a tap outside edit mode
        // starts editing that row.
        this.channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i2, long j) {
                if (ChannelDialog2.this.selectedPosition != -1) {
                    ChannelDialog2.this.selectedView.setSelected(false);
                    ChannelDialog2 channelDialog2 = ChannelDialog2.this;
                    channelDialog2.cancelSelection(channelDialog2.selectedPosition);
                    ChannelDialog2.this.selectedPosition = -1;
                } else {
                    view.setSelected(true);
                    ChannelDialog2.this.selectRange(i2);
                    ChannelDialog2.this.selectedPosition = i2;
                    ChannelDialog2.this.selectedView = view;
                }
                ChannelDialog2.this.channelAdapter.notifyDataSetChanged();
            }
        });
        this.channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView adapterView, View view, int i2, long j) {
                return false;
            }
        });
        this.inChannelSpinner = (Spinner) inflate.findViewById(R.id.dlg_channels_spinner_ch_in);
        this.inChannelAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, this.inChannelValues);
        this.inChannelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.inChannelSpinner.setAdapter(this.inChannelAdapter);
        this.inChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i2, long j) {
                ChannelDialog2.this.onInChannelChanged();
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });
        this.inEndSpinner = (Spinner) inflate.findViewById(R.id.dlg_channels_spinner_ch_in_end);
        this.inEndAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, this.inEndValues);
        this.inEndAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.inEndSpinner.setAdapter(this.inEndAdapter);
        this.inEndSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i2, long j) {
                ChannelDialog2.this.onInEndChanged();
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });
        this.outChannelSpinner = (Spinner) inflate.findViewById(R.id.dlg_channels_spinner_ch_out);
        this.outChannelAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, this.outChannelValues);
        this.outChannelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.outChannelSpinner.setAdapter(this.outChannelAdapter);
        this.outChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i2, long j) {
                ChannelDialog2.this.onOutChannelChanged();
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });
        // The output end spinner has no listener, because its single entry is always derived by
        // the other handlers.
        this.outEndSpinner = (Spinner) inflate.findViewById(R.id.dlg_channels_spinner_ch_out_end);
        this.outEndAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, this.outEndValues);
        this.outEndAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.outEndSpinner.setAdapter(this.outEndAdapter);
        this.addButton = (ImageView) inflate.findViewById(R.id.dlg_channels_add_filter);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChannelDialog2.this.addOrUpdateRange();
            }
        });
        this.addButton.setEnabled(true);
        this.addButton.setVisibility(View.VISIBLE);
        this.deleteButton = (ImageView) inflate.findViewById(R.id.dlg_channels_delete_filter);
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChannelDialog2.this.deleteSelectedRange();
            }
        });
        this.deleteButton.setEnabled(true);
        // View.INVISIBLE (4); the delete button appears only when a row is being edited.
        this.deleteButton.setVisibility(4);
        this.endOutOfRange = false;
        this.overlapsExisting = false;
        this.errorText = (TextView) inflate.findViewById(R.id.dlg_channels_text_error);
        this.errorText.setVisibility(4);
        // Custom title: 20sp text (unit 2), white (-1), horizontally centred (gravity 1).
        TextView textView = new TextView(getActivity().getApplicationContext());
        textView.setText(this.title);
        textView.setTextSize(2, 20.0f);
        textView.setTextColor(-1);
        textView.setGravity(1);
        textView.setPadding(5, 5, 5, 5);
        textView.setBackgroundResource(R.drawable.title_background);
        builder.setView(inflate);
        builder.setCustomTitle(textView);
        // The buttons get null listeners here so that they exist on the dialog; their real
        // handlers are attached in onShow.
        builder.setNegativeButton(R.string.button_cancel, (DialogInterface.OnClickListener) null);
        builder.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener) null);
        builder.setNeutralButton(R.string.button_eliminar_todo, (DialogInterface.OnClickListener) null);
        this.dialog = builder.create();
        // Button listeners are set after showing so the dialog is not closed automatically.
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Neutral button (-3) asks for confirmation before clearing the list.
                ChannelDialog2.this.dialog.getButton(-3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChannelDialog2.this.confirmClearAll();
                    }
                });
                // Positive button (-1) saves the list and calls onActivityResult on the target
                // fragment with request code 0, result RESULT_OK (-1) and the list index under
                // "entrada".
                ChannelDialog2.this.dialog.getButton(-1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChannelDialog2.this.saveRanges();
                        Intent intent = new Intent();
                        intent.putExtra("entrada", ChannelDialog2.this.channelSetIndex);
                        ChannelDialog2.this.getTargetFragment().onActivityResult(0, -1, intent);
                        ChannelDialog2.this.dialog.dismiss();
                    }
                });
                // Negative button (-2) closes without saving, so the working list is dropped.
                ChannelDialog2.this.dialog.getButton(-2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChannelDialog2.this.dialog.dismiss();
                    }
                });
            }
        });
        // Fills the spinners before the dialog is shown, which also triggers their handlers once
        // the views lay out.
        refreshSpinners();
        return this.dialog;
    }
}
