/*
 * Shows a paged screen of vertical level bars, eleven slots per page, one slot per output item
 * read from the device configuration, and lets the user step each item's level up or down. Every
 * redraw goes through refreshView, which first rebuilds the item list with buildItems, then fills
 * the reference bars, the navigation arrows and the eleven bars and labels of the current page. A
 * tap or swipe on a bar calls increaseLevel or decreaseLevel with the slot number, and these hand
 * the new level to MainActivity.adjustChannel without touching the local item, so the bar moves
 * only when a later redraw reads the updated configuration. onCreateView must run before any
 * redraw, because it fills the bar and label arrays and the connection and settings references
 * that refreshView reads.
 */
package com.elralor.asuite.avant12;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.dialog.AdjustUtils;
import com.elralor.asuite.R;
import com.elralor.asuite.common.Barra;
import widget.ProgressCallback;
import widget.SwipeTouchListener;

import java.util.ArrayList;
import java.util.Collections;

public class AdjustFragment extends Fragment implements ProgressCallback {

    private ImageView nextButton;
    private ImageView previousButton;

    private Barra referenceBar;
    private Barra referenceFinalBar;
    private Barra bar0;
    private Barra bar1;
    private Barra bar2;
    private Barra bar3;
    private Barra bar4;
    private Barra bar5;
    private Barra bar6;
    private Barra bar7;
    private Barra bar8;
    private Barra bar9;
    private Barra bar10;

    private TextView label0;
    private TextView label1;
    private TextView label2;
    private TextView label3;
    private TextView label4;
    private TextView label5;
    private TextView label6;
    private TextView label7;
    private TextView label8;
    private TextView label9;
    private TextView label10;

    /**
     * The eleven on-screen slots in display order; slot k of page p shows items.get(p*11 + k).
     */
    private Barra[] bars;
    private TextView[] labels;
    /**
     * Zero-based page index, kept between 0 and pageCount() by the navigation methods and by
     * refreshView.
     */
    private int page;
    /**
     * Set from the "variante" argument in onCreate and replaced in onProgress; refreshView passes
     * it to AdjustUtils to choose the offset shown on the reference bar.
     */
    private int variant;
    private TextView infoText;
    private View rootView;
    /**
     * Holds ChannelItem objects only, sorted by startValue, and is rebuilt from settings on every
     * refreshView.
     */
    private ArrayList items;
    /**
     * Copied from MainActivity.units; 1 selects dBmV labels and adds 60 to the reference offset,
     * and any other value shows dBµV.
     */
    private int unitMode;
    private AvantDevice connection;
    private DeviceConfig settings;
    private MainActivity mainActivity;


    /**
     * One displayed output. buildItems fills it either from one of the 32 channel slots or, for
     * the extra FM entry, with channel 32 and type 4.
     */
    private class ChannelItem implements Comparable{

        int channel;
        int type;
        int index;
        int startValue; //Valor inicial de rango de canal o de frecuencia
        int span;  //si es rango de canales indica longitud
        int refValue; //nivel de referencia
        int level;
        int extra;

        public ChannelItem (int channel, int type, int index, int startValue, int span, int refValue){
            this.channel=channel;
            this.type=type;
            this.index=index;
            this.startValue=startValue;
            this.span=span;
            this.refValue=refValue;
        }

        /**
         * Orders items by ascending startValue only, so ties compare as EQUAL and
         * Collections.sort, being stable, keeps them in insertion order. The FM entry has
         * startValue 0 and is added first, so it sorts to the front.
         */
        public int compareByStart(ChannelItem other) {
            if (startValue < other.startValue) return BEFORE;
            if (startValue > other.startValue) return AFTER;
            return EQUAL;
        }
        @Override
        public int compareTo(Object o1) {
            return compareByStart((ChannelItem)o1);
        }

        public ChannelItem (int channel, int type, int index, int startValue, int span, int refValue, int level, int extra){
            this(channel,type,index,startValue,span,refValue);
            this.level=level;
            this.extra=extra;
        }
    }

    private static final int BEFORE = -1;
    private static final int EQUAL = 0;
    private static final int AFTER = 1;

