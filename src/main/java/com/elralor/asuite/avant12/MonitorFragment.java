/*
 * Shows live reception readings for one channel picked from a spinner, and builds a PDF report
 * that covers every listed channel. Picking a non-zero channel starts a background loop (run) that
 * asks deviceConnection to monitor that channel about once a second. Samples come in through
 * onSampleReceived, which copies them and redraws the screen through updateUi. The current
 * channel, guarded by channelLock, is the shared switch: setting it to 0 ends the loop, and
 * stopMonitoring does that and waits for the thread on pause, stop and destroy. For a report, the
 * export dialog's answer triggers generatePdfReport, which steps the device through each channel
 * while savingFlag sends samples into the measurements map, then builds the document and asks
 * where to save it through saveLauncher.
 */
package com.elralor.asuite.avant12;

import android.app.Activity;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.elralor.asuite.R;

import widget.DeviceUtils;
import widget.DeviceException;
import widget.PdfExportDialog;
import widget.ProgressCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own Runnable for the polling thread and as a ProgressCallback, the interface that
 * supplies onProgress and onDone.
 */
public class MonitorFragment extends Fragment implements ProgressCallback, Runnable {


    private ImageView beforeButton, nextButton, lockImage, pdfButton;

    private ImageView cnrImage, cberImage;
    private TextView cnrText, cberText, levelText, inputText, statusText, cberTitle, infoText;
    private ProgressBar progressBar;
    private TableLayout channelTable;
    private Spinner channelSpinner;
    private View rootView;
    // Variantes DVBT
    private Drawable dvbtDrawable, dvbt2Drawable,
            okDrawable, lockErrorDrawable,
            cnrOkDrawable, warningDrawable, errorDrawable;
    /**
     * Original colours of inputText, taken before any group colour is applied, so they can be
     * restored when no channel is selected.
     */
    private ColorStateList defaultTextColors;

    /**
     * Maps each spinner label to its channel number as a byte; the label "--" maps to 0, meaning
     * no channel. Its values also set which channels the PDF report measures.
     */
    private HashMap channelMap;
    /**
     * Spinner labels behind channelAdapter; index 0 is always "--" and loadChannels keeps the rest
     * in ascending numeric order.
     */
    private ArrayList channelList;
    private ArrayAdapter channelAdapter;
    /**
     * Device variant, read from the fragment arguments and replaced in onProgress; it sets the
     * lowest listed channel, whether the screen is usable, and the level correction.
     */
    private int variant;           // Variante
    /**
     * Channel being monitored, 0 for none; accessed through getCurrentChannel and
     * setCurrentChannel under channelLock, because the polling thread reads it while UI code
     * changes it.
     */
    private Byte monitorChannel = 0;
    private final Object channelLock = new Object();
    /**
     * Thread running run(); a Thread can be started only once, so the spinner listener makes a new
     * one after the previous one has ended.
     */
    private Thread monitorThread = null;
    /**
     * Monitor held by updateUi so that refreshes from different threads do not interleave.
     */
    private Boolean stateLock = new Boolean(true);
    private String statusMessage;
    /**
     * Static reference to the hosting MainActivity, set in onCreateView and used for the progress
     * dialog and the fragment manager.
     */
    static MainActivity activity;
    /**
     * Copy of the last sample received, filled field by field in copySample; it is also the lock
     * object for that copy.
     */
    private ChannelMeasurement latestSample = new ChannelMeasurement();

    /**
     * Report results keyed by channel as Integer; generatePdfReport clears and refills it, and
     * onSampleReceived updates it while savingFlag is set.
     */
    HashMap measurements = new HashMap();
    private AvantDevice deviceConnection;
    /**
     * Channel layout from the device: four groups of SwitchSetting entries that fill the spinner,
     * plus groupOf to find a channel's input.
     */
    private DeviceConfig channelPlan;
    /**
     * Holds this fragment so it can be passed as the Runnable when a polling thread is created.
     */
    private MonitorFragment self = null;
    /**
     * Holds the last generated report until the user picks a save location; saveLauncher then
     * writes it out.
     */
    private PdfReportBuilder reportWriter;
    /**
     * Operator, place and description from the export dialog, passed into the report.
     */
    String reportUser = "";
    String reportPlace = "";
    String reportDescription = "";
    private Uri pdfUri = null;
    /**
     * True while a report is being gathered; it makes onSampleReceived store samples in
     * measurements instead of redrawing the screen.
     */
    private Boolean savingFlag = false;


