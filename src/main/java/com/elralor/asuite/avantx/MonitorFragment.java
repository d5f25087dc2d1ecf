/*
 * Shows live signal readings (level, CNR, and CBER or PER) for the channel picked in a spinner,
 * and sweeps every listed channel into a PDF report. The fragment's own run() is the body of one
 * worker thread, which polls the shared UsbDeviceController once a second while the selected
 * channel is nonzero. The worker copies each error-free reading into lastStatus and posts
 * updateView to the UI thread, which reads a copy through getStatus. The loop ends when the
 * channel is set to 0, which stopMonitor does before waiting on the thread with join. The report
 * path runs stopMonitor and opens the details dialog. Details returned under PDF_REPORT_REQUEST
 * start buildReport on its own thread with a cancellable progress dialog, then the save-document
 * picker, whose result writes the PDF and opens it.
 */
package com.elralor.asuite.avantx;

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

import com.elralor.asuite.R;

import app.config.CommandException;
import app.ui.PdfDialogFragment;
import app.config.ProductCatalog;
import app.config.SelectionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Implements SelectionListener to react to a device variant choice, and Runnable so the fragment
 * itself is the body of the monitoring thread.
 */
@SuppressWarnings({"unchecked", "deprecation", "WeakerAccess"})
public class MonitorFragment extends Fragment implements SelectionListener, Runnable
{
    // Static, assigned in onCreateView and used by buildReport for the application context handed
    // to PdfReport.
    static MainActivity mainActivity;
    // Request code checked in onActivityResult for the returned report details (user, description,
    // place).
    private static final int PDF_REPORT_REQUEST = 8;
    // Request code for the save-document picker started by launchSaveDocument; its result carries
    // the destination Uri.
    private static final int CREATE_REPORT_DOCUMENT = 11;
    // Device variant index, set from the "variante" argument in onCreate and by
    // onReferenceSelected; it decides whether the monitor is available at all, the lowest listed
    // channel and the level offset shown.
    private int variant;
    private View rootView;
    private UsbDeviceController monitorService;
    // Object used only as the monitor for updateView, so that calls made directly and ones posted
    // by the worker run one at a time.
    private Boolean lock = new Boolean(true);
    // Worker running this fragment's run(); it is replaced by a new Thread when a finished one has
    // to be restarted, since a Thread can be started once.
    private Thread monitorThread = null;
    private String statusMessage;
    // Band table from the controller's statusRegister; its four slot lists drive
    // refreshChannelList, and indexOfPage gives the band of a channel.
    private ConfigData bandTable;
    // The controller's messageQueue list, reused to collect one ChannelReading per channel in
    // buildReport and handed to the PDF writer.
    private ArrayList results;
    private Spinner channelSpinner;
    // Maps each spinner label to its channel byte; "--" maps to 0, which means no monitoring.
    private HashMap channelMap;
    // Spinner labels backing channelAdapter; "--" stays at index 0 and the channel numbers follow
    // in ascending order.
    private ArrayList channelList;
    private ArrayAdapter channelAdapter;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView lockImage;
    private TextView levelText;
    private TextView cnrText;
    private TextView cberText;
    private ImageView cnrImage;
    private ImageView cberImage;
    private TextView cberTitle;
    private TextView monInfoText;
    private TextView entryText;
    private TextView stateText;
    private ImageView pdfButton;
    private ProgressBar monProgress;
    private ColorStateList defaultTextColors;
    private TableLayout monTable;
    private Drawable okDrawable;
    private Drawable errorDrawable;
    private Drawable warningDrawable;
    private Drawable badDrawable;
    private Drawable goodDrawable;
    private Drawable dvbtDrawable;
    private Drawable dvbt2Drawable;
    // Channel the worker polls; 0 ends its loop. It is read and written from both threads through
    // getChannel and setChannel.
    private Byte currentChannel = (byte) 0;
    // Last error-free reading from the worker, written by copyStatus and read as a copy by
    // getStatus, both under this object's lock.
    private ChannelReading lastStatus = new ChannelReading();
    // Report built by buildReport and kept until the save picker returns a Uri to write it to.
    private PdfReport pdfWriter;
    // Report header fields filled from the details dialog result before buildReport runs.
    String reportUser = "";
    String reportPlace = "";
    String reportDescription = "";
    private ProgressDialog progressDialog;
    private Uri pdfUri = null;
    // Report sweep flag: buildReport sets it true, and the progress dialog's cancel sets it false,
    // which ends the sweep before the next channel.
    private Boolean running = false;
    // Fragment reference for use inside anonymous classes, where this would name the inner object.
    private MonitorFragment self = this;

