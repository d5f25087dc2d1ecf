/*
 * Holds 32 frequency entries plus a limit, three control values, a start frequency and two steps,
 * and converts them to and from a 144-byte block. toBytes writes every field. fromBytes reads back
 * only the entries, limit and control values, and sets each entry's active flag from a nonzero
 * frequency. copyFrom, reset, equals and isValid all work on that same set, so startFreq, stepA
 * and stepB keep their constructor values unless their fields are set directly.
 */
package com.elralor.asuite.avant12;

public class FrequencyTable {
    static final String[] STANDARDS = {
            "EN50607", "EN50494"
    };

    static final String[] BAND_CODES = {
            "VL", "VH", "HL", "HH"
    };

    static final String[] SAT_NAMES = {
            "SAT A", "SAT B", "SAT C", "SAT D"
    };

    /**
     * ctrlA, ctrlB and ctrlC must all be 0 for isValid and are serialized as single bytes at 129
     * to 131.
     */
    int ctrlA;
    int ctrlB;
    int ctrlC;
    /**
     * Written little-endian at bytes 134 and 135, with a default of 200.
     */
    int stepA;

    /**
     * Stored in byte 128; it defaults to 16, and isValid allows at most 32.
     */
    int limit;

    /**
     * Written little-endian at bytes 136 and 137, with a default of 200.
     */
    int stepB;

    /**
     * Written little-endian at bytes 132 and 133, with a default of 2000.
     */
    int startFreq;

    /**
     * Always 32 entries, created once in the constructor and then changed in place by copyFrom,
     * reset and fromBytes, so a held reference to an entry stays current.
     */
    FrequencyEntry[] entries;

    /**
     * A non-static inner class, so each entry keeps a reference to the table that created it.
     */
    public class FrequencyEntry {
        boolean active;
        /**
         * Serialized as an unsigned 16-bit value; isValid accepts 0 or 250 to 2350, and fromBytes
         * treats 0 as inactive.
         */
        int frequency;

        /**
         * Serialized as bits 0 and 1 of the flag byte.
         */
        int polarity;

        /**
         * Serialized as bits 2 and 3 of the flag byte.
         */
        int band;

        /**
         * Serialized as one byte; isValid accepts only 0 or 1.
         */
        int satellite;
    }

    /**
     * Entries, limit and controls start at the values reset restores. startFreq and the two steps
     * are set only here.
     */
    public FrequencyTable() {
        this.entries = new FrequencyEntry[32];
        for (int i = 0; i < 32; i++) {
            this.entries[i] = new FrequencyEntry();
            this.entries[i].active = false;
            this.entries[i].frequency = 0;
            this.entries[i].polarity = 0;
            this.entries[i].band = 0;
            this.entries[i].satellite = 0;
        }

        this.limit = 16;
        this.ctrlA = 0;
        this.ctrlB = 0;
        this.ctrlC = 0;
        this.startFreq = 2000;
        this.stepA = 200;
        this.stepB = 200;
    }

    /**
     * Copies field by field into this table's own entry objects, so the two tables share no
     * entries afterwards. startFreq, stepA and stepB are not copied.
     */
    public void copyFrom(FrequencyTable source) {

        for (int i = 0; i < 32; i++) {
            this.entries[i].active = source.entries[i].active;
            this.entries[i].frequency = source.entries[i].frequency;
            this.entries[i].polarity = source.entries[i].polarity;
            this.entries[i].band = source.entries[i].band;
            this.entries[i].satellite = source.entries[i].satellite;
        }

        this.limit = source.limit;
        this.ctrlA = source.ctrlA;
        this.ctrlB = source.ctrlB;
        this.ctrlC = source.ctrlC;
    }

