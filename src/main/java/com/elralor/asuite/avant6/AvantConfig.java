/*
 * Holds one device configuration as a fixed 138-byte block of type 71. It moves that block between
 * the byte form, an Android Parcel and an editable grouped view. Thirty-two code/value slot pairs
 * are mirrored in four lists of Version entries: rebuildGroups derives the lists from the slots,
 * and syncSlotsFromGroups writes the lists back into compacted slots. getData syncs first, so
 * edits made through the groups reach the bytes. setData, copyFrom and the Parcel constructor load
 * slots and then rebuild the groups. isValid, isDefault and isBasicSetup test the state against
 * model limits and the reset values.
 */
package com.elralor.asuite.avant6;

import android.os.Parcel;
import android.os.Parcelable;

import app.config.ParcelableBlock;
import app.gesture.ModelConfig;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Iterator;

public class AvantConfig implements Parcelable, ParcelableBlock {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public AvantConfig createFromParcel(Parcel parcel) {
            return new AvantConfig(parcel);
        }

        @Override
        public AvantConfig[] newArray(int size) {
            return new AvantConfig[size];
        }
    };

    /**
     * Raw pair as stored in the block; the meaning of its bits comes only from how rebuildGroups
     * splits them and how syncSlotsFromGroups packs them.
     */
    public class Slot {
        byte code;
        byte value;
        Slot() {
            code = 0x00;
            value = 0x00;
        }
    }

    byte header;             // Header byte: four 2-bit fields
    Slot[] slots;         // 32 slots of code and value bytes
    ArrayList[] groups;         // slots with a value, grouped by the top two bits of their code
    // Setup parameters
    byte mode;
    byte limit;
    byte level;
    byte range;
    byte offset;
    byte option;
    byte extra;
    byte timeout;
    byte flags;

    byte[] weightsA;
    byte[] weightsB;
    /**
     * Set only by the int constructor and reset; getData and writeToParcel never write it, so an
     * instance built from a Parcel keeps the int default of 0.
     */
    int deviceType;

    public AvantConfig(int deviceType) {
        int i;
        this.deviceType = deviceType;
        // 0xAA is binary 10 10 10 10, so each of the four 2-bit header fields starts at 2, the
        // header value isDefault expects.
        header = (byte) 0xAA;
        slots = new Slot[32];
        for (i=0; i<32; i++) {
            slots[i] = new AvantConfig.Slot();
            slots[i].code = 0;
            slots[i].value = 0;
        }
        groups = new ArrayList[4];
        groups[0] = new ArrayList();
        groups[1] = new ArrayList();
        groups[2] = new ArrayList();   // Special: {1.1.0} -> Basic Setup
        groups[3] = new ArrayList();
        // Reset device setup
        mode = 0x00;
        limit = 105;
        level = 0x00;
        range = 31;
        offset = 0x00;
        option = 0x00;
        extra = 0x00;
        timeout = 5;
        flags = 0x00;
        // Array weights
        weightsA = new byte[32];
        for (i=0; i<32; i++)  weightsA[i] = 3;
        weightsB = new byte[32];
        for (i=0; i<32; i++)  weightsB[i] = 0;

        // Every slot value is zero at this point, so this leaves all four groups empty.
        rebuildGroups();
    }

    @Override
    public short getType()  {
        return 71;
    }

    @Override
    public short getLength() {
        // 1 header byte + 32×2 slot bytes + 9 setup bytes + 32 + 32 weight bytes = 138, the size
        // of the array built in getData and read by setData.
        return 138;
    }

    @Override
    public byte[] getData() {
        int j=0;
        byte[] result;
        result = new byte[138];

        result[j++] = header;
        // Slots are regenerated from the groups before being written, so the groups are what gets
        // serialized. Slot edits not reflected in the groups are lost here, and the slots end up
        // compacted.
        syncSlotsFromGroups();
        for (int i=0; i<32; i++) {
            result[j++] = slots[i].code;
            result[j++] = slots[i].value;
        }

        result[j++] = mode;
        result[j++] = limit;
        result[j++] = level;
        result[j++] = range;
        result[j++] = offset;
        result[j++] = option;
        result[j++] = extra;
        result[j++] = timeout;
        result[j++] = flags;

        for (int i=0; i<32; i++) result[j++] = weightsA[i];

        for (int i=0; i<32; i++) result[j++] = weightsB[i];
        return result;
    }

    @Override
    public void setData(byte[] data) {
        int j = 0;
        // data must hold at least 138 bytes in getData's order; a shorter array throws
        // ArrayIndexOutOfBoundsException partway, after earlier fields have already been
        // overwritten.
        header = data[j++];
        for (int i=0; i<32; i++) {
            slots[i].code = data[j++];
            slots[i].value = data[j++];
        }
        // Groups are derived from the newly read slots so that a later syncSlotsFromGroups, such
        // as the one in getData, does not overwrite them with stale groups.
        rebuildGroups();
        mode = data[j++];
        limit = data[j++];
        level = data[j++];
        range = data[j++];
        offset = data[j++];
        option = data[j++];
        extra = data[j++];
        timeout = data[j++];
        flags = data[j++];
        for (int i=0; i<32; i++) weightsA[i] = data[j++];
        for (int i=0; i<32; i++) weightsB[i] = data[j++];
    }

    /**
     * Any other ParcelableBlock type throws InvalidClassException. This copies the header, slots,
     * both weight arrays and six setup fields. extra, timeout, flags and deviceType keep their
     * current values.
     */
    public void copyFrom (ParcelableBlock snapshot) throws InvalidClassException {
        if (!(snapshot instanceof AvantConfig)) throw new InvalidClassException("Config_diff", "Invalid class");
        AvantConfig source = (AvantConfig) snapshot;

        // The source's groups are never read; only its slots are copied, and this object's groups
        // are rebuilt from them below.
        this.header = source.header;
        for (int i=0; i<32; i++) {
            slots[i].code = source.slots[i].code;
            slots[i].value = source.slots[i].value;
            weightsA[i] = source.weightsA[i];
            weightsB[i] = source.weightsB[i];
        }
        // Rebuild the group array for the slot difference operations
        rebuildGroups();

        this.mode = source.mode;
        this.limit = source.limit;
        this.level = source.level;
        this.option = source.option;
        this.range = source.range;
        this.offset = source.offset;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (!(o instanceof AvantConfig)) return false;
        AvantConfig otherAvantConfig = (AvantConfig) o;

        // Only the header, the slots and six setup fields decide equality. extra, timeout, flags,
        // the weight arrays, deviceType and the groups are ignored, and slots are compared as
        // stored without syncing from the groups.
        result = (this.header == otherAvantConfig.header);            // header [0]
        for (int i=0; i<32; i++) {
            if (slots[i].code != otherAvantConfig.slots[i].code)
                result = false;
            if (slots[i].value != otherAvantConfig.slots[i].value)
                result = false;
        }
        result = (mode != otherAvantConfig.mode) ? false : result;
        result = (limit != otherAvantConfig.limit) ? false : result;
        result = (level != otherAvantConfig.level) ? false : result;
        result = (option != otherAvantConfig.option) ? false : result;
        result = (range != otherAvantConfig.range) ? false : result;
        result = (offset != otherAvantConfig.offset) ? false : result;
        return result;
    }

    /**
     * Builds and array with the groups from slots array
     */
    public void rebuildGroups() {
        // Begin clearing the group array
        for (int i=0; i<4; i++) {
            groups[i].clear();
        }
        // Create groups from slots data
        for (int i=0; i<32; i++) {
            // A slot whose value byte is 0 counts as empty and yields no entry, even if its code
            // is nonzero. The top two code bits pick the group (0–3); the low six code bits, the
            // low six value bits and the top two value bits become the three Version arguments.
            // Example: code 0x85 with value 0x47 goes to group 2 with 5, 7 and 1.
            if (slots[i].value != 0) {
                groups[(slots[i].code & 0xC0) >> 6].add(new Version(
                        (byte)((slots[i].code & 0x3F) >> 0),
                        (byte)((slots[i].value & 0x3F) >> 0),
                        (byte)((slots[i].value & 0xC0) >> 6)
                ));
            }
        }
    }

    /**
     * Syncs slots with the current groups info
     */
    public void syncSlotsFromGroups() {
        int index = 0;
        for (byte i=0; i<32; i++) {
            // All slots are cleared first, so entries are packed from slot 0 in group order 0 to 3
            // and any unused tail stays zero.
            slots[i].code = 0;
            slots[i].value = 0;
        }
        for (byte i=0; i<4; i++) {
            for (byte j=0; j<groups[i].size(); j++) {
                // Entries beyond the 32nd are dropped; slots already written are kept.
                if (index >= 32) return;	// Error, config too long
                // The code byte is the group index in the top two bits ORed with major, and the
                // value byte is patch in the top two bits ORed with minor. Example: group 2, major
                // 5, minor 7, patch 1 gives code 0x85 and value 0x47, the reverse of
                // rebuildGroups. major and minor must fit in six bits or they overlap the top
                // bits.
                slots[index].code = (byte)(
                        (i << 6) & 0xC0 |
                                (((Version)(groups[i].get(j))).major)
                );
                slots[index].value = (byte)(
                        (((Version)(groups[i].get(j))).patch << 6) & 0xC0 |
                                (((Version)(groups[i].get (j))).minor)
                );
                index ++;
            }
        }
    }

    /**
     * Field n occupies header bits 2n and 2n+1. Masking with 0x03 also strips the sign extension
     * from shifting a byte, so the result is 0–3, and any other field index gives 0. With header
     * 0xAA every field reads 2.
     */
    public byte getBitField(int field) {
        switch (field) {
            case 0:
                return (byte)((header >> 0) & 0x03);
            case 1:
                return (byte)((header >> 2) & 0x03);
            case 2:
                return (byte)((header >> 4) & 0x03);
            case 3:
                return (byte)((header >> 6) & 0x03);
            default: return 0x00;
        }
    }

    /**
     * The field's two bits are cleared and value is ORed in unmasked, so value must be 0–3 to
     * leave neighbouring fields intact; other field indexes change nothing. Example: setting field
     * 1 to 1 on 0xAA gives (0xAA & 0xF3) | 0x04 = 0xA6.
     */
    public void setBitField(int field, int value) {
        switch (field) {
            case 0:
                header = (byte)((header & 0xFC) | (value << 0));
                break;
            case 1:
                header = (byte)((header & 0xF3) | (value << 2));
                break;
            case 2:
                header = (byte)((header & 0xCF) | (value << 4));
                break;
            case 3:
                header = (byte)((header & 0x3F) | (value << 6));
                break;
        }
    }

    /**
     * Test if the configuration is a basic setup
     * (version field {1, 1, 0} in the special group)
     */
    public boolean isBasicSetup() {
        // Reads the group list rather than the slots, so it reflects setSpecialEntry at once;
        // group 2 must hold exactly one entry of 1, 1, 0.
        return
                (groups[2].size() == 1) &&
                        (((Version) groups[2].get(0)).major == 1) &&
                        (((Version) groups[2].get(0)).minor == 1) &&
                        (((Version) groups[2].get(0)).patch == 0);
    }

    /**
     * Test if the configuration is the default config
     */
    public boolean isDefault (int version) {
        // Compares the header, every slot byte and six setup fields against the constructor's
        // values; extra, timeout, flags and the weights are not examined.
        int i = 0;
        // Header
        if (header != (byte) 0xAA)
            return false;
        // Slot test
        for (i=0; i<32; i++)
            if (slots[i].code != 0x00)
                return false;
        for (i=0; i<32; i++)
            if (slots[i].value != 0x00)
                return false;
        // Initial configuration test
        if (mode != 0) return false;
        if (limit != 105) return false;
        if (level != 0) return false;
        if (range != 31) return false;
        if (offset != 0) return false;
        if (option != 0) return false;

        return true;
    }

    /**
     * Sets the configuration to default
     * @param deviceType	device type to store
     */
    public void reset(int deviceType) {
        // Slots and groups are both cleared directly, which keeps them consistent without a
        // rebuild.
        this.deviceType = deviceType;
        // Header
        header = (byte) 0xAA;
        // Reset slots and groups
        for (int i=0; i<32; i++) {
            slots[i].code = 0;
            slots[i].value = 0;
        }
        groups[0].clear();
        groups[1].clear();
        groups[2].clear();
        groups[3].clear();
        // Reset device setup
        mode = 0x00;
        limit = 105;
        level = 0x00;
        range = 31;
        offset = 0x00;
        option = 0x00;
        extra = 0x00;
        timeout = 5;
        flags = 0x00;
        // Array weights
        for (int i=0; i<32; i++) weightsA[i] = 3;
        for (int i=0; i<32; i++) weightsB[i] = 0;
    }

    /**
     * Set the special entry
     * @param special false to reset, true to basic setup
     */
    public void setSpecialEntry(boolean special) {
        // Replaces any existing group-2 entry, then syncs, which repacks every slot from the
        // groups.
        groups[2].clear();
        if (special) {
            Version tmp;
            tmp = new Version((byte) 1, (byte) 1, (byte) 0);
            groups[2].add(tmp);
        }
        syncSlotsFromGroups();
    }

    /**
     * Validates the config model
     */
    public boolean isValid(int model) {
        Iterator it;

        // Upper bound for nonzero major values in groups 0 and 1.
        byte modmm = ModelConfig.getModelCode(model);

        // Test header fields
        for (int i=0; i<2; i++) {
            // Only header fields 0 and 1 are checked; each must be 0, 1 or 2.
            if (getBitField(i) > 2) return false;
        }

        // Test group sizes
        if (groups[2].size() > 1) return false;	/* Special group max. size */
        if (groups[3].size() > 0) return false;	/* No group above 2 */

        // Test record space of the first two groups
        if ((groups[0].size() + groups[1].size()) > ModelConfig.getDefaultRecordLength(model)) return false;

        for (int i=0; i<2; i++) {
            it = groups[i].iterator();	/* First 2 */
            while (it.hasNext()) {
                Version v = (Version) it.next();
                // A major of 0 skips these range checks. Otherwise major must lie in 5..modmm,
                // fall outside 0x0D–0x14 and equal minor; for example, major 0x10 fails even when
                // modmm is larger. patch must be 0 or 1 for every entry.
                if (v.major != 0) {
                    if ((v.major < 5) || (v.major > modmm)) return false;
                    if ((v.major > 0x0C) && (v.major < 0x15)) return false;
                    if (v.major != v.minor) return false;
                }
                if ((v.patch < 0) || (v.patch > 1)) return false;
            }
        }

        // The earlier size check leaves group 2 with zero or one entry here. One entry is accepted
        // only on legacy models, and only as 1, 1, 0.
        if ((groups[2].size() == 1) && (ModelConfig.isLegacyModel(model))) {
            Version v;
            v = (Version) groups[2].get(0);
            if ((v.major != 1) ||
                    (v.minor != 1) ||
                    (v.patch != 0))
                return false;
        } else if (groups[2].size() > 0) {
            return false;			/* Other models don't accept special entry */
        }

        /* Test Setup routine results and limits:
         * limit, 80 - 105
         * level, 0 - 5
         * mode, 0 - 1
         * range, 0 - 31
         * offset, 0 - 15
         * option, 0 - 4
         */
        if ((limit < 80) || (limit > 105)) return false;
        // These fields are signed bytes, so a stored value above 127 reads as negative and fails
        // its lower bound; limit 0xC8, for example, reads as -56.
        if ((level < 0) || (level > 5)) return false;
        if ((mode < 0) || (mode > 1)) return false;
        if ((range < 0) || (range > 31)) return false;
        if ((offset < 0) || (offset > 15)) return false;
        return (option >= 0) && (option <= 4);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the same field order as getData, but takes the slots as stored without syncing
        // from the groups, and leaves out deviceType. The Parcel constructor must read in exactly
        // this order.
        parcel.writeByte(header);
        for (int i=0; i<32; i++) {
            parcel.writeByte(slots[i].code);
            parcel.writeByte(slots[i].value);
        }
        parcel.writeByte(mode);
        parcel.writeByte(limit);
        parcel.writeByte(level);
        parcel.writeByte(range);
        parcel.writeByte(offset);
        parcel.writeByte(option);
        parcel.writeByte(extra);
        parcel.writeByte(timeout);
        parcel.writeByte(this.flags);
        for (int i=0; i<32; i++) parcel.writeByte(weightsA[i]);
        for (int i=0; i<32; i++) parcel.writeByte(weightsB[i]);
    }

    public AvantConfig(Parcel parcel) {
        header = parcel.readByte();
        slots = new Slot[32];
        for (int i=0; i<32; i++) {
            slots[i] = new Slot();
            slots[i].code = parcel.readByte();
            slots[i].value = parcel.readByte();
        }
        groups = new ArrayList[4];
        groups[0] = new ArrayList();
        groups[1] = new ArrayList();
        groups[2] = new ArrayList();
        groups[3] = new ArrayList();
        // Groups are built as soon as the slots are read, matching setData.
        rebuildGroups();
        mode = parcel.readByte();
        limit = parcel.readByte();
        level = parcel.readByte();
        range = parcel.readByte();
        offset = parcel.readByte();
        option = parcel.readByte();
        extra = parcel.readByte();
        timeout = parcel.readByte();
        flags = parcel.readByte();
        weightsA = new byte[32];
        for (int i=0; i<32; i++) weightsA[i] = parcel.readByte();
        weightsB = new byte[32];
        for (int i=0; i<32; i++) weightsB[i] = parcel.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
