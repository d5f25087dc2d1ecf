/*
 * Starts AsuiteActivity under Robolectric and checks each job of the launcher: the licence dialog
 * on first run, the stored install id, the family chooser and its tiles, the reference search and
 * routing, opening a family for an attached USB unit, the about dialog, and notification
 * permission handling. launch seeds the licence flag in SharedPreferences, builds the activity
 * through setup and advances the main looper. started reads the queue of started intents, skipping
 * implicit ones such as the permission request. USB devices added with plug stay registered for
 * the rest of a test.
 */
package com.elralor.asuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.elralor.asuite.stubs.Units;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import app.dialogs2.RefSearchDialog;

/** The launcher's jobs, with AsuiteActivity started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes ASuiteService available for the launcher to bind to through the test stub.
        Units.bindable(ASuiteService.class);
        // With false, unbinding does not trigger the onServiceDisconnected callback.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    private ActivityController<AsuiteActivity> launch(boolean eulaAccepted) {
        // commit writes the value synchronously, so it is stored before the activity reads it
        // during setup.
        app.getSharedPreferences("ASuite", Context.MODE_PRIVATE).edit().putBoolean("ASuite_eula_accepted", eulaAccepted).commit();
        ActivityController<AsuiteActivity> controller = Robolectric.buildActivity(AsuiteActivity.class).setup();
        // Runs main-looper tasks due within 1.5 s of virtual time, so work the launcher posts with
        // a delay has run before any assertion.
        idle(Duration.ofMillis(1500));
        return controller;
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The next screen the launcher started, past the system's permission request. */
    private static Intent started(AsuiteActivity activity) {
        Intent next;
        // Intents without a component are implicit, such as the permission request. They are
        // skipped. Returns null once the queue is empty, meaning no screen was opened.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    private static String startedClass(AsuiteActivity activity) {
        Intent next = started(activity);
        return next == null ? null : next.getComponent().getClassName();
    }

    private static UsbDevice plug(int productId, boolean permitted) {
        // Vendor 0x2D7D with the given product id. The product id also goes into the device path
        // and serial, so every product plugged in one test is a separate device.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + productId, 0x2D7D, productId, 0, 0, 0,
                "Elralor", "unit", "1.0", new UsbConfiguration[0], "SN" + productId, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + productId;
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // permitted sets whether UsbManager reports that the app may use this device.
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Test
    public void firstRunAsksForTheLicenceAgreement() {
        plug(2, true);
        AsuiteActivity activity = launch(false).get();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) eula.findViewById(R.id.asuite_accept_eula_text)).getText().toString().contains("licence agreement"));
        // The accept button stays disabled until the checkbox is ticked.
        assertFalse(eula.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Even with a permitted unit attached, nothing opens until the agreement is accepted.
        assertNull("no device screen before the agreement", startedClass(activity));

        ((CheckBox) eula.findViewById(R.id.asuite_accept_eula_checkbox)).performClick();
        assertTrue(eula.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));

        // Accepting stores the flag, requests POST_NOTIFICATIONS, and only then opens the screen
        // for the product 2 unit plugged in above.
        assertTrue(app.getSharedPreferences("ASuite", Context.MODE_PRIVATE).getBoolean("ASuite_eula_accepted", false));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals(com.elralor.asuite.avant9.MainActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void theAgreementIsInEnglishForALanguageWhoseNameHoldsEs() {
        Locale initial = Locale.getDefault();
        // The default locale is global, so the finally block restores it even if an assertion
        // fails.
        Locale.setDefault(new Locale("id"));
        try {
            launch(false);
            AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) eula.findViewById(R.id.asuite_accept_eula_text)).getText().toString().contains("licence agreement"));
        } finally {
            Locale.setDefault(initial);
        }
    }

    @Test
    public void cancellingTheAgreementClosesTheAppAndLaterRunsSkipIt() {
        AsuiteActivity first = launch(false).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(Duration.ofMillis(100));
        assertTrue(first.isFinishing());

        // Clears the record of the first launch's dialog, so the null check below sees only
        // dialogs from the second launch.
        ShadowDialog.reset();
        // The flag is written as true here, so this only checks that a stored acceptance skips the
        // dialog.
        launch(true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theInstallIdIsMadeOnceAndKept() {
        // The activity is fully destroyed, so the second launch must take the id from
        // SharedPreferences, not from a live object.
        launch(true).pause().stop().destroy();
        String id = app.getSharedPreferences("ASuite", Context.MODE_PRIVATE).getString("ASuite_uuid", null);
        assertNotEquals("00000000-0000-0000-0000-000000000000", id);
        launch(true);
        // The relaunch must read the stored id rather than make a new one.
        assertEquals(id, app.getSharedPreferences("ASuite", Context.MODE_PRIVATE).getString("ASuite_uuid", null));
    }

    @Test
    public void familyListsOpenFromTheChooserAndBackReturns() {
        AsuiteActivity activity = launch(true).get();
        // Opening a family hides the chooser and shows that family's list along with the back
        // button.
        activity.findViewById(R.id.asuite_layout_prog_mast_amp).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.asuite_layout_select_family).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.asuite_layout_family_prog_mast_amp).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.asuite_main_back).getVisibility());

        // The first back returns to the chooser without finishing. The second back finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.asuite_layout_select_family).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.asuite_layout_family_prog_mast_amp).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tilesOpenTheirFamilies() {
        AsuiteActivity activity = launch(true).get();
        // tiles and screens are parallel arrays. Each of these tiles must open its screen with no
        // extras at all.
        int[] tiles = {R.id.layout_avant12, R.id.layout_avant9, R.id.layout_avantx, R.id.layout_avant6, R.id.layout_smartnova};
        Class<?>[] screens = {com.elralor.asuite.avant12.MainActivity.class, com.elralor.asuite.avant9.MainActivity.class,
                com.elralor.asuite.avantx.MainActivity.class, com.elralor.asuite.avant6.MainActivity.class,
                com.elralor.asuite.smartnova.MainActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            activity.findViewById(tiles[i]).performClick();
            Intent started = started(activity);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertNull(started.getExtras());
        }
        // Parallel to references. Every one of these tiles opens the same screen but sends a
        // one-element "references_list"; the last tile sends 531982.
        int[] smartkomTiles = {R.id.layout_smartkom_531910, R.id.layout_smartkom_531920, R.id.layout_smartkom_531980, R.id.layout_smartkom_2};
        int[] references = {531910, 531920, 531980, 531982};
        for (int i = 0; i < smartkomTiles.length; i++) {
            activity.findViewById(smartkomTiles[i]).performClick();
            Intent started = started(activity);
            assertEquals(com.elralor.asuite.smartkom.MainActivity.class.getName(), started.getComponent().getClassName());
            // Wrapped in an ArrayList because getIntegerArrayListExtra returns one. List equality
            // compares the elements in order.
            assertEquals(new ArrayList<>(Arrays.asList(references[i])), started.getIntegerArrayListExtra("references_list"));
        }
    }

    @Test
    public void searchFiltersReferencesAndOpensTheFamilyThatKnowsThePick() {
        AsuiteActivity activity = launch(true).get();
        activity.findViewById(R.id.asuite_main_search_icon).performClick();
        idle(Duration.ofMillis(100));
        RefSearchDialog search = (RefSearchDialog) activity.getSupportFragmentManager().findFragmentByTag("ASuiteSearchDialog");
        ListView list = search.getDialog().findViewById(R.id.listView_refs);
        // Before any query the list holds 28 references.
        assertEquals(28, list.getAdapter().getCount());

        ((SearchView) search.getDialog().findViewById(R.id.searchView_refs)).setQuery("avant 6", false);
        idle(Duration.ofMillis(100));
        assertEquals(2, list.getAdapter().getCount());
        // Creates the row views so getChildAt(0) is not null. The first row is 532601.
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        Intent started = started(activity);
        assertEquals(com.elralor.asuite.avant6.MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new ArrayList<>(Arrays.asList(532601)), started.getIntegerArrayListExtra("references_list"));

        // each catalog in the order openActivityForReference asks them; an unknown reference opens nothing
        Object[][] routes = {{144711, com.elralor.asuite.smartnova.MainActivity.class}, {531980, com.elralor.asuite.smartkom.MainActivity.class},
                {532022, com.elralor.asuite.avant9.MainActivity.class}, {532182, com.elralor.asuite.avantx.MainActivity.class},
                {532203, com.elralor.asuite.avant12.MainActivity.class}, {532603, com.elralor.asuite.avant6.MainActivity.class}};
        for (Object[] route : routes) {
            // Feeds each reference back as a search result with request code 1 and a "ref" extra.
            // The route table pairs each reference with the screen that must open for it.
            activity.onActivityResult(1, AsuiteActivity.RESULT_OK, new Intent().putExtra("ref", (int) route[0]));
            assertEquals("reference " + route[0], ((Class<?>) route[1]).getName(), startedClass(activity));
        }
        // No catalog knows 532999, so the result opens no screen.
        activity.onActivityResult(1, AsuiteActivity.RESULT_OK, new Intent().putExtra("ref", 532999));
        assertNull(startedClass(activity));
    }

    @Test
    public void attachedUnitsWithPermissionOpenTheirFamilyOnResume() {
        // Pairs a USB product id with the screen it must open. Products 3, 5 and 7 share one
        // screen, and 4 and 8 share another.
        Object[][] units = {{2, com.elralor.asuite.avant9.MainActivity.class}, {3, com.elralor.asuite.avantx.MainActivity.class},
                {5, com.elralor.asuite.avantx.MainActivity.class}, {7, com.elralor.asuite.avantx.MainActivity.class},
                {4, com.elralor.asuite.avant6.MainActivity.class}, {8, com.elralor.asuite.avant6.MainActivity.class}};
        for (Object[] unit : units) {
            UsbDevice device = plug((int) unit[0], true);
            ActivityController<AsuiteActivity> controller = launch(true);
            assertEquals("product " + unit[0], ((Class<?>) unit[1]).getName(), startedClass(controller.get()));
            // The activity is torn down and the device removed, so the next iteration sees only
            // its own unit.
            controller.pause().stop().destroy();
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        }
        // Product 2 without permission, then product 6 (which is not in the table) with
        // permission. Neither may open a screen.
        plug(2, false);
        plug(6, true);
        assertNull("no permission, or another product", startedClass(launch(true).get()));
    }

    @Test
    public void aboutShowsVersionInstallIdAndTheLegalTexts() {
        AsuiteActivity activity = launch(true).get();
        activity.findViewById(R.id.asuite_about).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.asuite_about_version)).getText().toString());
        // The app id field shows the install id stored in SharedPreferences.
        assertEquals(app.getSharedPreferences("ASuite", Context.MODE_PRIVATE).getString("ASuite_uuid", null),
                ((TextView) about.findViewById(R.id.asuite_about_appId)).getText().toString());
        ListView documents = about.findViewById(R.id.asuite_about_list);
        // Three documents are listed, and item 1 opens the privacy policy.
        assertEquals(3, documents.getAdapter().getCount());
        shadowOf(documents).performItemClick(1);
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) policy.findViewById(android.R.id.message)).getText().toString().contains("privacy policy"));
    }

    @Test
    public void notificationChannelPermissionRationaleAndDisabledNotice() {
        AsuiteActivity activity = launch(true).get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The launch creates the notification channel whose id comes from the resources.
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.default_notification_channel_id)));

        // a returning user is asked for the permission; a refusal the system explains gets the notice
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // Makes the coming refusal one for which the system would show a rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        // Answers the pending permission request through the androidx result contract with a grant
        // result of -1, the value of PERMISSION_DENIED.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, AsuiteActivity.RESULT_OK,
                new Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[] {Manifest.permission.POST_NOTIFICATIONS})
                        .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {-1}));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ASuite_notif_disabled_title), shadowOf(rationale).getTitle().toString());

        ShadowDialog.reset();
        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications switched off, this check shows a notice whose positive button opens
        // the app's settings.
        AsuiteActivity.checkNotificationsEnabled(activity);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));
        Intent settings;
        // Other started intents are skipped until the app-details settings intent appears. If it
        // never does, the loop ends with a NullPointerException.
        do {
            settings = shadowOf(activity).getNextStartedActivity();
        } while (!android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        // The settings intent must target this app through a "package:" data URI.
        assertEquals("package:com.elralor.asuite", settings.getDataString());
    }
}
