/*
 * Holds one mixer configuration: four DC modes, 32 filter slots, output level, EQ and channel
 * type, plus LTE band state, two gain arrays and monitoring levels. Filter slots live twice: in
 * the flat filters table, laid out like the device blob, and in filterGroups, four lists of copies
 * keyed by each slot's group. regroupFilters fills the lists from the table and rebuildFilters
 * fills the table from the lists, so the one edited last must be synced before the other is read.
 * Device data enters through fromBytes, readDcState, readLevels and setFilter, and the object
 * crosses components as a Parcelable.
 */
package com.elralor.asuite.smartnova;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.InvalidClassException;
import java.util.ArrayList;

import widget.ParcelableItem;

public class MixerConfig implements Parcelable, ParcelableItem {

    /**
     * Four 2-bit DC modes, each 2 by default, packed together into byte 0 of the blob.
     */
    byte[] dcModes;
    /**
     * Always 32 slots. The index of a slot fixes its 3-byte position in the blob.
     */
    ChannelEntry[] filters;
    /**
     * Four lists of ChannelEntry copies, indexed by a slot's group. Only slots with a nonzero
     * sortKey appear in them.
     */
    ArrayList []filterGroups;

    /**
     * Default 75. Together with outEq and chType it occupies blob bytes 97 to 99.
     */
    byte outLevel;
    byte outEq;
    byte chType;

    /**
     * Bit 0 of each band byte read by readDcState. buildJson uses it to choose DC classes and LTE
     * levels.
     */
    byte[] lteSelect;

    /**
     * Bit 1 and bits 2 to 7 of each band byte read by readDcState.
     */
    byte[] lteMode;
    byte[] lteValue;

    /**
     * Filled from readDcState bytes 5 to 36 and 37 to 68 respectively.
     */
    byte[] gainsA;
    byte[] gainsB;

    int version;

    /**
     * Per-slot off and on levels, stored interleaved in the data that readLevels reads.
     */
    byte[] levelInOff;
    byte[] levelInOn;

    byte[] lteOff;
    byte[] lteOn;

    /**
     * Byte 0 of the DC-state data.
     */
    byte modeFlag;

    /**
     * The final byte of the levels data read by readLevels.
     */
    byte monitorMode;

    public MixerConfig(int version) {
        final short dcChans = 4;
        final short maxFilts = 32;
        final short maxLteBands = 4;

        this.version = version;
        dcModes = new byte[dcChans];
        for (byte dcIdx = 0; dcIdx < dcChans; dcIdx++)
            dcModes[dcIdx] = 2;
        filters = new ChannelEntry[maxFilts];
        for (byte filtIdx = 0; filtIdx < maxFilts; filtIdx++) {
            filters[filtIdx] = new ChannelEntry();
            filters[filtIdx].channel = 0;
            filters[filtIdx].sortKey = 0;
            filters[filtIdx].group = 0;
            filters[filtIdx].flag = 0;
            filters[filtIdx].variant = 3;
        }
        filterGroups = new ArrayList[4];
        filterGroups[0] = new ArrayList();
        filterGroups[1] = new ArrayList();
        filterGroups[2] = new ArrayList();
        filterGroups[3] = new ArrayList();
        outLevel = 75;
        outEq = 0;
        chType = 0;

        modeFlag = 0;

        this.lteSelect = new byte[4];

        this.lteMode = new byte[4];
        this.lteValue = new byte[4];

        for (byte lteIdx = 0; lteIdx < maxLteBands; lteIdx++) {
            this.lteMode[lteIdx] = 0;
            this.lteSelect[lteIdx] = 0;

            this.lteValue[lteIdx] = 0;
        }

        gainsA = new byte[32];
        gainsB = new byte[32];

        for(byte gIdx = 0; gIdx < maxFilts; gIdx++) {
            gainsA[gIdx] = 0;
            gainsB[gIdx] = 0;
        }

        // Every sortKey is 0 at this point, so all four lists stay empty.
        regroupFilters();

        levelInOff = new byte[maxFilts];
        levelInOn = new byte[maxFilts];

        for(byte gIdx = 0; gIdx < maxFilts; gIdx++) {
            levelInOff[gIdx] = 0;
            levelInOn[gIdx] = 0;
        }

        lteOff = new byte[4];
        lteOn = new byte[4];

        for(byte gIdx = 0; gIdx < 4; gIdx++) {
            lteOff[gIdx] = 0;
            lteOn[gIdx] = 0;
        }

        monitorMode = 0;
    }