    /**
     * Entry i takes bytes 4i to 4i+3 (frequency low, frequency high, flags, satellite). Then come
     * limit at byte 128, the controls at 129 to 131, the start frequency and two steps at 132 to
     * 137, and zeros at 138 to 143. The active flag is not written, since fromBytes recomputes it
     * from the frequency.
     */
    public byte[] toBytes() {
        byte[] out = new byte[144];

        for (int i = 0; i < 32; i++) {
            // polarity in bits 0-1, band in bits 2-3
            int flags = ((this.entries[i].band & 3) << 2) | (this.entries[i].polarity & 3);
            // Example: frequency 1210 is 0x04BA, so the bytes are 186 then 4. A value above 65535
            // loses its upper bits.
            out[(i * 4) + 0] = (byte) (this.entries[i].frequency & 255);
            out[(i * 4) + 1] = (byte) ((this.entries[i].frequency >> 8) & 255);
            out[(i * 4) + 2] = (byte) (flags & 255);
            // Only the low 8 bits of satellite are kept.
            out[(i * 4) + 3] = (byte) (this.entries[i].satellite & 255);
        }

        out[128] = (byte) this.limit;
        out[129] = (byte) this.ctrlA;
        out[130] = (byte) this.ctrlB;
        out[131] = (byte) this.ctrlC;

        // Zero-fills the tail before the three 16-bit values overwrite bytes 132 to 137, which
        // leaves 138 to 143 at 0.
        for (int i0 = 132; i0 < 144; i0++) {
            out[i0] = 0;
        }

        // The default 2000 is written as 208, 7, and each step of 200 as 200, 0.
        out[132] = (byte) (this.startFreq & 255);
        out[133] = (byte) ((this.startFreq >> 8) & 255);
        out[134] = (byte) (this.stepA & 255);
        out[135] = (byte) ((this.stepA >> 8) & 255);
        out[136] = (byte) (this.stepB & 255);
        out[137] = (byte) ((this.stepB >> 8) & 255);

        return out;
    }

    /**
     * Matches the array length that toBytes produces.
     */
    public int byteLength() {
        return 144;
    }

