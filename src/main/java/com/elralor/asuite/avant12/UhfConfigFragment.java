/*
 * Edits the UHF part of the activity's current DeviceConfig: four input groups, an output level
 * and an equalizer value. onCreateView takes the config and activity.units from MainActivity. It
 * binds one ChannelListAdapter per config.groups entry, wires each group's mode row to one dialog
 * and its list and channels view to another, then fills both spinners. Spinner selections write
 * straight into config.limit and config.minSlot, while refreshViews reads the config back into
 * labels, list visibility, the fourth group's header and the spinner positions. onResume and
 * onProgress update the variant, the level list and the DAB title, and dialogs returning RESULT_OK
 * under request code 3 or 6 trigger a redraw.
 */
package com.elralor.asuite.avant12;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elralor.asuite.R;

import widget.ProgressCallback;
import widget.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives progress callbacks through onProgress, which carries a variant value; onDone has an
 * empty body.
 */
public class   UhfConfigFragment extends Fragment implements ProgressCallback {
    /**
     * Output level choices for the default case, 118 down to 90 in steps of one, 29 entries;
     * spinner position 0 shows the first value.
     */
    private static final Byte[] levelsDefault = {118, 117, 116, 115, 114, 113, 112, 111, 110, 109, 108, 107, 106,
            105, 104, 103, 102, 101, 100, 99, 98, 97, 96, 95, 94, 93, 92, 91, 90};

    /**
     * Used instead of levelsDefault when DeviceUtils.usesAltLevels(variant) is true and mode is
     * not 1: 114 down to 86, also 29 entries.
     */
    private static final Byte[] levelsAlt = { 114, 113,
            112, 111, 110, 109, 108, 107, 106, 105, 104, 103, 102,
            101, 100, 99, 98, 97, 96, 95, 94, 93, 92, 91, 90, 89, 88,87,86};

    /**
     * Chosen when mode is 1 and the variant does not use alt levels: 58 down to 30, 29 entries.
     */
    private static final Byte[] levelsLow = { 58, 57, 56, 55, 54, 53,
            52, 51, 50, 49, 48, 47, 46, 45, 44, 43, 42, 41, 40, 39, 38, 37,
            36, 35, 34,33,32,31,30};

    /**
     * Chosen when mode is 1 and the variant uses alt levels: 54 down to 26, 29 entries.
     */
    private static final Byte[] levelsLowAlt = { 54, 53, 52, 51, 50, 49,
            48, 47, 46, 45, 44, 43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33,
            32, 31, 30,29,28,27,26};

    /**
     * Equalizer choices; the selected Byte itself is stored in config.minSlot, so position and
     * value coincide for these six entries.
     */
    private static final Byte[] equalizerModes = {0, 1, 2, 3, 4, 5};

    /**
     * One adapter per input group, each built over the matching config.groups list, so
     * refreshViews calls notifyDataSetChanged on them to redraw.
     */
    ChannelListAdapter adapterUhf1;
    ChannelListAdapter adapterUhf2;
    ChannelListAdapter adapterUhf3;
    ChannelListAdapter adapterUhf4;



    private MainActivity activity;
    /**
     * Taken from activity.getCurrentConfig() in onCreateView; the spinner listeners write into it
     * and refreshViews reads from it.
     */
    private DeviceConfig config;
    /**
     * Set from the "variante" argument in onCreate, then replaced on each onProgress call; picks
     * the level table and the DAB title.
     */
    private int variant;
    /**
     * Last seen value of activity.units; onProgress compares against it to decide whether the
     * level list must be rebuilt, and 1 selects the low tables.
     */
    private int mode;


    TextView titleUhf4;

    /**
     * May be absent from the layout, in which case headerIn, headerDab and headerOut stay null and
     * refreshViews skips them.
     */
    View headerUhf4;
    TextView headerIn;
    TextView headerDab;
    TextView headerOut;

    private View rootView;
    private ListView listUhf1;
    private ListView listUhf2;
    private ListView listUhf3;
    private ListView listUhf4;
    private Spinner outputSpinner;
    private Spinner equalizerSpinner;



