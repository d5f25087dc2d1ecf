package com.elralor.asuite.avant9;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import widget.DeviceException;
import app.ui.PdfDialogFragment;
import app.ui.ReferenceCatalog;
import app.ui.SelectionListener;
import com.elralor.asuite.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Fragmento para el monitor
 */
public class MonitorFragment extends Fragment implements SelectionListener, Runnable {

    private MainActivity activity;
    private UsbDevicePoller meter;

    private View rootView;

    private ColorStateList defaultTextColors;
    private TextView txtEntrada, txtNivel, txtSnr, txtEstado, txtInfo;
    private ImageView imgLock, imgSnr;
    private ImageView btnBefore, btnNext, btnPdf;
    private ProgressBar monitorProgress;
    private Drawable okBitmap, errorBitmap, okSnrBitmap, errorSnrBitmap, warningSnrBitmap;

    private ArrayList<String> channelList;
    private ArrayAdapter mAdapter;
    private Spinner channelSpinner;
    private TableLayout monitorTable;

    private String statusMessage;
    private HashMap channelMap;
    private Byte channel = 0;
    private DeviceConfig channelTable;

    private Thread monitorThread = null;
    private Boolean monitorLock = new Boolean(true);
    private FilterBlock measurement = new FilterBlock();

    private int variant; // Variante del equipo

    String userName = "";
    String place = "";
    String description = "";

    private ReportBuilder pdfReport;

    private Boolean running = false;

    private final Object stateLock = new Object();

    private ProgressDialog progressDialog;

    private Uri pdfUri = null;

    private MonitorFragment selfRef = this; // Referencia al propio fragmento

    /**
     * Los atributos relacionados con la ejecución del comando de monitorización requiere acceso
     * coordinado
     */

    /**
     * Modifica el estado
     * @param value, el valor a introducir modo coordinado
     */
    private void setRunning(Boolean value) {
        synchronized (stateLock) {
            running = value;
        }
    }

    /**
     * Modifica el canal de recepción de monitorización en modo coordinado
     * @param value, el canal a fijar
     */
    private void setChannel(byte value) {
        synchronized (stateLock) {
            channel = value;
        }
    }

    /**
     * Copia los valores del parámetro en los atributos correspondientes en modo coordinado
     * @param source, el bloque fuente de valores
     */
    private void copyMeasurement(FilterBlock source) {

        // The values are copied field by field into the one instance that getMeasurement hands
        // out, so its reference never changes.
        synchronized (measurement) {

            measurement.value1 = source.value1;
            measurement.value2 = source.value2;
            measurement.value3 = source.value3;
            measurement.value4 = source.value4;
            measurement.value5 = source.value5;
        }
    }