    /**
     * Stores this in self; the variant comes in through newInstance arguments, not through the
     * constructor.
     */
    public MonitorFragment() {
        self = this;
    }

    /**
     * Ends live monitoring and blocks until the polling thread finishes. Position 0 shows "--" in
     * the spinner, and channel 0 makes the loop in run() exit at its next check. join then waits,
     * which can take up to the one-second sleep in that loop.
     */
    private void stopMonitoring() {
        channelSpinner.setSelection(0);
        setCurrentChannel((byte) 0);
        if (monitorThread.isAlive()) {
            try {
                monitorThread.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Gathers one measurement per listed channel on a worker thread, then builds the PDF and opens
     * the save picker. Each channel is polled until a locked sample with a non-zero error-rate
     * exponent is seen, or until 14 tries of 500 ms (about 7 s) run out. Two more 500 ms cycles
     * follow. Samples reach the ChannelMeasurement placed in measurements only through
     * onSampleReceived, while setSaving(true) is in effect.
     */
    private void generatePdfReport(final String user, final String place, final String description) {

        /*
        Update the user interface
         */
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress dialog with a message line, which is filled with "CH nn" as each
                // channel is reached.
                activity.showProgress(getResources().getString(R.string.pdf_generating), 70000);
                activity.progressDialog.setMessageVisible(true);
            }
        });

        /*
        Start generating the document in a new thread
         */
        Thread saveDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Must be set before any polling below; otherwise onSampleReceived redraws the
                // screen and the records in measurements stay empty.
                setSaving(true);
                // Takes the channel numbers from the map values and sorts them, so channels are
                // measured in ascending order; the 0 from "--" sorts first and is skipped below.
                ArrayList<Byte> orderedChannels = new ArrayList<Byte>(channelMap.values());
                Collections.sort(orderedChannels);
                // Drops records left from an earlier report.
                measurements.clear();

                for (byte channelNumberLoop: orderedChannels) {
                    if (channelNumberLoop != 0) {
                        // Update the UI
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Two-digit format, so channel 5 shows as "CH 05".
                                activity.progressDialog.setMessage("CH " +
                                        String.format("%02d", channelNumberLoop));
                            }
                        });
                        // A fresh record for this channel, put into measurements before polling so
                        // that incoming samples for the channel find it and update it.
                        ChannelMeasurement info = new ChannelMeasurement();
                        info.channel = channelNumberLoop;
                        measurements.put((int) channelNumberLoop, info);
                        // Each pass asks for the channel once; if there is still no locked sample
                        // with a usable error rate, it sleeps 500 ms and retries. Standard 1 needs
                        // cberExponent, standard 2 needs perExponent, and any other standard keeps
                        // waiting. A thrown exception skips to the next pass without the sleep.
                        for (int attempt= 0; attempt < 14 ; attempt++){
                            try {
                                deviceConnection.setMonitoring(channelNumberLoop);
                                if (info.lockState != 1) {
                                    Thread.sleep(500);
                                    continue;
                                }
                                switch (info.standard) {
                                    case 1:
                                        if (info.cberExponent == 0) {
                                            Thread.sleep(500);
                                            continue;
                                        }
                                        break;
                                    case 2:
                                        if (info.perExponent == 0) {
                                            Thread.sleep(500);
                                            continue;
                                        }
                                        break;
                                    default:
                                        Thread.sleep(500);
                                        continue;
                                }
                                // Reached only when the sample is complete, ending the attempts
                                // for this channel early.
                                break;
                            }
                            catch (Exception e) {
                                continue;
                            }

                        }
                        // Espera otro ciclo para asegurar el dato más actualizado
                        try {
                            // Extra settling cycle; failures here are ignored so that one channel
                            // cannot stop the report.
                            Thread.sleep(500);
                            deviceConnection.setMonitoring(channelNumberLoop);
                        } catch (Exception e) {}
                        try {
                            Thread.sleep(500);
                            deviceConnection.setMonitoring(channelNumberLoop);
                        } catch (Exception e) {}
                    }
                }
                // Sends channel 0, the value used here for no channel, only while still connected.
                if (deviceConnection.isConnected()) {
                    try {
                        deviceConnection.setMonitoring((byte) 0);
                    } catch (Exception e) {}
                }
                // Created after all channels are measured, replacing any earlier builder, so
                // saveLauncher writes this report.
                reportWriter = new PdfReportBuilder(activity.getApplicationContext(),
                        deviceConnection);
                // Copies the records out of the map and sorts them by ChannelMeasurement's own
                // ordering, because HashMap iteration order is not defined.
                ArrayList<ChannelMeasurement> recordsToSort = new ArrayList<ChannelMeasurement>();
                for (Map.Entry entry : (Set<Map.Entry>) measurements.entrySet()) {
                    Integer channel = (Integer) entry.getKey();
                    ChannelMeasurement record = (ChannelMeasurement) entry.getValue();
                    recordsToSort.add(record);
                }
                Collections.sort(recordsToSort);
                reportWriter.buildPdf(user, place, description, recordsToSort);
                deviceConnection.setResponsePending(true);
                // Opens the system save picker and returns at once; the file is written later, in
                // saveLauncher's callback, after this thread has hidden the progress and cleared
                // savingFlag.
                launchCreateDocument();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideProgress();
                    }
                });
                // From here on, samples go back to redrawing the screen.
                setSaving(false);
            }
        });
        saveDataThread.start();
    }

    /**
     * Reads the monitored channel under channelLock; 0 means none.
     */
    private byte getCurrentChannel() {
        byte retVal;
        synchronized (channelLock) {
            retVal = monitorChannel;
        }
        return retVal;
    }

    /**
     * Returns the device's monitorData object itself, read while holding latestSample's lock;
     * callers read its fields directly.
     */
    private ChannelMeasurement getLatestSample() {
        ChannelMeasurement retVal;
        synchronized (latestSample) {
            retVal = deviceConnection.monitorData;
        }
        return retVal;
    }

    private Boolean getSavingFlag() {
        Boolean retVal;
        synchronized (savingFlag) {
            retVal = savingFlag;
        }
        return retVal;
    }


    /**
     * Creates the fragment with the device variant stored under "variante", which onCreate reads
     * back.
     */
    public static MonitorFragment newInstance(int param1) {
        MonitorFragment fragment = new MonitorFragment();
        Bundle args = new Bundle();
        args.putInt("variante", param1);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Asks another app to display the saved PDF and grants it read access to the URI; any failure,
     * such as no app able to open it, is ignored.
     */
    private void openPdf(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        catch (Exception e) {}
    }
    /**
     * Stops live monitoring before showing the export dialog, so channel 0 is selected. The
     * dialog's answer comes back through the fragment result listener set in onCreateView.
     */
    private void showPdfDialog() {
        stopMonitoring();
        PdfExportDialog dialog = PdfExportDialog.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "DialogPDF");
    }

    /**
     * Opens the system picker for a new PDF with a suggested name built from the current local
     * time: "Avant12_report_" followed by yyMMdd and then HHmm, so a report made at 09:05 ends in
     * "0905.pdf".
     */
    private void launchCreateDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setType("application/pdf");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMdd");

        String defaultFileName = "Avant12_report_" + dateFormatter.format(c.getTime());
        dateFormatter = new SimpleDateFormat("HHmm");
        defaultFileName += dateFormatter.format(c.getTime()) + ".pdf";
        intent.putExtra(Intent.EXTRA_TITLE, defaultFileName);
        saveLauncher.launch(intent);
    }
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment is created. On RESULT_OK with a URI and a built report, it writes the
     * report there. Success shows a toast and opens the file, failure shows an error toast, and a
     * cancel does nothing.
     */
    ActivityResultLauncher<Intent> saveLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent resultData = result.getData();
                        if (resultData != null) {
                            pdfUri = resultData.getData();
                            if (pdfUri != null && reportWriter != null) {
                                if (reportWriter.saveTo(pdfUri)) {
                                    Toast.makeText(MonitorFragment.this.getContext(),
                                            getResources().getString(R.string.pdf_saved_in), Toast.LENGTH_LONG).show();
                                    openPdf(pdfUri);
                                }
                                else {
                                    Toast.makeText(MonitorFragment.this.getContext(),
                                            getResources().getString(R.string.message_error_saving_pdf), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
    );

    private void setSaving(Boolean status) {
        synchronized (savingFlag) {
            savingFlag = status;
        }
    }

    private void setCurrentChannel(byte ch) {
        synchronized (channelLock) {
            monitorChannel = ch;
        }
    }

    /**
     * Copies every field of the sample into latestSample under its own lock, so latestSample keeps
     * its identity as a lock while its contents change.
     */
    private void copySample(ChannelMeasurement source) {
        synchronized (latestSample) {
            latestSample.channel = source.channel;
            latestSample.lockState = source.lockState;
            latestSample.standard = source.standard;
            latestSample.level = source.level;
            latestSample.cnrRaw = source.cnrRaw;
            latestSample.cberMantissa = source.cberMantissa;
            latestSample.cberExponent = source.cberExponent;
            latestSample.flagA = source.flagA;
            latestSample.flagB = source.flagB;
            latestSample.perMantissa = source.perMantissa;
            latestSample.perExponent = source.perExponent;
            latestSample.extraA = source.extraA;
            latestSample.extraB = source.extraB;
            latestSample.extraC = source.extraC;
        }
    }

    /**
     * Rebuilds the spinner entries from channelPlan, with "--" (channel 0) always first. For each
     * SwitchSetting in the four groups whose position is at least the variant's minimum channel,
     * it adds that channel plus band further consecutive channels; position 21 with band 2 adds
     * 21, 22 and 23. A channel produced twice appears twice in the list but once in the map.
     */
    private void loadChannels() {
        channelList.clear();
        channelMap.clear();
        channelMap.put("--", (byte) 0);
        channelList.add("--");

        for (byte rangeIndex= 0; rangeIndex<4; rangeIndex++) {
            for(byte channelIndex=0; channelIndex<channelPlan.groups[rangeIndex].size();
                channelIndex++){
                int ch = ((SwitchSetting) channelPlan.groups[rangeIndex].get(channelIndex)).position;
                int currentBand = ((SwitchSetting) channelPlan.groups[rangeIndex].get(channelIndex)).band;
                if (ch >= DeviceUtils.minChannelFor(variant)) {
                    channelMap.put("" + ch, (byte) ch);
                    channelList.add("" + ch);
                    while (currentBand > 0) {
                        ch = ch + 1;
                        channelMap.put("" + ch, (byte) ch);
                        channelList.add("" + ch);
                        currentBand--;
                    }
                }
            }
        }

        // Sorts only from index 1 so "--" stays first; labels compare as numbers, so "9" comes
        // before "21" instead of after it as in text order.
        Collections.<String>sort(channelList.subList(1, channelList.size()),
                new Comparator<String>() {
            @Override
            public int compare(String p0, String p1) {
                int i1 = Integer.valueOf(p0);
                int i2 =  Integer.valueOf(p1);
                return i1 - i2;
            }
        });

        // The list was changed in place, so the adapter must be told to redraw.
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the screen and wires it to the device. deviceConnection and channelPlan must be set
     * before loadChannels. The polling thread is only created here, not started; the spinner
     * listener starts it when a channel is chosen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_monitor_avantx,
                container, false);
        activity = (MainActivity) getActivity();
        deviceConnection = activity.deviceController;
        channelPlan = deviceConnection.deviceConfig;
        monitorThread = new Thread(self);

        okDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_ok);
        lockErrorDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_error);
        cnrOkDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_ok);
        warningDrawable  = ContextCompat.getDrawable(getContext(), R.drawable.ic_warning);
        errorDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_error);
        dvbtDrawable = ContextCompat.getDrawable(getContext(), R.drawable.dvb_t);
        dvbt2Drawable = ContextCompat.getDrawable(getContext(), R.drawable.dvb_t2);

        channelSpinner = rootView.findViewById(R.id.spinner_ch);
        channelList = new ArrayList();
        channelMap = new HashMap();
        channelAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, channelList);
        channelAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        // Fills channelList before the adapter is attached, so the spinner starts with "--" and
        // the sorted channels.
        loadChannels();

        channelSpinner.setAdapter(channelAdapter);
        // On each selection it records the new channel and starts polling only on a move from 0 to
        // a real channel. It resets all readings to placeholders until a new sample arrives and
        // shows which input the channel belongs to.
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Spinner canal = rootView.findViewById(R.id.spinner_ch);
                String ch_text = (String) canal.getSelectedItem();
                // Labels come only from channelMap, so the lookup finds a value; "--" gives 0.
                byte newStream = (byte) channelMap.get(ch_text);
                byte oldStream = getCurrentChannel();
                setCurrentChannel(newStream);
                // A switch between two real channels needs no new thread, because the running loop
                // reads the new channel on its next pass.
                if (oldStream == 0 && newStream != 0) {
                    activity.showProgress("", 5000);
                    // A Thread cannot be started twice: the one made in onCreateView is started
                    // while still NEW, and one that has ended is replaced.
                    if (monitorThread.getState() == Thread.State.NEW) {
                        monitorThread.start();
                    }
                    else if (!monitorThread.isAlive()) {
                        monitorThread = new Thread(self);
                        monitorThread.start();
                    }
                    progressBar.setProgress(0);
                }
                levelText.setText("-- dB\u00b5V");
                cnrText.setText("-- dB");
                cberText.setText("-- E--");
                lockImage.setImageDrawable(lockErrorDrawable);
                cnrImage.setImageDrawable(errorDrawable);
                cberImage.setImageDrawable(errorDrawable);
                if (newStream != 0 ) {
                    // groupOf returns a zero-based input index, shown one-based after the title
                    // string; group 2 reads as input 3 in green.
                    int groupId = channelPlan.groupOf(newStream);

                    String input = getResources().getString(R.string.title_vhf_uhf) +
                            " " + (groupId+1);
                    inputText.setText(input);
                    switch (groupId) {
                        case 0:
                            inputText.setTextColor(ContextCompat.getColor(MonitorFragment.this.getContext(),
                                    R.color.orange));
                            break;
                        case 1:
                            inputText.setTextColor(ContextCompat.getColor(MonitorFragment.this.getContext(),
                                    R.color.blue));
                            break;
                        case 2:
                            inputText.setTextColor(ContextCompat.getColor(MonitorFragment.this.getContext(),
                                    R.color.green));
                            break;
                        case 3:
                            inputText.setTextColor(ContextCompat.getColor(MonitorFragment.this.getContext(),
                                    R.color.color_vhf_first));
                            break;
                        default:
                            break;
                    }
                }
                else {
                    // No channel: clear the input label and restore the colours saved in
                    // defaultTextColors.
                    inputText.setText("--");
                    inputText.setTextColor(defaultTextColors);
                    progressBar.setProgress(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Seleccionar el canal anterior
        beforeButton = rootView.findViewById(R.id.button_before);
        // Moves one entry up and stays on the first entry; the selection listener then switches
        // the channel.
        beforeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentPosition = channelSpinner.getSelectedItemPosition();
                if (currentPosition == 0) {}
                else {
                    currentPosition--;
                    channelSpinner.setSelection(currentPosition);
                }
            }
        });
        // Seleccionar el siguiente canal
        nextButton = rootView.findViewById(R.id.button_next);
        // Moves one entry down and stays on the last entry.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int elementCount = channelSpinner.getCount();
                int currentPosition = channelSpinner.getSelectedItemPosition();
                if (currentPosition == elementCount -1) {

                }
                else {
                    currentPosition++;
                    channelSpinner.setSelection(currentPosition);
                }
            }
        });
        statusText = (TextView) rootView.findViewById(R.id.txt_estado);
        lockImage = (ImageView) rootView.findViewById(R.id.image_lock);
        lockImage.setImageDrawable(lockErrorDrawable);

        inputText = (TextView) rootView.findViewById(R.id.txt_entrada);
        inputText.setText("--");
        // Saved here, before any group colour is set, so it holds the layout's own colour.
        defaultTextColors = inputText.getTextColors();
        levelText = (TextView) rootView.findViewById(R.id.txt_nivel);
        levelText.setText("-- dB\u00b5V");

        cnrText = (TextView) rootView.findViewById(R.id.txt_cnr);
        cnrText.setText("-- dB");

        cberTitle = rootView.findViewById(R.id.title_cber);
        cberTitle.setText(getResources().getString(R.string.text_cber));
        cberText = (TextView) rootView.findViewById(R.id.txt_cber);
        cberText.setText("-- E--");
        cnrImage = rootView.findViewById(R.id.image_cnr);
        cnrImage.setImageDrawable(errorDrawable);
        cberImage = (ImageView) rootView.findViewById(R.id.image_cber);
        cberImage.setImageDrawable(errorDrawable);

        infoText = rootView.findViewById(R.id.txt_mon_info);
        progressBar = rootView.findViewById(R.id.progressBar_mon);
        progressBar.setProgress(0);
        // The bar cycles from 0 to 4, one step per screen refresh while polling, as a sign of
        // activity.
        progressBar.setMax(4);

        pdfButton = rootView.findViewById(R.id.button_pdf);
        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPdfDialog();
            }
        });

        channelTable = (TableLayout) rootView.findViewById(R.id.tabla_mon);


        // The first refresh enables or disables the controls from the device's connection state.
        updateUi();

        // The PDF export dialog returns the user, place and description under these keys; getting
        // them starts report generation.
        getParentFragmentManager().setFragmentResultListener("requestKey_DialogPDF", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                reportUser = result.getString("user");
                reportPlace = result.getString("place");
                reportDescription = result.getString("description");

                generatePdfReport(reportUser, reportPlace, reportDescription);
            }
        });

        return rootView;

    }

    @Override
    public void onDestroy() {
        stopMonitoring();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Polling stops whenever the fragment pauses; onResume reloads the list but does not
        // restart polling, so a channel must be picked again.
        stopMonitoring();
        super.onPause();
    }

    @Override
    public void onDone() {

    }

    /**
     * Receives each sample and copies it into latestSample. While a report is being gathered, it
     * updates the record for the sample's channel in measurements. Otherwise it hides the progress
     * dialog and redraws the screen.
     */
    public void onSampleReceived(ChannelMeasurement sample) {
        copySample(sample);
        if (getSavingFlag()) {
            // Records exist only for channels the report has reached, so samples for other
            // channels are dropped.
            ChannelMeasurement record = (ChannelMeasurement) measurements.get((int) sample.channel);
            if (record != null) {
                record.update(sample);
            }
        }
        else {
            activity.hideProgress();
            updateUi();
        }

    }

    @Override
    public void onProgress(int variant) {
        if (monitorThread != null && !monitorThread.isAlive()) {
            this.variant = variant;
            loadChannels();
        }
        updateUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Reads the variant saved by newInstance; without arguments the field stays 0.
            variant = getArguments().getInt("variante");
            }
        }

    // Actualizar lectura de antena
    public void updateUi(){
        // Refreshes controls and readings. An unsupported variant disables everything. Otherwise
        // controls are enabled only when the device is connected and status bit 2 is set; in any
        // other case the selection goes back to "--". Readings show only while the polling thread
        // is alive and the latest sample is for the current channel. Any exception, for example
        // before the views exist, ends the refresh silently.
        try {
        synchronized (stateLock) {
            // Si el modelo no está soportado
            if (!DeviceUtils.isSupported(variant)) {
                channelSpinner.setEnabled(false);
                nextButton.setEnabled(false);
                beforeButton.setEnabled(false);
                pdfButton.setEnabled(false);
                statusMessage = MonitorFragment.this.getResources().getString(R.string.text_no_available);
                infoText.setText(statusMessage);
                infoText.setVisibility(View.VISIBLE);
            }
            else {
                if (deviceConnection.isConnected() && deviceConnection.isStatusBit2Set()) {
                    infoText.setText(" ");
                    channelSpinner.setEnabled(true);
                    nextButton.setEnabled(true);
                    beforeButton.setEnabled(true);
                    pdfButton.setEnabled(true);
                    progressBar.setVisibility(View.VISIBLE);
                }
                else {
                    if (deviceConnection.isConnected()) {
                        statusMessage = MonitorFragment.this.getResources().getString(R.string.text_no_ajus);
                    }
                    else {
                        statusMessage = MonitorFragment.this.getResources().getString(R.string.text_no_connect);
                    }
                    infoText.setText(statusMessage);
                    infoText.setVisibility(View.VISIBLE);
                    // Moving back to "--" also fires the selection listener, which sets channel 0
                    // and so ends polling.
                    channelSpinner.setSelection(0);
                    channelSpinner.setEnabled(false);
                    nextButton.setEnabled(false);
                    beforeButton.setEnabled(false);
                    pdfButton.setEnabled(false);
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (monitorThread.isAlive()) {
                    ChannelMeasurement parsedSample = getLatestSample();
                    // A sample whose channel differs from the selected one is not shown, so the
                    // placeholders set by the selection listener stay.
                    if (parsedSample.channel == getCurrentChannel()) {
                        if (parsedSample.lockState == 1) {
                            // Levels below 75 show only as "< 75 dBµV". Variants with extended
                            // precision subtract 4, so a raw 80 shows as "76 dBµV".
                            if (parsedSample.level >= 75) {
                                if (DeviceUtils.hasExtendedPrecision(variant)) {
                                    levelText.setText((parsedSample.level - 4) + " dB\u00b5V");
                                }
                                else {
                                    levelText.setText(parsedSample.level + " dB\u00b5V");
                                }
                            }
                            else {
                                levelText.setText("< 75 dB\u00b5V");
                            }

                            // cnrRaw counts quarter dB: the whole part is raw/4 and the decimal
                            // digit is (raw%4)*25/10, giving .0, .2, .5 or .7. Raw 97 gives "24.2
                            // dB" with a warning icon, because 24 falls in 22 to 24; below 22 is
                            // an error and 25 or more is OK.
                            int cnrIntegerRegion = parsedSample.cnrRaw / 4;
                            int cnrFractionalRegion = (parsedSample.cnrRaw % 4) * 25 / 10;
                            if (cnrIntegerRegion < 22) {
                                cnrText.setText(cnrIntegerRegion + "." + cnrFractionalRegion + " dB");
                                cnrImage.setImageDrawable(errorDrawable);
                            }
                            else if (cnrIntegerRegion < 25) {
                                cnrText.setText(cnrIntegerRegion + "." + cnrFractionalRegion + " dB");
                                cnrImage.setImageDrawable(warningDrawable);
                            }
                            else if (cnrIntegerRegion < 32) {
                                cnrText.setText(cnrIntegerRegion + "." + cnrFractionalRegion + " dB");
                                cnrImage.setImageDrawable(cnrOkDrawable);
                            }
                            else {
                                cnrText.setText(cnrIntegerRegion + "." + cnrFractionalRegion + " dB");
                                cnrImage.setImageDrawable(cnrOkDrawable);
                            }
                            if (parsedSample.standard == 1) {
                                lockImage.setImageDrawable(dvbtDrawable);
                                cberTitle.setText(getResources().getString(R.string.text_cber));
                                if (parsedSample.cberExponent == 0) {
                                    cberText.setText("-- E--");
                                }
                                else {
                                    if (parsedSample.cberMantissa == 0) {
                                        cberText.setText("<1.0E-" + parsedSample.cberExponent);
                                    } else {
                                        // The mantissa holds tenths, so 35 with exponent 4 reads
                                        // "3.5E-4". A zero mantissa with a non-zero exponent shows
                                        // "<1.0E-n", and a zero exponent shows the placeholder.
                                        int cberIntegerRegion = parsedSample.cberMantissa / 10;
                                        int cberFractionalRegion = parsedSample.cberMantissa % 10;
                                        cberText.setText(cberIntegerRegion + "." + cberFractionalRegion + "E-" + parsedSample.cberExponent);
                                    }
                                }
                                // OK at exponent 5 or more, or at exponent 4 with mantissa up to
                                // 50 (5.0E-4). Error below exponent 3, or at exponent 3 with
                                // mantissa 50 or more (5.0E-3). Warning otherwise: 2.0E-3
                                // (exponent 3, mantissa 20) is a warning, and exponent 0 counts as
                                // an error.
                                if (parsedSample.cberExponent >= 5 ||
                                        parsedSample.cberExponent == 4 &&
                                                parsedSample.cberMantissa <= 50) {
                                    cberImage.setImageDrawable(cnrOkDrawable);
                                } else if (parsedSample.cberExponent == 3 &&
                                        parsedSample.cberMantissa >= 50 ||
                                        parsedSample.cberExponent < 3) {
                                    cberImage.setImageDrawable(errorDrawable);
                                }
                                else {
                                    cberImage.setImageDrawable(warningDrawable);
                                }
                            }
                            else if (parsedSample.standard == 2) {
                                // Standard 2 uses the PER fields with the same display and
                                // thresholds as CBER, under the PER title. Any other standard
                                // leaves the lock icon and the error-rate fields unchanged.
                                lockImage.setImageDrawable(dvbt2Drawable);
                                cberTitle.setText(getResources().getString(R.string.text_per));
                                if (parsedSample.perExponent == 0) {
                                    cberText.setText("-- E--");
                                }
                                else {
                                    if (parsedSample.perMantissa == 0) {
                                        cberText.setText("<1.0E-" + parsedSample.perExponent);
                                    } else {
                                        int perIntegerRegion = parsedSample.perMantissa / 10;
                                        int perFractionalRegion = parsedSample.perMantissa % 10;
                                        cberText.setText(perIntegerRegion + "." + perFractionalRegion + "E-" + parsedSample.perExponent);
                                    }
                                }
                                if (parsedSample.perExponent >= 5 ||
                                        parsedSample.perExponent == 4 &&
                                                parsedSample.perMantissa <= 50) {
                                    cberImage.setImageDrawable(cnrOkDrawable);
                                } else if (parsedSample.perExponent == 3 &&
                                        parsedSample.perMantissa >= 50 ||
                                        parsedSample.perExponent < 3) {
                                    cberImage.setImageDrawable(errorDrawable);
                                }
                                else {
                                    cberImage.setImageDrawable(warningDrawable);
                                }
                            }
                        }
                        else {
                            // Not locked: all readings go back to placeholders.
                            lockImage.setImageDrawable(lockErrorDrawable);
                            levelText.setText("-- dB\u00b5V");
                            cnrText.setText("-- dB");
                            cberTitle.setText(getResources().getString(R.string.text_cber));
                            cberText.setText("-- E--");
                            cnrImage.setImageDrawable(errorDrawable);
                            cberImage.setImageDrawable(errorDrawable);
                        }

                    }
                    // Advances the activity bar on each refresh while polling, even when the
                    // sample was for another channel; after 4 it wraps to 0.
                    if (progressBar.getProgress() == 4) {
                        progressBar.setProgress(0);
                    }
                    else {
                        progressBar.incrementProgressBy(1);
                    }
                }
                else {
                    // No polling thread: clear the input and all readings.
                    lockImage.setImageDrawable(lockErrorDrawable);
                    inputText.setText("--");
                    inputText.setTextColor(defaultTextColors);
                    levelText.setText("-- dB\u00b5V");
                    cnrText.setText("-- dB");
                    cberTitle.setText(getResources().getString(R.string.text_cber));
                    cberText.setText("-- E--");
                    cnrImage.setImageDrawable(errorDrawable);
                    cberImage.setImageDrawable(errorDrawable);
                    progressBar.setProgress(0);
                }

            }
        }
        }
        catch(Exception e){}
    }



    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the channel list from channelPlan and refreshes control state each time the
        // fragment returns; polling stays stopped until a channel is chosen.
        loadChannels();
        updateUi();
    }


    @Override
    public void onStop() {
        stopMonitoring();
        super.onStop();
    }

    @Override
    protected void finalize() throws Throwable {
        stopMonitoring();
        super.finalize();
    }

    /**
     * Polling loop for the background thread. While a channel is selected and the device is
     * connected, it asks the device to monitor the current channel and waits one second. The
     * channel is reread on each pass, so a change from the spinner takes effect within one cycle.
     * Device and interrupt exceptions are ignored and the loop goes on; replies arrive separately
     * through onSampleReceived.
     */
    @Override
    public void run() {
        // Si hay un canal seleccionado mantenemos el bucle
        while (getCurrentChannel() != 0) {
            // Si tenemos conexión preguntamos sobre el canal fijado
            if (deviceConnection.isConnected()) {
                try {
                    deviceConnection.setMonitoring(getCurrentChannel());
                    Thread.sleep(1000);
                }
                catch (DeviceException e) {}
                catch (InterruptedException e) {}
            }
        }
    }
}
