/*
 * Holds one 138-byte configuration block for a device model in two views: 32 packed code/arg slot
 * pairs, as they appear in the byte image, and four lists of RankedItem entries, one for each
 * two-bit node number held in a slot code. setData, copyFrom and both constructors fill the slots
 * and call rebuildLists to decode them. getData calls rebuildSlots first, so the lists are what
 * its output comes from. getData, setData and the Parcel methods use one field order, and
 * ProductCatalog supplies the per-model defaults and the limits that isValid checks against.
 */
package com.elralor.asuite.avantx;

import android.os.Parcel;
import android.os.Parcelable;

import app.config.ParcelableBlock;
import app.config.ProductCatalog;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Iterator;

public class ConfigData implements Parcelable, ParcelableBlock
{
    /**
     * Thirty-two bytes each, stored at buffer offsets 74 and 106; the constructor and reset fill
     * weights with 3 and masks with 0, and equals ignores both.
     */
    byte[] masks;
    byte[] weights;
    byte offset;
    byte version;
    int model;
    /**
     * Four raw lists of RankedItem, indexed by the top two bits of a slot code, so every read
     * casts its elements; rebuildLists decodes them from slots and rebuildSlots encodes them back.
     */
    ArrayList[] slotLists;
    byte step;
    byte flag;
    /**
     * The three reserved bytes go to offsets 71 to 73 and the parcel, but copyFrom, equals and
     * isValid never touch them.
     */
    byte reservedB;
    byte reservedA;
    byte variant;
    byte reservedC;
    byte limit;
    /**
     * Packs four two-bit fields, one per node, read and written through getBitField and
     * setBitField.
     */
    byte header;
    byte statusFlags;
    /**
     * The raw code/arg pairs; slot i is written at buffer offsets 2i+1 and 2i+2.
     */
    Slot[] slots;

    /**
     * Parcelable factory; createFromParcel hands the parcel to the Parcel constructor, which reads
     * the fields back in writeToParcel's order.
     */
    public static final Creator<ConfigData> CREATOR = new Creator() {
        @Override
        public ConfigData createFromParcel(Parcel in) {
            return new ConfigData(in);
        }

        @Override
        public ConfigData[] newArray(int size) {
            return new ConfigData[size];
        }
    };

    /**
     * Builds the default configuration for the given model, with the same values reset assigns and
     * isDefault checks; the closing rebuildLists leaves all four lists empty because every slot
     * arg is 0.
     */
    public ConfigData(int model) {
        this.model=model;
        this.header=(byte)0xAA;
        this.slots=new Slot[32];
        for(byte i=0;i<32;i++) {
            this.slots[i]=new Slot();  //Cal inicialitzar cada posicio!
            this.slots[i].code=0;
            this.slots[i].arg=0;
        }
        this.slotLists=new ArrayList[4];
        this.slotLists[0]=new ArrayList<RankedItem>();
        this.slotLists[1]=new ArrayList<RankedItem>();
        this.slotLists[2]=new ArrayList<RankedItem>();
        this.slotLists[3]=new ArrayList<RankedItem>();
        this.flag=0;
        this.version=0x73;
        this.offset=0;
        // Both branches give limit 0x1F and step 0; only model 0x81ED6 in an Americas edition
        // starts with variant 1, whose set bit 0 switches slot args to the single-byte rank
        // layout.
        if(ProductCatalog.isAmericasEdition(this.model))
        {
            this.limit=0x1F;
            this.step=0;
            if(this.model==0x81ED6)
                this.variant=1;
            else
                this.variant=0;
        }
        else
        {
            this.limit=0x1F;
            this.step=0;
            this.variant=0;
        }
        this.reservedA=0;
        this.reservedB=5;
        this.reservedC=0;
        this.weights=new byte[32];
        for(byte i=0;i<32;i++)
            this.weights[i]=3;
        this.masks=new byte[32];
        for(byte i=0;i<32;i++)
            this.masks[i]=0;
        this.rebuildLists();
    }

