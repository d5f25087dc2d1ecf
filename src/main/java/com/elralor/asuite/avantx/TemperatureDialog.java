/*
 * Dialog that shows the current and maximum temperature reported by the USB connection and lets
 * the user reset the maximum. onCreateDialog fills both values once and starts a background thread
 * that posts a refresh to the UI thread about once a second. The field named running works
 * inverted: false keeps the thread looping and true stops it. onStop sets it to true, and onStart
 * starts a fresh thread only when it is true, so the thread started in onCreateDialog is not
 * duplicated.
 */
package com.elralor.asuite.avantx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elralor.asuite.R;

import app.config.CommandException;

public class TemperatureDialog extends androidx.fragment.app.DialogFragment implements Runnable {
    private UsbDeviceController sensor;
    private TextView tempTextView;
    private TextView maxTempTextView;
    private Boolean running;
    private final Object runningLock = new Object();
    /**
     * Only the thread stored here keeps looping; replacing it makes any older thread leave its
     * loop at the next check.
     */
    private volatile Thread updateThread;
    private MainActivity activity;

    /**
     * Does nothing when the connection is down, and shows a locked message while the unit is
     * adjusting. Otherwise it sends resetUnit with 0 and shows a placeholder; a CommandException
     * leaves the display unchanged.
     */
    private void resetMaxTemp() {
        try {
            // Check if sensor connection is OK
            if (!sensor.isConnected()) {
                return;
            }
            if (sensor.isAdjusting()) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
                return;
            }
            sensor.resetUnit((byte)0);
            maxTempTextView.setText("-- °C");
        } catch (CommandException e) {
        }
    }

    /**
     * Reads the flag under runningLock so the update thread sees writes made on the UI thread.
     */
    private Boolean isRunning() {
        Boolean result;
        synchronized(this.runningLock) {
            result = this.running;
        }
        return result;
    }

    public static TemperatureDialog newInstance() {
        return new TemperatureDialog();
    }

    private void stopUpdates() {
        synchronized(this.runningLock) {
            this.running = true;
        }
    }

    private void updateTemperatures() {
        // Must run on the UI thread since it sets view text; run posts it there.
        this.tempTextView.setText((int) sensor.statusChannel + " °C");
        this.maxTempTextView.setText((int) sensor.statusLimit + " °C");
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog();
        synchronized(this.runningLock) {
            // TRUE means a previous onStop ended the updates; the first start after onCreateDialog
            // finds false and keeps the thread already running.
            if (Boolean.TRUE.equals(this.running)) {
                this.running = false;
                this.updateThread = new Thread(this);
                this.updateThread.start();
            }
        }
    }

    @Override
    public void onStop() {
        this.stopUpdates();
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_temp, null);

        // Set up essential global variables
        this.activity = (MainActivity) getActivity();
        this.sensor = this.activity.connection;
        this.tempTextView = (TextView) dialogView.findViewById(R.id.temperature_act);
        this.tempTextView.setText((int) this.sensor.statusChannel + " °C");
        this.maxTempTextView = (TextView) dialogView.findViewById((R.id.temperature_max));
        this.maxTempTextView.setText((int) this.sensor.statusLimit + " °C");

        Button resetButton = (Button)dialogView.findViewById(R.id.btn_temp_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMaxTemp();
            }
        });

        // The dialog title
        TextView title = new TextView(getActivity().getApplicationContext());
        title.setText(getString(R.string.text_temperature));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(-1);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(5, 5, 5, 5);
        title.setBackgroundResource(R.drawable.title_background);

        // Set view and title
        builder.setView(dialogView);
        builder.setCustomTitle(title);
        AlertDialog dialog = builder.create();

        // Fire up update thread
        this.running = false;
        this.updateThread = new Thread(this);
        this.updateThread.start();

        return dialog;
    }

    // Thread function
    @Override
    public void run() {
        try {
            // Any exception, such as one from getActivity() returning null once the fragment is
            // detached, is caught outside the loop and ends the thread.
            while (!this.isRunning() && Thread.currentThread() == this.updateThread) {
                // Update the GUI controls
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTemperatures();
                    }
                });

                // Wait a second before next update
                try {
                    // An interrupt only cuts the wait short; the flag and the current update
                    // thread decide whether the loop ends.
                    Thread.sleep(1000);
                } catch (final InterruptedException e) {
                }
            }
        } catch (Exception e) {
            ;
        }
    }
}
