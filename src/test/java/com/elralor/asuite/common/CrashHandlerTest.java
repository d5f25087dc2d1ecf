package com.elralor.asuite.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import com.elralor.asuite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionOpensTheErrorScreenWithItsText() {
        ErrorActivity host = Robolectric.buildActivity(ErrorActivity.class).setup().get();

        new CrashHandler(host).uncaughtException(Thread.currentThread(), new IllegalStateException("config block too short"));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.error)).getText().toString();
        assertTrue(shown.contains("IllegalStateException: config block too short"));
        assertTrue(shown.contains("CrashHandlerTest"));
    }
}
