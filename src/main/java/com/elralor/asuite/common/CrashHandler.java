package com.elralor.asuite.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught-exception handler that the device screens install: it opens the error screen of the
 * activity's own family (com.elralor.asuite.common.ErrorActivity where the family has none) with
 * the stack trace in the "error" extra, then ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));

        Class<?> errorActivity;
        try {
            errorActivity = Class.forName(activity.getClass().getPackage().getName() + ".ErrorActivity");
        } catch (ClassNotFoundException e) {
            errorActivity = ErrorActivity.class;
        }
        Intent intent = new Intent(activity, errorActivity);
        intent.putExtra("error", trace.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);

        Process.killProcess(Process.myPid());
    }
}