    /**
     * Copies model, header, the slot pairs, weights, masks and six scalar bytes into this object's
     * existing arrays, leaving reservedA to reservedC as they are. An argument that is not a
     * ConfigData raises InvalidClassException before anything is changed.
     */
    public void copyFrom(ParcelableBlock from) throws InvalidClassException
    {
        if(!(from instanceof ConfigData))
            throw new InvalidClassException("Config_diff","Invalid class");
        ConfigData a=(ConfigData)from;
        this.model=a.model;
        this.header=a.header;
        for(byte i=0;i<32;i++)
        {
            Slot s=this.slots[i];
            Slot s_=a.slots[i];
            s.code=s_.code;
            s.arg=s_.arg;
            this.weights[i]=a.weights[i];
            this.masks[i]=a.masks[i];
        }
        this.flag=a.flag;
        this.version=a.version;
        this.offset=a.offset;
        this.variant=a.variant;
        this.limit=a.limit;
        this.step=a.step;
        // Runs after model and variant have been copied, because the arg layout it decodes depends
        // on both.
        this.rebuildLists();
    }

    /**
     * Layout: byte 0 header, bytes 1 to 64 the slot pairs, 65 to 73 flag, version, offset, limit,
     * step, variant and the three reserved bytes, 74 to 105 weights, 106 to 137 masks.
     */
    @Override
    public byte[] getData() {
        byte[] buffer=new byte[138];
        buffer[0]=this.header;
        // Regenerates slots from the lists first, so entries edited through slotLists reach the
        // output; the slots array itself is overwritten as a side effect.
        this.rebuildSlots();
        for(byte i=0;i<32;i++)
        {
            buffer[2*i+1]=this.slots[i].code;
            buffer[2*i+2]=this.slots[i].arg;
        }
        buffer[65]=this.flag;
        buffer[66]=this.version;
        buffer[67]=this.offset;
        buffer[68]=this.limit;
        buffer[69]=this.step;
        buffer[70]=this.variant;
        buffer[71]=this.reservedA;
        buffer[72]=this.reservedB;
        buffer[73]=this.reservedC;
        for(byte i=0;i<32;i++)
            buffer[74+i]=this.weights[i];
        for(byte i=0;i<32;i++)
            buffer[106+i]=this.masks[i];
        return buffer;
    }

    /**
     * Matches the size of the buffer getData builds and setData reads.
     */
    @Override
    public short getLength() {
        return 138;
    }

    @Override
    public short getType() {
        return 71;
    }

    /**
     * Reads the offsets getData writes, so the array needs at least 138 bytes or an
     * ArrayIndexOutOfBoundsException stops it partway. The lists are rebuilt last, after variant
     * is set, because decoding depends on the variant flag.
     */
    @Override
    public void setData(byte[] bytes) {
        this.header=bytes[0];
        for(byte i=0;i<32;i++)
        {
            this.slots[i].code=bytes[2*i+1];
            this.slots[i].arg=bytes[2*i+2];
        }
        this.flag=bytes[65];
        this.version=bytes[66];
        this.offset=bytes[67];
        this.limit=bytes[68];
        this.step=bytes[69];
        this.variant=bytes[70];
        this.reservedA=bytes[71];
        this.reservedB=bytes[72];
        this.reservedC=bytes[73];
        for(byte i=0;i<32;i++)
            this.weights[i]=bytes[74+i];
        for(byte i=0;i<32;i++)
            this.masks[i]=bytes[106+i];
        this.rebuildLists();
    }

    /**
     * Encodes the lists into slots in list order 0 to 3, filling from slot 0 upward; slots after
     * the last entry stay zero and entries beyond 32 in total are dropped. Example: a list 2 entry
     * with group 5, value 1 and rank 7 gives code 0x80|5 = 0x85 and arg 0x40|7 = 0x47.
     */
    public void rebuildSlots()
    {
        //Reset dels slots!
        for(byte i=0;i<32;i++)
        {
            this.slots[i].code=0;
            this.slots[i].arg=0;
        }
        int slot_index=0;
        for(int node_index=0;node_index<4;node_index++) for(byte entry_index=0;entry_index<this.slotLists[node_index].size();entry_index++) {
            if(slot_index>=32) //No mes de 32 slots en total!
                return;
            RankedItem ce = (RankedItem) (this.slotLists[node_index].get(entry_index));
            // Node number goes in the top two bits and group in the low six; group is ORed in
            // unmasked, so it must stay below 64 to keep the node bits intact.
            this.slots[slot_index].code = (byte) (((node_index << 6) & 0xC0) | ce.group);
            // For model 0x81ED6 with variant flag 1 the whole arg byte is the rank and value is
            // not stored.
            if((this.model == 0x81ED6) && (this.getVariantFlag() == 1))
                this.slots[slot_index].arg = (byte) (ce.rank & 0xFF);
            else
                this.slots[slot_index].arg = (byte) ((ce.value << 6) & 0xC0 | ce.rank);
            slot_index++;
        }
    }