    /**
     * Every one of the 32 entries needs a frequency of 0 or between 250 and 2350, polarity and
     * band at most 3, and satellite at most 1. After that, limit must be at most 32 and all three
     * controls 0. Example: one entry at 2400, or one satellite of 2, makes the whole table
     * invalid. Polarity and band decoded by fromBytes are already 0 to 3, while satellite can come
     * back as anything from 0 to 255.
     */
    public boolean isValid() {
        return (this.entries[0].frequency == 0 || (this.entries[0].frequency >= 250 && this.entries[0].frequency <= 2350)) &&
            (this.entries[0].polarity <= 3) &&
            (this.entries[0].band <= 3) &&
            (this.entries[0].satellite <= 1) &&
            (this.entries[1].frequency == 0 || (this.entries[1].frequency >= 250 && this.entries[1].frequency <= 2350)) &&
            (this.entries[1].polarity <= 3) &&
            (this.entries[1].band <= 3) &&
            (this.entries[1].satellite <= 1) &&
            (this.entries[2].frequency == 0 || (this.entries[2].frequency >= 250 && this.entries[2].frequency <= 2350)) &&
            (this.entries[2].polarity <= 3) &&
            (this.entries[2].band <= 3) &&
            (this.entries[2].satellite <= 1) &&
            (this.entries[3].frequency == 0 || (this.entries[3].frequency >= 250 && this.entries[3].frequency <= 2350)) &&
            (this.entries[3].polarity <= 3) &&
            (this.entries[3].band <= 3) &&
            (this.entries[3].satellite <= 1) &&
            (this.entries[4].frequency == 0 || (this.entries[4].frequency >= 250 && this.entries[4].frequency <= 2350)) &&
            (this.entries[4].polarity <= 3) &&
            (this.entries[4].band <= 3) &&
            (this.entries[4].satellite <= 1) &&
            (this.entries[5].frequency == 0 || (this.entries[5].frequency >= 250 && this.entries[5].frequency <= 2350)) &&
            (this.entries[5].polarity <= 3) &&
            (this.entries[5].band <= 3) &&
            (this.entries[5].satellite <= 1) &&
            (this.entries[6].frequency == 0 || (this.entries[6].frequency >= 250 && this.entries[6].frequency <= 2350)) &&
            (this.entries[6].polarity <= 3) &&
            (this.entries[6].band <= 3) &&
            (this.entries[6].satellite <= 1) &&
            (this.entries[7].frequency == 0 || (this.entries[7].frequency >= 250 && this.entries[7].frequency <= 2350)) &&
            (this.entries[7].polarity <= 3) &&
            (this.entries[7].band <= 3) &&
            (this.entries[7].satellite <= 1) &&
            (this.entries[8].frequency == 0 || (this.entries[8].frequency >= 250 && this.entries[8].frequency <= 2350)) &&
            (this.entries[8].polarity <= 3) &&
            (this.entries[8].band <= 3) &&
            (this.entries[8].satellite <= 1) &&
            (this.entries[9].frequency == 0 || (this.entries[9].frequency >= 250 && this.entries[9].frequency <= 2350)) &&
            (this.entries[9].polarity <= 3) &&
            (this.entries[9].band <= 3) &&
            (this.entries[9].satellite <= 1) &&
            (this.entries[10].frequency == 0 || (this.entries[10].frequency >= 250 && this.entries[10].frequency <= 2350)) &&
            (this.entries[10].polarity <= 3) &&
            (this.entries[10].band <= 3) &&
            (this.entries[10].satellite <= 1) &&
            (this.entries[11].frequency == 0 || (this.entries[11].frequency >= 250 && this.entries[11].frequency <= 2350)) &&
            (this.entries[11].polarity <= 3) &&
            (this.entries[11].band <= 3) &&
            (this.entries[11].satellite <= 1) &&
            (this.entries[12].frequency == 0 || (this.entries[12].frequency >= 250 && this.entries[12].frequency <= 2350)) &&
            (this.entries[12].polarity <= 3) &&
            (this.entries[12].band <= 3) &&
            (this.entries[12].satellite <= 1) &&
            (this.entries[13].frequency == 0 || (this.entries[13].frequency >= 250 && this.entries[13].frequency <= 2350)) &&
            (this.entries[13].polarity <= 3) &&
            (this.entries[13].band <= 3) &&
            (this.entries[13].satellite <= 1) &&
            (this.entries[14].frequency == 0 || (this.entries[14].frequency >= 250 && this.entries[14].frequency <= 2350)) &&
            (this.entries[14].polarity <= 3) &&
            (this.entries[14].band <= 3) &&
            (this.entries[14].satellite <= 1) &&
            (this.entries[15].frequency == 0 || (this.entries[15].frequency >= 250 && this.entries[15].frequency <= 2350)) &&
            (this.entries[15].polarity <= 3) &&
            (this.entries[15].band <= 3) &&
            (this.entries[15].satellite <= 1) &&
            (this.entries[16].frequency == 0 || (this.entries[16].frequency >= 250 && this.entries[16].frequency <= 2350)) &&
            (this.entries[16].polarity <= 3) &&
            (this.entries[16].band <= 3) &&
            (this.entries[16].satellite <= 1) &&
            (this.entries[17].frequency == 0 || (this.entries[17].frequency >= 250 && this.entries[17].frequency <= 2350)) &&
            (this.entries[17].polarity <= 3) &&
            (this.entries[17].band <= 3) &&
            (this.entries[17].satellite <= 1) &&
            (this.entries[18].frequency == 0 || (this.entries[18].frequency >= 250 && this.entries[18].frequency <= 2350)) &&
            (this.entries[18].polarity <= 3) &&
            (this.entries[18].band <= 3) &&
            (this.entries[18].satellite <= 1) &&
            (this.entries[19].frequency == 0 || (this.entries[19].frequency >= 250 && this.entries[19].frequency <= 2350)) &&
            (this.entries[19].polarity <= 3) &&
            (this.entries[19].band <= 3) &&
            (this.entries[19].satellite <= 1) &&
            (this.entries[20].frequency == 0 || (this.entries[20].frequency >= 250 && this.entries[20].frequency <= 2350)) &&
            (this.entries[20].polarity <= 3) &&
            (this.entries[20].band <= 3) &&
            (this.entries[20].satellite <= 1) &&
            (this.entries[21].frequency == 0 || (this.entries[21].frequency >= 250 && this.entries[21].frequency <= 2350)) &&
            (this.entries[21].polarity <= 3) &&
            (this.entries[21].band <= 3) &&
            (this.entries[21].satellite <= 1) &&
            (this.entries[22].frequency == 0 || (this.entries[22].frequency >= 250 && this.entries[22].frequency <= 2350)) &&
            (this.entries[22].polarity <= 3) &&
            (this.entries[22].band <= 3) &&
            (this.entries[22].satellite <= 1) &&
            (this.entries[23].frequency == 0 || (this.entries[23].frequency >= 250 && this.entries[23].frequency <= 2350)) &&
            (this.entries[23].polarity <= 3) &&
            (this.entries[23].band <= 3) &&
            (this.entries[23].satellite <= 1) &&
            (this.entries[24].frequency == 0 || (this.entries[24].frequency >= 250 && this.entries[24].frequency <= 2350)) &&
            (this.entries[24].polarity <= 3) &&
            (this.entries[24].band <= 3) &&
            (this.entries[24].satellite <= 1) &&
            (this.entries[25].frequency == 0 || (this.entries[25].frequency >= 250 && this.entries[25].frequency <= 2350)) &&
            (this.entries[25].polarity <= 3) &&
            (this.entries[25].band <= 3) &&
            (this.entries[25].satellite <= 1) &&
            (this.entries[26].frequency == 0 || (this.entries[26].frequency >= 250 && this.entries[26].frequency <= 2350)) &&
            (this.entries[26].polarity <= 3) &&
            (this.entries[26].band <= 3) &&
            (this.entries[26].satellite <= 1) &&
            (this.entries[27].frequency == 0 || (this.entries[27].frequency >= 250 && this.entries[27].frequency <= 2350)) &&
            (this.entries[27].polarity <= 3) &&
            (this.entries[27].band <= 3) &&
            (this.entries[27].satellite <= 1) &&
            (this.entries[28].frequency == 0 || (this.entries[28].frequency >= 250 && this.entries[28].frequency <= 2350)) &&
            (this.entries[28].polarity <= 3) &&
            (this.entries[28].band <= 3) &&
            (this.entries[28].satellite <= 1) &&
            (this.entries[29].frequency == 0 || (this.entries[29].frequency >= 250 && this.entries[29].frequency <= 2350)) &&
            (this.entries[29].polarity <= 3) &&
            (this.entries[29].band <= 3) &&
            (this.entries[29].satellite <= 1) &&
            (this.entries[30].frequency == 0 || (this.entries[30].frequency >= 250 && this.entries[30].frequency <= 2350)) &&
            (this.entries[30].polarity <= 3) &&
            (this.entries[30].band <= 3) &&
            (this.entries[30].satellite <= 1) &&
            (this.entries[31].frequency == 0 || (this.entries[31].frequency >= 250 && this.entries[31].frequency <= 2350)) &&
            (this.entries[31].polarity <= 3) &&
            (this.entries[31].band <= 3) &&
            (this.entries[31].satellite <= 1) &&
            (this.limit <= 32) &&
            (this.ctrlA == 0) &&
            (this.ctrlB == 0) &&
            (this.ctrlC == 0);
    }

