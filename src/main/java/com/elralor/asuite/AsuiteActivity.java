/*
 * Runs the launcher screen where the user picks a device family and then a product, and starts the
 * matching product activity, optionally with reference numbers in the "references_list" extra.
 * onCreate loads or creates a persistent app UUID in the "ASuite" preferences, wires the family
 * and product tiles, binds ASuiteService, and either shows the EULA dialog or requests
 * notification permission. When the service connects, the activity reports an "OPEN" event and the
 * Firebase Messaging token. onResume forwards notification extras to ASuiteNotifications and, once
 * the EULA is accepted, schedules a scan of attached USB devices. References from tiles or from an
 * activity result with request code 1 go through openActivityForReference, which checks a fixed
 * chain of catalogs.
 */
package com.elralor.asuite;

import app.gesture.ModelConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.config.ProductCatalog;
import app.channel.ChannelCapacity;
import app.dialog.AdjustUtils;
import app.dialogs.ConfigReferences;
import app.dialogs2.LegalDialogs;
import app.dialogs2.RefSearchDialog;
import app.ui.ReferenceCatalog;

import com.google.firebase.messaging.FirebaseMessaging;
import com.elralor.asuite.smartkom.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import v1.OnCompleteListener;
import v1.Task;

/**
 * Holds the views for a three-level menu (family selector, per-family product lists, back and
 * search bars), plus the preferences, the app id and the bound service.
 */