    /**
     * Inverse of rebuildSlots. A slot whose arg is 0 is skipped, so in the packed layout an entry
     * with rank 0 and value 0 does not survive a round trip through slots. Example: code 0x85 with
     * arg 0x47 decodes to list 2, group 5, value 1, rank 7.
     */
    public void rebuildLists()
    {
        //Inicialment les llistes han d'estar buides!
        for(int i=0;i<4;i++)
            this.slotLists[i].clear();
        for(byte i=0;i<32;i++)
        {
            if(this.slots[i].arg == 0)
                continue;
            byte b1=this.slots[i].code;
            // b1 is a signed byte, but the 0xC0 mask works on the widened int, so n is always 0 to
            // 3 and a valid list index.
            int n=(b1&0xC0)>>6;
            byte g=(byte)((b1&0x3F)>>0);
            byte r; int v;
            if((this.model == 0x81ED6) && (this.getVariantFlag() == 1))
            {
                r=(byte) (this.slots[i].arg & 0xFF);
                v=0;
            }
            else
            {
                b1=this.slots[i].arg;
                v=(b1&0xC0)>>6;
                r=(byte)((b1&0x3F)>>0);
            }
            this.slotLists[n].add(new RankedItem(g,r,(byte)v));
        }
    }

    /**
     * Compares header, every slot pair and flag, version, offset, variant, limit and step; model,
     * reserved bytes, weights, masks and lists don't count, so list edits not yet written back by
     * rebuildSlots are invisible here.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ConfigData))
            return false;
        ConfigData canal = (ConfigData) obj;
        boolean answer;
        answer = (this.header == canal.header);
        for(byte i=0;i<32;i++)
        {
            Slot s=this.slots[i];
            if(s.code!=canal.slots[i].code)
                answer = false;
            if(s.arg!=canal.slots[i].arg)
                answer = false;
        }
        if(this.flag != canal.flag)
            answer = false;
        if(this.version != canal.version)
            answer = false;
        if(this.offset != canal.offset)
            answer = false;
        if(this.variant != canal.variant)
            answer = false;
        if(this.limit != canal.limit)
            answer = false;
        if(this.step != canal.step)
            answer = false;
        //La resta de variables no es comproven
        return answer;
    }

    /**
     * Returns the number of the first list, scanning 0 to 3, holding an entry whose range rank to
     * rank+value inclusive contains the page, or -1. Example: rank 7 with value 2 covers 7, 8 and
     * 9, so page 8 matches and page 10 does not.
     */
    public int indexOfPage(byte pagina)
    {
        for(int i=0;i<4;i++)
        {
            for (Object  channelEntry: this.slotLists[i])
            {
                RankedItem canal=(RankedItem) channelEntry;
                for(int pos=0;pos<=canal.value;pos++) //Entre 0 i canal.value (inclosos)...
                {
                    if((canal.rank+pos)==pagina)
                        return i;
                }
            }
        }
        return -1;
    }

    /**
     * Node n sits in header bits 2n and 2n+1; the default 0xAA, binary 10101010, gives 2 for every
     * node. Node numbers outside 0 to 3 read as 0.
     */
    public byte getBitField(int node)
    {
        switch(node)
        {
            case 0:
                return (byte)(this.header&0x03);
            case 1:
                return (byte)((this.header>>2)&0x03);
            case 2:
                return (byte)((this.header>>4)&0x03);
            case 3:
                return (byte)((this.header>>6)&0x03);
            default: return 0;
        }
    }

    /**
     * Clears the node's two bits and ORs in field, which is not masked, so field must be 0 to 3 or
     * it also sets bits of the next node up. Node numbers outside 0 to 3 change nothing.
     */
    public void setBitField(int node,int field)
    {
        switch(node)
        {
            case 0:
                this.header=(byte)((this.header&0xFC)|field);
                break;
            case 1:
                this.header=(byte)((this.header&0xF3)|(field<<2));
                break;
            case 2:
                this.header=(byte)((this.header&0xCF)|(field<<4));
                break;
            case 3:
                this.header=(byte)((this.header&0x3F)|(field<<6));
                break;
        }
    }

    /**
     * True when any entry in that node's list has rank 1; node must be 0 to 3 to index slotLists.
     */
    public boolean hasPageOne(int node)
    {
        for (Object channelEntry: this.slotLists[node])
        {
            RankedItem canal=(RankedItem) channelEntry;
            if(canal.rank==1)
                return true;
        }
        return false;
    }

