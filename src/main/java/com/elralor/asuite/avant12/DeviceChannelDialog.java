/*
 * Lists the saved configurations for the active device model and lets the user load one into the
 * current DeviceConfig or delete entries. onCreateDialog builds an AvantConfigList store for
 * activity.referenceId, lists its files, passes a default entry to the store, sorts it by name and
 * binds a ConfigAdapter to the list view. Button listeners are attached in onShow, so clicks run
 * custom code without the AlertDialog closing on its own. Deletions only change the in-memory list
 * and set changed. When the dialog closes through Cancel or after a load, changed triggers
 * removeDefaultConfig and persistConfigs, and a load reports result code 4 with the chosen file
 * name to MainActivity.
 */
package com.elralor.asuite.avant12;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import app.dialog.AdjustUtils;
import widget.ConfigAdapter;
import widget.ConfigEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Diálogo para cargar o eliminar las configuraciones guardadas.
 */
public class DeviceChannelDialog extends DialogFragment {
    
    /**
     * Kept as a field so finishWithResult and the Cancel handler can dismiss it by hand, because
     * the buttons' own listeners are replaced in onShow.
     */
    AlertDialog dialog;
    ConfigAdapter adapter;
    /**
     * Set only by a confirmed deletion; persistConfigs runs on Cancel or after a load only when
     * this is true.
     */
    Boolean changed = false;
    private String configKey = "";
    /**
     * Raw list of ConfigEntry from store.listFiles. Adapter positions index straight into it, so
     * each removal is followed by notifyDataSetChanged.
     */
    ArrayList configs;
    ListView configList;
    AbstractConfigStore store;
    /**
     * Set by applyConfig once the loaded config passes isValid; it is sent back as "filename" and
     * stays empty until then.
     */
    String selectedFile = "";
    
    MainActivity activity;
    private DeviceConfig tuner;
    View dialogView;
    
    /**
     * The width is 90% of activity.screenSize.x; for example 1080 px gives 1080 - 1080/10 = 972.
     * onStart applies it.
     */
    private int dialogWidth;
    private int dialogHeight;
    
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