    private Boolean isRunning()
    {
        // Read under the same lock as setRunning, since the sweep thread reads the flag while the
        // UI thread's cancel listener writes it.
        synchronized (running)
        {
            return running;
        }
    }

    // Crea una nueva instancia del fragment indicando la variante de aparato usada
    public static MonitorFragment newInstance(int variant)
    {
        MonitorFragment fragment = new MonitorFragment();
        Bundle args = new Bundle();
        // Read back under the same key in onCreate.
        args.putInt("variante", variant);
        fragment.setArguments(args);
        return fragment;
    }

    // Intenta abrir la vista del pdf generado
    private void openPdf(Uri uri)
    {
        // Any failure to start a viewer, such as no app handling PDF, is ignored; the file has
        // already been written when this runs.
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the receiving viewer read the document Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        catch (Exception e) {}
    }

    // Abre el diálogo modal para rellenar la información del informe
    private void showPdfDialog()
    {
        // The worker is stopped before the report, so that afterwards only the sweep polls the
        // device.
        stopMonitor();
        PdfDialogFragment dialog = PdfDialogFragment.newInstance();
        // The dialog's result comes back through this fragment's onActivityResult.
        dialog.setTargetFragment(self, 0);
        dialog.show(getFragmentManager(), "DialogPDF");
    }

    // Lanza la actividad de guardado del documento para poder seleccionar el destino
    private void launchSaveDocument()
    {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("application/pdf");

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");

        // The suggested name is the prefix followed by the yyMMdd date and the HHmm time from one
        // Calendar instant, ten digits in all, before the .pdf suffix.
        intent.putExtra(Intent.EXTRA_TITLE, "AvantX-report_" + dateFormat.format(calendar.getTime()) + timeFormat.format(calendar.getTime()) + ".pdf");
        // The chosen Uri comes back in onActivityResult under CREATE_REPORT_DOCUMENT.
        startActivityForResult(intent, CREATE_REPORT_DOCUMENT);
    }

    // Establece la variable de monitorización (ON/OFF)
    private void setRunning(Boolean value)
    {
        synchronized (running)
        {
            running = value;
        }
    }

    // Establece el canal actual
    private void setChannel(byte channel)
    {
        synchronized (currentChannel)
        {
            currentChannel = channel;
        }
    }

    // Copia la información del último estado recibido en la variable global
    private void copyStatus(ChannelReading source)
    {
        // Copies field by field into the existing object, so lastStatus keeps its identity as the
        // lock that copyStatus and getStatus both use.
        synchronized (lastStatus)
        {
            lastStatus.header = source.header;
            lastStatus.lock = source.lock;
            lastStatus.standard = source.standard;
            lastStatus.level = source.level;
            lastStatus.levelDecimal = source.levelDecimal;
            lastStatus.cnr = source.cnr;
            lastStatus.cnrDecimal = source.cnrDecimal;
            lastStatus.cberMantissa = source.cberMantissa;
            lastStatus.cberExponent = source.cberExponent;
            lastStatus.berMantissa = source.berMantissa;
            lastStatus.berExponent = source.berExponent;
            lastStatus.perMantissa = source.perMantissa;
            lastStatus.perExponent = source.perExponent;
            lastStatus.auxMantissa = source.auxMantissa;
            lastStatus.auxExponent = source.auxExponent;
            lastStatus.error = source.error;
        }
    }

