/*
 * Lets the user pick any of channels 5 to 12 and stores the choice in the shared DeviceConfig's
 * bands array. onCreateDialog copies the nonzero band bytes into selectedChannels, builds one
 * tappable cell per channel in two rows of four, and marks the cells already chosen. Taps only
 * toggle selectedChannels and the cell backgrounds. OK rewrites all eight bands, sets enableFlag,
 * and notifies the target fragment. Clear empties the working selection without closing the
 * dialog, and Cancel leaves settings untouched.
 */
package com.elralor.asuite.avant9;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelDialog extends androidx.fragment.app.DialogFragment {

    DeviceConfig settings;
    /**
     * Channel numbers from 5 to 12, boxed as Integer, that are currently marked. This is the
     * working copy that taps edit, and only OK copies it into settings.bands.
     */
    List selectedChannels = new ArrayList();
    private int dialogWidth;
    private int dialogHeight;
    private int cellWidth;
    private int cellHeight;
    /**
     * Scratch value shared by the loops and listeners below; each use assigns it before reading
     * it.
     */
    private int selectedChannel;
    /**
     * Only indices 0 to 7 are filled, each cell at its channel number minus 5.
     */
    TextView[] channelViews = new TextView[40];
    /**
     * onCreateDialog replaces this with the selection drawable before any cell is built, so marked
     * cells get that drawable.
     */
    int selectedColor = R.color.white;
    /**
     * Unmarks all eight cells and empties the working set; settings.bands keeps its old values
     * until OK is pressed, so Cancel after Clear changes nothing.
     */
    private void clearSelection() {
        selectedChannels.clear();

        for (int i = 0; i < 8; ++i) {
            channelViews[i].setEnabled(true);
            channelViews[i].setBackgroundColor(0);
        }
    }


    public static ChannelDialog newInstance() {
        ChannelDialog frag = new ChannelDialog();
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        if (getDialog() == null) {
            return;
        }
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_filter_width);
        // Width is eight filter-cell widths; the height stays whatever the window already has.
        getDialog().getWindow().setLayout((dialogWidth*8), getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        setStyle(androidx.fragment.app.DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);

        selectedColor = R.drawable.ch_selected_gray;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_vhf, null);

        MainActivity activity = (MainActivity) getActivity();
        settings = activity.getDeviceConfig();

        dialogWidth = activity.screenSize.x;
        dialogWidth = dialogWidth - (dialogWidth /10);

        dialogHeight = activity.screenSize.y;
        dialogHeight = dialogHeight - (dialogHeight /10);
        cellWidth = dialogWidth / 10;
        cellHeight = dialogHeight / 6;

        // Rebuilds the working set from settings, where a nonzero band byte is a stored channel
        // number and zero is an empty slot. For example, bands {5, 0, 7, 0, 0, 0, 0, 0} gives [5,
        // 7].
        selectedChannels.clear();
        for (int i = 0; i < 8; ++i) {
            selectedChannel = settings.bands[i];
            if (selectedChannel != 0) {
                selectedChannels.add(selectedChannel);
            }
        }

        TextView titulo = new TextView(getActivity().getApplicationContext());
        titulo.setText(getString(R.string.title_vhf_dialog));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        titulo.setTextColor(Color.WHITE);
        titulo.setGravity(Gravity.CENTER_HORIZONTAL);
        titulo.setPadding(5,5,5,5);
        titulo.setBackgroundResource(R.drawable.title_background);

        // Crear columnas. Cuatro por filas.
        final View.OnClickListener channelClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the channel number, so its cell sits at tag - 5; tapping channel 7
                // toggles channelViews[2].
                selectedChannel = (Integer) v.getTag();

                if (selectedChannels.contains(selectedChannel)) {
                    channelViews[selectedChannel-5].setBackgroundColor(0);
                    // Removes by position through indexOf because remove with an int on a raw List
                    // is taken as an index: remove(7) would drop the eighth element, not channel
                    // 7.
                    selectedChannels.remove(selectedChannels.indexOf(selectedChannel));
                } else {
                    channelViews[selectedChannel-5].setBackgroundResource(selectedColor);
                    selectedChannels.add(selectedChannel);
                }
            }
        };
        int sep1x1 = getResources().getDimensionPixelSize(R.dimen.dialog_filter_width);
        int sep1y1 = getResources().getDimensionPixelSize(R.dimen.dialog_filter_height);

        int sepX;
        LinearLayout[] rowLayouts = new LinearLayout[2];

        rowLayouts[0] = dialogView.findViewById(R.id.layout_vhf_fila0);
        rowLayouts[1] = dialogView.findViewById(R.id.layout_vhf_fila1);

        int filaIdx = 0;
        // Each cell is preceded by a square spacer of half a cell width, with weight 1 against the
        // cell's weight 2. The fourth cell of a row also gets a trailing spacer, so a row holds
        // five spacers and four cells.
        for (Integer i = 0; i < 8 ; i++) { // 8 total channels

            selectedChannel = i + 5;
            channelViews[i] = new TextView(dialogView.getContext());
            channelViews[i].setText(String.valueOf(selectedChannel));
            channelViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            channelViews[i].setTag(selectedChannel);
            channelViews[i].setOnClickListener(channelClicked);
            channelViews[i].setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            channelViews[i].setTextColor(Color.BLACK);
            sepX = sep1x1/2;
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(sep1x1, sep1y1, 2.0f);
            param.gravity = Gravity.CENTER;

            channelViews[i].setLayoutParams(param);

            if (selectedChannels.contains(selectedChannel)) {
                channelViews[i].setBackgroundResource(selectedColor);
            }

            // Separador cuadrado: mismo ancho y alto
            Space separator = new Space(dialogView.getContext());
            LinearLayout.LayoutParams sep = new LinearLayout.LayoutParams(sepX, sepX,1.0f);
            separator.setLayoutParams(sep);
            rowLayouts[filaIdx].addView(separator);
            rowLayouts[filaIdx].addView(channelViews[i]);

            // This closes a row after i = 3 and after i = 7. filaIdx reaches 2 only after the last
            // cell, when no more views are added.
            if ((i+1)%4 == 0) {
                separator = new Space(dialogView.getContext());
                sep = new LinearLayout.LayoutParams(sepX, sepX,1.0f);
                separator.setLayoutParams(sep);
                rowLayouts[filaIdx].addView(separator);
                filaIdx++;
            }

        }

        builder.setView(dialogView);
        builder.setCustomTitle(titulo);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                int numselect = selectedChannels.size();
                int contador = 0;

                // enableFlag mirrors whether at least one channel is chosen.
                if (numselect > 0) {
                    settings.enableFlag = 1;
                }
                else{
                    settings.enableFlag = 0;
                }

                //Init a 0
                for (contador = 0; contador < 8; ++contador){
                    // All eight slots are zeroed first so that channels deselected since opening
                    // do not survive.
                    settings.bands[contador] = 0;
                }

                // Aplicar changes al settings del main
                for (contador = 0; contador < selectedChannels.size(); ++contador){
                    // Channel c is written to bands[c - 5], so the stored layout depends on the
                    // channel, not on tap order. For example, selection [12, 5] yields bands[0] =
                    // 5 and bands[7] = 12.
                    selectedChannel = (Integer)selectedChannels.get(contador);
                    //Almacenar canal en banda p- offset 5
                    settings.bands[selectedChannel-5] = (byte)selectedChannel;
                }

                //Notificamos el cambio de canales
                Intent i = new Intent();
                // Request code 6 with an empty intent carries no data, because the new channels
                // are already in settings. This needs a target fragment to have been set on this
                // dialog.
                getTargetFragment().onActivityResult(6, Activity.RESULT_OK, i);

            }
        });
        // Does nothing, so the default dismiss drops the taps: only OK writes to settings.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The null listener here, with the button's own listener set in onShow, keeps a Clear
        // click from closing the dialog.
        builder.setNeutralButton(R.string.button_borra_ch, null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        clearSelection();
                    }
                });
            }
        });

        return alertDialog;
    }

}