    /**
     * Replaces the output spinner's contents with a copy of one of the four tables, chosen by
     * usesAltLevels(variant) and whether mode is 1, then moves to position 0. Example: alt levels
     * with mode 1 gives levelsLowAlt, so position 0 shows 54. The spinner must already hold the
     * ArrayAdapter set in onCreateView.
     */
    private void refreshOutputLevels(){
        ArrayAdapter adapter=(ArrayAdapter)outputSpinner.getAdapter();
        adapter.clear();
        List<Byte> levels;
        if (DeviceUtils.usesAltLevels(variant)){
            if (mode == 1) {
                levels=new ArrayList<>(Arrays.asList(levelsLowAlt));
            } else {
                levels=new ArrayList<>(Arrays.asList(levelsAlt));
            }

        } else {
            if (mode == 1) {
                levels= new ArrayList<>(Arrays.asList(levelsLow));
            } else {
                levels= new ArrayList<>(Arrays.asList(levelsDefault));
            }

        }
        adapter.addAll(levels);
        outputSpinner.setSelection(0);
    }


    /**
     * Opens ChannelsDialogFragment for group index 0 to 3, with this fragment as target under
     * request code 0 so the dialog can reach it.
     */
    private void showChannelsDialog(final int group) {

        DialogFragment newFragment = ChannelsDialogFragment.newInstance(group);
        newFragment.setTargetFragment(UhfConfigFragment.this, 0);
        newFragment.show(getParentFragmentManager(), "dialog");
    }

    /**
     * Same pattern for ChannelDialog2, opened from a group's mode row; onDone runs first and has
     * an empty body.
     */
    private void showUhfDialog(final int uhf) {
        onDone();
        DialogFragment newFragment = ChannelDialog2.newInstance(uhf);
        newFragment.setTargetFragment(UhfConfigFragment.this, 0);
        newFragment.show(getParentFragmentManager(), "dialog");
    }
    private ArrayAdapter getSpinnerAdapter(Spinner spinner){
        return (ArrayAdapter) spinner.getAdapter();
    }
    /**
     * Maps an input mode code to its label: 1 is ON, 2 is OFF, and any other value, including 0 or
     * negatives, shows AUTO.
     */
    private String labelForMode(int uhfMode){

        switch (uhfMode) {
            case 1:
                return "ON";
            case 2:
                return "OFF";
            default:
                return "AUTO";

        }

    }
    /**
     * The variant travels under the key "variante" and is read back in onCreate.
     */
    public static Fragment newInstance(int variant) {
        Fragment f = new UhfConfigFragment();
// Supply the variant as an argument.
        Bundle args = new Bundle();
        args.putInt("variante", variant);
        f.setArguments(args);
        return f;
    }

