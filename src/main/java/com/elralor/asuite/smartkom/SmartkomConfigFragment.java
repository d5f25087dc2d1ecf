/*
 * Shows and edits the live device configuration taken from MainActivity: a DC state label and a
 * channel grid for each of three groups, plus a level spinner. Tapping a group opens a dialog that
 * has this fragment as its target. When a result arrives with request code 3 or 6 and RESULT_OK,
 * refreshViews redraws everything from deviceConfig. The spinner's value table depends on
 * mainActivity.units, and each selection is written straight into deviceConfig.level, with an
 * offset for model 1. onResume goes through onSelect, which rereads units and currentRef and then
 * refreshes.
 */
package com.elralor.asuite.smartkom;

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

import app.dialogs.ConfigReferences;
import app.dialogs.SelectionCallback;

import java.util.ArrayList;
import java.util.Arrays;

public class SmartkomConfigFragment extends Fragment implements SelectionCallback {

    private MainActivity mainActivity;
    private int variant;
    private int productModel;
    private View rootView;
    private Spinner levelSpinner;
    private SmartkomConfig deviceConfig;
    /**
     * Each entry of levelValuesAlt is the entry at the same position here minus 0x3C (0x55 - 0x3C
     * = 0x19 down to 0x3C - 0x3C = 0x00); the model 1 offset in applyLevelSelection and
     * refreshViews relies on this.
     */
    private final static Byte[] levelValues = {0x55, 0x54, 0x53, 0x52, 0x51, 0x50, 0x4F, 0x4E, 0x4D, 0x4C, 0x4B, 0x4A, 0x49,
                                         0x48, 0x47, 0x46, 0x45, 0x44, 0x43, 0x42, 0x41, 0x40, 0x3F, 0x3E, 0x3D, 0x3C};

    private final static Byte[] levelValuesAlt = {0x19, 0x18, 0x17, 0x16, 0x15, 0x14, 0x13, 0x12, 0x11, 0x10, 0x0F, 0x0E, 0x0D,
                                            0x0C, 0x0B, 0x0A, 0x09, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x00};

    GridView gridUhf1, gridUhf2, gridUhf3;
    ChannelGridAdapter adapterUhf1, adapterUhf2, adapterUhf3;


    /**
     * Picks the table by productModel and selects position 0. refreshViews must run afterwards to
     * select the stored level again, as onCreateView and onSelect do.
     */
    private void populateLevelSpinner() {

        // Reuses the adapter created in onCreateView, so this may only run after levelSpinner has
        // its adapter.
        ArrayAdapter<Byte> adapter = (ArrayAdapter<Byte>)levelSpinner.getAdapter();
        adapter.clear();

        ArrayList<Byte> values;

        // Model 1 lists 0x19 down to 0x00; every other model lists 0x55 down to 0x3C.
        if (productModel == 1){
            values = new ArrayList<Byte>(Arrays.asList(levelValuesAlt));
        }else{
            values = new ArrayList<Byte>(Arrays.asList(levelValues));
        }

        adapter.addAll(values);
        levelSpinner.setSelection(0);
    }

    private void showChannelDialog( int groupIndex){
         // variant starts as the "variante" argument, but onSelect, called from onResume, overwrites it
         // with mainActivity.currentRef.
         if(ConfigReferences.isSpecialReference(variant)){
            // Both dialog kinds get this fragment as target with request code 0 and share the tag
            // "dialog".
            FilterDialogFragment channelDialog = FilterDialogFragment.newInstance(groupIndex);
            channelDialog.setTargetFragment(this, 0);
            channelDialog.show(getFragmentManager(), "dialog");
        }else{
            ChannelSelectionDialog channelDialog = ChannelSelectionDialog.newInstance(groupIndex);
            channelDialog.setTargetFragment(this, 0);
            channelDialog.show(getFragmentManager(), "dialog");
        }
    }