    /**
     * Restores entries, limit and controls to their constructor values; startFreq and the steps
     * are kept.
     */
    public void reset() {
        for (int i = 0; i < 32; i++) {
            this.entries[i].active = false;
            this.entries[i].frequency = 0;
            this.entries[i].polarity = 0;
            this.entries[i].band = 0;
            this.entries[i].satellite = 0;
        }
        this.limit = 16;
        this.ctrlA = 0;
        this.ctrlB = 0;
        this.ctrlC = 0;
    }

    /**
     * Compares all five fields of every entry plus limit and the controls; startFreq and the steps
     * do not affect the result. The loop keeps going after a mismatch, but the answer matches
     * returning at the first one.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = true;

        if ( !(o instanceof FrequencyTable)) {
            return false;
        }

        FrequencyTable table = (FrequencyTable) o;

        for (int i = 0; i < 32; i++) {
            if (this.entries[i].active != table.entries[i].active) {
                equal = false;
            }

            if (this.entries[i].frequency != table.entries[i].frequency) {
                equal = false;
            }

            if (this.entries[i].polarity != table.entries[i].polarity) {
                equal = false;
            }

            if (this.entries[i].band != table.entries[i].band) {
                equal = false;
            }

            if (this.entries[i].satellite != table.entries[i].satellite) {
                equal = false;
            }
        }

        if (this.limit != table.limit) {
            equal = false;
        }

        if (this.ctrlA != table.ctrlA) {
            equal = false;
        }

        if (this.ctrlB != table.ctrlB) {
            equal = false;
        }

        if (this.ctrlC != table.ctrlC) {
            equal = false;
        }

        return equal;
    }

    /**
     * Reads bytes 0 to 131 in the layout toBytes writes, so it needs at least 132 bytes; bytes 132
     * onward are ignored.
     */
    public void fromBytes(byte[] data) {
        for (int i = 0; i < 32; i++) {
            // Masking each byte with 255 rebuilds the unsigned 16-bit value, so 186 and 4 give 186
            // + 1024 = 1210.
            this.entries[i].frequency = (data[(i * 4) + 0] & 255) + ((data[(i * 4) + 1] & 255) << 8);
            this.entries[i].polarity = data[(i * 4) + 2] & 3;
            this.entries[i].band = (data[(i * 4) + 2] >> 2) & 3;
            // satellite is read as 0 to 255, and isValid then rejects anything above 1.
            this.entries[i].satellite = data[(i * 4) + 3] & 255;
            // active is always derived here and never read from the block, so a zero frequency
            // makes the entry inactive.
            this.entries[i].active = this.entries[i].frequency != 0;
        }

        // These single bytes are assigned without masking, so they are sign-extended and a stored
        // 200 becomes -56.
        this.limit = data[128];
        this.ctrlA = data[129];
        this.ctrlB = data[130];
        this.ctrlC = data[131];
    }
}
