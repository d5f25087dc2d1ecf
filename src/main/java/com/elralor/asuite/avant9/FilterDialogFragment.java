/*
 * Shows a dialog where the user picks a contiguous range of channels 21 to 60 for one of ten
 * filter slots in the activity's shared DeviceConfig. onCreateDialog collects the channels that
 * other slots already hold and builds 40 clickable cells in four rows of ten, with those channels
 * disabled. It then highlights the slot's saved range. Clicks grow or shrink the range held in
 * rangeStart/rangeEnd. OK writes the range into the slot and notifies the target fragment, and the
 * neutral button clears the selection without closing.
 */
package com.elralor.asuite.avant9;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be created through newInstance, since onCreateDialog reads the "filter" and "entrada"
 * arguments, and the host activity must be a MainActivity.
 */
public class FilterDialogFragment extends DialogFragment {
	DeviceConfig channelFilters;

	/**
	 * Index into channelFilters.slots, 0 to 9; the title shows it plus one.
	 */
	private int filterSlot; 
	
	/**
	 * Reused as a counter while collecting taken channels and as the last clicked channel in the
	 * cell listener.
	 */
	private int clickedChannel;
	
	private int entryType=1;
	
	// Canal inicial de la selección realizada.
	private int rangeStart = 0;
	
	// Canal final de la selección realizada.
	private int rangeEnd = 0;

	private int dialogWidth, dialogHeight;
	private int cellWidth, cellHeight;
	
	/**
	 * Pixel value of 72dp at the display's density, e.g. 144 px at density 2.
	 */
	private int minRowHeight;
	
	/**
	 * Channels held by the other nine slots; cells for them are disabled and stop range growth.
	 */
	List<Integer>takenChannels=new ArrayList<Integer>();
	
	/**
	 * Cell i shows channel i+21, so channel c lives at cells[c-21].
	 */
	TextView[] cells=new TextView[40];
	
	// Recurso de color empregado en el color de selección dependiendo de la entrada.
	int selectedColor=R.color.white;
	
	// Refresca las celdas seleccionables o no.
	private void refreshCells() {
		// Zero in rangeStart means no selection; the neutral button only resets the view, and the
		// config changes only if OK is then pressed.
		rangeStart = 0;
		rangeEnd = 0;
		
		for (int i = 0; i < 40; i++) {
			if (takenChannels.contains(i+21)) {
				cells[i].setEnabled(false);
				cells[i].setBackgroundResource(R.drawable.ch_not_selectable);
			}
			else {
				cells[i].setEnabled(true);
				cells[i].setBackgroundColor(Color.TRANSPARENT);
			}
		}		
	}

	// Resalta el rango de celdas que se haya guardado con anterioridad.
	private void highlightSelectedRange() {
		// An upper of 0 means a single-channel range, so the loop then marks only rangeStart.
		if (channelFilters.slots[filterSlot].lower != 0) {
			rangeStart = channelFilters.slots[filterSlot].lower;
			rangeEnd =  channelFilters.slots[filterSlot].upper != 0 ? channelFilters.slots[filterSlot].upper : rangeStart;
		
			for (int i = rangeStart; i <= rangeEnd; i++) {
				cells[i-21].setBackgroundResource(selectedColor);
			}
		}
	}
	
	/**
	 * filter is the slot index; entrada picks the highlight drawable (1 orange, 2 blue, 3 green,
	 * any other keeps the white colour).
	 */
	public static FilterDialogFragment newInstance(int filter, int entrada) {
		FilterDialogFragment f=new FilterDialogFragment();
		
        Bundle args=new Bundle();
        args.putInt("filter", filter);
        args.putInt("entrada", entrada);
        f.setArguments(args);
		
		return(f);
	}

