package com.elralor.asuite.avant6;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import widget.ConfigAdapter;
import widget.ConfigEntry;
import app.gesture.ModelConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SaveConfigDialog extends DialogFragment {
	
	private MainActivity activity;
	private AvantConfig database;
	private AlertDialog dialog;
	private int dialogWidth;
	private int dialogHeight;
	
	 /**
	  * -1 means no existing entry has the typed name.
	  */
	 int selectedIndex = -1; //Para saber que indice salvar la información en la lista.

	
	View dialogView;
	EditText nameField;
	EditText descriptionField;
	ListView configList;
	//Estructura que enlaza cada una de las entradas de la lista con el listview 
	ConfigAdapter adapter;
	ArrayList configs;
	//Almacena el nombre propio y localización del fichero de salvado de configuración
	FileStore repository;
	//Indica si se ha producido modificaciones en el fichero de salvado de configuraciones
	Boolean modified = false;

	private String fileName;

	
	private boolean saveConfig() {

		//Comprobación de si el nombre de la configuración esta vacío.
				String name = nameField.getText().toString();
				// An empty name stops here, before any lookup or write.
				if (name.isEmpty()) {
					Toast.makeText(this.getActivity().getApplicationContext(), R.string.mensaje_name_is_empty, Toast.LENGTH_SHORT).show();
					return false;
				}

				//Comprobación de si el nombre de la configuración ya existe.
				selectedIndex = -1;
				for(int i = 0; i < configs.size(); i++) {
					ConfigEntry entry = (ConfigEntry) configs.get(i);
					if(entry.name.equals(name)) {
						selectedIndex = i;
						break;
					}
				}


				// When the name already exists, the write happens only from the confirmation's OK
				// button. Returning false keeps the main dialog open, because its OK listener
				// dismisses only on true.
				if (selectedIndex != -1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this.getActivity());
					builder.setTitle(R.string.button_override);
					builder.setMessage(R.string.pregunta_edit);
					builder.setPositiveButton(R.string.button_ok,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// selectedIndex is read when the confirmation is pressed, not
									// when it was built. It holds the index found by the loop
									// above, unless another OK press ran the search again in the
									// meantime.
									updateConfig(selectedIndex);
									persistConfigs();
									//Informe a la activity que ha habido cambios en la configuración
									Intent data = new Intent();
									data.putExtra("filename", nameField.getText().toString());
									// Both the overwrite path and the new-entry path report
									// request code 2 with the "filename" extra. Keep the two
									// identical.
									activity.onActivityResult(2, Activity.RESULT_OK, data); 
									// The OK listener got false and left the main dialog open, so
									// this path closes it after overwriting.
									if (SaveConfigDialog.this.dialog.isShowing())
										SaveConfigDialog.this.dialog.dismiss();                               
								}
							});
					builder.setNegativeButton(R.string.button_cancel,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							});
					builder.create().show();

					return false;
				}
				
				// New names go through saveEntry. Existing names go through addEntry with their
				// index, in updateConfig.
				storeConfig();
				
				persistConfigs();
		
		//Informe a la activity que ha habido cambios en la configuración
		Intent data = new Intent();
		data.putExtra("filename", nameField.getText().toString());
		activity.onActivityResult(2, Activity.RESULT_OK, data);   
		
		return true;	
	}
	

	/**
	 * Guardar la configuración modificada en la estructura de datos
	 */
	private void storeConfig() {
		String name = nameField.getText().toString();
		String description = descriptionField.getText().toString();

		// Obtener la fecha actual
		Calendar c = Calendar.getInstance();
		// The date is stored as text in day, month, four-digit-year order, using the default
		// locale and time zone.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		String formattedDate = df.format(c.getTime());
		// The model is stored as the string form of activity.reference. The third field is always
		// passed as an empty string.
		String model = String.valueOf(activity.reference);
		//Guardar configuración
		repository.saveEntry(name, model, "", formattedDate, description, database);
	}
	
	/**
	 * Eliminar una configuración de la lista
	 */
	private void deleteConfig() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.button_eliminar);
		builder.setMessage(R.string.pregunta_eliminar);
		builder.setPositiveButton(R.string.button_ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The selection is read again when the user confirms, and nothing is
						// removed if it has been cleared. Afterwards the selection and both fields
						// are emptied, so a later OK cannot act on the removed entry's text.
						if (adapter.getSelectedPosition() >= 0) {
							configs.remove(adapter.getSelectedPosition());
							adapter.setSelectedPosition(-1);
							adapter.notifyDataSetChanged();

							// Limpiar campo de nombre y descripción
							nameField.setText("");
							descriptionField.setText("");
							//Indica que se ha modificado la configuración
							modified = true;
						}
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();

	}

	private void updateConfig(int i) {
		String name = nameField.getText().toString();
		String description = descriptionField.getText().toString();

		// Obtener la fecha actual
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		String formattedDate = df.format(c.getTime());
		String model = String.valueOf(activity.reference);

		// Guardar configuración
		repository.addEntry(i, name, model, "", formattedDate, description, database);
			
	}

	public static SaveConfigDialog newInstance() {
		return new SaveConfigDialog();
	}
	
	
	/**
	 * Salvar las configuraciones a fichero 
	 */
	private void persistConfigs() {
		String mFilePath; 

		 mFilePath = repository.getFilePath(this.activity, fileName);
		repository.writeFile(activity, mFilePath);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Dialog dialog = getDialog();
		if (dialog == null)
			return;
		
		// Only the width is forced. The window keeps its current height attribute.
		dialog.getWindow().setLayout(dialogWidth, dialog.getWindow().getAttributes().height);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dialog_save, null);
		
		activity = (MainActivity)this.getActivity();
		database = activity.getConfig();

		// Calcular dimensiones de la ventana
		Point size = activity.screenSize;
		// Width and height are 90% of the screen, with integer division. For example, a width of
		// 1085 gives 1085 - 108 = 977.
		dialogWidth = size.x - (size.x / 10);
		dialogHeight = size.y - (size.y / 10);
		
		
		fileName = ModelConfig.getConfigFileName(activity.reference);
		
		//Estructura de lista de configuraciones salvadas
		repository = new Avant6ConfigStore();
		//Obtener ruta del fichero existente con configuraciones
		String mFilePath = repository.getFilePath(activity, fileName);
				 
		//Recuperar listado de configuraciones
		 configs = repository. listFiles(activity, mFilePath);
		//Ordenar la lista
		repository.sortByName();
	
		//Información mostrada en la seleción de la configuración
		configList = (ListView) dialogView.findViewById(R.id.listView_configs);
		adapter = new ConfigAdapter(activity, configs);
		configList.setAdapter(adapter);
		configList.setTextFilterEnabled(true);
		configList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) { 
				view.setSelected(true);                   
				adapter.setSelectedPosition(position);             
				adapter.notifyDataSetChanged();

				// Copiar el nombre de la configuración seleccionada al campo editable                     
				String name = ((ConfigEntry) configs.get(position)).name;
				EditText editText = nameField;
				editText.setText(name);

				// Copiar la descripción de la configuración seleccionada al campo editable                     
				String description = ((ConfigEntry) configs.get(position)).description;                   
				editText = descriptionField;
				editText.setText(description);   
			}              
		});
 
		//Filtrado del nombre de la configuración
		nameField = (EditText)dialogView.findViewById(R.id.editText_name);  
		InputFilter filterName = new InputFilter() {
			   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				   for (int i = start; i < end; i++) {
					   if (!Character.isLetterOrDigit(source.charAt(i))) {
		                    return "";
		                }
				   }
				   return null;
			   }
			};
	    // Names are limited to 32 characters.
	    nameField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
	    
	    //Filtrado de la descripción de la configuración
	    descriptionField = (EditText)dialogView.findViewById(R.id.editText_description); 
	    InputFilter filterDescription = new InputFilter() {
		   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			   for (int i = start; i < end; i++) {
				   if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))) {
	                    return "";
	                }
			   }
			   return null;
		   }
		};
	    // Descriptions are limited to 64 characters.
	    descriptionField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(64)});
		
	    // Título del diálogo
	    TextView tvTitle = new TextView(this.getActivity().getApplicationContext());
		String title = this.getResources().getString(R.string.title_save_config);
		tvTitle.setText(title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		tvTitle.setPadding(5, 5, 5, 5);
		Drawable d = ContextCompat.getDrawable(this.getContext(), R.drawable.title_background);
		tvTitle.setBackground(d);
		builder.setCustomTitle(tvTitle);
	    
	    //Generación del diálogo
	    builder.setView(dialogView);
		// These null listeners are replaced in onShow. Listeners set on the Button views do not
		// close the dialog on their own, so OK can leave it open when saveConfig returns false.
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNeutralButton(R.string.button_eliminar, null);

		dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogStatus) {
				//Función del botón eliminar
				Button buttonDelete = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				buttonDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Delete does nothing without a selection. The entry named
						// config_default_name can never be deleted from here.
						if(adapter.getSelectedPosition() >= 0) {
							String defaultConfiguration = SaveConfigDialog.this.getResources().getString(R.string.config_default_name);
							if(!((ConfigEntry) configs.get(adapter.getSelectedPosition())).name.equals(defaultConfiguration)) {
								deleteConfig();
							}
						}
					}
				});

				//Función del botón Ok
				Button buttonAccept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				buttonAccept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (saveConfig())
							dialog.dismiss();
					}
				});

				//Función del botón cancelar
				Button buttonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only a deletion sets modified. A successful save has already called
						// persistConfigs on its own path.
						if(modified) {
						//Salvar las configuraciones a fichero
							persistConfigs();
						}
						dialog.dismiss();
					}
				});
			}
		});

		return dialog;
	}

	
}
