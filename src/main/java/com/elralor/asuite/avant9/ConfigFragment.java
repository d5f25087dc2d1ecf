/*
 * Shows a device configuration held by the hosting MainActivity and lets the user edit it through
 * spinners, toggles and dialogs. Each widget listener writes its value straight into the
 * DeviceConfig taken from the activity, while refreshUi works the other way and reads the fields
 * back into the widgets. updateBandLayout rearranges sections for the current variant code using
 * ReferenceCatalog. The variant comes from the fragment arguments at creation and is replaced by
 * the activity's reference on each resume through onSelected. Dialogs are opened with this
 * fragment as their target, and their results come back through onActivityResult to redraw the
 * screen.
 */
package com.elralor.asuite.avant9;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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

import app.ui.ReferenceCatalog;
import app.ui.SelectionListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements SelectionListener so the activity can push a new variant through onSelected. The view
 * fields are null until onCreateView assigns them, so every helper that touches them depends on it
 * having run.
 */
public class ConfigFragment extends Fragment implements SelectionListener {
    private MainActivity activity;
    private Spinner levelSpinner;
    private Spinner equalizationSpinner;
    private ToggleButton vhfToggle;
    private ToggleButton fmToggle;
    private LinearLayout vhfFilterLayout;
    private Spinner fiAttenuationSpinner;
    private Spinner fiEqualizerSpinner;
    /**
     * Configuration obtained from the activity in onCreateView; listeners write into it directly
     * and refreshUi reads from it.
     */
    private DeviceConfig settings;
    /**
     * Variant code handed to ReferenceCatalog to decide satellite and pro layout. It is set from
     * the arguments in onCreate and from the activity's reference in onSelected, and stays 0 when
     * no arguments were given.
     */
    private int variant;
    private View rootView;
    private TextView lnbStateText;

    /**
     * Sizes of the three UHF sections; the initial values are replaced by DeviceConfig.getSlotSize
     * on each refreshUi and then only feed updateUhfColors.
     */
    private Integer levelUhf1 = 10;
    private Integer levelUhf2 = 0;
    private Integer levelUhf3 = 0;

    /**
     * Output levels offered without satellite, 16 values from 115 down to 100; the selected entry
     * is stored unchanged as baseValue.
     */
    private static final Byte levelsNormal[] =
            { 115, 114, 113, 112, 111, 110, 109, 108, 107, 106, 105, 104, 103, 102, 101, 100 };

    /**
     * Levels offered with satellite. Each entry is 4 below its counterpart in levelsNormal, and
     * updateLevelOutput adds the 4 back, so picking 111 stores baseValue 115, the same as picking
     * 115 from the normal table.
     */
    private static final Byte levelsShifted[] =
            { 111, 110, 109, 108, 107, 106, 105, 104, 103, 102, 101, 100, 99, 98, 97, 96 };

    /**
     * Choices for the equalization spinner; the chosen Byte is stored as trimValue and subtracted
     * from the displayed VHF and FM levels.
     */
    private static final Byte equalizationValues[] = { 0, 1, 2, 3, 4, 5 };

    /**
     * Adapts the visible sections to the current variant and rebuilds the level list. It resets
     * the level selection to the first entry, so a caller must follow it with refreshUi to
     * reselect the stored baseValue, as onCreateView and onSelected do.
     */
    private void updateBandLayout() {
        if (ReferenceCatalog.hasSatellite(variant)) {
            setFiEnabled(true);
        } else {
            setFiEnabled(false);
        }

        // Pro variants show the third UHF section and the VHF filter row but disable the VHF
        // toggle. Other variants remove the third UHF section from the layout (GONE), while the
        // VHF filter row keeps its space (INVISIBLE).
        if (ReferenceCatalog.isPro(variant)) {
            rootView.findViewById(R.id.layout_uhf3).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.filtroVHF).setVisibility(View.VISIBLE);
            vhfToggle.setEnabled(false);
        } else {
            rootView.findViewById(R.id.layout_uhf3).setVisibility(View.GONE);
            rootView.findViewById(R.id.filtroVHF).setVisibility(View.INVISIBLE);
            vhfToggle.setEnabled(true);
        }

