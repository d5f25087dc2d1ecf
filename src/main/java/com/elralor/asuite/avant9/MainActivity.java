/*
 * Runs the editing screen for one USB device: its pages edit a shared DeviceConfig held in config,
 * and a UsbDevicePoller built around deviceHandler talks to the hardware. The poller posts
 * messages 0 to 3 to deviceHandler on the main looper. These open, update or close a progress
 * dialog for a search or adjust run, and when the run ends the device's configuration is copied
 * into config. Menu actions read, write, adjust, lock, load and save. Before prompting about lost
 * changes, the actions compare config with a fresh default for the reference, savedConfig,
 * defaultConfig or device.config. onResume connects to an attached device with matching ids and
 * registers the detach receiver, and onPause disconnects and unregisters it.
 */
package com.elralor.asuite.avant9;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elralor.asuite.AsuiteActivity;
import com.elralor.asuite.R;
import com.elralor.asuite.common.CrashHandler;

import app.ui.AboutDialogFragment;
import widget.DeviceException;
import widget.InvalidReferenceException;
import app.ui.ReferenceCatalog;
import app.ui.ReferencesDialogFragment;
import app.ui.SelectionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

	SectionsPagerAdapter pagerAdapter;
    ViewPager viewPager;
    ActionBar actionBar;
    Point screenSize;
    /**
     * 0 when the screen diagonal is under 6.5 inches (four pages), 1 otherwise (three pages). It
     * picks both the adapter layout and the page selectDefaultPage opens.
     */
    int layoutMode;
    TextView referencesText;

	ReferencesDialogFragment referencesDialog;

    /**
     * Filled from the intent extra "references_list". When it holds exactly one entry, that entry
     * becomes the reference and the references dialog is not opened at start.
     */
    ArrayList<Integer> referencesList;
    /**
     * The working configuration the pages edit. After onCreate it is never reassigned, only
     * overwritten by DeviceConfig.copy or reset, so a page that took it from getDeviceConfig keeps
     * seeing current values.
     */
    private DeviceConfig config;
    /**
     * Snapshot of config taken when request 2 returns OK. It is used only in the unsaved-change
     * checks of showReferencesDialog and onBackPressed.
     */
    private DeviceConfig savedConfig;
    /**
     * Snapshot of config taken when request 1 returns OK, compared in the same checks as
     * savedConfig.
     */
    private DeviceConfig defaultConfig;
    /**
     * Used as the reference whenever the intent does not carry exactly one, and as the fallback
     * for a missing "referencia" extra.
     */
    int reference = 532031;
    UsbDevicePoller device;
    UsbManager usbManager;
    UsbDevice usbDevice;
    ProgressDialog progressDialog;
    AlertDialog confirmDialog;

    PendingIntent permissionIntent = null;
    /**
     * Bound to the main looper, so poller messages can touch dialogs and views whatever thread
     * sends them. Its fields below persist from one message to the next.
     */
    private Handler deviceHandler = new Handler(Looper.getMainLooper()) {
        private String levelText;
        private int phase = 0;
        // Text shown in the progress dialog. It is replaced for most readings, but an adjustE 13
        // reading appends to whatever the previous reading left.
        private String message = "";
        // lastBand and lastChannel remember searchB and the last channel reported with searchD 1.
        // This keeps the channel shown while later messages carry other values.
        private int lastBand = 0;
        private int lastChannel = 0;
        // Set only by an adjustE 13 reading with any of adjustF bits 1, 2 or 4. The same message
        // then raises the low-level confirmation, and the flag is cleared at its end.
        private Boolean lowLevelFlag = false;
        private int progressMax = 0;

        @Override
        public void handleMessage(Message msg) {
            // Message 0 ends a run. A progress dialog is closed only if one is showing. Unless bit
            // 8 or 16 is set, the config is reread after a 500 ms pause that blocks the main
            // thread. Any exception from that read is dropped, so applyDeviceConfig still copies
            // whatever device.config holds.
            if(msg.what == 0 ) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    message = "";
                    if (device.isConnected() && !device.isBit8Set() && !device.isBit16Set()) {
                        try {
                            Thread.sleep(500);
                            device.readConfig();
                        } catch (Exception ie) {
                        }
                    }
                    applyDeviceConfig();
                    // Opens the adjust page, index 2 in layout 0 or 1 in layout 1, after a run
                    // when the poller reports bit 2.
                    if(device.isBit2Set()) selectDefaultPage();
                    phase = 0;
                }
                // Runs on every message 0, dialog or not. With bit 32 set and a page other than
                // MonitorFragment in front, monitor(0) is sent; a DeviceException is ignored. A
                // null current fragment also passes this check.
                if(device.isBit32Set() && !(pagerAdapter.getCurrentFragment() instanceof MonitorFragment)) {
                    try {
                        device.monitor(0);
                    } catch (DeviceException e) { }
                }
            }else    if(msg.what == 1 ) {
            	message = "";
            	if(progressDialog != null && progressDialog.isShowing()){
            		progressDialog.dismiss();
            		progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
		     		progressDialog.setTitle(getString(R.string.mensaje_adjusting));
		            progressDialog.setMessage("");
                    progressDialog.setProgressNumberFormat(null);
                    progressDialog.setProgressPercentFormat(null);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.avant9_progress_indeterminate_horizontal_holo_light));
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
            	}else{
                    progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setTitle(getString(R.string.mensaje_adjusting));
                    progressDialog.setMessage("");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgressNumberFormat(null);
                    progressDialog.setProgressPercentFormat(null);
                    progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.avant9_progress_indeterminate_horizontal_holo_light));
                    progressDialog.show();
                }
            	phase = 1;
            } else   if(msg.what == 2 ) {
            	// Displays band and channel data:
            	if( device.searchB != 0 ) message = " UHF" + device.searchB + ": ";
            	else message = " VHF: ";
            	// A band change resets the bar. The max becomes 7 for searchB 0 and 39 otherwise,
            	// progress returns to 0, and lastChannel is cleared so a channel from the old band
            	// is not shown.
            	if( lastBand != device.searchB ){
            		lastBand = device.searchB;  
            		lastChannel = 0;
            		if( progressDialog != null ){
            			if( device.searchB == 0 )  progressDialog.setMax(7);
            			else progressDialog.setMax(39);
            			progressDialog.setProgress(0);
            		}
            	}
            	// A channel is appended only when searchC is nonzero and searchD is 1, otherwise
            	// the last such channel is repeated. Example: searchB 1, searchC 30, searchD 1
            	// gives " UHF1: " followed by the text_ch label and 30.
            	if( device.searchC != 0 && device.searchD == 1 ){
            		lastChannel = device.searchC;
            		message += " " + getString(R.string.text_ch) + " " + device.searchC;
            	}else if( lastChannel != 0){
            		message += " " + getString(R.string.text_ch) + " " + lastChannel;
            	}

                // Displays progress:
            	if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.setTitle(getString(R.string.mensaje_searching));
                    progressDialog.setMessage(message);
                    // searchC 21 or more maps to searchC−21, and 5 to 20 maps to searchC−5.
                    // Example: 45 gives 24 of 39, and 12 gives 7 of 7. Values 1 to 4 leave the bar
                    // where it was, and 0 resets it.
                    if( device.searchC == 0 ) progressDialog.setProgress(0);
                    else if( device.searchC >= 21 )  progressDialog.setProgress(device.searchC-21);
                    else if( device.searchC >= 5 ) progressDialog.setProgress(device.searchC-5);
            	}else{
		     		// The first search message only creates the determinate bar with an empty
		     		// message. The band and channel text built above appears from the next message
		     		// on.
		     		progressDialog = new ProgressDialog(MainActivity.this);
		     		progressDialog.setCancelable(false);
		     		progressDialog.setCanceledOnTouchOutside(false);
		     		progressDialog.setTitle(getString(R.string.mensaje_searching));
		     		progressDialog.setMessage("");
		     		progressDialog.setIndeterminate(false);
		     		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		     		progressDialog.setProgress(0);
		     		progressDialog.setProgressNumberFormat(null);
		     		progressDialog.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.avant9_progress_horizontal_holo_light));
		     		if( device.searchB == 0 )  progressDialog.setMax(7);
		     		else progressDialog.setMax(39);
		     		progressDialog.show();
		     	}
            	phase = 2;
            } else   if(msg.what == 3 ) {
                // Message 3 with a dialog showing is one adjust reading. adjustF selects the level
                // text: 0 is ok, 1 low, 2 high, and any other value falls back to ok.
                if (progressDialog != null && progressDialog.isShowing()){
                    /* Displays adjust readings: */
                    if( device.adjustF == 0 ) levelText=getString(R.string.mensaje_nivel_ok);
                    else if( device.adjustF == 1 ) levelText=getString(R.string.mensaje_nivel_bajo);
                    else if( device.adjustF == 2 ) levelText=getString(R.string.mensaje_nivel_alto);
                    else levelText=getString(R.string.mensaje_nivel_ok);
                    // adjustE 0 to 9 names a UHF slot counted from 1, so adjustE 3 gives the UHF
                    // label with 4. adjustE 10, 11 and 12 use the FM, VHF and Vout labels. Values
                    // above 13 leave the message unchanged.
                    if( device.adjustE < 10 ) message = "\r\n"+getString(R.string.mensaje_uhf)+" "+String.valueOf(device.adjustE+1)+": "+levelText;
                    else if( device.adjustE == 13 ){
                        if((device.adjustF & 1) != 0){
                            message += "\r\n     UHF1: " + getString(R.string.mensaje_nivel_bajo);
                            lowLevelFlag = true;
                        }
                        if((device.adjustF & 2) != 0) {
                            message += "\r\n     UHF2: "+ getString(R.string.mensaje_nivel_bajo);
                            lowLevelFlag = true;
                        }
                        if((device.adjustF & 4) != 0) {
                            message += "\r\n     UHF3: "+ getString(R.string.mensaje_nivel_bajo);
                            lowLevelFlag = true;
                        }
                    }else if( device.adjustE == 10 ) message = "\r\n"+getString(R.string.mensaje_fm)+" "+levelText;
                    else if( device.adjustE == 11 ) message = "\r\n"+getString(R.string.mensaje_vhf)+" "+levelText;
                    else if( device.adjustE == 12 ) message = "\r\n"+getString(R.string.mensaje_vout)+" "+levelText;
                    progressDialog.setMessage(message);
                    // Every reading advances the bar by one toward the max counted when the dialog
                    // was opened.
                    progressDialog.setProgress(progressDialog.getProgress()+1);
                } else {
                    /* Adjust Read start visualization */
                    message = getString(R.string.mensaje_barrido_previo);
                    progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setTitle(getString(R.string.mensaje_adjusting));
                    progressDialog.setMessage(message);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(0);
                    progressDialog.setProgressNumberFormat(null);
                    progressDialog.setProgressDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.avant9_progress_horizontal_holo_light));
                    // The max is 2, plus one per nonzero lower among slots 0 to 9, plus one each
                    // for enableFlag 1 and polarity 1. Example: three used slots with enableFlag 1
                    // and polarity 0 gives 6. slots must therefore hold at least ten entries.
                    progressMax = 2;
                    for(int i=0; i<10; i++) if( device.config.slots[i].lower != 0 ) progressMax++;
                    if( device.config.enableFlag == 1 ) progressMax++;
                    if( device.config.polarity == 1 ) progressMax ++;
                    progressDialog.setMax(progressMax);
                    progressDialog.show();
                }
                // The device is marked busy while the question waits. Continue sends
                // pollSettingAlt(2) and cancel sends pollSettingAlt(3), and both clear busy. The
                // text lists the bits of this message's adjustF. After 6000 ms dialogHandler
                // answers continue if the dialog is still up.
                if(lowLevelFlag) {
                    device.setBusy(true);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                    dialog.setTitle(getString(R.string.mensaje_barrido_previo));
                    dialog.setCancelable(false);
                    String str = "";
                    if ((device.adjustF & 1) != 0) str+="UHF1: " + getString(R.string.mensaje_nivel_bajo) + "\r\n";
                    if ((device.adjustF & 2) != 0) str+="UHF2: "+ getString(R.string.mensaje_nivel_bajo) + "\r\n";
                    if ((device.adjustF & 4) != 0) str+="UHF3: "+ getString(R.string.mensaje_nivel_bajo) + "\r\n";
                    str+="\r\n"+getString(R.string.pregunta_abortar);
                    dialog.setMessage(str);
                    dialog.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                device.pollSettingAlt((byte) 2);
                            } catch (DeviceException e) {
                                e.printStackTrace();
                            }
                            device.setBusy(false);
                        }
                    });
                    dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                device.pollSettingAlt((byte) 3);
                            } catch (DeviceException e) {
                                e.printStackTrace();
                            }
                            device.setBusy(false);
                        }
                    });
                    confirmDialog = dialog.create();
                    confirmDialog.show();
                    dialogHandler.sendEmptyMessageDelayed(0, 6000);
                }
                lowLevelFlag = false;
            }
        }
    };

    /**
     * Handles only message 0, posted 6 s after the low-level question. If the question is still
     * showing, it repeats the continue path, then dismisses. An answered dialog is no longer
     * showing, so no second command is sent.
     */
    private Handler dialogHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try{
                if(msg.what == 0 ){
                    if( confirmDialog != null && confirmDialog.isShowing()){
                        try {
                            device.pollSettingAlt((byte) 2);
                        } catch (DeviceException e) {
                            e.printStackTrace();
                        }
                        device.setBusy(false);
                        confirmDialog.dismiss();
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    };

    /**
     * Registered in onResume for detach only. It closes any progress dialog, gives a toast only if
     * the poller was connected, releases it and unlocks the reference picker. Page edits are
     * committed before the comparison below.
     */
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Boolean wasConnected = false;
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
                if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                if(device != null) {
                    wasConnected = device.isConnected();
                    if(wasConnected) { Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_not_connected),Toast.LENGTH_SHORT).show(); }
                    device.release();
                }
                referencesText.setEnabled(true);
                commitFragmentEdits();
                // Warns only when the device had been connected and config differs from both a
                // fresh default and device.config. That is the case where edits made while
                // connected were not written to the device.
                if( wasConnected && !config.equals(new DeviceConfig(reference)) && !config.equals(device.config)) {
	                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
	     	        dialog.setTitle(getString(R.string.mensaje_disconnect_warning_title));
	     	        dialog.setMessage(getString(R.string.mensaje_disconnect_warning));
	     	        dialog.setPositiveButton(R.string.button_ok, null);
	                dialog.setIcon(android.R.drawable.ic_dialog_alert);
	                dialog.create();
	                dialog.show();
	            }
                refreshReference();
            }
        }
    };

    /**
     * Copies device.config into config in place and adopts the device's reference. It refreshes
     * the references dialog if one exists, then disables the reference picker until a detach or
     * the next onResume enables it.
     */
    private void applyDeviceConfig() {
        DeviceConfig.copy(device.config, config);
        reference = device.reference;
        if(referencesDialog != null) referencesDialog.populateGroups();
        referencesText.setText(formatReferenceTitle(reference));
        referencesText.setEnabled(false);
        refreshReference();
    }

    /**
     * When connected, the device version is probeZ and probeA joined by a dot, e.g. 1 and 4 give
     * "1.4". Otherwise "--" and the local reference are shown. The app version stays "--" if the
     * package lookup fails.
     */
    private void showAbout() {
        String deviceVersion,deviceRef;
        if (device.isConnected()) {
            deviceVersion = "" + device.probeZ + "." + device.probeA;
            deviceRef = "" + device.reference;
        } else {
            deviceVersion = "--";
            deviceRef = "" + reference;
        }
        PackageManager manager = getApplicationContext().getPackageManager();
        String appVersion = "--";
        try {
            PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) { }

        AboutDialogFragment.newInstance(getString(R.string.text_about), appVersion, deviceVersion, deviceRef)
                .show(getSupportFragmentManager(), "DialogAbout");
    }

    /**
     * Checks run in order. Not connected gives a toast, bit 4 gives the locked toast, and bit 8 or
     * 16 returns silently. If config differs from device.config, a confirmation decides whether to
     * write it before adjusting. Otherwise the adjust starts directly.
     */
    private void adjust(){
	    synchronized(this){
	    	try {
	    		if( !device.isConnected() ) Toast.makeText(getApplicationContext(), getString(R.string.mensaje_not_connected),Toast.LENGTH_SHORT).show();
	    		else if (device.isBit4Set()) Toast.makeText(getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
                else if (device.isBit8Set() || device.isBit16Set()) return;
                else if( !config.equals(device.config) ){
		            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		            dialog.setTitle(getString(R.string.mensaje_adjust_override_title));
		            dialog.setMessage(getString(R.string.mensaje_adjust_override));
		            dialog.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    try {
                                // The write and adjust happen only if the local reference still
                                // equals the connected device's reference; otherwise a toast names
                                // the connected model.
                                if (reference != device.reference)
                                    Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error)+ ". Avant9 " + ReferenceCatalog.nameFor(device.reference) + "  " + getString(R.string.mensaje_connected), Toast.LENGTH_SHORT).show();
                                else {
                                    device.writeConfig(config);
                                    device.adjust();
                                }
		                    } catch (DeviceException e) {
                                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
                            }
		                }
		            });
		            dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) { }
		            });
		            dialog.create();
		            dialog.show();
		        }else device.adjust();
	    	} catch (DeviceException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
            }
	    }
    }

    /**
     * Builds the pages from layoutMode: mode 0 has UhfConfig, Config2, Reajuste and Monitor, and
     * mode 1 has Config, Reajuste and Monitor. Each page is created with the reference current at
     * that moment. The current page is tracked from setPrimaryItem.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
    	private Fragment currentFragment;
        private int mode;

        public SectionsPagerAdapter(FragmentManager fm, int layout) {
            // With this behavior only the visible page reaches the resumed state, and the others
            // stay started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT );
            mode = layout;
        }
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
        @Override
        public Fragment getItem(int position) {
            if( mode == 0 ) {
                if (position == 0) return UhfConfigFragment.newInstance(reference);
                else if (position == 1) return Config2Fragment.newInstance(reference);
                else if (position == 2) return ReajusteFragment.newInstance(reference);
                else if (position == 3) return MonitorFragment.newInstance(reference);
            }else{
                if (position == 0) return ConfigFragment.newInstance(reference);
                else if (position == 1) return ReajusteFragment.newInstance(reference);
                else if (position == 2) return MonitorFragment.newInstance(reference);
            }
            // Positions past getCount get no page.
            return null;
        }
        @Override
        public int getCount() {
            if(mode == 0) return 4;
            else return 3;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            if( mode == 0 ) {
                if (position == 0) return getString(R.string.title_section_conf1).toUpperCase(l);
                if (position == 1) return getString(R.string.title_section_conf2).toUpperCase(l);
                if (position == 2) return getString(R.string.title_section_aj).toUpperCase(l);
                if (position == 3) return getString(R.string.title_section_mon).toUpperCase(l);
            }else{
                if (position == 0) return getString(R.string.title_section_conf).toUpperCase(l);
                if (position == 1) return getString(R.string.title_section_aj).toUpperCase(l);
                if (position == 2) return getString(R.string.title_section_mon).toUpperCase(l);
            }
            return null;
        }
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Stays null until ViewPager first calls setPrimaryItem, and callers check for that.
            // Callers cast it to SelectionListener, so a page without that interface would throw
            // ClassCastException.
            if (currentFragment != object) {
                currentFragment = ((Fragment)object);
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }
    }

    /**
     * Both indexes point at the ReajusteFragment page of their layout.
     */
    private void selectDefaultPage(){
        if(layoutMode == 0) viewPager.setCurrentItem(2);
        else viewPager.setCurrentItem(1);
    }

    /**
     * Returns false when config equals a fresh default or device.config, so the caller applies the
     * device config itself. Otherwise it shows a question and returns true at once. In that case
     * the caller must not apply, because continue applies later and cancel keeps the edits.
     */
    private boolean checkUnsavedChanges() {
        commitFragmentEdits();
        if(config.equals(new DeviceConfig(reference)) || config.equals(device.config)){
            return false;
        }else{
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setTitle(getString(R.string.mensaje_override_title));
            dialog.setMessage(getString(R.string.mensaje_override_question));
            dialog.setPositiveButton(R.string.button_continuar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    applyDeviceConfig();
                }
            });
            dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.create();
            dialog.show();
            return true;
        }
    }

    /**
     * Both layouts build the same text. Reference 532031 gives "AVANT 9  " followed by its catalog
     * name and " - REF.532031".
     */
    private String formatReferenceTitle(int ref) {
        String menurefno, reftext;
        String refname = ReferenceCatalog.nameFor(ref);
        if (layoutMode == 0) {
            menurefno = " - REF." + ref;
            reftext = "AVANT 9 " + " " + refname + menurefno;
        } else {
            menurefno = " - REF." + ref;
            reftext = "AVANT 9 " + " " + refname + menurefno;
        }
        return reftext;
    }


    private void showLockDialog() {
        if(device.isConnected()) {
            PasswordDialog.newInstance().show(getSupportFragmentManager(), "DialogLock");

        }
        else Toast.makeText(getApplicationContext(), getString(R.string.mensaje_not_connected), Toast.LENGTH_SHORT).show();
    }

    private void showOpenDialog() {
        LoadConfigDialog.newInstance().show(getSupportFragmentManager(), "DialogOpen");
    }

    /**
     * Reads only when connected and neither bit 8 nor bit 16 is set. A successful read toasts and
     * then applies the device config, unless checkUnsavedChanges has asked first. A failed read
     * still refreshes the title and current page.
     */
    private void readConfig(){
        synchronized(this){
            String message = "";
            if (device.isConnected()) {
                if (!device.isBit8Set() && !device.isBit16Set()) {
                    try {
                        device.readConfig();
                        message = getString(R.string.mensaje_conf_read);
                        if (!checkUnsavedChanges()) {
                            applyDeviceConfig();
                        }
                    }catch (DeviceException e){
                        message = getString(R.string.mensaje_conf_read_error);
                    }
                    refreshReference();
                }
            } else {
                message = getString(R.string.mensaje_not_connected);
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Opens the picker directly when config equals a fresh default, savedConfig or defaultConfig.
     * Otherwise it asks: save opens the save dialog without the picker, and no-save opens the
     * picker and drops nothing yet.
     */
    private void showReferencesDialog(){
        commitFragmentEdits();
        if (config.equals(new DeviceConfig(reference)) || config.equals(savedConfig) || config.equals(defaultConfig)){
            referencesDialog = ReferencesDialogFragment.newInstance();
            referencesDialog.show(getSupportFragmentManager(), "DialogReferences");
        }else{
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setTitle(getString(R.string.mensaje_changeRef_title));
            dialog.setMessage(getString(R.string.mensaje_changeRef_question));
            dialog.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    commitFragmentEdits();
                    ConfigDialog.newInstance().show(getSupportFragmentManager(), "DialogSave");
                }
            });
            dialog.setNegativeButton(R.string.button_no_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    referencesDialog = ReferencesDialogFragment.newInstance();
                    referencesDialog.show(getSupportFragmentManager(), "DialogReferences");
                }
            });
            dialog.create();
            dialog.show();
        }
    }

    /**
     * Pending page edits are pushed into config first so the save dialog sees them.
     */
    private void saveConfig(){
        commitFragmentEdits();
        ConfigDialog.newInstance().show(getSupportFragmentManager(), "DialogSave");
    }


    private void showTempDialog(){
        if(device.isConnected()) TemperatureDialog.newInstance().show(getSupportFragmentManager(), "DialogTemp");
        else Toast.makeText(getApplicationContext(), getString(R.string.mensaje_not_connected), Toast.LENGTH_SHORT).show();
    }

    /**
     * A reference mismatch returns after its own toast. Bit 4 gives the locked message. With bit 8
     * or 16 set nothing is written. After a write the config is read back, so device.config
     * reflects what the device now holds for the later close and detach checks.
     */
    private void writeConfig(){
        synchronized(this){
            commitFragmentEdits();
            String message = "";
            try {
                if (device.isConnected()) {
                    if (reference != device.reference) {
                        Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error)+ ". Avant9 " + ReferenceCatalog.nameFor(device.reference) +"  "+ getString(R.string.mensaje_connected), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!device.isBit4Set()) {
                        if (!device.isBit8Set() && !device.isBit16Set()) {
                            device.writeConfig(config);
                            device.readConfig();
                            message = getString(R.string.mensaje_conf_send);
                            refreshReference();
                        }
                    } else {
                        message = getString(R.string.mensaje_password_locked);
                    }
                } else {
                    message = getString(R.string.mensaje_not_connected);
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }catch (DeviceException e){
                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_conf_send_error), Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags come before setContentView because requestWindowFeature must
        // precede adding content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A crash opens this family's ErrorActivity with the trace
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Obtain reference if given
        Bundle b = getIntent().getExtras();
        if (b != null) referencesList = b.getIntegerArrayList("references_list");
        if (referencesList != null && referencesList.size() == 1) reference = referencesList.get(0);
        else reference = 532031;
        // All three copies start as the default for the reference, so nothing counts as unsaved at
        // start.
        config = new DeviceConfig(reference);
        savedConfig = new DeviceConfig(reference);
        defaultConfig = new DeviceConfig(reference);
        // The poller reports to deviceHandler, which is why its progress handling runs on the main
        // thread.
        device = new UsbDevicePoller(deviceHandler);
        actionBar = getSupportActionBar();
        View customNav = getLayoutInflater().inflate(R.layout.action_bar_menu, null);
        customNav.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setCustomView(customNav);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        Toolbar parent = (Toolbar) customNav.getParent();
        // Zero insets let the custom action bar view span the full toolbar width.
        parent.setContentInsetsAbsolute(0, 0);
        Drawable bd = ContextCompat.getDrawable(getApplicationContext(), R.drawable.actionbar_background);
        actionBar.setBackgroundDrawable(bd);
        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal in inches from pixels and dots per inch. Example: 1080×1920 at 440 dpi gives
        // 2.45 and 4.36, about 5.0 inches, so layoutMode is 0.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        if (screenInches < 6.5) {
            layoutMode = 0;
        } else {
            layoutMode = 1;
        }
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), layoutMode);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Pages are told the reference on every scroll state change, not in
                // onPageSelected. At the start of a drag this can still be the previous page.
                SelectionListener f = (SelectionListener) pagerAdapter.getCurrentFragment();
                if (f != null) f.onSelected(reference);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
            }
        });

        LinearLayout backButton = (LinearLayout) customNav.findViewById(R.id.menu_icon_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        referencesText = (TextView) customNav.findViewById(R.id.menu_references);
        referencesText.setText(formatReferenceTitle(reference));
        referencesText.setEnabled(true);
        referencesText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showReferencesDialog();
            }
        });
        // Without exactly one reference from the intent, the user picks one right away.
        if (referencesList == null || referencesList.size() != 1) {
            showReferencesDialog();
        }
        if (android.os.Build.VERSION.SDK_INT < 29) {
            AsuiteActivity.checkNotificationsEnabled(this);
        }
    }

    /**
     * Returns the live object, not a copy, so pages edit config directly.
     */
    public DeviceConfig getDeviceConfig() {
        return config;
    }

    /**
     * Only the page in front commits; getCurrentFragment returns null before the first page is
     * set, and then nothing happens.
     */
    public void commitFragmentEdits() {
        SelectionListener f = (SelectionListener) pagerAdapter.getCurrentFragment();
        if (f != null) f.commitEdits();
    }

    /**
     * Updates the action bar title and tells the page in front the current reference.
     */
    public void refreshReference(){
        referencesText.setText(formatReferenceTitle(reference));
        SelectionListener f = (SelectionListener) pagerAdapter.getCurrentFragment();
        if (f != null) f.onSelected(reference);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode −1 is RESULT_OK. After request 1, config is copied into defaultConfig so
        // later checks treat it as unchanged. The toast names the "filename" extra.
        if(requestCode == 1 && resultCode == -1){
            DeviceConfig.copy(config, defaultConfig);
            refreshReference();
            String newName = data.getStringExtra("filename");
            Toast.makeText(getApplicationContext(),getString(R.string.mensaje_load_config)+ " " +newName, Toast.LENGTH_SHORT).show();
        }
        if(requestCode == 2 && resultCode == -1){
            // After request 2, config is copied into savedConfig, so leaving or changing reference
            // no longer prompts until config changes again.
            DeviceConfig.copy(config, savedConfig);
            String newName = data.getStringExtra("filename");
            Toast.makeText(getApplicationContext(),getString(R.string.mensaje_save_config)+ " " +newName, Toast.LENGTH_SHORT).show();
        }

        if(requestCode == 5 && resultCode==-1){
            // Recalls and returns from password dialog
            String result = data.getStringExtra("password");
            try {
                String message = "";
                if (device.isConnected()) {
                    // lock returning 1 counts as success, and any other value as a wrong password.
                    message = (device.lock(result) == 1) ? getString(R.string.mensaje_password_ok) : getString(R.string.mensaje_password_error);
                    refreshReference();
                } else {
                    message = getString(R.string.mensaje_not_connected);
                }

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }catch (DeviceException e){
                Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
            }
        }
        if(requestCode == 7 && resultCode==-1) {
            // The reference comes from the "referencia" extra. config is reset only when the
            // reference actually changes, so picking the same one keeps the edits.
            int newReference = data.getIntExtra("referencia", 532031);
            if( reference != newReference){
                reference = newReference;
                config.reset(reference);
            }
            refreshReference();
        }
    }

    @Override
    public void onBackPressed() {
        commitFragmentEdits();
        // When connected, leaving is silent if config is a fresh default or matches device.config;
        // otherwise a confirmation guards the disconnect.
        if (device.isConnected()) {
            if (config.equals(new DeviceConfig(reference)) || config.equals(device.config)) {
                if (device != null) {
                    device.disconnect();
                    refreshReference();
                }
                finish();
            }else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle(getString(R.string.mensaje_closing_title));
                dialog.setMessage(getString(R.string.mensaje_closing_question));
                dialog.setPositiveButton(R.string.button_exit,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
						if (device != null) {
	                        device.disconnect();
	                        refreshReference();
	                    }
						finish();
                    }
                });
                dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog.create();
                dialog.show();
            }
        }else if(config.equals(new DeviceConfig(reference)) || config.equals(savedConfig) || config.equals(defaultConfig) || config.equals(device.config)) {
            finish();
        }else{
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setTitle(getString(R.string.mensaje_closing_save_title));
            dialog.setMessage(getString(R.string.mensaje_closing_save_question));
            dialog.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    commitFragmentEdits();
                    ConfigDialog.newInstance().show(getSupportFragmentManager(), "DialogSave");
                }
            });
            dialog.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            dialog.create();
            dialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Two item ids lead to each action except temperature and about.
            case R.id.action_open:
            case R.id.action_menu_open:
                showOpenDialog();
                return true;
            case R.id.action_save:
            case R.id.action_menu_save:
                saveConfig();
                return true;
            case R.id.action_adjust:
            case R.id.action_menu_adjust:
                adjust();
                return true;
            case R.id.action_lock:
            case R.id.action_menu_lock:
                showLockDialog();
                return true;
            case R.id.action_write_config:
            case R.id.action_menu_write:
                writeConfig();
                return true;
            case R.id.action_read_config:
            case R.id.action_menu_read:
                readConfig();
                return true;
            case R.id.action_menu_temp:
                showTempDialog();
                return true;
            case R.id.action_menu_about:
                showAbout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The device is disconnected on every pause, so onResume has to reconnect.
        if (device != null) {
            device.disconnect();
            refreshReference();
        }
        // Wrapped because onResume can return before registering the receiver, and unregistering
        // an unregistered receiver throws IllegalArgumentException.
        try { unregisterReceiver(usbReceiver); } catch (Exception e) { }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        if(android.os.Build.VERSION.SDK_INT>=23){
            permissionIntent=PendingIntent.getBroadcast(this,0,new Intent(getPackageName()+".USB_PERMISSION"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            permissionIntent=PendingIntent.getBroadcast(this,0,new Intent(getPackageName()+".USB_PERMISSION"),PendingIntent.FLAG_UPDATE_CURRENT);
        }
        referencesText.setEnabled(true);
        usbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
        Iterator<UsbDevice> devList = usbManager.getDeviceList().values().iterator();
        while(devList.hasNext()) {
            usbDevice = devList.next();
            // Only devices with these vendor and product ids that already have permission are
            // connected, and every such device in the list is tried.
            if( usbDevice.getVendorId() == 0x2D7D && usbDevice.getProductId() == 0x0002 ) {
                if( usbManager.hasPermission(usbDevice) ){
                    try {
                        device.connect(getApplicationContext(), usbDevice);
                        // If checkUnsavedChanges asks, the device config is applied only when the
                        // user chooses continue.
                        if (!checkUnsavedChanges()) applyDeviceConfig();
                        Toast.makeText(getApplicationContext(), "Avant9 " + ReferenceCatalog.nameFor(device.reference) + "  " + getString(R.string.mensaje_connected), Toast.LENGTH_SHORT).show();
                       	}catch (InvalidReferenceException e){
	                       	AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
	     	                dialog.setTitle(getString(R.string.mensaje_invalid_ref_title));
	     	                dialog.setMessage(getString(R.string.mensaje_invalid_ref) + " " + device.reference + ".\r\n" + getString(R.string.mensaje_invalid_ref_update));
	     	                dialog.setPositiveButton(R.string.button_ok, null);
	                        dialog.setIcon(android.R.drawable.ic_dialog_alert);
	                        dialog.create();
	                        dialog.show();
	                        return;
                        }catch (DeviceException e){
                            Toast.makeText(getApplicationContext(), getString(R.string.mensaje_avant_connected_error), Toast.LENGTH_SHORT).show();
                        }
                }
            }
        }
        // Regroups the open references dialog once a device is connected.
        if(device.isConnected() && referencesDialog != null ) referencesDialog.populateGroups();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(savedInstanceState != null ) {
            try {
                // putParcelable requires DeviceConfig to implement Parcelable; a failure is
                // printed and the state is saved without the config.
                savedInstanceState.putParcelable("config", config);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the "config" key is read. If it is missing or fails, config keeps the default
        // onCreate gave it.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("config")) {
                try{
                    // Runs after onCreate and the pages, so the saved values go into the config
                    // object they already hold. savedConfig and defaultConfig stay at the
                    // reference default.
                    DeviceConfig.copy((DeviceConfig) savedInstanceState.getParcelable("config"), config);
                } catch (Exception e) { e.printStackTrace(); }
            }

        }
    }


}
