/*
 * Starts an activity for result with the stored intent and request code, and does nothing when the
 * intent is null.
 */
package app.client;

import android.app.Activity;
import android.content.Intent;

final class StartActivityResult extends OperationTask {
    final Intent intent;
    final Activity activity;
    final int requestCode;

    StartActivityResult(Intent intent, Activity activity, int requestCode) { this.intent = intent; this.activity = activity; this.requestCode = requestCode; }

    @Override
    public final void execute() {
        Intent dataIntent = this.intent;
        if (dataIntent != null) {
            activity.startActivityForResult(dataIntent, requestCode);
        }
    }
}