    // Actualiza la lista de canales disponibles
    private void refreshChannelList()
    {
        int page;
        // Rebuilt from scratch; the map and the list always start with the "--" entry for channel
        // 0.
        channelList.clear();
        channelMap.clear();
        channelMap.put("--", (byte) 0);
        channelList.add("--");

        // idx2ch

        for (page = 0; page < 4; page++)
        {
            // Each slot list item gives a start channel in rank and, in value, how many further
            // consecutive channels follow it.
            for (byte i = 0; i < bandTable.slotLists[page].size(); i++)
            {
                int value = ((RankedItem) bandTable.slotLists[page].get(i)).rank;
                int size = ((RankedItem) bandTable.slotLists[page].get(i)).value;

                // Start channels below the variant's code length are skipped together with their
                // run.
                if (value >= ProductCatalog.getCodeLength(variant, 0))
                {
                    channelMap.put(String.valueOf(value), (byte) value);
                    channelList.add(String.valueOf(value));

                    // Adds the run after the start channel: rank 21 with value 2 adds 21, 22 and
                    // 23.
                    for (; size > 0; size--)
                    {
                        channelMap.put(String.valueOf(++value), (byte) value);
                        channelList.add(String.valueOf(value));
                    }
                }
            }
        }

        // Sorting only from index 1 keeps "--" first; labels compare as integers, so "9" comes
        // before "21", unlike string order.
        Collections.sort(channelList.subList(1, channelList.size()), new Comparator()
        {
            public int compareValues(String s1, String s2)
            {
                return Integer.valueOf(s1).compareTo(Integer.valueOf(s2));
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareValues((String) o1, (String) o2);
            }
        });

        // Lets the spinner show the rebuilt list.
        channelAdapter.notifyDataSetChanged();
    }