    private void showDcStateDialog(int groupIndex){
        onReset();
        ChannelDialog uhfDialog = ChannelDialog.newInstance(groupIndex);
        uhfDialog.setTargetFragment(this, 0);
        uhfDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Maps 1 to ON and 2 to OFF; every other value, 0 included, shows as AUTO.
     */
    private String formatDcState(int dcState){
        switch(dcState){
            case 1:
                return "ON";
            case 2:
                return "OFF";
            default:
                return "AUTO";
        }
    }

    /**
     * The number is stored under "variante" and read back in onCreate.
     */
    public static Fragment newInstance(int sectionNumber) {
        Fragment fragment = new SmartkomConfigFragment();
        Bundle args = new Bundle();
        args.putInt("variante", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }


    private ArrayAdapter getSpinnerAdapter(Spinner spinner){
        return (ArrayAdapter)spinner.getAdapter();
    }


    // For model 1 the spinner shows levels offset by 60 from the stored value
    private void applyLevelSelection(){
        if (productModel == 1){
            deviceConfig.level = (byte)((byte)levelSpinner.getSelectedItem() + 0x3C);
        }else{
            deviceConfig.level = (byte)levelSpinner.getSelectedItem();
        }
    }

    /**
     * Rereads every view from deviceConfig: the three DC labels from portModes, the grids from
     * channelGroups and the spinner from level. It uses rootView, the three grid adapters and a
     * filled spinner, so it must follow the setup in onCreateView.
     */
    private void refreshViews(){

        TextView label;

        label = (TextView)rootView.findViewById(R.id.textView_uhf1_DC);
        label.setText(formatDcState(deviceConfig.portModes[0]));
        label = (TextView)rootView.findViewById(R.id.textView_uhf2_DC);
        label.setText(formatDcState(deviceConfig.portModes[1]));
        label = (TextView)rootView.findViewById(R.id.textView_uhf3_DC);
        label.setText(formatDcState(deviceConfig.portModes[2]));

        // setChannels rebuilds each adapter's labels from the current groups, so channels changed
        // by a dialog show up.
        adapterUhf1.setChannels(deviceConfig.channelGroups[0]);
        adapterUhf2.setChannels(deviceConfig.channelGroups[1]);
        adapterUhf3.setChannels(deviceConfig.channelGroups[2]);

        adapterUhf1.notifyDataSetChanged();
        adapterUhf2.notifyDataSetChanged();
        adapterUhf3.notifyDataSetChanged();

        gridUhf1.setAdapter(adapterUhf1);
        gridUhf2.setAdapter(adapterUhf2);
        gridUhf3.setAdapter(adapterUhf3);

        ArrayAdapter adapter = getSpinnerAdapter(levelSpinner);

        adapter.getPosition(deviceConfig.level);
        Integer spinnerPosition = null;

        if (productModel == 1){
            // The (byte) cast matters: level - 0x3C is an int, and a boxed Integer never equals
            // the Byte items, so getPosition would return -1. A stored 0x55 gives 0x19, which is
            // position 0 of the model 1 table.
            spinnerPosition = adapter.getPosition((byte)(deviceConfig.level - 0x3C));
        }else{
            spinnerPosition = adapter.getPosition(deviceConfig.level);
        }

        // getPosition returns -1 for a level that is not in the current table; position 0 is
        // selected then.
        if(spinnerPosition.intValue() >= 0){
            levelSpinner.setSelection(spinnerPosition.intValue());

        }else{
            levelSpinner.setSelection(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        deviceConfig = mainActivity.getConfig();
        productModel = mainActivity.units;

        // Only this one reference value selects fragment_config_smartkom; every other reference
        // gets the outdoor layout. Both layouts must define all the view ids used below.
        if(mainActivity.currentRef == 531920){
            rootView = inflater.inflate(R.layout.fragment_config_smartkom, container, false);
        }else{
            rootView = inflater.inflate(R.layout.fragment_config_smartkom_outdoor, container, false);
        }

        // The DC areas and channel areas map to group indexes 0, 1 and 2, the same indexes used in
        // portModes and channelGroups.
        rootView.findViewById(R.id.layout_dc_uhf1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDcStateDialog(0);
            }
        });

        rootView.findViewById(R.id.layout_dc_uhf2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDcStateDialog(1);
            }
        });

        rootView.findViewById(R.id.layout_dc_uhf3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDcStateDialog(2);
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

        rootView.findViewById(R.id.channels_uhf3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog(2);
            }
        });

