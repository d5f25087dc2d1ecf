/*
 * Edits the FM and satellite settings of the device configuration held by the hosting
 * MainActivity. The fm_on and sat_on toggles, an index spinner, a value spinner and a tappable
 * slot label write straight into the shared DeviceConfig fields enabled, maxIndex, offset and
 * slot. onCreateView reads that config, wires the listeners, then runs updateLayout to set labels,
 * list contents, enablement and the level offset for the variant, followed by refreshUi to push
 * config values back into the widgets. The host drives later updates through onProgress, which
 * rebuilds the layout only when the variant or units changed and always refreshes. A maxIndex of
 * 31 acts as the off marker throughout, matching the trailing "--" label at position 31.
 */
package com.elralor.asuite.avant12;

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

import app.dialog.AdjustUtils;
import com.elralor.asuite.R;
import widget.ProgressCallback;

import java.util.ArrayList;
import java.util.Arrays;

public class ConfigAvantxFmSatFragment extends Fragment implements ProgressCallback
{
    /**
     * Variant code passed in through the "variante" argument and later through onProgress;
     * AdjustUtils classifies it as direct, FI or CATV to pick the layout.
     */
    private int variant;
    /**
     * Copy of activity.units; onProgress compares it with the current value to decide whether
     * updateLayout must run, and a value of 1 adds 60 to levelOffset.
     */
    private int mode;

    private ToggleButton fmOnToggle;
    private TextView levelText;

    /**
     * Amount subtracted, together with a fixed 10, from satConfig.limit for the level readout;
     * computed by updateLayout.
     */
    private byte levelOffset;
    /**
     * Last index chosen other than 31, restored into maxIndex when the satellite toggle is
     * switched back on.
     */
    private byte satPosition;
    /**
     * Slot value restored into satConfig.slot when the satellite toggle is turned on again in
     * non-CATV variants.
     */
    private byte polarity;
    private byte eqValue;

    /**
     * Set by the spinner touch listeners so the selection handlers write to the config only for
     * selections the user made, not for setSelection calls from code.
     */
    private boolean fiTouched;
    private boolean eqTouched;

    private ToggleButton satOnToggle;
    private Spinner fiSpinner;
    private Spinner eqSpinner;
    private TextView lnbLabel;
    private TextView polarityText;
    /**
     * Full value list and an empty one; setSpinnersEnabled swaps between them so the value spinner
     * shows nothing while the output is off.
     */
    ArrayAdapter eqAdapter;
    ArrayAdapter emptyEqAdapter;