    // Actualiza la vista del monitor con la información del último estado recibido
    private void updateView()
    {
        // Any exception while updating views is caught and ignored, and the views keep whatever
        // was already set.
        try
        {
            synchronized (lock)
            {
                // Variante sin monitor disponible
                if (!ProductCatalog.isProOrSat(variant))
                {
                    // Variants that are neither pro nor sat get every control disabled and the
                    // not-available message, and return before any reading is shown.
                    channelSpinner.setEnabled(false);
                    nextButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    pdfButton.setEnabled(false);
                    statusMessage = getResources().getString(R.string.text_no_available);
                    monInfoText.setText(statusMessage);
                    monInfoText.setVisibility(View.VISIBLE);
                    return;
                }

                // Activación de los componentes de la vista y el indicador de progreso
                if (monitorService.isConnected() && monitorService.isBusy())
                {
                    // Controls are enabled only when the device is both connected and busy.
                    monInfoText.setText(" ");
                    channelSpinner.setEnabled(true);
                    nextButton.setEnabled(true);
                    prevButton.setEnabled(true);
                    pdfButton.setEnabled(true);
                    monProgress.setVisibility(View.VISIBLE);
                }
                // Desactivación completa de los elementos
                else
                {
                    // Connected but not busy shows the no-ajus text; otherwise the not-connected
                    // text is shown.
                    if (monitorService.isConnected()) statusMessage = getResources().getString(R.string.text_no_ajus);
                    else statusMessage = getResources().getString(R.string.text_no_connect);
                    monInfoText.setText(statusMessage);
                    monInfoText.setVisibility(View.VISIBLE);
                    // Returning to "--" also fires the spinner listener with channel 0 when the
                    // selection changes, which clears the entry label and ends the worker loop.
                    channelSpinner.setSelection(0);
                    channelSpinner.setEnabled(false);
                    nextButton.setEnabled(false);
                    prevButton.setEnabled(false);
                    pdfButton.setEnabled(false);
                    monProgress.setVisibility(View.INVISIBLE);
                }

                // En caso de estar monitorizando
                if (monitorThread.isAlive())
                {
                    // Each call while the worker is alive also steps the progress bar through 0,
                    // 1, 2, 3 and 4 and then back to 0, using the max of 4 set in onCreateView.
                    ChannelReading stat = getStatus();

                    // En caso de existir señal
                    if (stat.lock == 1)
                    {
                        // Actualización de la etiqueta de nivel
                        if (stat.level > 85)
                        {
                            // Levels of 85 or below show "< 85 dBµV". Basic sat variants show 4 dB
                            // less, so level 90 with decimal 5 shows "86.5 dBµV".
                            if (ProductCatalog.isBasicSat(variant))
                                levelText.setText( (stat.level - 4) + "." + (stat.levelDecimal) + " dBµV");
                            else
                                levelText.setText(stat.level + "." + stat.levelDecimal + " dBµV");
                        }
                        else levelText.setText("< 85 dBµV");

                        // Actualización de la etiqueta CNR
                        if (stat.cnr < 22)
                        {
                            // The CNR decimal is shown as one digit by dividing by 10: cnr 23 with
                            // cnrDecimal 47 shows "23.4 dB" with the warning icon. Below 22 is
                            // bad, 22 to 24 is warning, and 25 and up is good.
                            cnrText.setText(stat.cnr + "." + (stat.cnrDecimal / 10) + " dB");
                            cnrImage.setImageDrawable(badDrawable);
                        }
                        else if (stat.cnr < 25)
                        {
                            cnrText.setText(stat.cnr + "." + (stat.cnrDecimal / 10) + " dB");
                            cnrImage.setImageDrawable(warningDrawable);
                        }
                        else if (stat.cnr < 32)
                        {
                            cnrText.setText(stat.cnr + "." + (stat.cnrDecimal / 10) + " dB");
                            cnrImage.setImageDrawable(goodDrawable);
                        }
                        else
                        {
                            cnrText.setText(stat.cnr + "." + (stat.cnrDecimal / 10) + " dB");
                            cnrImage.setImageDrawable(goodDrawable);
                        }

                        // Actualización de la etiqueta CBER
                        if (stat.standard == 1)
                        {
                            // Standard 1 uses the DVB-T icon and shows CBER; standard 2 uses the
                            // DVB-T2 icon and shows PER under the same rules. Other standards
                            // leave this part unchanged.
                            lockImage.setImageDrawable(dvbtDrawable);
                            cberTitle.setText(getResources().getString(R.string.text_cber));
                            // Mantissa 0 with exponent 6 is the below-range reading. Otherwise the
                            // mantissa's tens and units give the digits, so mantissa 23 with
                            // exponent 5 shows "2.3E-5". Exponent 0 means no value yet.
                            if (stat.cberMantissa == 0 && stat.cberExponent == 6) cberText.setText("<1.0E-6");
                            else if (stat.cberExponent != 0) cberText.setText( (int)(stat.cberMantissa / 10) + "." + (int)(stat.cberMantissa % 10) + "E-" + stat.cberExponent);
                            else cberText.setText("-- E--");
                            // Rating goes by exponent, then mantissa: 2.3E-4 is good, 6.0E-4 is
                            // warning, 1.0E-3 is warning, and 5.0E-3 is bad. Exponent 0 counts as
                            // an exponent below 3, so it is bad.
                            if ((stat.cberExponent >= 5) || ((stat.cberExponent == 4) && (stat.cberMantissa <= 50))) cberImage.setImageDrawable(goodDrawable);
                            else if ((stat.cberExponent == 3) && (stat.cberMantissa >= 50) || (stat.cberExponent < 3)) cberImage.setImageDrawable(badDrawable);
                            else cberImage.setImageDrawable(warningDrawable);
                        }
                        else if (stat.standard == 2)
                        {
                            lockImage.setImageDrawable(dvbt2Drawable);
                            cberTitle.setText(getResources().getString(R.string.text_per));
                            // Same scheme as CBER, with mantissa 0 at exponent 5 shown as
                            // "<1.0E-5".
                            if (stat.perMantissa == 0 && stat.perExponent == 5) cberText.setText("<1.0E-5");
                            else if (stat.perExponent != 0) cberText.setText( (int)(stat.perMantissa / 10) + "." + (int)(stat.perMantissa % 10) + "E-" + stat.perExponent);
                            else cberText.setText("-- E--");
                            if ((stat.perExponent >= 5) || ((stat.perExponent == 4) && (stat.perMantissa <= 50))) cberImage.setImageDrawable(goodDrawable);
                            else if ((stat.perExponent == 3) && (stat.perMantissa >= 50) || (stat.perExponent < 3)) cberImage.setImageDrawable(badDrawable);
                            else cberImage.setImageDrawable(warningDrawable);
                        }
                    }
                    // No hay señal en el canal
                    else
                    {
                        // Without signal, every value shows dashes and bad icons.
                        lockImage.setImageDrawable(errorDrawable);
                        levelText.setText("-- dBµV");
                        cnrText.setText("-- dB");
                        cberTitle.setText(getResources().getString(R.string.text_cber));
                        cberText.setText("-- E--");
                        cnrImage.setImageDrawable(badDrawable);
                        cberImage.setImageDrawable(badDrawable);
                    }

                    // Actualización de la barra de progreso
                    if (monProgress.getProgress() == 4) monProgress.setProgress(0);
                    else monProgress.incrementProgressBy(1);
                }
                else // no monitorizando
                {
                    // Worker not alive: the whole display is reset, including the entry label and
                    // the progress bar.
                    lockImage.setImageDrawable(errorDrawable);
                    entryText.setText("--");
                    entryText.setTextColor(defaultTextColors);
                    levelText.setText("-- dBµV");
                    cnrText.setText("-- dB");
                    cberTitle.setText(getResources().getString(R.string.text_cber));
                    cberText.setText("-- E--");
                    cnrImage.setImageDrawable(badDrawable);
                    cberImage.setImageDrawable(badDrawable);
                    monProgress.setProgress(0);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    // Detiene el proceso de monitorización
    private void stopMonitor()
    {
        // Selecting "--" and setting channel 0 end the worker loop. join then waits for the
        // current read and one-second sleep to finish, and is skipped when the thread has already
        // ended or never started.
        channelSpinner.setSelection(0);
        setChannel((byte) 0);
        if (monitorThread.isAlive())
        {
            try { monitorThread.join(); }
            catch (InterruptedException e) { e.printStackTrace(); }
        }
    }

    // Construye el informe con todos los canales disponibles
    private void buildReport()
    {
        // Channel bytes come from the map, including the 0 of "--", and are sorted; this local
        // list hides the field of the same name.
        ArrayList<Byte> channelList = new ArrayList<>(channelMap.values());
        Collections.sort(channelList);
        ChannelReading reading = null;
        results.clear();
        ChannelReading min1;
        ChannelReading min2;
        ChannelReading min3;

        try
        {
            // The first read goes to the first sorted value and is followed by a three-second wait
            // before the sweep; failures here are ignored.
            monitorService.monitor(channelList.get(0));
            Thread.sleep(3000);
        }
        catch (Exception ex)
        {
        }

        // Paused is set for the sweep and is cleared again on every return path below.
        monitorService.setPaused(true);
        // Set true here; a cancel from the progress dialog turns it false, and the sweep notices
        // at the start of the next channel.
        setRunning(true);

        for (byte ch : channelList)
        {
            // Informa del canal a monitorizar
            if (ch != 0)
            {
                min1 = min2 = min3 = null;
                if (!isRunning())
                {
                    // On cancel the device is sent channel 0 and no report is built.
                    if (monitorService.isConnected())
                    {
                        try { monitorService.monitor((byte) 0); }
                        catch (CommandException ex) {}
                    }
                    monitorService.setPaused(false);
                    return; // Salida en modo cancelación
                }

                // Actualiza el diálogo de progreso en el hilo principal
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Message and progress are set on the UI thread; progress gains one for
                        // each nonzero channel, against a maximum equal to the spinner list size.
                        progressDialog.setMessage(getResources().getString(R.string.pdf_mon_channel) + " " + ch);
                        progressDialog.setProgress(progressDialog.getProgress() + 1);
                    }
                });

                // Up to 14 reads 500 ms apart, about seven seconds, stopping early at the first
                // locked reading whose CBER (standard 1) or PER (standard 2) exponent is nonzero.
                for (int i = 0; i < 14; i++)
                {
                    try
                    {
                        min1 = monitorService.monitor(ch);
                        if ((min1 != null) &&
                                ((min1.standard == 1 && min1.cberExponent != 0) ||
                                        (min1.standard == 2 && min1.perExponent != 0)) &&
                                min1.lock == 1) break;
                        Thread.sleep(500);
                    }
                    catch (Exception ex) {}
                }
                // Two more reads follow, 500 ms apart, however the loop ended.
                try
                {
                    min2 = monitorService.monitor(ch);
                    Thread.sleep(500);
                }
                catch (Exception ex) {}
                try { min3 = monitorService.monitor(ch); }
                catch (Exception ex) {}
                // A lost connection ends the sweep without building a report.
                if (!monitorService.isConnected())
                {
                    monitorService.setPaused(false);
                    return;
                }

                // Starts from the latest non-null reading (min3, then min2, then min1); with none
                // at all, the sweep stops as it does on a cancel.
                if (min3 != null) reading = min3;
                else if (min2 != null) reading = min2;
                else
                {
                    if (min1 != null) reading = min1;
                    else
                    {
                        if (monitorService.isConnected())
                        {
                            try { monitorService.monitor((byte) 0); }
                            catch (CommandException ex) {}
                        }
                        monitorService.setPaused(false);
                        return;
                    }
                }

                // Then the highest CNR wins, with later reads kept on ties: CNR 20, 24 and 22 for
                // min3, min2 and min1 picks min2, since 22 is not above 24.
                if ((min2 != null) &&
                        (min2.cnr > reading.cnr)) reading = min2;
                if ((min1 != null) &&
                        (min1.cnr > reading.cnr)) reading = min1;

                // ajuste de nivel en función del dispositivo usado para la lectura
                if (ProductCatalog.isBasicSat(monitorService.deviceReference))
                    reading.level -= 4;

                // For basic sat devices, the stored level has already been lowered by 4 dB above,
                // checked against the controller's deviceReference.
                results.add(reading);
            }
        }
        // After the last channel, the device is set back to channel 0 and unpaused before the PDF
        // is built.
        if (monitorService.isConnected())
        {
            try { monitorService.monitor((byte) 0); }
            catch (CommandException ex) {}
        }
        monitorService.setPaused(false);

        // Construir PDF usando los datos del objeto proporcionado
        pdfWriter = new PdfReport(mainActivity.getApplicationContext(), monitorService);
        // Results from this sweep, plus the dialog's user, place and description, go into the
        // report kept in pdfWriter.
        pdfWriter.buildReport(reportUser, reportPlace, reportDescription, results);

        // Flags the controller for a reset, then asks where to save; the file is written when the
        // picker returns.
        monitorService.setResetRequested(true);
        launchSaveDocument();
    }

    // Obtiene el canal actual
    private byte getChannel()
    {
        // Read under the same lock as setChannel, since the worker and the UI thread both use it.
        synchronized (currentChannel)
        {
            return currentChannel;
        }
    }

    // Obtiene el último estado recibido
    private ChannelReading getStatus()
    {
        // This returns a copy taken under the lock, so later reads see one consistent reading.
        synchronized (lastStatus)
        {
            ChannelReading copy = new ChannelReading();
            copy.header = lastStatus.header;
            copy.lock = lastStatus.lock;
            copy.standard = lastStatus.standard;
            copy.level = lastStatus.level;
            copy.levelDecimal = lastStatus.levelDecimal;
            copy.cnr = lastStatus.cnr;
            copy.cnrDecimal = lastStatus.cnrDecimal;
            copy.cberMantissa = lastStatus.cberMantissa;
            copy.cberExponent = lastStatus.cberExponent;
            copy.berMantissa = lastStatus.berMantissa;
            copy.berExponent = lastStatus.berExponent;
            copy.perMantissa = lastStatus.perMantissa;
            copy.perExponent = lastStatus.perExponent;
            copy.auxMantissa = lastStatus.auxMantissa;
            copy.auxExponent = lastStatus.auxExponent;
            copy.error = lastStatus.error;
            return copy;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_monitor_avantx, container, false);

        // Recoger el puntero al servicio compartido
        mainActivity = (MainActivity) getActivity();
        // The controller, band table and results list all come from the activity's connection
        // object, so this fragment works on state it does not own.
        monitorService = mainActivity.connection;
        bandTable = monitorService.statusRegister;
        results = monitorService.messageQueue;
        // The thread is created but not started; the spinner listener starts it on the first move
        // from "--" to a channel.
        monitorThread = new Thread(self);

        // Definición de los icconos a usar en la vista
        okDrawable       = ContextCompat.getDrawable(getContext(), R.drawable.ic_ok);
        errorDrawable    = ContextCompat.getDrawable(getContext(), R.drawable.ic_error);
        // Good and ok share the ok icon; bad and error share the error icon.
        goodDrawable     = ContextCompat.getDrawable(getContext(), R.drawable.ic_ok);
        warningDrawable  = ContextCompat.getDrawable(getContext(), R.drawable.ic_warning);
        badDrawable      = ContextCompat.getDrawable(getContext(), R.drawable.ic_error);
        dvbtDrawable     = ContextCompat.getDrawable(getContext(), R.drawable.dvb_t);
        dvbt2Drawable    = ContextCompat.getDrawable(getContext(), R.drawable.dvb_t2);

        // Definición del spinner de selección de canal a monitorizar
        channelSpinner = rootView.findViewById(R.id.spinner_ch);
        channelList = new ArrayList();
        channelMap = new HashMap();
        channelAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, channelList);
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The list is filled before the adapter is set on the spinner.
        refreshChannelList();
        channelSpinner.setAdapter(channelAdapter);

        // Creación del evento de selección
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                byte channel;
                byte oldChannel;

                Spinner channelMon = rootView.findViewById(R.id.spinner_ch);
                // Looks the label up in channelMap to get the channel byte.
                channel = (byte) channelMap.get(channelMon.getSelectedItem());
                // Moving between two nonzero channels starts nothing; the running worker reads the
                // new channel on its next poll.
                oldChannel = getChannel();
                setChannel(channel); // actualiza el canal actual para informar al hilo

                // Comienza el hilo de monitorización en caso de no estar activo
                if (oldChannel == 0 && channel != 0)
                {
                    // A Thread cannot be started twice, so the old one is let finish and is
                    // replaced by a new one.
                    if (monitorThread.getState() == Thread.State.NEW)
                        monitorThread.start();
                    else
                    {
                        // The thread has run before: the channel is zeroed so the old worker
                        // leaves its loop, the listener waits for it, and the channel is restored
                        // before the new thread reads it.
                        setChannel((byte) 0);
                        try { monitorThread.join(); }
                        catch (InterruptedException e) { e.printStackTrace(); }
                        setChannel(channel);
                        monitorThread = new Thread(self);
                        monitorThread.start();
                    }
                    monProgress.setProgress(0);
                }

                // Restablece la información de diagnóstico
                levelText.setText("-- dBµV");
                // The previous channel's values are cleared at once, so nothing stale shows until
                // the next reading arrives.
                cnrText.setText("-- dB");
                cberText.setText("-- E--");
                lockImage.setImageDrawable(errorDrawable);
                cnrImage.setImageDrawable(badDrawable);
                cberImage.setImageDrawable(badDrawable);

                // Actualiza el indicador de entrada
                if (channel == 0)
                {
                    entryText.setText("--");
                    entryText.setTextColor(defaultTextColors);
                    monProgress.setProgress(0);
                }
                else
                {
                    // Identificación de la banda inicial correspondiente
                    int initialPage = bandTable.indexOfPage(channel);
                    // indexOfPage gives the band page 0 to 3, shown one-based. Each page has its
                    // own label colour, and any other result leaves the colour as it was.
                    entryText.setText(getResources().getString(R.string.title_vhf_uhf) + " " + (initialPage + 1));
                    switch (initialPage)
                    {
                        case 0:
                            entryText.setTextColor(ContextCompat.getColor(getContext(), R.color.orange));
                            break;
                        case 1:
                            entryText.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
                            break;
                        case 2:
                            entryText.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                            break;
                        case 3:
                            entryText.setTextColor(ContextCompat.getColor(getContext(), R.color.color_vhf_first));
                            break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent)
            {
            }
        });

