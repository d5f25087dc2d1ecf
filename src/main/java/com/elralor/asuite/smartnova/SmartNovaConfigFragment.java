/*
 * Shows the three channel groups of the shared MixerConfig as grids and the output level as a
 * spinner, and opens ChannelSelectDialog for a group when its label or grid is tapped. The dialog
 * saves into the config and then calls onActivityResult with request code 3, which redraws through
 * refreshView. The spinner lists either absolute levels 75 to 60 or offsets 15 to 0 depending on
 * activity.units, and saveLevel and refreshView convert between the two by 60. refreshView also
 * disables every control and shows a message when the device is disconnected or
 * device.isAdjustEnabled() is false.
 */
package com.elralor.asuite.smartnova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import widget.ProgressCallback;

public class SmartNovaConfigFragment extends Fragment implements ProgressCallback {

    TextView messageView;

    private Spinner levelSpinner;
    private MainActivity activity;

    GridView gridUhf1;
    GridView gridUhf2;
    GridView gridUhf3;

    ChannelGridAdapter adapterUhf1;
    ChannelGridAdapter adapterUhf2;
    ChannelGridAdapter adapterUhf3;

    private MixerConfig channelData;

    /**
     * Copy of activity.units; 1 selects the offset level list, any other value the direct list.
     * onProgress keeps it current.
     */
    private int deviceModel;
    /**
     * Set from the "variante" argument in onCreate and then from activity.referenceCode on each
     * onResume via onProgress.
     */
    private int variant;
    private View rootView;

    /**
     * Levels for any deviceModel other than 1, highest first; index k holds 75 - k.
     */
    private static final Byte[] levelsDirect={(byte)75, (byte)74, (byte)73, (byte)72, (byte)71,
            (byte)70, (byte)69, (byte)68, (byte)67, (byte)66, (byte)65, (byte)64, (byte)63,
            (byte)62, (byte)61, (byte)60};
    /**
     * Levels for deviceModel 1; index k holds 15 - k, which is levelsDirect[k] - 60, so a level
     * keeps the same spinner position in either list.
     */
    private static final Byte[] levelsOffset={(byte)15, (byte)14, (byte)13, (byte)12, (byte)11,
            (byte)10, (byte)9, (byte)8, (byte)7, (byte)6, (byte)5, (byte)4, (byte)3, (byte)2,
            (byte)1, (byte)0};

    /**
     * Swaps the spinner items in place when the unit model changes and falls back to the first
     * item; onProgress then calls refreshView to reselect the stored level.
     */
    private void reloadLevelOptions() {
        ArrayAdapter<Byte> adapter = (ArrayAdapter<Byte>) levelSpinner.getAdapter();
        adapter.clear();
        List items;
        if (deviceModel == 1) {
            items = new ArrayList<>(Arrays.asList(levelsOffset));
        } else {
            items = new ArrayList<>(Arrays.asList(levelsDirect));
        }
        adapter.addAll(items);
        levelSpinner.setSelection(0);
    }

