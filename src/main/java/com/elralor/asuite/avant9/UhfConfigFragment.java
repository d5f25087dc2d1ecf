/*
 * Edits a device configuration shared with the host activity. It shows a mode label for each of
 * three UHF banks, ten VHF/FM filter channel ranges with colour coding, and two spinners for
 * output level and equalization. Clicking a UHF bank or a filter row opens a dialog fragment
 * targeted back at this one, and the dialog's result triggers a redraw. The variant number picks
 * the level list, which is shifted by 4 for satellite variants, and whether the third UHF bank is
 * shown. Spinner changes write baseValue and trimValue into the shared DeviceConfig at once, and
 * commitEdits writes them again on pause and before a UHF dialog opens.
 */
package com.elralor.asuite.avant9;

import android.app.Activity;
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

import androidx.fragment.app.Fragment;

import app.ui.ReferenceCatalog;
import app.ui.SelectionListener;
import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements SelectionListener so the host can push a new variant through onSelected and flush the
 * spinner state through commitEdits.
 */
public class UhfConfigFragment extends Fragment implements SelectionListener {
    private MainActivity mainActivity;
    private View v;
    /**
     * The same DeviceConfig object the activity holds, fetched in onCreateView; writes made here
     * are seen by the activity and by the dialogs.
     */
    private DeviceConfig settings;
    /**
     * Set from the "variante" argument in onCreate, which runs before onCreateView, so the first
     * level list built there already matches the variant.
     */
    private int variant;
    private Spinner spLevel;
    private Spinner spEq;


    /**
     * Starting values only; refreshUi overwrites all three from getSlotSize before
     * updateFilterColors reads them.
     */
    private Integer gain1 = 10;
    private Integer gain2 = 0;
    private Integer gain3 = 0;


    /**
     * Sixteen output levels running from 115 down to 100, so position 0 is always the highest
     * level.
     */
    private static final Byte[] levelValues = new Byte[]{115, 114, 113, 112, 111, 110, 109, 108, 107, 106, 105, 104, 103, 102, 101, 100};
    /**
     * Each entry is the matching levelValues entry minus 4, running from 111 down to 96. This list
     * is used for satellite variants, and the 4 is added back when the value is stored.
     */
    private static final Byte[] levelValuesShifted = new Byte[]{111, 110, 109, 108, 107, 106, 105, 104, 103, 102, 101, 100, 99, 98, 97, 96};
    /**
     * Equalization steps 0 to 5; the eq spinner's adapter is built straight from this array.
     */
    private static final Byte[] ecualizacion = new Byte[]{0, 1, 2, 3, 4, 5};

    /**
     * The key "variante" must match the one read in onCreate, or the fragment falls back to
     * variant 0.
     */
    public static Fragment newInstance(int variant) {
        Fragment f = new UhfConfigFragment();
        Bundle b = new Bundle();
        b.putInt("variante", variant);
        f.setArguments(b);
        return f;
    }

    /**
     * Shows the third UHF bank only for pro variants, then refills the level adapter in place with
     * the list for the current variant. Selecting position 0 resets the level to the top entry, so
     * a caller must restore the stored level afterwards, as onSelected does through refreshUi.
     */
    private void updateLevelList() {
        if (ReferenceCatalog.isPro(variant)) {
            v.findViewById(R.id.layout_uhf3).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.layout_uhf3).setVisibility(View.GONE);
        }
        Spinner spNiv = (Spinner) v.findViewById(R.id.spinner_nivel_salida);
        // This cast holds because onCreateView installs an ArrayAdapter<Byte> backed by a new
        // ArrayList, which clear and addAll can change.
        ArrayAdapter<Byte> adNiv = (ArrayAdapter<Byte>) spNiv.getAdapter();
        adNiv.clear();
        if (ReferenceCatalog.hasSatellite(variant))
            adNiv.addAll(new ArrayList<Byte>(Arrays.asList(levelValuesShifted)));
        else
            adNiv.addAll(new ArrayList<Byte>(Arrays.asList(levelValues)));
        spNiv.setSelection(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_config1, container, false);
        // The host must be MainActivity; under any other activity this cast throws.
        mainActivity = (MainActivity) getActivity();
        settings = mainActivity.getDeviceConfig();


