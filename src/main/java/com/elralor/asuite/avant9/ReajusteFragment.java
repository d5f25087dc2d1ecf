/*
 * Shows a device's per-channel adjustment levels as vertical bars and lets the user move each one
 * a step up or down by touch. onCreate takes the variant from the fragment arguments. onCreateView
 * binds the bars to the activity's UsbDevicePoller and its DeviceConfig and draws them once, and
 * onResume re-reads the configuration through onSelected and draws again. Touch gestures call
 * increaseChannel or decreaseChannel, which send a one-step change with readjust; slots 0 to 9 map
 * to bars F0 to F9, 10 to the FM bar and 11 to the VHF bar. refreshViews turns config values into
 * bar levels and labels, lifting some low values to a floor of 85, and recolours F5 to F9 from
 * config.mode.
 */
package com.elralor.asuite.avant9;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elralor.asuite.R;

import widget.DeviceException;
import app.ui.ReferenceCatalog;
import app.ui.SelectionListener;
import app.ui.SwipeTouchListener;

/**
 * onSelected sets the variant and redraws; onResume calls it with the variant read from the
 * arguments.
 */
public class ReajusteFragment extends Fragment implements SelectionListener {

    /**
     * Bundle key under which newInstance stores the variant and onCreate reads it back.
     */
    private static final String ARG_VARIANT_NUM = "variante";

    /**
     * Variant number; the ReferenceCatalog checks on it choose the 4 dB label offset in
     * refreshViews and bindBar and the colour table in updateBarColors.
     */
    private int variant;

    private MainActivity mainAct;
    /**
     * Device link taken from MainActivity in onCreateView; the handlers read connection and lock
     * state from it, so onSelected and the channel methods need onCreateView to have run first.
     */
    private UsbDevicePoller dev;
    private View rootView;
    /**
     * Configuration taken from dev once in onCreateView and read by every drawing and adjustment
     * method.
     */
    private DeviceConfig config;

    /**
     * F0 to F9 show slots 0 to 9, barVhf shows the level setting, barFm the count limit, and both
     * reference bars show config.baseValue.
     */
    private Barra barReferenciaRef, barReferenciaFinal, barF0, barF1, barF2, barF3, barF4, barF5, barF6, barF7, barF8, barF9, barVhf, barFm;
    /**
     * Labels under F0 to F9 holding each slot's channel or range as built by formatChannelValue.
     */
    private TextView textF0, textF1, textF2, textF3, textF4, textF5, textF6, textF7, textF8, textF9;

