/*
 * Checks that the four reference lookups split the listed references between them with no overlap,
 * and that three CRC-16 helpers agree on one check value. For each reference, claims asks every
 * lookup and joins the names of those that say yes. A failure message therefore shows every
 * catalog that claims the reference, not just the first.
 */
package com.elralor.asuite;

import static org.junit.Assert.assertEquals;

import app.config.ProductCatalog;
import app.dialogs.ConfigReferences;
import app.gesture.ModelConfig;
import app.ui.ReferenceCatalog;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The reference lookups that AsuiteActivity.openActivityForReference routes by, and the frames' CRC. */
public class ReferenceCatalogsTest {

    private static final int[] SMARTKOM = {531910, 531920, 531980, 531982};
    private static final int[] AVANT9 = {532001, 532011, 532021, 532022, 532031};
    private static final int[] AVANTX = {532101, 532103, 532111, 532113, 532121, 532123, 532131, 532132, 532133, 532180, 532181, 532182};
    private static final int[] AVANT6 = {532601, 532603};

    /** Which catalogs claim the reference, as a string like "smartkom avant9". */
    private static String claims(int ref) {
        // Each name is appended with a leading space and the result is trimmed. One claim gives
        // "avant9", two give "smartkom avant9", and none gives the empty string.
        StringBuilder who = new StringBuilder();
        if (ConfigReferences.isKnownReference(ref)) who.append(" smartkom");
        if (ReferenceCatalog.isKnownReference(ref)) who.append(" avant9");
        if (ProductCatalog.isKnownProduct(ref)) who.append(" avantx");
        if (ModelConfig.isSupportedVariant(ref)) who.append(" avant6");
        return who.toString().trim();
    }

    private static void assertOnly(String family, int[] refs) {
        for (int ref : refs) {
            assertEquals("reference " + ref, family, claims(ref));
        }
    }

    @Test
    public void eachCatalogKnowsItsOwnReferencesAlone() {
        assertOnly("smartkom", SMARTKOM);
        assertOnly("avant9", AVANT9);
        assertOnly("avantx", AVANTX);
        assertOnly("avant6", AVANT6);
        // Each of these references must be claimed by no catalog, so claims has to return the
        // empty string for every one.
        assertOnly("", new int[] {0, 532002, 532102, 532201, 532602, 144711});
    }

    @Test
    public void theCrcCopiesAreCcittFalse() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x29B1 is the standard CRC-16/CCITT-FALSE check value over the ASCII string "123456789".
        // Masking with 0xFFFF compares only the low 16 bits, so a helper that returns a
        // sign-extended short or a wider int still matches.
        assertEquals(0x29B1, app.dialogs.Crc16.crc16(check) & 0xFFFF);
        assertEquals(0x29B1, app.ui.Crc16.compute(check) & 0xFFFF);
        assertEquals(0x29B1, widget.Crc16.crc16(check) & 0xFFFF);
    }
}