        // Botones adelante y atrás para la selección del siguiente canal en el spinner
        prevButton = rootView.findViewById(R.id.button_before);
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stops at index 0, so "--" is the lowest position reachable; selecting it fires
                // the listener just like a manual pick.
                int pos = channelSpinner.getSelectedItemPosition();
                if (pos == 0) return;
                channelSpinner.setSelection(--pos);
            }
        });
        nextButton = rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int count = channelSpinner.getCount();
                int pos = channelSpinner.getSelectedItemPosition();
                // Stops at the last entry.
                if (pos == (count - 1)) return;
                channelSpinner.setSelection(++pos);
            }
        });

        // Creación de los componentes de información básicos
        stateText = rootView.findViewById(R.id.txt_estado);
        lockImage = rootView.findViewById(R.id.image_lock);
        lockImage.setImageDrawable(errorDrawable);
        entryText = rootView.findViewById(R.id.txt_entrada);
        entryText.setText("--");
        // Kept so the entry label's colour can be restored when no channel is selected.
        defaultTextColors = entryText.getTextColors();
        levelText = rootView.findViewById(R.id.txt_nivel);
        levelText.setText("-- dBµV");
        cnrText = rootView.findViewById(R.id.txt_cnr);
        cnrText.setText("-- dB");
        cberTitle = rootView.findViewById(R.id.title_cber);
        cberTitle.setText(getResources().getString(R.string.text_cber));
        cberText = rootView.findViewById(R.id.txt_cber);
        cberText.setText("-- E--");
        cnrImage = rootView.findViewById(R.id.image_cnr);
        cnrImage.setImageDrawable(badDrawable);
        cberImage = rootView.findViewById(R.id.image_cber);
        cberImage.setImageDrawable(badDrawable);
        monInfoText = rootView.findViewById(R.id.txt_mon_info);

        // Creación del indicador de progreso visual
        monProgress = rootView.findViewById(R.id.progressBar_mon);
        monProgress.setProgress(0);
        // A max of 4 gives the five steps that updateView cycles through.
        monProgress.setMax(4);

        // Creación del botón de generación del informe PDF
        pdfButton = rootView.findViewById(R.id.button_pdf);
        pdfButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPdfDialog();
            }
        });

        // Enlace con diversos elementos de la estructura general
        monTable = rootView.findViewById(R.id.tabla_mon);

        // Actualiza la vista con la información ya recibida
        updateView();
        return rootView;
    }

    // Detiene la monitorización
    @Override
    public void onDestroy()
    {
        // Stopping is repeated in onPause, onStop and onDestroy; a later call finds the thread no
        // longer alive and skips the join.
        stopMonitor();
        super.onDestroy();
    }

    // Detiene la monitorización
    @Override
    public void onPause()
    {
        stopMonitor();
        super.onPause();
    }

    // Recarga la lista de canales y la vista
    @Override
    public void onResume()
    {
        super.onResume();
        // The list is rebuilt from the current band table each time the fragment resumes.
        refreshChannelList();
        updateView();
    }

    // Detiene la monitorización
    @Override
    public void onStop()
    {
        stopMonitor();
        super.onStop();
    }

    @Override
    public void onCleared()
    {
    }

    @Override
    public void onReferenceSelected(int position)
    {
        // A new variant changes which start channels pass the code length check, so the list and
        // the view are rebuilt.
        variant = position;
        refreshChannelList();
        updateView();
    }

    @Override
    protected void finalize() throws Throwable
    {
        stopMonitor();
        super.finalize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Retorno desde el formulario de relleno del informe
        if (requestCode == PDF_REPORT_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Report fields come from the dialog's extras under "user", "description" and
                // "place".
                reportUser = data.getStringExtra("user");
                reportDescription = data.getStringExtra("description");
                reportPlace = data.getStringExtra("place");

                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle(getResources().getString(R.string.pdf_generating));
                progressDialog.setMessage(getResources().getString(R.string.pdf_starting));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The max is the spinner list size, which also counts the "--" entry.
                progressDialog.setMax(channelList.size());
                progressDialog.setProgress(0);
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.avant9_progress_horizontal_holo_light));
                // Only touches outside are blocked, so a back press can still cancel. Cancel only
                // clears the running flag, leaving buildReport to stop at its next channel check.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        setRunning(false);
                    }
                });
                progressDialog.show();

                // The sweep sleeps and waits on the device, so it runs off the UI thread; the
                // dialog is dismissed on the UI thread once buildReport returns by any path.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        buildReport();

                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }).start();
            }
        }
        else if ((requestCode == CREATE_REPORT_DOCUMENT) &&
                (resultCode == Activity.RESULT_OK))
        {
            // Nothing is written without a Uri and a report built by buildReport.
            if (data != null)
            {
                pdfUri = data.getData();
                if (pdfUri == null) return;
                if (pdfWriter == null) return;
                // A successful write shows the saved message and opens the file in a viewer; a
                // failed write shows the error message.
                if (pdfWriter.writeToUri(pdfUri))
                {
                    Toast.makeText(getContext(), getResources().getString(R.string.pdf_saved_in), Toast.LENGTH_LONG).show();
                    openPdf(pdfUri);
                }
                else Toast.makeText(getContext(), getResources().getString(R.string.message_error_saving_pdf), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void run()
    {
        ChannelReading stat;

        // Runs until the channel is set to 0, rereading it on each pass, so a new selection
        // applies on the next poll.
        while(getChannel() != 0)
        {
            // While disconnected, the read and the sleep are skipped and the loop checks again at
            // once.
            if (monitorService.isConnected())
            {
                try
                {
                    stat = monitorService.monitor(getChannel());
                    // Only readings with error 0 are stored and shown; others are dropped, but the
                    // one-second pause still follows.
                    if (stat.error == 0)
                    {
                        copyStatus(stat);
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                updateView();
                            }
                        });
                    }

                    Thread.sleep(1000);
                }
                catch (CommandException e)
                {
                    e.printStackTrace();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // On exit, channel 0 is sent to the device if it is still connected.
        if (monitorService.isConnected())
        {
            try { monitorService.monitor((byte) 0); }
            catch (CommandException e) { e.printStackTrace(); }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments, variant keeps its default of 0.
        if (getArguments() != null)
            variant = getArguments().getInt("variante");
    }
}
