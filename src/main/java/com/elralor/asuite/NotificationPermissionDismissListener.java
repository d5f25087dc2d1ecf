/*
 * Handles OK in the notification-permission rationale dialog; the click does nothing, and the
 * dialog closes on its own as AlertDialog buttons do.
 */
package com.elralor.asuite;

import android.content.DialogInterface;

class NotificationPermissionDismissListener implements DialogInterface.OnClickListener {
    final AsuiteActivity activity;

    NotificationPermissionDismissListener(AsuiteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Nada
    }
}
