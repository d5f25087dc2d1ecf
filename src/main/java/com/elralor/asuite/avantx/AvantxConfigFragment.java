/*
 * Shows and edits one device configuration held by the host activity: a DC mode for each of four
 * UHF inputs, four channel lists, output level, slope equalizer, FM and the FI (SAT/CATV) section.
 * onCreateView builds the views and spinner adapters around the shared config object, and
 * populateSpinners refills those adapters whenever the variant or band changes. Spinner and toggle
 * handlers write the chosen values straight into config, and refreshView reads config back into
 * every widget. Dialogs for DC modes, channels and LNB supply are opened with this fragment as
 * target, and their results come back through onActivityResult, which redraws the screen.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elralor.asuite.R;

import app.config.CommandException;
import app.config.ProductCatalog;
import app.config.SelectionListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Listens for reference changes through SelectionListener, and keeps the view-side state (current
 * variant, band, level offset and remembered FI values) that decides how config fields map to
 * spinner positions.
 */
public class AvantxConfigFragment extends Fragment implements SelectionListener {

    private MainActivity activity;
    private View rootView;
    /**
     * Shared with the activity and edited in place: handlers and dialogs change its fields, and
     * the channel adapters wrap its slotLists directly.
     */
    private ConfigData config;
    /**
     * Product variant code, read from the "variante" argument in onCreate and replaced by
     * onReferenceSelected; the ProductCatalog checks on it choose tables, labels and dialogs.
     */
    private int variant;
    /**
     * Band value last copied from activity.units; with the Americas model, 1 selects the CATV/DAB
     * level table.
     */
    private int lastBand;
    /**
     * Amount by which the stored config.version exceeds the level spinner entry: 60 for the
     * Americas model in band 1, 4 for the basic SAT variant, otherwise 0. It is also subtracted
     * when the level label is built.
     */
    private byte levelOffset;
    TextView titleText;
    View headerLayout;
    View dcLayout1;
    private ListView channelList1;
    ChannelAdapter channelAdapter1;
    View channelsLayout1;
    View dcLayout2;
    private ListView channelList2;
    ChannelAdapter channelAdapter2;
    View channelsLayout2;
    View dcLayout3;
    private ListView channelList3;
    ChannelAdapter channelAdapter3;
    View channelsLayout3;
    View dcLayout4;
    private ListView channelList4;
    ChannelAdapter channelAdapter4;
    View channelsLayout4;
    TextView headerInText;
    TextView headerDabText;
    TextView headerOutText;
    private GridLayout autoSearchLayout;
    private ToggleButton autoSearchToggle;
    private Spinner levelSpinner;
    private Spinner eqSpinner;
    private ToggleButton fmToggle;
    private TextView levelText;
    private ToggleButton satToggle;
    /**
     * FI level to restore when the SAT toggle is switched back on; it is never 31, which marks FI
     * off.
     */
    private byte savedSatLevel;
    /**
     * LNB supply mode to restore when FI is re-enabled outside the Americas edition; it is updated
     * after the LNB dialog returns OK.
     */
    private byte savedMode;
    private byte savedEq;
    private Spinner fiSpinner;
    private Spinner fiEqSpinner;
    /**
     * The FI slope adapter that holds values; setFiEnabled swaps it with emptyEqAdapter on
     * fiEqSpinner, so the spinner's current adapter may not be this one.
     */
    ArrayAdapter fiEqAdapter;
    ArrayAdapter emptyEqAdapter;
    private TextView lnbText;
    private TextView fiLnbText;

    /**
     * Level entries stored unchanged in config.version (offset 0), running from 115 down to 90.
     */
    private final static Byte levelTableA[] = {
            (byte) 115, (byte) 114, (byte) 113, (byte) 112, (byte) 111, (byte) 110, (byte) 109,
            (byte) 108, (byte) 107, (byte) 106, (byte) 105, (byte) 104, (byte) 103, (byte) 102,
            (byte) 101, (byte) 100,  (byte) 99,  (byte) 98,  (byte) 97,  (byte) 96,  (byte) 95,
             (byte) 94,  (byte) 93,  (byte) 92,  (byte) 91,  (byte) 90
    };
    /**
     * Level entries for the basic SAT variant; adding the offset of 4 makes the stored range
     * 115..90, the same range levelTableA gives.
     */
    private final static Byte levelTableB[] = {
            (byte) 111, (byte) 110, (byte) 109, (byte) 108, (byte) 107, (byte) 106, (byte) 105,
            (byte) 104, (byte) 103, (byte) 102, (byte) 101, (byte) 100,  (byte) 99,  (byte) 98,
             (byte) 97,  (byte) 96,  (byte) 95,  (byte) 94,  (byte) 93,  (byte) 92,  (byte) 91,
             (byte) 90,  (byte) 89,  (byte) 88,  (byte) 87,  (byte) 86
    };

