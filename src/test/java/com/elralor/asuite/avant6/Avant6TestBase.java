package com.elralor.asuite.avant6;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elralor.asuite.ASuiteService;
import com.elralor.asuite.R;
import com.elralor.asuite.stubs.Avant6UsbUnit;
import com.elralor.asuite.stubs.UsbUnitConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Phone as Android sets it up for the avant6 screen: location permitted, ASuiteService bindable,
 * the USB unit stand-in plugged in with permission (when a test asks), and MainActivity started
 * as AsuiteActivity.openAvant6Activity starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = UsbUnitConnection.class)
public abstract class Avant6TestBase {

	protected Application app;
	protected Avant6UsbUnit unit;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected ServiceController<ASuiteService> service;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		service = Robolectric.buildService(ASuiteService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ASuiteService.class),
				service.get().onBind(null));
	}

	@After
	public void tearDown() {
		if (controller != null && !activity.isDestroyed()) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		Avant6UsbUnit.reset();
	}

	/** Plugs in a unit of the given reference (product 4), with permission. */
	protected Avant6UsbUnit plug(int reference) {
		unit = new Avant6UsbUnit(reference).plugIn(app);
		return unit;
	}

	/** Starts MainActivity as the launcher does: no extras, or "references_list" with the given refs. */
	protected MainActivity start(Integer... refs) {
		Intent intent = new Intent(app, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (refs.length > 0) {
			ArrayList<Integer> list = new ArrayList<>();
			for (Integer r : refs) list.add(r);
			intent.putIntegerArrayListExtra("references_list", list);
		}
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks and the poll thread run meanwhile). */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	/** Pauses the app's 500 ms status poll and lets a poll in flight finish. */
	protected void quiet() {
		activity.device.setPaused(true);
		try { Thread.sleep(600); } catch (InterruptedException e) { }
	}

	protected void menu(int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	protected Fragment dialog(String tag) {
		idle();
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Where FileStore keeps a file: the app's external files dir while mounted, else its files dir. */
	protected File appFile(String name) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return new File(mounted ? app.getExternalFilesDir(null) : app.getFilesDir(), name);
	}

	protected AlertDialog latestAlert() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The AlertDialog a DialogFragment shown under the tag holds. */
	protected AlertDialog dialogOf(String tag) {
		return (AlertDialog) ((DialogFragment) dialog(tag)).getDialog();
	}

	protected void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	protected String toast() {
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The fragment on the pager's current page. */
	protected View page() {
		idle();
		return activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + activity.viewPager.getCurrentItem()).getView();
	}
}