    public byte[] toBytes(){

        short size = 133;
        final short maxFilts = 32;

        // Only bytes 0 to 99 are written; bytes 100 to 132 stay zero, and getPayloadSize reports
        // 100. With the default modes, byte 0 is 2 | 2<<2 | 2<<4 | 2<<6 = 170, which is stored as
        // -86. dcModes[0] is not masked.
        byte [] confBlob = new byte[size];

        // Four 2-bit DC modes in the first byte, then 3 bytes per filter
        confBlob[0] = (byte) (dcModes[0] | (dcModes[1] & 0x03) << 2 | (dcModes[2] & 0x03) << 4 | (dcModes[3] & 0x03) << 6);
        // Rebuilding first makes the blob reflect filterGroups. A slot changed only in filters,
        // for example through setFilter, is replaced here unless regroupFilters ran after that
        // change.
        rebuildFilters();
        for (byte filtIdx = 0; filtIdx < maxFilts; filtIdx++) {
            // Slot i takes bytes 3i+1 to 3i+3, so slot 31 ends at byte 96. The packed byte holds
            // group in bits 0-1, flag in bits 2-3 and variant in bits 4-6, so a default slot packs
            // to 3<<4 = 48.
            confBlob[filtIdx * 3 + 1] = (byte) (filters[filtIdx].group | (filters[filtIdx].flag & 0x03) << 2 | (filters[filtIdx].variant & 0x07) << 4);
            confBlob[filtIdx * 3 + 2] = filters[filtIdx].channel;
            confBlob[filtIdx * 3 + 3] = filters[filtIdx].sortKey;
        }
        confBlob[97] = outLevel;
        confBlob[98] = outEq;
        confBlob[99] = chType;

        return confBlob;
    }

    /**
     * Copies the DC modes, all five fields of each slot, gainsB and the output settings, then
     * regroups so the lists match the copied table. LTE state, gainsA, the levels, modeFlag and
     * version stay unchanged. Any other ParcelableItem type causes an InvalidClassException.
     */
    public void copyFrom(ParcelableItem item)
            throws java.io.InvalidClassException {
        if (item instanceof MixerConfig) {
            MixerConfig mixer = (MixerConfig) item;
            final short dcChans = 4;
            final short maxFilts = 32;

            for (byte dcIdx = 0; dcIdx < dcChans; dcIdx++)
                dcModes[dcIdx] = mixer.dcModes[dcIdx];

            for (byte filtIdx = 0; filtIdx < maxFilts; filtIdx++) {

                filters[filtIdx].channel = mixer.filters[filtIdx].channel;
                filters[filtIdx].sortKey = mixer.filters[filtIdx].sortKey;
                filters[filtIdx].group = mixer.filters[filtIdx].group;
                filters[filtIdx].flag = mixer.filters[filtIdx].flag;
                filters[filtIdx].variant = mixer.filters[filtIdx].variant;
                gainsB[filtIdx] = mixer.gainsB[filtIdx];
            }

            outLevel = mixer.outLevel;
            outEq = mixer.outEq;
            chType = mixer.chType;

            regroupFilters();
        } else
            throw new java.io.InvalidClassException("Config_diff",
                    "Invalid class");
    }