public class AsuiteActivity extends AppCompatActivity {
    /**
     * Filled by getAppVersion in onCreate and sent with every service report; it stays null if the
     * package lookup fails.
     */
    String versionName;
    /**
     * Set to this in onCreate so the anonymous service-connection callbacks can hand the activity
     * to ASuiteService.
     */
    Activity activity;
    LinearLayout smartnovaLayout;
    LinearLayout avant12Layout;
    LinearLayout avantxLayout;
    LinearLayout avant9Layout;
    LinearLayout avant6Layout;
    LinearLayout smartkom531910Layout;
    LinearLayout smartkom531920Layout;
    LinearLayout smartkom531980Layout;
    LinearLayout smartkom2Layout;
    LinearLayout rootLayout;
    LinearLayout familyProgAntLayout;
    LinearLayout familyProgAmpLayout;
    LinearLayout familyProgMastAmpLayout;
    /**
     * At most one of selectFamilyLayout and the three familyProg* layouts is visible at a time;
     * showFamilySelector and the three prog* tile handlers switch between them.
     */
    LinearLayout selectFamilyLayout;
    LinearLayout progAntLayout;
    LinearLayout progMastAmpLayout;
    LinearLayout progAmpLayout;
    LinearLayout backLayout;
    LinearLayout searchLayout;
    TextView searchIcon;
    TextView versionText;
    TextView aboutText;
    SharedPreferences prefs;
    /**
     * Created once in onCreate and reused for every preference write, each of which is followed by
     * apply().
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Read once in onCreate; onResume checks it to decide whether to schedule the USB scan.
     */
    Boolean eulaAccepted;
    UUID uuid;
    /**
     * String form of uuid, persisted under "ASuite_uuid", shown in the about dialog and sent with
     * the service reports.
     */
    String appId;
    /**
     * Kept as a field because the checkbox listener is created before the dialog exists and must
     * reach the dialog's positive button later.
     */
    AlertDialog eulaDialog;
    ImageView logoImage;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private ASuiteService suiteService = null;
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; package-private so that LocationPermissionClickListener can
     * launch the request again.
     */
    final ActivityResultLauncher<String> locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onLocationPermissionResult
    );

    /**
     * SINGLE_TOP reuses an instance already on top of the stack instead of creating a second one;
     * a null list launches the screen with no extras.
     */
    private void openSmartkomActivity(ArrayList<Integer> references) {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (references != null) {
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("references_list", references);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Starts the Smartnova screen with SINGLE_TOP; the references argument is not attached to the
     * intent.
     */
    private void openSmartnovaActivity(ArrayList<Integer> references) {
        Intent intent = new Intent(this, com.elralor.asuite.smartnova.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Returns the menu to its top level: family tiles, search bar and logo are shown, and every
     * product list and the back bar are hidden. onBackPressed relies on selectFamilyLayout being
     * visible to recognise this level.
     */
    private void showFamilySelector() {
        selectFamilyLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.VISIBLE);
        familyProgAntLayout.setVisibility(View.GONE);
        familyProgMastAmpLayout.setVisibility(View.GONE);
        familyProgAmpLayout.setVisibility(View.GONE);
        backLayout.setVisibility(View.GONE);
        logoImage.setVisibility(View.VISIBLE);
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26, so on older versions this does nothing. Creating a
        // channel whose id already exists does not add a duplicate, so calling this on every
        // onCreate is harmless. IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Un canal de notificaciones es necesario desde Android8
            Log.d("ASUITE", "Create channel to show notifications");
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel androidChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(androidChannel);
        }
    }


    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // One enabled provider is enough: true if either GPS or network location is on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean hasLocationPermission(Context context) {
        int fineLocationPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both fine and coarse location must be granted; if either is denied the result is false.
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void showAbout() {
        showAboutDialog(this);
    }

    // Si las notificaciones están desactivadas, se sugiere activarlas en los ajustes de la aplicación
    public static void checkNotificationsEnabled(Context context) {
        // Any exception while checking or building the dialog is swallowed, so a failure shows
        // nothing instead of crashing the caller. The context must be able to host an AlertDialog,
        // which in practice means an Activity.
        try {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.ASuite_notif_disabled_title));
                builder.setMessage(context.getString(R.string.ASuite_notif_disabled_message));
                builder.setPositiveButton(R.string.ASuite_notif_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens the system app-details screen for the hard-coded package,
                            // where notifications can be turned on; a failure to start it is
                            // ignored.
                            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:com.elralor.asuite")));
                        } catch (Exception e) {
                            // Do nothing.
                        }
                    }
                });
                // Cancel has no listener, so it only dismisses the dialog.
                builder.setNegativeButton(R.string.ASuite_notif_button_cancel, null);
                builder.create();
                // show() builds and displays its own dialog; the instance returned by create() on
                // the line above is not the one shown.
                builder.show();
            }
        } catch (Exception e) {
            // Do nothing.
        }
    }

    /**
     * Returns the versionName reported by the package manager, or null if the package is not
     * found.
     */
    public static String getAppVersion(Context context) {
        String version = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            // Do nothing.
        }
        return version;
    }

    /**
     * On API 30 and later, the size is the window bounds minus the navigation-bar and
     * display-cutout insets, which matches what the deprecated Display.getSize reported. Older
     * versions call getSize directly. Example: bounds of 1080x2400 with no left or right inset, a
     * top inset of 80 and a bottom inset of 126 give 1080x2194.
     */
    @SuppressWarnings("deprecation")
    public static Point getScreenSize(Activity activity) {
        Point screenSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // getInsetsIgnoringVisibility counts the bars even while they are hidden, so the
            // result does not change when the system bars are toggled.
            final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            // Gets all excluding insets
            Insets insets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()
                            | WindowInsets.Type.displayCutout());

            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;

            // Legacy size that Display#getSize reports
            final Rect bounds = metrics.getBounds();
            screenSize.x = bounds.width() - insetsWidth;
            screenSize.y = bounds.height() - insetsHeight;
        } else {
            activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        }
        return screenSize;
    }

    /**
     * The context argument is not used; the country comes from the JVM default locale.
     */
    public static String getCountryCode(Context context) {
        return Locale.getDefault().getCountry();
    }

    /**
     * The explanatory dialog appears only when the request was denied and the system still allows
     * a rationale, meaning the user has not denied permanently. OK launches the request again
     * through LocationPermissionClickListener; Cancel only closes the dialog.
     */
    private void onLocationPermissionResult(Boolean result) {
        // Si el usuario ha cancelado los permisos, se vuelve a avisar con dialog modal
        if (!result && ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.dlg_location_permission_title_general));
            builder.setMessage(getResources().getString(R.string.dlg_location_permission_message_general));
            builder.setPositiveButton(R.string.button_ok, new LocationPermissionClickListener(this));
            builder.setNegativeButton(R.string.button_cancel, new CancelClickListener(this));
            builder.create();
            builder.show();
        }
    }

    /**
     * Builds the about dialog from the asuite_about layout: the version (left empty if the lookup
     * fails), appId, and a list of three legal documents. setLayout runs after show() because the
     * dialog window is only sized when shown; the width comes from a dimension resource and the
     * height stays what the window already had.
     */
    private void showAboutDialog(Context context) {
        if (context != null) {
            AlertDialog.Builder aboutDialog = new AlertDialog.Builder(context);
            String version = "";
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing.
            }
            final String[] options = {
                    context.getString(R.string.text_about_eula_third_party),
                    context.getString(R.string.text_about_privacy_policy),
                    context.getString(R.string.text_about_legal_notice),
            };
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.asuite_about, null, false);
            aboutDialog.setView(layout);
            TextView tv = (TextView) layout.findViewById(R.id.asuite_about_version);
            tv.setText(version);
            tv = (TextView) layout.findViewById(R.id.asuite_about_appId);
            tv.setText(appId);
            ListView list = (ListView) layout.findViewById(R.id.asuite_about_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, options);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Positions follow the order of options: 0 opens the EULA, 1 the privacy
                    // policy, 2 the legal notice. Reordering the array means reordering these
                    // cases.
                    switch (i) {
                        case 0:
                            LegalDialogs.showEula(context);
                            break;

                        case 1:
                            LegalDialogs.showPrivacyPolicy(context);
                            break;

                        case 2:
                            LegalDialogs.showLegalNotice(context);
                            break;
                    }
                }
            });
            // The listener is empty, so OK only dismisses the dialog.
            aboutDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            Dialog d = aboutDialog.create();
            d.show();
            Resources res = getResources();
            d.getWindow().setLayout(res.getDimensionPixelSize(R.dimen.asuite_about_width), d.getWindow().getAttributes().height);
        }
    }

    /**
     * Loads the EULA HTML from assets (Spanish when the default language is "es", English
     * otherwise) and shows it in a non-cancelable dialog whose OK button stays disabled until the
     * checkbox is ticked. Accepting stores the flag, then requests notification permission and
     * scans USB devices. Cancel finishes the activity, so the context must be an Activity.
     */
    private void showEulaDialog(Context context) {
        if (context != null) {
            String file = "ASuite_eula_en_utf8.html";
            String eulaText="";
            String currentLanguage = Locale.getDefault().getLanguage();
            if (currentLanguage.equals("es")) {
                file = "ASuite_eula_es_utf8.html";
            }
            try {
                InputStream eulaStream = context.getAssets().open(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(eulaStream, StandardCharsets.UTF_8));
                String str;
                StringBuilder buf = new StringBuilder();
                // Lines are joined with no separator, and only an empty line adds a line
                // separator. Example: "a", "", "b" becomes "a", then a separator, then "b".
                // Html.fromHtml ignores raw line breaks, so the visible layout comes from the
                // markup.
                while ((str = br.readLine()) != null) {
                    if (str.equals("")) {
                        buf.append(System.getProperty("line.separator"));
                    } else {
                        buf.append(str);
                    }
                }
                eulaStream.close();
                eulaText = buf.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.app_name);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.asuite_accept_eula, null, false);
            builder.setView(layout);
            CheckBox checkBox = (CheckBox) layout.findViewById(R.id.asuite_accept_eula_checkbox);
            // Keeps OK enabled only while the box is checked; eulaDialog is assigned before the
            // user can touch the box.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        eulaDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        eulaDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            });

            TextView tv = (TextView) layout.findViewById(R.id.asuite_accept_eula_text);
            // FROM_HTML_MODE_LEGACY exists only from API 24; older versions use the one-argument
            // form, which has the same legacy behaviour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tv.setText(Html.fromHtml(eulaText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                tv.setText(Html.fromHtml(eulaText));
            }
            // Back presses and outside taps cannot dismiss the dialog, so the user must choose OK
            // or Cancel.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK is disabled while the box is unchecked, so this branch only guards; it
                    // still finishes the activity.
                    if (checkBox.isChecked() == false) {
                        ((Activity)context).finish();
                    } else {
                        // The flag is saved before the permission request and the scan, so the
                        // next onCreate skips the dialog even if the activity goes away during the
                        // request.
                        prefsEditor.putBoolean("ASuite_eula_accepted", true);
                        prefsEditor.apply();
                        requestNotificationPermission();
                        searchConnectedDevices();
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Activity)context).finish();
                }
            });
            eulaDialog = builder.create();
            eulaDialog.show();
            // The button exists only after show(), so disabling it must come after show();
            // getButton returns null before that.
            eulaDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            Resources res = getResources();
            eulaDialog.getWindow().setLayout(res.getDimensionPixelSize(R.dimen.asuite_about_width), eulaDialog.getWindow().getAttributes().height);
        }
    }

    /**
     * Triggered by bindService in onCreate. It keeps the service instance, reports an "OPEN" event
     * with appId and versionName, then asks Firebase Messaging for the registration token and
     * sends it with the app id. The token is requested on every connection, not only the first.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ASuiteService.LocalBinder binder = (ASuiteService.LocalBinder) service;
            suiteService = binder.getService();

            // Log App info
            ASuiteService.sendAppInfo(activity, appId, versionName, "OPEN");

            // Get Client token
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    // A failed token fetch is only logged and no token is sent.
                    if (!task.isSuccessful()) {
                        Log.w("ASUITE", "onServiceConnected -> Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    // Get new FCM registration token
                    String token = (String) task.getResult();
                    // A null result sends nothing but is still logged below.
                    if (token != null) {
                        ASuiteService.sendClientToken(activity, appId, token, versionName);
                    }
                    Log.d("ASUITE", "onServiceConnected -> FCM token: " + token);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            suiteService = null;
        }
    };

    /**
     * Goes through every attached USB device. A device with the expected vendor id, a known
     * product id and permission already granted opens its screen: product 2 opens Avant9, 3, 5 and
     * 7 open AvantX, and 4 and 8 open Avant6. Other devices are skipped. If several devices match,
     * each one starts its activity in turn.
     */
    private void searchConnectedDevices() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            // If a connected usb device is detected check device reference and open the right activity
            if ((usbDevice.getVendorId() == 0x2D7D) && (usbDevice.getProductId() == 2) && usbManager.hasPermission(usbDevice)) {
                openAvant9Activity(null);
            } else if (usbDevice.getVendorId() == 0x2D7D && (usbDevice.getProductId() == 3 || usbDevice.getProductId() == 7) && usbManager.hasPermission(usbDevice)) {
                openAvantxActivity(null);
            } else if (usbDevice.getVendorId() == 0x2D7D && usbDevice.getProductId() == 5 && usbManager.hasPermission(usbDevice)) {
                openAvantxActivity(null);
            } else if (usbDevice.getVendorId() == 0x2D7D && (usbDevice.getProductId() == 4 || usbDevice.getProductId() == 8) && usbManager.hasPermission(usbDevice)) {
                openAvant6Activity(null);
            }
        }
    }

    /**
     * Same launch pattern as openSmartkomActivity: SINGLE_TOP, and the references go under
     * "references_list" only when the list is non-null.
     */
    private void openAvant12Activity(ArrayList<Integer> references) {
        Intent intent = new Intent(this, com.elralor.asuite.avant12.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (references != null) {
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("references_list", references);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Avant6 screen; opened from its tile, from the USB scan for product 4 or 8, and for
     * references that ModelConfig supports.
     */
    private void openAvant6Activity(ArrayList<Integer> references) {
        Intent intent = new Intent(this, com.elralor.asuite.avant6.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (references != null) {
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("references_list", references);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Avant9 screen; opened from its tile, from the USB scan for product 2, and for references
     * that ReferenceCatalog knows.
     */
    private void openAvant9Activity(ArrayList<Integer> references) {
        Intent intent = new Intent(this, com.elralor.asuite.avant9.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (references != null) {
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("references_list", references);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * AvantX screen; opened from its tile, from the USB scan for products 3, 5 and 7, and for
     * products that ProductCatalog knows.
     */
    private void openAvantxActivity(ArrayList<Integer> references) {
        Intent intent = new Intent(this, com.elralor.asuite.avantx.MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (references != null) {
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("references_list", references);
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Tries each catalog in a fixed order and opens the first screen that claims the reference; a
     * reference that matches none opens nothing. The order matters where catalogs overlap.
     * Example: the tile passing 531910 reaches Smartkom only if ChannelCapacity does not claim it
     * as Smartnova and ConfigReferences does.
     */
    private void openActivityForReference(int ref) {
        ArrayList<Integer> refArray = new ArrayList<>();
        refArray.add(ref);
        if (ChannelCapacity.isSmartnovaReference(ref)) {
            openSmartnovaActivity(null);
        } else if (ConfigReferences.isKnownReference(ref)) {
            openSmartkomActivity(refArray);
        } else if (ReferenceCatalog.isKnownReference(ref)) {
            openAvant9Activity(refArray);
        } else if (ProductCatalog.isKnownProduct(ref)) {
            openAvantxActivity(refArray);
        } else if (AdjustUtils.isAvant12Reference(ref)) {
            openAvant12Activity(refArray);
        } else if (ModelConfig.isSupportedVariant(ref)) {
            openAvant6Activity(refArray);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with RESULT_OK carries the chosen reference in the "ref" extra; if the
        // extra is missing, the default 0 goes through the same routing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                int ref = data.getIntExtra("ref", 0);
                openActivityForReference(ref);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.i("ASUITE", "ASuiteActivity-> onBackPressed()");
        // At the top level, back leaves the activity; from a family's product list it returns to
        // the family selector instead.
        if (selectFamilyLayout.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            showFamilySelector();
        }
    }

    /**
     * Registered as a field initializer, like the location launcher, so it exists before the
     * activity starts.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onNotificationPermissionResult
    );

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is asked below
        // that; the system prompt is launched only while the permission is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * On a denial, the explanatory dialog appears only when the system reports that a rationale
     * should be shown; after a permanent denial nothing is shown.
     */
    private void onNotificationPermissionResult(Boolean isGranted) {
        if (isGranted) {
            Toast.makeText(this, "Notifications permission granted", Toast.LENGTH_SHORT).show();
        } else {
            // Comprobamos si ya lo ha rechazado antes
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
                // Ha dicho "No" por primera vez, se avisa con modal (dialog)
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.ASuite_notif_disabled_title);
                builder.setMessage(R.string.ASuite_notif_disabled_message);
                // The listener does nothing, so OK only closes the dialog.
                builder.setPositiveButton(R.string.button_ok, new NotificationPermissionDismissListener(this));
                builder.create();
                builder.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // FLAG_IMMUTABLE exists from API 23, and from API 31 every PendingIntent must state its
        // mutability, so the flag is added on 23 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        //Si el activity se ha creado desde una notificación
        if(getIntent()!=null && getIntent().getExtras()!=null) {
            //Se distingue si se ha lanzado desde el historial
            boolean isBackground = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

            //Si no viene del historial, se muestra la notificación con los datos recibidos
            if (!isBackground && (getIntent().getExtras().get("title")!=null || getIntent().getExtras().get("body")!=null)) {
                // A launch that carries a "title" or "body" extra hands its data to
                // ASuiteNotifications in a fresh, cleared task and this activity finishes. A
                // relaunch from recents carries the old extras; the history-flag check keeps it
                // from opening the notification screen again.
                Intent intent2 = new Intent(this, ASuiteNotifications.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Only String extras are copied; values of other types are logged and dropped.
                for (String key : getIntent().getExtras().keySet()) {
                    Object val = getIntent().getExtras().get(key);
                    Log.d("ASUITE", "[ASuiteActivity] onResume()-> Key: " + key + " Value: " + val);
                    if(val instanceof String){
                        intent2.putExtra(key, (String)getIntent().getExtras().get(key));
                    }
                }
                // Se pasan los extras a ASuiteNotifications y se borran del intent original
                for (String key : getIntent().getExtras().keySet()) {
                    // Removing the extras stops a later onResume on the same intent from
                    // forwarding them again.
                    getIntent().removeExtra(key);
                }

                startActivity(intent2);
                finish();

            }
        }
        // The scan runs on the current thread's looper after 1000 ms. Every resume schedules a new
        // scan, so returning to this screen with a device attached reopens that device's screen.
        if (eulaAccepted) {
            Log.d("ASUITE", "[ASuiteActivity] search_connected_devices in 2 seconds ...");
            // Damos un segundo para que se abra el service
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            searchConnectedDevices();
                        }
                    },
                    1000
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before super.onCreate and setContentView, because
        // features cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asuite);
        // hide default action bar of ASuite
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        activity = this;
        // ASuite's preferences
        prefs = getSharedPreferences("ASuite",MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // if the application is starting for the first time, create and save a new id
        appId = prefs.getString("ASuite_uuid", "00000000-0000-0000-0000-000000000000");
        if (appId.equals("00000000-0000-0000-0000-000000000000")) {
            uuid = UUID.randomUUID();
            appId = uuid.toString();
            prefsEditor.putString("ASuite_uuid", appId);
            prefsEditor.apply();
        } else {
            // an uuid exist
            uuid = UUID.fromString(appId);
        }
        rootLayout = (LinearLayout) findViewById(R.id.asuite_activity_root);
        selectFamilyLayout = (LinearLayout) findViewById(R.id.asuite_layout_select_family);
        familyProgAntLayout = (LinearLayout) findViewById(R.id.asuite_layout_family_prog_ant);
        familyProgMastAmpLayout = (LinearLayout) findViewById(R.id.asuite_layout_family_prog_mast_amp);
        familyProgAmpLayout = (LinearLayout) findViewById(R.id.asuite_layout_family_prog_amp);
        backLayout = (LinearLayout) findViewById(R.id.asuite_main_back);
        searchLayout = (LinearLayout) findViewById(R.id.asuite_main_layout_search);
        // The back bar and the hardware back key both return to the family level through
        // showFamilySelector.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFamilySelector();
            }
        });

        progAntLayout = (LinearLayout) findViewById(R.id.asuite_layout_prog_ant);
        // Each family tile hides the selector, search bar and logo and shows only its own product
        // list and the back bar; the three handlers differ only in which list is made visible.
        progAntLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFamilyLayout.setVisibility(View.GONE);
                familyProgAntLayout.setVisibility(View.VISIBLE);
                familyProgMastAmpLayout.setVisibility(View.GONE);
                familyProgAmpLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                backLayout.setVisibility(View.VISIBLE);
                logoImage.setVisibility(View.GONE);
            }
        });

        progMastAmpLayout = (LinearLayout) findViewById(R.id.asuite_layout_prog_mast_amp);
        progMastAmpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFamilyLayout.setVisibility(View.GONE);
                familyProgAntLayout.setVisibility(View.GONE);
                familyProgMastAmpLayout.setVisibility(View.VISIBLE);
                familyProgAmpLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                backLayout.setVisibility(View.VISIBLE);
                logoImage.setVisibility(View.GONE);
            }
        });
        progAmpLayout = (LinearLayout) findViewById(R.id.asuite_layout_prog_amp);
        progAmpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFamilyLayout.setVisibility(View.GONE);
                familyProgAntLayout.setVisibility(View.GONE);
                familyProgMastAmpLayout.setVisibility(View.GONE);
                familyProgAmpLayout.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.GONE);
                backLayout.setVisibility(View.VISIBLE);
                logoImage.setVisibility(View.GONE);
            }
        });

        searchIcon = (TextView) findViewById(R.id.asuite_main_search_icon);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RefSearchDialog dialog = RefSearchDialog.newInstance();
                // The dialog is shown as a fragment under the tag "ASuiteSearchDialog".
                dialog.show(getSupportFragmentManager(), "ASuiteSearchDialog");
            }
        });
        // The tile listeners read logoImage only when clicked, and by then onCreate has assigned
        // it; showFamilySelector at the end of onCreate also runs after this assignment.
        logoImage = (ImageView) findViewById(R.id.asuite_main_logo);

        avant12Layout = (LinearLayout) findViewById(R.id.layout_avant12);
        // Direct product tiles play the click animation and open their screen with no reference
        // list.
        avant12Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
                openAvant12Activity(null);
            }
        });

        avant9Layout = (LinearLayout) findViewById(R.id.layout_avant9);
        avant9Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
                openAvant9Activity(null);
            }
        });

        avantxLayout = (LinearLayout) findViewById(R.id.layout_avantx);
        avantxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
                openAvantxActivity(null);
            }
        });

        avant6Layout = (LinearLayout) findViewById(R.id.layout_avant6);
        avant6Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
                openAvant6Activity(null);
            }
        });

        smartkom531910Layout = (LinearLayout) findViewById(R.id.layout_smartkom_531910);
        // Smartkom tiles pass a fixed reference to openActivityForReference instead of opening a
        // screen directly, so the catalog chain decides the target.
        smartkom531910Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivityForReference(531910);
            }
        });

        smartkom531920Layout = (LinearLayout) findViewById(R.id.layout_smartkom_531920);
        smartkom531920Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivityForReference(531920);
            }
        });
        smartkom531980Layout = (LinearLayout) findViewById(R.id.layout_smartkom_531980);
        smartkom531980Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivityForReference(531980);
            }
        });
        smartkom2Layout = (LinearLayout) findViewById(R.id.layout_smartkom_2);
        smartkom2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivityForReference(531982);
            }
        });

        smartnovaLayout = (LinearLayout) findViewById(R.id.layout_smartnova);
        smartnovaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_click));
                openSmartnovaActivity(null);
            }
        });
        versionText = (TextView) findViewById(R.id.asuite_version);
        versionName = getAppVersion(getApplicationContext());
        // If the version lookup failed, the label shows "v" followed by "null".
        versionText.setText("v"+versionName);
        aboutText = (TextView) findViewById(R.id.asuite_about);

        aboutText.setText(getString(R.string.action_settings) + " ASuite");
        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAbout();
            }
        });
        eulaAccepted = prefs.getBoolean("ASuite_eula_accepted", false);
        // Both paths end in a notification-permission request: here directly, or after the user
        // accepts the EULA.
        if (eulaAccepted == false) {
            showEulaDialog(this);
        } else {
            requestNotificationPermission();
        }

        //Lanzar el service
        Log.d("ASUITE", "[ASuiteActivity] launch ASuiteService !! ");
        // Bind to LocalService
        Intent asuiteService = new Intent(this, ASuiteService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback runs
        // asynchronously later, so suiteService stays null for the rest of onCreate.
        bindService(asuiteService, serviceConnection, Context.BIND_AUTO_CREATE);

        createNotificationChannel();
        // The screen always opens at the family level.
        showFamilySelector();
    }

    @Override
    public void onDestroy() {
        // Call unbindService to allow the system to do garbage collection when Activity is destroyed.
        if (serviceConnection != null) {
            // Pairs with the bindService call in onCreate.
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Se guarda el nuevo intent para que onResume compruebe si viene de una notificación
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent runs before onResume, so after setIntent the following onResume reads the
        // new intent's notification extras instead of the original launch intent's.
        setIntent(intent);
    }
 }
