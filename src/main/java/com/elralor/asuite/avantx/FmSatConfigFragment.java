/*
 * Lets the user edit the FM and satellite settings of the configuration object returned by the
 * hosting MainActivity's getConfig, writing each change straight into that object. Toggles and
 * spinners feed handlers that set its flag, limit, step and variant fields, and refreshUi then
 * redraws every control from those fields, so the object rather than the widgets decides what is
 * shown. applyMode picks the level offset and the spinner lists for the current variant and units.
 * It must run before refreshUi, as in onResume, because it resets both spinners to position 0.
 * Touch flags let the selection handlers ignore the selection events that programmatic
 * setSelection calls raise.
 */
package com.elralor.asuite.avantx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elralor.asuite.R;

import app.config.ProductCatalog;
import app.config.SelectionListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements SelectionListener so the activity can push a new variant through onReferenceSelected.
 */
public class FmSatConfigFragment extends Fragment implements SelectionListener {

    private View rootView;
    private MainActivity activity;
    private ToggleButton fmToggle;
    private ToggleButton satToggle;
    private Spinner fiSpinner;
    private Spinner eqSpinner;
    /**
     * eqAdapter holds the real equalizer list; emptyEqAdapter has no items and is swapped onto the
     * eq spinner while satellite is off, blanking it.
     */
    ArrayAdapter eqAdapter;
    ArrayAdapter emptyEqAdapter;
    private TextView levelText;
    private TextView lnbModeText;
    private TextView lnbLabel;
    private ConfigData config;
    /**
     * Set by the spinners' touch listeners and cleared after each selection event, so only a
     * selection that follows a touch is written to config.
     */
    private boolean fiTouched;
    private boolean eqTouched;
    private int variant;
    /**
     * Value of activity.units at the last applyMode, compared in onReferenceSelected to see
     * whether the level offset must be recomputed.
     */
    private int lastMode;
    //Indica el FI que hay seleccionado en el spinner
    private byte fiSelection;
    //Indica el eq que hay seleccionado en el spinner
    private byte eqSelection;
    //Indica el lnb Mode que hay seleccionado
    private byte lnbMode;
    //Offset en dB según variante
    private byte levelOffset;

    private static final Byte[] eqValues = {
            (byte)0,(byte)1,(byte)2,(byte)3,(byte)4,(byte)5,(byte)6,(byte)7,(byte)8,(byte)9,(byte)10,(byte)11,(byte)12,(byte)13,(byte)14,(byte)15};

    /**
     * 32 labels: positions 0 to 30 show their own number and position 31 (0x1F) shows "--", so a
     * spinner position can be stored as config.limit unchanged and 0x1F stands for satellite off.
     */
    private static final String[] fiLabels = {
            "0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15",
            "16","17","18","19","20","21","22","23","24","25","26","27","28","29","30","--"};

    private static final String[] catvLabels = {
            "0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24","25","26","27","28","29","30","--"};

    /**
     * 21 steps for the CATV list, against the 16 of eqValues.
     */
    private static final Byte[] catvEqValues = {
            (byte)0,(byte)1,(byte)2,(byte)3,(byte)4,(byte)5,(byte)6,(byte)7,(byte)8,(byte)9,(byte)10,(byte)11,(byte)12,(byte)13,(byte)14,(byte)15,
            (byte)16,(byte)17,(byte)18,(byte)19,(byte)20};

