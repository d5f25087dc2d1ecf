/*
 * Edits the channel-mapping entries of one of four inputs in a shared configuration, as a dialog.
 * Each entry's group comes from the input start spinner, its rank from the output start spinner,
 * and its value is the input end minus the input start. onCreateDialog copies this input's stored
 * list into selectedChannels, gathers the other three inputs' entries into otherChannels, and
 * wires four spinners whose backing lists are rebuilt by refreshSpinners and the change handlers.
 * A tapped row is loaded into the spinners by loadFilter, and the add button then updates it or
 * appends a new entry through applyFilter. OK writes the list back to the store and reports to the
 * target fragment; on input 3 a radio pair can replace the list with one fixed DAB entry.
 */
package com.elralor.asuite.avantx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import app.config.ProductCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Must be hosted by a MainActivity, because onCreateDialog casts getActivity() to it, and must
 * have a target fragment, because finish() reports through getTargetFragment().
 */
public class ChannelsDialogFragment2 extends DialogFragment {
	/**
	 * Index of the slot list being edited, 0 to 3, read from the "entrada" argument and returned
	 * under the same key. Only input 3 gets the V/UHF and DAB radio pair.
	 */
	private int inputIndex;
	/**
	 * The activity's configuration. Its slotLists are only written in saveToStore and, after DAB
	 * confirmation, in removeInRange.
	 */
	private ConfigData channelStore;
	private MainActivity activity;
	/**
	 * Taken from activity.reference and passed to every ProductCatalog query.
	 */
	private int tvStandard;
	/**
	 * Channel bounds for this input, from ProductCatalog for tvStandard and this input's variant
	 * bit. refreshSpinners offers lowerBandMin to lowerBandMax, when allowed, and then
	 * upperBandMin to upperBandMax.
	 */
	private byte upperBandMin, upperBandMax, lowerBandMin, lowerBandMax;
	private RadioButton vuhfRadio;
	private RadioButton dabRadio;
	private ListView channelList;
	private AlertDialog dialog;
	/**
	 * Working list of this input's entries, kept sorted. The list adapter shows it directly, so
	 * every change must be followed by notifyDataSetChanged.
	 */
	private ArrayList selectedChannels;
	/**
	 * Entries of the other three inputs. They are never edited here; they only block output
	 * channels that are already taken.
	 */
	private ArrayList otherChannels;
	/**
	 * Entries saved when DAB mode is entered, so that choosing V/UHF again restores them.
	 */
	private ArrayList backupChannels;
	private ChannelAdapter listAdapter;
	private Spinner inputStartSpinner;
	private ArrayAdapter inputStartAdapter;
	private Spinner inputEndSpinner;
	private ArrayAdapter inputEndAdapter;
	private Spinner outputStartSpinner;
	private ArrayAdapter outputStartAdapter;
	private Spinner outputEndSpinner;
	private ArrayAdapter outputEndAdapter;
	/**
	 * Backing lists of the four spinners. The start lists hold Byte values. The end lists hold
	 * Strings, where "" means no end channel, that is a span of 0.
	 */
	private ArrayList inputStartValues;
	private ArrayList inputEndValues;
	private ArrayList outputStartValues;
	private ArrayList outputEndValues;
	private ImageView addButton;
	private ImageView deleteButton;
	/**
	 * Group and rank of the last entry added or edited. refreshSpinners preselects the first free
	 * output channel above lastEnd.
	 */
	private byte lastStart;
	private byte lastEnd;
	private TextView errorText;
	/**
	 * Set by the input end and output start handlers. Either flag shows errorText and disables the
	 * add button.
	 */
	private boolean outOfRange;
	private boolean conflict;
	/**
	 * Row being edited, or -1 when a new entry is being composed. selectedView holds that row's
	 * view so its highlight can be cleared.
	 */
	private int selectedPosition;
	View selectedView;
	View dialogView;
	private String title;

