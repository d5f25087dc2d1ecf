/*
 * Holds a decoded block of per-channel and per-input level settings. parse unpacks a raw byte
 * array of at least 162 bytes into 50 LevelEntry records, 4 LevelInEntry records and a mode byte.
 * getInputData packs the input part back into its 12-byte form. reset returns every record to its
 * empty state and runs at the end of construction and at the start of each parse, so entries a
 * parse skips keep the empty values.
 */
package com.elralor.asuite.avantx;

public class ExtraData {
    /**
     * levels already holds 50 slots from its field initializer, so only the entry objects have to
     * be created here before reset fills them.
     */
    public ExtraData() {
        for (int x = 0; x < this.levels.length; x++) {
            this.levels[x] = new LevelEntry();
        }
        this.levelsIn = new LevelInEntry[4];
        for (int x = 0; x < this.levelsIn.length; x++) {
            this.levelsIn[x] = new LevelInEntry();
        }
        reset();
    }

    /**
     * Returns the level of the first entry matching both index and bandwidth, or 0 when none
     * matches; empty slots keep index -1 after reset, so a non-negative index never matches them.
     */
    int getLevelInOff(int station_index, int dc_bandwidth) {
        for (int x = 0; x < this.levels.length; x++) {
            if (this.levels[x].index == station_index && this.levels[x].bandwidth == dc_bandwidth) {
                return this.levels[x].levelInOff;
            }
        }
        return 0;
    }

    int getLevelInOn(int station_index, int dc_bandwidth) {
        for (int x = 0; x < this.levels.length; x++) {
            if (this.levels[x].index == station_index && this.levels[x].bandwidth == dc_bandwidth) {
                return this.levels[x].levelInOn;
            }
        }
        return 0;
    }

    public void reset() {
        for (int x = 0; x < this.levels.length; x++) {
            // Index -1 marks a slot as empty; parse leaves a slot so when its index bits give 32
            // or more.
            this.levels[x].index = -1;
            this.levels[x].bandwidth = 0;
            this.levels[x].levelInOff = 0;
            this.levels[x].levelInOn = 0;
        }
        for (int x = 0; x < this.levelsIn.length; x++) {
            this.levelsIn[x].dc = 0;
            this.levelsIn[x].lte = 0;
            this.levelsIn[x].t3 = 0;
            this.levelsIn[x].lteLevelOff = 0;
            this.levelsIn[x].lteLevelOn = 0;
        }
        this.mode = 0;
    }

    void parse(byte[] data) {
        // 0xa2 is 162 bytes: 50 x 3 channel bytes end at 150, 4 x 2 input bytes end at 158, 3 flag
        // bytes end at 161, and the mode byte sits at offset 161.
        if (data.length < 0x00a2) {
            throw new IndexOutOfBoundsException();
        }

        /*
            50 x { 6 bits index, 2 bits bandwidth, level_in_off, level_in_on }
             4 x { lte_level_off, lte_level_on }
             3 bytes: dc, lte and t3 flags, one bit per level_in entry
             1 byte: mode
         */

        // Initialize to default values
        reset();

        int cursor = 0;
        // Parse channel entries
        for (int x = 0; x < this.levels.length; x++) {
            int byte1 = data[cursor] & 255;
            // Entries with an index of 32 or more are left empty
            if ((byte)(byte1 & 0x3F) < 32) {
                this.levels[x].index = (byte1 & 0x3F);
                this.levels[x].bandwidth = (byte)((byte1 >> 6) & 0x03);
                // Level bytes are read as signed Java bytes, so stored values range from -128 to
                // 127.
                this.levels[x].levelInOff = data[cursor + 1];
                this.levels[x].levelInOn = data[cursor + 2] ;
            }
            cursor += 3;
        }

        // LTE levels per input
        for (int x = 0; x < this.levelsIn.length; x++) {
            this.levelsIn[x].lteLevelOff = data[cursor];
            this.levelsIn[x].lteLevelOn = data[cursor+1];
            cursor += 2;
        }

        // Flags, one bit per input
        for (int x = 0; x < this.levelsIn.length; x++) {
            // Bit x of each of the three flag bytes belongs to input x; the cursor stays on the
            // first flag byte inside this loop and moves past all three afterwards.
            this.levelsIn[x].dc =  (byte)((data[cursor] >> x) & 1);
            this.levelsIn[x].lte = (byte)((data[cursor+1] >> x) & 1);
            this.levelsIn[x].t3 =  (byte)((data[cursor+2] >> x) & 1);
        }
        cursor += 3;

        this.mode = data[cursor];
    }

    /**
     * Input part of the block as sent back to the unit: 4 x { lte_level_off, lte_level_on },
     * then the dc, lte and t3 flag bytes and the mode (the last 12 bytes of the parsed block).
     */
    byte[] getInputData() {
        // Bytes 8..10 start at zero and collect one flag bit per input by OR, and & 1 keeps only
        // the low bit of each stored flag: dc values 1,0,1,1 give data[8] = 0b1101.
        byte[] data = new byte[12];
        for (int x = 0; x < this.levelsIn.length; x++) {
            data[2 * x] = (byte) this.levelsIn[x].lteLevelOff;
            data[2 * x + 1] = (byte) this.levelsIn[x].lteLevelOn;
            data[8] |= (byte) ((this.levelsIn[x].dc & 1) << x);
            data[9] |= (byte) ((this.levelsIn[x].lte & 1) << x);
            data[10] |= (byte) ((this.levelsIn[x].t3 & 1) << x);
        }
        data[11] = (byte) this.mode;
        return data;
    }

    @Override
    public String toString() {
        String output = "ExtraData { mode=" + this.mode + ", ";

        // Add input level data
        for (int x = 0; x < this.levelsIn.length; x++) {
            output += "level_in_" + x + " {";
            output += " dc=" + this.levelsIn[x].dc;
            output += ", lte=" + this.levelsIn[x].lte;
            output += ", t3=" + this.levelsIn[x].t3;
            output += ", lte_level_off=" + this.levelsIn[x].lteLevelOff;
            output += ", lte_level_on=" + this.levelsIn[x].lteLevelOn;
            output += "}, ";
        }

        // Add default levels data
        for (int x = 0; x < this.levels.length; x++) {
            output += " level_" + x + " {";
            output += " index=" + this.levels[x].index;
            output += ", bw=" + this.levels[x].bandwidth;
            output += ", level_in_off=" + this.levels[x].levelInOff;
            output += ", level_in_on=" + this.levels[x].levelInOn;
            if (x < (this.levels.length -1)) {
                output += "}, ";
            } else {
                output += "} ";
            }
        }

        output += " }";

        return output;
    }

    // Attributes
    LevelEntry[] levels = new LevelEntry[50];
    class LevelEntry {
        int index;
        int bandwidth;
        int levelInOff;
        int levelInOn;
    }
    LevelInEntry[] levelsIn;
    class LevelInEntry {
        int dc;
        int lte;
        int t3;
        int lteLevelOff;
        int lteLevelOn;
    }
    int mode;
}