      	setStyle(2, android.R.style.Theme_Dialog);	
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	
    	dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_open, null);
    	
    	activity = (MainActivity)getActivity();
    	tuner = activity.getCurrentConfig();
    	
    	Point dlgSize = activity.screenSize;
        dialogWidth = dlgSize.x - (dlgSize.x/10);
        dialogHeight= dlgSize.y - (dlgSize.y/10);
    	
        // The path is built from a key derived from referenceId, so which files are listed depends
        // on the device model.
        configKey = AdjustUtils.getConfigKey(activity.referenceId);
        String basePath;


        store = new AvantConfigList(activity.referenceId);
        basePath = store.buildPath(activity, configKey);
        configs = store.listFiles(activity, basePath);
        
        // Runs between listFiles and sortByName. Entries carrying the default name are protected
        // from the delete button, and removeDefaultConfig strips them before persisting.
        saveDefaultConfig();
        
        store.sortByName();
    	
        /**
         * Events Management
         * List view mode
         */
        {
            configList = (ListView) dialogView.findViewById(R.id.listView_configs);
            adapter = new ConfigAdapter(activity, configs);
            configList.setAdapter(adapter);
            configList.setTextFilterEnabled(true);
            configList.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView parent, View view, int position, long id) {
                            // Selection is tracked in the adapter; the button handlers read
                            // adapter.getSelectedPosition(), where -1 means no row is picked.
                            view.setSelected(true);
                            adapter.setSelectedPosition(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
            );
        }
    	
    	
        TextView title = new TextView(getActivity().getApplicationContext());
        title.setText(getResources().getString(R.string.title_load_config));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(5, 5, 5, 5);
        title.setBackgroundResource(R.drawable.title_background);
        
        builder.setCustomTitle(title);
        
        builder.setView(dialogView);        
        
        
        // The listeners are null here and are attached in onShow instead, so a click does not
        // dismiss automatically; OK with no row selected shows a toast and keeps the dialog open.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_eliminar, null);
        
        dialog = builder.create();
        
        
        
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog2) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Called each time when Button(BUTTON_NEUTRAL) is clicked

                        if (adapter.getSelectedPosition() >= 0) {
                        	String configNameDefault =getResources().getString(R.string.config_default_name);

                            if(((ConfigEntry)(configs.get(adapter.getSelectedPosition()))).name.equals(configNameDefault)) 
                            	return;
                            else
                            	deleteSelectedConfig();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Called each time when Button(BUTTON_POSITIVE) is clicked
                        loadSelectedConfig();
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                	@Override
                    public void onClick(View view) {
                		// Confirmed deletes only touch the list, so Cancel still writes them back
                		// before dismissing.
                		if (changed)
                        {
                			removeDefaultConfig();
                			
                			persistConfigs();
                        }
                		
                        dialog.dismiss();
                    }
                });
            }
        });
        
        return dialog;
    }
    
    @Override
    public void onStart() {
		super.onStart();
	    if (getDialog() == null) return;
	
	    // Only the width computed in onCreateDialog is forced; the height stays as the window has
	    // it.
	    getDialog().getWindow().setLayout(dialogWidth, getDialog().getWindow().getAttributes().height);
    }
    
    
    private void loadSelectedConfig ()
    {
        // Both parts start checked, and the multi-choice callback updates this final array in
        // place, which a pair of locals could not do from the inner class.
        final boolean checked[] = {true, true};
        if ( adapter.getSelectedPosition() == -1 ) {
        	Toast.makeText(getActivity().getApplicationContext(), R.string.mensaje_not_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Models without SAT support skip the choice and load with chmap true and antconf false.
        if(AdjustUtils.supportsSat(activity.referenceId))
        {
        	final String filename = ( (ConfigEntry)(configs.get(adapter.getSelectedPosition())) ).name;
            String[] items = new String[]{"VHF + UHF + FM", "SAT"};
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            
            builder.setTitle(getString(R.string.title_load_config));
            builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
            });
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // checked[0] ("VHF + UHF + FM") becomes chmap and checked[1] ("SAT") becomes
                    // antconf; finishWithResult follows whatever flag applyConfig returns.
                    boolean result = applyConfig (adapter.getSelectedPosition(), checked[0], checked[1]);
                    finishWithResult();
                }
            });
            builder.setNegativeButton( R.string.button_cancel, null);
            builder.create();
            builder.show();
        }
        else
        {
        	applyConfig (adapter.getSelectedPosition(), true, false);
            finishWithResult();
        }
    }
    
    private void saveDefaultConfig()
    {
    	// The default entry uses the localized default name and description, today's date
    	// formatted as dd/MM/yyyy, zone "_default_zone", the model as the decimal referenceId, and
    	// a new DeviceConfig for that model.
    	String nombre =getResources().getString(R.string.config_default_name);
    	String descripcion = getResources().getString(R.string.config_default_description);
    	
    	 Calendar calendar = Calendar.getInstance();
    	 SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		 String fecha = df.format(calendar.getTime());
		 
		 String zone ="_default_zone";
		 
		 String modelo = String.valueOf(activity.referenceId);
         
         store.store(nombre,modelo,zone, fecha , descripcion, new DeviceConfig(activity.referenceId) );
        
    }
    
    private void deleteSelectedConfig()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    
    	builder.setTitle(R.string.button_eliminar);
		builder.setMessage(R.string.pregunta_eliminar);
				
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						// The position is checked again when the confirmation is answered. After
						// the removal the selection resets to -1, so OK and delete do nothing
						// until a row is picked again.
						if (adapter.getSelectedPosition() >= 0) {
				                configs.remove(adapter.getSelectedPosition());
				                adapter.setSelectedPosition(-1);
				                adapter.notifyDataSetChanged();
				                changed = true;
				            }
					}
				});
		
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
							
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    private boolean applyConfig (int index, boolean chmap, boolean antconf)
    {
        boolean result = false;
        // The index is the adapter position, so the store's order must line up with the order of
        // configs.
        DeviceConfig b = store.load(index);
        if ( b != null ) {
            // A config that fails isValid for the current model is not copied: the user sees an
            // error dialog and the method returns false.
            if ( !b.isValid (activity.referenceId) ) {
                AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());
                builder.setTitle(R.string.dlg_wrong_configuration_title).setMessage(R.string.dlg_wrong_configuration_msg).setPositiveButton(R.string.button_ok, null);
                AlertDialog alert = builder.create();
                alert.show();
            }
            else {
                try {
                    selectedFile = ((ConfigEntry)(configs.get(index))).name;
                    // The single antconf flag is passed as both trailing arguments, so the SAT
                    // choice governs both of them together.
                    tuner.copyFields(b,chmap, antconf, antconf);
                    tuner.count = 6;
                    
                    
                    // Exceeding the model's channel limit only warns: the copy has already
                    // happened and result still becomes true.
                    if (store.sizeOf(index) > AdjustUtils.maxChannels(activity.referenceId)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.dlg_channels_max_channels_title).setMessage(R.string.avant6_dlg_channels_max_channels_message).setPositiveButton(R.string.button_ok, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                   
                    result = true;                  
                }catch (Exception e) {

                }
            }
        }
        return result;
    }
    
    public static DeviceChannelDialog newInstance() {
    	DeviceChannelDialog f = new DeviceChannelDialog();
        return f;
    }
    
    /**
     * Removes only the first entry whose name matches the default name, and breaks right after the
     * removal so the list is not iterated again once it has changed.
     */
    private void removeDefaultConfig()
    {
    	/*Borramos de la lista*/
    	for (ConfigEntry act : (ArrayList<ConfigEntry>) configs) {
			
    		if(act.name.equals(getResources().getString(R.string.config_default_name) )) 
			{	
    			configs.remove(act);
    			
    			break;
			}
       }
    }
    
    /**
     * Writes back any deletions first, then hands result code 4 and the filename directly to
     * MainActivity.onActivityResult, not through a target fragment, and finally dismisses the
     * dialog.
     */
    private void finishWithResult()
    {
    	
    	if(changed)
    	{
    		removeDefaultConfig();
            persistConfigs();
    	}
    	
        Intent returnData = new Intent();
        returnData.putExtra("filename", selectedFile);

        activity.onActivityResult(4, Activity.RESULT_OK, returnData);

        dialog.dismiss();
    }
    
    private void persistConfigs()
	{
    	 // The path is rebuilt from configKey the same way onCreateDialog built it, so the write
    	 // goes to the location the list was read from.
    	 String basePath = store.buildPath(activity, configKey);
         
         store.writeFile(activity, basePath);
	}
 
}