	@Override
    public void onStart()
    {
		super.onStart();
		
		// getDialog() is null when the fragment is not shown as a dialog, so there is no window to
		// size.
		if (getDialog() == null)
			return;

		int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_filter_width);
		int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_filter_height);

		// Width is ten times the per-cell dimension, one full row of cells; the height stays as
		// the window already has it.
		getDialog().getWindow().setLayout(dialogWidth * 10, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);

		filterSlot = getArguments().getInt("filter");
		entryType=getArguments().getInt("entrada");
		switch(entryType) {
		case 1:
			selectedColor=R.drawable.ch_selected_orange;
			break;
		case 2:
			selectedColor=R.drawable.ch_selected_blue;
			break;
		case 3:
			selectedColor=R.drawable.ch_selected_green;
			break;
		}
		
		AlertDialog.Builder filterBuilder = new AlertDialog.Builder(getActivity());
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_filter, null);

		MainActivity mainActivity = (MainActivity) getActivity();
		channelFilters = mainActivity.getDeviceConfig();

		// Screen size less one tenth, e.g. 1080 px wide gives 972 and a cellWidth of 97.
		dialogWidth = mainActivity.screenSize.x;
		dialogWidth -= dialogWidth / 10;
		dialogHeight = mainActivity.screenSize.y;
		dialogHeight -= dialogHeight / 10;
		cellWidth = dialogWidth / 10;
		cellHeight = cellWidth;

		takenChannels.clear();

		// Los canales ocupados por los demás filtros no son seleccionables.
		for (int i = 0; i < 10; i++) {
			// For each other slot with a range, every channel from lower to upper inclusive is
			// added, e.g. 30-32 adds 30, 31, 32.
			if (i != filterSlot && channelFilters.slots[i].lower != 0) {
				clickedChannel = channelFilters.slots[i].lower;
				takenChannels.add((int) clickedChannel);

				if (channelFilters.slots[i].upper != 0) {
					while (clickedChannel != channelFilters.slots[i].upper) {
						takenChannels.add(++clickedChannel);
					}
				}
			}
		}

		TextView tv = new TextView(getActivity().getApplicationContext());
		tv.setText(getString(R.string.title_filter_dialog) + " " + (filterSlot + 1));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setPadding(5, 5, 5, 5);
		tv.setBackgroundResource(R.drawable.title_background);

		View.OnClickListener ocl = new View.OnClickListener()
        {
        	// evento de click sobre una celda.
            @Override
            public void onClick(View v)
            {
				// Clicks inside the range that are not an endpoint match none of the branches and
				// change nothing.
				clickedChannel = (Integer) v.getTag();
				
				// Primer click, nuevo rango.
				if (rangeStart == 0) {
					cells[clickedChannel-21].setBackgroundResource(selectedColor);
					rangeStart=clickedChannel;
					rangeEnd=clickedChannel;
				}
				// Ya hay un rango seleccionado.
				else {
					// Desmarcar celda por ser igual a rangeStart y rangeEnd -> borrar rango.
					if (rangeEnd==rangeStart && clickedChannel==rangeStart) {
						cells[clickedChannel-21].setBackgroundColor(Color.TRANSPARENT);
						rangeStart=0;
						rangeEnd=0;
					}
					// Desmarcar celda por ser igual a rangeStart -> en inicio del rango
					else if (clickedChannel==rangeStart) {
						cells[clickedChannel-21].setBackgroundColor(Color.TRANSPARENT);
                        // Range 30-33 with a click on 30 becomes 31-33.
                        rangeStart=clickedChannel+1;
					}
					// Desmarcar celda por ser igual a rangeEnd -> en fin del rango
                    else if (clickedChannel==rangeEnd) {
                        cells[clickedChannel-21].setBackgroundColor(Color.TRANSPARENT);
                        rangeEnd=clickedChannel-1;
                    }
                    // Se añaden celdas al rango a la derecha
                    else if (clickedChannel>rangeEnd && clickedChannel<(rangeStart+7))  {
                        int lastRightCell=rangeEnd;
                        int nextCell=rangeEnd+1;

                        while (nextCell<=clickedChannel && !takenChannels.contains(Integer.valueOf(nextCell))) {
                            lastRightCell++;
							// Se marca la celda.
                            cells[nextCell-21].setBackgroundResource(selectedColor);

							// Pasar a la siguiente celda.
                            nextCell++;
                        }
                        rangeEnd=lastRightCell;
                    }
					// Se añaden celdas al rango a la izquierda
                    else if (clickedChannel<rangeStart && clickedChannel>(rangeEnd-7)){
                        int lastLeftCell=rangeStart;
                        int nextCell=rangeStart-1;

                        while (nextCell>=clickedChannel && !takenChannels.contains(Integer.valueOf(nextCell))) {
                            lastLeftCell--;
                            // Se marca la celda.
                            cells[nextCell-21].setBackgroundResource(selectedColor);

                            // Pasar a la siguiente celda.
                            nextCell--;
                        }
                        rangeStart=lastLeftCell;
                    }
				}
            }
        };

		LinearLayout linearRow1 = (LinearLayout) dialogView.findViewById(R.id.layout_fila0);
		LinearLayout linearRow2 = (LinearLayout) dialogView.findViewById(R.id.layout_fila1);
		LinearLayout linearRow3 = (LinearLayout) dialogView.findViewById(R.id.layout_fila2);
		LinearLayout linearRow4 = (LinearLayout) dialogView.findViewById(R.id.layout_fila3);

		LinearLayout[] rows = {linearRow1, linearRow2, linearRow3, linearRow4};

		DisplayMetrics metrics = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		minRowHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72.0f, metrics));

		// Cells are sized from the dimension resources, not from the screen-based field values
		// computed above.
		int cellWidth = getResources().getDimensionPixelSize(R.dimen.dialog_filter_width);
		int cellHeight = getResources().getDimensionPixelSize(R.dimen.dialog_filter_height);

		int channel = 21;
		int rowno = 0;
		int i = 0;

		// Builds cells in channel order so cells[i] and the listener's clickedChannel-21 index
		// agree.
		while (channel <= 60) {
			cells[i] = new TextView(dialogView.getContext());
            cells[i].setText(String.valueOf(channel));
            cells[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            cells[i].setTag(channel);
            cells[i].setOnClickListener(ocl);
			cells[i].setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, cellHeight, 1);
			params.gravity = Gravity.CENTER;
			cells[i].setLayoutParams(params);

			if (takenChannels.contains(channel)) {
				cells[i].setEnabled(false);
				cells[i].setBackgroundResource(R.drawable.ch_not_selectable);
			}

			rows[rowno].addView(cells[i]);
        	
            channel++;
            i++;
            
            // Diez celdas por fila.
            if (channel%10==1) {
				rowno++;
            }
		}

		// Runs after all 40 cells exist because it indexes into cells.
		highlightSelectedRange();

		filterBuilder.setView(dialogView);
        filterBuilder.setCustomTitle(tv);
        
        filterBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		int filterSlot=getArguments().getInt("filter");
        		// Stored as bytes; channels up to 60 fit. After a clear both values become 0,
        		// which marks the slot as empty.
        		channelFilters.slots[filterSlot].lower = (byte) rangeStart;
        		if (rangeEnd != 0) {
        			channelFilters.slots[filterSlot].upper = (byte) rangeEnd;
        		}
        		else {
        			channelFilters.slots[filterSlot].upper = (byte) rangeStart;
        		}
        		
        		Intent i = new Intent();
				i.putExtra("filter", filterSlot);
        		// Calls the target fragment directly with the slot index, so a target fragment
        		// must be set before showing.
        		getTargetFragment().onActivityResult(0, Activity.RESULT_OK, i);
            }
        });
        filterBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
            }
        });
        // No builder listener here, since one set through the builder would close the dialog.
        filterBuilder.setNeutralButton(R.string.button_borra_ch, null);
        
        final AlertDialog filterDialog=filterBuilder.create();
        filterDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        	@Override
            public void onShow(DialogInterface arg) {
                Button b = filterDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                // Replacing the button's own click listener keeps the dialog open while the cells
                // are reset; it is set in onShow because the button exists only once the dialog is
                // shown.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
						refreshCells();
                    }
                });
            }
        });
        
        return(filterDialog);
    }
}