    /**
     * Models other than 0x81ED6 report 0 whatever is stored.
     */
    public byte getVariant()
    {
        if(this.model == 0x81ED6)
            return this.variant;
        else
            return 0;
    }

    /**
     * Bit 0 of variant, read for every model; it changes the slot layout only together with model
     * 0x81ED6.
     */
    public int getVariantFlag()
    {
        return (this.variant&0x01);
    }

    /**
     * Node bit taken from variant bit 4+node. Example: variant 0x21 gives 1 for node 1 and 0 for
     * nodes 0, 2 and 3.
     */
    public int getVariantBit(int node)
    {
        if(this.model == 0x81ED6)
            return ((this.variant>>(4+node))&0x01);
        else
            return 0;
    }

    /**
     * Does nothing unless model is 0x81ED6. A change in bit 0 switches the arg layout, so
     * everything is reset to defaults; otherwise each node bit going from 0 to 1 prunes that
     * node's list, and slots are re-encoded only when something was removed. Clearing a node bit
     * removes nothing.
     */
    public void setVariant(byte v)
    {
        if(this.model == 0x81ED6)
        {
            byte flag_old, flag_new;
            flag_old = (byte) (this.variant & 0x01);
            flag_new = (byte) (v & 0x01);
            if(flag_old != flag_new) //Canvi en el flag de variant
                this.reset(this.model); //Recrear la configuracio...
            else
            {
                boolean slotsChanged=false;
                for (int i = 0; i < 4; i++) {
                    if (((v >> (i + 4)) & 0x01) != this.getVariantBit(i)) //Canvi al bit indicat
                    {
                        if (((v >> (i + 4)) & 0x01) == 1) //Canvi de 0 a 1!
                        {
                            Iterator<RankedItem> iterator = this.slotLists[i].iterator();
                            while (iterator.hasNext()) //Eliminar les entrades amb grup o rank entre 2 i 6
                            {
                                RankedItem canal = iterator.next();
                                // An entry is kept only when both group and rank lie outside 2 to
                                // 6. Example: group 3 with rank 10 is removed, group 10 with rank
                                // 12 is kept.
                                if ((canal.group < 2) || (canal.group > 6))
                                    if ((canal.rank < 2) || (canal.rank > 6))
                                        continue;
                                iterator.remove();
                                slotsChanged=true;
                            }
                        }
                    }
                }
                if(slotsChanged) //Nomes es tornen a actualitzar si hi ha hagut canvis en les entrades
                    this.rebuildSlots();
            }
            // Stored after any reset, so v replaces the default variant reset assigned.
            this.variant = v;
        }
    }

    //Slot codes
    public class Slot
    {
        /**
         * code holds the node in bits 6 and 7 and group in bits 0 to 5; arg holds value in bits 6
         * and 7 and rank in bits 0 to 5, or the whole rank in the single-byte layout.
         */
        byte code;
        byte arg;

        public Slot()
        {
            this.code=0;
            this.arg=0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same 138 bytes in getData's order, but from the slots as they stand, without
     * calling rebuildSlots; model is not part of the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int i;
        dest.writeByte(this.header);
        for(i=0;i<32;i++)
        {
            dest.writeByte(this.slots[i].code);
            dest.writeByte(this.slots[i].arg);
        }
        dest.writeByte(this.flag);
        dest.writeByte(this.version);
        dest.writeByte(this.offset);
        dest.writeByte(this.limit);
        dest.writeByte(this.step);
        dest.writeByte(this.variant);
        dest.writeByte(this.reservedA);
        dest.writeByte(this.reservedB);
        dest.writeByte(this.reservedC);
        for(i=0;i<32;i++)
            dest.writeByte(this.weights[i]);
        for(i=0;i<32;i++)
            dest.writeByte(this.masks[i]);
    }

    /**
     * Reads every byte in the order writeToParcel wrote it, allocating fresh slot objects and
     * lists; model keeps its default 0.
     */
    public ConfigData(Parcel in) {
        int i;
        this.header=in.readByte();
        this.slots=new Slot[32];
        for(i=0;i<32;i++)
        {
            this.slots[i]=new Slot();
            this.slots[i].code=in.readByte();
            this.slots[i].arg=in.readByte();
        }
        this.slotLists=new ArrayList[4];
        this.slotLists[0]=new ArrayList<RankedItem>();
        this.slotLists[1]=new ArrayList<RankedItem>();
        this.slotLists[2]=new ArrayList<RankedItem>();
        this.slotLists[3]=new ArrayList<RankedItem>();
        this.rebuildLists();
        this.flag=in.readByte();
        this.version=in.readByte();
        this.offset=in.readByte();
        this.limit=in.readByte();
        this.step=in.readByte();
        this.variant=in.readByte();
        this.reservedA=in.readByte();
        this.reservedB=in.readByte();
        this.reservedC=in.readByte();
        this.weights=new byte[32];
        for(i=0;i<32;i++)
            this.weights[i]=in.readByte();
        this.masks=new byte[32];
        for(i=0;i<32;i++)
            this.masks[i]=in.readByte();
    }