    private void onEqualizerSelected() {
        // The cast relies on the spinner holding Byte items, as equalizerModes supplies; selecting
        // 3 stores 3.
        config.minSlot = (Byte) equalizerSpinner.getSelectedItem();
    }
    private void onOutputLevelSelected() {
        // Stores 118 minus the selected position, whichever table is shown: position 5 gives 113,
        // and refreshViews reverses this to find the position again.
        config.limit = (byte)(118 - outputSpinner.getSelectedItemPosition());
    }
    /**
     * Pushes config into the views; it expects four entries in inputModes and groups and must run
     * after onCreateView has built the adapters and lists.
     */
    private void refreshViews() {



        ((TextView)rootView.findViewById(R.id.textView_uhf1_DC)).setText(labelForMode(config.inputModes[0]));
        ((TextView)rootView.findViewById(R.id.textView_uhf2_DC)).setText(labelForMode(config.inputModes[1]));
        ((TextView)rootView.findViewById(R.id.textView_uhf3_DC)).setText(labelForMode(config.inputModes[2]));
        ((TextView)rootView.findViewById(R.id.textView_uhf4_DC)).setText(labelForMode(config.inputModes[3]));

        adapterUhf1.notifyDataSetChanged();
        adapterUhf2.notifyDataSetChanged();
        adapterUhf3.notifyDataSetChanged();
        adapterUhf4.notifyDataSetChanged();

        // INVISIBLE rather than GONE, so an empty group keeps its space in the layout.
        if (config.groups[0].size() == 0) {
            listUhf1.setVisibility(View.INVISIBLE);
        } else {
            listUhf1.setVisibility(View.VISIBLE);
        }

        if (config.groups[1].size() == 0) {
            listUhf2.setVisibility(View.INVISIBLE);
        } else {
            listUhf2.setVisibility(View.VISIBLE);
        }

        if (config.groups[2].size() == 0) {
            listUhf3.setVisibility(View.INVISIBLE);
        } else {
            listUhf3.setVisibility(View.VISIBLE);
        }

        if (config.groups[3].size() == 0) {
            listUhf4.setVisibility(View.INVISIBLE);
        } else {
            listUhf4.setVisibility(View.VISIBLE);
        }
        // With exactly one item in the fourth group that is a SwitchSetting at position 1, the
        // header shows only DAB; otherwise it shows IN and OUT. The && stops get(0) from running
        // on other sizes, and the cast throws ClassCastException if that single item is another
        // type.
        if((config.groups[3].size()==1)&&((SwitchSetting)config.groups[3].get(0)).position==1)    {
            if (headerIn!=null){
                headerIn.setText("");
            }
            if (headerDab!=null){
                headerDab.setText("DAB");
            }
            if (headerOut!=null){
                headerOut.setText("");
            }
        }else{
            if (headerIn!=null){
                headerIn.setText("IN");
            }
            if (headerDab!=null){
                headerDab.setText("   ");
            }
            if (headerOut!=null){
                headerOut.setText("OUT");
            }
        }

        ArrayAdapter adapter=getSpinnerAdapter(outputSpinner);
        // Inverse of onOutputLevelSelected: limit 113 gives position 5. A limit above 118 makes
        // the index negative and falls back to position 0.
        Integer index=118 - config.limit;
        if (index >=0) {
            outputSpinner.setSelection(index);
        } else {
            outputSpinner.setSelection(0);
        }
        adapter=getSpinnerAdapter(equalizerSpinner);

        // getPosition finds the value by equals among equalizerModes, so minSlot 4 selects
        // position 4, while a value outside 0 to 5 returns -1 and falls back to position 0.
        index=adapter.getPosition(config.minSlot);
        if (index >=0){
            equalizerSpinner.setSelection(index);
        }else{
            equalizerSpinner.setSelection(0);
        }

    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast throws. mode starts from activity.units,
        // so onProgress rebuilds levels only after units change.
        activity=((MainActivity)getActivity());
        config=activity.getCurrentConfig();
        this.mode=activity.units;
        rootView = inflater.inflate(R.layout.fragment_config_avant12_uhf, container, false);
        rootView.findViewById(R.id.layout_dc_uhf1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showUhfDialog(0);
            }
            });
        rootView.findViewById(R.id.layout_dc_uhf2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showUhfDialog(1);
            }
        });
        rootView.findViewById(R.id.layout_dc_uhf3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showUhfDialog(2);
            }
        });
        rootView.findViewById(R.id.layout_dc_uhf4).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            showUhfDialog(3);
        }
        });
        titleUhf4=(TextView) rootView.findViewById(R.id.textView_UHF4);
        // Kept final so the list click listener below can check whether this channels view is
        // enabled.
        final View channelsUhf1=(View)rootView.findViewById(R.id.channels_uhf1);
        channelsUhf1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChannelsDialog(0);
            }
        });
        final View channelsUhf2=(View)rootView.findViewById(R.id.channels_uhf2);
        channelsUhf2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChannelsDialog(1);
            }
        });
        final View channelsUhf3=(View)rootView.findViewById(R.id.channels_uhf3);
        channelsUhf3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChannelsDialog(2);
            }
        });
        final View channelsUhf4=(View)rootView.findViewById(R.id.channels_uhf4);
        channelsUhf4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChannelsDialog(3);
            }
        });
        headerUhf4=(View)rootView.findViewById(R.id.layout_header_channels_uhf4);

        if (headerUhf4!=null) {

            headerIn = (TextView) headerUhf4.findViewById(R.id.list_channels_header_IN);
            headerDab = (TextView) headerUhf4.findViewById(R.id.list_channels_header_DAB);
            headerOut = (TextView) headerUhf4.findViewById(R.id.list_channels_header_OUT);

        }

        listUhf1 = (ListView)rootView.findViewById(R.id.list_uhf1);

        adapterUhf1 = new ChannelListAdapter(activity, config.groups[0],false);
        listUhf1.setAdapter(adapterUhf1);
        listUhf1.setTextFilterEnabled(true);

        listUhf1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping a list row opens the channels dialog only while the matching channels
                // view is enabled, so disabling that view also blocks the list.
                if (channelsUhf1.isEnabled()) {
                    showChannelsDialog(0);
                }

            }
        });

        listUhf2 = (ListView)rootView.findViewById(R.id.list_uhf2);
        adapterUhf2 = new ChannelListAdapter(activity, config.groups[1],false);

        listUhf2.setAdapter(adapterUhf2);
        listUhf2.setTextFilterEnabled(true);
        listUhf2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (channelsUhf2.isEnabled()) {
                    showChannelsDialog(1);
                }
            }
        });

        listUhf3 = (ListView)rootView.findViewById(R.id.list_uhf3);
        adapterUhf3 = new ChannelListAdapter(activity, config.groups[2],false);

        listUhf3.setAdapter(adapterUhf3);
        listUhf3.setTextFilterEnabled(true);
        listUhf3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (channelsUhf3.isEnabled()) {
                    showChannelsDialog(2);
                }
            }
        });

        listUhf4 = (ListView)rootView.findViewById(R.id.list_uhf4);
        adapterUhf4 = new ChannelListAdapter(activity, config.groups[3],false);

        listUhf4.setAdapter(adapterUhf4);
        listUhf4.setTextFilterEnabled(true);

        listUhf4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (channelsUhf4.isEnabled()) {
                    showChannelsDialog(3);
                }
            }
        });

        outputSpinner =(Spinner)rootView.findViewById(R.id.spinner_nivel_salida);
        // Filled later by refreshOutputLevels()
        ArrayList<Byte> levels=new ArrayList<>();
        ArrayAdapter<Byte> adapter;
        // Built over a mutable ArrayList so refreshOutputLevels can clear and refill it; an
        // ArrayAdapter built from an array, like the equalizer one below, throws
        // UnsupportedOperationException on clear.
        adapter  = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item
                , levels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        outputSpinner.setAdapter(adapter);
        outputSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onOutputLevelSelected();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });


        equalizerSpinner =(Spinner)rootView.findViewById(R.id.spinner_ecualizacion);
        // Reuses the local variable; the output adapter stays reachable through outputSpinner.
        adapter= new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item , equalizerModes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        equalizerSpinner.setAdapter(adapter);
        equalizerSpinner.setSelection(0);
        equalizerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onEqualizerSelected();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
        // The level list must be filled before refreshViews selects a position from config.limit;
        // otherwise that selection would point into an empty adapter.
        refreshOutputLevels();

        refreshViews();


        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        onDone();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs with the activity on each resume, passing activity.referenceId as the variant,
        // which replaces the value read from the arguments.
        onProgress(activity.referenceId);
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onProgress(int variant){
        // Only a change in activity.units rebuilds the level list; a new variant on its own
        // changes just the title and the views.
        this.variant=variant;
        if (mode != activity.units){
            mode=activity.units;
            refreshOutputLevels();
        }
        // The fourth group's title gets a " / DAB" suffix when DeviceUtils.showsDab(variant) is
        // true.
        if (DeviceUtils.showsDab(variant)){
            titleUhf4.setText(getResources().getString(R.string.title_v_uhf4) + " / DAB");

        } else {
            titleUhf4.setText(getResources().getString(R.string.title_v_uhf4));
        }
        refreshViews();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 3 or 6 with RESULT_OK redraws from config; other codes and non-OK results
        // change nothing.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                refreshViews();
            }
        };

        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                refreshViews();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the variant stays at its default 0 until onProgress sets it.
        if (getArguments() != null) {
            variant = getArguments().getInt("variante");
        }

    }




}
