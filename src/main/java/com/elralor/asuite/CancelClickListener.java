/*
 * Handles Cancel in the location-permission rationale dialog; the click does nothing beyond the
 * dialog's own dismissal.
 */
package com.elralor.asuite;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final AsuiteActivity activity;

    CancelClickListener(AsuiteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Nada
    }
}