    /**
     * Regenera el conjunto de canales disponibles para monitorizar a partir de la tabla de canales
     * y actualiza la lista desplegable de canales
     */
    private void refreshChannelList() {

        // The list and map are cleared and refilled rather than replaced, because mAdapter was
        // built on this same ArrayList. The "--" entry maps to channel 0, which this fragment
        // treats as "no channel".
        byte canal;
        int slot;

        // Preparamos el conjunto de valores
        channelList.clear();
        channelMap.clear();

        // Primer elemento de la lista
        channelMap.put("--", (byte) 0);
        channelList.add("--");

        // Generamos la lista de canales
        for (int banda = 0; banda < 8; banda++) {

            // Eight band entries; a 0 entry is an unused band and is left out.
            canal = channelTable.bands[banda];
            if (canal != 0) {
                channelMap.put(String.valueOf(canal), canal);
                channelList.add(String.valueOf(canal));
            }
        }
        // Ten slots. A slot whose canalLow is non-zero adds every channel from canalLow to
        // canalHigh inclusive, e.g. 21..23 adds "21", "22" and "23". A channel present in both a
        // band and a slot appears twice in channelList but once in channelMap.
        for (slot = 0; slot < 10; slot++) {

            if (channelTable.slots[slot].lower != 0) {

                for (canal = channelTable.slots[slot].lower; canal <= channelTable.slots[slot].upper; canal++) {
                    channelMap.put(String.valueOf(canal), canal);
                    channelList.add(String.valueOf(canal));
                }
            }
        }

        // Ordenamos excepto el primero
        List<String> sortedList = channelList.subList(1, channelList.size());
        // The sort runs on a subList view, so it reorders channelList itself from index 1 onward
        // and "--" stays at position 0. Labels are compared as integers, so "9" sorts before "21",
        // whereas string order would put "21" first.
        Collections.sort(sortedList, new Comparator<String>() {
            public int compareValues(String s1, String s2) {
                Integer n1 = Integer.valueOf(s1);
                Integer n2 = Integer.valueOf(s2);
                return n1.compareTo(n2);
            }

            @Override
            public int compare(String s1, String s2) {
                return compareValues(s1, s2);
            }
        });

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Modifica el estado de controles y vistas para reflejar el estado interno
     */
    private void updateView() {

        synchronized (monitorLock) {

            // For non-pro variants every control stays disabled and nothing else is updated.
            if (!ReferenceCatalog.isProVariant(variant)) {

                channelSpinner.setEnabled(false);
                btnNext.setEnabled(false);
                btnBefore.setEnabled(false);
                btnPdf.setEnabled(false);
                statusMessage = getResources().getString(R.string.text_no_available);
                txtInfo.setText(statusMessage);
                txtInfo.setVisibility(View.VISIBLE);
                return;
            }

            // Verificamos si tenemos que activar el spinner y los botones
            // Controles habilitados si está conectado y se ha accedido al menú de ajustes
            if (meter.isConnected() && meter.isBit2Set()) {
                txtInfo.setText(" ");
                channelSpinner.setEnabled(true);
                btnNext.setEnabled(true);
                btnBefore.setEnabled(true);
                btnPdf.setEnabled(true);
                monitorProgress.setVisibility(View.VISIBLE);
            }
            else {
                // The message tells "connected but settings not entered" apart from "not
                // connected".
                if (meter.isConnected())
                    statusMessage = getResources().getString(R.string.text_no_ajus);
                else
                    statusMessage = getResources().getString(R.string.text_no_connect);

                txtInfo.setText(statusMessage);
                txtInfo.setVisibility(View.VISIBLE);

                // Moving the selection back to "--" makes the spinner listener set channel 0,
                // which ends the loop in run().
                channelSpinner.setSelection(0);
                channelSpinner.setEnabled(false);
                btnNext.setEnabled(false);
                btnBefore.setEnabled(false);
                btnPdf.setEnabled(false);
                monitorProgress.setVisibility(View.INVISIBLE);
            }

            // Actualizamos la vista

            // Estado del hilo
            if (monitorThread.isAlive()) {
                FilterBlock bloque = getMeasurement();
                if (bloque.value2 == 1) {
                    // LOCK = 1
                    imgLock.setImageDrawable(okBitmap);
                    // The level is shown only above 85. With a satellite variant it is shown 4 dB
                    // lower, e.g. 90 shows "86 dBµV". At 85 or below, "< 85 dBµV" is shown with no
                    // correction.
                    if (bloque.value3 > 85) {
                        if (ReferenceCatalog.hasSatellite(variant)) {
                            txtNivel.setText(bloque.value3 - 4 + " dBµV");
                        } else {
                            txtNivel.setText(bloque.value3 + " dBµV");
                        }
                    }
                    else
                        txtNivel.setText("< 85 dBµV");
                    // SNR bands: below 22 shows the error icon, 22–24 the warning icon, 25–31 ok.
                    // 32 and above shows "> 32 dB" with the ok icon.
                    if (bloque.value4 < 22) {
                        txtSnr.setText(bloque.value4 + " dB");
                        imgSnr.setImageDrawable(errorSnrBitmap);
                    }
                    else if (bloque.value4 < 25) {
                        txtSnr.setText(bloque.value4 + " dB");
                        imgSnr.setImageDrawable(warningSnrBitmap);
                    }
                    else if (bloque.value4 < 32) {
                        txtSnr.setText(bloque.value4 + " dB");
                        imgSnr.setImageDrawable(okSnrBitmap);
                    }
                    else {
                        txtSnr.setText("> 32 dB");
                        imgSnr.setImageDrawable(okSnrBitmap);
                    }
                }
                else {
                    imgLock.setImageDrawable(errorBitmap);
                    txtNivel.setText("-- dBµV");
                    txtSnr.setText("-- dB");
                    imgSnr.setImageDrawable(errorSnrBitmap);
                }
                // The bar's max is set to 4 in onCreateView. It steps 0→4 once per refresh and
                // wraps to 0, so it only signals that samples keep arriving.
                if (monitorProgress.getProgress() == 4)
                    monitorProgress.setProgress(0);
                else
                    monitorProgress.incrementProgressBy(1);
            }
            else {
                // With no monitor thread alive, every field returns to its placeholder.
                imgLock.setImageDrawable(errorBitmap);
                txtEntrada.setText("--");
                txtEntrada.setTextColor(defaultTextColors);
                txtNivel.setText("-- dBµV");
                txtSnr.setText("-- dB");
                imgSnr.setImageDrawable(errorSnrBitmap);
                monitorProgress.setProgress(0);
            }
        }
    }

    /**
     * Para el hilo de medida y detiene cualquier monitorización en ejecución mediante el poller
     */
    private void stopMonitor() {

        // Selecting "--" and setting channel 0 is what ends the loop in run(). join() then blocks
        // the caller until the current pass finishes (a monitor call plus up to the 1 s sleep) and
        // the closing monitor(0) is sent. A thread that was never started is not alive, so nothing
        // is awaited.
        channelSpinner.setSelection(0);
        setChannel((byte) 0);

        if (monitorThread.isAlive()) {
            try {
                monitorThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Crea el informe PDF, recorriendo todos los canales:
     * - En cada canal: se solicita monitorización al poller y se almacenan un número concreto de
     * resultados de monitorización, hasta elegir la medida con mejor SNR
     * - Según la referencia del equipo, a la medición de nivel se le restan 4 dBµV
     * - Se construye el pdf con los resultados obtenidos mediante el constructor ReportBuilder (poller)
     * empleando valores FilterBlock
     * - Se ofrece al usuario el diálogo de guardado de informe
     */
    private void generatePdf() {

        // Sleep per channel is at most 10 × 250 + 500 = 3000 ms, plus the time of up to 12 monitor
        // calls. Twenty channels therefore mean about a minute of waiting. monitorDelay3 is only
        // used tripled, as 3000 ms before sampling begins.
        final int monitorDelay1 = 250;  // Espera entre monitores muestreando SNR > 0
        final int monitorDelay2 = 500;  // Espera entre monitores
        final int monitorDelay3 = 1000; // Espera después de cambiar de canal
        final int monitorRetries = 10;  // Número de muestras buscando SNR > 0

        int i;

        // Listado de canales
        ArrayList<Byte> channels = new ArrayList<>(channelMap.values());
        Collections.sort(channels);

        // Usaremos esta lista para almacenar las muestras
        ArrayList<FilterBlock> muestras = new ArrayList<>();

        // Muestras de trabajo
        FilterBlock mon1 = null;
        FilterBlock mon2 = null;
        FilterBlock mon3 = null;

        // Se arranca la recepción sobre el primer canal de la lista
        try {
            meter.monitor(channels.get(0));
            // Espera antes de comenzar el muestreo
            Thread.sleep(monitorDelay3 * 3);
        } catch (Exception ignored) {

        }

        // El poller queda ocupado por la generación del informe
        meter.setBusy(true);

        // Arrancamos el chequeo de cancelación
        setRunning(true);

        // Leemos el listado de canales
        FilterBlock best;
        for (final Byte ch : channels) {

            // channelMap always maps "--" to 0, so after the signed Byte sort, 0 precedes every
            // non-negative channel. It is skipped here.
            if (ch == 0)
                continue;

            // Cancellation is checked once per channel, so a cancel takes effect only after the
            // current channel's sampling. Returning here skips the report and the save dialog.
            if (!isRunning()) {
                if (meter.isConnected()) {
                    // Si el dispositivo está conectado detenemos la monitorización
                    try {
                        meter.monitor((byte) 0);
                    } catch (DeviceException ignored) {
                    }
                }
                // El dispositivo queda libre
                meter.setBusy(false);
                return;
            }

            // Avanzamos el indicador de avance del diálogo de progreso
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(activity.getResources().getString(R.string.pdf_mon_channel) + " " + ch);
                    progressDialog.setProgress(progressDialog.getProgress() + 1);
                }
            });

            // Al muestrear elegiremos la muestra con mejor snr durante todos los monitores
            mon1 = null;
            mon2 = null;
            mon3 = null;

            // Fase 1: obtención de muestra con snr > 0
            // Solicitamos al poller que monitorice el canal correspondiente
            for (i = 0; i < monitorRetries; i++) {

                // Phase 1 makes up to 10 attempts and stops at the first sample with value4 > 0.
                // If none qualifies, mon3 keeps the last sample returned, whatever its value4.
                try {
                    mon3 = meter.monitor(ch);

                    // Esperamos un tiempo antes de otro monitor
                    Thread.sleep(monitorDelay1);

                    if (mon3 != null && mon3.value4 > 0)
                        break;
                }
                catch (Exception ignored) {
                }
            }
            // Monitorizamos el canal seleccionado para obtener otra muestra
            try {
                mon2 = meter.monitor(ch);

                // Esperamos un tiempo antes de un nuevo monitor
                Thread.sleep(monitorDelay2);
            }
            catch (Exception ignored) {
            }

            // Y una nueva muestra
            try {
                mon1 = meter.monitor(ch);
            }
            catch (Exception ignored) {
            }


            // Si no está conectado el dispositivo salimos del hilo
            if (!meter.isConnected()) {
                // On disconnection no monitor(0) is sent, the poller is released, and no report is
                // built.
                meter.setBusy(false);
                return;
            }

            // Samples are preferred in the order mon1, mon2, mon3, and a later sample replaces the
            // choice only with a strictly higher value4. For example, value4 of 20, 24 and 24
            // picks mon2.
            if (mon1 != null)
                best = mon1;
            else if (mon2 != null)
                best = mon2;
            else if (mon3 != null)
                best = mon3;
            else {
                // Sin muestras: detenemos la monitorización y salimos
                if (meter.isConnected()) {
                    try {
                        meter.monitor((byte) 0);
                    } catch (DeviceException ignored) {
                    }
                }
                meter.setBusy(false);
                return;
            }

            if (mon2 != null && mon2.value4 > best.value4)
                best = mon2;

            if (mon3 != null && mon3.value4 > best.value4)
                best = mon3;


            // Según la referencia, a la medición de nivel se le restan 4 dBµV
            if (ReferenceCatalog.hasSatellite(meter.reference))
                best.value3 -= 4;

            // The 4 dBµV correction mutates the block returned by the poller before it is stored.
            // This check uses meter.reference, while updateView uses variant.
            muestras.add(best);
        }

        // Detenemos la monitorización
        if (meter.isConnected()) {
            try {
                meter.monitor((byte) 0);
            } catch (DeviceException ignored) {
            }
        }

        // El dispositivo queda libre
        meter.setBusy(false);

        // Generamos el pdf
        pdfReport = new ReportBuilder(activity.getApplicationContext(), meter);
        // The report is only built here; it is written out later, when the save dialog returns
        // with request code 10.
        pdfReport.buildReport(userName, place, description, muestras);

        // Ofrecemos el diálogo de guardado
        if (isAdded())
            launchSaveDialog();
    }

    @Override
    protected void finalize() throws Throwable {
        stopMonitor();
        super.finalize();
    }

    /**
     * Consultas coordinadas de los valores
     */
    private byte getChannel() {
        synchronized (stateLock) {
            return channel;
        }
    }

    /**
     * This returns the shared instance itself. Its fields can be rewritten by copyMeasurement
     * after the lock is released.
     */
    private FilterBlock getMeasurement() {
        synchronized (measurement) {
            return measurement;
        }
    }

    private Boolean isRunning() {
        synchronized (stateLock) {
            return running;
        }
    }

    /**
     * Fábrica
     * @param variable la variante del equipo
     * @return un fragmento
     */
    public static MonitorFragment newInstance(int variable) {

        // The variant travels under the key "variante", which is read back at 518.
        MonitorFragment fragmento = new MonitorFragment();
        Bundle argumentos = new Bundle();

        // Añadimos el argumento con la variante
        argumentos.putInt("variante", variable);
        fragmento.setArguments(argumentos);
        return fragmento;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments variant stays 0.
        if (getArguments() != null)
            variant = getArguments().getInt("variante");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflamos el layout para este fragment
        rootView = inflater.inflate(R.layout.fragment_monitor, container, false);

        // The host must be a MainActivity. channelTable is the poller's own table, read again on
        // each refreshChannelList.
        activity = (MainActivity) getActivity();
        meter = activity.device;
        channelTable = meter.config;

        monitorThread = new Thread(selfRef);

        okBitmap = ContextCompat.getDrawable(getContext(), R.drawable.ic_ok);
        errorBitmap = ContextCompat.getDrawable(getContext(), R.drawable.ic_error);
        okSnrBitmap = ContextCompat.getDrawable(getContext(), R.drawable.ic_ok);
        warningSnrBitmap = ContextCompat.getDrawable(getContext(), R.drawable.ic_warning);
        errorSnrBitmap = ContextCompat.getDrawable(getContext(), R.drawable.ic_error);

        // Rellenamos la lista
        channelSpinner = rootView.findViewById(R.id.spinner_ch);
        channelList = new ArrayList<>();
        channelMap = new HashMap<>();

        // Creamos el adaptador
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, channelList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Creamos la lista
        refreshChannelList();

        channelSpinner.setAdapter(mAdapter);

        // Definimos el comportamiento de la selección asociada
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Leemos la selección
                Spinner spinner = rootView.findViewById(R.id.spinner_ch);
                final String nombreSeleccion = (String) spinner.getSelectedItem();

                // El listado es una correlación entre el nombre mostrado y el canal concreto (Byte)
                final byte seleccion = (Byte) channelMap.get(nombreSeleccion);

                // Se necesita controlar la ejecución del hilo a partir de la nueva selección
                final byte previousChannel = getChannel();
                // The channel is set before the thread starts because run() loops only while the
                // channel is non-zero; a thread started with channel 0 would end at once.
                // Switching between two non-zero channels keeps the same thread, which reads
                // getChannel() on every pass.
                setChannel(seleccion);

                // Si no estaba seleccionado ningún canal para monitorizar ponemos en marcha el hilo
                if (previousChannel == 0 && seleccion != 0) {

                    // Habilitamos el monitor si está desactivado y arrancamos la medición
                    if (monitorThread.getState() == Thread.State.NEW) {
                        monitorThread.start();
                    }
                    else {
                        // Hay que crear e iniciar un nuevo hilo
                        monitorThread = new Thread(selfRef);
                        monitorThread.start();
                    }
                    monitorProgress.setProgress(0);
                }

                // Reiniciamos los campos de valor
                txtNivel.setText("-- dBµV");
                txtSnr.setText("-- dB");

                // Consultamos en la tabla de canales los datos de la selección
                if (seleccion != 0) {

                    // No es canal 0
                    if (seleccion < 21) {
                        txtEntrada.setText(getResources().getString(R.string.title_vhf));
                        txtEntrada.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                    }
                    else {
                        // Channels below 21 are labelled VHF. From 21 up, the label shows the
                        // level from computeLevel and F plus the 0-based slot index plus one, e.g.
                        // index 0 shows "F1".
                        int banda = channelTable.findSlot(seleccion);
                        int variante = channelTable.computeLevel(banda, variant);
                        txtEntrada.setText(getResources().getString(R.string.title_uhf) + " " + variante + " - F" + (banda + 1));
                        // Coloreamos el nivel
                        switch (variante) {
                            // Levels 1, 2 and 3 get their own colour; any other value keeps the
                            // colour already set.
                            case 1:
                                txtEntrada.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                                break;
                            case 2:
                                txtEntrada.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                                break;
                            case 3:
                                txtEntrada.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                                break;
                        }
                    }
                }
                else {
                    // Deseleccionado, posición 0
                    txtEntrada.setText("--");
                    // These are the colours captured at 679, before any change.
                    txtEntrada.setTextColor(defaultTextColors);
                    monitorProgress.setProgress(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Botón canal anterior
        btnBefore = (ImageView) rootView.findViewById(R.id.button_before);
        btnBefore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selección anterior
                int pos = channelSpinner.getSelectedItemPosition();

                // Si está en la primera posición no hacemos nada
                if (pos == 0)
                    return;

                // Fijamos la nueva selección
                channelSpinner.setSelection(pos - 1);
            }
        });

        // Botón canal posterior
        btnNext = (ImageView) rootView.findViewById(R.id.button_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Número de elementos
                int count = channelSpinner.getCount();

                // Selección anterior
                int pos = channelSpinner.getSelectedItemPosition();

                // Si está en la última posición no hacemos nada
                if (pos == count - 1)
                    return;

                // Fijamos la nueva selección
                channelSpinner.setSelection(pos + 1);
            }
        });

        // Estado para el modo de monitorización
        txtEstado = rootView.findViewById(R.id.txt_estado);

        // Estado lock
        imgLock = (ImageView) rootView.findViewById(R.id.image_lock);
        imgLock.setImageDrawable(errorBitmap);

        // Entrada seleccionada
        txtEntrada = (TextView) rootView.findViewById(R.id.txt_entrada);
        txtEntrada.setText("--");
        // Captured before any setTextColor call so both updateView and the listener can restore
        // the layout's own colours.
        defaultTextColors = txtEntrada.getTextColors();
        // Nivel señal
        txtNivel = (TextView) rootView.findViewById(R.id.txt_nivel);
        txtNivel.setText("-- dBµV");
        // SNR
        txtSnr = (TextView) rootView.findViewById(R.id.txt_snr);
        txtSnr.setText("-- dB");
        // icono estado snr
        imgSnr = (ImageView) rootView.findViewById(R.id.image_snr);
        imgSnr.setImageDrawable(errorSnrBitmap);
        // Información general
        txtInfo = (TextView) rootView.findViewById(R.id.txt_mon_info);
        // Indicador de progreso
        monitorProgress = (ProgressBar) rootView.findViewById(R.id.progressBar_mon);
        monitorProgress.setProgress(0);
        monitorProgress.setMax(4);

        // Botón generación PDF
        btnPdf = (ImageView) rootView.findViewById(R.id.button_pdf);
        btnPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPdfDialog();
            }
        });

        // Tabla de resultados
        monitorTable = (TableLayout) rootView.findViewById(R.id.tabla_mon);


        // monitorThread must already exist here because updateView calls isAlive() on it.
        updateView();

        return rootView;
    }

    @Override
    public void onDetach() {
        stopMonitor();
        super.onDetach();
    }

    @Override
    public void onPause() {
        stopMonitor();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Necesitamos actualizar la lista de canales si se modifica el perfil
        refreshChannelList();

        // Runs after the list refresh so the view matches the current channel table.
        updateView();
    }

    @Override
    public void onStop() {
        stopMonitor();
        super.onStop();
    }

    /**
     * Muestra el cuadro de diálogo de confección del pdf
     */
    private void showPdfDialog() {

        // Nos aseguramos de parar el hilo de monitor
        stopMonitor();

        // Creamos la instancia de "PdfDialogFragment"
        PdfDialogFragment fragmentPdf = PdfDialogFragment.newInstance();

        // Necesario para el retorno de resultados con la pulsación de aceptar
        fragmentPdf.setTargetFragment(this, 0);

        // Lanzamos la vista del diálogo
        fragmentPdf.show(getFragmentManager(), "DialogPDF");
    }

    @Override
    public void commitEdits() {

    }

    /**
     * Actualiza la variante del equipo y refresca la lista de canales y la vista
     * @param variable            la nueva variante
     */
    @Override
    public void onSelected(int variable) {

        variant = variable;

        refreshChannelList();

        updateView();
    }

    /**
     * Lanza el proceso de generación del report con hilo independiente y guarda el informe en el
     * destino elegido
     * @param requestCode         código de la llamada
     * @param resultCode          código de resultado
     * @param data                información adicional
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Generation runs on its own thread because generatePdf sleeps for seconds per channel.
        // The dialog is dismissed on every return path, including cancel.
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK) {

                // Recogemos los valores
                userName = data.getStringExtra("user");
                place = data.getStringExtra("place");
                description = data.getStringExtra("description");

                // Lanzamos el hilo para generar el informe
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(getResources().getString(R.string.pdf_generating));
                progressDialog.setMessage(getResources().getString(R.string.pdf_starting));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // channelList.size() counts the "--" entry, which generatePdf skips.
                progressDialog.setMax(channelList.size());
                progressDialog.setProgress(0);
                // A null format hides the "n/max" counter text.
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.avant9_progress_horizontal_holo_light));
                progressDialog.setCanceledOnTouchOutside(false);
                // Al cancelar el diálogo se detiene la generación del informe
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // This is the only place running is set to false; generatePdf reads it
                        // once per channel.
                        setRunning(false);
                    }
                });
                progressDialog.show();

                // Ejecución del pdf
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        generatePdf();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                });
                thread.start();
            }
        }

        // Asignación del uri del destino del fichero de informe
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                if(data == null)
                {
                    return;
                }
                // With no Uri, or no report built yet, nothing is saved and no message is shown.
                pdfUri = data.getData();
                if (pdfUri != null && pdfReport != null) {
                    if (pdfReport.saveTo(pdfUri)) {
                        Toast.makeText(getContext(), getResources().getString(R.string.pdf_saved_in), Toast.LENGTH_LONG).show();
                        openPdf(pdfUri);
                    }
                    else {
                        Toast.makeText(getContext(), getResources().getString(R.string.message_error_saving_pdf), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Lanza el diálogo para guardar el informe
     */
    private void launchSaveDialog() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("application/pdf");
        java.util.Calendar now = java.util.Calendar.getInstance();
        // The name is "Avant9-report_" followed by ten digits: two-digit year, month, day, 24-hour
        // hour and minute, then ".pdf".
        intent.putExtra(Intent.EXTRA_TITLE, "Avant9-report_" + (new SimpleDateFormat("yyMMdd").format(now.getTime()) + (new SimpleDateFormat("HHmm").format(now.getTime()) + ".pdf")));


        // Lanza el diálogo
        startActivityForResult(intent, 10);
    }

    /* Abre el pdf guardado en el uri indicado
     */
    private void openPdf(Uri uri) {

        // Any exception while handing over the view intent is swallowed; the "saved" toast has
        // already been shown by then.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Hilo que realiza la consulta sucesiva sobre el canal seleccionado (cada 1 s) mientras haya
     * un canal seleccionado
     */
    @Override
    public void run() {

        while (getChannel() != 0) {

            if (!meter.isConnected())
                continue;

            // Solicitamos el monitor
            try {
                FilterBlock resultado = meter.monitor(getChannel());
            // Copia a almacén interno y refresca
                if (resultado.value5 == 0) {
                    copyMeasurement(resultado);
                // Actualizamos la vista
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateView();
                        }
                    });
                }

                // Espera 1s
                Thread.sleep(1000);
            } catch (DeviceException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Once the loop has ended, monitor(0) stops reception on the device.
        if (meter.isConnected()) {
            try {
                meter.monitor((byte) 0);
            } catch (DeviceException ignored) {
            }
        }
    }
}