        // Update level spinner values based on satellite availability
        Spinner spinner = rootView.findViewById(R.id.spinner_nivel_salida);
        @SuppressWarnings("unchecked")
        ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
        // Replaces the entries in place, which relies on the resizable list the adapter was given
        // in onCreateView.
        adapter.clear();

        if (ReferenceCatalog.hasSatellite(variant)) {
            adapter.addAll(new ArrayList<>(Arrays.asList(levelsShifted)));
        } else {
            adapter.addAll(new ArrayList<>(Arrays.asList(levelsNormal)));
        }
        spinner.setSelection(0);
    }

    private void showLnbDialog() {
        commitEdits();
        LnbDialog dialog = LnbDialog.newInstance();
        // Makes this fragment the dialog's target with request code 0, which onActivityResult
        // answers by redrawing only the channel texts.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Opens the editor for one filter slot, passing the level that DeviceConfig.computeLevel gives
     * for that slot and the current variant.
     */
    private void showFilterDialog(int slot) {
        FilterDialogFragment dialog = FilterDialogFragment.newInstance(slot,
                settings.computeLevel(slot, variant));
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Turns a 2-bit mode field from settings.flags into a label. Code 3, the only other value two
     * bits can hold, falls to the default and reads AUTO, as does any out-of-range code.
     */
    private String modeName(int code) {
        switch (code) {
            case 0: return "AUTO";
            case 1: return "ON";
            case 2: return "OFF";
            default: return "AUTO";
        }
    }

    /**
     * Stores the variant in the arguments under the key onCreate reads, so the value survives when
     * the system recreates the fragment.
     */
    public static Fragment newInstance(int variant) {
        Fragment fragment = new ConfigFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("variante", variant);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores the FM toggle state as polarity: checked gives 1 and unchecked gives 0. refreshUi
     * maps any nonzero polarity back to checked.
     */
    private void saveFmChecked() {
        if (fmToggle.isChecked()) {
            settings.polarity = 1;
        } else {
            settings.polarity = 0;
        }
    }

    /**
     * Recomputes the two derived read-outs and stores the equalization. Example: level 115 and
     * equalization 2 show 110 for VHF (115 - 3 - 2) and 103 for FM (115 - 10 - 2). The level used
     * is the spinner's shown value, so with satellite it is 4 below the stored baseValue.
     */
    private void updateEqualization() {
        TextView vhfText = rootView.findViewById(R.id.nivel_vhf);
        vhfText.setText(String.valueOf(((Byte) levelSpinner.getSelectedItem())
                - 3 - ((Byte) equalizationSpinner.getSelectedItem())));

        TextView fmText = rootView.findViewById(R.id.nivel_fm);
        fmText.setText(String.valueOf(((Byte) levelSpinner.getSelectedItem())
                - 10 - ((Byte) equalizationSpinner.getSelectedItem())));

        settings.trimValue = (Byte) equalizationSpinner.getSelectedItem();
    }

    /**
     * Stores the spinner position rather than its text. Because the entries run from "0" to "30"
     * in order, the position equals the number shown.
     */
    private void saveAttenuation() {
        settings.rangeLimit = (byte) fiAttenuationSpinner.getSelectedItemPosition();
    }

    /**
     * Stores the chosen Byte, 0 to 15, as gainStep.
     */
    private void saveEqualizerFi() {
        settings.gainStep = (Byte) fiEqualizerSpinner.getSelectedItem();
    }

    /**
     * Updates the same read-outs as updateEqualization, then stores the level. With satellite the
     * shown value is 4 below the stored one, so selecting 100 stores baseValue 104, and refreshUi
     * subtracts the 4 again when it reselects.
     */
    private void updateLevelOutput() {
        TextView vhfText = rootView.findViewById(R.id.nivel_vhf);
        vhfText.setText(String.valueOf(((Byte) levelSpinner.getSelectedItem())
                - 3 - ((Byte) equalizationSpinner.getSelectedItem())));

        TextView fmText = rootView.findViewById(R.id.nivel_fm);
        fmText.setText(String.valueOf(((Byte) levelSpinner.getSelectedItem())
                - 10 - ((Byte) equalizationSpinner.getSelectedItem())));

        if (ReferenceCatalog.hasSatellite(variant)) {
            settings.baseValue = (byte) ((Byte) levelSpinner.getSelectedItem() + 4);
        } else {
            settings.baseValue = (Byte) levelSpinner.getSelectedItem();
        }
    }

    /**
     * Stores the VHF toggle as enableFlag 1 or 0; refreshUi treats any nonzero value as checked.
     */
    private void saveVhfChecked() {
        if (vhfToggle.isChecked()) {
            settings.enableFlag = 1;
        } else {
            settings.enableFlag = 0;
        }
    }

    /**
     * Enables or disables each direct child of the FI section. Views nested inside a child are not
     * reached, because setEnabled does not propagate. It also greys out the FI title and LNB label
     * when disabled.
     */
    private void setFiEnabled(boolean enabled) {
        LinearLayout fiLayout = rootView.findViewById(R.id.layout_fi);
        for (int i = 0; i < fiLayout.getChildCount(); i++) {
            View child = fiLayout.getChildAt(i);
            child.setEnabled(enabled);
        }

        TextView fiTitle = rootView.findViewById(R.id.fi_title);
        if (enabled) {
            fiTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            fiTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
        }

        TextView txt_fi_lnb = rootView.findViewById(R.id.txt_fi_lnb);
        if (enabled) {
            txt_fi_lnb.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        } else {
            txt_fi_lnb.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
        }
    }

    /**
     * Opens the editor for UHF section 1, 2 or 3 after commitEdits, with the same target and
     * request code as the other dialogs.
     */
    private void showUhfDialog(int slot) {
        commitEdits();
        UhfDialogFragment dialog = UhfDialogFragment.newInstance(slot);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Colors five channel markers from the first section's size, and the third section's size can
     * turn the top two green. Markers text_F9 to text_F5 turn orange once band1 reaches 10, 9, 8,
     * 7 and 6 respectively. Below that, text_F9 is green when band3 > 0 and text_F8 when band3 >
     * 1; otherwise they are blue. Example: band1 8 and band3 1 give text_F9 green, text_F8 blue,
     * and text_F7 to text_F5 orange.
     */
    private void updateUhfColors(int band1, int band2, int band3) {
        final TextView ch69 = rootView.findViewById(R.id.text_F9);
        if (band1 < 10) {
            if (band3 > 0) {
                ch69.setBackgroundResource(R.drawable.green_deg);
            } else {
                ch69.setBackgroundResource(R.drawable.blue_deg);
            }
        } else {
            ch69.setBackgroundResource(R.drawable.orange_deg);
        }

        final TextView ch62 = rootView.findViewById(R.id.text_F8);
        if (band1 < 9) {
            if (band3 > 1) {
                ch62.setBackgroundResource(R.drawable.green_deg);
            } else {
                ch62.setBackgroundResource(R.drawable.blue_deg);
            }
        } else {
            ch62.setBackgroundResource(R.drawable.orange_deg);
        }

        final TextView ch55 = rootView.findViewById(R.id.text_F7);
        if (band1 < 8) {
            ch55.setBackgroundResource(R.drawable.blue_deg);
        } else {
            ch55.setBackgroundResource(R.drawable.orange_deg);
        }

        final TextView ch48 = rootView.findViewById(R.id.text_F6);
        if (band1 < 7) {
            ch48.setBackgroundResource(R.drawable.blue_deg);
        } else {
            ch48.setBackgroundResource(R.drawable.orange_deg);
        }

        final TextView ch41 = rootView.findViewById(R.id.text_F5);
        if (band1 < 6) {
            ch41.setBackgroundResource(R.drawable.blue_deg);
        } else {
            ch41.setBackgroundResource(R.drawable.orange_deg);
        }
    }

    /**
     * Copies every displayed field from settings into the widgets. Any spinner whose stored value
     * is not among its entries falls back to a default position instead of failing.
     */
    private void refreshUi() {
        TextView runtimeStatus = (TextView) rootView.findViewById(R.id.textView_uhf1_DC);
        // settings.flags packs one 2-bit mode per UHF section in bits 0-1, 2-3 and 4-5. Example:
        // flags 0x24 shows AUTO, ON and OFF.
        runtimeStatus.setText(modeName(settings.flags & 0x3));

        runtimeStatus = (TextView) rootView.findViewById(R.id.textView_uhf2_DC);
        runtimeStatus.setText(modeName((settings.flags >> 2) & 0x3));

        runtimeStatus = (TextView) rootView.findViewById(R.id.textView_uhf3_DC);
        runtimeStatus.setText(modeName((settings.flags >> 4) & 0x3));

        levelUhf1 = settings.getSlotSize(1, variant);
        levelUhf2 = settings.getSlotSize(2, variant);
        levelUhf3 = settings.getSlotSize(3, variant);
        updateUhfColors(levelUhf1, levelUhf2, levelUhf3);

        updateChannelTexts();

        @SuppressWarnings("unchecked")
        ArrayAdapter<Byte> comparator = (ArrayAdapter<Byte>) levelSpinner.getAdapter();

        Integer index;
        if (ReferenceCatalog.hasSatellite(variant)) {
            // Undoes the +4 that updateLevelOutput applies with satellite, so baseValue 115
            // selects 111 at position 0. The cast keeps the key a Byte, because getPosition
            // compares with equals and an Integer would never match.
            index = comparator.getPosition((byte) (settings.baseValue - 4));
        } else {
            index = comparator.getPosition(settings.baseValue);
        }
        // getPosition returns -1 when the value is absent, and then the first entry is selected.
        if (index >= 0) {
            levelSpinner.setSelection(index);
        } else {
            levelSpinner.setSelection(0);
        }

        comparator = (ArrayAdapter<Byte>) equalizationSpinner.getAdapter();
        index = comparator.getPosition(settings.trimValue);
        if (index >= 0) {
            equalizationSpinner.setSelection(index);
        } else {
            equalizationSpinner.setSelection(0);
        }

        if (settings.polarity == 0) {
            fmToggle.setChecked(false);
        } else {
            fmToggle.setChecked(true);
        }

        if (settings.enableFlag == 0) {
            vhfToggle.setChecked(false);
        } else {
            vhfToggle.setChecked(true);
        }

        TextView vhfChannelsText = rootView.findViewById(R.id.txt_fVHF);
        String channelsText = "";
        // Lists up to eight VHF channels from settings.bands, skipping zeros and putting a line
        // break before each one.
        for (int i = 0; i < 8; i++) {
            if (settings.bands[i] != 0) {
                channelsText += String.valueOf("\r\n" + String.valueOf(settings.bands[i]));
            }
        }
        vhfChannelsText.setText(channelsText);
        // When no band is nonzero, the default text replaces the empty one.
        if (channelsText == "") {
            vhfChannelsText.setText(getResources().getString(R.string.ch_ini_default));
        }

        ArrayAdapter<String> atComparator = (ArrayAdapter<String>) fiAttenuationSpinner.getAdapter();
        // The attenuation entries are strings, so the stored byte is looked up as its decimal
        // text. An unknown value selects position 30, the same default as in onCreateView.
        index = atComparator.getPosition(String.valueOf(settings.rangeLimit));
        if (index >= 0) {
            fiAttenuationSpinner.setSelection(index);
        } else {
            fiAttenuationSpinner.setSelection(30);
        }

        ArrayAdapter<Byte> eqComparator = (ArrayAdapter<Byte>) fiEqualizerSpinner.getAdapter();
        // gainStep is found only if it is a Byte from 0 to 15; otherwise position 0 is selected.
        Integer eqIndex = eqComparator.getPosition(settings.gainStep);
        if (eqIndex >= 0) {
            fiEqualizerSpinner.setSelection(eqIndex);
        } else {
            fiEqualizerSpinner.setSelection(0);
        }

        // filterIndex 0 shows the remote text and 1 to 4 show fixed labels. Any other value leaves
        // the previous text in place.
        switch (settings.filterIndex) {
            case 0:
                lnbStateText.setText(getResources().getString(R.string.text_lnb_remote));
                break;
            case 1:
                lnbStateText.setText("VL");
                break;
            case 2:
                lnbStateText.setText("VH");
                break;
            case 3:
                lnbStateText.setText("HL");
                break;
            case 4:
                lnbStateText.setText("HH");
                break;
        }
    }

    /**
     * Writes one filter slot's channel range into its three views, reading the config afresh from
     * the activity. A lower value of 0 shows the default text. An upper value of 0, or one equal
     * to lower, hides the upper value and the separator: 21..21 shows just 21, while 21..28 shows
     * 21, the separator and 28.
     */
    private void showChannel(int slot, TextView txtIni, TextView txtFin, TextView txtTo) {
        DeviceConfig settings = activity.getDeviceConfig();
        String text;
        if (settings.slots[slot].lower == 0) {
            text = getResources().getString(R.string.ch_ini_default);
        } else {
            text = String.valueOf(settings.slots[slot].lower);
        }
        txtIni.setText(text);
        if (settings.slots[slot].upper == 0 || settings.slots[slot].upper == settings.slots[slot].lower) {
            // The hidden upper view still gets a placeholder, so no earlier value lingers in it.
            txtFin.setText("00");
            txtFin.setVisibility(View.INVISIBLE);
            txtTo.setVisibility(View.INVISIBLE);
        } else {
            text = String.valueOf(settings.slots[slot].upper);
            txtFin.setText(text);
            txtFin.setVisibility(View.VISIBLE);
            txtTo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills slots 0 to 9 into the views with matching ids, so settings.slots must hold at least
     * ten entries.
     */
    private void updateChannelTexts() {
        TextView txtIni = (TextView) rootView.findViewById(R.id.txt_f0_ini);
        TextView txtFin = (TextView) rootView.findViewById(R.id.txt_f0_fin);
        TextView txtTo = (TextView) rootView.findViewById(R.id.txt_f0_to);
        showChannel(0, txtIni, txtFin, txtTo);

        txtIni = (TextView) rootView.findViewById(R.id.txt_f1_ini);
        txtFin = (TextView) rootView.findViewById(R.id.txt_f1_fin);
        txtTo = (TextView) rootView.findViewById(R.id.txt_f1_to);
        showChannel(1, txtIni, txtFin, txtTo);

        txtIni = (TextView) rootView.findViewById(R.id.txt_f2_ini);
        txtFin = (TextView) rootView.findViewById(R.id.txt_f2_fin);
        txtTo = (TextView) rootView.findViewById(R.id.txt_f2_to);
        showChannel(2, txtIni, txtFin, txtTo);

        txtIni = (TextView) rootView.findViewById(R.id.txt_f3_ini);
        txtFin = (TextView) rootView.findViewById(R.id.txt_f3_fin);
        txtTo = (TextView) rootView.findViewById(R.id.txt_f3_to);
        showChannel(3, txtIni, txtFin, txtTo);

        txtIni = (TextView) rootView.findViewById(R.id.txt_f4_ini);
        txtFin = (TextView) rootView.findViewById(R.id.txt_f4_fin);
        txtTo = (TextView) rootView.findViewById(R.id.txt_f4_to);
        showChannel(4, txtIni, txtFin, txtTo);

        txtIni = (TextView) rootView.findViewById(R.id.txt_f5_ini);
        txtFin = (TextView) rootView.findViewById(R.id.txt_f5_fin);
        txtTo = (TextView) rootView.findViewById(R.id.txt_f5_to);
        showChannel(5, txtIni, txtFin, txtTo);

        txtIni = (TextView) rootView.findViewById(R.id.txt_f6_ini);
        txtFin = (TextView) rootView.findViewById(R.id.txt_f6_fin);
        txtTo = (TextView) rootView.findViewById(R.id.txt_f6_to);
        showChannel(6, txtIni, txtFin, txtTo);

        txtIni = (TextView) rootView.findViewById(R.id.txt_f7_ini);
        txtFin = (TextView) rootView.findViewById(R.id.txt_f7_fin);
        txtTo = (TextView) rootView.findViewById(R.id.txt_f7_to);
        showChannel(7, txtIni, txtFin, txtTo);

        txtIni = (TextView) rootView.findViewById(R.id.txt_f8_ini);
        txtFin = (TextView) rootView.findViewById(R.id.txt_f8_fin);
        txtTo = (TextView) rootView.findViewById(R.id.txt_f8_to);
        showChannel(8, txtIni, txtFin, txtTo);

        txtIni = (TextView) rootView.findViewById(R.id.txt_f9_ini);
        txtFin = (TextView) rootView.findViewById(R.id.txt_f9_fin);
        txtTo = (TextView) rootView.findViewById(R.id.txt_f9_to);
        showChannel(9, txtIni, txtFin, txtTo);
    }

    /**
     * Opens the VHF channel editor after commitEdits; the VHF list on this screen is redrawn by
     * refreshUi.
     */
    private void showVhfDialog() {
        commitEdits();
        ChannelDialog dialog = ChannelDialog.newInstance();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Inflates the layout, takes the activity and its config, and wires each widget to the method
     * that writes its value into settings. It then lays out the screen for the variant and loads
     * the stored values. getActivity must return a MainActivity, or the cast fails.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_config, container, false);

        activity = (MainActivity) getActivity();
        settings = activity.getDeviceConfig();

        // UHF filter fields
        rootView.findViewById(R.id.layout_uhf1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUhfDialog(1);
            }
        });

        rootView.findViewById(R.id.layout_uhf2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUhfDialog(2);
            }
        });

        rootView.findViewById(R.id.layout_uhf3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUhfDialog(3);
            }
        });

        ((LinearLayout) rootView.findViewById(R.id.filtro0))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog(0);
                    }
                });
        ((LinearLayout) rootView.findViewById(R.id.filtro1))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog(1);
                    }
                });
        ((LinearLayout) rootView.findViewById(R.id.filtro2))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog(2);
                    }
                });
        ((LinearLayout) rootView.findViewById(R.id.filtro3))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog(3);
                    }
                });
        ((LinearLayout) rootView.findViewById(R.id.filtro4))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog(4);
                    }
                });
        ((LinearLayout) rootView.findViewById(R.id.filtro5))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog(5);
                    }
                });
        ((LinearLayout) rootView.findViewById(R.id.filtro6))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog(6);
                    }
                });
        ((LinearLayout) rootView.findViewById(R.id.filtro7))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog(7);
                    }
                });
        ((LinearLayout) rootView.findViewById(R.id.filtro8))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog(8);
                    }
                });
        ((LinearLayout) rootView.findViewById(R.id.filtro9))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFilterDialog(9);
                    }
                });

        // Setup level output spinner based on satellite availability
        levelSpinner = (Spinner) rootView.findViewById(R.id.spinner_nivel_salida);
        // The level list is copied into a new ArrayList because updateBandLayout later clears and
        // refills this adapter. An ArrayAdapter over a fixed-size Arrays.asList list throws
        // UnsupportedOperationException on clear.
        ArrayList<Byte> levels;
        if (ReferenceCatalog.hasSatellite(variant)) {
            levels = new ArrayList<>(Arrays.asList(levelsShifted));
        } else {
            levels = new ArrayList<>(Arrays.asList(levelsNormal));
        }

        ArrayAdapter<Byte> levelAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, levels);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(levelAdapter);
        levelSpinner.setSelection(0);
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each level selection rewrites baseValue in settings along with both derived
                // read-outs.
                updateLevelOutput();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        equalizationSpinner = (Spinner) rootView.findViewById(R.id.spinner_ecualizacion);
        ArrayAdapter<Byte> equalAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, equalizationValues);
        equalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        equalizationSpinner.setAdapter(equalAdapter);
        equalizationSpinner.setSelection(0);
        equalizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateEqualization();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The toggles use click listeners rather than checked-change listeners, so the setChecked
        // calls in refreshUi do not write back into settings.
        fmToggle = (ToggleButton) rootView.findViewById(R.id.fm_on);
        fmToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFmChecked();
            }
        });

        vhfToggle = (ToggleButton) rootView.findViewById(R.id.vhf_on);
        vhfToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVhfChecked();
            }
        });

        vhfFilterLayout = (LinearLayout) rootView.findViewById(R.id.filtroVHF);
        vhfFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVhfDialog();
            }
        });

        fiAttenuationSpinner = (Spinner) rootView.findViewById(R.id.spinner_at_fi);

        ArrayAdapter<String> atAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        // Creates 31 entries, "0" to "30"; the initial selection 30 is the last one.
        for (Byte i = 0; i < 31; i++) {
            atAdapter.add(String.valueOf(i));
        }

        fiAttenuationSpinner.setAdapter(atAdapter);
        fiAttenuationSpinner.setSelection(30);
        fiAttenuationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveAttenuation();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        fiEqualizerSpinner = (Spinner) rootView.findViewById(R.id.spinner_eq_fi);

        ArrayAdapter<Byte> eqAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        // Creates 16 Byte entries, 0 to 15, matching the range saveEqualizerFi stores.
        for (Byte i = 0; i < 16; i++) {
            eqAdapter.add(i);
        }

        fiEqualizerSpinner.setAdapter(eqAdapter);
        fiEqualizerSpinner.setSelection(0);
        fiEqualizerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveEqualizerFi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        lnbStateText = (TextView) rootView.findViewById(R.id.txt_fi_lnb);
        lnbStateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLnbDialog();
            }
        });

        // Layout must come before refreshUi, because updateBandLayout resets the level selection
        // that refreshUi then restores.
        updateBandLayout();
        refreshUi();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        commitEdits();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up the variant chosen in the activity and reloads all values each time the
        // fragment returns to the foreground.
        onSelected(activity.reference);
    }

    @Override
    public void commitEdits() {
    }

    @Override
    public void onSelected(int selected) {
        // Relays out only on a real change, since updateBandLayout refills the level list.
        // refreshUi always runs, so edits made elsewhere show up.
        if (variant != selected) {
            variant = selected;
            updateBandLayout();
        }
        refreshUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Request code 0, the one passed to setTargetFragment in this
        // class, redraws only the filter channel texts. Codes 3, 4 and 6 redraw everything, and
        // any other pair is ignored.
        if (requestCode == 0 && resultCode == -1) {
            updateChannelTexts();
        }
        if (requestCode == 3 && resultCode == -1) {
            refreshUi();
        }
        if (requestCode == 4 && resultCode == -1) {
            refreshUi();
        }
        if (requestCode == 6 && resultCode == -1) {
            refreshUi();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the variant before onCreateView, which needs it to pick the level table; without
        // arguments it stays 0.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            variant = getArguments().getInt("variante");
        }
    }
}