    /**
     * Position equals the number shown, so a spinner position can be stored directly as maxIndex;
     * the entry at position 31 is the off marker.
     */
    private static final String[] FI_LABELS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "--" };
    /**
     * Choices for the value spinner: 0 to 15 for FI and other non-CATV variants, 0 to 20 for CATV.
     */
    private static final Byte[] FI_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
    private static final String[] CATV_LABELS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "--" };
    private static final Byte[] CATV_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

    private MainActivity activity;
    private DeviceConfig satConfig;

    private View rootView;

    /**
     * Stores the variant under the "variante" key, the same key onCreate reads back.
     */
    public static Fragment newInstance(int variant)
    {
        Fragment fragment = new ConfigAvantxFmSatFragment();

        Bundle args = new Bundle();
        args.putInt("variante", variant);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
            variant = args.getInt("variante");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_config_avantx_fm_sat, container, false);

        // Requires the host to be MainActivity; the config object is shared, so every handler
        // below edits the activity's current configuration in place.
        activity = (MainActivity)getActivity();
        satConfig = activity.getCurrentConfig();
        mode = activity.units;

        fmOnToggle = rootView.findViewById(R.id.fm_on);
        fmOnToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFmToggled();
            }
        });

        levelText = rootView.findViewById(R.id.nivel_fm);
        // Provisional readout; refreshUi at the end of this method rewrites it once updateLayout
        // has set levelOffset.
        levelText.setText(String.valueOf(satConfig.limit - levelOffset - 10 - satConfig.minSlot));

        // Any stored index of 31 or more becomes 30, e.g. maxIndex 31 gives satPosition 30, so
        // turning the toggle on never restores the off marker.
        if (satConfig.maxIndex < 31)
            satPosition = satConfig.maxIndex;
        else
            satPosition = 30;
        polarity = satConfig.slot;
        eqValue = satConfig.offset;

        satOnToggle = rootView.findViewById(R.id.sat_on);
        satOnToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSatToggled();
            }
        });

        fiTouched = false;
        fiSpinner = rootView.findViewById(R.id.spinner_at_fi);
        ArrayList<String> spinnerFiList = new ArrayList<String>(Arrays.asList(FI_LABELS));
        ArrayAdapter<String> spinnerFiAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerFiList);
        fiSpinner.setAdapter(spinnerFiAdapter);
        // Starts on "--"; refreshUi later moves it to the stored index.
        fiSpinner.setSelection(31);

        eqSpinner = rootView.findViewById(R.id.spinner_eq_fi);
        ArrayList<Byte> spinnerEqList = new ArrayList<Byte>(Arrays.asList(FI_VALUES));
        eqAdapter = new ArrayAdapter<Byte>(getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerEqList);
        eqSpinner.setAdapter(eqAdapter);
        eqSpinner.setSelection(0);

        // Has no items; attached in place of eqAdapter while the output is off.
        emptyEqAdapter = new ArrayAdapter<Byte>(getActivity(), android.R.layout.simple_spinner_dropdown_item);

        lnbLabel = rootView.findViewById(R.id.txt_lnb);
        lnbLabel.setText("LNB / MSW");
        polarityText = rootView.findViewById(R.id.txt_fi_lnb);

        // Returning false lets the spinner still handle the touch and open its dropdown; the flag
        // only marks the next selection as user-made.
        fiSpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                fiTouched = true;
                return false;
            }
        });

        eqSpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                eqTouched = true;
                return false;
            }
        });

        fiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
            {
                onFiSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
            {
                onEqSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        polarityText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openChannelDialog();
            }
        });

        // Order matters: updateLayout refills both lists and resets selections, and refreshUi must
        // follow to select the stored values.
        updateLayout();
        refreshUi();

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        onDone();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // referenceId is passed as the variant, so a variant change made while paused rebuilds the
        // layout.
        onProgress(activity.referenceId);
    }

    @Override
    public void onProgress(int variant)
    {
        // Rebuild only on change, since updateLayout clears the lists and resets both selections
        // to position 0.
        if ((mode != activity.units) || (this.variant != variant))
        {
            mode = activity.units;
            this.variant = variant;

            updateLayout();
        }

        refreshUi();
    }

    @Override
    public void onDone()
    {

    }

    private void updateLayout()
    {
        // Example: a non-direct FI variant in units mode 1 gives 4 + 60 = 64; with limit 100 and
        // minSlot 5 refreshUi shows 100 - 64 - 10 - 5 = 21.
        levelOffset = 0;
        if (!AdjustUtils.isDirect(variant))
        {
            if (AdjustUtils.isFi(variant))
                levelOffset += 4;
        }
        if (mode == 1)
            levelOffset += 60;

        TextView fiTitle = rootView.findViewById(R.id.fi_title);
        ArrayAdapter<String> fiAdapter = fiSpinnerAdapter(fiSpinner);
        // Typed view of the field; clearing and refilling it also updates the list restored by
        // setSpinnersEnabled even while the empty adapter is attached.
        ArrayAdapter<Byte> eqAdapter = (ArrayAdapter<Byte>)this.eqAdapter;
        LinearLayout lnbLayout = rootView.findViewById(R.id.layout_lnb);
        LinearLayout satLayout = rootView.findViewById(R.id.layout_sat_empty);

        // FI variants show every section enabled; CATV hides the LNB section and slot label; any
        // other variant shows the FI layout with its controls disabled.
        if (AdjustUtils.isFi(variant))
        {
            fiTitle.setText(getResources().getString(R.string.title_fi));
            lnbLabel.setVisibility(View.VISIBLE);
            polarityText.setVisibility(View.VISIBLE);
            lnbLayout.setVisibility(View.VISIBLE);
            satLayout.setVisibility(View.VISIBLE);
            setControlsEnabled(true);
            fiAdapter.clear();
            fiAdapter.addAll(new ArrayList<String>(Arrays.asList(FI_LABELS)));
            // Selection from code; the touch flags are not set, so the selection handlers leave
            // the config untouched.
            fiSpinner.setSelection(0);
            eqAdapter.clear();
            eqAdapter.addAll(new ArrayList<Byte>(Arrays.asList(FI_VALUES)));
            eqSpinner.setSelection(0);
        }
        else if (AdjustUtils.isCatv(variant))
        {
            fiTitle.setText("CATV");
            lnbLabel.setVisibility(View.INVISIBLE);
            polarityText.setVisibility(View.INVISIBLE);
            lnbLayout.setVisibility(View.GONE);
            satLayout.setVisibility(View.GONE);
            setControlsEnabled(true);
            fiAdapter.clear();
            fiAdapter.addAll(new ArrayList<String>(Arrays.asList(CATV_LABELS)));
            fiSpinner.setSelection(0);
            eqAdapter.clear();
            eqAdapter.addAll(new ArrayList<Byte>(Arrays.asList(CATV_VALUES)));
            eqSpinner.setSelection(0);
        }
        else
        {
            fiTitle.setText(getResources().getString(R.string.title_fi));
            lnbLabel.setVisibility(View.VISIBLE);
            polarityText.setVisibility(View.VISIBLE);
            lnbLayout.setVisibility(View.VISIBLE);
            satLayout.setVisibility(View.VISIBLE);
            setControlsEnabled(false);
            fiAdapter.clear();
            fiAdapter.addAll(new ArrayList<String>(Arrays.asList(FI_LABELS)));
            fiSpinner.setSelection(0);
            eqAdapter.clear();
            eqAdapter.addAll(new ArrayList<Byte>(Arrays.asList(FI_VALUES)));
            eqSpinner.setSelection(0);
        }
    }

    /**
     * Unchecked cast; holds for either adapter that can be attached, since both carry Byte items.
     */
    private ArrayAdapter<Byte> eqSpinnerAdapter(Spinner spinner)
    {
        return (ArrayAdapter<Byte>)spinner.getAdapter();
    }

    private ArrayAdapter<String> fiSpinnerAdapter(Spinner spinner)
    {
        return (ArrayAdapter<String>)spinner.getAdapter();
    }

    private void onFmToggled()
    {
        // Stored as 1 or 0; refreshUi treats any nonzero value as on.
        if (fmOnToggle.isChecked())
            satConfig.enabled = 1;
        else
            satConfig.enabled = 0;
    }

    private void onSatToggled()
    {
        // CATV variants have no slot section, so only the index is switched; others also restore
        // or clear the slot, and slot 0 reads as REMOTE.
        if (AdjustUtils.isCatv(variant))
        {
            if (satOnToggle.isChecked())
                satConfig.maxIndex = satPosition;
            else
                satConfig.maxIndex = 31;
        }
        else
        {
            if (satOnToggle.isChecked())
            {
                satConfig.maxIndex = satPosition;
                satConfig.slot = polarity;
            }
            else
            {
                satConfig.maxIndex = 31;
                satConfig.slot = (byte)0;
            }
        }

        // Enables or disables the spinners and reselects entries to match the new maxIndex.
        refreshUi();
    }

    private void onFiSelected()
    {
        if (fiTouched)
        {
            // Position maps one to one to the shown number, so position 12 stores maxIndex 12 and
            // position 31 stores the off marker.
            satConfig.maxIndex = (byte)fiSpinner.getSelectedItemPosition();
            if (satConfig.maxIndex == 31)
            {
                if (AdjustUtils.isFi(variant))
                    satConfig.slot = (byte)0;

                // Disables both spinners and swaps in the empty value list.
                refreshUi();
            }
            else
                satPosition = satConfig.maxIndex;
        }
        // Cleared after every selection event, including ones from code, so one touch allows a
        // single write.
        fiTouched = false;
    }

    private void onEqSelected()
    {
        if (eqTouched)
        {
            // While the output is off the empty adapter is attached and there is no selected item
            // to unbox.
            if (!eqSpinner.getAdapter().isEmpty())
            {
                satConfig.offset = (Byte)eqSpinner.getSelectedItem();
                eqValue = satConfig.offset;
            }
        }
        eqTouched = false;
    }

    private void openChannelDialog()
    {
        // onDone has an empty body here, so only the dialog is shown.
        onDone();

        SatConfigDialog dialog = SatConfigDialog.newInstance();
        // The dialog gets this fragment as target with request code 0.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 9 with RESULT_OK is handled: the slot now in satConfig becomes the
        // remembered polarity and the label is refreshed.
        if (requestCode == 9)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                polarity = satConfig.slot;
                refreshUi();
            }
        }
    }

    /**
     * Enables or disables the satellite toggle and each direct child of the LNB and FI layouts,
     * and greys the three titles; views nested deeper keep their state.
     */
    private void setControlsEnabled(boolean enabled)
    {
        satOnToggle.setEnabled(enabled);

        LinearLayout lnbLayout = rootView.findViewById(R.id.layout_lnb);
        for (int i = 0; i < lnbLayout.getChildCount(); ++i)
        {
            View child = lnbLayout.getChildAt(i);
            child.setEnabled(enabled);
        }

        LinearLayout fiLayout = rootView.findViewById(R.id.layout_fi);
        for (int i = 0; i < fiLayout.getChildCount(); ++i)
        {
            View child = fiLayout.getChildAt(i);
            child.setEnabled(enabled);
        }

        TextView fiTitle = rootView.findViewById(R.id.fi_title);
        if (enabled)
            fiTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        else
            fiTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));

        TextView lnbTitle = rootView.findViewById(R.id.txt_lnb);
        if (enabled)
            lnbTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        else
            lnbTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));

        // Same view as polarityText; the local name shadows the polarity field.
        TextView polarity = rootView.findViewById(R.id.txt_fi_lnb);
        if (enabled)
            polarity.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        else
            polarity.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));

    }

    /**
     * Called on every refresh, so the value spinner's adapter is reattached each time refreshUi
     * runs.
     */
    private void setSpinnersEnabled(boolean enabled)
    {
        fiSpinner.setEnabled(enabled);
        eqSpinner.setEnabled(enabled);

        if (enabled)
            eqSpinner.setAdapter(eqAdapter);
        else
            eqSpinner.setAdapter(emptyEqAdapter);
    }

    private void refreshUi()
    {
        if (satConfig.enabled == 0)
            fmOnToggle.setChecked(false);
        else
            fmOnToggle.setChecked(true);

        // Direct variants skip the minSlot subtraction; e.g. limit 100 with levelOffset 60 shows
        // 100 - 60 - 10 = 30.
        if (AdjustUtils.isDirect(variant))
            levelText.setText(String.valueOf(satConfig.limit - levelOffset - 10));
        else
            levelText.setText(String.valueOf(satConfig.limit - levelOffset - 10 - satConfig.minSlot));

        // Index 31 is the "--" entry: satellite output switched off
        if (satConfig.maxIndex == 31)
        {
            satOnToggle.setChecked(false);
            setSpinnersEnabled(false);
            // Selects "--" without touching the config, since fiTouched is not set by code.
            fiSpinner.setSelection(31);
        }
        else
        {
            satOnToggle.setChecked(true);
            // Must run before the lookups below so the value spinner holds the full list again.
            setSpinnersEnabled(true);

            // Looked up by label text, e.g. maxIndex 12 matches "12" at position 12; a value with
            // no label, such as a negative byte, gives -1 and falls back to "--".
            Integer fi = fiSpinnerAdapter(fiSpinner).getPosition(String.valueOf(satConfig.maxIndex));
            if (fi >= 0)
                fiSpinner.setSelection(fi);
            else
                fiSpinner.setSelection(31);

            // offset is boxed to Byte and matched by equals; a value outside the list, e.g. 18
            // while the FI list 0 to 15 is loaded, selects position 0 without changing the config.
            Integer eq = eqSpinnerAdapter(eqSpinner).getPosition(satConfig.offset);
            if (eq >= 0)
                eqSpinner.setSelection(eq);
            else
                eqSpinner.setSelection(0);
        }

        // Slot codes 0 to 5 map to fixed labels; any other value leaves the previous text in
        // place.
        switch (satConfig.slot)
        {
            case 0:
                polarityText.setText("REMOTE");
                break;
            case 1:
                polarityText.setText("VL");
                break;
            case 2:
                polarityText.setText("VH");
                break;
            case 3:
                polarityText.setText("HL");
                break;
            case 4:
                polarityText.setText("HH");
                break;
            case 5:
                polarityText.setText("dCSS");
                break;
            default:
                break;
        }
    }

}