    /**
     * The framework recreates fragments through this constructor, so the variant has to come back
     * through the arguments set in newInstance.
     */
    public ReajusteFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param variant device variant.
     * @return A new instance of fragment ReajusteFragment.
     */
    public static ReajusteFragment newInstance(int variant) {
        ReajusteFragment fragment = new ReajusteFragment();
        Bundle args = new Bundle();
        // The variant goes into the arguments bundle so that onCreate can restore it when the
        // fragment is recreated with the empty constructor.
        args.putInt(ARG_VARIANT_NUM, variant);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Raises the adjustment step of a channel by one.
     *
     * Nothing is changed if no device is connected or adjustment is not enabled;
     * a message is shown if the device is password locked.
     *
     * @param ch - channel
     */
    private void increaseChannel(int ch) {
        // The checks run in this order: no connection or bit 2 clear returns silently, bit 4 set
        // shows the locked message, and only then is the target value tested. Only readjust is
        // called; config is not written and no redraw is requested here.
        try {
            if (!dev.isConnected()) return;
            if (!dev.isBit2Set()) return;
            if (dev.isBit4Set()) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
                return;
            }
            // Slots 0 to 9 are adjusted only when a lower channel is set, and the new step must
            // stay at most 10, so a step of 10 sends nothing and a step of 4 sends 5.
            if (ch < 10) {
                if (config.slots[ch].lower!=0) {
                    if (config.slots[ch].step + 1 <= 10)
                        dev.readjust((byte) ch, (byte) (config.slots[ch].step + 1));
                }
            }
            // Channel 10 carries the FM bar's value, countLimit, and is adjusted only while
            // config.polarity is 1.
            if (ch==10) {
                if (config.polarity == 1) {
                    if (config.countLimit + 1 <= 10)
                        dev.readjust((byte) ch, (byte) (config.countLimit + 1));
                }
            }
            // Channel 11 carries the VHF bar's value, levelSetting, gated by config.enableFlag
            // being 1; the three tests on ch are exclusive, so at most one readjust is sent per
            // call.
            if (ch==11) {
                if (config.enableFlag == 1) {
                    if (config.levelSetting + 1 <= 10)
                        dev.readjust((byte) ch, (byte) (config.levelSetting + 1));
                }
            }
        } catch (DeviceException de) {
            // A DeviceException inside the try, such as from readjust, ends the call with a short
            // error toast and no retry.
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lowers the adjustment step of a channel by one.
     *
     * Nothing is changed if no device is connected or adjustment is not enabled;
     * a message is shown if the device is password locked.
     *
     * @param ch - channel
     */
    private void decreaseChannel(int ch) {
        // Same gate order as increaseChannel: a silent return when disconnected or bit 2 is clear,
        // the locked message when bit 4 is set.
        try {
            if (!dev.isConnected()) return;
            if (!dev.isBit2Set()) return;
            if (dev.isBit4Set()) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
                return;
            }
            // The lower bound is 0, so a step of 0 sends nothing and a step of 3 sends 2; free
            // slots, with lower 0, are skipped.
            if (ch < 10) {
                if (config.slots[ch].lower!=0) {
                    if (config.slots[ch].step - 1 >= 0)
                        dev.readjust((byte) ch, (byte) (config.slots[ch].step - 1));
                }
            }
            // FM value countLimit, adjusted only when polarity is 1, with 0 as its floor.
            if (ch==10) {
                if (config.polarity == 1) {
                    if (config.countLimit - 1 >= 0)
                        dev.readjust((byte) ch, (byte) (config.countLimit - 1));
                }
            }
            // VHF value levelSetting, adjusted only when enableFlag is 1, with 0 as its floor.
            if (ch==11) {
                if (config.enableFlag == 1) {
                    if (config.levelSetting - 1 >= 0)
                        dev.readjust((byte) ch, (byte) (config.levelSetting - 1));
                }
            }
        } catch (DeviceException de) {
            // Same readjust error message as increaseChannel.
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * F5 to F9 are first reset to orange so that any bar a case below does not name stays orange
     * and keeps no colour from an earlier draw.
     */
    private void updateBarColors() {
        int paletteColor = R.drawable.progressbar_vertical_orange;
        barF5.setProgressDrawable (ContextCompat.getDrawable(getContext(), paletteColor));
        barF6.setProgressDrawable (ContextCompat.getDrawable(getContext(), paletteColor));
        barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), paletteColor));
        barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), paletteColor));
        barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), paletteColor));

        // For pro variants the mode picks the first coloured bar and how many trailing bars turn
        // green: modes 0 to 2 start at F5, 3 to 5 at F6, 6 to 8 at F7, 9 at F8 and 10 at F9, and a
        // mode with remainder 0, 1 or 2 after division by 3 gives two, one or no green bars.
        if (ReferenceCatalog.isPro(variant)) {
            // Modes outside 0 to 10 match no case, leaving all five bars orange.
            switch(config.mode) {
                case 0:
                    barF5.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF6.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    break;
                case 1:
                    barF5.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF6.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    break;
                case 2:
                    barF5.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF6.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    break;
                // From mode 3 on F5 is not named, so it keeps the orange set at the top.
                case 3:
                    barF6.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    break;
                // Example: mode 4 leaves F5 orange, turns F6 to F8 blue and F9 green.
                case 4:
                    barF6.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    break;
                case 5:
                    barF6.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    break;
                case 6:
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    break;
                case 7:
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    break;
                case 8:
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    break;
                case 9:
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    break;
                case 10:
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
                    break;
            }
        } else {
            // Other variants: mode n turns getFragmentManager(5+n) to F9 blue, e.g. mode 2 gives F7, F8 and F9 blue
            // with F5 and F6 orange; any mode outside 0 to 4 leaves all five orange.
            switch(config.mode) {
                case 0:
                    barF5.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF6.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    break;
                case 1:
                    barF6.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    break;
                case 2:
                    barF7.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    break;
                case 3:
                    barF8.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    break;
                case 4:
                    barF9.setProgressDrawable (ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
                    break;
            }
        }
    }

    /**
     * Format lower/upper limits to conventional channels string
     * A single channel (no upper limit or upper equal to lower) is shown as the lower limit only.
     * A channel range is shown as low-limit-high-limit.
     * A free slot is shown as "--".
     *
     * @param i - index in limits array (Each bar)
     */
    private String formatChannelValue(int i) {
        // Starting from an empty string makes each + a string concatenation, so the int casts
        // print as decimals: lower 21 with upper 0 or 21 gives "21", and lower 21 with upper 24
        // gives "21-24".
        String chlim="";

        // lower 0 marks a free slot; the same test gates adjustment in increaseChannel and the
        // floor in bindBar.
        if (config.slots[i].lower != 0) {
            if ((config.slots[i].upper == 0) || (config.slots[i].lower == config.slots[i].upper)) {
                // Que pone en pantalla principal para fijo 21??
                chlim = chlim + (int) config.slots[i].lower;
            } else
                chlim = chlim + (int) config.slots[i].lower + "-" + (int) config.slots[i].upper;
        } else {
            // libre
            chlim="--";
        }
        return chlim;
    }

    /**
     * Redraws the info text, the bars and the channel labels.
     */
    private void refreshViews() {

        // The bar table shows only while connected with bit 2 set; otherwise it is hidden and the
        // info line names the cause, choosing the no-adjust or no-connection text by connection
        // state.
        if (dev.isConnected() && dev.isBit2Set()) {
            ((TextView) rootView.findViewById(R.id.txt_ajus_info)).setText(" ");
            rootView.findViewById(R.id.tabla_barras).setVisibility(View.VISIBLE);
        } else {
            String noAjusMsg;
            if (dev.isConnected())
                noAjusMsg = getResources().getString(R.string.text_no_ajus);
            else
                noAjusMsg = getResources().getString(R.string.text_no_connect);
                TextView info = (TextView) rootView.findViewById(R.id.txt_ajus_info);
                info.setText(noAjusMsg);
                info.setVisibility(View.VISIBLE);
                // Hiding the table does not end the method, so every bar and label is still
                // rebound from config even when nothing is shown.
                rootView.findViewById(R.id.tabla_barras).setVisibility(View.GONE);
        }

        /** shown values are 4 dB lower for satellite variants */
        int decrement = 0;
        // Satellite variants subtract 4 from every shown number but not from bar progress, e.g.
        // baseValue 100 is drawn at 100 and labelled "96".
        if (ReferenceCatalog.hasSatellite(variant)) {
            decrement=4;
        }

        /** reference bar */

        int min = 85;
        // 85 is the floor for the VHF and FM bars; the channel bars get the same 85 through
        // bindBar's max argument.
        int entradaSuelo = min;
        int refVisual = config.baseValue;
        int iconoVisual = refVisual;
        String reference="";

        reference = String.valueOf(refVisual - decrement);
        // Both reference bars take baseValue as their reference level and progress; only the first
        // gets a text and units.
        barReferenciaRef.setNivelRef(refVisual);
        barReferenciaRef.setProgress(refVisual);
        barReferenciaRef.setText(reference);
        barReferenciaRef.setUnits("dBµV");
        barReferenciaRef.setPaintArrows(false);
        barReferenciaRef.invalidate();
        barReferenciaRef.postInvalidate();

        barReferenciaFinal.setNivelRef(refVisual);
        barReferenciaFinal.setProgress(refVisual);
        barReferenciaFinal.setPaintArrows(false);
        barReferenciaFinal.invalidate();
        barReferenciaFinal.postInvalidate();

        /*** draw channels bars **/

        bindBar(barF0, 0, refVisual, 85);
        // Every channel bar is compared with the same reference, so a bar whose value equals it
        // gets an empty label.
        bindBar(barF1, 1, refVisual, 85);
        bindBar(barF2, 2, refVisual, 85);
        bindBar(barF3, 3, refVisual, 85);
        bindBar(barF4, 4, refVisual, 85);
        bindBar(barF5, 5, refVisual, 85);
        bindBar(barF6, 6, refVisual, 85);
        bindBar(barF7, 7, refVisual, 85);
        bindBar(barF8, 8, refVisual, 85);
        bindBar(barF9, 9, refVisual, 85);

        /** draw VHF and FM bars **/

        // VHF bar: level setting plus extra offset, minus 5

        iconoVisual = (config.levelSetting + config.extraA) - 5;

            // The floor applies only while enableFlag is 1: levelSetting 4 with extraA 80 gives
            // 79, which is drawn at 85 and labelled "< 85", or "< 81" on satellite variants; with
            // enableFlag 0 it is set to 79 and labelled "79".
            if (config.enableFlag == 1 && iconoVisual < entradaSuelo) {     // below the floor
                reference = "< " + (entradaSuelo - decrement);
                iconoVisual=entradaSuelo;
            } else {
                // A value equal to the reference gets an empty label, the same rule bindBar uses.
                reference = iconoVisual != refVisual ? String.valueOf(iconoVisual - decrement) : "";
            }


            barVhf.setNivelRef(refVisual);
            barVhf.setProgress(iconoVisual);
            barVhf.setText(reference);
            barVhf.invalidate();
            barVhf.postInvalidate();

            // FM bar: count limit plus extra offset, minus 5

            reference = "";
            // reference was cleared just before because this branch assigns it in only two of its
            // three cases; countLimit 10 with extraB 90 gives 95, above the floor, labelled "95"
            // unless the reference is also 95.
            iconoVisual = (config.countLimit + config.extraB) - 5;

            // As with VHF, the floor is applied only while polarity is 1.
            if (config.polarity == 1 && iconoVisual < entradaSuelo) {     // below the floor
                reference = "< " + (entradaSuelo - decrement);
                iconoVisual=entradaSuelo;
            } else if (iconoVisual != refVisual) {
                reference = String.valueOf(iconoVisual - decrement);
            }

            barFm.setNivelRef(refVisual);
            barFm.setProgress(iconoVisual);
            barFm.setText(reference);
            barFm.invalidate();
            // Colours are recomputed on each refresh because onSelected can read a new config.mode
            // before calling this method.
            barFm.postInvalidate();

            // repaint colors for bars

            updateBarColors();

            // channel labels under the bars

            textF0.setText(formatChannelValue(0));
            // Labels come from slot limits, not from steps, so adjusting a step leaves them
            // unchanged.
            textF1.setText(formatChannelValue(1));
            textF2.setText(formatChannelValue(2));
            textF3.setText(formatChannelValue(3));
            textF4.setText(formatChannelValue(4));
            textF5.setText(formatChannelValue(5));
            textF6.setText(formatChannelValue(6));
            textF7.setText(formatChannelValue(7));
            textF8.setText(formatChannelValue(8));
            textF9.setText(formatChannelValue(9));
    }

    /**
     * Progress is pairModes[i] plus the slot step minus 5; a used slot below max is drawn at max
     * with a "< " label, otherwise the value is labelled unless it equals refVisual, and max here
     * is the lowest value drawn.
     */
    private void bindBar(Barra bar, int i, int refVisual, int max) {

        int decrement = 0;
        if (ReferenceCatalog.hasSatellite(variant)) {
            decrement = 4;
        }
        // Example: pairModes 82 and step 3 give 80; for a used slot that is below 85, so the bar
        // is drawn at 85 labelled "< 85", or "< 81" on satellite variants.
        int iconoVisual = config.pairModes[i] + config.slots[i].step - 5;
        String visual = "";
        // Free slots, with lower 0, skip the floor, so 80 is set as 80 and labelled "80" unless it
        // equals the reference.
        if ((config.slots[i].lower != 0) && (iconoVisual< max)){
            iconoVisual = max;
            visual= "< " + (max-decrement);
        } else {
            if (iconoVisual != refVisual)
                visual = String.valueOf(iconoVisual - decrement);
        }

        bar.setNivelRef(refVisual);
        bar.setProgress(iconoVisual);
        bar.setText(visual);
        // ch_ini and ch_fin hold the channel numbers for drawing lines
        bar.setCh_ini(config.slots[i].lower);
        // Both limits are passed as stored, with 0 for an unset limit.
        bar.setCh_fin(config.slots[i].upper);
        bar.invalidate();
        bar.postInvalidate();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast needs the host to be MainActivity; any other host throws ClassCastException
        // here.
        mainAct = (MainActivity) getActivity();
        dev = mainAct.device;
        // config is the object dev holds at this moment; later methods read it through this field
        // rather than through dev.
        config = dev.config;

        // attachToRoot is false because the fragment's container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_reajuste, container, false);
        /** Referencia senal */
        barReferenciaRef = (Barra) rootView.findViewById(R.id.ajuste_referencia);
        barReferenciaFinal = (Barra) rootView.findViewById(R.id.ajuste_referencia_final);
        barF0 = (Barra)rootView.findViewById(R.id.ajuste_f0);
        // Every bar uses the same gesture mapping: a swipe up or a tap above the bar's arrow
        // raises the value, and a swipe down or any other tap lowers it.
        barF0.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(0);
            }
            public void onTap(int x, int y){
                if (barF0.isAboveArrow(y)) {
                    increaseChannel(0);
                } else {
                    decreaseChannel(0);
                }
            }
            public void onSwipeDown(){
                decreaseChannel(0);
            }
        });
        barF1 = (Barra)rootView.findViewById(R.id.ajuste_f1);
        // The tap handler reads the barF1 field when touched, so the field must stay assigned to
        // this view.
        barF1.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(1);
            }
            public void onTap(int x, int y){
                if (barF1.isAboveArrow(y)) {
                    increaseChannel(1);
                } else {
                    decreaseChannel(1);
                }
            }
            public void onSwipeDown() {
                decreaseChannel(1);
            };
        });
        barF2 = (Barra)rootView.findViewById(R.id.ajuste_f2);
        barF2.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(2);
            }
            public void onTap(int x, int y){
                if (barF2.isAboveArrow(y)) {
                    increaseChannel(2);
                } else {
                    decreaseChannel(2);
                }
            }
            public void onSwipeDown() {
                decreaseChannel(2);
            };
        });
        barF3 = (Barra)rootView.findViewById(R.id.ajuste_f3);
        barF3.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(3);
            }
            public void onTap(int x, int y){
                if (barF3.isAboveArrow(y)) {
                    increaseChannel(3);
                } else {
                    decreaseChannel(3);
                }
            }
            public void onSwipeDown(){
                decreaseChannel(3);
            }
        });
        barF4 = (Barra)rootView.findViewById(R.id.ajuste_f4);
        barF4.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(4);
            }
            public void onTap(int x, int y){
                if (barF4.isAboveArrow(y)) {
                    increaseChannel(4);
                } else {
                    decreaseChannel(4);
                };
            }
            public void onSwipeDown(){
                decreaseChannel(4);
            };
        });
        barF5 = (Barra)rootView.findViewById(R.id.ajuste_f5);
        barF5.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(5);
            }
            public void onTap(int x, int y){
                if (barF5.isAboveArrow(y)) {
                    increaseChannel(5);
                } else {
                    decreaseChannel(5);
                };
            }
            public void onSwipeDown(){
                decreaseChannel(5);
            };

        });
        barF6 = (Barra)rootView.findViewById(R.id.ajuste_f6);
        barF6.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(6);
            }
            public void onTap(int x, int y){
                if (barF6.isAboveArrow(y)) {
                    increaseChannel(6);
                } else {
                    decreaseChannel(6);
                };
            }
            public void onSwipeDown(){
                decreaseChannel(6);

            };
        });
        barF7 = (Barra)rootView.findViewById(R.id.ajuste_f7);
        barF7.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(7);
            }
            public void onTap(int x, int y){
                if (barF7.isAboveArrow(y)) {
                    increaseChannel(7);
                } else {
                    decreaseChannel(7);
                };
            }
            public void onSwipeDown(){
                decreaseChannel(7);

            };
        });
        barF8 = (Barra)rootView.findViewById(R.id.ajuste_f8);
        barF8.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(8);
            }
            public void onTap(int x, int y){
                if (barF8.isAboveArrow(y)) {
                    increaseChannel(8);
                } else {
                    decreaseChannel(8);
                };
            }
            public void onSwipeDown(){
                decreaseChannel(8);
            };

        });
        barF9 = (Barra)rootView.findViewById(R.id.ajuste_f9);
        barF9.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(9);
            }
            public void onTap(int x, int y){
                if (barF9.isAboveArrow(y)) {
                    increaseChannel(9);
                } else {
                    decreaseChannel(9);
                };
            }
            public void onSwipeDown(){
                decreaseChannel(9);
            };

        });
        barVhf = (Barra)rootView.findViewById(R.id.ajuste_vhf);
        // The VHF bar drives channel 11, levelSetting, matching the last branch in increaseChannel
        // and decreaseChannel.
        barVhf.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(11);
            }
            public void onTap(int x, int y){
                if (barVhf.isAboveArrow(y)) {
                    increaseChannel(11);
                } else {
                    decreaseChannel(11);
                }
            }
            public void onSwipeDown() {
                decreaseChannel(11);
            };

        });
        // The FM bar drives channel 10, countLimit.
        barFm = (Barra)rootView.findViewById(R.id.ajuste_fm);
        barFm.setOnTouchListener(new SwipeTouchListener() {
            public void onSwipeUp() {
                increaseChannel(10);

            }
            public void onTap(int x, int y){
                if (barFm.isAboveArrow(y)) {
                    increaseChannel(10);
                } else {
                    decreaseChannel(10);
                };
            }
            public void onSwipeDown(){
                decreaseChannel(10);
            };

        });

        // These labels are set before refreshViews because it writes to all of them and to every
        // bar.
        textF0 = (TextView) rootView.findViewById(R.id.txt_f0);
        textF1 = (TextView) rootView.findViewById(R.id.txt_f1);
        textF2 = (TextView) rootView.findViewById(R.id.txt_f2);
        textF3 = (TextView) rootView.findViewById(R.id.txt_f3);
        textF4 = (TextView) rootView.findViewById(R.id.txt_f4);
        textF5 = (TextView) rootView.findViewById(R.id.txt_f5);
        textF6 = (TextView) rootView.findViewById(R.id.txt_f6);
        textF7 = (TextView) rootView.findViewById(R.id.txt_f7);
        textF8 = (TextView) rootView.findViewById(R.id.txt_f8);
        textF9 = (TextView) rootView.findViewById(R.id.txt_f9);
        // Draws config as it stands when the view is made; no readConfig happens here, the re-read
        // comes from onResume.
        refreshViews();

        return rootView;
    }

    @Override
    public void onStart () {
        super.onStart();
        commitEdits();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so dev is set; the configuration is re-read each time the
        // fragment resumes.
        onSelected(variant);
    }

    /**
     * Left with an empty body, so the call from onStart does nothing here.
     */
    @Override
    public void commitEdits() {

    }

    @Override
    public void onSelected(int var) {
        // variant is replaced before the read so that refreshViews uses the new variant's offset
        // and colours.
        variant = var;
        // When disconnected no read is tried and the current config is drawn as it is.
        if (dev.isConnected()) {
            try {
                dev.readConfig();
            } catch (DeviceException de) {
                // On a read failure a message is shown and the view is still redrawn from whatever
                // config holds.
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_conf_read_error), Toast.LENGTH_SHORT).show();
            }
        }
        refreshViews();
    }

    @Override
    public void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the empty constructor is used without newInstance; variant then
        // keeps its default of 0.
        if (getArguments() != null) {
            variant = getArguments().getInt(ARG_VARIANT_NUM);

        }
    }

}