    /**
     * Slope equalizer choices 0..5 for every model other than the Americas one.
     */
    private final static Byte eqTableShort[] = {
            (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5
    };
    /**
     * FI level labels. Position n holds the text "n" for 0..30, and position 31 holds "--", the
     * value config.limit uses for FI off, so the spinner position is stored as the level.
     */
    private final static String fiTableLabels[] = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27",
            "28", "29", "30", "--"
    };
    /**
     * FI slope choices 0..15, used outside the Americas edition.
     */
    private final static Byte eqTableFi[] = {
            (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7,
            (byte) 8, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15
    };

    /**
     * Slope equalizer choices 0..8 for the Americas model.
     */
    private final static Byte eqTableDab[] = {
            (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8
    };

    /**
     * Level entries for the Americas model in band 1; adding the offset of 60 stores them as
     * 115..90, so selecting 55 writes 115.
     */
    private final static Byte levelTableCatvDab[] = {
            (byte) 55, (byte) 54, (byte) 53, (byte) 52, (byte) 51, (byte) 50, (byte) 49,
            (byte) 48, (byte) 47, (byte) 46, (byte) 45, (byte) 44, (byte) 43, (byte) 42,
            (byte) 41, (byte) 40, (byte) 39, (byte) 38, (byte) 37, (byte) 36, (byte) 35, (byte) 34,
            (byte) 33, (byte) 32, (byte) 31, (byte) 30
    };
    /**
     * CATV labels for the FI level spinner in the Americas edition; position 31 is again "--".
     */
    private final static String catvFiLabels[] = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27",
            "28", "29", "30", "--"
    };
    /**
     * CATV slope choices 0..20 for the FI slope spinner in the Americas edition.
     */
    private final static Byte catvEqTable[] = {
            (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8,
            (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15, (byte) 16,
            (byte) 17, (byte) 18, (byte) 19, (byte) 20
    };

    /**
     * SelectionListener callback with an empty body here; onPause, showDcDialog and showLnbDialog
     * call it before they proceed.
     */
    @Override
    public void onCleared() {
    }

    /**
     * Stores the variant under the "variante" key, which onCreate reads back; the two keys must
     * match.
     */
    public static Fragment newInstance(int variant) {

        Fragment newfragment = new AvantxConfigFragment();
        Bundle args = new Bundle();
        args.putInt("variante", variant);
        newfragment.setArguments(args);
        return newfragment;
    }

    /**
     * Refills the level, slope and FI adapters created in onCreateView for the current variant and
     * band, and resets each selection to the first entry. It runs from onResume and
     * onReferenceSelected, always before refreshView, which then moves the selections to the
     * values held in config.
     */
    private void populateSpinners() {

        String amend = "";
        // For variant 532182, refreshView writes this same title view afterwards, so its text
        // replaces the one set here.
        if (ProductCatalog.isSpecialVariant(variant)) {
            amend = " / DAB";
        }
        titleText.setText(getResources().getString(R.string.title_v_uhf4) + amend);

        // Reuses the adapters already on the spinners, so this method must not run before
        // onCreateView has set them.
        ArrayAdapter<Byte> levelAdapter = (ArrayAdapter) levelSpinner.getAdapter();
        ArrayAdapter<Byte> eqAdapter = (ArrayAdapter<Byte>) eqSpinner.getAdapter();

        levelAdapter.clear();
        eqAdapter.clear();

        ArrayList<Byte> eqTable;
        ArrayList<Byte> levelTable;

        // This branch picks the same tables and offsets as onCreateView; keep the two in step, or
        // the level round trip in onLevelSelected and refreshView breaks.
        if (ProductCatalog.isAmericasModel(variant)) {
            eqTable = new ArrayList<Byte>(Arrays.asList(eqTableDab));
            if (lastBand == 1) {
                levelTable = new ArrayList<Byte>(Arrays.asList(levelTableCatvDab));
                levelOffset = 60;
            } else {
                levelTable = new ArrayList<Byte>(Arrays.asList(levelTableA));
                levelOffset = 0;
            }
        } else {
            eqTable = new ArrayList<Byte>(Arrays.asList(eqTableShort));
            if (ProductCatalog.isBasicSat(variant)) {
                levelOffset = 4;
                levelTable = new ArrayList<Byte>(Arrays.asList(levelTableB));
            } else {
                levelOffset = 0;
                levelTable = new ArrayList<Byte>(Arrays.asList(levelTableA));
            }
        }

        levelAdapter.addAll(levelTable);
        eqAdapter.addAll(eqTable);

        levelSpinner.setSelection(0);
        eqSpinner.setSelection(0);

        // The FI section has three layouts: basic SAT enables it with the LNB labels shown, the
        // Americas edition enables it titled CATV with the LNB labels hidden, and any other
        // variant shows it disabled.
        TextView txtTitulo = (TextView) rootView.findViewById(R.id.fi_title);
        ArrayAdapter<String> fiAdapter = (ArrayAdapter) fiSpinner.getAdapter();
        // Refills the stored slope adapter even while fiEqSpinner shows emptyEqAdapter, so the
        // values are there when setFiEnabled(true) swaps it back.
        ArrayAdapter<Byte> fiEqAdapter = (ArrayAdapter) this.fiEqAdapter;

        /* set label of FI table */
        if (ProductCatalog.isBasicSat(variant)) {
            txtTitulo.setText(getResources().getString(R.string.title_fi));
            lnbText.setVisibility(View.VISIBLE);
            fiLnbText.setVisibility(View.VISIBLE);
            setFiLayoutEnabled(true);

            fiAdapter.clear();
            ArrayList<String> fiTable = new ArrayList<String>(Arrays.asList(fiTableLabels));
            fiAdapter.addAll(fiTable);
            fiSpinner.setSelection(0);
            fiEqAdapter.clear();
            ArrayList<Byte> eqFITable = new ArrayList<Byte>(Arrays.asList(eqTableFi));
            fiEqAdapter.addAll(eqFITable);
            fiEqSpinner.setSelection(0);
        }
        else if (ProductCatalog.isAmericasEdition(variant)) {
            txtTitulo.setText("CATV");
            lnbText.setVisibility(View.INVISIBLE);
            fiLnbText.setVisibility(View.INVISIBLE);
            setFiLayoutEnabled(true);

            fiAdapter.clear();
            ArrayList<String> fiTable = new ArrayList<String>(Arrays.asList(catvFiLabels));
            fiAdapter.addAll(fiTable);
            fiSpinner.setSelection(0);
            fiEqAdapter.clear();
            ArrayList<Byte> eqFITable = new ArrayList<Byte>(Arrays.asList(catvEqTable));
            fiEqAdapter.addAll(eqFITable);
            fiEqSpinner.setSelection(0);
        }
        else {
            txtTitulo.setText(getResources().getString(R.string.title_fi));
            lnbText.setVisibility(View.VISIBLE);
            fiLnbText.setVisibility(View.VISIBLE);
            setFiLayoutEnabled(false);

            fiAdapter.clear();
            ArrayList<String> fiTable = new ArrayList<String>(Arrays.asList(fiTableLabels));
            fiAdapter.addAll(fiTable);
            fiSpinner.setSelection(0);
            fiEqAdapter.clear();
            ArrayList<Byte> eqFITable = new ArrayList<Byte>(Arrays.asList(eqTableFi));
            fiEqAdapter.addAll(eqFITable);
            fiEqSpinner.setSelection(0);
        }

    }

    /**
     * Opens the channel editor for input index 0..3. Variant 532182 with variant flag 1 gets
     * DeviceChannelDialog, special variants get ChannelsDialogFragment2, and all others get
     * ChannelDialog2; each uses request code 0, so an OK result redraws the view.
     */
    private void showChannelDialog(int index) {

        if ((variant == 532182) && (config.getVariantFlag() == 1)) {
            DeviceChannelDialog catvDialog = DeviceChannelDialog.newInstance(index);
            catvDialog.setTargetFragment(this, 0);
            catvDialog.show(getFragmentManager(), "dialog");
        }
        else if (ProductCatalog.isSpecialVariant(variant)) {
            ChannelsDialogFragment2 dialogChannels2 = ChannelsDialogFragment2.newInstance(index);
            dialogChannels2.setTargetFragment(this, 0);
            dialogChannels2.show(getFragmentManager(), "dialog");
        }
        else {
            ChannelDialog2 dialogChannels = ChannelDialog2.newInstance(index);
            dialogChannels.setTargetFragment(this, 0);
            dialogChannels.show(getFragmentManager(), "dialog");
        }
    }

    /**
     * Opens the DC mode dialog for input index 0..3, with this fragment as target under request
     * code 0.
     */
    private void showDcDialog(int index) {
        onCleared();
        DcDialog dialogDc = DcDialog.newInstance(index);
        dialogDc.setTargetFragment(this, 0);
        dialogDc.show(getFragmentManager(), "dialog");
    }

    /**
     * Casts without a check; it is only used on spinners whose adapters were built from Byte lists
     * in onCreateView.
     */
    private ArrayAdapter<Byte> adapterOf(Spinner sp) {
        return (ArrayAdapter<Byte>) sp.getAdapter();
    }

    private ArrayAdapter<String> adapterOfFi(Spinner sp) {
        return (ArrayAdapter<String>) sp.getAdapter();
    }

    /**
     * Decodes one 2-bit DC field: 1 gives ON, 2 gives OFF, and both 0 and 3 give AUTO.
     */
    private String formatDcMode(int mode) {

        switch (mode) {
            case 1:
                return "ON";
            case 2:
                return "OFF";
        }
        return "AUTO";
    }

    /**
     * Sends the toggle state as the new auto-search mode, with the flags and timeout already held
     * on the connection, then reads the settings back. If the device is adjusting, nothing is sent
     * and the locked message is shown.
     */
    private void onAutoSearchClicked() {

        UsbDeviceController io = activity.connection;

        try {
            if (io.isAdjusting()) {
                String codigo = this.getString(R.string.mensaje_password_locked);
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast toast = Toast.makeText(activity.getApplicationContext(), codigo, 0);
                toast.show();
            } else {
                int mode = autoSearchToggle.isChecked() ? 1 : 0;
                byte semaphore = activity.connection.autosearchFlags;
                short timeout = activity.connection.autosearchTimeout;
                io.writeAutosearch((byte) mode, timeout, semaphore);
                activity.connection.readAutosearch();
            }
        } catch (CommandException ce) {
            Toast.makeText(activity.getApplicationContext(), getString(R.string.mensaje_comunication_error), Toast.LENGTH_SHORT).show();
        } finally {
            // This runs in every case; updateAutoSearchState inside refreshView sets the toggle
            // again from connection.autosearchMode, so after a locked or failed attempt the toggle
            // shows that stored mode and not the click.
            refreshView();
        }
    }

    /**
     * Stores FM on as 1 and off as 0 in config.flag; refreshView treats any nonzero value as on.
     */
    private void onFmToggled() {

        if (fmToggle.isChecked()) {
            config.flag = 1;
        } else {
            config.flag = 0;
        }
    }

    /**
     * Switching FI off stores 31 in config.limit (and, outside the Americas edition, LNB mode 0).
     * Switching it back on restores savedSatLevel and, outside the Americas edition, savedMode.
     * refreshView then checks limit against 31 to enable or disable the FI spinners.
     */
    private void onSatToggled() {

        if (ProductCatalog.isAmericasEdition(variant)) {
            if (satToggle.isChecked()) {
                config.limit = savedSatLevel;
            } else {
                config.limit = 31;
            }
        }
        else {
            if (satToggle.isChecked()) {
                config.limit = savedSatLevel;
                config.variant = savedMode;
            } else {
                /* FI disabled */
                config.limit = 31;
                config.variant = 0;
            }
        }
        refreshView();
    }

    /**
     * Stores the slope value and updates the level label, which outside the Americas model
     * subtracts the slope. For example, version 115, offset 4 and slope 2 show 115 - 4 - 10 - 2 =
     * 99.
     */
    private void onEqSelected(){

        config.offset = (Byte) eqSpinner.getSelectedItem();
        if (!ProductCatalog.isAmericasModel(variant))
            this.levelText.setText(String.valueOf(config.version - levelOffset - 10 - config.offset));
    }

    /**
     * Turns the selected table entry back into config.version by adding the variant's offset, then
     * shows version - levelOffset - 10. For example, Americas band 1 with 55 selected stores 115
     * and shows 45; basic SAT with 111 selected stores 115 and shows 101 minus the slope.
     */
    private void onLevelSelected(){

        if (ProductCatalog.isAmericasModel(variant)) {
            if (lastBand == 1) {
                // The cast back to byte keeps the sum in range, because the table's largest entry,
                // 55, plus 60 gives 115.
                config.version = (byte)((Byte) levelSpinner.getSelectedItem() + 60);
                this.levelText.setText(String.valueOf(config.version - levelOffset - 10));
            } else {
                config.version = (Byte) levelSpinner.getSelectedItem();
                this.levelText.setText(String.valueOf(config.version - levelOffset - 10));
            }
        } else {
            if (ProductCatalog.isBasicSat(variant)) {
                config.version = (byte)((Byte) levelSpinner.getSelectedItem() + 4);
            } else {
                config.version = (Byte) levelSpinner.getSelectedItem();
            }
            this.levelText.setText(String.valueOf(config.version - levelOffset - 10 - config.offset));
        }
    }

    /**
     * The spinner position is the level itself, because position n shows "n".
     */
    private void onFiSelected() {

        config.limit = (byte) fiSpinner.getSelectedItemPosition();
        // Position 31 ("--") means FI off. On basic SAT the LNB mode is also reset to 0, and
        // refreshView then unchecks the SAT toggle and disables the FI spinners.
        if (config.limit == 31) {
            if (ProductCatalog.isBasicSat(variant)) {
                config.variant = 0;
            }
            refreshView();
        }
        else {
            // Only real levels 0..30 are remembered, so re-enabling FI never restores the off
            // value.
            savedSatLevel = config.limit;
        }
    }

    private void onFiEqSelected(){

        // While FI is off the spinner holds emptyEqAdapter, and this check keeps config.step and
        // savedEq from being read from it.
        if (!fiEqSpinner.getAdapter().isEmpty()) {
            config.step = (Byte) fiEqSpinner.getSelectedItem();
            savedEq = config.step;
        }
    }

    private void showLnbDialog(){

        onCleared();
        LnbDialog2 dialogLnb = LnbDialog2.newInstance();
        dialogLnb.setTargetFragment(this, 0);
        dialogLnb.show(getFragmentManager(), "dialog");
    }

    /**
     * Besides enabling the two FI spinners, swaps the slope spinner's adapter, so when disabled it
     * lists nothing.
     */
    private void setFiEnabled(boolean enabled) {

        fiSpinner.setEnabled(enabled);
        fiEqSpinner.setEnabled(enabled);
        if (enabled) {
            fiEqSpinner.setAdapter(fiEqAdapter);
        } else {
            fiEqSpinner.setAdapter(emptyEqAdapter);
        }
    }

    /**
     * Enables or disables every direct child of layout_fi and greys the FI title and LNB label,
     * since disabled TextViews here do not change color on their own.
     */
    private void setFiLayoutEnabled(boolean enabled) {

        LinearLayout fi_layout = ((LinearLayout)this.rootView.findViewById(R.id.layout_fi));
        for (int i=0; i < fi_layout.getChildCount(); i++) {
            View view = fi_layout.getChildAt(i);
            view.setEnabled(enabled);
        }
        TextView text = (TextView) this.rootView.findViewById(R.id.fi_title);
        if (enabled) {
            text.setTextColor(ContextCompat.getColor(this.getContext(), R.color.black));
        }
        else {
            text.setTextColor(ContextCompat.getColor(this.getContext(), R.color.disabled));

        }
        text = (TextView) this.rootView.findViewById(R.id.txt_fi_lnb);
        if (enabled) {
            text.setTextColor(ContextCompat.getColor(this.getContext(), R.color.black));
        }
        else {
            text.setTextColor(ContextCompat.getColor(this.getContext(), R.color.disabled));

        }
    }

    /**
     * Copies the whole config into the widgets: titles, DC modes, channel lists, list header,
     * auto-search state, level, slope, FM, FI and LNB. Each selection change it makes reaches the
     * item listeners set in onCreateView, which write the shown value back into config.
     */
    private void refreshView() {

        String text;
        TextView textView;

        /* variant title */
        if (variant == 532182) {
            // Bit n of the variant bits marks UHF input n+1; a set bit adds "  (A)" to that
            // input's title. Each view is checked for null because the layout may lack it.
            if (config.getVariantBit(0) == 1) {
                text = getResources().getString(R.string.title_v_uhf1) + "  (A)";
            } else {
                text = getResources().getString(R.string.title_v_uhf1);
            }
            textView = (TextView) this.rootView.findViewById(R.id.textView_UHF1);
            if (textView != null) {
                textView.setText(text);
            }
            if (config.getVariantBit(1) == 1) {
                text = getResources().getString(R.string.title_v_uhf2) + "  (A)";
            } else {
                text = getResources().getString(R.string.title_v_uhf2);
            }
            textView = (TextView) this.rootView.findViewById(R.id.textView_UHF2);
            if (textView != null) {
                textView.setText(text);
            }
            if (config.getVariantBit(2) == 1) {
                text = getResources().getString(R.string.title_v_uhf3) + "  (A)";
            } else {
                text = getResources().getString(R.string.title_v_uhf3);
            }
            textView = (TextView) this.rootView.findViewById(R.id.textView_UHF3);
            if (textView != null) {
                textView.setText(text);
            }
            if (config.getVariantBit(3) == 1) {
                text = getResources().getString(R.string.title_v_uhf4) + "  (A)";
            } else {
                text = getResources().getString(R.string.title_v_uhf4);
            }
            textView = (TextView) this.rootView.findViewById(R.id.textView_UHF4);
            if (textView != null) {
                textView.setText(text);
            }
        }

        /* DC modes */
        textView = (TextView) rootView.findViewById(R.id.textView_uhf1_DC);
        // config.header packs four 2-bit DC fields, with UHF1 in the low bits. For example, 0x46
        // gives UHF1 = 2 (OFF), UHF2 = 1 (ON), UHF3 = 0 (AUTO) and UHF4 = 1 (ON); the & 0x03 mask
        // also drops any sign bits from the shift.
        textView.setText(formatDcMode(config.header & 0x03));
        textView = (TextView) rootView.findViewById(R.id.textView_uhf2_DC);
        textView.setText(formatDcMode((config.header >> 2) & 0x03));
        textView = (TextView) rootView.findViewById(R.id.textView_uhf3_DC);
        textView.setText(formatDcMode((config.header >> 4) & 0x03));
        textView = (TextView) rootView.findViewById(R.id.textView_uhf4_DC);
        textView.setText(formatDcMode((config.header >> 6) & 0x03));

        /* channel receivers */
        channelAdapter1.notifyDataSetChanged();
        channelAdapter2.notifyDataSetChanged();
        channelAdapter3.notifyDataSetChanged();
        channelAdapter4.notifyDataSetChanged();
        // An empty slot list hides its ListView but keeps its space, since INVISIBLE is used and
        // not GONE.
        if (config.slotLists[0].size() == 0) {
            channelList1.setVisibility(View.INVISIBLE);
        }
        else {
            channelList1.setVisibility(View.VISIBLE);
        }
        if (config.slotLists[1].size() == 0) {
            channelList2.setVisibility(View.INVISIBLE);
        }
        else {
            channelList2.setVisibility(View.VISIBLE);
        }
        if (config.slotLists[2].size() == 0) {
            channelList3.setVisibility(View.INVISIBLE);
        }
        else {
            channelList3.setVisibility(View.VISIBLE);
        }
        if (config.slotLists[3].size() == 0) {
            channelList4.setVisibility(View.INVISIBLE);
        }
        else {
            channelList4.setVisibility(View.VISIBLE);
        }

        /* channel list header */
        if ((config.slotLists[3].size() == 1) && ((((RankedItem) config.slotLists[3].get(0)).rank == 1))) {
            // When slot list 3 holds exactly one item of rank 1, the header shows only "DAB";
            // otherwise it shows IN and OUT and blanks the DAB column.
            if (headerInText != null) headerInText.setText(""); /* IN */
            if (headerDabText != null) headerDabText.setText("DAB"); /* DAB */
            if (headerOutText != null) headerOutText.setText(""); /* OUT */
        } else {
            if (headerInText != null) headerInText.setText("IN"); /* IN */
            if (headerDabText != null) headerDabText.setText("   "); /* DAB */
            if (headerOutText != null) headerOutText.setText("OUT"); /* OUT */
        }

        /* auto-mode enabled */
        updateAutoSearchState();

        /* signal level at output  */
        ArrayAdapter<Byte> sp = adapterOf(levelSpinner);
        Integer pos;
        // Reverses onLevelSelected by subtracting the same offset before looking up the entry. For
        // example, version 115 in band 1 looks up 55. A value not in the table falls back to
        // position 0.
        if (ProductCatalog.isAmericasModel(variant)) {
            if (lastBand == 1) {
                pos = sp.getPosition((byte) (config.version - 60));
            }
            else {
                pos = sp.getPosition(config.version);
            }
        } else if (ProductCatalog.isBasicSat(variant)) {
            pos = sp.getPosition((byte) (config.version - 4));
        } else {
            pos = sp.getPosition(config.version);
        }
        // A Java Integer is compared with 0 here; getPosition returns -1 when the value is absent.
        if (pos >= 0) this.levelSpinner.setSelection(pos);
        else this.levelSpinner.setSelection(0);
        /* slope equalizer */
        sp = adapterOf(eqSpinner);
        // Slope values equal their list entries, so a lookup by value finds the position; a value
        // outside the table selects the first entry.
        pos = sp.getPosition(config.offset);
        if (pos >= 0) this.eqSpinner.setSelection(pos);
        else this.eqSpinner.setSelection(0);
        /* FM mode */
        if (config.flag == 0) this.fmToggle.setChecked(false);
        else this.fmToggle.setChecked(true);
        /* label of current output level */
        if (ProductCatalog.isAmericasModel(variant)) {
            // Matches the label formula in onLevelSelected and onEqSelected, including the slope
            // term only outside the Americas model.
            this.levelText.setText(String.valueOf(config.version - levelOffset - 10));
        } else {
            this.levelText.setText(String.valueOf(config.version - levelOffset - 10 - config.offset));
        }
        /* FI mode */
        if (config.limit == 31) {
            // A limit of 31 is the FI-off marker; the toggle and the FI spinners follow it.
            this.satToggle.setChecked(false);
            setFiEnabled(false);
        } else {
            this.satToggle.setChecked(true);
            setFiEnabled(true);
        }
        /* FI level */
        ArrayAdapter<String> sp2 = adapterOfFi(fiSpinner);
        // Labels are compared as text, so a limit n in 0..30 finds position n. A limit of 31 has
        // no "31" label and falls back to position 31, "--".
        Integer pos2 = sp2.getPosition(String.valueOf(config.limit));
        if (pos2 >= 0) this.fiSpinner.setSelection(pos2);
        else this.fiSpinner.setSelection(31);
        /* FI slope */
        sp = adapterOf(fiEqSpinner);
        // When FI is off, this adapter is emptyEqAdapter, so the lookup misses and position 0 is
        // requested.
        pos = sp.getPosition(config.step);
        if (pos >= 0) this.fiEqSpinner.setSelection(pos);
        else this.fiEqSpinner.setSelection(0);
        /* LNB power supply */
        int setup = config.variant;
        // Only modes 0..4 have labels; any other value leaves the previous text in place.
        switch (setup) {
            case 0:
                fiLnbText.setText("REMOTE");
                break;
            case 1:
                fiLnbText.setText("VL");
                break;
            case 2:
                fiLnbText.setText("VH");
                break;
            case 3:
                fiLnbText.setText("HL");
                break;
            case 4:
                fiLnbText.setText("HH");
                break;
        }
    }

    /**
     * Shows the auto-search controls only for a connected SAT-pro variant. When its mode is 1, the
     * DC and channel layouts are disabled, and the list click listeners check
     * channelsLayoutN.isEnabled(), so taps on the lists are blocked too. Otherwise everything is
     * enabled and the toggle is cleared.
     */
    private void updateAutoSearchState() {

        if (activity.connection.isConnected() && (ProductCatalog.isSatProVariant(variant))) {

            autoSearchLayout.setVisibility(View.VISIBLE);
            if (activity.connection.autosearchMode == 1) {
                autoSearchToggle.setChecked(true);
                dcLayout1.setEnabled(false);
                dcLayout2.setEnabled(false);
                dcLayout3.setEnabled(false);
                dcLayout4.setEnabled(false);
                channelsLayout1.setEnabled(false);
                channelsLayout2.setEnabled(false);
                channelsLayout3.setEnabled(false);
                channelsLayout4.setEnabled(false);
            } else {
                autoSearchToggle.setChecked(false);
                dcLayout1.setEnabled(true);
                dcLayout2.setEnabled(true);
                dcLayout3.setEnabled(true);
                dcLayout4.setEnabled(true);
                channelsLayout1.setEnabled(true);
                channelsLayout2.setEnabled(true);
                channelsLayout3.setEnabled(true);
                channelsLayout4.setEnabled(true);
            }
        } else {
            autoSearchLayout.setVisibility(View.INVISIBLE);
            autoSearchToggle.setChecked(false);
            dcLayout1.setEnabled(true);
            dcLayout2.setEnabled(true);
            dcLayout3.setEnabled(true);
            dcLayout4.setEnabled(true);
            channelsLayout1.setEnabled(true);
            channelsLayout2.setEnabled(true);
            channelsLayout3.setEnabled(true);
            channelsLayout4.setEnabled(true);
        }
    }

    /**
     * Creates every view and listener, and builds the spinner adapters that populateSpinners later
     * refills. The variant from onCreate picks the initial tables here, while onResume repopulates
     * them and shows the config values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_config_avantx, container, false);

        activity = (MainActivity) this.getActivity();
        // Must be set before the channel adapters below, which wrap config.slotLists directly, so
        // redraws show changes made to those lists in place.
        config = activity.getConfig();
        // This band is compared in onReferenceSelected to decide whether the tables must be rebuilt.
        lastBand = activity.units;

        /* DC mode of UHF 1 */
        dcLayout1 = rootView.findViewById(R.id.layout_dc_uhf1);
        // The index passed to each dialog is the zero-based input: layout 1 passes 0, up to layout
        // 4 passing 3.
        dcLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDcDialog(0);
            }
        });
        /* DC mode of UHF 2 */
        dcLayout2 = rootView.findViewById(R.id.layout_dc_uhf2);
        dcLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDcDialog(1);
            }
        });
        /* DC mode of UHF 3 */
        dcLayout3 = rootView.findViewById(R.id.layout_dc_uhf3);
        dcLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDcDialog(2);
            }
        });
        /* DC mode of UHF 4 */
        dcLayout4 = rootView.findViewById(R.id.layout_dc_uhf4);
        dcLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDcDialog(3);
            }
        });
        // The UHF4 title view also takes the variant title set in populateSpinners.
        titleText = (TextView) rootView.findViewById(R.id.textView_UHF4);
        /* channel receivers */
        /* UHF1 */
        channelsLayout1 = rootView.findViewById(R.id.channels_uhf1);
        channelsLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog(0);
            }
        });
        /* UHF2 */
        channelsLayout2 = rootView.findViewById(R.id.channels_uhf2);
        channelsLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog(1);
            }
        });
        /* UHF3 */
        channelsLayout3 = rootView.findViewById(R.id.channels_uhf3);
        channelsLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog(2);
            }
        });
        /* UHF4 */
        channelsLayout4 = rootView.findViewById(R.id.channels_uhf4);
        channelsLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelDialog(3);
            }
        });

        /* channel table header */
        headerLayout = rootView.findViewById(R.id.layout_header_channels_uhf4);
        // The header layout may be absent, leaving the three header fields null; refreshView
        // checks each before use.
        if (headerLayout != null) {
            headerInText = (TextView) headerLayout.findViewById(R.id.list_channels_header_IN); /* IN */
            headerDabText = (TextView) headerLayout.findViewById(R.id.list_channels_header_DAB); /* DAB */
            headerOutText = (TextView) headerLayout.findViewById(R.id.list_channels_header_OUT); /* OUT */
        }

        /* UHF1 channels */
        channelList1 = (ListView) rootView.findViewById(R.id.list_uhf1);
        // The third argument, false, is passed the same way to all four adapters.
        channelAdapter1 = new ChannelAdapter(activity, config.slotLists[0], false);
        channelList1.setAdapter(channelAdapter1);
        channelList1.setTextFilterEnabled(true);
        channelList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // The item position is ignored; any tap opens the editor for the whole input, but
                // only while the layout is enabled.
                if (channelsLayout1.isEnabled()) {
                    showChannelDialog(0);
                }
            }
        });

        /* UHF2 channels */
        channelList2 = (ListView) rootView.findViewById(R.id.list_uhf2);
        channelAdapter2 = new ChannelAdapter(activity, config.slotLists[1], false);
        channelList2.setAdapter(channelAdapter2);
        channelList2.setTextFilterEnabled(true);
        channelList2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                if (channelsLayout2.isEnabled()) {
                    showChannelDialog(1);
                }
            }
        });

        /* UHF3 channels */
        channelList3 = (ListView) rootView.findViewById(R.id.list_uhf3);
        channelAdapter3 = new ChannelAdapter(activity, config.slotLists[2], false);
        channelList3.setAdapter(channelAdapter3);
        channelList3.setTextFilterEnabled(true);
        channelList3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                if (channelsLayout3.isEnabled()) {
                    showChannelDialog(2);
                }
            }
        });

        /* UHF4 channels */
        channelList4 = (ListView) rootView.findViewById(R.id.list_uhf4);
        channelAdapter4 = new ChannelAdapter(activity, config.slotLists[3], false);
        channelList4.setAdapter(channelAdapter4);
        channelList4.setTextFilterEnabled(true);
        channelList4.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                if (channelsLayout4.isEnabled()) {
                    showChannelDialog(3);
                }
            }
        });
        /* Auto-search */
        autoSearchLayout = (GridLayout) rootView.findViewById(R.id.autosearch_layout);
        autoSearchToggle = (ToggleButton) rootView.findViewById(R.id.autosearch_on);
        autoSearchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAutoSearchClicked();
            }
        });
        // Must come after the DC and channel layouts are found above, because it enables or
        // disables them.
        updateAutoSearchState();

        /* level at output */
        levelSpinner = (Spinner) rootView.findViewById(R.id.spinner_nivel_salida);
        ArrayList<Byte> levelTable;

        // Same choice as in populateSpinners, so levelOffset agrees with the table from the start.
        if (ProductCatalog.isAmericasModel(variant)) {
            if (lastBand == 1) {
                levelTable = new ArrayList<Byte>(Arrays.asList(levelTableCatvDab));
                levelOffset = 60;
            } else {
                levelTable = new ArrayList<Byte>(Arrays.asList(levelTableA));
                levelOffset = 0;
            }
        } else if (ProductCatalog.isBasicSat(variant)) {
            levelTable = new ArrayList<Byte>(Arrays.asList(levelTableB));
            levelOffset = 4;
        } else {
            levelTable = new ArrayList<Byte>(Arrays.asList(levelTableA));
            levelOffset = 0;
        }

        // A new list is passed in, so clear and addAll in populateSpinners change only this copy
        // and not the static tables.
        ArrayAdapter<Byte> adapterLevel = new ArrayAdapter<Byte>(this.getActivity(),
                android.R.layout.simple_spinner_dropdown_item, levelTable);
        adapterLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(adapterLevel);
        levelSpinner.setSelection(0);
        // Fires on every selection change, including those made by setSelection in refreshView and
        // populateSpinners.
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
                onLevelSelected();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        /* equalizer slope */
        eqSpinner = (Spinner) rootView.findViewById(R.id.spinner_ecualizacion);
        ArrayList<Byte> eqTable;
        if (ProductCatalog.isAmericasModel(variant)) {
            eqTable = new ArrayList<Byte>(Arrays.asList(eqTableDab));
        }
        else
            eqTable = new ArrayList<Byte>(Arrays.asList(eqTableShort));

        ArrayAdapter<Byte> eqAdapter = new ArrayAdapter<Byte>(this.getActivity(),
                android.R.layout.simple_spinner_dropdown_item, eqTable);
        eqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eqSpinner.setAdapter(eqAdapter);
        eqSpinner.setSelection(0);
        eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
                onEqSelected();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        /* FM */
        fmToggle = (ToggleButton) rootView.findViewById(R.id.fm_on);
        fmToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFmToggled();
            }
        });
        // Shared by the level and slope handlers and by refreshView to show the computed level.
        levelText = (TextView) this.rootView.findViewById(R.id.nivel_fm);

        /* save current parameters */
        if (config.limit < 31) {
            // If FI is off at start, re-enabling it later restores level 30, the highest label.
            savedSatLevel = config.limit;
        } else {
            savedSatLevel = 30;
        }
        // Snapshot taken when the view is built; the LNB dialog result updates savedMode later.
        savedMode = config.variant;
        savedEq = config.step;

        /* FI enable */
        satToggle = (ToggleButton) rootView.findViewById(R.id.sat_on);
        satToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSatToggled();
            }
        });

        /* FI: level at output */
        fiSpinner = (Spinner) rootView.findViewById(R.id.spinner_at_fi);
        ArrayList<String> fiTable = new ArrayList<String>(Arrays.asList(fiTableLabels));
        ArrayAdapter<String> fiAdapter = new ArrayAdapter<String>(this.getActivity(),
                android.R.layout.simple_spinner_dropdown_item, fiTable);
        fiSpinner.setAdapter(fiAdapter);
        // Position 31 is "--", so FI starts shown as off until refreshView moves it to
        // config.limit.
        fiSpinner.setSelection(31);
        fiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
                onFiSelected();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }
        });

        /* FI: equalizer slope */
        fiEqSpinner = (Spinner) rootView.findViewById(R.id.spinner_eq_fi);
        ArrayList<Byte> fiEqTable = new ArrayList<Byte>(Arrays.asList(eqTableFi));

        // Kept in the field so setFiEnabled can put it back after showing emptyEqAdapter.
        fiEqAdapter = new ArrayAdapter<Byte>(this.getActivity(),
                android.R.layout.simple_spinner_dropdown_item, fiEqTable);
        fiEqSpinner.setAdapter(fiEqAdapter);
        fiEqSpinner.setSelection(0);
        fiEqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
                onFiEqSelected();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                // do nothing
            }
        });
        // empty adapter for the FI slope spinner while FI is off
        emptyEqAdapter = new ArrayAdapter<Byte>(this.getActivity(),
                android.R.layout.simple_spinner_dropdown_item);

        /* LNB power supply */
        lnbText = (TextView) this.rootView.findViewById(R.id.txt_lnb);
        // Tapping the FI LNB label opens the LNB dialog; lnbText has no listener.
        fiLnbText = (TextView) this.rootView.findViewById(R.id.txt_fi_lnb);
        fiLnbText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLnbDialog();
            }
        });

        return rootView;
    }

    /**
     * Calls onCleared after the platform pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        onCleared();

    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh board configuration
        populateSpinners();
        // Must follow populateSpinners so selections move from the reset first entries to the
        // config values.
        refreshView();
    }

    /**
     * Called when a reference is chosen elsewhere. The tables are rebuilt only if the activity's
     * band or the id differs from the stored values, and the view is always redrawn.
     */
    @Override
    public void onReferenceSelected(int id) {

        // Storing both values before populateSpinners is needed, because it reads variant and
        // lastBand to pick the tables.
        if ((lastBand != activity.units) || (variant != id)) {
            lastBand = activity.units;
            variant = id;
            populateSpinners();
        }
        refreshView();
    }

    /**
     * Request code 0 is the one the dialogs here register with; codes 3 and 6 also redraw on OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 0) && (resultCode == Activity.RESULT_OK)) {
            refreshView();
        }
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                refreshView();
            }
        }
        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                // Code 6 also records the new LNB mode, so a later SAT toggle restores it rather
                // than the value from view creation.
                savedMode = config.variant;
                refreshView();
            }
        }
    }

    /**
     * Reads the variant before onCreateView runs, because onCreateView picks the initial tables
     * from it.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // variant
        if (this.getArguments() != null) {
            // Without arguments, variant stays 0.
            variant = this.getArguments().getInt("variante");
        }
    }
}