        gridUhf1 = (GridView) rootView.findViewById(R.id.grid_channels_uhf1);
        // Each adapter starts from its group's channels; refreshViews later rebuilds them from
        // deviceConfig.
        adapterUhf1 = new ChannelGridAdapter(mainActivity, deviceConfig.channelGroups[0]);
        gridUhf1.setAdapter(adapterUhf1);
        gridUhf1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showChannelDialog(0);
            }
        });

        gridUhf2 = (GridView) rootView.findViewById(R.id.grid_channels_uhf2);
        adapterUhf2 = new ChannelGridAdapter(mainActivity, deviceConfig.channelGroups[1]);
        gridUhf2.setAdapter(adapterUhf2);
        gridUhf2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showChannelDialog(1);
            }
        });

        gridUhf3 = (GridView) rootView.findViewById(R.id.grid_channels_uhf3);
        adapterUhf3 = new ChannelGridAdapter(mainActivity, deviceConfig.channelGroups[2]);
        gridUhf3.setAdapter(adapterUhf3);
        gridUhf3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showChannelDialog(2);
            }
        });

        levelSpinner = (Spinner) rootView.findViewById(R.id.spinner_nivel_salida);

        // The list must be resizable: populateLevelSpinner calls clear and addAll on this adapter,
        // and a fixed-size list would reject them with an exception.
        ArrayList<Byte> spinnerLevelArray = new ArrayList<Byte>();


        ArrayAdapter<Byte> levelSpinnerArrayAdapter = new ArrayAdapter<Byte>(
                getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerLevelArray);

        levelSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        levelSpinner.setAdapter(levelSpinnerArrayAdapter);

        // Runs for user choices and also when a setSelection call changes the position, writing
        // the shown value back into deviceConfig.level.
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                applyLevelSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The order matters: the table must be filled before refreshViews looks up the stored
        // level in it.
        populateLevelSpinner();
        refreshViews();

        return  rootView;
    }


    @Override
    public void onPause(){
        super.onPause();
        onReset();
    }

    @Override
    public void onResume() {
        super.onResume();
        // currentRef may have changed while the fragment was paused; onSelect stores it as
        // variant, which decides which channel dialog opens.
        onSelect(mainActivity.currentRef);
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onSelect(int sectionNumber){
        variant = sectionNumber;

        // The spinner is rebuilt only when mainActivity.units differs from the cached
        // value. The views refresh every time.
        if(productModel != mainActivity.units){
            productModel = mainActivity.units;
            populateLevelSpinner();
        }

        refreshViews();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request codes 3 and 6 with RESULT_OK refresh; any other result leaves the views as
        // they are.
        if(requestCode == 3 && resultCode == Activity.RESULT_OK) {
            refreshViews();
        }
        if(requestCode == 6 && resultCode == Activity.RESULT_OK) {
            refreshViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // variant keeps this value until onResume replaces it through onSelect.
            variant = getArguments().getInt("variante");
        }
    }

    /**
     * Turns a channel group into grid cell labels: each ChannelEntry's channel as decimal text,
     * followed by blank cells up to a multiple of columns.
     */
    private static final class ChannelGridAdapter extends BaseAdapter {

        private ArrayList labels = new ArrayList();
        private int columns = 5;

        public void setChannels(ArrayList channelGroup){

            labels.clear();

            // Every element must be a ChannelEntry or the cast in the loop throws.
            for (ChannelEntry entry : (ArrayList<ChannelEntry>)channelGroup) {
                // channel is a signed byte, so a stored 200 is shown as -56.
                labels.add(String.valueOf(entry.channel));
            }

            // Pad the last row with blank cells
            if((channelGroup.size() % columns) != 0){

                // Seven channels give 7 % 5 = 2, so 5 - 2 = 3 blanks are added, for ten cells; an
                // empty group gets no cells at all.
                int count = columns - (channelGroup.size() % columns);

                while(count != 0){
                    labels.add("  ");
                    count--;
                }
            }
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, and the blank padding cells get ids as well.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled view is reused as is; only its label text is replaced.
            if (convertView == null) {
                final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                convertView = layoutInflater.inflate(R.layout.grid_item_ch_avant6, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(R.id.grid_item_label);
            textView.setText((String) labels.get(position));

            return convertView;
        }

        /**
         * Builds the same labels as setChannels, adding to the list directly because it starts
         * empty.
         */
        private ChannelGridAdapter(Activity activity, ArrayList channelGroup) {

            for (ChannelEntry entry : (ArrayList<ChannelEntry>)channelGroup) {
                labels.add(String.valueOf(entry.channel));
            }

            if((channelGroup.size() % columns) != 0){
                int count = columns - (channelGroup.size() % columns);

                while(count != 0){
                    labels.add("  ");
                    count--;
                }
            }
        }

    }
}
