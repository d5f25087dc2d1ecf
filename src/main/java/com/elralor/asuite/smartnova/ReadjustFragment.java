/*
 * Shows the device's filters as vertical bars, 11 per page, and lets the user step each filter's
 * offset up or down. constructData rebuilds a list of ChannelRow from link.settings, skipping
 * filters whose sortKey is 0 and sorting the rest by value. refresh calls it and then draws every
 * slot of the current page, mapping slot i to list row i + pagina*11. Swipes and taps on a bar
 * call adelante_ajustes or atras_ajustes, which send the new offset through
 * MainActivity.sendAdjustment but leave the local list unchanged until the next refresh.
 * onCreateView must set activity, link, state, the bars, the texts and both buttons before its
 * first refresh.
 */
package com.elralor.asuite.smartnova;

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
import com.elralor.asuite.common.Barra;

import widget.ProgressCallback;
import widget.SwipeTouchListener;

import java.util.ArrayList;
import java.util.Collections;

public class ReadjustFragment extends Fragment implements ProgressCallback {

    // Configuracion de ajustes manuales.

    private int pagina;
    /**
     * Sorted rows built by constructData, held in a raw list so each read casts to ChannelRow; a
     * row's position here is slot + pagina*11, not its index in state.filters.
     */
    private ArrayList canales;
    private View rootView;
    private MainActivity activity;
    private SmartNovaController link;
    private MixerConfig state;
    private Barra finalRefBar;
    private ImageView nextButton;
    private ImageView prevButton;

