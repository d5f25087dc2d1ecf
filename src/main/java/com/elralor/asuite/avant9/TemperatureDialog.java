/*
 * Shows two probe readings from the activity's UsbDevicePoller as whole degrees: probeB as the
 * current value and probeC as the maximum. A worker thread started in onCreateDialog posts a view
 * refresh to the UI thread about once a second. onStop sets the stop flag, and onStart starts a
 * fresh worker after a stop. stopLock guards both stopped and worker, and a thread that is no
 * longer the registered worker ends itself. The reset button clears the maximum through the device
 * unless the device reports it is locked.
 */
package com.elralor.asuite.avant9;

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

import widget.DeviceException;

import com.elralor.asuite.R;

public class TemperatureDialog extends androidx.fragment.app.DialogFragment implements Runnable {

    private TextView tempView;
    private TextView maxTempView;
    private UsbDevicePoller thermometer;
    private Thread worker;
    /**
     * Null until onCreateDialog sets it to false. It is read and written under stopLock together
     * with worker.
     */
    private Boolean stopped;
    private final Object stopLock = new Object();
    private MainActivity activity;

    /**
     * Does nothing when the device is disconnected. When bit 4 is set it shows the locked-password
     * message instead of resetting. A DeviceException leaves the views as they were.
     */
    private void resetMax() {
        try {
            if (!thermometer.isConnected()) {
                return;
            }

            if (thermometer.isBit4Set())
            {
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            thermometer.reset((byte)0);

            // The placeholder stays only until the next refresh rewrites the view from probeC.
            maxTempView.setText("-- °C");

        } catch (DeviceException e) {
        }
    }

    /**
     * Ends any thread that is not the registered worker. For example, after onStop and then
     * onStart, the old thread sees a different worker and exits even though stopped is false
     * again.
     */
    private Boolean isStopped() {
        synchronized (stopLock) {
            return stopped || worker != Thread.currentThread();
        }
    }

    public static TemperatureDialog newInstance() {
        TemperatureDialog frag = new TemperatureDialog();
        return frag;
    }

    private void setStopped() {
        synchronized (stopLock) {
            stopped = true;
        }
    }

    private void updateTemperatures() {
        tempView.setText((int) thermometer.probeB + " °C");
        maxTempView.setText((int) thermometer.probeC + " °C");
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        if (getDialog() == null) {
            return;
        }
        // A non-null dialog means onCreateDialog has run, so stopped is set before it is unboxed
        // here. On the first start it is false, so no second thread is created.
        synchronized (stopLock) {
            if (stopped) {
                stopped = false;
                worker = new Thread(this);
                worker.start();
            }
        }
    }

    @Override
    public void onStop() {
        // Setting the flag before the superclass call lets the worker exit at its next check.
        setStopped();
        super.onStop();
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.dialog_temp, null);

        activity = (MainActivity) getActivity();
        thermometer = activity.device;

        tempView = dialogView.findViewById(R.id.temperature_act);
        tempView.setText((int) thermometer.probeB + " °C");
        maxTempView = dialogView.findViewById(R.id.temperature_max);
        maxTempView.setText((int) thermometer.probeC + " °C");

        Button btn = dialogView.findViewById(R.id.btn_temp_reset);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetMax();
            }
        });

        TextView titulo = new TextView(getActivity().getApplicationContext());
        titulo.setText(getString(R.string.text_temperature));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titulo.setTextColor(Color.WHITE);
        titulo.setGravity(Gravity.CENTER_HORIZONTAL);
        titulo.setPadding(5,5,5,5);
        titulo.setBackgroundResource(R.drawable.title_background);

        builder.setView(dialogView);
        builder.setCustomTitle(titulo);
        AlertDialog dialog = builder.create();

        // run thread to refresh data every second
        stopped = false;
        // The worker starts here rather than in onStart, so the first onStart finds stopped false
        // and starts nothing.
        worker = new Thread(this);
        worker.start();

        return dialog;
    }

    @Override
    public void run() {
        try {
            // Each pass posts the update to the UI thread, then sleeps 1000 ms. Interrupts are
            // ignored, so only the stop flag or a newer worker ends the loop. Any other exception ends the thread
            // silently.
            while (!isStopped()) {

                // getActivity is read on the worker thread on each pass.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTemperatures();
                    }
                });

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
        }
    }

}