    /**
     * Checks the values the constructor and reset assign for the given model, which need not be
     * this.model; weights, masks, reserved bytes and the lists are not examined, only the slots.
     */
    public boolean isDefault(int model) {
        if(this.header != (byte)0xAA)
            return false;
        for(int i = 0;i<32;i++)
        {
            if(this.slots[i].code != 0)
                return false;
            if (this.slots[i].arg != 0)
                return false;
            continue;
        }
        if (this.flag != 0)
            return false;
        if (this.version != 0x73)
            return false;
        if (this.offset != 0)
            return false;

        if(ProductCatalog.isAmericasEdition(model))
        {
            if(this.limit!=0x1F)
                return false;
            if(this.step!=0)
                return false;
            if(model==0x81ED6)
            {
                if(this.variant!=1)
                    return false;
            }
            else
            {
                if(this.variant!=0)
                    return false;
            }
        }
        else
        {
            if(this.limit!=0x1F)
                return false;
            if(this.step!=0)
                return false;
            if(this.variant!=0)
                return false;
        }
        //Altres variables no es miren!
        return true;
    }

    /**
     * Checks the decoded lists and the scalar bytes against ranges for the given model: every
     * header node field must be 0 to 2, every entry value 0 to 3, and group and rank each 0 or
     * inside an allowed range including start plus value. Node variant bits come from
     * getVariantBit, which reads this.model rather than the argument.
     */
    public boolean isValid(int model)
    {
        int variant_flag;
        byte mb_l1, mb_l2, dvb_l2, dvb_l3, sts_l1, sts_l2, sb_a;

        variant_flag = this.getVariantFlag();

        mb_l1=ProductCatalog.getLimitA(model,0);
        mb_l2=ProductCatalog.getTimeout(model,0);
        dvb_l2=ProductCatalog.getCodeLength(model,0);
        dvb_l3=ProductCatalog.getLimitB(model,0);
        sts_l1=ProductCatalog.getFooterSize(model);
        sts_l2=ProductCatalog.getFixedSize(model);
        sb_a=ProductCatalog.getHeaderSize(model);

        for(int node=0;node<4;node++)
            if(this.getBitField(node)>2)
                return false;

        // Americas models use fixed ranges; 2 to 4 and 5 to 6 are open only when the node's
        // variant bit is 0. Example: group 7 with value 3 ends at 10, inside 7 to 13; group 12
        // with value 3 ends at 15 and fails.
        if(ProductCatalog.isAmericasModel(model))
        {
            for(int node_index=0;node_index<4;node_index++)
            {
                int variant_index=this.getVariantBit(node_index);
                byte dvb_l2_ = ProductCatalog.getCodeLength(model, variant_index);
                for (Object channelEntry : this.slotLists[node_index]) {
                    RankedItem canal = (RankedItem) channelEntry;
                    boolean condicio = true;
                    if ((canal.value < 0) || (canal.value > 3)) return false;
                    if (canal.group == 0) condicio = true;
                    else {
                        if(variant_index==0)
                        {
                            condicio = true;
                            // The later tests only ever set condicio to true, so an entry passes
                            // when any one range fits.
                            if ((canal.group >= 2) && ((canal.group + canal.value) <= 4)) condicio = true;
                            else condicio = false;
                            if ((canal.group >= 5) && ((canal.group + canal.value) <= 6)) condicio = true;
                        }
                        else condicio = false;
                        if ((canal.group >= 7) && ((canal.group + canal.value) <= 13)) condicio = true;
                        if ((canal.group >= 14) && ((canal.group + canal.value) <= 51)) condicio = true;
                    }
                    if (!condicio) return false;
                    if (canal.rank == 0) condicio = true;
                    else {
                        // Single-byte layout: rank runs from the catalog code length for this
                        // node's variant bit up to 94, or from 100 to 158, with value not added.
                        if ((model == 0x81ED6) && (variant_flag == 1)) {
                            condicio = true;
                            if ((canal.rank >= dvb_l2_) && (canal.rank <= 94)) condicio = true;
                            else condicio = false;
                            if ((canal.rank >= 100) && (canal.rank <= 158)) condicio = true;
                        }
                        else
                        {
                            if(variant_index==0)
                            {
                                condicio = true;
                                if ((canal.rank >= 2) && ((canal.rank + canal.value) <= 4)) condicio = true;
                                else condicio = false;
                                if ((canal.rank >= 5) && ((canal.rank + canal.value) <= 6)) condicio = true;
                            }
                            else condicio = false;
                            if ((canal.rank >= 7) && ((canal.rank + canal.value) <= 13)) condicio = true;
                            if ((canal.rank >= 14) && ((canal.rank + canal.value) <= 51)) condicio = true;
                        }
                    }
                    if (!condicio) return false;
                }
            }
        }
        else
        {
            // Other models take both ranges from ProductCatalog at index 0; group 1 with rank 1
            // and value 0 is also accepted when isSpecialVariant holds for the model.
            for (int i = 0; i < 4; i++) {
                for (Object channelEntry : this.slotLists[i]) {
                    RankedItem canal = (RankedItem) channelEntry;
                    boolean condicio = true;
                    if ((canal.value < 0) || (canal.value > 3)) return false;
                    if (canal.group == 0) condicio = true;
                    else {
                        condicio = true;
                        if ((canal.group >= mb_l1) && ((canal.group + canal.value) <= mb_l2)) condicio = true;
                        else condicio = false;
                        if ((canal.group >= dvb_l2) && ((canal.group + canal.value) <= dvb_l3)) condicio = true;
                        if ((canal.group == 1) && (canal.rank == 1) && (canal.value == 0) && ProductCatalog.isSpecialVariant(model))
                            condicio = true;
                    }
                    if (!condicio) return false;
                    if (canal.rank == 0) condicio = true;
                    else {
                        condicio = true;
                        if ((canal.rank >= mb_l1) && ((canal.rank + canal.value) <= mb_l2)) condicio = true;
                        else condicio = false;
                        if ((canal.rank >= dvb_l2) && ((canal.rank + canal.value) <= dvb_l3)) condicio = true;
                        if ((canal.group == 1) && (canal.rank == 1) && (canal.value == 0) && ProductCatalog.isSpecialVariant(model))
                            condicio = true;
                    }
                    if (!condicio) return false;
                }
            }
        }
        // Scalar bytes are compared as signed values; the upper bounds for offset, limit and step
        // come from ProductCatalog.
        if((this.version < 0x5A) || (this.version > 0x73)) return false;
        if((this.offset < 0) || (this.offset > sts_l1)) return false;
        if((this.flag < 0) || (this.flag > 1)) return false;
        if((this.limit < 0) || (this.limit > sts_l2)) return false;
        if((this.step < 0) || (this.step > sb_a)) return false;
        if(model == 0x81ED6)
        {
            // For 0x81ED6 only bits 1 to 3 must be zero, leaving the flag bit and node bits 4 to 7
            // free; other models allow 0 to 4.
            if((this.variant & 0x0E) != 0) return false; //Bits 1..3 reservats!
        }
        else
        {
            if((this.variant < 0) || (this.variant > 4)) return false;
        }
        return true;
    }

    /**
     * Restores the constructor defaults in place for the given model, reusing the slot objects and
     * arrays; the lists are cleared directly to match the zeroed slots, so no rebuildLists call is
     * needed.
     */
    public void reset(int model)
    {
        this.model=model;
        this.header=(byte)0xAA;
        for(byte i=0;i<32;i++) {
            this.slots[i].code=0;
            this.slots[i].arg=0;
        }
        this.slotLists[0].clear();
        this.slotLists[1].clear();
        this.slotLists[2].clear();
        this.slotLists[3].clear();
        this.flag=0;
        this.version=0x73;
        this.offset=0;
        if(ProductCatalog.isAmericasEdition(this.model))
        {
            this.limit=0x1F;
            this.step=0;
            if(this.model==0x81ED6)
                this.variant=1;
            else
                this.variant=0;
        }
        else
        {
            this.limit=0x1F;
            this.step=0;
            this.variant=0;
        }
        this.reservedA=0;
        this.reservedB=5;
        this.reservedC=0;
        for(byte i=0;i<32;i++)
            this.weights[i]=3;
        for(byte i=0;i<32;i++)
            this.masks[i]=0;
    }
}