	/**
	 * Returns early when no output channel is free, because the output start spinner would then
	 * have no selected item to read.
	 */
	private void applyFilter() {
		if (outputStartValues.size() == 0) {
			return;
		}
		// Editing branch. The selected RankedItem is changed in place, so the following sort moves
		// it to its new position.
		if (this.selectedPosition != -1) {
			RankedItem filter = (RankedItem) selectedChannels.get(selectedPosition);
			filter.group = (byte) inputStartSpinner.getSelectedItem();
			filter.rank = (byte) outputStartSpinner.getSelectedItem();
			String ends = (String) inputEndSpinner.getSelectedItem();
			// The "" item means no end channel was chosen, giving value 0. Otherwise value is the
			// span, for example input start 21 with end "23" gives value 2.
			if (ends == "") {
				filter.value = 0;
			} else {
				filter.value = (byte) ((byte) Byte.valueOf(ends) - filter.group);
			}

			// The selection is dropped before sorting, because after the sort the stored index
			// could point at a different row.
			if (selectedPosition != -1) {
				selectedView.setSelected(false);
				selectedPosition = -1;
			}
			Collections.sort(selectedChannels);
			listAdapter.notifyDataSetChanged();
			listAdapter.setSelectedPosition(-1);
			// Remembered so that refreshSpinners suggests the next free output channel after this
			// entry.
			lastStart = (byte) filter.group;
			lastEnd = (byte) filter.rank;
		} else {
			// A new entry is allowed only while the entries of all four inputs together number
			// fewer than ProductCatalog.getKeyLength for this standard.
			if (selectedChannels.size() + otherChannels.size() < ProductCatalog.getKeyLength(this.tvStandard)) {
				RankedItem filter = new RankedItem();
				filter.group = (byte) inputStartSpinner.getSelectedItem();
				filter.rank = (byte) outputStartSpinner.getSelectedItem();
				String ends = (String) inputEndSpinner.getSelectedItem();
				if (ends == "") {
					filter.value = 0;
				} else {
					filter.value = (byte) ((byte) Byte.valueOf(ends) - filter.group);
				}
				selectedChannels.add(filter);
				Collections.sort(selectedChannels);
				listAdapter.notifyDataSetChanged();
				listAdapter.setSelectedPosition(-1);
				// The new entry's index is looked up after the sort, so the scroll goes to where
				// it ended up.
				int index = selectedChannels.indexOf(filter);
				if (index >= 0) {
					channelList.smoothScrollToPosition(index);
				}
				lastStart = (byte) filter.group;
				lastEnd = (byte) filter.rank;
			} else {
				// A message is shown only when the total is exactly at the limit; above it nothing
				// is shown.
				if (selectedChannels.size() + otherChannels.size() == ProductCatalog.getKeyLength(this.tvStandard)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.dlg_channels_max_channels_title);
					builder.setMessage(R.string.dlg_channels_max_channels_message);
					builder.setPositiveButton(R.string.button_ok, null);
					builder.create().show();
				}
			}
		}
		// Runs in every branch, including the limit case, so used output channels drop out of the
		// choices and the add icon returns from its edit form.
		this.refreshSpinners();
		addButton.setImageResource(R.drawable.ic_add);
		deleteButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Handler for OK. In V/UHF mode it saves at once. In DAB mode it first checks whether any
	 * other input has an entry whose rank falls inside this input's lower band.
	 */
	private void saveAndClose() {
		if (dabRadio.isChecked()) {
			boolean conflict = false;
			for (int i = 0; i < 4; i++) {
				if (i != inputIndex) {
					// hasChannelsInRange takes its bounds from this input's variant bit, not from
					// slot i's.
					if (hasChannelsInRange(i)) {
						conflict = true;
					}
				}
			}
			if (conflict) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.dlg_vhf_channels_deleted_title);
				builder.setMessage(R.string.dlg_vhf_channels_deleted_msg);
				builder.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Continue removes the clashing entries from the other inputs' stored
						// lists, then saves this input as a single fixed entry.
						for (int j = 0; j < 4; j++) {
							if (j != inputIndex) {
								removeInRange(j);
							}
						}
						selectedChannels.clear();
						// In DAB mode whatever the list held is replaced by one RankedItem built
						// from (1, 1, 0) before saving.
						selectedChannels.add(new RankedItem(1, 1, 0));
						finish();
					}
				});
				// Cancel leaves both the store and this dialog unchanged, so the user can switch
				// back to V/UHF.
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				builder.create().show();
			} else {
				selectedChannels.clear();
				selectedChannels.add(new RankedItem(1, 1, 0));
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Writes the list to the store before calling the target's onActivityResult with request code
	 * 0, so a target that reads the store there sees the new list.
	 */
	private void finish() {
		this.saveToStore();
		Intent io = new Intent();
		io.putExtra("entrada", inputIndex);
		getTargetFragment().onActivityResult(0, Activity.RESULT_OK, io);
		dialog.dismiss();
	}

	/**
	 * Acts only when dabRadio is checked. It backs up the entries, empties the visible list and
	 * disables the edit controls so no entry can be composed.
	 */
	private void enterDabMode() {
		if (dabRadio.isChecked()) {
			backupChannels.clear();
			// Entries whose group is 1 are not backed up. An entry whose clone fails is skipped
			// and is missing from the backup.
			for (Iterator iterator = selectedChannels.iterator(); iterator.hasNext(); ) {
				RankedItem item = (RankedItem) iterator.next();
				try {
					if (item.group != 1) {
						backupChannels.add((RankedItem) item.clone());
					}
				} catch (CloneNotSupportedException e) {
				}
			}

			// The list is left empty here; saveAndClose puts the fixed DAB entry in before saving.
			selectedChannels.clear();
			listAdapter.notifyDataSetChanged();

			// Every child of the edit grid and of the list-name row is disabled. enterVhfMode
			// enables them again.
			GridLayout edit = (GridLayout) dialogView.findViewById(
					R.id.dlg_channels_edit);
			for (int i = 0; i < edit.getChildCount(); i++) {
				edit.getChildAt(i).setEnabled(false);
			}

			LinearLayout listNameEdit = (LinearLayout) dialogView.findViewById(
					R.id.dlg_channels_listname_layout);
			for (int i = 0; i < listNameEdit.getChildCount(); i++) {
				listNameEdit.getChildAt(i).setEnabled(false);
			}
			addButton.setEnabled(false);
			addButton.setImageResource(R.drawable.ic_add_gray);
			deleteButton.setVisibility(View.INVISIBLE);
			errorText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Runs after delete-all is confirmed. backupChannels must be emptied before enterVhfMode,
	 * because that method restores from the backup whenever the backup is not empty.
	 */
	private void resetFilters() {
		// enterVhfMode acts only when vuhfRadio is checked, so it is checked first.
		vuhfRadio.setChecked(true);
		selectedChannels.clear();
		backupChannels.clear();
		enterVhfMode();
		listAdapter.setSelectedPosition(-1);
		listAdapter.notifyDataSetChanged();
		listAdapter.setSelectedPosition(-1);
		this.refreshSpinners();
		addButton.setImageResource(R.drawable.ic_add);
		addButton.setEnabled(true);
		addButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.INVISIBLE);
		selectedPosition = -1;
	}

	/**
	 * Asks before resetFilters. The store itself is not touched until OK goes through saveToStore.
	 */
	private void confirmDeleteAll() {
		AlertDialog.Builder ask = new AlertDialog.Builder(getActivity());
		ask.setTitle(R.string.button_eliminar);
		ask.setMessage(R.string.pregunta_eliminar);
		ask.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				resetFilters();
			}
		});
		ask.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		ask.create().show();
	}

	/**
	 * Removes the row being edited. It uses the adapter's selected position, which loadFilter set,
	 * as the index; with no row open nothing is removed, but the spinners are still rebuilt.
	 */
	private void deleteSelected() {
		if (this.selectedPosition != -1) {
			this.selectedView.setSelected(false);
			this.selectedPosition = -1;
		}

		if (listAdapter.getSelectedPosition() != -1) {
			int halfselected = listAdapter.getSelectedPosition();
			selectedChannels.remove(halfselected);
			listAdapter.setSelectedPosition(halfselected);
			listAdapter.notifyDataSetChanged();
			listAdapter.setSelectedPosition(-1);
		}
		this.refreshSpinners();
		addButton.setImageResource(R.drawable.ic_add);
		addButton.setEnabled(true);
		addButton.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Loads a row into the spinners for editing. refreshSpinners removed every used output
	 * channel, this row's included, so its own channels are added back first. For example rank 30
	 * with value 2 adds back 30, 31 and 32.
	 */
	private void loadFilter(int position) {
		listAdapter.setSelectedPosition(position);
		deleteButton.setVisibility(View.VISIBLE);

		byte ends = (byte) ((RankedItem) selectedChannels.get(position)).value;
		for (int i = 0; i <= ends; i++) {
			byte channel = (byte) (((RankedItem) selectedChannels.get(position)).rank + i);
			outputStartValues.add(channel);
		}
		Collections.sort(outputStartValues);
		outputStartAdapter.notifyDataSetChanged();

		// Each spinner's tag is set to the target position before setSelection, so its change
		// handler sees a match and returns without resetting the other spinners.
		byte start = (byte) ((RankedItem) selectedChannels.get(position)).group;
		int index = inputStartAdapter.getPosition(start);
		inputStartSpinner.setTag(index);
		inputStartSpinner.setSelection(index);
		lastStart = start;
		byte valueCh = (byte) inputStartValues.get(index);

		// Input end choices are rebuilt as "" plus up to three channels after the start, the same
		// as onInputStartChanged builds them.
		inputEndValues.clear();
		inputEndValues.add("");
		inputEndValues.addAll(buildValueList(valueCh));
		inputEndAdapter.notifyDataSetChanged();
		// For a single-channel entry endIn equals group, which buildValueList never returns, so
		// the lookup fails and the "" item is selected.
		byte endIn = (byte) (((RankedItem) selectedChannels.get(position)).group + ((RankedItem) selectedChannels.get(position)).value);
		int index2 = inputEndAdapter.getPosition(String.valueOf(endIn));
		if (index2 >= 0) {
			inputEndSpinner.setTag(index2);
			inputEndSpinner.setSelection(index2);
		} else {
			inputEndSpinner.setTag(0);
			inputEndSpinner.setSelection(0);
		}
		byte startOut = (byte) ((RankedItem) selectedChannels.get(position)).rank;
		index2 = outputStartAdapter.getPosition(startOut);
		outputStartSpinner.setTag(index2);
		outputStartSpinner.setSelection(index2);
		lastEnd = startOut;

		// The output end spinner gets one choice only, rank + value, or "" when value is 0. For
		// example rank 30 with value 2 shows "32".
		outputEndValues.clear();
		byte endOut = (byte) ((RankedItem) selectedChannels.get(position)).value;
		if (endOut == 0) {
			outputEndValues.add("");
		} else {
			endOut = (byte) (((RankedItem) selectedChannels.get(position)).rank + endOut);
			outputEndValues.add(String.valueOf(endOut));
		}
		outputEndAdapter.notifyDataSetChanged();
		outputEndSpinner.setTag(0);
		outputEndSpinner.setSelection(0);
		// The arrow icon marks the add button as applying the edit, not adding a new entry.
		addButton.setImageResource(R.drawable.ic_action_arrow_right);
		errorText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Closes editing. The rebuild removes this row's output channels from the choices again,
	 * because loadFilter had added them back.
	 */
	private void clearSelection(int position) {
		listAdapter.setSelectedPosition(-1);
		this.refreshSpinners();
		deleteButton.setVisibility(View.INVISIBLE);
		addButton.setImageResource(R.drawable.ic_add);
	}

	// Limits the output end channel so the range does not cross a band boundary.
	private byte clampEnd(byte start, byte rawEnd) {
		// rawEnd is a span, so end starts at start + span. On Americas models start 3 with span 3
		// gives 6, which the first check cuts to 4. Callers set outOfRange when the result differs
		// from start + span.
		int end = rawEnd + start;
		if (ProductCatalog.isAmericasModel(this.tvStandard)) {
			if ((start <= 4) && (end > 4)) end = 4;
			if ((start <= 6) && (end > 6)) end = 6;
			if ((start <= 13) && (end > 13)) end = 13;
			if (end > 51) end = 51;
		} else {
			// On other models the end is capped at upperBandMax, and an end in the gap between the
			// bands is pulled down to lowerBandMax. With lowerBandMax 12 and upperBandMin 21, an
			// end of 15 becomes 12.
			if (end > this.upperBandMax) end = this.upperBandMax;
			if ((end > this.lowerBandMax) && (end < this.upperBandMin)) end = this.lowerBandMax;
		}
		return (byte) end;
	}

	// Up to three channels following the start channel that lie inside a valid band.
	private ArrayList buildValueList(int start) {
		ArrayList list = new ArrayList();
		if (ProductCatalog.isAmericasModel(this.tvStandard)) {
			// The stop test runs before each increment, so the list never passes 4, 6, 13 or 51.
			// Start 3 gives only "4", and start 4 gives an empty list.
			for (byte i = 1; i < 4 && start != 4 && start != 6 && start != 13 && start != 51; i++) {
				start++;
				list.add(String.valueOf(start));
			}
		} else {
			// All three following channels are tested, and any outside both bands is skipped
			// without stopping. So the list can jump from the lower band into the upper one.
			for (byte i = 1; i < 4; i++) {
				start++;
				if (((start >= this.lowerBandMin) && (start <= this.lowerBandMax)) || ((start >= this.upperBandMin) && (start <= this.upperBandMax))) {
					list.add(String.valueOf(start));
				}
			}
		}
		return list;
	}

	/**
	 * Returns true at the first entry of the given stored slot list whose rank lies between this
	 * input's lowerBandMin and lowerBandMax values. It reads the store, not otherChannels.
	 */
	private boolean hasChannelsInRange(int slotIndex) {
		int page = this.channelStore.getVariantBit(inputIndex);
		int lowerLimit = ProductCatalog.getCodeLength(this.tvStandard, page);
		int upperLimit = ProductCatalog.getLimitB(this.tvStandard, page);
		for (Iterator iterator = this.channelStore.slotLists[slotIndex].iterator(); iterator.hasNext(); ) {
			RankedItem ch = (RankedItem) iterator.next();
			int channel = ch.rank;
			if ((channel >= lowerLimit) && (channel <= upperLimit)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if any output channel from start to start + count falls inside an existing
	 * entry's range, rank to rank + value. For example an entry with rank 30 and value 2 covers 30
	 * to 32, and start 28 with count 2 reaches 30, so it overlaps.
	 */
	private boolean overlapsExisting(int start, int count) {
		for (Iterator iterator = otherChannels.iterator(); iterator.hasNext(); ) {
			RankedItem existing = (RankedItem) iterator.next();
			for (int offset = 0; offset <= count; offset++) {
				int ch = start + offset;
				if ((existing.rank <= ch) && (ch <= existing.rank + existing.value)) {
					return true;
				}
			}
		}
		// The row being edited is skipped, so an entry can be saved again over its own channels.
		for (int i = 0; i < this.selectedChannels.size(); i++) {
			if ((this.selectedPosition != -1) && (i == this.selectedPosition)) {
				continue;
			}
			for (int offset = 0; offset <= count; offset++) {
				int ch = start + offset;
				if ((((RankedItem) this.selectedChannels.get(i)).rank <= ch) && (((RankedItem) this.selectedChannels.get(i)).rank + ((RankedItem) this.selectedChannels.get(i)).value >= ch)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The input index goes into the arguments, so it is kept if the fragment is recreated;
	 * onCreateDialog reads it back.
	 */
	public static ChannelsDialogFragment2 newInstance(int input) {
		ChannelsDialogFragment2 f = new ChannelsDialogFragment2();
		Bundle args = new Bundle();
		args.putInt("entrada", input);
		f.setArguments(args);
		return f;
	}

	/**
	 * Removes, from a stored slot list, every entry whose rank lies in this input's lower band;
	 * all other entries are kept. It uses it.remove() so the iteration stays valid.
	 */
	private void removeInRange(int slotIndex) {
		int page = channelStore.getVariantBit(inputIndex);
		int lowerLimit = ProductCatalog.getCodeLength(this.tvStandard, page);
		int upperLimit = ProductCatalog.getLimitB(this.tvStandard, page);
		Iterator it = channelStore.slotLists[slotIndex].iterator();
		while (it.hasNext()) {
			RankedItem ch = (RankedItem) it.next();
			int channel = ch.rank;
			if ((channel < lowerLimit) || (channel > upperLimit)) continue;
			it.remove();
		}
	}

	private void onInputStartChanged() {
		// Tag guard: programmatic selections store their position in the tag first, so the
		// callback they trigger returns here and only user changes go on.
		if ((this.inputStartSpinner.getTag() != null) && ((int) this.inputStartSpinner.getTag() == this.inputStartSpinner.getSelectedItemPosition())) {
			return;
		}
		this.inputStartSpinner.setTag(this.inputStartSpinner.getSelectedItemPosition());

		byte inStart = (byte) this.inputStartSpinner.getSelectedItem();

		this.inputEndValues.clear();
		this.inputEndValues.add("");
		ArrayList list2 = buildValueList(inStart);
		this.inputEndValues.addAll(list2);
		this.inputEndAdapter.notifyDataSetChanged();
		this.inputEndSpinner.setTag(0);
		this.inputEndSpinner.setSelection(0);

		// Only while a new entry is being composed does the output start follow the input start to
		// the same channel number, if that channel is still free. An edited row keeps its output
		// start.
		if (selectedPosition == -1) {
			int embeddedChannel = this.outputStartAdapter.getPosition(inStart);
			if (embeddedChannel >= 0) {
				this.outputStartSpinner.setTag(embeddedChannel);
				this.outputStartSpinner.setSelection(embeddedChannel);
			}
		}

		// The output end is reset to "" because the input end was just reset to "", which means a
		// span of 0.
		this.outputEndValues.clear();
		this.outputEndValues.add("");
		this.outputEndAdapter.notifyDataSetChanged();
		this.outputEndSpinner.setTag(0);
		this.outputEndSpinner.setSelection(0);
	}

	/**
	 * Computes the span from the input end and the input start, then derives the output end with
	 * clampEnd and checks it against existing entries. For example input 21 to "23" with output
	 * start 40 gives "42" unless it is clamped.
	 */
	private void onInputEndChanged() {
		if ((this.inputEndSpinner.getTag() != null) && ((int) this.inputEndSpinner.getTag() == this.inputEndSpinner.getSelectedItemPosition())) {
			return;
		}
		this.inputEndSpinner.setTag(this.inputEndSpinner.getSelectedItemPosition());

		byte inputCh = (byte) this.inputStartSpinner.getSelectedItem();
		byte span = 0;

		String innerCh = (String) inputEndSpinner.getSelectedItem();
		if (innerCh == "") {
			span = 0;
		} else {
			span = (byte) ((byte) Byte.valueOf(innerCh) - inputCh);
		}

		// Skipped when no output channel is free, because the output start spinner would have no
		// selected item.
		if (this.outputStartValues.size() > 0) {
			this.outputEndValues.clear();
			if (span == 0) {
				this.outOfRange = false;
				this.outputEndValues.add("");
			} else {
				byte outCh = (byte) this.outputStartSpinner.getSelectedItem();
				byte outEnd = clampEnd(outCh, span);
				if (outEnd != outCh + span) {
					this.outOfRange = true;
				} else {
					this.outOfRange = false;
				}
				this.outputEndValues.add(String.valueOf(outEnd));
			}
			this.outputEndAdapter.notifyDataSetChanged();

			this.outputEndSpinner.setTag(0);
			this.outputEndSpinner.setSelection(0);
			// Either an out-of-range end or an overlap disables the add button, so applyFilter
			// cannot commit a clashing entry.
			this.conflict = overlapsExisting((byte) this.outputStartSpinner.getSelectedItem(), span);
			if ((this.outOfRange) || (this.conflict)) {
				this.errorText.setVisibility(View.VISIBLE);
				this.addButton.setEnabled(false);
			} else {
				this.errorText.setVisibility(View.INVISIBLE);
				this.addButton.setEnabled(true);
			}
		}
	}

	/**
	 * Runs the same span, clamp and overlap checks as onInputEndChanged, but when the output start
	 * changes. There is no empty-list guard because a selection only exists when the list has
	 * items.
	 */
	private void onOutputStartChanged() {
		if ((this.outputStartSpinner.getTag() != null) && ((int) this.outputStartSpinner.getTag() == this.outputStartSpinner.getSelectedItemPosition())) {
			return;
		}
		this.outputStartSpinner.setTag(this.outputStartSpinner.getSelectedItemPosition());

		byte inputCh = (byte) this.inputStartSpinner.getSelectedItem();
		byte span = 0;

		String innerCh = (String) inputEndSpinner.getSelectedItem();
		if (innerCh == "") {
			span = 0;
		} else {
			span = (byte) ((byte) Byte.valueOf(innerCh) - inputCh);
		}

		this.outputEndValues.clear();
		if (span == 0) {
			this.outOfRange = false;
			this.outputEndValues.add("");
		} else {
			byte outCh = (byte) this.outputStartSpinner.getSelectedItem();
			byte outEnd = clampEnd(outCh, span);
			if (outEnd != outCh + span) {
				this.outOfRange = true;
			} else {
				this.outOfRange = false;
			}
			this.outputEndValues.add(String.valueOf(outEnd));
		}
		this.outputEndAdapter.notifyDataSetChanged();

		this.outputEndSpinner.setTag(0);
		this.outputEndSpinner.setSelection(0);
		this.conflict = overlapsExisting((byte) this.outputStartSpinner.getSelectedItem(), span);
		if ((this.outOfRange) || (this.conflict)) {
			this.errorText.setVisibility(View.VISIBLE);
			this.addButton.setEnabled(false);
		} else {
			this.errorText.setVisibility(View.INVISIBLE);
			this.addButton.setEnabled(true);
		}
	}

	/**
	 * Rebuilds all four spinner lists from the band bounds and the current entries, then
	 * preselects a suggested channel. It needs errorText and addButton to be assigned already.
	 */
	private void refreshSpinners() {
		this.inputStartValues.clear();
		this.inputEndValues.clear();
		this.outputStartValues.clear();
		this.outputEndValues.clear();
		// The lower band is left out when channelStore.hasPageOne(3) is true, except for input 3
		// itself.
		if ((!channelStore.hasPageOne(3)) || (inputIndex == 3)) {
			for (byte i = lowerBandMin; i <= lowerBandMax; i++) {
				this.outputStartValues.add(i);
				this.inputStartValues.add(i);
			}
		}
		for (byte i = upperBandMin; i <= upperBandMax; i++) {
			this.outputStartValues.add(i);
			this.inputStartValues.add(i);
		}

		// Output channels already used by any filter are not offered again
		for (Iterator iterator = otherChannels.iterator(); iterator.hasNext(); ) {
			RankedItem filter = (RankedItem) iterator.next();
			for (byte i = 0; i <= filter.value; i++) {
				byte ch = (byte) (filter.rank + i);
				int pos = this.outputStartValues.indexOf(ch);
				if (pos >= 0) {
					this.outputStartValues.remove(pos);
				}
			}
		}
		// This input's own entries are removed too; loadFilter adds a row's channels back when the
		// row is opened.
		for (Iterator iterator = this.selectedChannels.iterator(); iterator.hasNext(); ) {
			RankedItem filter = (RankedItem) iterator.next();
			for (byte i = 0; i <= filter.value; i++) {
				byte ch = (byte) (filter.rank + i);
				int pos = this.outputStartValues.indexOf(ch);
				if (pos >= 0) {
					this.outputStartValues.remove(pos);
				}
			}
		}
		Collections.sort(this.outputStartValues);
		this.outputStartAdapter.notifyDataSetChanged();

		this.inputStartAdapter.notifyDataSetChanged();
		// Picks the first free output channel that is at least lowerBandMin and above lastEnd, or
		// the lowest free channel if none is. With free channels 21, 22 and 25 and lastEnd 22, it
		// picks 25.
		if (this.outputStartValues.size() > 0) {
			int index = 0;
			for (int i = 0; i < outputStartValues.size(); i++) {
				if ((((Byte) this.outputStartValues.get(i)).byteValue() >= lowerBandMin) &&
						(((Byte) this.outputStartValues.get(i)).byteValue() > lastEnd)) {
					index = i;
					byte inputChannel = ((Byte) this.outputStartValues.get(i)).byteValue();
					break;
				}
			}
			if (index < 0) {
				index = 0;
			}
			this.outputStartSpinner.setTag(index);
			this.outputStartSpinner.setSelection(index);
			byte outCh = ((Byte) this.outputStartValues.get(index)).byteValue();
			this.outputEndValues.add("");

			this.outputEndAdapter.notifyDataSetChanged();
			this.outputEndSpinner.setTag(0);
			this.outputEndSpinner.setSelection(0);

			// The input start is moved to the same channel number. inputStartValues holds every
			// band channel, and the output list is a subset of it, so the lookup finds it.
			index = inputStartAdapter.getPosition((Byte) this.outputStartValues.get(index));
			this.inputStartSpinner.setTag(index);
			this.inputStartSpinner.setSelection(index);
			int inputChannel = ((Byte) this.inputStartValues.get(index)).byteValue();

			this.inputEndValues.add("");
			ArrayList list2 = buildValueList(inputChannel);
			this.inputEndValues.addAll(list2);
			this.inputEndAdapter.notifyDataSetChanged();
			this.inputEndSpinner.setTag(0);
			this.inputEndSpinner.setSelection(0);
		} else {
			this.outputEndValues.add("");
			this.outputEndAdapter.notifyDataSetChanged();
			this.outputEndSpinner.setTag(0);
			this.outputEndSpinner.setSelection(0);

			this.inputEndValues.add("");
			this.inputEndAdapter.notifyDataSetChanged();
			this.inputEndSpinner.setTag(0);
			this.inputEndSpinner.setSelection(0);
		}
		// The error is hidden and add is enabled again after each rebuild. The checks only run
		// again when the user changes a spinner.
		this.errorText.setVisibility(View.INVISIBLE);
		this.addButton.setEnabled(true);
	}

	/**
	 * Replaces the stored list for this input with the working list, sorts it and calls
	 * rebuildSlots. Indexes outside 0 to 3 save nothing.
	 */
	private void saveToStore() {
		if ((inputIndex >= 0) && (inputIndex <= 3)) {
			channelStore.slotLists[inputIndex].clear();
			channelStore.slotLists[inputIndex].addAll(selectedChannels);
			Collections.sort(channelStore.slotLists[inputIndex]);
			channelStore.rebuildSlots();
		}
	}

	/**
	 * Acts only when vuhfRadio is checked. lastEnd is cleared, so the suggested output channel
	 * starts from the lowest free one.
	 */
	private void enterVhfMode() {
		if (vuhfRadio.isChecked()) {
			this.selectedPosition = -1;
			lastEnd = 0;

			// The entries saved by enterDabMode are copied back as clones, so the backup remains
			// available if DAB and V/UHF are toggled again. With an empty backup the current list
			// is kept.
			if (backupChannels.size() > 0) {
				selectedChannels.clear();
				for (Iterator iterator = backupChannels.iterator(); iterator.hasNext(); ) {
					RankedItem item = (RankedItem) iterator.next();
					try {
						selectedChannels.add((RankedItem) item.clone());
					} catch (CloneNotSupportedException e) {
					}
				}
			}
			this.refreshSpinners();
			listAdapter.setSelectedPosition(-1);
			listAdapter.notifyDataSetChanged();

			GridLayout edit = (GridLayout) dialogView.findViewById(
					R.id.dlg_channels_edit);
			for (int i = 0; i < edit.getChildCount(); i++) {
				edit.getChildAt(i).setEnabled(true);
			}

			LinearLayout listNameEdit = (LinearLayout) dialogView.findViewById(
					R.id.dlg_channels_listname_layout);
			for (int i = 0; i < listNameEdit.getChildCount(); i++) {
				listNameEdit.getChildAt(i).setEnabled(true);
			}
			addButton.setImageResource(R.drawable.ic_add);
			addButton.setEnabled(true);
			addButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
			deleteButton.setEnabled(true);
			errorText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * getDialog() is null when the fragment is not shown as a dialog, so there is nothing to size.
	 * Only input 3 changes the window: its width becomes the screen width capped at the DAB width
	 * dimension, and its height is kept.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() == null) {
			return;
		}
		if (inputIndex == 3) {
			int maxWidth = getResources().getDimensionPixelSize(
					R.dimen.avantx_dialog_channels_dab_width);
			int maxHeight = getResources().getDimensionPixelSize(
					R.dimen.avantx_dialog_channels_dab_height);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			int width = metrics.widthPixels;
			if (width >= maxWidth) {
				width = maxWidth;
			}
			int height = getDialog().getWindow().getAttributes().height;
			getDialog().getWindow().setLayout(width, height);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		// The value stored by newInstance. Everything below indexes slotLists with it.
		inputIndex = getArguments().getInt("entrada");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(
				R.layout.dialog_channels_dab, null);

		this.activity = (MainActivity) getActivity();
		this.channelStore = activity.getConfig();
		this.tvStandard = activity.reference;
		// This input's variant bit chooses which ProductCatalog values bound the two bands.
		int page = this.channelStore.getVariantBit(inputIndex);
		this.upperBandMin = (byte) ProductCatalog.getLimitA(this.tvStandard, page);
		this.upperBandMax = (byte) ProductCatalog.getTimeout(this.tvStandard, page);
		this.lowerBandMin = (byte) ProductCatalog.getCodeLength(this.tvStandard, page);
		this.lowerBandMax = (byte) ProductCatalog.getLimitB(this.tvStandard, page);
		this.inputStartValues = new ArrayList();
		this.inputEndValues = new ArrayList();
		this.outputStartValues = new ArrayList();
		this.outputEndValues = new ArrayList();
		this.inputStartValues.clear();
		this.inputEndValues.clear();
		this.outputStartValues.clear();
		this.outputEndValues.clear();
		selectedChannels = new ArrayList();
		otherChannels = new ArrayList();
		backupChannels = new ArrayList();

		// Entries are taken as item.clone() results, so the stored list itself is only replaced in
		// saveToStore. Cancel therefore leaves the list as it was.
		ArrayList channelList = channelStore.slotLists[inputIndex];
		if (channelList != null) {
			for (Iterator iterator = channelList.iterator(); iterator.hasNext(); ) {
				RankedItem item = (RankedItem) iterator.next();
				try {
					selectedChannels.add((RankedItem) item.clone());
				} catch (CloneNotSupportedException e) {
				}
			}
		}
		// The other inputs' items are added as they are, not cloned, since they are only read.
		for (int k = 0; k < 4; k++) {
			if (k != inputIndex) {
				otherChannels.addAll(channelStore.slotLists[k]);
			}
		}
		Collections.sort(selectedChannels);
		Collections.sort(otherChannels);

		// Seeded from the last entry after sorting, so the first suggested output channel follows
		// the highest existing entry.
		if (this.selectedChannels.size() > 0) {
			int lastIndex = this.selectedChannels.size() - 1;
			lastStart = (byte) ((RankedItem) selectedChannels.get(lastIndex)).group;
			lastEnd = (byte) ((RankedItem) selectedChannels.get(lastIndex)).rank;
		} else {
			lastStart = 0;
			lastEnd = 0;
		}
		selectedPosition = -1;

		this.channelList = (ListView) dialogView.findViewById(R.id.dlg_channels_list);
		listAdapter = new ChannelAdapter(activity, selectedChannels, true);
		this.channelList.setAdapter(listAdapter);
		this.channelList.setTextFilterEnabled(true);
		// A click toggles editing. When a row is already open, any click closes it, even on a
		// different row, and a second click is needed to open another row.
		this.channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (selectedPosition != -1) {
					selectedView.setSelected(false);
					clearSelection(selectedPosition);
					selectedPosition = -1;
				} else {
					view.setSelected(true);
					loadFilter(position);
					selectedPosition = position;
					selectedView = view;
				}
				listAdapter.notifyDataSetChanged();
			}
		});
		// Returns false, so long clicks are not consumed.
		this.channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView arg0, View arg1, int position, long arg3) {
				return false;
			}
		});

		this.inputStartSpinner = (Spinner) dialogView.findViewById(R.id.dlg_channels_spinner_ch_in);
		this.inputStartAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, this.inputStartValues);
		this.inputStartAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.inputStartSpinner.setAdapter(this.inputStartAdapter);
		this.inputStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				onInputStartChanged();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		this.inputEndSpinner = (Spinner) dialogView.findViewById(R.id.dlg_channels_spinner_ch_in_end);
		this.inputEndAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, this.inputEndValues);
		this.inputEndAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.inputEndSpinner.setAdapter(this.inputEndAdapter);
		this.inputEndSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				onInputEndChanged();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		this.outputStartSpinner = (Spinner) dialogView.findViewById(R.id.dlg_channels_spinner_ch_out);
		this.outputStartAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, this.outputStartValues);
		this.outputStartAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.outputStartSpinner.setAdapter(this.outputStartAdapter);
		this.outputStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				onOutputStartChanged();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The output end spinner has no listener; it only shows the end that the handlers compute.
		this.outputEndSpinner = (Spinner) dialogView.findViewById(R.id.dlg_channels_spinner_ch_out_end);
		this.outputEndAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, this.outputEndValues);
		this.outputEndAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.outputEndSpinner.setAdapter(this.outputEndAdapter);

		this.addButton = (ImageView) dialogView.findViewById(R.id.dlg_channels_add_filter);
		this.addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				applyFilter();
			}
		});
		this.addButton.setEnabled(true);
		this.addButton.setVisibility(View.VISIBLE);

		this.deleteButton = (ImageView) dialogView.findViewById(R.id.dlg_channels_delete_filter);
		this.deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				deleteSelected();
			}
		});
		this.deleteButton.setEnabled(true);
		this.deleteButton.setVisibility(View.INVISIBLE);

		outOfRange = false;
		conflict = false;
		this.errorText = (TextView) dialogView.findViewById(R.id.dlg_channels_text_error);
		this.errorText.setVisibility(View.INVISIBLE);
		// Called only after errorText and addButton are assigned, because refreshSpinners uses
		// both.
		refreshSpinners();

		this.vuhfRadio = (RadioButton) dialogView.findViewById(R.id.dlg_channels_dab_rdbVUHF);
		this.vuhfRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				enterVhfMode();
			}
		});

		this.dabRadio = (RadioButton) dialogView.findViewById(R.id.dlg_channels_dab_rdbDAB);
		this.dabRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				enterDabMode();
			}
		});

		// Input 3 shows the radio pair and starts in DAB mode when hasPageOne is set for it.
		// enterDabMode is called directly because setChecked does not fire the click listener.
		if (inputIndex == 3) {
			title = getString(R.string.text_channels) + "  " + getString(R.string.title_v_uhf)
					+ " " + (inputIndex + 1) + " / DAB";

			((LinearLayout) dialogView.findViewById(R.id.dlg_channels_dab_layout_input)).setVisibility(View.VISIBLE);
			if (channelStore.hasPageOne(inputIndex)) {
				dabRadio.setChecked(true);
				enterDabMode();
			} else {
				vuhfRadio.setChecked(true);
			}
		} else {
			title = getString(R.string.text_channels) + "  "
					+ getString(R.string.title_v_uhf) + " " + (inputIndex + 1);

			((LinearLayout) dialogView.findViewById(R.id.dlg_channels_dab_layout_input)).setVisibility(View.GONE);

			// Inputs 0 to 2 are fixed to V/UHF with both radios disabled.
			vuhfRadio.setChecked(true);
			vuhfRadio.setEnabled(false);
			dabRadio.setEnabled(false);
		}
		TextView titleView = new TextView(this.getActivity().getApplicationContext());
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);

		titleView.setPadding(5, 5, 5, 5);
		titleView.setBackgroundResource(R.drawable.title_background);

		builder.setView(dialogView);
		builder.setCustomTitle(titleView);
		// The buttons are created with null listeners and replaced in onShow. getButton returns
		// the buttons only once the dialog is shown, and listeners set on the buttons themselves
		// do not dismiss it automatically. That lets saveAndClose show its conflict prompt and
		// delete-all ask for confirmation while the dialog stays open.
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNeutralButton(R.string.button_eliminar_todo, null);
		this.dialog = builder.create();
		this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						confirmDeleteAll();
					}
				});
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						saveAndClose();
					}
				});
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
			}
		});
		return this.dialog;
	}
}
