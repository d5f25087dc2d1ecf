/*
 * Drives the UHF configuration screen, which edits four UHF slots held in the shared ConfigData
 * obtained from MainActivity. onCreateView wires click targets for each slot's DC mode and channel
 * list to the dialogs, and builds two spinners whose byte choices depend on the product variant
 * and the activity's units value. The spinner listeners write the chosen level and equalization
 * into settings, and refreshViews later rebuilds the labels, lists and spinner positions from
 * settings. onResume and onReferenceSelected rebuild the spinner contents before refreshViews, so
 * stored values are looked up in the right table. Autosearch state comes from activity.connection
 * and can disable every slot's controls.
 */
package com.elralor.asuite.avantx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.elralor.asuite.R;

import app.config.CommandException;
import app.config.ProductCatalog;
import app.config.SelectionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UhfConfigFragment extends Fragment implements SelectionListener {
    /**
     * Default level choices: 26 entries that fall by one from 0x73 to 0x5A. They are stored in
     * settings.version unchanged.
     */
    private final static Byte levelValues[] = {
            (byte)0x73,(byte)0x72,(byte)0x71,(byte)0x70,(byte)0x6F,
            (byte)0x6E,(byte)0x6D,(byte)0x6C,(byte)0x6B,(byte)0x6A,
            (byte)0x69,(byte)0x68,(byte)0x67,(byte)0x66,(byte)0x65,
            (byte)0x64,(byte)0x63,(byte)0x62,(byte)0x61,(byte)0x60,
            (byte)0x5F,(byte)0x5E,(byte)0x5D,(byte)0x5C,(byte)0x5B,
            (byte)0x5A
    };
    /**
     * Level choices for basic SAT variants. Each entry is 4 below the entry at the same index in
     * levelValues, so saveLevel adds 0x04 back, and 0x6F is stored as 0x73.
     */
    private final static Byte levelValuesAlt[] = {

            (byte)0x6F,
            (byte)0x6E,(byte)0x6D,(byte)0x6C,(byte)0x6B,(byte)0x6A,
            (byte)0x69,(byte)0x68,(byte)0x67,(byte)0x66,(byte)0x65,
            (byte)0x64,(byte)0x63,(byte)0x62,(byte)0x61,(byte)0x60,
            (byte)0x5F,(byte)0x5E,(byte)0x5D,(byte)0x5C,(byte)0x5B,
            (byte)0x5A,(byte)0x59,(byte)0x58,(byte)0x57,(byte)0x56
    };
    /**
     * Equalization choices 0 to 5, saved into settings.offset as they are.
     */
    private final static Byte equalizationValues[] = {
            (byte)0x00,(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05
    };
    /**
     * Level choices for Americas models when model is 1. Each entry is 0x3C below levelValues at
     * the same index: 0x37 + 0x3C = 0x73 and 0x1E + 0x3C = 0x5A. saveLevel and refreshViews apply
     * that offset.
     */
    private final static Byte levelValuesExtended[] = {

            (byte)0x37,
            (byte)0x36,(byte)0x35,(byte)0x34,(byte)0x33,(byte)0x32,
            (byte)0x31,(byte)0x30,(byte)0x2F,(byte)0x2E,(byte)0x2D,
            (byte)0x2C,(byte)0x2B,(byte)0x2A,(byte)0x29,(byte)0x28,
            (byte)0x27,(byte)0x26,(byte)0x25,(byte)0x24,(byte)0x23,
            (byte)0x22,(byte)0x21,(byte)0x20,(byte)0x1F,(byte)0x1E
    };
    /**
     * Equalization choices 0 to 8 for Americas models, three more than equalizationValues.
     */
    private final static Byte equalizationValuesExtended[] = {
            (byte)0x00,(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05,(byte)0x06,(byte)0x07,(byte)0x08
    };

    /**
     * Clickable rows that open the DC dialog for slots 0 to 3. refreshAutosearchState enables or
     * disables them.
     */
    View layoutDcUhf1;
    View layoutDcUhf2;
    View layoutDcUhf3;
    View layoutDcUhf4;
    /**
     * Clickable rows that open the channel dialog for slots 0 to 3. The list item listeners also
     * check their enabled state, so disabling a row blocks both ways in.
     */
    View channelsUhf1;
    View channelsUhf2;
    View channelsUhf3;
    View channelsUhf4;

    /**
     * Optional column header for slot 4. It is null when the layout lacks it, and then the three
     * header TextViews stay null too.
     */
    View headerChannelsUhf4;
    TextView headerIn;
    TextView headerDab;
    TextView headerOut;

    TextView titleUhf4;

    /**
     * Product variant. It comes from the "variante" argument in onCreate, stays 0 without
     * arguments, and is replaced by onReferenceSelected.
     */
    private int variant;
    /**
     * Copy of activity.units. When it equals 1 on an Americas model, the extended level table and
     * the 0x3C offset are used.
     */
    private int model;
    /**
     * Shared configuration from MainActivity. The spinners write into it, and refreshViews reads
     * it back.
     */
    private ConfigData settings;

    private ListView listUhf1;
    private ListView listUhf2;
    private ListView listUhf3;
    private ListView listUhf4;
    /**
     * Adapters over settings.slotLists[0..3]. refreshViews only calls notifyDataSetChanged, so
     * changes made to those lists by the dialogs show up without new adapters.
     */
    ChannelAdapter channelAdapter1;
    ChannelAdapter channelAdapter2;
    ChannelAdapter channelAdapter3;
    ChannelAdapter channelAdapter4;

    private GridLayout autosearchLayout;
    private Spinner levelSpinner;
    private Spinner equalizationSpinner;

    /**
     * Shows the autosearch mode and sends a new mode through applyAutosearch. Its checked state is
     * always reset from the connection.
     */
    private ToggleButton autosearchToggle;

    /**
     * Refills both spinners for the current variant and model, using the same table choice as
     * onCreateView, and resets both selections to 0. Callers run refreshViews afterwards to
     * restore the stored positions.
     */
    private void populateSpinners() {

        // Special variants carry DAB on slot 4, so its title gets " / DAB" appended.
        if (ProductCatalog.isSpecialVariant(variant)) {
            String txtCabeza=getResources().getString(R.string.title_v_uhf4)+" / DAB";
            titleUhf4.setText(txtCabeza);
        }else{
            String txtCabeza= getResources().getString(R.string.title_v_uhf4);
            titleUhf4.setText(txtCabeza);
        }

        // These adapters were built in onCreateView on ArrayList copies, so clear and addAll can
        // change them. A fixed-size Arrays.asList list would reject clear.
        ArrayAdapter<Byte> levelSpinnerAdapter=(ArrayAdapter<Byte>) levelSpinner.getAdapter();
        ArrayAdapter<Byte> equalizationSpinnerAdapter=(ArrayAdapter<Byte>) equalizationSpinner.getAdapter();

        levelSpinnerAdapter.clear();
        equalizationSpinnerAdapter.clear();

        List<Byte> levelValuesFinal=null;
        List<Byte> equalizationValuesFinal=null;
        // The table choices here must match saveLevel and refreshViews. A value stored under one
        // offset but looked up under another would not be found, and the spinner would fall back
        // to index 0.
        if (ProductCatalog.isAmericasModel(variant)) {
            equalizationValuesFinal = new ArrayList<>(Arrays.asList(equalizationValuesExtended));
            if (model==1)
            {
                levelValuesFinal = new ArrayList<>(Arrays.asList(levelValuesExtended));
            }
            else{
                levelValuesFinal = new ArrayList<>(Arrays.asList(levelValues));
            }
        }
        else{
            // Operaciones con listas
            equalizationValuesFinal = new ArrayList<>(Arrays.asList(equalizationValues));
            if (ProductCatalog.isBasicSat(variant)) {
                levelValuesFinal = new ArrayList<>(Arrays.asList(levelValuesAlt));
            }
            else{
                levelValuesFinal = new ArrayList<>(Arrays.asList(levelValues));
            }
        }

        // Adds the same Byte boxes used by the static arrays. getPosition compares with equals, so
        // a stored byte is found by value.
        levelSpinnerAdapter.addAll(levelValuesFinal);
        equalizationSpinnerAdapter.addAll(equalizationValuesFinal);
        // Jumping to the first entry is only temporary. refreshViews, which follows in every
        // caller, moves to the stored value when it is present.
        levelSpinner.setSelection(0);
        equalizationSpinner.setSelection(0);
    }

    /**
     * Chooses the channel dialog for slot i (0 to 3). Variant 532182 with variant flag 1 gets
     * DeviceChannelDialog, other special variants get ChannelsDialogFragment2, and the rest get
     * ChannelDialog2. Each uses request code 0, so a RESULT_OK result refreshes this screen
     * through onActivityResult.
     */
    private void openChannelDialog(int i) {

        if ((variant==532182) && (settings.getVariantFlag()==1))
        {
            DeviceChannelDialog dialog;
            dialog = DeviceChannelDialog.newInstance(i);
            // Target fragment with request code 0 routes the dialog's result to onActivityResult
            // here.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "dialog");
        }
        else if (ProductCatalog.isSpecialVariant(variant)) {
            ChannelsDialogFragment2 channelsDialog;
            channelsDialog = ChannelsDialogFragment2.newInstance(i);
            channelsDialog.setTargetFragment(this, 0);
            channelsDialog.show(getFragmentManager(), "dialog");
        } else {
            ChannelDialog2 dialog = ChannelDialog2.newInstance(i);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Opens the DC mode dialog for slot i (0 to 3) with request code 0. A RESULT_OK answer leads
     * to refreshViews, which decodes the new header bits.
     */
    private void openLevelDialog(int i) {
        // onCleared has an empty body in this class, so the call has no effect here.
        onCleared();
        DcDialog dialog;
        dialog = DcDialog.newInstance(i);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Assumes the spinner's adapter is the ArrayAdapter<Byte> set in onCreateView. Calling it
     * before onCreateView finds no such adapter.
     */
    private ArrayAdapter<Byte> adapterOf(Spinner spinner){
        return (ArrayAdapter<Byte>) spinner.getAdapter();
    }

    /**
     * Stores the variant under "variante", the key that onCreate reads back.
     */
    public static Fragment newInstance(int variante){
        Fragment fragment=new UhfConfigFragment();
        Bundle args=new Bundle();
        args.putInt("variante",variante);
        fragment.setArguments(args);
        return  fragment;
    }

    /**
     * Turns a 2-bit DC field into a label. 1 gives ON, 2 gives OFF, and 0 or 3 both give AUTO.
     */
    private String modeLabel(int i) {
        switch (i) {
            case 1:
                return "ON";
            case 2:
                return "OFF";
            default:
                return "AUTO";
        }
    }

    /**
     * Builds the view and wires every control. Fields are assigned before refreshAutosearchState
     * runs, because it uses the row views and the toggle. The adapters and listeners created here
     * are what populateSpinners and refreshViews later rely on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_config_avantx_uhf, container, false);
        activity = (MainActivity) getActivity();
        // The host must be a MainActivity, or the cast above throws. settings is the activity's
        // shared config object, not a private copy.
        settings = activity.getConfig();
        // Records units at creation time. onReferenceSelected compares it later to notice a change
        // of units.
        this.model=activity.units;

        // Asignacion de acciones a los diferentes elementos seleccionables de la interfaz

        layoutDcUhf1 = rootView.findViewById(R.id.layout_dc_uhf1);
        // Each DC row passes its slot index, 0 to 3, to openLevelDialog.
        layoutDcUhf1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLevelDialog(0);
            }
        });
        layoutDcUhf2 = rootView.findViewById(R.id.layout_dc_uhf2);
        layoutDcUhf2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLevelDialog(1);
            }
        });
        layoutDcUhf3 = rootView.findViewById(R.id.layout_dc_uhf3);
        layoutDcUhf3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLevelDialog(2);
            }
        });
        layoutDcUhf4 = rootView.findViewById(R.id.layout_dc_uhf4);
        layoutDcUhf4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLevelDialog(3);
            }
        });

        //Texto del boton UHF4
        titleUhf4 = (TextView) rootView.findViewById(R.id.textView_UHF4);


        // Selección de los canales para LIST1 UHF1
        channelsUhf1 = rootView.findViewById(R.id.channels_uhf1);
        // Each channel row passes its slot index to openChannelDialog. Clicking a list item below
        // does the same, but only while the row is enabled.
        channelsUhf1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChannelDialog(0);
            }
        });

        // Selección de los canales para LIST2 UHF2
        channelsUhf2 = rootView.findViewById(R.id.channels_uhf2);
        channelsUhf2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannelDialog(1);
            }
        });
        // Selección de los canales para LIST3 UHF3
        channelsUhf3 = rootView.findViewById(R.id.channels_uhf3);
        channelsUhf3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannelDialog(2);
            }
        });

        // Selección de los canales para LIST4 UHF4
        channelsUhf4 = rootView.findViewById(R.id.channels_uhf4);
        channelsUhf4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChannelDialog(3);
            }
        });

        headerChannelsUhf4 = rootView.findViewById(R.id.layout_header_channels_uhf4);
        // Some layouts lack the slot 4 header, so its labels are only looked up when it exists.
        if (headerChannelsUhf4 != null) {
            headerIn = (TextView) headerChannelsUhf4.findViewById(R.id.list_channels_header_IN);
            headerDab = (TextView) headerChannelsUhf4.findViewById(R.id.list_channels_header_DAB);
            headerOut = (TextView) headerChannelsUhf4.findViewById(R.id.list_channels_header_OUT);
        }

        // Listas de canales
        listUhf1 = (ListView) rootView.findViewById(R.id.list_uhf1);
        // Each list displays the settings.slotLists entry for its slot. The false flag is passed
        // to ChannelAdapter unchanged.
        channelAdapter1 = new ChannelAdapter(activity, settings.slotLists[0], false);
        listUhf1.setAdapter(channelAdapter1);
        listUhf1.setTextFilterEnabled(true);
        listUhf1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checking the row's enabled state makes the list obey the autosearch lock set in
                // refreshAutosearchState.
                if (channelsUhf1.isEnabled()) {
                    openChannelDialog(0);
                }
            }
        });

        listUhf2 = (ListView) rootView.findViewById(R.id.list_uhf2);
        channelAdapter2 = new ChannelAdapter(activity, settings.slotLists[1], false);
        listUhf2.setAdapter(channelAdapter2);
        listUhf2.setTextFilterEnabled(true);
        listUhf2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (channelsUhf2.isEnabled()) {
                    openChannelDialog(1);
                }
            }
        });
        listUhf3 = (ListView) rootView.findViewById(R.id.list_uhf3);
        channelAdapter3 = new ChannelAdapter(activity, settings.slotLists[2], false);
        listUhf3.setAdapter(channelAdapter3);
        listUhf3.setTextFilterEnabled(true);
        listUhf3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (channelsUhf3.isEnabled()) {
                    openChannelDialog(2);
                }
            }
        });

        listUhf4 = (ListView) rootView.findViewById(R.id.list_uhf4);
        channelAdapter4 = new ChannelAdapter(activity, settings.slotLists[3], false);
        listUhf4.setAdapter(channelAdapter4);
        listUhf4.setTextFilterEnabled(true);
        listUhf4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (channelsUhf4.isEnabled()) {
                    openChannelDialog(3);
                }
            }
        });

        // Controles de Autobusqueda
        autosearchLayout = (GridLayout)rootView.findViewById(R.id.autosearch_layout);
        autosearchToggle = (ToggleButton)rootView.findViewById(R.id.autosearch_on);
        autosearchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAutosearch();
            }
        });
        // Runs after the DC rows, channel rows and toggle are found, because
        // refreshAutosearchState changes all of them.
        refreshAutosearchState();

        // Selector de Nivel de salida
        levelSpinner = (Spinner) rootView.findViewById(R.id.spinner_nivel_salida);
        // The same level table choice as in populateSpinners. It is copied into an ArrayList so
        // the adapter can later be cleared and refilled.
        List<Byte> levelValuesFinal=null;
        if (ProductCatalog.isAmericasModel(variant)) {
            if (model==1)
            {
                levelValuesFinal = new ArrayList<>(Arrays.asList(levelValuesExtended));
            }
            else{
                levelValuesFinal = new ArrayList<>(Arrays.asList(levelValues));
            }
        }
        else {
            levelValuesFinal = ProductCatalog.isBasicSat(variant) ? new ArrayList<>(Arrays.asList(levelValuesAlt)) : new ArrayList<>(Arrays.asList(levelValues));
        }
        // The ArrayAdapter keeps this list as its backing store. Later clear and addAll calls in
        // populateSpinners change it in place.
        ArrayAdapter<Byte> levelAdapter=new ArrayAdapter<Byte>(getActivity(), android.R.layout.simple_spinner_dropdown_item, levelValuesFinal);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(levelAdapter);
        levelSpinner.setSelection(0);
        // Each selection change is written straight into settings.version through saveLevel,
        // including a change made with setSelection in code.
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                saveLevel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });


        // Selector de Ecualizacion (offset)
        equalizationSpinner = (Spinner) rootView.findViewById(R.id.spinner_ecualizacion);

        // Americas models get nine equalization choices, and all other models get six.
        List<Byte> equalizationValuesFinal=null;
        if (ProductCatalog.isAmericasModel(variant)) {
            equalizationValuesFinal = new ArrayList<>(Arrays.asList(equalizationValuesExtended));
        }
        else{
            equalizationValuesFinal = new ArrayList<>(Arrays.asList(equalizationValues));
        }

        ArrayAdapter<Byte> equalizationAdapter=new ArrayAdapter<Byte>(getActivity(), android.R.layout.simple_spinner_dropdown_item, equalizationValuesFinal);
        equalizationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        equalizationSpinner.setAdapter(equalizationAdapter);
        equalizationSpinner.setSelection(0);
        // Each selection change stores the chosen byte in settings.offset.
        equalizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                saveEqualization();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        return rootView;
    }

    /**
     * Set in onCreateView. applyAutosearch, refreshAutosearchState and onReferenceSelected use it
     * after that.
     */
    private MainActivity activity;
    private View rootView;

    /**
     * Rebuilds the spinners first, so refreshViews looks up the stored level in the table for the
     * current variant.
     */
    @Override
    public void onResume() {
        super.onResume();
        populateSpinners();
        refreshViews();
    }

    /**
     * SelectionListener callback. It is empty here, so nothing is cleared before a DC dialog
     * opens.
     */
    @Override
    public void onCleared() {
    }

    /**
     * Called with a newly selected variant. Spinners are rebuilt only when the variant or the
     * activity's units changed, and views are refreshed every time.
     */
    @Override
    public void onReferenceSelected(int variant) {
        // Compares against activity.units, which may have changed since onCreateView stored model.
        if ((model!=activity.units) ||(this.variant != variant)) {
            this.model=activity.units;
            this.variant = variant;
            populateSpinners();
        }
        refreshViews();
    }

    /**
     * Refreshes after a RESULT_OK for request code 0 or 3. Every dialog opened here uses code 0,
     * and other codes or results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if ((requestCode == 0) && (resultCode == Activity.RESULT_OK)) {
            refreshViews();
        }
        if ((requestCode == 3) && (resultCode == Activity.RESULT_OK)) {
            refreshViews();
        }
    }

    /**
     * Reads the variant from the arguments. Without arguments variant keeps its default of 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null) {
            variant = getArguments().getInt("variante");
        }
    }

    /**
     * Sends the toggle's checked state to the device as mode 1 or 0 and reads it back. The current
     * timeout and flags are passed unchanged, so only the mode changes. While the connection is
     * adjusting, nothing is written and a locked message is shown instead.
     */
    private void applyAutosearch() {
        boolean autosearch = autosearchToggle.isChecked();
        try {
            // isAdjusting or the write or read may throw CommandException, which shows a
            // communication error toast.
            if (activity.connection.isAdjusting()) {
                String txtMensaje = getString(R.string.mensaje_password_locked);
                Toast.makeText(activity.getApplicationContext(), txtMensaje, Toast.LENGTH_SHORT).show();
            } else {
                // Mode byte is 1 when the toggle is checked and 0 when it is not.
                activity.connection.writeAutosearch(
                        (byte) (autosearch ? 1 : 0),
                        activity.connection.autosearchTimeout,
                        activity.connection.autosearchFlags);
                // Reads the autosearch setting back after the write, before refreshViews resets
                // the toggle from connection.autosearchMode.
                activity.connection.readAutosearch();
            }
        }catch (CommandException e) {
            Toast.makeText(activity.getApplicationContext(), getString(R.string.mensaje_comunication_error), Toast.LENGTH_SHORT).show();
        }finally{
            // This runs on every path, including a locked device or a CommandException. The toggle
            // is then reset from activity.connection.autosearchMode, so it stays flipped only if that
            // field reflects the new state.
            refreshViews();
        }
    }

    /**
     * Stores the selected byte with no conversion. refreshViews finds it again with
     * getPosition(settings.offset).
     */
    private void saveEqualization() {
        settings.offset = (Byte) equalizationSpinner.getSelectedItem();
    }

    /**
     * Turns the selected level into the stored byte. Americas models with units 1 add 0x3C, basic
     * SAT variants add 0x04, and all others store it unchanged. refreshViews subtracts the same
     * offsets, so both methods must change together.
     */
    private void saveLevel() {
        if (ProductCatalog.isAmericasModel(variant)){
            if (model==1)
            {
                // For example, selecting 0x37 stores 0x37 + 0x3C = 0x73, the same stored value as
                // the first entry of levelValues.
                settings.version = (byte) ((Byte) (levelSpinner.getSelectedItem())+(byte)0x3C);
            }else{
                settings.version = (Byte) (levelSpinner.getSelectedItem());
            }
        }
        else {
            if (ProductCatalog.isBasicSat(variant)) {
                // For example, selecting 0x6F stores 0x6F + 0x04 = 0x73.
                settings.version = (byte) ((Byte) (levelSpinner.getSelectedItem())+(byte)0x04);
            }
            else{
                settings.version = (Byte) (levelSpinner.getSelectedItem());
            }
        }
    }

    /**
     * Rebuilds every view from settings and the connection: tab titles, DC labels, channel lists,
     * the slot 4 header, the autosearch state and both spinner positions. It needs onCreateView to
     * have run and assumes the spinner adapters hold the tables for the current variant.
     */
    private void refreshViews() {
        // For variant 532182 only, each slot tab gets "  (A)" appended when its variant bit is 1.
        // Missing tab TextViews are skipped.
        if (variant == 532182) {

            // Se actualizan etiquetas de Tabs.
            TextView txtTabUhf1;
            String textoTabUhf1=(settings.getVariantBit(0)==1)? getResources().getString(R.string.title_v_uhf1)+"  (A)":getResources().getString(R.string.title_v_uhf1);
            txtTabUhf1 = (TextView) rootView.findViewById(R.id.textView_UHF1);
            if(txtTabUhf1!=null) txtTabUhf1.setText(textoTabUhf1);

            TextView txtTabUhf2;
            String textoTabUhf2=(settings.getVariantBit(1)==1)? getResources().getString(R.string.title_v_uhf2)+"  (A)":getResources().getString(R.string.title_v_uhf2);
            txtTabUhf2 = (TextView) rootView.findViewById(R.id.textView_UHF2);
            if(txtTabUhf2!=null) txtTabUhf2.setText(textoTabUhf2);

            TextView txtTabUhf3;
            String textoTabUhf3=(settings.getVariantBit(2)==1)? getResources().getString(R.string.title_v_uhf3)+"  (A)":getResources().getString(R.string.title_v_uhf3);
            txtTabUhf3 = (TextView) rootView.findViewById(R.id.textView_UHF3);
            if(txtTabUhf3!=null) txtTabUhf3.setText(textoTabUhf3);

            TextView txtTabUhf4;
            String textoTabUhf4=(settings.getVariantBit(3)==1)? getResources().getString(R.string.title_v_uhf4)+"  (A)":getResources().getString(R.string.title_v_uhf4);
            txtTabUhf4 = (TextView) rootView.findViewById(R.id.textView_UHF4);
            if(txtTabUhf4!=null) txtTabUhf4.setText(textoTabUhf4);
        }

        // Se reflejan los valores seleccionados de DC
        int uhf1DC = (settings.header & 0x3);
        // settings.header packs four 2-bit DC fields, with slot n at bits 2n and 2n+1. For
        // example, header 0x46 decodes to OFF, ON, AUTO and ON for slots 1 to 4.
        TextView txt2;
        txt2 = (TextView) rootView.findViewById(R.id.textView_uhf1_DC);
        txt2.setText(modeLabel(uhf1DC));
        int uhf2DC = (settings.header>>2) & 0x3;
        txt2 = (TextView) rootView.findViewById(R.id.textView_uhf2_DC);
        txt2.setText(modeLabel(uhf2DC));
        int uhf3DC = (settings.header>>4) & 0x3;
        txt2 = (TextView) rootView.findViewById(R.id.textView_uhf3_DC);
        txt2.setText(modeLabel(uhf3DC));
        int uhf4DC = (settings.header>>6) & 0x3;
        txt2 = (TextView) rootView.findViewById(R.id.textView_uhf4_DC);
        txt2.setText(modeLabel(uhf4DC));

        // Se actualizan las listas de canales

        channelAdapter1.notifyDataSetChanged();
        // The adapters wrap the settings lists, so this redraws any channels that the dialogs
        // added or removed.
        channelAdapter2.notifyDataSetChanged();
        channelAdapter3.notifyDataSetChanged();
        channelAdapter4.notifyDataSetChanged();

        // An empty slot list is made INVISIBLE, not GONE, so it keeps its place in the layout.
        if(settings.slotLists[0].size()==0) {
            listUhf1.setVisibility(View.INVISIBLE);
        }
        else{
            listUhf1.setVisibility(View.VISIBLE);
        }
        if(settings.slotLists[1].size()==0) {
            listUhf2.setVisibility(View.INVISIBLE);
        }
        else{
            listUhf2.setVisibility(View.VISIBLE);
        }
        if(settings.slotLists[2].size()==0) {
            listUhf3.setVisibility(View.INVISIBLE);
        }
        else{
            listUhf3.setVisibility(View.VISIBLE);
        }
        if(settings.slotLists[3].size()==0) {
            listUhf4.setVisibility(View.INVISIBLE);
        }
        else{
            listUhf4.setVisibility(View.VISIBLE);
        }

        // Si la unica entrada configurada es DAB en la cabecera vamos a indicar DAB solamente, para evitar
        // poner indicadores de columnas de input y output
        if (settings.slotLists[3].size()==1 && ((RankedItem) settings.slotLists[3].get(0)).rank==1)
        {
          // When slot 4 holds exactly one item and that item's rank is 1, the header shows only
          // DAB. In every other case it shows IN and OUT columns. Header labels may be null when
          // the layout has no header.
          if(headerIn!=null) headerIn.setText("");
          if(headerDab!=null) headerDab.setText("DAB");
          if(headerOut!=null) headerOut.setText("");

        }else{
          if(headerIn!=null) headerIn.setText("IN");
          if(headerDab!=null) headerDab.setText("   ");
          if(headerOut!=null) headerOut.setText("OUT");

        }

        // Actualizar el estado del control de búsqueda automática
        refreshAutosearchState();

        // The level stored in settings is shifted back by the same offset saveLevel added. For
        // example, an Americas model with units 1 storing 0x73 looks up 0x73 - 0x3C = 0x37, which
        // is index 0.
        ArrayAdapter<Byte> levelSpinnerAdapter = adapterOf(levelSpinner);
        int pos;
        // Spinner nivel
        if (ProductCatalog.isAmericasModel(variant)){
            if (model==1)
            {
                pos = levelSpinnerAdapter.getPosition((byte) (settings.version-(byte)0x3C));
            }else{
                pos = levelSpinnerAdapter.getPosition(settings.version);
            }
        }
        else {
            if (ProductCatalog.isBasicSat(variant)) {
                pos = levelSpinnerAdapter.getPosition((byte) (settings.version - (byte) 0x04));
            } else {
                pos = levelSpinnerAdapter.getPosition(settings.version);
            }
        }
        // getPosition returns -1 when the value is not in the current table, and then the first
        // entry is chosen. If the selection changes, the listener writes that entry back into
        // settings.version.
        if (pos >= 0) {
            levelSpinner.setSelection(pos);
        }else{
            levelSpinner.setSelection(0);
        }

        // Spinner offset
        ArrayAdapter<Byte> equalizationSpinnerAdapter = adapterOf(equalizationSpinner);
        // An offset outside the current equalization table, such as 7 on a non-Americas model,
        // also falls back to index 0.
        pos = equalizationSpinnerAdapter.getPosition(settings.offset);
        if (pos >= 0) {
            equalizationSpinner.setSelection(pos);
        }else{
            equalizationSpinner.setSelection(0);
        }

    }

    /**
     * Shows the autosearch control only while the connection is up and the variant is a SAT Pro
     * variant. When autosearchMode is 1, every DC row and channel row is disabled. In all other
     * cases the toggle is unchecked and all rows are enabled.
     */
    private void refreshAutosearchState() {
        if ((activity.connection.isConnected())&&(ProductCatalog.isSatProVariant(variant))) {
            autosearchLayout.setVisibility(View.VISIBLE);
            // Only mode 1 counts as active. Any other value unlocks the rows.
            if (activity.connection.autosearchMode == 1) {
                autosearchToggle.setChecked(true);
                layoutDcUhf1.setEnabled(false);
                layoutDcUhf2.setEnabled(false);
                layoutDcUhf3.setEnabled(false);
                layoutDcUhf4.setEnabled(false);
                channelsUhf1.setEnabled(false);
                channelsUhf2.setEnabled(false);
                channelsUhf3.setEnabled(false);
                channelsUhf4.setEnabled(false);
            } else {
                autosearchToggle.setChecked(false);
                layoutDcUhf1.setEnabled(true);
                layoutDcUhf2.setEnabled(true);
                layoutDcUhf3.setEnabled(true);
                layoutDcUhf4.setEnabled(true);
                channelsUhf1.setEnabled(true);
                channelsUhf2.setEnabled(true);
                channelsUhf3.setEnabled(true);
                channelsUhf4.setEnabled(true);
            }
        } else {
            // No se muestra el control
            autosearchLayout.setVisibility(View.INVISIBLE);
            // Even when hidden, the toggle is unchecked and the rows are re-enabled, so leaving a
            // SAT Pro variant or losing the connection leaves no slot locked.
            autosearchToggle.setChecked(false);
            layoutDcUhf1.setEnabled(true);
            layoutDcUhf2.setEnabled(true);
            layoutDcUhf3.setEnabled(true);
            layoutDcUhf4.setEnabled(true);
            channelsUhf1.setEnabled(true);
            channelsUhf2.setEnabled(true);
            channelsUhf3.setEnabled(true);
            channelsUhf4.setEnabled(true);
        }
    }

}