    // Refills the flat filter table from the per-input groups
    public void rebuildFilters()
    {
        // Every slot is cleared to its defaults first, so slots beyond the total length of the
        // lists end up empty.
        final short maxFilts = 32;

        for (byte filtIdx = 0; filtIdx < maxFilts; filtIdx++) {
            filters[filtIdx].channel = 0;
            filters[filtIdx].sortKey = 0;
            filters[filtIdx].group = 0;
            filters[filtIdx].flag = 0;
            filters[filtIdx].variant = 3;
        }

        // filtIdx keeps counting across groups, which compacts entries to the front with group 0
        // first. For example, a group 2 entry in slot 5 and a group 0 entry in slot 9 become slots
        // 1 and 0. Filling stops at 32 slots.
        byte filtIdx = 0;
        for (byte g = 0; g < 4; g++) {
            for (byte idx = 0; idx < filterGroups[g].size() && filtIdx < maxFilts; idx++, filtIdx++) {
                filters[filtIdx].channel = ((ChannelEntry) filterGroups[g].get(idx)).channel;
                filters[filtIdx].sortKey = ((ChannelEntry) filterGroups[g].get(idx)).sortKey;
                filters[filtIdx].group = ((ChannelEntry) filterGroups[g].get(idx)).group;
                filters[filtIdx].flag = ((ChannelEntry) filterGroups[g].get(idx)).flag;
                filters[filtIdx].variant = ((ChannelEntry) filterGroups[g].get(idx)).variant;
            }
        }
    }

    /**
     * Clears the lists and adds a copy of each slot whose sortKey is nonzero to the list named by
     * its group. Slots with sortKey 0 count as empty and are dropped. group must be 0 to 3 because
     * it indexes the four lists; fromBytes and setFilter mask it to that range.
     */
    public void regroupFilters(){

        final short maxFilts = 32;

        for (byte g = 0; g < 4; g++)
            filterGroups[g].clear();

        for (byte filtIdx = 0; filtIdx < maxFilts; filtIdx++){
            if (filters[filtIdx].sortKey != 0)
                filterGroups[filters[filtIdx].group].add(new ChannelEntry(
                        filters[filtIdx].channel, filters[filtIdx].sortKey, filters[filtIdx].group, filters[filtIdx].flag, filters[filtIdx].variant));
        }
    }

    /**
     * Compares the DC modes, the channel, sortKey, group and flag of each slot, and the output
     * settings. Variant, LTE state, gains, levels, modeFlag and version are not compared. Each
     * check runs without returning early.
     */
    @Override
    public boolean equals(Object object) {
        boolean equals = true;

        if (!(object instanceof MixerConfig)) {
            return false;
        }

        short maxFilts = 32;

        MixerConfig mixer = (MixerConfig) object;

        if (dcModes[0] != mixer.dcModes[0])
            equals = false;
        if (dcModes[1] != mixer.dcModes[1])
            equals = false;
        if (dcModes[2] != mixer.dcModes[2])
            equals = false;
        if (dcModes[3] != mixer.dcModes[3])
            equals = false;
        for (byte filtIdx = 0; filtIdx < maxFilts; filtIdx++) {
            if (filters[filtIdx].channel != mixer.filters[filtIdx].channel)
                equals = false;
            if (filters[filtIdx].sortKey != mixer.filters[filtIdx].sortKey)
                equals = false;
            if (filters[filtIdx].group != mixer.filters[filtIdx].group)
                equals = false;
            if (filters[filtIdx].flag != mixer.filters[filtIdx].flag)
                equals = false;
        }
        if (outLevel != mixer.outLevel)
            equals = false;
        if (outEq != mixer.outEq)
            equals = false;
        if (chType != mixer.chType)
            equals = false;

        return equals;
    }

    /**
     * Matches the 100 bytes that toBytes fills and fromBytes reads.
     */
    public short getPayloadSize() {
        return 100;
    }

    /**
     * Reverses toBytes and needs at least 100 bytes. Shifting a signed byte sign-extends it, but
     * each mask keeps only the field bits. For example, -86 >> 6 is -2, and -2 & 0x03 gives mode
     * 2.
     */
    public void fromBytes(byte [] configData) {

        short offset = 0;

        dcModes[0] = (byte) (configData[offset] & 0x03);
        dcModes[1] = (byte) ((configData[offset] >> 2) & 0x03);
        dcModes[2] = (byte) ((configData[offset] >> 4) & 0x03);
        dcModes[3] = (byte) ((configData[offset] >> 6) & 0x03);

        final short maxFilts = 32;

        for (byte filtIdx = 0; filtIdx < maxFilts; filtIdx++) {
            filters[filtIdx].group = (byte) (configData[filtIdx * 3 + 1] & 0x03);
            filters[filtIdx].flag = (byte) ((configData[filtIdx * 3 + 1] >> 2) & 0x03);
            filters[filtIdx].variant = (byte) ((configData[filtIdx * 3 + 1] >> 4) & 0x07);
            filters[filtIdx].channel = configData[filtIdx * 3 + 2];
            filters[filtIdx].sortKey = configData[filtIdx * 3 + 3];
        }

        // Rebuilds the lists so that a later toBytes, which rebuilds the table from them, keeps
        // these slots.
        regroupFilters();

        outLevel = configData[97];
        outEq = configData[98];
        chType = configData[99];
    }