    /**
     * The variant travels in the arguments under "variante" so it survives re-creation; onCreate
     * reads it back, and variant stays 0 when no arguments were set.
     */
    public static Fragment newInstance(int variant) {
        FmSatConfigFragment fr = new FmSatConfigFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("variante",variant);
        fr.setArguments(bundle);
        return fr;
    }

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        variant = getArguments().getInt("variante");
        }
    }

    /**
     * Americas models get an offset of 60 when units was 1 and 0 otherwise; other variants get 4
     * if basic sat, else 0. Three layouts follow: basic sat shows and enables the LNB section, the
     * Americas edition retitles the FI block "CATV", hides the LNB rows and uses the CATV lists,
     * and any other variant shows the LNB section disabled and greyed. Config is not touched, and
     * each branch leaves both spinners at position 0.
     */
    private void applyMode()
    {
        if (ProductCatalog.isAmericasModel(variant))
        {
            if (lastMode == 1) {
                levelOffset = 60;
            } else
                levelOffset = 0;

        } else
        {
            if (ProductCatalog.isBasicSat(variant))
                levelOffset = 4;
            else
                levelOffset = 0;
        }
        TextView title = ((TextView) rootView.findViewById(R.id.fi_title));
        ArrayAdapter fiAdapter = (ArrayAdapter)fiSpinner.getAdapter();
        // Uses the field rather than eqSpinner.getAdapter(), since the spinner may currently hold
        // the empty adapter.
        ArrayAdapter eqAdapter = this.eqAdapter;
        LinearLayout lnbLayout = rootView.findViewById(R.id.layout_lnb);
        LinearLayout satLayout = rootView.findViewById(R.id.layout_sat_empty);
        if (ProductCatalog.isBasicSat(variant))
        {
            title.setText(getResources().getString(R.string.title_fi));
            lnbLabel.setVisibility(View.VISIBLE);
            lnbModeText.setVisibility(View.VISIBLE);
            lnbLayout.setVisibility(View.VISIBLE);
            satLayout.setVisibility(View.VISIBLE);
            setLnbSectionEnabled(true);

            fiAdapter.clear();
            fiAdapter.addAll(new ArrayList<String>(Arrays.asList(fiLabels)));
            fiSpinner.setSelection(0);

            eqAdapter.clear();
            eqAdapter.addAll(new ArrayList<Byte>(Arrays.asList(eqValues)));
            eqSpinner.setSelection(0);
        }
        else if (ProductCatalog.isAmericasEdition(variant))
        {
            title.setText("CATV");
            lnbLabel.setVisibility(View.INVISIBLE);
            lnbModeText.setVisibility(View.INVISIBLE);
            lnbLayout.setVisibility(View.GONE);
            satLayout.setVisibility(View.GONE);
            setLnbSectionEnabled(true);

            fiAdapter.clear();
            fiAdapter.addAll(new ArrayList<String>(Arrays.asList(catvLabels)));
            fiSpinner.setSelection(0);

            eqAdapter.clear();
            eqAdapter.addAll(new ArrayList<Byte>(Arrays.asList(catvEqValues)));
            eqSpinner.setSelection(0);

        }
        else
        {
            title.setText(getResources().getString(R.string.title_fi));
            lnbLabel.setVisibility(View.VISIBLE);
            lnbModeText.setVisibility(View.VISIBLE);
            lnbLayout.setVisibility(View.VISIBLE);
            satLayout.setVisibility(View.VISIBLE);
            setLnbSectionEnabled(false);

            fiAdapter.clear();
            fiAdapter.addAll(new ArrayList<String>(Arrays.asList(fiLabels)));
            fiSpinner.setSelection(0);

            eqAdapter.clear();
            eqAdapter.addAll(new ArrayList<Byte>(Arrays.asList(eqValues)));
            eqSpinner.setSelection(0);
        }
    }

    /**
     * The unchecked casts hold because onCreateView installs a String adapter on the FI spinner
     * and only Byte adapters on the eq spinner.
     */
    @SuppressWarnings("unchecked")
    private ArrayAdapter<String> fiSpinnerAdapter(Spinner fi)
    {
        return (ArrayAdapter<String>) fi.getAdapter();
    }

    @SuppressWarnings("unchecked")
    private ArrayAdapter<Byte> eqSpinnerAdapter(Spinner eq)
    {
        return (ArrayAdapter<Byte>) eq.getAdapter();
    }

    /**
     * Función que se ejecuta al pulsar el botón de la tecnología FM
     */
    private void onFmToggled()
    {
        // The checked state maps to config.flag 0x01 or 0x00; refreshUi reads it back as off only
        // for exactly 0x00.
        if(fmToggle.isChecked()) {
            config.flag = 0x01;
        } else {
            config.flag = 0x00;
        }

    }

    /**
     * Función que se realiza al pulsar el botón de la tecnología sat
     */
    private void onSatToggled(){
        // On the Americas edition only the limit changes, since the LNB section is hidden there;
        // elsewhere turning satellite on restores the last FI position and LNB mode, and turning
        // it off stores 0x1F and mode 0. refreshUi then sets the toggle and spinner state to match
        // the new limit.
        if (ProductCatalog.isAmericasEdition(variant)) {
            if (satToggle.isChecked()) {
                config.limit = this.fiSelection; //select the last fi slider position
            } else {
                config.limit = 0x1F; //0x1F selects the '--' position
            }
        }
        else {
            if (satToggle.isChecked()) {
                config.limit = this.fiSelection; //select the last fi slider position
                config.variant = this.lnbMode; //select the last lnb configuration mode
            } else {
                config.limit = 0x1F; //0x1F selects the '--' position
                config.variant = 0x00; //Remote mode when sat is off
            }
        }
        refreshUi();
    }

    /**
     * Función que se realiza al seleccionar una opción en el spinner de FI
     */
    private void onFiSelected()
    {
        // Without the touch check, the setSelection calls in refreshUi and applyMode would fire
        // this handler and overwrite config.limit with a position the user never chose.
        if (fiTouched) {
            // Position equals the value: picking "7" stores 7, and picking "--" at position 31
            // stores 0x1F.
            config.limit = (byte) fiSpinner.getSelectedItemPosition();
            // Choosing "--" turns satellite off through refreshUi; on basic sat the LNB mode also
            // drops to 0. fiSelection is left alone so the satellite toggle can later bring back
            // the last real position.
            if (config.limit == (byte) 0x1F) { //If FI is selected to -- 0x1F
                if (ProductCatalog.isBasicSat(variant))
                    config.variant = 0; //Lnb mode ->REMOTE
                refreshUi();
            } else
                this.fiSelection = config.limit;
        }

        // Cleared even when nothing was written, so a later programmatic selection is not mistaken
        // for a user pick.
        fiTouched = false;
    }

        private void onEqSelected() {
            if (eqTouched)
            {
                // The empty adapter is in place while satellite is off; its selected item would be
                // null, which cannot be unboxed into config.step.
                if( !eqSpinner.getAdapter().isEmpty()) {
                    config.step = (Byte) eqSpinner.getSelectedItem();
                eqSelection = config.step;
            }
            }

            eqTouched = false;
        }

    private void showLnbDialog()
    {
        this.onCleared();
        // The dialog targets this fragment so its outcome returns through onActivityResult, which
        // re-reads the mode from config.
        LnbDialog2 fragment = LnbDialog2.newInstance();
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(),"dialog");
    }

    private void setSatSpinnersEnabled(boolean enabled)
    {
        fiSpinner.setEnabled(enabled);
        eqSpinner.setEnabled(enabled);
        // Swapping adapters makes the eq spinner show nothing while disabled; the touch guard in
        // onEqSelected keeps any selection event raised by the swap from reaching config.
        if (enabled == true)
            eqSpinner.setAdapter(eqAdapter);
        else
            eqSpinner.setAdapter(emptyEqAdapter);
    }

    /**
     * Enables or disables the satellite toggle and every direct child of the LNB and FI rows, and
     * colours the FI title, LNB label and LNB mode text black or with the disabled colour to
     * match.
     */
    private void setLnbSectionEnabled(boolean value)
    {
        satToggle.setEnabled(value);

        ViewGroup group = (LinearLayout)rootView.findViewById(R.id.layout_lnb);
        int count = group.getChildCount();
        for (int i=0; i<count; ++i)
        {
            View view = group.getChildAt(i);
            view.setEnabled(value);
        }

        group = (LinearLayout)rootView.findViewById(R.id.layout_fi);
        count = group.getChildCount();
        for (int i=0; i<count; ++i)
        {
            View view = group.getChildAt(i);
            view.setEnabled(value);
        }
        TextView title = ((TextView)rootView.findViewById(R.id.fi_title));
        if (value)
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        else
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));

        TextView label = (TextView)rootView.findViewById(R.id.txt_lnb);
        if (value)
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        else
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));

        label = (TextView)rootView.findViewById(R.id.txt_fi_lnb);
        if (value)
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        else
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
    }

    /**
     * Rebuilds every control from config, so it can follow any change. The level shown is
     * config.version minus levelOffset minus 10, and outside Americas models also minus
     * config.offset: version 70, levelOffset 4 and offset 2 give 70 - 4 - 10 - 2 = 54.
     */
    private void refreshUi() {
        if(config.flag == 0x00) {
            fmToggle.setChecked(false);
        }
        else {
            fmToggle.setChecked(true);
        }
        if (ProductCatalog.isAmericasModel(variant))
            levelText.setText(String.valueOf(config.version - levelOffset- 10));
        else
            levelText.setText(String.valueOf(config.version - levelOffset - 10 - config.offset));

        /*  Si config.limit es 0x1F, significa que Sat Toggle esta 'off'
         *   y la opcion seleccionada en el spinner es '--'
         */
        if(config.limit == 0x1F) //-- Selected and FI technology is off
        {
            // A limit of 0x1F means satellite off: toggle unchecked, spinners disabled and the FI
            // spinner parked on "--".
            satToggle.setChecked(false);
            setSatSpinnersEnabled(false);
            fiSpinner.setSelection(0x1F);
        }
        else {
            satToggle.setChecked(true);
            setSatSpinnersEnabled(true);

            // Finds the FI entry by its text, so limit 12 selects the "12" label at position 12; a
            // value with no matching label falls back to "--".
            Integer position = fiSpinnerAdapter(fiSpinner).getPosition(String.valueOf(config.limit));
            if (position >= 0) {
                fiSpinner.setSelection(position);
            } else {
                fiSpinner.setSelection(0x1F);
            }

            // config.step is matched by equals against the list entries; a step missing from the
            // current list, such as 18 on the 16-entry list, shows step 0 on screen without
            // changing config.step.
            position = eqSpinnerAdapter(eqSpinner).getPosition(config.step);
            if (position >= 0) {
                eqSpinner.setSelection(position);
            } else {
                eqSpinner.setSelection(0);
            }

        }

            // Codes outside 0 to 4 leave the previous text in place.
            switch (config.variant) {
                case 0:
                    lnbModeText.setText("REMOTE");
                    break;
                case 1:
                    lnbModeText.setText("VL");
                    break;
                case 2:
                    lnbModeText.setText("VH");
                    break;
                case 3:
                    lnbModeText.setText("HL");
                    break;
                case 4:
                    lnbModeText.setText("HH");
                    break;
            }

        }

    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_config_avantx_fm_sat, container, false);

        this.activity = (MainActivity) getActivity();
        // Handlers write to the object returned here; the fragment has no save step of its own.
        this.config = activity.getConfig();//Retrieve the configuration points data
        lastMode = activity.units;

        fmToggle = (ToggleButton)rootView.findViewById(R.id.fm_on);

        fmToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFmToggled();
            }
        });

        levelText = (TextView) rootView.findViewById(R.id.nivel_fm);
        // levelOffset may still be 0 here; onResume recomputes it in applyMode and refreshUi
        // redraws this text.
        levelText.setText(String.valueOf(config.version - levelOffset - 10 - this.config.offset));

        // Seeds the values the satellite toggle restores: when config is already at 0x1F the
        // remembered FI falls back to 30, the last numeric label, so turning satellite on selects
        // a real position.
        if(config.limit < 0x1F) {
            this.fiSelection = config.limit;
        } else {
            this.fiSelection = 30; //Last whole position of FI slider
        }
        this.lnbMode = config.variant;
        this.eqSelection = config.step;

        satToggle = (ToggleButton)rootView.findViewById(R.id.sat_on);

        satToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSatToggled();
            }
        });

        this.fiTouched = false;
        fiSpinner = (Spinner) rootView.findViewById(R.id.spinner_at_fi);

        ArrayList<String> fiList = new ArrayList<>(Arrays.asList(fiLabels));

        ArrayAdapter<String> fiAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, fiList);
        fiSpinner.setAdapter(fiAdapter);
        // 0x1F is the "--" entry; refreshUi replaces this selection in onResume.
        fiSpinner.setSelection(0x1F);

        eqSpinner = (Spinner) rootView.findViewById(R.id.spinner_eq_fi);
        ArrayList<Byte> eqList = new ArrayList<>(Arrays.asList(eqValues));
        eqAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                eqList);
        eqSpinner.setAdapter(eqAdapter);
        eqSpinner.setSelection(0);

        emptyEqAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item);


        lnbLabel = (TextView)rootView.findViewById(R.id.txt_lnb);
        lnbModeText = (TextView)rootView.findViewById(R.id.txt_fi_lnb);
        // Returning false lets the spinner handle the touch normally; the flag only marks that the
        // next selection comes from the user.
        fiSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fiTouched = true;
                return false;
            }
        });

        eqSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                eqTouched = true;
                return false;
            }
        });

        this.fiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                onFiSelected();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        this.eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                onEqSelected();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        lnbModeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLnbDialog();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.onCleared();
    }

    @Override
    public void onResume() {
        super.onResume();

        // applyMode resets both spinners to position 0, so refreshUi must follow to restore the
        // selections stored in config.
        applyMode();
        refreshUi();
    }

    @Override
    public void onCleared()
    {
    }

    @Override
    public void onReferenceSelected(int item) {

        // applyMode reloads the lists and resets the spinners, so it runs only when units or
        // variant actually changed; refreshUi always runs to show the new data.
        if (lastMode != activity.units || this.variant != item)
        {
            lastMode = activity.units;
            this.variant = item;
            applyMode();
        }

        refreshUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        switch(requestCode)
        {

            case 6:

                // On success the LNB mode is re-read from config, so the mode that onSatToggled
                // restores matches the latest value, and the screen is redrawn; other request
                // codes and results are ignored.
                if (resultCode == Activity.RESULT_OK)
                {

                    lnbMode = config.variant;
                    refreshUi();
                }
                break;
        }

    }
}
