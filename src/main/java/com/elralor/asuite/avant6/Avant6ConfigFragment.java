/*
 * Builds and drives the settings screen for one device variant, editing the AvantConfig that
 * MainActivity owns. onCreate reads the variant from the arguments, and onCreateView wires the two
 * DC-mode rows, the two channel grids, the two level spinners and the FM/DAB toggles. Each handler
 * writes straight into the shared config, and refreshViews copies config back into every widget.
 * actualizaEstadoDAB must run before refreshViews, because it resets the output list to index 0
 * and refreshViews then restores the saved position. onResume and onReferenceSelected repeat that
 * pair when the selected variant changes.
 */
package com.elralor.asuite.avant6;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import app.config.SelectionListener;
import app.gesture.ModelConfig;

import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Avant6ConfigFragment extends Fragment implements SelectionListener {
	private static final Byte[] OUTPUT_LEVELS = new Byte[]{
			0x69, 0x68, 0x67, 0x66, 0x65, 0x64, 0x63, 0x62, 0x61, 0x60,
			0x5F, 0x5E, 0x5D, 0x5C, 0x5B, 0x5A, 0x59, 0x58, 0x57, 0x56,
			0x55, 0x54, 0x53, 0x52, 0x51, 0x50
	};
	private static final Byte[] EQUALIZATION_VALUES = new Byte[]{
			0x00, 0x01, 0x02, 0x03, 0x04, 0x05
	};

	/**
	 * Inflated in onCreateView; every findViewById in the helpers depends on it, so they must not
	 * run before the view exists.
	 */
	private View rootView;
	private MainActivity activity;
	/**
	 * The activity's own config object; handlers mutate it in place rather than holding a copy.
	 */
	private AvantConfig config;
	/**
	 * Comes from the "variante" argument in onCreate and is later replaced by onReferenceSelected;
	 * it decides DAB visibility, the output-level offset and which channel dialog is used.
	 */
	private int variant;
	private Spinner outputLevelSpinner;
	private Spinner equalizationSpinner;
	private ToggleButton fmToggle;
	private TextView fmLevelText;
	GridView uhf1Grid;
	GridView uhf2Grid;
	ChannelGridAdapter uhf1Adapter;
	ChannelGridAdapter uhf2Adapter;
	private ToggleButton dabToggle;
	private TextView dabLevelText;

	private void actualizaEstadoDAB() {
		LinearLayout row = (LinearLayout) rootView.findViewById(R.id.layout_DAB);
		Space space = (Space) rootView.findViewById(R.id.space_dab);
		if(ModelConfig.isLegacyModel(variant)) {
			row.setVisibility(View.VISIBLE);
			space.setVisibility(View.VISIBLE);
		} else {
			row.setVisibility(View.GONE);
			space.setVisibility(View.GONE);
		}

		// Refills the output level list and resets it to index 0. onReferenceSelected calls refreshViews
		// right after this, which restores the position saved in config.
		Spinner spinner = (Spinner)rootView.findViewById(R.id.spinner_nivel_salida);
		// The adapter was built over an ArrayList copy in onCreateView, which is why clear and
		// addAll work here; an adapter backed directly by an array would reject clear.
		ArrayAdapter<Byte> adaptor = (ArrayAdapter<Byte>)spinner.getAdapter();
		adaptor.clear();
		adaptor.addAll(new ArrayList<>(Arrays.asList(OUTPUT_LEVELS)));
		spinner.setSelection(0);
	}

	private void showChannelDialog(int i) {
		// Model codes above 0x30 get ChannelDialogFragment and all others get ChannelSelectDialog;
		// both use request code 0, which onActivityResult answers.
		if(ModelConfig.getModelCode(variant) > 0x30) {
			ChannelDialogFragment dialog = ChannelDialogFragment.newInstance(i);
			dialog.setTargetFragment(this, 0);
			dialog.show(getParentFragmentManager(), "dialog");
		} else {
			ChannelSelectDialog dialog = ChannelSelectDialog.newInstance(i);
			dialog.setTargetFragment(this, 0);
			dialog.show(getParentFragmentManager(), "dialog");
		}
	}

	private void showDcDialog(int i) {
		// onCleared is empty in this class, so this call currently has no effect before the dialog
		// opens.
		onCleared();
		UhfModeDialog dialog = UhfModeDialog.newInstance(i);
		dialog.setTargetFragment(this, 0);
		dialog.show(getParentFragmentManager(), "dialog");
	}

	private ArrayAdapter getSpinnerAdapter(Spinner spinner) {
		return (ArrayAdapter) spinner.getAdapter();
	}

	/**
	 * Decodes a two-bit field: 0 and 3 give "AUTO", 1 gives "ON", 2 gives "OFF".
	 */
	private String dcModeLabel(int i) {
		if (i != 0) {
			return i != 1 ? i != 2 ? "AUTO" : "OFF" : "ON";
		} else {
			return "AUTO";
		}
	}

	// Entries in the 5..12 range are dropped when DAB is switched on
	private boolean hasDeletedChannels(int i) {
		// Stops at the first entry whose minor lies in 0x05..0x0c and returns true; an empty group
		// returns false.
		Iterator iter = config.groups[i].iterator();

		Version channel;
		do {
			if (!iter.hasNext()) {
				return false;
			}

			channel = (Version) iter.next();
		} while(channel.minor < 0x05 || channel.minor  > 0x0c);

		return true;
	}

	public static Fragment newInstance(int variant) {
		Fragment fragment = new Avant6ConfigFragment();
		Bundle args = new Bundle();
		args.putInt("variante", variant);
		fragment.setArguments(args);
		return fragment;
	}

	private void onDabToggled() {
		if(dabToggle.isChecked()) {
			boolean borrados = false;
			// Checks both groups, 0 and 1, so the warning appears if either one holds entries that
			// would be lost.
			for(int uhf = 0; uhf < 2; uhf++) {
				if (hasDeletedChannels(uhf))
					borrados = true;
			}
			if(borrados) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.dlg_vhf_channels_deleted_title);
				builder.setMessage(R.string.dlg_vhf_channels_deleted_msg);
				builder.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						for(int uhf = 0; uhf < 2; uhf++) {
							removeDeletedChannels(uhf);
						}
						// Removal edits only the groups, so the slots are rebuilt from them before
						// the special entry is set.
						config.syncSlotsFromGroups();
						config.setSpecialEntry(true);
						refreshViews();
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Cancel undoes only the toggle; config was not touched, so nothing else
						// needs reverting.
						dabToggle.setChecked(false);
					}
				});
				AlertDialog dlgDeletedChs = builder.create();
				dlgDeletedChs.show();
			} else {
				// With nothing to remove, DAB is enabled at once and no dialog is shown.
				config.setSpecialEntry(true);
			}
		} else {
			config.setSpecialEntry(false);
		}
	}

	private void onFmToggled() {
		if(fmToggle.isChecked()) {
			config.mode = 1;
		} else {
			config.mode = 0;
		}
	}

	private void onEqualizationSelected() {
		config.level = (Byte)equalizationSpinner.getSelectedItem();
		// Derived level, e.g. limit 0x64 (100) and level 2 give 100 - 10 - 2 = 88 for FM and 100 -
		// 3 - 2 = 95 for DAB.
		fmLevelText.setText(String.valueOf(config.limit - 10 - config.level));
		dabLevelText.setText(String.valueOf(config.limit - 3 - config.level));
	}

	private void onOutputLevelSelected() {
		// For these variants the stored limit is 4 above the listed entry, e.g. picking 0x60 (96)
		// stores 100; refreshViews subtracts 4 again to find the position.
		if (ModelConfig.isUnsupportedFeature(variant)) {
			config.limit = (byte) ((((Byte) outputLevelSpinner.getSelectedItem())) + 4);
		} else {
			config.limit = ((Byte) outputLevelSpinner.getSelectedItem());
		}
		fmLevelText.setText(String.valueOf(config.limit - 10 - config.level));
		dabLevelText.setText(String.valueOf(config.limit - 3 - config.level));
	}

	private void removeDeletedChannels(int i) {
		Iterator iter = config.groups[i].iterator();

		// Removal goes through the iterator so the list can shrink during the walk without a
		// ConcurrentModificationException.
		while(iter.hasNext())
		{
			Version item = (Version)iter.next();
			if(item.minor >= 0x05 && item.minor <= 0x0c)
				iter.remove();
		}
	}

	private void refreshViews() {
		TextView dc_uhf1 = ((TextView) rootView.findViewById(R.id.textView_uhf1_DC));
		TextView dc_uhf2 = ((TextView) rootView.findViewById(R.id.textView_uhf2_DC));
		// UHF1 uses bits 0-1 of header and UHF2 uses bits 2-3; e.g. header 0x06 gives UHF1 = 2
		// ("OFF") and UHF2 = 1 ("ON").
		dc_uhf1.setText(dcModeLabel(config.header & 0x03));
		dc_uhf2.setText(dcModeLabel(config.header >> 0x02 & 0x03));

		uhf1Adapter.setChannels(config.groups[0]);
		uhf2Adapter.setChannels(config.groups[1]);
		uhf1Adapter.notifyDataSetChanged();
		uhf2Adapter.notifyDataSetChanged();
		// Setting the adapter again after the data change makes each grid rebuild its cells from
		// the new labels.
		uhf1Grid.setAdapter(uhf1Adapter);
		uhf2Grid.setAdapter(uhf2Adapter);

		Integer outLevelPos;
		ArrayAdapter adapter = (ArrayAdapter)getSpinnerAdapter(outputLevelSpinner);
		if (ModelConfig.isUnsupportedFeature(variant)) {
			// The cast to byte makes the boxed key a Byte, so getPosition's equals test can match
			// the Byte list entries; an int key would never match.
			outLevelPos = adapter.getPosition((byte) (config.limit - 4));
		} else {
			outLevelPos = adapter.getPosition((byte) config.limit);
		}
		if (outLevelPos >= 0) {
			outputLevelSpinner.setSelection(outLevelPos);
		} else {
			// If the saved limit is not in the list, position 0 is used instead.
			outputLevelSpinner.setSelection(0);
		}

		Integer equalPosition = getSpinnerAdapter(equalizationSpinner).getPosition(config.level);
		if(equalPosition >= 0) {
			equalizationSpinner.setSelection(equalPosition);
		} else {
			equalizationSpinner.setSelection(0);
		}

		if(config.mode == 0) {
			fmToggle.setChecked(false);
		} else {
			fmToggle.setChecked(true);
		}

		fmLevelText.setText(String.valueOf(config.limit - 10 - config.level));

		// DAB only exists on legacy models; on others the toggle is forced off and its level text
		// is cleared.
		if (ModelConfig.isLegacyModel(variant)) {
			if (config.isBasicSetup()) {
				dabToggle.setChecked(true);
			} else {
				dabToggle.setChecked(false);
			}

			dabLevelText.setText(String.valueOf(config.limit - 3 - config.level));
		} else {
			dabToggle.setChecked(false);
			dabLevelText.setText("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_config_avant6, container, false);

		// Assumes the host activity is MainActivity; the cast fails under any other host.
		config = ((MainActivity)(activity = (MainActivity)getActivity())).getConfig();

		rootView.findViewById(R.id.layout_dc_uhf1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDcDialog(0);
			}
		});

		rootView.findViewById(R.id.layout_dc_uhf2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDcDialog(1);
			}
		});

		rootView.findViewById(R.id.channels_uhf1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChannelDialog(0);
			}
		});

		rootView.findViewById(R.id.channels_uhf2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChannelDialog(1);
			}
		});

		uhf1Grid = (GridView)rootView.findViewById(R.id.grid_channels_uhf1);
		uhf1Adapter = new ChannelGridAdapter(activity, config.groups[0]);
		uhf1Grid.setAdapter(uhf1Adapter);
		uhf1Grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				showChannelDialog(0);
			}
		});

		uhf2Grid = (GridView)rootView.findViewById(R.id.grid_channels_uhf2);
		uhf2Adapter = new ChannelGridAdapter(activity, config.groups[1]);
		uhf2Grid.setAdapter(uhf2Adapter);
		uhf2Grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				showChannelDialog(1);
			}
		});

		outputLevelSpinner = (Spinner)rootView.findViewById(R.id.spinner_nivel_salida);
		ArrayList<Byte> list = new ArrayList<Byte>(Arrays.asList(OUTPUT_LEVELS));
		ArrayAdapter<Byte> adapter = new ArrayAdapter<Byte>(getActivity(), android.R.layout.simple_spinner_dropdown_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		outputLevelSpinner.setAdapter(adapter);
		// The listeners are attached after the initial setSelection(0) calls; the selection that
		// refreshViews restores is what ends up shown.
		outputLevelSpinner.setSelection(0);
		outputLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onOutputLevelSelected();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		equalizationSpinner = (Spinner)rootView.findViewById(R.id.spinner_ecualizacion);
		ArrayAdapter<Byte> equalizerAdapter = new ArrayAdapter<Byte>(getActivity(), android.R.layout.simple_spinner_dropdown_item, EQUALIZATION_VALUES);
		equalizerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		equalizationSpinner.setAdapter(equalizerAdapter);
		equalizationSpinner.setSelection(0);
		equalizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onEqualizationSelected();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		fmToggle = (ToggleButton)rootView.findViewById(R.id.fm_on);
		fmToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFmToggled();
			}
		});
		fmLevelText = (TextView)rootView.findViewById(R.id.nivel_fm);

		dabToggle = (ToggleButton)rootView.findViewById(R.id.dab_on);
		dabToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDabToggled();
			}
		});

		dabLevelText = (TextView)rootView.findViewById(R.id.nivel_dab);

		// Order matters: this resets the output list, and refreshViews then selects the saved
		// value.
		actualizaEstadoDAB();
		refreshViews();

		return rootView;
	}

	@Override
	public void onCleared() {

	}

	@Override
	public void onPause() {
		super.onPause();
		this.onCleared();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pulls the activity's current reference each time the fragment resumes, so a variant
		// change made elsewhere is applied.
		this.onReferenceSelected(this.activity.reference);
	}

	@Override
	public void onReferenceSelected(int variant) {
		// The DAB row and output list are rebuilt only when the variant really changes; the
		// widgets are refreshed either way.
		if (this.variant != variant) {
			this.variant = variant;
			this.actualizaEstadoDAB();
		}
		this.refreshViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 0) {
			// -1 is Activity.RESULT_OK; the dialogs opened with request code 0 report success this
			// way, and the screen then re-reads config.
			if (resultCode == -1) {
				this.refreshViews();
			}
		}
		if(requestCode == 3) {
			if(resultCode == android.app.Activity.RESULT_OK) {
				refreshViews();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(this.getArguments() != null) {
			// The key must match the one newInstance writes; if the arguments are absent, variant
			// stays 0.
			this.variant = this.getArguments().getInt("variante");
		}
	}

	/**
	 * Turns a channel list into grid labels taken from each entry's major value, padded with blank
	 * cells up to a multiple of columns.
	 */
	private static final class ChannelGridAdapter extends BaseAdapter {
		private int columns = 5;
		private ArrayList labels = new ArrayList();

		private ChannelGridAdapter(Activity activity, ArrayList<Version> channels) {
			for(Version item : channels) {
				this.labels.add(String.valueOf(item.major));
			}

			// Pad the last row so the grid is always filled
			if(channels.size() % columns != 0) {
				int i;
				for(i = columns - channels.size() % columns; i != 0; --i) {
					this.labels.add("  ");
				}
			}
		}

		/**
		 * Replaces every label; the caller must call notifyDataSetChanged afterwards, as
		 * refreshViews does.
		 */
		public void setChannels(ArrayList<Version> channels) {
			this.labels.clear();

			for(Version strLabel : channels) {
				this.labels.add(String.valueOf(strLabel.major));
			}

			if(channels.size() % columns != 0) {
				for(int i = columns - channels.size() % columns; i != 0; --i) {
					this.labels.add("  ");
				}
			}
		}

		@Override
		public int getCount() {
			return labels.size();
		}

		@Override
		public Object getItem(int i) {
			return labels.get(i);
		}

		@Override
		public long getItemId(int i) {
			return (long)i;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			// Recycled views are reused, and only the label text is changed for the new position.
			if(view == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view = inflater.inflate(R.layout.grid_item_ch_avant6, parent, false);
			}
			TextView label = (TextView)view.findViewById(R.id.grid_item_label);
			label.setText((String)labels.get(i));
			return view;
		}
	}
}