    /**
     * Checks against the constructor defaults: dcModes 0 to 2 equal 2, every slot has group, flag,
     * channel and sortKey 0 and variant 3, and the output settings are 75, 0 and 0. It returns
     * false at the first mismatch.
     */
    public boolean isDefault(int version){
            for ( int i = 0; i <= 2; i++){
                if(dcModes[i] != 2)
                    return false;
            }
            for ( byte i = 0; i < 32; i++){
                if(filters[i].group != 0)
                return false;
                if(filters[i].flag != 0)
                    return false;
                if(filters[i].variant != 3)
                    return false;
                if(filters[i].channel != 0)
                    return false;
                if(filters[i].sortKey != 0)
                    return false;
            }
            if(outLevel != 75)
                return false;

            if(outEq != 0)
                return false;

            if(chType != 0)
                return false;

        return true;
    }

    /**
     * Restores the constructor values in place and keeps the existing array objects. Clearing the
     * lists directly matches the table, since every sortKey becomes 0.
     */
    public void reset(int version){
        final short maxFilts = 32;
        final short dcChans = 4;
        final short maxLteBands = 4;

        this.version = version;
        for (byte dcIdx = 0; dcIdx < dcChans; dcIdx++)
            dcModes[dcIdx] = 2;
        for (byte filtIdx = 0; filtIdx < maxFilts; filtIdx++) {
            filters[filtIdx].channel = 0;
            filters[filtIdx].sortKey = 0;
            filters[filtIdx].group = 0;
            filters[filtIdx].flag = 0;
            filters[filtIdx].variant = 3;
        }
        filterGroups[0].clear();
        filterGroups[1].clear();
        filterGroups[2].clear();
        filterGroups[3].clear();

        outLevel = 75;
        outEq = 0;
        chType = 0;

        modeFlag = 0;

        for (byte lteIdx = 0; lteIdx < maxLteBands; lteIdx++) {
            lteSelect[lteIdx] = 0;
            lteMode[lteIdx] = 0;
            lteValue[lteIdx] = 0;
        }

        for(byte gIdx = 0; gIdx < maxFilts; gIdx++) {
            gainsA[gIdx] = 0;
            gainsB[gIdx] = 0;
        }

        for(byte gIdx = 0; gIdx < maxFilts; gIdx++){
            levelInOff[gIdx] = 0;
            levelInOn[gIdx] = 0;
        }

        for(byte gIdx = 0; gIdx < 4; gIdx++){
            lteOff[gIdx] = 0;
            lteOn[gIdx] = 0;
        }

        monitorMode = 0;
    }

    /**
     * Zeroes everything readDcState fills and also sets the variant of every slot back to 3.
     */
    public void resetDcState(){

        final short maxFilts = 32;
        final short maxLteBands = 4;

        modeFlag = 0;

        for (byte lteIdx = 0; lteIdx < maxLteBands; lteIdx++) {
            lteSelect[lteIdx] = 0;
            lteMode[lteIdx] = 0;
            lteValue[lteIdx] = 0;
        }

        for(byte gIdx = 0; gIdx < maxFilts; gIdx++){
            filters[gIdx].variant = 3;
            gainsA[gIdx] = 0;
            gainsB[gIdx] = 0;
        }
    }

    /**
     * Zeroes everything readLevels fills.
     */
    public void resetLevels(){
        final short maxFilts = 32;
        final short maxLteBands = 4;

        for(byte gIdx = 0; gIdx < maxFilts; gIdx++){
            levelInOff[gIdx] = 0;
            levelInOn[gIdx] = 0;
        }

        for(byte gIdx = 0; gIdx < maxLteBands; gIdx++){
            lteOff[gIdx] = 0;
            lteOn[gIdx] = 0;
        }

        monitorMode = 0;
    }

