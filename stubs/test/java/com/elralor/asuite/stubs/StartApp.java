// The start runner: Robolectric is the app's host. It boots the app as Android would (the manifest's
// MAIN/LAUNCHER intent), with the chosen device stand-in plugged in and permitted, lets a person's
// first steps happen (the licence agreement is accepted as a user would: tick, OK; a Bluetooth unit is
// opened by its tile and picked in the scan list), and writes a PNG of the screen on top and its
// visible text to target/start/. Run it with the README's start command; the method names the device.
package com.elralor.asuite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    // One start per device stand-in; the USB units share one shadow of the USB connection.
    @Test
    public void launcher() throws Exception {
        start("");
    }

    @Test
    @Config(shadows = UsbUnitConnection.class)
    public void avant9() throws Exception {
        start("avant9");
    }

    @Test
    @Config(shadows = UsbUnitConnection.class)
    public void avant6() throws Exception {
        start("avant6");
    }

    @Test
    @Config(shadows = UsbUnitConnection.class)
    public void avantx() throws Exception {
        start("avantx");
    }

    @Test
    public void avant12() throws Exception {
        start("avant12");
    }

    @Test
    public void smartkom() throws Exception {
        start("smartkom");
    }

    @Test
    public void smartnova() throws Exception {
        start("smartnova");
    }

    private void start(String device) throws Exception {
        Units.plugIn(device);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity top = Robolectric.buildActivity(launcherClass, launch).setup().get();
        idle(Duration.ofMillis(500));

        acceptLicence();
        idle(Duration.ofSeconds(2));

        // a Bluetooth family is opened by its tile, as a person would
        for (String tile : Units.tiles(device)) {
            top.findViewById(top.getResources().getIdentifier(tile, "id", top.getPackageName())).performClick();
            idle(Duration.ofMillis(500));
        }

        // follow what the app starts, as the system would; a device picker gets its first unit chosen
        Activity next;
        while ((next = startNext(top)) != null) {
            top = next;
        }
        String connect = Units.connectControl(device);
        if (connect != null) {
            top.findViewById(top.getResources().getIdentifier(connect, "id", top.getPackageName())).performClick();
            idle(Duration.ofMillis(500));
            while ((next = startNext(top)) != null) {
                top = next;
            }
        }
        capture(top);
    }

    private static Activity startNext(Activity from) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(type, intent).setup().get();
        idle(Duration.ofSeconds(3));
        if (forResult == null || forResult.requestCode < 0) {
            return started;
        }
        ListView list = findFirst(started.getWindow().getDecorView(), ListView.class);
        if (list != null) {
            shadowOf(list).populateItems();
            if (list.getCount() > 0) {
                shadowOf(list).performItemClick(0);
            }
        }
        idle(Duration.ofMillis(500));
        // On Android the result reaches the requester by itself when the started activity
        // finishes; here the two activities are built apart, so the result is handed over through
        // receiveResult before finish is called.
        shadowOf(from).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        started.finish();
        idle(Duration.ofSeconds(5));
        // the requester stays on top unless it starts something else
        return startNext(from);
    }

    /**
     * Time here is Robolectric's paused main-looper clock rather than wall time: each 100 ms step
     * runs every task due by then, so Duration.ofSeconds(3) is 30 steps, and a task posted with a
     * 250 ms delay runs in the third step.
     */
    private static void idle(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The first run asks for the licence agreement: tick the box and press OK, as a person would. */
    private static void acceptLicence() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        CheckBox box = findFirst(dialog.getWindow().getDecorView(), CheckBox.class);
        if (box != null && dialog instanceof android.app.AlertDialog) {
            box.performClick();
            ((android.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    private static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void capture(Activity activity) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        StringBuilder text = new StringBuilder("Screen: " + activity.getClass().getName() + "\n");
        collectText(screen, text);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x88000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
            text.append("Dialog:\n");
            collectText(window, text);
        }

        File out = new File("target/start");
        out.mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        Files.write(new File(out, "screen.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(text);
        System.out.println("Wrote " + new File(out, "screen.png").getAbsolutePath());
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown != null && shown.length() > 0) {
                text.append("  ").append(shown.toString().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