    /**
     * Picks the progress drawable from the item's type: 0 orange, 1 blue, 2 green, 3 red and 4
     * (FM) gray. Unknown types and slots past the end of the list fall back to orange.
     */
    private void setBarColor(Barra bar, int index) {
        if(index < items.size()) {
            int t = ((ChannelItem)items.get(index)).type;
            switch(t) {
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
                case 4: //FM
                    bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_gray));
                    break;
                default:
                    bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
                    break;
            }
        } else {
            bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
        }
    }

    private void previousPage() {
        // pageCount() is the index of the last page, not the number of pages.
        int lastPage = this.pageCount();
        if (this.page > 0) {
            this.page--;
        }

        // Runs even when the page did not change, so pressing the arrow at the first page still
        // rebuilds and redraws.
        this.refreshView();
    }

    private void nextPage() {
        int lastPage = this.pageCount();
        // Stops at pageCount(), the last valid index. With 15 items pageCount() is 1, so page can
        // reach 1 but not 2.
        if (this.page < lastPage) {
            this.page++;
        }

        this.refreshView();
    }

    /**
     * Rebuilds items from settings: an optional FM entry, then one entry per channel slot with a
     * nonzero position, then a sort by startValue. There are 32 slots plus the FM entry, so the
     * list holds at most 33 items.
     */
    private void buildItems() {
        int band,level;

        if (this.items == null) {
            this.items = new ArrayList();
        }

        this.items.clear();

        if (this.settings.enabled == 1) {
            // channel 32 is one past the last slot index; refValue comes from settings.lastIndex
            // and the adjustable level from settings.level.
            ChannelItem item = new ChannelItem(32, 4, 0, 0, 0, this.settings.lastIndex, this.settings.level, 0);
            items.add(item);
        }

        for(int i = 0; i < 32; ++i) {
            SwitchSetting chSettings = this.settings.channels[i];
            // A position of 0 means the slot is left out entirely, so it gets no bar and cannot be
            // adjusted.
            if (chSettings.position != 0) {
                int channel = i;
                band = chSettings.band;
                level = chSettings.lnbType;
                int position = chSettings.position;
                int polarity = chSettings.polarity;
                int refLevel = this.settings.levels[i];

                int extra;
                // polarity is used as an index into lowBits, so it must stay within that array's
                // length or this throws.
                if (this.settings.lowBits[polarity] == 0) {
                    extra = this.settings.firstCodes[i];
                } else {
                    extra = this.settings.secondCodes[i];
                }

                // Arguments map as type = polarity, index = lnbType, startValue = position, span =
                // band and refValue = levels[i]; the adjustable level comes from the slot's
                // toneMode.
                ChannelItem item = new ChannelItem(channel, polarity, level, position, band, refLevel, chSettings.toneMode, extra);
                items.add(item);
            }
        }
        Collections.sort(this.items);

    }

    /**
     * Returns "FM" for type 4, "DAB" for type 3 with startValue 1, "--" for a slot past the end of
     * the list, and otherwise the start value or a start-to-end range.
     */
    private String labelText(int index) {
        String label;
        if (index < items.size()) {
            int t = ((ChannelItem) items.get(index)).type;
            if (t == 4) {
                label = "FM";
            } else if (t == 3 && ((ChannelItem)items.get(index)).startValue == 1) {
                label = "DAB";
            } else {
                // No text when startValue is 0. When span is positive the range runs from start to
                // start+span, so start 21 with span 4 gives "21 - 25"; otherwise it is just "21".
                label = ((ChannelItem)items.get(index)).startValue !=0 ? ((ChannelItem)items.get(index)).span > 0 ? "" + ((ChannelItem)items.get(index)).startValue + " - " + (((ChannelItem)items.get(index)).startValue+((ChannelItem)items.get(index)).span) :"" + ((ChannelItem)items.get(index)).startValue:"";
            }
        } else {
            label = "--";
        }
        return label;
    }

    /**
     * Returns the last page index for eleven slots per page: 0 to 11 items give 0, 12 to 22 give
     * 1, 23 to 33 give 2, and more give 3.
     */
    private int pageCount() {
        int pageCount = 0;
        if (this.items.size() > 33) {
            pageCount = 3;
        } else if (this.items.size() > 22) {
            pageCount = 2;
        } else if (this.items.size() > 11) {
            pageCount = 1;
        }
        return pageCount;
    }

    /**
     * The variant travels in the arguments Bundle under "variante" so it survives fragment
     * recreation; onCreate reads it back.
     */
    public static AdjustFragment newInstance(int variant) {
        AdjustFragment fragment = new AdjustFragment();
        Bundle args = new Bundle();
        args.putInt("variante", variant);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Disminuye el nivel en una posición
     * @param position la posición sobre la que disminuir el nivel
     */
    private void decreaseLevel(int position) {
        try {
            // Turns the on-screen slot into a list index, for example page 1 and slot 3 give 14.
            // An empty slot returns without a message.
            int deviceIndex = page*11 + position;
            if (deviceIndex >= items.size()) {
                return;
            }
            if (!this.connection.isConnected()) {
                return;
            }
            // When not connected or status bit 2 is clear, it returns silently; refreshView shows
            // the reason in the info text.
            if (!this.connection.isStatusBit2Set()) {
                return;
            }
            if (this.connection.isStatusBit4Set()) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
                return;
            }
            // The level never goes below 0; at 0 nothing is sent and no message appears.
            if ( ((ChannelItem) this.items.get(deviceIndex)).level - 1 >= 0) {
                // Both the channel number and the new level are narrowed to byte; the FM entry
                // sends channel 32.
                this.mainActivity.adjustChannel((byte) ((ChannelItem) this.items.get(deviceIndex)).channel, (byte) (((ChannelItem) this.items.get(deviceIndex)).level - 1));
            }

        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Aumenta el nivel en una posición
     * @param position la posición sobre la que aumentar el nivel
     */
    private void increaseLevel(int position) {
        try {
            int deviceIndex = page*11 + position;

            if (deviceIndex >= items.size()) {
                return;
            }
            if (!this.connection.isConnected()) {
                return;
            }
            if (!this.connection.isStatusBit2Set()) {
                return;
            }
            if (this.connection.isStatusBit4Set()) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
                return;
            }
            // The level is capped at 6, so together with decreaseLevel the values sent stay
            // between 0 and 6.
            if ( ((ChannelItem) this.items.get(deviceIndex)).level + 1 <= 6) {
                this.mainActivity.adjustChannel((byte) ((ChannelItem) this.items.get(deviceIndex)).channel, (byte) (((ChannelItem) this.items.get(deviceIndex)).level + 1));
            }
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * offset is the lowest value a bar is drawn at (refreshView passes limit - 10) and baseLine is
     * the reference mark. For an item, the bar shows refValue + level minus 5 for FM and DAB
     * items, or minus 3 for others, and the text shows level minus the same amount.
     */
    private void setBarValues(Barra refbar, int position, int baseLine, int offset) {
        int miniBorderValue = 0;
        int correctedLevel = 0;
        int attenuation = 0;
        String levelText="";
        if (position < items.size()) {
            if (((ChannelItem)items.get(position)).type == 4) {
                correctedLevel = ((ChannelItem)items.get(position)).refValue + ((ChannelItem)items.get(position)).level;
                attenuation =  ((ChannelItem)items.get(position)).level;
                miniBorderValue = correctedLevel - 5;
                attenuation = attenuation - 5;
            } else if (((ChannelItem)items.get(position)).type == 3 && ((ChannelItem)items.get(position)).startValue == 1) {
                correctedLevel = ((ChannelItem)items.get(position)).refValue + ((ChannelItem)items.get(position)).level;
                attenuation = ((ChannelItem)items.get(position)).level;
                miniBorderValue = correctedLevel - 5;
                attenuation = attenuation - 5;
            } else {
                correctedLevel = ((ChannelItem)items.get(position)).refValue + ((ChannelItem)items.get(position)).level;
                attenuation =((ChannelItem)items.get(position)).level;
                // Example: refValue 80 and level 5 give a bar at 82 with text "+2", while level 3
                // gives 80 and no text, because an adjustment of 0 leaves the label empty.
                miniBorderValue = correctedLevel - 3;
                attenuation = attenuation - 3;
            }

            // Levels below the floor are drawn at the floor, unless the item has no start value
            if (((ChannelItem)items.get(position)).startValue == 0 || miniBorderValue >= offset) {
                offset = miniBorderValue;
            }

            if (attenuation != 0) {
                levelText = attenuation < 0 ? "" + attenuation : "+" + attenuation;
            }
        } else {
            // An empty slot draws at 0 with no text, not at the floor.
            offset = 0;
            levelText = "";
        }

        refbar.setNivelRef(baseLine);
        refbar.setProgress(offset);
        refbar.setText(levelText);
        // Channel range markers are cleared on every bar.
        refbar.setCh_ini(0);
        refbar.setCh_fin(0);
        refbar.invalidate();
        refbar.postInvalidate();
    }

    private void refreshView() {
        int junkLevelBar = 0;
        int unitText = 0;
        String unitLabel = "";

        // Rebuilt before anything else so that page limits and bars reflect the latest settings.
        buildItems();
        // Not connected shows text_no_connect; connected with status bit 2 clear shows
        // text_no_ajus. In both cases the bars are still drawn below.
        if (!this.connection.isConnected() || !this.connection.isStatusBit2Set()) {
            String message;
            if (connection.isConnected()) {
                message = this.getResources().getString(R.string.text_no_ajus);
            } else {
                message = this.getResources().getString(R.string.text_no_connect);
            }
            this.infoText = this.rootView.findViewById(R.id.txt_ajus_info);
            this.infoText.setText(message);
            this.infoText.setVisibility(View.VISIBLE);
        } else {
            this.infoText = this.rootView.findViewById(R.id.txt_ajus_info);
            this.infoText.setVisibility(View.GONE);
            this.rootView.findViewById(R.id.tabla_barras).setVisibility(View.VISIBLE);
        }

        if (AdjustUtils.isFirstVariant(this.variant)) {
        } else if (AdjustUtils.isSecondVariant(this.variant)) {
            // The first variant keeps an offset of 0; the second uses 4.
            unitText = 4;
        }

        if (this.unitMode == 1) {
            unitText += 60;
            unitLabel = "dBmV";
        } else {
            unitLabel = "dB\u00b5V";
        }

        int limit = this.settings.limit;
        // The bar floor sits 10 below the limit and is passed to setBarValues as the lowest drawn
        // value.
        junkLevelBar = limit- 10;
        this.referenceBar.setNivelRef(limit);
        this.referenceBar.setProgress(limit);
        // The label is the limit minus the unit offset, for example limit 110 with the second
        // variant in dBmV gives 110 - 64 = 46.
        this.referenceBar.setText(String.valueOf(limit - unitText));
        this.referenceBar.setUnits(unitLabel);
        this.referenceBar.setPaintArrows(false);
        this.referenceBar.invalidate();
        this.referenceBar.postInvalidate();

        this.referenceFinalBar.setNivelRef(limit);
        this.referenceFinalBar.setProgress(limit);
        this.referenceFinalBar.setPaintArrows(false);
        this.referenceFinalBar.invalidate();
        this.referenceFinalBar.postInvalidate();

        // The list can shrink between redraws, which would leave page past the last page; in that
        // case it jumps back to 0 rather than to the last page.
        if (this.page > pageCount()) {
            this.page = 0;
        }

        if (pageCount() == 0) {
            this.page = 0;
            this.previousButton.setVisibility(View.INVISIBLE);
            this.nextButton.setVisibility(View.INVISIBLE);
        } else if (this.page == 0) {
            this.previousButton.setVisibility(View.INVISIBLE);
            this.nextButton.setVisibility(View.VISIBLE);
        } else if (this.page == pageCount()) {
            this.previousButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.INVISIBLE);
        } else {
            this.previousButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.VISIBLE);
        }

        int page_start=0;
        if (pageCount()==0){
            page_start=0;
        }else{
            page_start= this.page*11;
        }


        // Always fills all eleven slots; slots past the end of the list get an empty bar, an
        // orange drawable and a "--" label.
        for(int i = page_start; i < page_start+11; ++i) {
            setBarValues(this.bars[i-page_start], i, limit, junkLevelBar);
            setBarColor(this.bars[i-page_start], i);
            this.labels[i-page_start].setText(this.labelText(i));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be MainActivity or this cast throws; the device controller, its
        // configuration and the unit mode are all taken from it.
        this.mainActivity = (MainActivity) getActivity();
        this.connection = this.mainActivity.deviceController;
        this.settings = this.connection.deviceConfig;
        this.unitMode = this.mainActivity.units;
        this.page = 0;
        this.rootView = inflater.inflate(R.layout.fragment_reajuste_avant12, container, false);

        this.referenceBar = rootView.findViewById(R.id.ajuste_referencia);
        this.referenceFinalBar = rootView.findViewById(R.id.ajuste_referencia_final);

        this.bar0 = rootView.findViewById(R.id.ajuste_f0);
        // Each bar maps swipe down and a tap in its upper zone to increaseLevel, and swipe up and
        // a tap in its lower zone to decreaseLevel. The slot number is passed, and the level
        // methods add the page offset.
        this.bar0.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(0);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar0.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(0);
                } else {
                    AdjustFragment.this.decreaseLevel(0);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(0);
            }
        });

        this.bar1 = rootView.findViewById(R.id.ajuste_f1);
        this.bar1.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(1);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar1.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(1);
                } else {
                    AdjustFragment.this.decreaseLevel(1);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(1);
            }
        });

        this.bar2 = this.rootView.findViewById(R.id.ajuste_f2);
        this.bar2.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(2);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar2.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(2);
                } else {
                    AdjustFragment.this.decreaseLevel(2);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(2);
            }
        });

        this.bar3 =this.rootView.findViewById(R.id.ajuste_f3);
        this.bar3.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(3);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar3.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(3);
                } else {
                    AdjustFragment.this.decreaseLevel(3);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(3);
            }
        });

        this.bar4 =this.rootView.findViewById(R.id.ajuste_f4);
        this.bar4.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(4);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar4.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(4);
                } else {
                    AdjustFragment.this.decreaseLevel(4);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(4);
            }
        });

        this.bar5 =this.rootView.findViewById(R.id.ajuste_f5);
        this.bar5.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(5);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar5.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(5);
                } else {
                    AdjustFragment.this.decreaseLevel(5);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(5);
            }
        });

        this.bar6 =this.rootView.findViewById(R.id.ajuste_f6);
        this.bar6.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(6);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar6.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(6);
                } else {
                    AdjustFragment.this.decreaseLevel(6);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(6);
            }
        });

        this.bar7 =this.rootView.findViewById(R.id.ajuste_f7);
        this.bar7.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(7);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar7.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(7);
                } else {
                    AdjustFragment.this.decreaseLevel(7);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(7);
            }
        });

        this.bar8 =this.rootView.findViewById(R.id.ajuste_f8);
        this.bar8.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(8);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar8.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(8);
                } else {
                    AdjustFragment.this.decreaseLevel(8);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(8);
            }
        });

        this.bar9 =this.rootView.findViewById(R.id.ajuste_f9);
        this.bar9.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(9);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar9.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(9);
                } else {
                    AdjustFragment.this.decreaseLevel(9);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(9);
            }
        });

        this.bar10 =this.rootView.findViewById(R.id.ajuste_f10);
        this.bar10.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                AdjustFragment.this.increaseLevel(10);
            }

            @Override
            public void onTap(int x, int y) {
                if (AdjustFragment.this.bar10.isUpperZone(y)) {
                    AdjustFragment.this.increaseLevel(10);
                } else {
                    AdjustFragment.this.decreaseLevel(10);
                }
            }

            @Override
            public void onSwipeUp() {
                AdjustFragment.this.decreaseLevel(10);
            }
        });


        this.label0 = rootView.findViewById(R.id.txt_f0);
        this.label1 = rootView.findViewById(R.id.txt_f1);
        this.label2 = rootView.findViewById(R.id.txt_f2);
        this.label3 = rootView.findViewById(R.id.txt_f3);
        this.label4 = rootView.findViewById(R.id.txt_f4);

        this.label5 = rootView.findViewById(R.id.txt_f5);
        this.label6 = rootView.findViewById(R.id.txt_f6);
        this.label7 = rootView.findViewById(R.id.txt_f7);
        this.label8 = rootView.findViewById(R.id.txt_f8);
        this.label9 = rootView.findViewById(R.id.txt_f9);
        this.label10 = rootView.findViewById(R.id.txt_f10);


        /* Navigation buttons */
        this.previousButton = this.rootView.findViewById(R.id.readjust_btn_before);
        this.previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AdjustFragment.this.previousPage();
            }
        });

        this.nextButton = this.rootView.findViewById(R.id.readjust_btn_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AdjustFragment.this.nextPage();
            }
        });

        // The arrays must be filled before the refreshView call below, which indexes them for
        // every slot.
        this.bars = new Barra[11];
        bars[0] = this.bar0;
        bars[1] = this.bar1;
        bars[2] = this.bar2;
        bars[3] = this.bar3;
        bars[4] = this.bar4;

        bars[5] = this.bar5;
        bars[6] = this.bar6;
        bars[7] = this.bar7;
        bars[8] = this.bar8;
        bars[9] = this.bar9;
        bars[10] = this.bar10;

        this.labels = new TextView[11];
        labels[0] = this.label0;
        labels[1] = this.label1;
        labels[2] = this.label2;
        labels[3] = this.label3;
        labels[4] = this.label4;

        labels[5] = this.label5;
        labels[6] = this.label6;
        labels[7] = this.label7;
        labels[8] = this.label8;
        labels[9] = this.label9;
        labels[10] = this.label10;

        this.infoText = rootView.findViewById(R.id.txt_ajus_info);
        this.infoText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        this.page = 0;
        this.nextButton.setVisibility(View.VISIBLE);
        this.previousButton.setVisibility(View.INVISIBLE);
        // The first draw happens here, before the fragment is resumed; onResume then redraws with
        // MainActivity's referenceId as the variant.
        this.refreshView();

        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.onDone();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the variant read from the arguments in onCreate with MainActivity.referenceId
        // and picks up any change to the unit setting.
        this.onProgress(this.mainActivity.referenceId);
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onProgress(int variant) {
        this.variant = variant;
        this.unitMode = this.mainActivity.units;
        this.refreshView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getArguments() != null) {
            this.variant = this.getArguments().getInt("variante");
        }
    }
}
