package com.elralor.asuite.avant12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elralor.asuite.R;

import org.junit.Test;

public class ConnectTest extends Avant12TestBase {

    @Test
    public void scanPickConnectAndDisconnect() {
        start(532204);
        connect();
        assertTrue(unit.isLinked());
        assertTrue(activity.deviceController.isConnected());
        assertEquals("Disconnect", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.menu_text_connect)).getText().toString());
        assertEquals("A1200000012345", activity.deviceController.serialNumber);
        clickActionBar(R.id.menu_text_connect);
        assertFalse(unit.isLinked());
        assertFalse(activity.deviceController.isConnected());
    }
}
