/*
 * Drives the smartkom screen's read and write menu actions against a SmartkomUnit set up with
 * known slots and config bytes, then checks both what the unit received and what the screen shows.
 * Each test first connects through connected(531910) from SmartkomTestBase.
 */
package com.elralor.asuite.smartkom;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elralor.asuite.R;

import org.junit.Test;

public class ReadWriteTest extends SmartkomTestBase {

    @Test
    public void readShowsTheUnitConfiguration() {
        unit.setSlot(0, 0, 22, 3);
        unit.setSlot(1, 1, 34, 3);
        // Packs four two-bit fields into config[0], lowest first 0, 1, 2, 2, giving 0 + 4 + 32 +
        // 128 = 164; after the read the screen must show AUTO and ON for the two UHF inputs.
        unit.config[0] = (byte) (0 | 1 << 2 | 2 << 4 | 2 << 6);
        unit.config[97] = 80;
        connected(531910);

        menu(R.id.action_menu_read);

        // A single read must reach the unit exactly once for each of the codes 0x02, 0x08 and
        // 0x09, as tallied by unit.count.
        assertEquals(1, unit.count(1, 0x02));
        assertEquals(1, unit.count(1, 0x08));
        assertEquals(1, unit.count(1, 0x09));
        assertEquals("AUTO", text((TextView) activity.findViewById(R.id.textView_uhf1_DC)));
        assertEquals("ON", text((TextView) activity.findViewById(R.id.textView_uhf2_DC)));
        assertEquals("22", ((GridView) activity.findViewById(R.id.grid_channels_uhf1)).getAdapter().getItem(0));
        assertEquals("34", ((GridView) activity.findViewById(R.id.grid_channels_uhf2)).getAdapter().getItem(0));
        assertEquals((byte) 80, ((Spinner) activity.findViewById(R.id.spinner_nivel_salida)).getSelectedItem());
    }

    @Test
    public void writeSendsTheEditedConfiguration() {
        connected(531910);
        Spinner level = activity.findViewById(R.id.spinner_nivel_salida);
        // Only the output level is edited: spinner position 5 must reach the unit as 0x50 (80),
        // while DC state 0 arrives as 2 without being touched.
        level.setSelection(5);
        idle();

        menu(R.id.action_menu_write);

        assertEquals(1, unit.count(1, 0x03));
        assertEquals(0x50, unit.outputLevel());
        assertEquals(2, unit.dc(0));
        // After a write the screen's working config and the device's stored config must be equal,
        // so nothing is left counted as unsaved.
        assertEquals(activity.getConfig(), activity.device.config);
    }
}