    /**
     * Reads modeFlag from byte 0, band bytes from 1 to 4, gainsA from 5 to 36 and gainsB from 37
     * to 68, so states needs at least 69 bytes or an index exception escapes.
     */
    public void readDcState(byte [] states){

        short offset = 0;

        final short maxLteBands = 4;

        modeFlag = states[offset++];

        // One byte per band: bit 0 select, bit 1 mode, bits 2-7 value
        for (byte lteIdx = 0; lteIdx < maxLteBands; lteIdx++) {
            // A band byte of 0x0D (13) gives select 1, mode 0 and value 3.
            lteSelect[lteIdx] = (byte) (states[offset] & 0x01);
            lteMode[lteIdx] = (byte) ((states[offset] >> 1) & 0x01);
            lteValue[lteIdx] = (byte) ((states[offset] >> 2) & 0x3F);
            offset++;
        }

        System.arraycopy(states, offset, gainsA, 0, gainsA.length);
        offset += 32;
        System.arraycopy(states, offset, gainsB, 0, gainsA.length);
    }

    /**
     * Reads 32 interleaved off/on pairs from bytes 0 to 63, four band pairs from bytes 64 to 71
     * and monitorMode from byte 72, so levels needs at least 73 bytes.
     */
    public void readLevels(byte [] levels){

        short offset = 0;

        final short maxFilts = 32;
        final short maxLteBands = 4;

        for(byte gIdx = 0; gIdx < maxFilts; gIdx++){
            levelInOff[gIdx] = levels[offset++];
            levelInOn[gIdx] = levels[offset++];
        }

        for(byte gIdx = 0; gIdx < maxLteBands; gIdx++){
            lteOff[gIdx] = levels[offset++];
            lteOn[gIdx] = levels[offset++];
        }

        monitorMode = levels[offset];
    }

