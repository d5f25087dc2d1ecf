/*
 * Shows a paged screen of up to 11 vertical level bars per page for the channel entries held in
 * the connected device's status register, and sends level changes back to the device when a bar is
 * tapped or swiped. Each refresh rebuilds the entry list from the shared register (an optional FM
 * entry plus every slot whose arg is nonzero), sorts it by start channel, and draws the current
 * page's bars against a reference taken from the register's version field. Touch handlers turn a
 * bar position into an entry index, check the link state and call readjustUnit with the entry's
 * index and a level one step up or down. onCreateView must wire the bars, labels and both arrays
 * before its final refreshView, and onResume re-reads the device configuration before redrawing.
 */
package com.elralor.asuite.avantx;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.Collections;

import app.config.CommandException;
import app.config.ProductCatalog;
import app.config.SelectionListener;
import app.config.SwipeTouchListener;

/**
 * Implements SelectionListener so the host can pass a new variant through onReferenceSelected,
 * which also re-reads the configuration and redraws.
 */
public class ReadjustFragment extends Fragment implements SelectionListener {
	private MainActivity mainActivity;
    private View rootView;
    /**
     * Device link taken from the host activity; every level change and configuration read goes
     * through it, and its state decides whether the bar table is shown.
     */
    private UsbDeviceController adjuster;
    /**
     * Status register of the device link, fetched once in onCreateView; rebuildEntries reads it on
     * every refresh, so the bars follow whatever it holds at that moment.
     */
    private ConfigData profile;
    /**
     * Model number that picks the unit correction, the unit label and, for 532182 with the variant
     * flag set, how a slot's arg byte is split.
     */
    private int variant;
    /**
     * Unit setting copied from the host activity; with an Americas model, 1 means dBmV and a
     * correction of 60.
     */
    private int mode;

    /**
     * One displayable entry decoded from a register slot or from the FM fields; index is the slot
     * number sent back in readjustUnit (32 for the FM entry), level is the current step and
     * reference is the channel's own base value.
     */
    private class Channel implements Comparable {
        int index;
        int kind;
        int group;
        int channelStart;
        int channelEnd;
        int reference;
        int level;
        int flags;
        public Channel(int index, int kind, int group, int channelStart, int channelEnd, int reference)
        {
            this.index = index;
            this.kind = kind;
            this.group = group;
            this.channelStart = channelStart;
            this.channelEnd = channelEnd;
            this.reference = reference;
        }
        public Channel(int index, int kind, int group, int channelStart, int channelEnd, int reference, int level, int flags) {
            this(index,kind,group,channelStart,channelEnd,reference);
            this.level = level;
            this.flags = flags;
        }

        /**
         * Orders by channelStart alone and returns 0 on ties; Collections.sort is stable, so tied
         * entries keep the order in which rebuildEntries added them.
         */
        public int compareByChannel(Channel ch) {
            if (this.channelStart < ch.channelStart)
                return -1;
            if (this.channelStart > ch.channelStart)
                return 1;
            return 0;
        }

        @Override
        public int compareTo(Object o) {
            Channel ch = (Channel) o;
            return compareByChannel(ch);
        }
    }
    /**
     * Channel entries, rebuilt and sorted on each refreshView; bar i on page p shows entry p*11+i.
     */
    private ArrayList entries;

    /**
     * Both reference bars show the register's version value; only referenceBar also gets a number
     * and a unit label.
     */
    private Barra finalReferenceBar;
    private Barra referenceBar;
    private Barra barF0;
    private Barra barF1;
    private Barra barF2;
    private Barra barF3;
    private Barra barF4;
    private Barra barF5;
    private Barra barF6;
    private Barra barF7;
    private Barra barF8;
    private Barra barF9;
    private Barra barF10;

    /**
     * Holds barF0 to barF10 in screen order so refreshView can address bar i as position i on the
     * current page.
     */
    private Barra[] bars;

    private TextView labelF0;
    private TextView labelF1;
    private TextView labelF2;
    private TextView labelF3;
    private TextView labelF4;
    private TextView labelF5;
    private TextView labelF6;
    private TextView labelF7;
    private TextView labelF8;
    private TextView labelF9;
    private TextView labelF10;