    /**
     * Stores variante in the arguments bundle so onCreate can read it back, including when the
     * fragment is recreated.
     */
    public static ReadjustFragment newInstance(int variante) {
        ReadjustFragment fragment = new ReadjustFragment();
        Bundle args = new Bundle();
        args.putInt("variante", variante);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One filter row: index is its position in state.filters and is what an adjustment sends, kind
     * picks the bar colour, value and span give the label, and reference and offset give the bar
     * level, with offset kept between 0 and 6 by the step methods.
     */
    private class ChannelRow implements Comparable {
        int index;
        int kind ;
        int channel;
        int value;
        int span;
        int reference;
        int offset;

        /**
         * Orders rows by value ascending, not by channel; equal values compare as 0, and since
         * Collections.sort is stable such rows keep their scan order.
         */
        public int compareByChannel (ChannelRow another) {
            int result = 0;


            if(value<another.value){
                result = -1;
            }else if(value>another.value){
                result = 1;
            }



            return result;
        }



        @Override
        public int compareTo(Object another) {
            return compareByChannel((ChannelRow) another);
        }

        /**
         * Leaves offset at 0; constructData uses the seven-argument form instead.
         */
        public ChannelRow(int index,int kind,int ch,int value,int span,int reference) {
            this.index=index;
            this.kind=kind;
            this.channel= ch;
            this.value=value;
            this.span=span;
            this.reference=reference;
        }

        // Datos completos del canal
        public ChannelRow(int index,int kind,int ch, int value,int span,int reference,int offset) {
            this(index,kind,ch,value,span,reference);
            this.offset = offset;
        }
    }

    /**
     * Slots past the end of the list, kind 0 and any kind outside 0 to 4 all get the orange
     * drawable.
     */
    private void changeBarColor(Barra bar, int channel) {
        if (channel >= canales.size()) {
            bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
            return;
        }
        switch (((ChannelRow) canales.get(channel)).kind) {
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
    }

    /**
     * adjustBars and valueTexts hold the 11 on-screen slots in order so refresh can loop over
     * them; onCreateView fills them from the individual fields below.
     */
    private Barra[] adjustBars;
    private TextView[] valueTexts;
    private Barra refBar;
    private Barra adjustBar0;
    private Barra adjustBar1;
    private Barra adjustBar2;
    private Barra adjustBar3;
    private Barra adjustBar4;
    private Barra adjustBar5;
    private Barra adjustBar6;
    private Barra adjustBar7;
    private Barra adjustBar8;
    private Barra adjustBar9;
    private Barra adjustBar10;
    private TextView valueText0;
    private TextView valueText1;
    private TextView valueText2;
    private TextView valueText3;
    private TextView valueText4;
    private TextView valueText5;
    private TextView valueText6;
    private TextView valueText7;
    private TextView valueText8;
    private TextView valueText9;
    private TextView valueText10;

    /**
     * Lowers the offset of the filter in slot nfiltro of the current page by one. Empty slots, no
     * connection or no feature A return silently, and feature D shows the locked message instead.
     * An offset already at 0 sends nothing, so 0 is the floor. Any exception shows the readjust
     * error toast.
     */
    private void atras_ajustes(int nfiltro){
        try {
            if (nfiltro + pagina*11 >= canales.size()) return;
            if (!link.isConnected()) return;;

            if(!link.hasFeatureA()) return;
            if(link.hasFeatureD()) {
                Toast toast= Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT);
                toast.show();       // Mensaje de estado que esta bloqueado
                return;
            }
            ChannelRow fila= (ChannelRow) canales.get(nfiltro + pagina*11);
            // Sends the filter's own index rather than its list position, so the right filter
            // changes even after sorting; both values are cast to byte.
            if (fila.offset-1 >= 0)
                activity.sendAdjustment((byte) fila.index, (byte) (fila.offset - 1));
        }catch (Exception e){
            Toast toast= Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Mirror of atras_ajustes that raises the offset by one with 6 as the ceiling; e.g. offset 5
     * sends 6, and offset 6 sends nothing.
     */
    private void adelante_ajustes(int nfiltro){
        try {
            if (nfiltro + pagina*11 >= canales.size()) return;
            if (!link.isConnected()) return;
            if(!link.hasFeatureA()) return;

            if(link.hasFeatureD()) {
                Toast toast= Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT);
                toast.show();       // Mensaje de estado que esta bloqueado
                return;
            }
            ChannelRow fila= (ChannelRow) canales.get(nfiltro + pagina*11);
            if(fila.offset+1 <= 6)
                activity.sendAdjustment((byte) fila.index, (byte) (fila.offset + 1));
        }catch (Exception e){
            Toast toast= Toast.makeText(getActivity().getApplicationContext(),
                    getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    // El ajuste 3 corresponde a un offset de 0
    private void colocaBarra (Barra barra, int nfiltro, int refe, int level0) {
        // The level is reference plus offset minus 3, held at no less than level0 unless value is
        // 0. E.g. with level0 30, reference 35 and offset 5 the bar shows 37 with "+2"; reference
        // 25 and offset 1 give 23, raised to 30, with "-2". Slots past the list show level 0 and
        // no text.
        int level = level0;
        String offset="";
        if (nfiltro < canales.size()) {
            ChannelRow fila= (ChannelRow) canales.get(nfiltro);
            if ((fila.reference + fila.offset - 3) >= level0 || fila.value == 0)
                level= fila.reference + fila.offset - 3;

            // Offset 3 shows no text; a negative difference already carries its minus sign from
            // the int, so only positive ones need "+".
            if (fila.offset == 3) offset= "";
            else if (fila.offset - 3 < 0)
                offset = "" + (fila.offset - 3);
            else
                offset= "+" + (fila.offset - 3);
        } else {
            level = 0;
        }

        barra.setNivelRef(refe);
        barra.setProgress(level);
        barra.setText("" + offset);
        barra.setCh_ini(0);
        barra.setCh_fin(0);
        barra.invalidate();
        barra.postInvalidate();
    }

    /**
     * Rebuilds the rows first so every slot reflects the current settings. The bar table is shown
     * only when connected, adjustment is enabled and feature A is present; otherwise the message
     * names the first failing check in that order, and the bars are still updated while hidden.
     */
    private void refresh() {
        constructData();
        if (link.isConnected() && link.isAdjustEnabled() && link.hasFeatureA()) {
            TextView textView = (TextView) rootView.findViewById(R.id.txt_ajus_info);
            textView.setText(" ");
            rootView.findViewById(R.id.tabla_barras).setVisibility(View.VISIBLE);
        } else {
            String message;
            if (link.isConnected() == false)
                message = getResources().getString(R.string.text_no_connect);
            else if (link.isAdjustEnabled() == false)
                message = getResources().getString(R.string.text_no_power);
            else
                message = getResources().getString(R.string.text_no_ajus);
            TextView textView = (TextView) rootView.findViewById(R.id.txt_ajus_info);
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tabla_barras).setVisibility(View.INVISIBLE);
        }


        // Both reference bars show outLevel, and level, 10 below it, is the lowest level
        // colocaBarra lets an adjusted bar show.
        final int refe=state.outLevel;
        final int level=refe-10;

        refBar.setNivelRef(refe);
        refBar.setProgress(refe);
        refBar.setPaintArrows(false);
        refBar.invalidate();
        refBar.postInvalidate();

        finalRefBar.setNivelRef(refe);
        finalRefBar.setProgress(refe);
        finalRefBar.setPaintArrows(false);
        finalRefBar.invalidate();
        finalRefBar.postInvalidate();

        // Keeps pagina valid when the row count shrinks; e.g. page 2 with only 15 rows, where
        // numPaginas() is 1, falls back to page 0.
        if (pagina > numPaginas()) pagina=0;

        // The previous button hides on the first page and the next button on the last; with a
        // single page both hide.
        if (numPaginas() == 0){
            pagina=0;
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        }
        else if (pagina==0) {
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
        else if (pagina==numPaginas()){
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        }
        else{
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }

        // Every page draws all 11 slots; slots past the last row get level 0, orange and "--".
        for (int i = 0; i < 11; i++) {
            colocaBarra(adjustBars[i], i + (pagina*11),  refe, level);
            changeBarColor(adjustBars[i], i + (pagina*11));
            String text= formateaNombre(i + (pagina*11));
            valueTexts[i].setText(text);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // activity, link and state must be set here, before refresh reads link and state below.
        activity = (MainActivity)getActivity();
        link=activity.device;
        state=link.settings;
        pagina = 0;

        rootView = inflater.inflate(R.layout.fragment_reajuste_smartnova, container, false);

        refBar = (Barra) rootView.findViewById(R.id.ajuste_referencia);
        finalRefBar = (Barra) rootView.findViewById(R.id.ajuste_referencia_final);
        adjustBar0 = (Barra) rootView.findViewById(R.id.ajuste_f0);
        // Each bar maps swipe down, or a tap in its upper zone, to adelante_ajustes, and swipe up,
        // or a tap below, to atras_ajustes, for its fixed slot number; those methods add the page
        // offset themselves.
        adjustBar0.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(0);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar0.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(0);
                else
                    ReadjustFragment.this.atras_ajustes(0);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(0);
            }
        });
        adjustBar1 = (Barra) rootView.findViewById(R.id.ajuste_f1);
        adjustBar1.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(1);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar1.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(1);
                else
                    ReadjustFragment.this.atras_ajustes(1);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(1);
            }
        });
        adjustBar2 = (Barra) rootView.findViewById(R.id.ajuste_f2);
        adjustBar2.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(2);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar2.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(2);
                else
                    ReadjustFragment.this.atras_ajustes(2);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(2);
            }
        });
        adjustBar3 = (Barra) rootView.findViewById(R.id.ajuste_f3);
        adjustBar3.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(3);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar3.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(3);
                else
                    ReadjustFragment.this.atras_ajustes(3);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(3);
            }
        });
        adjustBar4 = (Barra) rootView.findViewById(R.id.ajuste_f4);
        adjustBar4.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(4);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar4.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(4);
                else
                    ReadjustFragment.this.atras_ajustes(4);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(4);
            }
        });
        adjustBar5 = (Barra) rootView.findViewById(R.id.ajuste_f5);
        adjustBar5.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(5);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar5.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(5);
                else
                    ReadjustFragment.this.atras_ajustes(5);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(5);
            }
        });
        adjustBar6 = (Barra) rootView.findViewById(R.id.ajuste_f6);
        adjustBar6.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(6);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar6.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(6);
                else
                    ReadjustFragment.this.atras_ajustes(6);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(6);
            }
        });
        adjustBar7 = (Barra) rootView.findViewById(R.id.ajuste_f7);
        adjustBar7.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(7);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar7.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(7);
                else
                    ReadjustFragment.this.atras_ajustes(7);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(7);
            }
        });
        adjustBar8 = (Barra) rootView.findViewById(R.id.ajuste_f8);
        adjustBar8.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(8);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar8.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(8);
                else
                    ReadjustFragment.this.atras_ajustes(8);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(8);
            }
        });
        adjustBar9 = (Barra) rootView.findViewById(R.id.ajuste_f9);
        adjustBar9.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(9);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar9.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(9);
                else
                    ReadjustFragment.this.atras_ajustes(9);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(9);
            }
        });
        adjustBar10 = (Barra) rootView.findViewById(R.id.ajuste_f10);
        adjustBar10.setOnTouchListener(new SwipeTouchListener() {
            @Override
            public void onSwipeDown() {
                ReadjustFragment.this.adelante_ajustes(10);
            }

            @Override
            public void onTap(int x, int y) {
                if (adjustBar10.isUpperZone(y))
                    ReadjustFragment.this.adelante_ajustes(10);
                else
                    ReadjustFragment.this.atras_ajustes(10);
            }

            @Override
            public void onSwipeUp() {
                ReadjustFragment.this.atras_ajustes(10);
            }
        });
        valueText0 = (TextView) rootView.findViewById(R.id.txt_f0);
        valueText1 = (TextView) rootView.findViewById(R.id.txt_f1);
        valueText2 = (TextView) rootView.findViewById(R.id.txt_f2);
        valueText3 = (TextView) rootView.findViewById(R.id.txt_f3);
        valueText4 = (TextView) rootView.findViewById(R.id.txt_f4);
        valueText5 = (TextView) rootView.findViewById(R.id.txt_f5);
        valueText6 = (TextView) rootView.findViewById(R.id.txt_f6);
        valueText7 = (TextView) rootView.findViewById(R.id.txt_f7);
        valueText8 = (TextView) rootView.findViewById(R.id.txt_f8);
        valueText9 = (TextView) rootView.findViewById(R.id.txt_f9);
        valueText10 = (TextView) rootView.findViewById(R.id.txt_f10);

        prevButton = rootView.findViewById(R.id.readjust_btn_before);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPage();
            }
        });

        nextButton = rootView.findViewById(R.id.readjust_btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        // These arrays must be filled before the refresh call below, which indexes them for every
        // slot.
        adjustBars = new Barra[11];
        adjustBars[0]= adjustBar0;
        adjustBars[1]= adjustBar1;
        adjustBars[2]= adjustBar2;
        adjustBars[3]= adjustBar3;
        adjustBars[4]= adjustBar4;
        adjustBars[5]= adjustBar5;
        adjustBars[6]= adjustBar6;
        adjustBars[7]= adjustBar7;
        adjustBars[8]= adjustBar8;
        adjustBars[9]= adjustBar9;
        adjustBars[10]= adjustBar10;

        valueTexts = new TextView[11];
        valueTexts[0]= valueText0;
        valueTexts[1]= valueText1;
        valueTexts[2]= valueText2;
        valueTexts[3]= valueText3;
        valueTexts[4]= valueText4;
        valueTexts[5]= valueText5;
        valueTexts[6]= valueText6;
        valueTexts[7]= valueText7;
        valueTexts[8]= valueText8;
        valueTexts[9]= valueText9;
        valueTexts[10]= valueText10;

        pagina = 0;

        // refresh below sets both buttons again from the page count.
        if (pagina == 0) {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
        }

        refresh();
        return rootView;
    }

    /**
     * Label under a slot: empty for value 0, the value alone when span is 0 or less, otherwise a
     * range, e.g. value 100 and span 20 give "100 - 120"; slots past the list show "--".
     */
    private String formateaNombre(int nfiltro) {
        String name = "";

        if (nfiltro < canales.size()) {
            ChannelRow fila = (ChannelRow) canales.get(nfiltro);
            if (fila.value == 0) return "";
            if (fila.span <= 0) name += fila.value;
            else {
                name += fila.value;
                name += " - ";
                name += (fila.value + fila.span);
            }
        } else {
            name = "--";
        }

        return name;
    }

    // Obtiene el numero de paginas adicionales de 11 filtros
    private int numPaginas(){
        // Each extra page holds up to 11 more rows: 12 to 22 rows give 1, 23 to 33 give 2.
        // constructData reads only 32 entries, so in practice this returns at most 2.
        if (canales.size()>33)
            return 3;
        else if (canales.size()>22)
            return 2;
        else if (canales.size()>11)
            return 1;
        else
            return 0;
    }

    /**
     * Stays on page 0 when already there, and redraws either way.
     */
    private void prevPage() {
        numPaginas();
        if (pagina > 0) pagina--;
        refresh();
    }

    /**
     * Stops at the last page, numPaginas(); e.g. with 23 rows the pages run 0 to 2, and page 2
     * shows only row 22.
     */
    private void nextPage() {
        int paginas = numPaginas();
        if (pagina < paginas) pagina++;
        refresh();
    }

    /**
     * Set from the "variante" argument in onCreate and replaced on each onProgress call.
     */
    private int variant;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // variant is only set when getArguments() yields a bundle; otherwise it keeps its previous value.
        if (getArguments()!=null)
            variant= getArguments().getInt("variante");
    }

    @Override
    public void onPause() {
        super.onPause();
        onDone();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume by passing the activity's referenceCode through onProgress,
        // which stores it in variant before refreshing.
        onProgress(activity.referenceCode);
    }

    @Override
    public void onDone() {

    }

    /**
     * Each call replaces variant, then rebuilds and redraws the current page.
     */
    @Override
    public void onProgress(int val) {
        variant=val;
        refresh();
    }

    /**
     * Reuses the same list and clears it first, so no rows from a previous call remain.
     */
    private void constructData() {
        if (canales == null) canales= new ArrayList();
        canales.clear();

        // Scans the first 32 filters and the first 32 entries of gainsB, so both arrays need at
        // least that many entries.
        int nentradas=32;

        for (int i = 0; i < nentradas; i++) {
            // Filters with sortKey 0 get no row, so they take no slot and cannot be adjusted from
            // this screen.
            if (state.filters[i].sortKey == 0) continue;

            // kind comes from group, channel and span from flag (the bandwidth), value from
            // sortKey, reference from gainsB[i] at the same position and offset from variant.
            ChannelRow fila = new ChannelRow(i,state.filters[i].group,state.filters[i].flag,state.filters[i].sortKey,state.filters[i].flag, state.gainsB[i], state.filters[i].variant);
            canales.add(fila);
        }

        //  Pasamos a lista ordenada por canal
        Collections.sort(canales);
    }
}