        //UHF configuracion
        View layout_uhf_1 = v.findViewById(R.id.layout_uhf1);
        // Each UHF row opens the dialog with its 1-based bank number.
        layout_uhf_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUhfDialog(1);
            }
        });

        View layout_uhf_2 = v.findViewById(R.id.layout_uhf2);
        layout_uhf_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUhfDialog(2);
            }
        });

        View layout_uhf_3 = v.findViewById(R.id.layout_uhf3);
        layout_uhf_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUhfDialog(3);
            }
        });


        //Bandas VHF / FM
        LinearLayout layout_filtro_0 = v.findViewById(R.id.filtro0);
        // Filter rows 0 to 9 open the filter dialog with their 0-based index, which is the same
        // slot index that bindChannel reads.
        layout_filtro_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterDialog(0);
            }
        });

        LinearLayout layout_filtro_1 = v.findViewById(R.id.filtro1);
        layout_filtro_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterDialog(1);
            }
        });

        LinearLayout layout_filtro_2 = v.findViewById(R.id.filtro2);
        layout_filtro_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterDialog(2);
            }
        });

        LinearLayout layout_filtro_3 = v.findViewById(R.id.filtro3);
        layout_filtro_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterDialog(3);
            }
        });

        LinearLayout layout_filtro_4 = v.findViewById(R.id.filtro4);
        layout_filtro_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterDialog(4);
            }
        });

        LinearLayout layout_filtro_5 = v.findViewById(R.id.filtro5);
        layout_filtro_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterDialog(5);
            }
        });

        LinearLayout layout_filtro_6 = v.findViewById(R.id.filtro6);
        layout_filtro_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterDialog(6);
            }
        });

        LinearLayout layout_filtro_7 = v.findViewById(R.id.filtro7);
        layout_filtro_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterDialog(7);
            }
        });

        LinearLayout layout_filtro_8 = v.findViewById(R.id.filtro8);
        layout_filtro_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterDialog(8);
            }
        });

        LinearLayout layout_filtro_9 = v.findViewById(R.id.filtro9);
        layout_filtro_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterDialog(9);
            }
        });


        spLevel = v.findViewById(R.id.spinner_nivel_salida);
        List<Byte> nivelValues;
        // Builds the same list that updateLevelList would, so the adapter exists before
        // updateLevelList clears and refills it below.
        if (ReferenceCatalog.hasSatellite(variant))
            nivelValues = new ArrayList(Arrays.asList(levelValuesShifted));
        else
            nivelValues = new ArrayList(Arrays.asList(levelValues));
        ArrayAdapter<Byte> spanAdapter = new ArrayAdapter<Byte>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, nivelValues);
        spLevel.setAdapter(spanAdapter);
        spLevel.setSelection(0);
        // Fires when the spinner settles on an item, including selections made in code, so the
        // stored level follows the spinner.
        spLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onLevelChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        spEq = v.findViewById(R.id.spinner_ecualizacion);
        ArrayAdapter<Byte> eqAdapter = new ArrayAdapter<Byte>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, ecualizacion);
        spEq.setAdapter(eqAdapter);
        spEq.setSelection(0);
        // Keeps trimValue and the shown VHF and FM levels in step with the eq spinner, in the same
        // way the level listener does.
        spEq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onEqualizerChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The order matters: both adapters must exist before updateLevelList refills the level
        // list and refreshUi selects the stored values.
        updateLevelList();

        refreshUi();

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Flushes the spinner values into the shared config so the activity has them once this
        // page leaves the screen.
        commitEdits();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up any variant change made while the fragment was paused; onSelected redraws the
        // whole view either way.
        onSelected(mainActivity.reference);
    }

    /**
     * Shows VHF as level - 3 - eq and FM as level - 10 - eq (on page 2, once its view exists). For
     * example, level 115 with eq 2 shows VHF 110 and FM 103. It then stores the level, adding 4 back for satellite variants
     * (111 becomes 115). The largest stored value is 119, so the byte cast cannot overflow.
     */
    private void onLevelChanged() {
        TextView vhf_level_t = getActivity().findViewById(R.id.nivel_vhf);
        if (vhf_level_t != null) vhf_level_t.setText(String.valueOf(((Byte) spLevel.getSelectedItem()) - 3 - ((Byte) spEq.getSelectedItem())));
        TextView fm_level_t = getActivity().findViewById(R.id.nivel_fm);
        if (fm_level_t != null) fm_level_t.setText(String.valueOf(((Byte) spLevel.getSelectedItem()) - 10 - ((Byte) spEq.getSelectedItem())));
        if (ReferenceCatalog.hasSatellite(variant)) {
            settings.baseValue = (byte) (((Byte) spLevel.getSelectedItem()) + 4);
        } else {
            settings.baseValue = (Byte) spLevel.getSelectedItem();
        }

    }

    /**
     * Uses the same display rule as onLevelChanged; for example, level 100 with eq 5 shows VHF 92
     * and FM 85. Only trimValue is stored here.
     */
    private void onEqualizerChanged() {
        TextView vhf_level_t = getActivity().findViewById(R.id.nivel_vhf);
        if (vhf_level_t != null) vhf_level_t.setText(String.valueOf(((Byte) spLevel.getSelectedItem()) - 3 - ((Byte) spEq.getSelectedItem())));
        TextView fm_level_t = getActivity().findViewById(R.id.nivel_fm);
        if (fm_level_t != null) fm_level_t.setText(String.valueOf(((Byte) spLevel.getSelectedItem()) - 10 - ((Byte) spEq.getSelectedItem())));
        settings.trimValue = (Byte) spEq.getSelectedItem();
    }

    @Override
    public void commitEdits() {
        if (ReferenceCatalog.hasSatellite(variant)) {
            settings.baseValue = (byte) (((Byte) spLevel.getSelectedItem()) + 4);
        } else {
            settings.baseValue = (Byte) spLevel.getSelectedItem();
        }
        settings.trimValue = (Byte) spEq.getSelectedItem();
    }

    private void openUhfDialog(int Uhf_bank) {
        // Committing first lets the UHF dialog read the current level and eq from the shared
        // config.
        this.commitEdits();

        UhfDialogFragment uhfDialog = UhfDialogFragment.newInstance(Uhf_bank);
        uhfDialog.setTargetFragment(this, 0);
        uhfDialog.show(getFragmentManager(), "dialog");

    }

    private void openFilterDialog(int filter_num) {
        // Passes the level the config computes for this filter and variant, so the dialog opens on
        // the current value.
        FilterDialogFragment filterDialog = FilterDialogFragment.newInstance(filter_num, settings.computeLevel(filter_num, variant));
        filterDialog.setTargetFragment(this, 0);
        filterDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Colours the filter labels F5 to F9 from the slot sizes. A label turns orange once gain1
     * reaches its threshold, which runs from 10 for F9 down to 6 for F5; below the threshold it is
     * blue. F9 and F8 turn green instead of blue when gain3 is above 0 or above 1. For example,
     * gain1 8 with gain3 1 gives F9 green, F8 blue, and F7 to F5 orange.
     */
    private void updateFilterColors(int gain1, int gain2, int gain3) {

        TextView text_F9 = v.findViewById(R.id.text_F9);
        if (gain1 < 10) {
            if (gain3 > 0) {
                text_F9.setBackgroundResource(R.drawable.green_deg);
            } else {
                text_F9.setBackgroundResource(R.drawable.blue_deg);
            }
        } else {
            text_F9.setBackgroundResource(R.drawable.orange_deg);
        }

        TextView text_F8 = v.findViewById(R.id.text_F8);
        if (gain1 < 9) {
            if (gain3 > 1) {
                text_F8.setBackgroundResource(R.drawable.green_deg);
            } else {
                text_F8.setBackgroundResource(R.drawable.blue_deg);
            }
        } else {
            text_F8.setBackgroundResource(R.drawable.orange_deg);
        }

        TextView text_F7 = v.findViewById(R.id.text_F7);
        if (gain1 < 8) {
            text_F7.setBackgroundResource(R.drawable.blue_deg);
        } else {
            text_F7.setBackgroundResource(R.drawable.orange_deg);
        }

        TextView text_F6 = v.findViewById(R.id.text_F6);
        if (gain1 < 7) {
            text_F6.setBackgroundResource(R.drawable.blue_deg);
        } else {
            text_F6.setBackgroundResource(R.drawable.orange_deg);
        }

        TextView text_F5 = v.findViewById(R.id.text_F5);
        if (gain1 < 6) {
            text_F5.setBackgroundResource(R.drawable.blue_deg);
        } else {
            text_F5.setBackgroundResource(R.drawable.orange_deg);
        }

    }

    @Override
    public void onSelected(int variant) {
        // Rebuilding the level list resets its selection, so it runs only when the variant really
        // changes; refreshUi then reselects the stored level.
        if (this.variant != variant) {
            this.variant = variant;
            updateLevelList();
        }
        refreshUi();
    }

    /**
     * Maps a 2-bit mode field to its label; the value 3 and any other value fall back to AUTO.
     */
    private String describeMode(int m) {
        switch (m) {
            case 0:
                return "AUTO";
            case 1:
                return "ON";
            case 2:
                return "OFF";
            default:
                return "AUTO";
        }
    }

    /**
     * Redraws every control from the shared config: the UHF mode labels, the filter colours, the
     * channel ranges and both spinner selections.
     */
    private void refreshUi() {

        TextView textView_uhi_1 = v.findViewById(R.id.textView_uhf1_DC);
        // flags packs a 2-bit mode for each UHF bank: bits 0-1 for bank 1, bits 2-3 for bank 2 and
        // bits 4-5 for bank 3. The shift binds tighter than &, so flags 38 (binary 100110) reads
        // as OFF, ON and OFF.
        textView_uhi_1.setText(describeMode(settings.flags & 3));

        TextView textView_uhi_2 = v.findViewById(R.id.textView_uhf2_DC);
        textView_uhi_2.setText(describeMode(settings.flags >> 2 & 3));

        TextView textView_uhi_3 = v.findViewById(R.id.textView_uhf3_DC);
        textView_uhi_3.setText(describeMode(settings.flags >> 4 & 3));


        // Slot sizes for banks 1 to 3 under the current variant, used here only for the filter
        // colours.
        gain1 = settings.getSlotSize(1, variant);
        gain2 = settings.getSlotSize(2, variant);
        gain3 = settings.getSlotSize(3, variant);

        updateFilterColors(gain1, gain2, gain3);

        //VHF / FM
        bindAllChannels();

        //Level selector
        ArrayAdapter<Byte> baseAd = (ArrayAdapter<Byte>) spLevel.getAdapter();
        Integer pos;
        if (ReferenceCatalog.hasSatellite(variant)) {
            // Satellite lists hold values 4 below what is stored, so a stored 115 is looked up as
            // 111 and lands on position 0.
            pos = baseAd.getPosition((byte) (settings.baseValue - 4));
        } else {
            pos = baseAd.getPosition(settings.baseValue);
        }
        // getPosition returns -1 for a value that is not in the list, such as a level left over
        // from another variant; the top entry is chosen instead.
        if (pos >= 0) {
            spLevel.setSelection(pos);
        } else {
            spLevel.setSelection(0);
        }

        //Equalization selector
        ArrayAdapter<Byte> trimAd = (ArrayAdapter<Byte>) spEq.getAdapter();
        // Trim uses the same fallback: a stored value outside 0 to 5 selects 0.
        pos = trimAd.getPosition(settings.trimValue);
        if (pos >= 0) {
            spEq.setSelection(pos);
        } else {
            spEq.setSelection(0);
        }

    }


    /**
     * Fills one filter row from slot i of the config as the activity holds it now. A lower bound
     * of 0 shows the default start text. An upper bound of 0, or one equal to the lower bound,
     * marks a single channel, so the end value and the "to" label are hidden.
     */
    private void bindChannel(int i, TextView ini, TextView fin, TextView to) {
        DeviceConfig settings = mainActivity.getDeviceConfig();

        //Channel low value
        if (settings.slots[i].lower == 0) ini.setText(getResources().getString(R.string.ch_ini_default));
        else ini.setText(String.valueOf(settings.slots[i].lower));

        //Channel high value
        if (settings.slots[i].upper == 0 || settings.slots[i].upper == settings.slots[i].lower) {
            fin.setText(String.valueOf("00"));
            // INVISIBLE, unlike GONE, keeps the hidden views' space in the row, so the layout does
            // not shift.
            fin.setVisibility(View.INVISIBLE);
            to.setVisibility(View.INVISIBLE);
        } else {
            fin.setText(String.valueOf(settings.slots[i].upper));
            fin.setVisibility(View.VISIBLE);
            to.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows 0 to 9 map to slots 0 to 9 and to the txt_fN views with the same N.
     */
    private void bindAllChannels() {
        bindChannel(0,
                v.findViewById(R.id.txt_f0_ini),
                v.findViewById(R.id.txt_f0_fin),
                v.findViewById(R.id.txt_f0_to));
        bindChannel(1,
                v.findViewById(R.id.txt_f1_ini),
                v.findViewById(R.id.txt_f1_fin),
                v.findViewById(R.id.txt_f1_to));
        bindChannel(2,
                v.findViewById(R.id.txt_f2_ini),
                v.findViewById(R.id.txt_f2_fin),
                v.findViewById(R.id.txt_f2_to));
        bindChannel(3,
                v.findViewById(R.id.txt_f3_ini),
                v.findViewById(R.id.txt_f3_fin),
                v.findViewById(R.id.txt_f3_to));
        bindChannel(4,
                v.findViewById(R.id.txt_f4_ini),
                v.findViewById(R.id.txt_f4_fin),
                v.findViewById(R.id.txt_f4_to));
        bindChannel(5,
                v.findViewById(R.id.txt_f5_ini),
                v.findViewById(R.id.txt_f5_fin),
                v.findViewById(R.id.txt_f5_to));
        bindChannel(6,
                v.findViewById(R.id.txt_f6_ini),
                v.findViewById(R.id.txt_f6_fin),
                v.findViewById(R.id.txt_f6_to));
        bindChannel(7,
                v.findViewById(R.id.txt_f7_ini),
                v.findViewById(R.id.txt_f7_fin),
                v.findViewById(R.id.txt_f7_to));
        bindChannel(8,
                v.findViewById(R.id.txt_f8_ini),
                v.findViewById(R.id.txt_f8_fin),
                v.findViewById(R.id.txt_f8_to));
        bindChannel(9,
                v.findViewById(R.id.txt_f9_ini),
                v.findViewById(R.id.txt_f9_fin),
                v.findViewById(R.id.txt_f9_to));
    }

    @Override
    public void onActivityResult(int rq, int result, Intent data) {
        // Both dialogs are targeted with request code 0, and an OK result for that code redraws
        // only the channel rows; request code 3 redraws everything.
        if (rq == 0 && result == Activity.RESULT_OK) bindAllChannels();
        if (rq == 3 && result == Activity.RESULT_OK) refreshUi();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the variant stays 0.
        if (getArguments() != null) variant = getArguments().getInt("variante");
    }

}