    private TextView[] labels;

    private ImageView nextButton;
    private ImageView previousButton;
    /**
     * Zero-based page shown; it ranges from 0 to pageCount(), and refreshView resets it to 0 if
     * the entries shrink below it.
     */
    private int currentPage;

    /**
     * Steps back one page, stopping at 0, then redraws.
     */
    private void previousPage() {
        int maxpages = pageCount();

        if (currentPage > 0) currentPage--;
        refreshView();
    }

    private void nextPage() {
        int maxpages = pageCount();

        // The last valid page is pageCount() itself: with 12 entries pageCount() is 1, so the
        // pages are 0 and 1.
        if (currentPage < maxpages) currentPage++;
        refreshView();

    }

    /**
     * Colours a bar by entry kind: 0 orange, 1 blue, 2 green, 3 red, 4 (only the FM entry) gray;
     * unknown kinds and positions past the end of the list fall back to orange.
     */
    private void applyBarStyle(Barra bar, int index)
    {

        if (index < entries.size()) {
            int bandType = ((Channel) entries.get(index)).kind;
            switch (bandType){
                case 0:
                    bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
                    break;
                case 1:
                    bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    break;
                case 2:
                    bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    break;
                case 3:
                    bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_red));
                    break;
                case 4:
                    bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_gray));
                    break;
                default:
                    bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
                    break;
            }
        } else bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));

    }

    private void rebuildEntries() {
        if (entries == null) {
            entries = new ArrayList();
        }

        // Cleared first so repeated refreshes never accumulate duplicate entries.
        entries.clear();

        // The FM entry gets index 32, one past the 32 slots, and takes its level and flags from
        // the low and high nibbles of reservedB; for example 0x25 gives level 5 and flags 2.
        if (profile.flag == 1) {

            Channel channel = new Channel(32 ,
                                4, //Terrestrial radio
                                0,
                                0,
                                0,
				            profile.reservedC,
				(int) (profile.reservedB & 0x0F) >> 0,
				(int) (profile.reservedB & 0xF0) >> 4
            );
            entries.add(channel);

        }

        for (int i = 0; i < 32; i++) {
            // Slots with a zero arg are skipped, so empty slots produce no bar.
            if (profile.slots[i].arg != 0) { //is not zeroed

                // Example: code 0x85 gives kind 2 from the top two bits and group 5 from the low
                // six bits, so slot kinds are always 0 to 3.
                int chType = ((profile.slots[i].code & 0xC0) >> 6);  //Decode the channel type
                int group = ((profile.slots[i].code & 0x3F) >> 0); //Decode the channel group
                int channelStart;
                int channelEnd;

                // For model 532182 with the variant flag set, the whole low byte is the start
                // channel and no range is kept; otherwise arg 0x4A splits into start 10 (low six
                // bits) and an extra 1 (top two bits), later shown as 10 - 11.
                if ((variant == 532182) && (profile.getVariantFlag() == 1))
                {
                    channelStart = (profile.slots[i].arg & 0xFF) ;  //As it is
                    channelEnd = 0;
                }
                else {
                    channelStart = (int) (profile.slots[i].arg & 0x3F) >> 0;
                    channelEnd = (int) (profile.slots[i].arg & 0xC0) >> 6;
                }

                // Level and flags come from the weight byte's low and high nibbles, so each is 0
                // to 15; the reference is the slot's mask value.
                Channel channel = new Channel(
                        i,
                        chType,
                        group,
                        channelStart,
                        channelEnd,
                        profile.masks[i],
                        (int) (profile.weights[i] & 0x0F) >> 0,
                        (int) (profile.weights[i] & 0xF0)>> 4
                );

                entries.add(channel);
            }
        }

        // Stable sort by start channel: the FM entry, added first with start 0, stays ahead of any
        // slot entry that also has start 0.
        Collections.sort(entries);
    }

    /**
     * Label under a bar; tests run in order, so FM wins over every other rule and a kind 3 entry
     * starting at 1 is DAB before the range rules apply. Example: start 21 with extra 2 gives 21 -
     * 23; start 0 gives an empty label and positions past the list give --.
     */
    private String entryLabel(int index)
    {
        if (index >= entries.size()) return "--";
        Channel ch = (Channel) entries.get(index);
        if (ch.kind == 4 /* Terrestrial FM radio */ ) return "FM";
        if (ch.kind == 3 && ch.channelStart == 1) return "DAB";
        if (ch.channelStart == 0) return "";
        if (ch.channelEnd > 0) return "" + ch.channelStart + " - " +
                (ch.channelStart + ch.channelEnd);
        return "" + ch.channelStart;

    }

    // Number of extra pages of 11 bars needed for the current entries
    private int pageCount()
    {
        // Example: 23 entries need pages 0, 1 and 2, so this returns 2; 11 or fewer fit on page 0.
        if (entries.size() > 33) return 3;
        if (entries.size() > 22) return 2;
        if (entries.size() > 11) return 1;
        return 0;

    }



    /**
     * The variant is stored under the key that onCreate reads back; both keys must match or the
     * variant stays 0.
     */
    public static ReadjustFragment newInstance(int variant) {
        ReadjustFragment fragment = new ReadjustFragment();
        Bundle args = new Bundle();
        args.putInt("variante",variant);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Lowers by one step, never below 0, the level of the entry under bar position relativeIndex
     * on the current page; page 1, bar 4 maps to entry 15. It proceeds only when the index is in
     * range and the link reports both isConnected and isBusy, and shows the locked message when
     * isAdjusting is true. The local entry is not changed here.
     */
    private void decreaseLevel(int relativeIndex) {
        int entryIndex = relativeIndex + (currentPage * 11);
        int value;
        try {
            if (entryIndex >= entries.size()) return;
            if (!adjuster.isConnected()) return;
            if (!adjuster.isBusy()) return;
            if (adjuster.isAdjusting()) {
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.mensaje_password_locked),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // For the FM entry index is already 32, so the same call covers it.
            Channel channel = (Channel)entries.get(entryIndex);
            value = channel.level;

            if (value - 1 >= 0) {
                value--;
                adjuster.readjustUnit((byte) channel.index, (byte) value);
            }

            return;
        } catch (CommandException e) {
            // A command failure ends in a short error toast; nothing is retried.
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT).show();
        }
    }



    	/**
    	 * Raises by one step the level of the entry under bar position relativeIndex, with the
    	 * same index mapping and guards as decreaseLevel; FM entries and entries starting at
    	 * channel 1 cap at 10, all others at 6.
    	 */
    	private void increaseLevel(int relativeIndex) {
               int entryIndex = relativeIndex + (currentPage * 11);
               int value;
               try {
                   if (entryIndex >= entries.size()) return;
                   if (!adjuster.isConnected()) return;
                   if (!adjuster.isBusy()) return;
                   if (adjuster.isAdjusting()) {
                       Toast.makeText(getActivity().getApplicationContext(),
                               getString(R.string.mensaje_password_locked),
                               Toast.LENGTH_SHORT).show();
                       return;
                   }
                   Channel channel = (Channel) entries.get(entryIndex);
                   // At a cap the first two branches fall through and the last test fails too,
                   // since level+1 is then at least 7 for ordinary entries and 11 for capped-at-10
                   // ones, so nothing is sent.
                   if ((channel.kind == 4 /*Terrestrial FM radio*/ ) && (channel.level + 1 <= 10)) {
                       adjuster.readjustUnit((byte) 32,(byte)(channel.level + 1));//readjust units range to 0-10
                       return;
                   }

                   if ((channel.channelStart == 1) && (channel.level + 1 <= 10)) {
                       adjuster.readjustUnit((byte) channel.index,(byte)(channel.level + 1));//readjust units range to 0-10
                       return;
                   }

                     if (channel.level + 1 <= 6) // other channels: readjust units range to 0-6
                     {
                       value = channel.level  + 1;
                       adjuster.readjustUnit((byte) channel.index, (byte)value);
                     }

               } catch (CommandException e) {
                   Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT).show();
               }
            }

    /**
     * Draws one bar for entry entryIndex against the shared reference, with minReference as the
     * floor; the correction subtracted from shown numbers is 60 for an Americas model in mode 1, 4
     * for a basic satellite model and 0 otherwise, as in refreshView.
     */
    private void updateBar(Barra bar, int entryIndex, int reference, int minReference) {
        int value, chFin, chIni;
        String text = "";

        boolean isAmericas = ProductCatalog.isAmericasModel(variant);

        int dbuvCorrection;
        if (isAmericas) {
            if (mode == 1) dbuvCorrection = 60;
            else dbuvCorrection = 0;
        }
        else
        if (ProductCatalog.isBasicSat(variant)) dbuvCorrection = 4;
        else dbuvCorrection = 0;

        if (entryIndex < entries.size()) {
            int type = (((Channel) entries.get(entryIndex)).kind);

            // Level becomes an offset from the channel's own reference: minus 5 for FM and for
            // kind 3 starting at channel 1 (levels 0 to 10 span -5 to +5), minus 3 for the rest
            // (levels 0 to 6 span -3 to +3).
            if (type != 4) {
                if (type == 3 && (((Channel) entries.get(entryIndex)).channelStart ==  1 ))
                    value = ((Channel) entries.get(entryIndex)).reference + ((Channel) entries.get(entryIndex)).level -5;
                else
                    value = ((Channel) entries.get(entryIndex)).reference + ((Channel) entries.get(entryIndex)).level -3;
            } else {
                value = ((Channel) entries.get(entryIndex)).reference + ((Channel) entries.get(entryIndex)).level -5;
            }

            // Values under the floor are drawn at the floor with a < label, but only for FM or
            // entries with a nonzero start. Example: version 80 gives floor 60; reference 58 with
            // level 0 gives 55, drawn at 60 as < 60, or < 56 with correction 4.
            if ((((Channel) entries.get(entryIndex)).channelStart !=  0) && value < minReference) {
                value = minReference;
                text = "< " + (minReference - dbuvCorrection );
            } else if ((type == 4) && value < minReference) {
                value = minReference;
                text = "< " + (minReference - dbuvCorrection );
            } else {
                // A bar exactly at the shared reference gets no text; reference 70 with level 3
                // shows nothing when version is 70 but shows 70 when version is 80.
                if (value != reference) text = String.valueOf(value - dbuvCorrection);
            }
            // setCh_fin receives the start channel and setCh_ini the group, as passed here.
            chFin = ((Channel) entries.get(entryIndex)).channelStart;
            chIni = ((Channel) entries.get(entryIndex)).group;
        }
        else {
            // Positions past the list draw an empty bar with no text.
            value = 0;
            chFin = 0;
            chIni = 0;
        }
        bar.setNivelRef(reference);
        bar.setProgress(value);
        bar.setText(text);
        bar.setCh_ini(chIni);
        bar.setCh_fin(chFin);
        bar.invalidate();
        bar.postInvalidate();
    }

    /**
     * Rebuilds entries from the register, then updates the status text, both reference bars, the
     * page buttons and the eleven bars of the current page; paging, onCreateView and
     * onReferenceSelected all redraw through here.
     */
    private void refreshView() {

    rebuildEntries();

    // Not connected shows the no-connection text; connected but not busy shows the no-adjust text.
    // INVISIBLE keeps the table's space in the layout, and the bars are still updated below.
    if (!adjuster.isConnected() || !adjuster.isBusy()) {
        String msg = adjuster.isConnected() ?
                getResources().getString(R.string.text_no_ajus) :
                getResources().getString(R.string.text_no_connect);
        TextView infoText = ((TextView) rootView.findViewById(R.id.txt_ajus_info));
        infoText.setText(msg);
        infoText.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tabla_barras).setVisibility(View.INVISIBLE);
    } else {
        ((TextView) rootView.findViewById(R.id.txt_ajus_info)).setText(" ");
        rootView.findViewById(R.id.tabla_barras).setVisibility(View.VISIBLE);
    }

    String unidades;
    int dbuvCorrection;
    boolean isAmericas = ProductCatalog.isAmericasModel(variant);

    if (isAmericas) {
        if (mode == 1) {
            unidades = "dBmV";
            dbuvCorrection = 60;
        } else {
            unidades = "dB\u00b5V";
            dbuvCorrection = 0;
        }
    }
    else
    if (ProductCatalog.isBasicSat(variant)) {
        unidades = "dB\u00b5V";
        dbuvCorrection = 4;
    }
    else {
        unidades = "dB\u00b5V";
        dbuvCorrection = 0;
    }

    // The register's version field is the shared reference and the floor sits 20 below it.
    int value = (int) profile.version;
    int minReference = value - 20;

    referenceBar.setNivelRef(value);
    referenceBar.setProgress(value);
    referenceBar.setText(String.valueOf(value - dbuvCorrection));
    referenceBar.setUnits(unidades);
    referenceBar.setPaintArrows(false);
    referenceBar.invalidate();
    referenceBar.postInvalidate();

    finalReferenceBar.setNivelRef(value);
    finalReferenceBar.setProgress(value);
    finalReferenceBar.setPaintArrows(false);
    finalReferenceBar.invalidate();
    finalReferenceBar.postInvalidate();

    // Entries may have shrunk since the last page change, so an out-of-range page goes back to 0.
    if (currentPage > pageCount())
        currentPage = 0;

    // No buttons with one page, only next on the first page, only previous on the last, both in
    // between.
    if (pageCount() == 0) {
        currentPage = 0;
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
    } else if (currentPage == 0) {
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.VISIBLE);
    } else if (currentPage == pageCount()) {
        previousButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
    } else {
        previousButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
    }

    // Bar i on page p shows entry p*11+i, so page 2 covers entries 22 to 32.
    for (int i = 0; i < 11; i++) {
        updateBar(bars[i], currentPage * 11 + i, value, minReference);
        applyBarStyle(bars[i], currentPage * 11 + i);
        labels[i].setText(entryLabel((currentPage * 11) + i));
    }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Needs the host to be MainActivity; the link, its status register and the unit setting
        // are read here once.
        mainActivity = (MainActivity) this.getActivity();
        adjuster = mainActivity.connection;
        profile = adjuster.statusRegister;
        mode = mainActivity.units;

        currentPage = 0;
        rootView = inflater.inflate(R.layout.fragment_reajuste_avantx, container, false);
        referenceBar = ((Barra) rootView.findViewById(R.id.ajuste_referencia));
        finalReferenceBar = ((Barra) rootView.findViewById(R.id.ajuste_referencia_final));
        barF0 = ((Barra) rootView.findViewById(R.id.ajuste_f0));
        // Each bar forwards its own position: a swipe up or a tap above the bar's midpoint raises
        // the level, a swipe down or a tap below lowers it.
        barF0.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(0);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF0.isPointAboveMid(y)) increaseLevel(0);
                else decreaseLevel(0);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(0);
            }
        });

        barF1 = ((Barra) rootView.findViewById(R.id.ajuste_f1));
        barF1.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(1);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF1.isPointAboveMid(y)) increaseLevel(1);
                else decreaseLevel(1);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(1);
            }
        });

        barF2 = ((Barra) rootView.findViewById(R.id.ajuste_f2));
        barF2.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(2);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF2.isPointAboveMid(y)) increaseLevel(2);
                else decreaseLevel(2);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(2);
            }
        });

        barF3 = ((Barra) rootView.findViewById(R.id.ajuste_f3));
        barF3.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(3);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF3.isPointAboveMid(y)) increaseLevel(3);
                else decreaseLevel(3);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(3);
            }
        });

        barF4 = ((Barra) rootView.findViewById(R.id.ajuste_f4));
        barF4.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(4);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF4.isPointAboveMid(y)) increaseLevel(4);
                else decreaseLevel(4);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(4);
            }
        });

        barF5 = ((Barra) rootView.findViewById(R.id.ajuste_f5));
        barF5.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(5);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF5.isPointAboveMid(y)) increaseLevel(5);
                else decreaseLevel(5);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(5);
            }
        });


        barF6 = ((Barra) rootView.findViewById(R.id.ajuste_f6));
        barF6.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(6);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF6.isPointAboveMid(y)) increaseLevel(6);
                else decreaseLevel(6);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(6);
            }
        });

        barF7 = ((Barra) rootView.findViewById(R.id.ajuste_f7));
        barF7.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(7);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF7.isPointAboveMid(y)) increaseLevel(7);
                else decreaseLevel(7);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(7);
            }
        });

        barF8 = ((Barra) rootView.findViewById(R.id.ajuste_f8));
        barF8.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(8);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF8.isPointAboveMid(y)) increaseLevel(8);
                else decreaseLevel(8);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(8);
            }
        });

        barF9 = ((Barra) rootView.findViewById(R.id.ajuste_f9));
        barF9.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(9);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF9.isPointAboveMid(y)) increaseLevel(9);
                else decreaseLevel(9);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(9);
            }
        });

        barF10 = ((Barra) rootView.findViewById(R.id.ajuste_f10));
        barF10.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeUp() {
                increaseLevel(10);
            }

            @Override
            public void onTap(int x, int y) {
                if (barF10.isPointAboveMid(y)) increaseLevel(10);
                else decreaseLevel(10);
            }

            @Override
            public void onSwipeDown() {
                decreaseLevel(10);
            }
        });

        labelF0 = ((TextView) rootView.findViewById(R.id.txt_f0));
        labelF1 = ((TextView) rootView.findViewById(R.id.txt_f1));
        labelF2 = ((TextView) rootView.findViewById(R.id.txt_f2));
        labelF3 = ((TextView) rootView.findViewById(R.id.txt_f3));
        labelF4 = ((TextView) rootView.findViewById(R.id.txt_f4));
        labelF5 = ((TextView) rootView.findViewById(R.id.txt_f5));
        labelF6 = ((TextView) rootView.findViewById(R.id.txt_f6));
        labelF7 = ((TextView) rootView.findViewById(R.id.txt_f7));
        labelF8 = ((TextView) rootView.findViewById(R.id.txt_f8));
        labelF9 = ((TextView) rootView.findViewById(R.id.txt_f9));
        labelF10 = ((TextView) rootView.findViewById(R.id.txt_f10));

        previousButton = ((ImageView) rootView.findViewById(R.id.readjust_btn_before));
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage();
            }
        });

        nextButton = ((ImageView) rootView.findViewById(R.id.readjust_btn_next));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        // Both arrays must be filled before refreshView below, which indexes them by position.
        bars = new Barra[11];
        bars[0] = barF0;
        bars[1] = barF1;
        bars[2] = barF2;
        bars[3] = barF3;
        bars[4] = barF4;
        bars[5] = barF5;
        bars[6] = barF6;
        bars[7] = barF7;
        bars[8] = barF8;
        bars[9] = barF9;
        bars[10] = barF10;

        labels = new TextView[11];
        labels[0] = labelF0;
        labels[1] = labelF1;
        labels[2] = labelF2;
        labels[3] = labelF3;
        labels[4] = labelF4;
        labels[5] = labelF5;
        labels[6] = labelF6;
        labels[7] = labelF7;
        labels[8] = labelF8;
        labels[9] = labelF9;
        labels[10] = labelF10;

        currentPage = 0;
        // Preset visibility; refreshView at the end recomputes it from the page count.
        nextButton.setVisibility(View.VISIBLE);
        previousButton.setVisibility(View.INVISIBLE);

        refreshView();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onCleared is empty, so pausing changes nothing here.
        onCleared();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming re-reads the configuration and redraws with the current variant.
        onReferenceSelected(variant);
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onReferenceSelected(int ID) {

        // The new variant and the host's current unit setting take effect before the redraw.
        this.variant = ID;
        mode = mainActivity.units;
        if (adjuster.isConnected()){
            try {
                // A failed read is swallowed and the redraw uses whatever the register already
                // holds.
                adjuster.readConfig();
            } catch (CommandException e) {}
        }
            // Redraws even when disconnected, so the no-connection text appears.
            refreshView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, variant stays 0 until onReferenceSelected sets it.
        Bundle args = getArguments();
        if (args != null) {
            this.variant = getArguments().getInt("variante");
        }
    }
}