    /**
     * The target fragment is what the dialog's OK handler calls back; the 0 here is not checked,
     * since the dialog passes request code 3 itself.
     */
    private void openChannelDialog(int option) {
        ChannelSelectDialog dialog = ChannelSelectDialog.newInstance(option);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Turns a group's entries into grid labels, padded with blank labels to fill whole rows of 5,
     * e.g. 7 channels give 7 labels plus 3 blanks; an empty group gives no cells.
     */
    private static final class ChannelGridAdapter extends BaseAdapter {
        private int columns = 5;

        private ArrayList<String> labels;

        private ChannelGridAdapter(Activity activity, ArrayList<ChannelEntry> ch) {
            labels = new ArrayList<>();

            for (ChannelEntry entry : ch) {
                labels.add(String.valueOf(entry.channel));
            }
            if (ch.size()%columns != 0) {
                int i = columns - ch.size()%columns;
                while (i != 0) {
                    labels.add("  ");
                    i--;
                }
            }
        }

        /**
         * Same padding as the constructor; callers must call notifyDataSetChanged afterwards, as
         * refreshView does.
         */
        public void setChannels(ArrayList<ChannelEntry> ch) {
            labels.clear();

            for (ChannelEntry entry : ch) {
                labels.add(String.valueOf(entry.channel));
            }
            if (ch.size()%columns != 0) {
                int i = columns - ch.size()%columns;
                while (i != 0) {
                    labels.add("  ");
                    i--;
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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View resultView = view;
            // Inflates only when no recycled view is offered.
            if (view == null) {
                resultView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_ch_avant6, viewGroup, false);
            }
            TextView channel = (TextView) resultView.findViewById(R.id.grid_item_label);
            channel.setText(labels.get(i));
            return resultView;
        }
    }

    private ArrayAdapter<Byte> adapterOf(Spinner spinner) {
        return (ArrayAdapter<Byte>) spinner.getAdapter();
    }

    public static Fragment newInstance(int variant) {
        Fragment fragment = new SmartNovaConfigFragment();
        Bundle args = new Bundle();
        args.putInt("variante", variant);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Offset items are stored as absolute levels, e.g. offset 5 becomes outLevel 65; direct items
     * are stored as they are.
     */
    private void saveLevel() {
        if (deviceModel == 1) {
            channelData.outLevel = (byte)((byte)levelSpinner.getSelectedItem() + 60);
        } else {
            channelData.outLevel = (byte)levelSpinner.getSelectedItem();
        }
    }

    /**
     * Covers the grids, the three group labels that open the dialog, and the spinner.
     */
    private void setControlsEnabled(boolean state) {
        gridUhf1.setEnabled(state);
        gridUhf2.setEnabled(state);
        gridUhf3.setEnabled(state);

        rootView.findViewById(R.id.channels_uhf1).setEnabled(state);
        rootView.findViewById(R.id.channels_uhf2).setEnabled(state);
        rootView.findViewById(R.id.channels_uhf3).setEnabled(state);

        levelSpinner.setEnabled(state);
    }

    /**
     * Redraws everything from the config; it runs on view creation, on each resume through
     * onProgress and after an OK from the channel dialog.
     */
    private void refreshView() {
        adapterUhf1.setChannels(channelData.filterGroups[0]);
        adapterUhf2.setChannels(channelData.filterGroups[1]);
        adapterUhf3.setChannels(channelData.filterGroups[2]);

        adapterUhf1.notifyDataSetChanged();
        adapterUhf2.notifyDataSetChanged();
        adapterUhf3.notifyDataSetChanged();

        gridUhf1.setAdapter(adapterUhf1);
        gridUhf2.setAdapter(adapterUhf2);
        gridUhf3.setAdapter(adapterUhf3);

        Integer position;

        ArrayAdapter<Byte> adapter = adapterOf(levelSpinner);

        position = adapter.getPosition(channelData.outLevel);

        // Finds the spinner item for the stored level, e.g. outLevel 65 gives offset 5 at position
        // 10 for model 1, or 65 at position 10 otherwise; getPosition returns -1 when the item is
        // absent.
        if (deviceModel == 1) {
            position = adapter.getPosition((byte)(channelData.outLevel - 60));
        } else {
            position = adapter.getPosition(channelData.outLevel);
        }

        if (position >= 0) {
            levelSpinner.setSelection(position);
        } else {
            // A level missing from the list falls back to the first item; when this changes the
            // selection, the spinner listener runs saveLevel and stores that item in outLevel.
            levelSpinner.setSelection(0);
        }

        // Disconnection is checked before power: the message is shown, the controls are disabled
        // and the method returns.
        if (!activity.device.isConnected()) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(getString(R.string.text_no_connect));

            setControlsEnabled(false);
            return;
        }

        boolean hasPower = activity.device.isAdjustEnabled();

        // When connected, the controls follow isAdjustEnabled, with a no-power message when it is
        // false.
        if (hasPower) {
            setControlsEnabled(true);
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(getString(R.string.text_no_power));
            messageView.setVisibility(View.VISIBLE);

            setControlsEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();

        channelData = activity.getConfig();

        // Initial model; onProgress compares activity.units against this to detect a change.
        deviceModel = activity.units;

        rootView = inflater.inflate(R.layout.fragment_config_smartnova, container, false);

        // Each label and its grid open the dialog for their own group index 0, 1 or 2.
        rootView.findViewById(R.id.channels_uhf1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannelDialog(0);
            }
        });

        rootView.findViewById(R.id.channels_uhf2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannelDialog(1);
            }
        });

        rootView.findViewById(R.id.channels_uhf3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannelDialog(2);
            }
        });

        gridUhf1 = rootView.findViewById(R.id.grid_channels_uhf1);
        // The adapter copies labels now; later changes reach it only through setChannels in
        // refreshView.
        adapterUhf1 = new ChannelGridAdapter(activity, channelData.filterGroups[0]);
        gridUhf1.setAdapter(adapterUhf1);
        gridUhf1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openChannelDialog(0);
            }
        });

        gridUhf2 = rootView.findViewById(R.id.grid_channels_uhf2);
        adapterUhf2 = new ChannelGridAdapter(activity, channelData.filterGroups[1]);
        gridUhf2.setAdapter(adapterUhf2);
        gridUhf2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openChannelDialog(1);
            }
        });

        gridUhf3 = rootView.findViewById(R.id.grid_channels_uhf3);
        adapterUhf3 = new ChannelGridAdapter(activity, channelData.filterGroups[2]);
        gridUhf3.setAdapter(adapterUhf3);
        gridUhf3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                openChannelDialog(2);
            }
        });

        /* Output level */
        levelSpinner = rootView.findViewById(R.id.spinner_nivel_salida);

        List<Byte> items;
        // Initial level list for the model, chosen the same way as in reloadLevelOptions.
        if (deviceModel == 1) {
            items = new ArrayList<>(Arrays.asList(levelsOffset));
        } else {
            items = new ArrayList<>(Arrays.asList(levelsDirect));
        }

        ArrayAdapter<Byte> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(adapter);
        levelSpinner.setSelection(0);
        // Writes the picked level into the config right away; there is no separate save step.
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                saveLevel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Assigned before refreshView, which writes the connection messages into it.
        messageView = rootView.findViewById(R.id.smartnova_config_msg);

        refreshView();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // onDone does nothing, so pausing adds nothing beyond the superclass.
        onDone();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passes referenceCode as the progress value, which also re-reads the unit model and
        // redraws.
        onProgress(activity.referenceCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the channel dialog's OK handler sends this code.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            /* Lets's sync gui state from configuration data */
            refreshView();
        }
    }

    @Override
    public void onProgress(int extra) {
        this.variant = extra;

        // A changed unit model swaps the level list before refreshView looks up the stored level
        // in it.
        if (deviceModel != activity.units) {
            deviceModel = activity.units;

            /* Update levels */
            reloadLevelOptions();
        }

        refreshView();
    }

    @Override
    public void onDone() {
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // onResume later replaces this through onProgress.
            variant = getArguments().getInt("variante");
        }
    }
}
