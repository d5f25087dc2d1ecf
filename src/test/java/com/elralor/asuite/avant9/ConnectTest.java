package com.elralor.asuite.avant9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elralor.asuite.R;

import org.junit.Test;

public class ConnectTest extends Avant9TestBase {

    @Test
    public void resumeConnectsAndIdentifiesTheUnit() {
        start(532031, 532031);
        assertTrue(activity.device.isConnected());
        assertEquals(532031, activity.device.reference);
        assertTrue(toast().contains(str(R.string.mensaje_connected)));
        assertFalse(activity.referencesText.isEnabled());
        assertTrue(activity.referencesText.getText().toString().contains("532031"));
    }
}
