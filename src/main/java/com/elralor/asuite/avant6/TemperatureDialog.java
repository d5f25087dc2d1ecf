/*
 * Shows a dialog with the current and maximum temperature taken from the activity's device
 * controller, and refreshes both labels once a second. onCreateDialog builds the view and starts a
 * background thread whose loop posts updateTemperatures to the UI thread. The stopped flag is the
 * only state the two threads share: onStop sets it to end the loop, and onStart starts a fresh
 * thread only when it finds the flag set. The reset button asks the device to clear its stored
 * maximum.
 */
package com.elralor.asuite.avant6;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

import widget.DeviceException;

public class TemperatureDialog extends DialogFragment implements Runnable {

	
	private MainActivity activity;
	private UsbDeviceController sensor;
	private TextView currentTempView;
	private TextView maxTempView;
	private Thread updaterThread;
	/**
	 * Null until onCreateDialog assigns it, so isStopped and markStopped must not run before that
	 * method.
	 */
	private Boolean stopped;
	
	private void resetMaxTemp() {
		try {
			if (!sensor.isConnected()) {
				return;
			}
			// When status flag 4 is set, the reset is refused and a locked message is shown
			// without touching the device.
			if(sensor.isStatusFlag4()) {
				Toast.makeText(this.getActivity().getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
				return;
			}
			// After the reset call, the maximum label shows dashes until the next refresh redraws
			// it from statusByte8.
			sensor.reset((byte) 0);
			maxTempView.setText("-- °C");
		} catch(DeviceException e) {
			Toast.makeText(this.getActivity().getApplicationContext(), getString(R.string.mensaje_comunication_error), Toast.LENGTH_SHORT).show();
		}
	}
	private Boolean isStopped() {
		synchronized(stopped) {
			return stopped;
		}
	}

	public static TemperatureDialog newInstance() {
		return new TemperatureDialog();
	}
	
	private void markStopped() {
		synchronized(stopped) {
			stopped = true;
		}
	}
	
	/**
	 * Actualizar los valores de temperaturas leídos.
	 */
	private void updateTemperatures() {
		// Only displays the controller's fields and reads nothing from the device.
		currentTempView.setText((int)sensor.statusByte7 + " °C");
		maxTempView.setText((int)sensor.statusByte8 + " °C");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getDialog();
		// Right after onCreateDialog the flag is false, so a thread is started here only when the
		// dialog comes back after onStop.
		if (isStopped()) {
			stopped = false;
			updaterThread = new Thread(this);
			updaterThread.start();
		}
	}
	
	@Override
	public void onStop() {
		markStopped();
		super.onStop();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_temp, null);
		
		activity = (MainActivity)this.getActivity();
		sensor = activity.device;

		// Etiqueta a actualizar con lectura de la temperatura
		currentTempView = (TextView)dialogView.findViewById(R.id.temperature_act);
		currentTempView.setText((int)sensor.statusByte7 + " °C");
		
		// Etiqueta a actualizar con la temperatura máxima
		maxTempView = (TextView)dialogView.findViewById(R.id.temperature_max);
		maxTempView.setText((int)sensor.statusByte8 + " °C");
		
		// Botón de reset de temperatura máxima

		Button resetButton = (Button)dialogView.findViewById(R.id.btn_temp_reset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetMaxTemp();
			}
		});
		
		// Título
		TextView tvTitle = new TextView(this.getActivity().getApplicationContext());
		String title = this.getString(R.string.text_temperature);
		tvTitle.setText(title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		tvTitle.setPadding(5, 5, 5, 5);
		tvTitle.setBackgroundResource(R.drawable.title_background);
		
		builder.setView(dialogView);
		builder.setCustomTitle(tvTitle);

		AlertDialog dialog = builder.create();
		stopped = false;
		updaterThread = new Thread(this);
		updaterThread.start();

		return dialog;
	}
	
	/**
	 * Obtener lecturas de temperatura con información de estado
	 */
	@Override
	public void run() {
		// Any exception, such as the fragment no longer having an activity, ends the loop without
		// a message.
		try {
			// The thread check makes an older thread quit once onStart has replaced updaterThread
			// with a new one.
			while (!this.isStopped() && Thread.currentThread() == updaterThread) {
				this.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						updateTemperatures();
					}
				});
				
				// The one-second sleep sets the refresh rate, and an interrupt only cuts one wait
				// short.
				try { Thread.sleep(1000); } catch (InterruptedException e) { }
			}
		} catch (Exception e) { }
	}	
}