    /**
     * Takes a record of slot index, packed byte (same layout as toBytes), channel and sortKey.
     * Records shorter than 4 bytes and indexes of 32 or more are ignored. filterGroups is not
     * updated here.
     */
    public void setFilter(byte[] inFilter){
        final short maxFilts = 32;

        if(inFilter.length >= 4) {
            // The index is read unsigned, so a first byte of 0xC8 means 200 rather than -56 and is
            // rejected.
            int i = inFilter[0] & 0xFF;
            if(i < maxFilts) {
                // A packed byte of 0x31 gives group 1, flag 0 and variant 3.
                filters[i].group = (byte) (inFilter[1] & 0x03);
                filters[i].flag = (byte) ((inFilter[1] >> 2) & 0x03);
                filters[i].variant = (byte) ((inFilter[1] >> 4) & 0x07);
                filters[i].channel = inFilter[2];
                filters[i].sortKey = inFilter[3];
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly: version as an int, then bytes.
     * filterGroups is not written; the reader rebuilds it from the slots.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        final short dcChans = 4;
        final short maxFilts = 32;
        final short maxLteBands = 4;

        parcel.writeInt(version);
        for (byte dcIdx = 0; dcIdx < dcChans; dcIdx++)
            parcel.writeByte(dcModes[dcIdx]);
        for (byte filtIdx = 0; filtIdx < maxFilts; filtIdx++) {
            parcel.writeByte(filters[filtIdx].channel);
            parcel.writeByte(filters[filtIdx].sortKey);
            parcel.writeByte(filters[filtIdx].group);
            parcel.writeByte(filters[filtIdx].flag);
            parcel.writeByte(filters[filtIdx].variant);
        }
        parcel.writeByte(outLevel);
        parcel.writeByte(outEq);
        parcel.writeByte(chType);

        parcel.writeByte(modeFlag);

        for (byte lteIdx = 0; lteIdx < maxLteBands; lteIdx++)
            parcel.writeByte(lteSelect[lteIdx]);

        for (byte lteIdx = 0; lteIdx < maxLteBands; lteIdx++)
            parcel.writeByte(lteMode[lteIdx]);

        for (byte lteIdx = 0; lteIdx < maxLteBands; lteIdx++)
            parcel.writeByte(lteValue[lteIdx]);

        for (byte gIdx = 0; gIdx < maxFilts; gIdx++)
            parcel.writeByte(gainsA[gIdx]);

        for (byte gIdx = 0; gIdx < maxFilts; gIdx++)
            parcel.writeByte(gainsB[gIdx]);

        for(byte gIdx = 0; gIdx < maxFilts; gIdx++) {
            parcel.writeByte(levelInOff[gIdx]);
            parcel.writeByte(levelInOn[gIdx]);
        }

        for(byte gIdx = 0; gIdx < maxLteBands; gIdx++) {
            parcel.writeByte(lteOff[gIdx]);
            parcel.writeByte(lteOn[gIdx]);
        }

        parcel.writeByte(monitorMode);
    }

    /**
     * A raw Creator that rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Creator<Parcelable>() {

        public Parcelable createFromParcel(Parcel parcel) {
            return new MixerConfig(parcel);
        }

        public Parcelable[] newArray(int size) {
            return new MixerConfig[size];
        }

    };

    /**
     * Reads the fields in the same order writeToParcel wrote them, allocating each array as it
     * goes.
     */
    public MixerConfig(Parcel parcel) {

        final short dcChans = 4;
        final short maxFilts = 32;
        final short maxLteBands = 4;

        version = parcel.readInt();
        dcModes = new byte[dcChans];
        for (byte dcIdx = 0; dcIdx < dcChans; dcIdx++)
            dcModes[dcIdx] = parcel.readByte();
        filters = new ChannelEntry[maxFilts];
        for (byte filtIdx = 0; filtIdx < maxFilts; filtIdx++) {
            filters[filtIdx] = new ChannelEntry();
            filters[filtIdx].channel = parcel.readByte();
            filters[filtIdx].sortKey = parcel.readByte();
            filters[filtIdx].group = parcel.readByte();
            filters[filtIdx].flag = parcel.readByte();
            filters[filtIdx].variant = parcel.readByte();
        }
        filterGroups = new ArrayList[4];
        filterGroups[0] = new ArrayList();
        filterGroups[1] = new ArrayList();
        filterGroups[2] = new ArrayList();
        filterGroups[3] = new ArrayList();
        // Runs only after both the slots and the four lists exist, so the groups match the table
        // that was read.
        regroupFilters();
        outLevel = parcel.readByte();
        outEq = parcel.readByte();
        chType = parcel.readByte();

        modeFlag = parcel.readByte();

        this.lteSelect = new byte[4];
        for (byte lteIdx = 0; lteIdx < maxLteBands; lteIdx++) {
            lteSelect[lteIdx] = parcel.readByte();
        }

        this.lteMode = new byte[4];
        for (byte lteIdx = 0; lteIdx < maxLteBands; lteIdx++) {
            lteMode[lteIdx] = parcel.readByte();
        }

        this.lteValue = new byte[4];
        for (byte lteIdx = 0; lteIdx < maxLteBands; lteIdx++) {
            lteValue[lteIdx] = parcel.readByte();
        }

        gainsA = new byte[32];
        for (byte lteIdx = 0; lteIdx < maxFilts; lteIdx++) {
            gainsA[lteIdx] = parcel.readByte();
        }

        gainsB = new byte[32];
        for (byte lteIdx = 0; lteIdx < maxFilts; lteIdx++) {
            gainsB[lteIdx] = parcel.readByte();
        }

        levelInOff = new byte[maxFilts];
        levelInOn = new byte[maxFilts];
        for(byte gIdx = 0; gIdx < maxFilts; gIdx++) {
            levelInOff[gIdx] = parcel.readByte();
            levelInOn[gIdx] = parcel.readByte();
        }

        lteOff = new byte[maxLteBands];
        lteOn = new byte[maxLteBands];
        for(byte gIdx = 0; gIdx < maxLteBands; gIdx++) {
            lteOff[gIdx] = parcel.readByte();
            lteOn[gIdx] = parcel.readByte();
        }

        monitorMode = parcel.readByte();
    }

}
