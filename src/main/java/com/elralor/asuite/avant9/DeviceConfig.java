/*
 * Holds one device configuration as byte fields: ten three-byte slots, a run of scalar settings,
 * eight bands and ten flag/mode pairs. It moves those fields between a 77-byte frame
 * (fromBytes/toBytes), an Android Parcel (writeToParcel and the Parcel constructor, reached
 * through CREATOR), and default values set by the constructors or reset. The frame and the Parcel
 * hold the same 77 bytes in different orders: the Parcel interleaves pairFlags and pairModes,
 * while the frame stores them as separate blocks. isValid range-checks the fields, and
 * computeLevel and getSlotSize derive values from mode, branching on whether
 * ReferenceCatalog.isPro accepts the device type.
 */
package com.elralor.asuite.avant9;

import android.os.Parcel;
import android.os.Parcelable;
import app.ui.ReferenceCatalog;

public class DeviceConfig implements Parcelable {
   /**
    * Ten ValueRange entries of lower, upper and step. Every constructor fills all ten, and copy
    * and fromBytes write into the existing entries, so they depend on the array being populated
    * first.
    */
   ValueRange[] slots;
   byte mode;
   byte flags;
   byte baseValue;
   byte trimValue;
   byte rangeLimit;
   byte polarity;
   byte gainStep;
   byte enableFlag;
   byte filterIndex;
   byte levelSetting;
   byte countLimit;
   byte extra;
   byte modeA;
   byte modeB;
   byte modeC;
   byte extraA;
   byte extraB;
   byte extraC;
   byte extraD;
   /**
    * Fixed lengths of 8, 10 and 10 are set by every constructor. All loops in this class use those
    * literal counts rather than the array lengths.
    */
   byte[] bands;
   byte[] pairFlags;
   byte[] pairModes;
   /**
    * Delegates to the Parcel constructor, so unparcelling reads bytes in exactly the order
    * writeToParcel wrote them.
    */
   public static final Creator CREATOR = new Creator() {
      public DeviceConfig createFromParcel(Parcel parcel) {
         return new DeviceConfig(parcel);
      }

      public DeviceConfig[] newArray(int size) {
         return new DeviceConfig[size];
      }
   };

   /**
    * Sets mode 0, unlike the device-typed constructor, which picks 11 or 5; every other default
    * matches reset.
    */
   public DeviceConfig() {
      this.bands = new byte[8];
      this.pairFlags = new byte[10];
      this.pairModes = new byte[10];
      this.mode = 0;
      // 42 is binary 101010, so under the setFlagBits layout each of the three two-bit groups
      // holds 2. It is also within the 63 limit that isValid accepts.
      this.flags = 42;
      this.slots = new ValueRange[10];

      for(int i = 0; i < 10; ++i) {
         this.slots[i] = new ValueRange();
         this.slots[i].lower = 0;
         this.slots[i].upper = 0;
         this.slots[i].step = 5;
      }

      // 115 is the top of the 100..115 range that isValid requires for baseValue.
      this.baseValue = 115;
      this.trimValue = 0;
      this.rangeLimit = 30;
      this.gainStep = 0;
      this.filterIndex = 0;
      this.enableFlag = 0;
      this.levelSetting = 5;

      int j;
      for(j = 0; j < 8; ++j) {
         this.bands[j] = 0;
      }

      this.polarity = 0;
      this.countLimit = 5;
      this.extra = 0;

      for(j = 0; j < 10; ++j) {
         this.pairFlags[j] = 0;
         this.pairModes[j] = 0;
      }

      this.modeA = 0;
      this.modeB = 0;
      this.modeC = 0;
      this.extraA = 0;
      this.extraB = 0;
      this.extraC = 0;
      this.extraD = 0;
   }

   /**
    * Mode 11 for a pro device and 5 otherwise are each the highest mode isValid allows for that
    * kind. In getSlotSize both modes give a primary size of 10, covering every slot.
    */
   public DeviceConfig(int deviceType) {
      this.bands = new byte[8];
      this.pairFlags = new byte[10];
      this.pairModes = new byte[10];
      if (ReferenceCatalog.isPro(deviceType)) {
         this.mode = 11;
      } else {
         this.mode = 5;
      }

      this.flags = 42;
      this.slots = new ValueRange[10];

      for(int i = 0; i < 10; ++i) {
         this.slots[i] = new ValueRange();
         this.slots[i].lower = 0;
         this.slots[i].upper = 0;
         this.slots[i].step = 5;
      }

      this.baseValue = 115;
      this.trimValue = 0;
      this.rangeLimit = 30;
      this.gainStep = 0;
      this.filterIndex = 0;
      this.enableFlag = 0;
      this.levelSetting = 5;

      int j;
      for(j = 0; j < 8; ++j) {
         this.bands[j] = 0;
      }

      this.polarity = 0;
      this.countLimit = 5;
      this.extra = 0;

      for(j = 0; j < 10; ++j) {
         this.pairFlags[j] = 0;
         this.pairModes[j] = 0;
      }

      this.modeA = 0;
      this.modeB = 0;
      this.modeC = 0;
      this.extraA = 0;
      this.extraB = 0;
      this.extraC = 0;
      this.extraD = 0;
   }

   /**
    * Reads 77 bytes: 2 + 30 slot bytes + 7 + 8 bands + 3 + 20 pair bytes + 7. The order must stay
    * identical to writeToParcel, or every later field shifts.
    */
   public DeviceConfig(Parcel parcel) {
      this.bands = new byte[8];
      this.pairFlags = new byte[10];
      this.pairModes = new byte[10];
      this.mode = parcel.readByte();
      this.flags = parcel.readByte();
      this.slots = new ValueRange[10];

      int i;
      for(i = 0; i < 10; ++i) {
         this.slots[i] = new ValueRange();
         this.slots[i].lower = parcel.readByte();
         this.slots[i].upper = parcel.readByte();
         this.slots[i].step = parcel.readByte();
      }

      this.baseValue = parcel.readByte();
      this.trimValue = parcel.readByte();
      this.rangeLimit = parcel.readByte();
      this.gainStep = parcel.readByte();
      this.filterIndex = parcel.readByte();
      this.enableFlag = parcel.readByte();
      this.levelSetting = parcel.readByte();

      for(i = 0; i < 8; ++i) {
         this.bands[i] = parcel.readByte();
      }

      this.polarity = parcel.readByte();
      this.countLimit = parcel.readByte();
      this.extra = parcel.readByte();

      // Pairs are read interleaved (flag, mode, flag, mode...). This differs from the frame, which
      // keeps pairFlags at 50..59 and pairModes at 63..72.
      for(i = 0; i < 10; ++i) {
         this.pairFlags[i] = parcel.readByte();
         this.pairModes[i] = parcel.readByte();
      }

      this.modeA = parcel.readByte();
      this.modeB = parcel.readByte();
      this.modeC = parcel.readByte();
      this.extraA = parcel.readByte();
      this.extraB = parcel.readByte();
      this.extraC = parcel.readByte();
      this.extraD = parcel.readByte();
   }

   public int describeContents() {
      return 0;
   }

   /**
    * Compares only mode, flags, slot lower/upper, baseValue through enableFlag, bands and
    * polarity. levelSetting, countLimit, extra, the pair arrays, modeA..modeC and extraA..extraD
    * do not affect the result. A null or non-DeviceConfig argument fails the instanceof test and
    * gives false.
    */
   public boolean equals(Object other) {
      if (!(other instanceof DeviceConfig)) {
         return false;
      } else {
         DeviceConfig config = (DeviceConfig)other;
         boolean result = this.mode == config.mode;
         boolean matches = result;
         if (this.flags != config.flags) {
            matches = false;
         }

         // Slot step is not compared, so slots that differ only in step still count as equal.
         for(int i = 0; i < 10; ++i) {
            matches &= this.slots[i].lower == config.slots[i].lower;
            matches &= this.slots[i].upper == config.slots[i].upper;
         }

         result = matches & this.baseValue == config.baseValue;
         matches = result;
         if (this.trimValue != config.trimValue) {
            matches = false;
         }

         matches &= this.rangeLimit == config.rangeLimit;
         result = matches;
         if (this.gainStep != config.gainStep) {
            result = false;
         }

         matches = result;
         if (this.filterIndex != config.filterIndex) {
            matches = false;
         }

         result = matches;
         if (this.enableFlag != config.enableFlag) {
            result = false;
         }

         for(int j = 0; j < 8; ++j) {
            result &= this.bands[j] == config.bands[j];
         }

         if (this.polarity != config.polarity) {
            result = false;
         }

         return result;
      }
   }

   /**
    * Restores the same defaults as the typed constructor. slots is replaced with new ValueRange
    * objects, so any reference to an old entry keeps its former values. The bands and pair arrays
    * are reused and zeroed in place.
    */
   public void reset(int deviceType) {
      if (ReferenceCatalog.isPro(deviceType)) {
         this.mode = 11;
      } else {
         this.mode = 5;
      }

      this.flags = 42;
      this.slots = new ValueRange[10];

      for(int i = 0; i < 10; ++i) {
         this.slots[i] = new ValueRange();
         this.slots[i].lower = 0;
         this.slots[i].upper = 0;
         this.slots[i].step = 5;
      }

      this.baseValue = 115;
      this.trimValue = 0;
      this.rangeLimit = 30;
      this.gainStep = 0;
      this.filterIndex = 0;
      this.enableFlag = 0;
      this.levelSetting = 5;

      for(int i = 0; i < 8; ++i) {
         this.bands[i] = 0;
      }

      this.polarity = 0;
      this.countLimit = 5;
      this.extra = 0;

      for(int i = 0; i < 10; ++i) {
         this.pairFlags[i] = 0;
         this.pairModes[i] = 0;
      }

      this.modeA = 0;
      this.modeB = 0;
      this.modeC = 0;
      this.extraA = 0;
      this.extraB = 0;
      this.extraC = 0;
      this.extraD = 0;
   }

   /**
    * Copies mode through countLimit only, the fields at frame bytes 0..48. extra, pairFlags,
    * pairModes, modeA..modeC and extraA..extraD in target keep their previous values. Values are
    * written into target's existing slot entries and bands array, so both objects keep separate
    * arrays.
    */
   public static void copy(DeviceConfig source, DeviceConfig target) {
      target.mode = source.mode;
      target.flags = source.flags;

      int i;
      for(i = 0; i < 10; ++i) {
         target.slots[i].lower = source.slots[i].lower;
         target.slots[i].upper = source.slots[i].upper;
         target.slots[i].step = source.slots[i].step;
      }

      target.baseValue = source.baseValue;
      target.trimValue = source.trimValue;
      target.rangeLimit = source.rangeLimit;
      target.gainStep = source.gainStep;
      target.filterIndex = source.filterIndex;
      target.enableFlag = source.enableFlag;
      target.levelSetting = source.levelSetting;

      for(i = 0; i < 8; ++i) {
         target.bands[i] = source.bands[i];
      }

      target.polarity = source.polarity;
      target.countLimit = source.countLimit;
   }

   /**
    * data must hold at least 77 bytes. A shorter array throws ArrayIndexOutOfBoundsException
    * partway through, after the fields before the failing offset have already been overwritten.
    * Layout: 0 mode, 1 flags, 2..31 slots, 32..38 scalars, 39..46 bands, 47..49, 50..59 pairFlags,
    * 60..62 modeA..modeC, 63..72 pairModes, 73..76 extras.
    */
   public void fromBytes(byte[] data) {
      int start = 0;
      this.mode = data[0];
      this.flags = data[1];

      int i;
      for(i = 0; i < 10; ++i) {
         // Slot i occupies three bytes starting at 2 + 3i; for example, slot 3 reads data[11],
         // data[12] and data[13], and slot 9 ends at 31.
         this.slots[i].lower = data[i * 3 + 2];
         this.slots[i].upper = data[i * 3 + 3];
         this.slots[i].step = data[i * 3 + 4];
      }

      this.baseValue = data[32];
      this.trimValue = data[33];
      this.rangeLimit = data[34];
      this.gainStep = data[35];
      this.filterIndex = data[36];
      this.enableFlag = data[37];
      this.levelSetting = data[38];

      for(i = 0; i < 8; ++i) {
         this.bands[i] = data[39 + i];
      }

      this.polarity = data[47];
      this.countLimit = data[48];
      this.extra = data[49];

      for(i = 0; i < 10; ++i) {
         this.pairFlags[i] = data[50 + i];
      }

      this.modeA = data[60];
      this.modeB = data[61];
      this.modeC = data[62];

      for(i = start; i < 10; ++i) {
         this.pairModes[i] = data[63 + i];
      }

      this.extraA = data[73];
      this.extraB = data[74];
      this.extraC = data[75];
      this.extraD = data[76];
   }

   /**
    * Mirrors fromBytes offset for offset into a getFrameLength-sized array, so toBytes followed by
    * fromBytes restores every field.
    */
   public byte[] toBytes() {
      int start = 0;
      byte[] data = new byte[getFrameLength()];
      data[0] = this.mode;
      data[1] = this.flags;

      int i;
      for(i = 0; i < 10; ++i) {
         data[i * 3 + 2] = this.slots[i].lower;
         data[i * 3 + 3] = this.slots[i].upper;
         data[i * 3 + 4] = this.slots[i].step;
      }

      data[32] = this.baseValue;
      data[33] = this.trimValue;
      data[34] = this.rangeLimit;
      data[35] = this.gainStep;
      data[36] = this.filterIndex;
      data[37] = this.enableFlag;
      data[38] = this.levelSetting;

      for(i = 0; i < 8; ++i) {
         data[39 + i] = this.bands[i];
      }

      data[47] = this.polarity;
      data[48] = this.countLimit;
      data[49] = this.extra;

      for(i = 0; i < 10; ++i) {
         data[50 + i] = this.pairFlags[i];
      }

      data[60] = this.modeA;
      data[61] = this.modeB;
      data[62] = this.modeC;

      for(i = start; i < 10; ++i) {
         data[63 + i] = this.pairModes[i];
      }

      data[73] = this.extraA;
      data[74] = this.extraB;
      data[75] = this.extraC;
      data[76] = this.extraD;
      return data;
   }

   /**
    * Maps a slot index (0..9) to the part it falls in, 1, 2 or 3, using the same part sizes
    * getSlotSize returns for the current mode. For example, pro mode 0 gives sizes 5, 3 and 2:
    * index 0..4 gives 1, 5..7 gives 2 and 8..9 gives 3. index is not range-checked; a negative
    * index lands in part 1.
    */
   public int computeLevel(int index, int deviceType) {
      // level and lowLevel start at 3 and 1. Cases 4 and 7 return lowLevel without reassigning it,
      // so they rely on the initial 1.
      byte level = 3;
      byte lowLevel = 1;
      int result;
      if (ReferenceCatalog.isPro(deviceType)) {
         // modes outside 0..10 fall through to the default level below
         switch(this.mode) {
         case 0:
            if (index <= 4) {
               level = 1;
            } else if (index <= 7) {
               level = 2;
            } else {
               level = 3;
            }

            result = level;
            return result;
         case 1:
            if (index == 9) {
               result = 3;
               return result;
            } else {
               if (index <= 4) {
                  lowLevel = 1;
               } else {
                  lowLevel = 2;
               }

               result = lowLevel;
               return result;
            }
         case 2:
            if (index <= 4) {
               lowLevel = 1;
            } else {
               lowLevel = 2;
            }

            result = lowLevel;
            return result;
         case 3:
            if (index <= 5) {
               lowLevel = 1;
            } else if (index <= 7) {
               lowLevel = 2;
            } else {
               lowLevel = 3;
            }

            result = lowLevel;
            return result;
         // Pro mode 4 sizes are 6, 3, 1: index 9 is the single third-part slot, 0..5 use the
         // initial lowLevel of 1, and 6..8 give 2.
         case 4:
            if (index == 9) {
               result = 3;
            } else if (index <= 5) {
               result = lowLevel;
            } else {
               result = 2;
            }

            return result;
         case 5:
            if (index <= 5) {
               lowLevel = 1;
            } else {
               lowLevel = 2;
            }

            result = lowLevel;
            return result;
         case 6:
            if (index <= 6) {
               lowLevel = 1;
            } else if (index <= 7) {
               lowLevel = 2;
            } else {
               lowLevel = 3;
            }

            result = lowLevel;
            return result;
         case 7:
            if (index == 9) {
               result = 3;
            } else if (index <= 6) {
               result = lowLevel;
            } else {
               result = 2;
            }

            return result;
         case 8:
            if (index <= 6) {
               lowLevel = 1;
            } else {
               lowLevel = 2;
            }

            result = lowLevel;
            return result;
         case 9:
            if (index <= 7) {
               level = 1;
            } else {
               level = 3;
            }

            result = level;
            return result;
         case 10:
            if (index <= 8) {
               level = 1;
            } else {
               level = 3;
            }

            result = level;
            return result;
         }
      }

      // Handles non-pro devices. A pro device reaches this point only with a mode outside 0..10;
      // such a mode matches no case 0..4 here and gets 1 from default.
      byte lowest = 1;
      switch(this.mode) {
      case 0:
         result = lowest;
         if (index <= 4) {
            return result;
         }

         result = 2;
         break;
      case 1:
         result = lowest;
         if (index <= 5) {
            return result;
         }

         result = 2;
         break;
      case 2:
         result = lowest;
         if (index <= 6) {
            return result;
         }

         result = 2;
         break;
      case 3:
         result = lowest;
         if (index <= 7) {
            return result;
         }

         result = 2;
         break;
      case 4:
         // Non-pro mode 4 has primary size 9, so only index 9 falls in part 2. Mode 5 and unknown
         // modes go to default and return 1 for every index.
         if (index == 9) {
            result = 2;
            return result;
         }

         return lowest;
      default:
         result = lowest;
      }

      return result;
   }

   /**
    * Group 1 owns bits 0-1 (mask 252), group 2 bits 2-3 (mask 243) and group 3 bits 4-5 (mask
    * 207); any other group changes nothing. bits is OR-ed in without masking, so callers must pass
    * 0..3 to stay inside the group. Example: flags 42 with setFlagBits(2, 1) gives 42 & 243 = 34,
    * then 34 | 4 = 38.
    */
   public void setFlagBits(int group, int bits) {
      if (group != 1) {
         if (group != 2) {
            if (group == 3) {
               this.flags = (byte)(this.flags & 207 | bits << 4);
            }
         } else {
            this.flags = (byte)(this.flags & 243 | bits << 2);
         }
      } else {
         this.flags = (byte)(this.flags & 252 | bits);
      }

   }

   /**
    * Returns the lowest slot index whose range contains value, inclusive at both ends, or -1 if
    * none does. A lower bound of 0 marks a slot as unused and skips it. Overlapping ranges resolve
    * to the earlier index; for example, slot 2 set to 30..40 matches 35 unless slot 0 or 1 also
    * does.
    */
   public int findSlot(int value) {
      for(int i = 0; i < 10; ++i) {
         if (this.slots[i].lower != 0 && value >= this.slots[i].lower && value <= this.slots[i].upper) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Bytes are signed, so each limit applies to values from -128 to 127. extra, pairModes and
    * extraA..extraD are not checked.
    */
   public boolean isValid(int deviceType) {
      byte currentMode;
      if (ReferenceCatalog.isPro(deviceType)) {
         currentMode = this.mode;
         if (currentMode < 0 || currentMode > 11) {
            return false;
         }
      } else {
         currentMode = this.mode;
         if (currentMode < 0 || currentMode > 5) {
            return false;
         }
      }

      if (this.flags > 63) {
         return false;
      } else {
         for(int i = 0; i < 10; ++i) {
            // A zero lower or upper passes, as does a lower of 0 with a nonzero upper, since 0 is
            // also at most upper. Nonzero bounds must lie within 21..60.
            if (this.slots[i].lower != 0 && (this.slots[i].lower > 60 || this.slots[i].lower < 21)) {
               return false;
            }

            if (this.slots[i].upper != 0 && (this.slots[i].upper > 60 || this.slots[i].upper < 21)) {
               return false;
            }

            if (this.slots[i].lower > this.slots[i].upper) {
               return false;
            }

            if (this.slots[i].step < 0 || this.slots[i].step > 10) {
               return false;
            }

            if (this.pairFlags[i] < 0 || this.pairFlags[i] > 2) {
               return false;
            }
         }

         // Each range test in this nested chain that fails skips the remaining checks and falls
         // through to the final return false. Only all checks passing reaches the modeC test that
         // returns true.
         if (this.baseValue >= 100 && this.baseValue <= 115) {
            if (this.trimValue < 0 || this.trimValue > 5) {
               return false;
            }

            if (this.rangeLimit < 0 || this.rangeLimit > 30) {
               return false;
            }

            if (this.gainStep >= 0 && this.gainStep <= 15) {
               if (this.filterIndex < 0 || this.filterIndex > 4) {
                  return false;
               }

               if (this.enableFlag < 0 || this.enableFlag > 1) {
                  return false;
               }

               if (this.levelSetting >= 0 && this.levelSetting <= 10) {
                  for(int j = 0; j < 8; ++j) {
                     // Each band is either 0 or within 5..12; a value of 3, for instance, fails.
                     if (this.bands[j] != 0 && (this.bands[j] > 12 || this.bands[j] < 5)) {
                        return false;
                     }
                  }

                  if (this.modeA >= 0 && this.modeA <= 2) {
                     if (this.polarity < 0 || this.polarity > 1) {
                        return false;
                     }

                     if (this.countLimit >= 0 && this.countLimit <= 10) {
                        if (this.modeB >= 0 && this.modeB <= 2) {
                           return this.modeC >= 0 && this.modeC <= 2;
                        }
                     }
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * part 2 returns the secondary size, part 3 the remainder, and any other part the primary size.
    * For pro devices the three always sum to 10; for example, mode 4 gives 6, 3 and 10 - 6 - 3 =
    * 1. Non-pro devices have no third part: part 2 returns 10 - primary and part 3 returns 0.
    */
   public int getSlotSize(int part, int deviceType) {
      byte result = 0;
      byte primary = 10;
      byte secondary = 10;
      if (ReferenceCatalog.isPro(deviceType)) {
         switch(this.mode) {
         case 0:
            primary = 5;
            secondary = 3;
            break;
         case 1:
            primary = 5;
            secondary = 4;
            break;
         case 2:
            primary = 5;
            secondary = 5;
            break;
         case 3:
            primary = 6;
            secondary = 2;
            break;
         case 4:
            primary = 6;
            secondary = 3;
            break;
         case 5:
            primary = 6;
            secondary = 4;
            break;
         case 6:
            primary = 7;
            secondary = 1;
            break;
         case 7:
            primary = 7;
            secondary = 2;
            break;
         case 8:
            primary = 7;
            secondary = 3;
            break;
         case 9:
            primary = 8;
            secondary = 0;
            break;
         case 10:
            primary = 9;
            secondary = 0;
            break;
         // Mode 11 keeps the initial primary of 10, so part 3 gets 10 - 10 - 0 = 0.
         case 11:
            secondary = 0;
            break;
         default:
            // An unknown pro mode gives sizes 0 and 0, so part 3 returns the full 10.
            primary = 0;
            secondary = 0;
         }

         int remainder = 10 - primary - secondary;
         if (part == 2) {
            result = secondary;
         } else {
            result = primary;
            if (part == 3) {
               result = (byte)remainder;
            }
         }

         return result;
      } else {
         switch(this.mode) {
         case 0:
            primary = 5;
            break;
         case 1:
            primary = 6;
            break;
         case 2:
            primary = 7;
            break;
         case 3:
            primary = 8;
            break;
         case 4:
            primary = 9;
            break;
         case 5:
            primary = 10;
            break;
         default:
            // result is still 0 here, so an unknown non-pro mode gives primary 0 and part 2
            // returns 10.
            primary = result;
         }

         if (part == 2) {
            return 10 - primary;
         }

         if (part == 3) {
            return 0;
         }
      }

      return primary;
   }

   public static byte getWriteFrameLength() {
      // 49 bytes span frame offsets 0..48, mode through countLimit, the same fields that copy
      // transfers.
      return 49;
   }

   public static byte getFrameLength() {
      // 77 bytes span offsets 0..76, the full layout read by fromBytes and written by toBytes.
      return 77;
   }

   /**
    * Writes the same 77 bytes, in the same order, that the Parcel constructor reads back, with
    * pairs interleaved. parcelFlags is not used.
    */
   public void writeToParcel(Parcel parcel, int parcelFlags) {
      int start = 0;
      parcel.writeByte(this.mode);
      parcel.writeByte(this.flags);

      int i;
      for(i = 0; i < 10; ++i) {
         parcel.writeByte(this.slots[i].lower);
         parcel.writeByte(this.slots[i].upper);
         parcel.writeByte(this.slots[i].step);
      }

      parcel.writeByte(this.baseValue);
      parcel.writeByte(this.trimValue);
      parcel.writeByte(this.rangeLimit);
      parcel.writeByte(this.gainStep);
      parcel.writeByte(this.filterIndex);
      parcel.writeByte(this.enableFlag);
      parcel.writeByte(this.levelSetting);

      for(i = 0; i < 8; ++i) {
         parcel.writeByte(this.bands[i]);
      }

      parcel.writeByte(this.polarity);
      parcel.writeByte(this.countLimit);
      parcel.writeByte(this.extra);

      for(i = start; i < 10; ++i) {
         parcel.writeByte(this.pairFlags[i]);
         parcel.writeByte(this.pairModes[i]);
      }

      parcel.writeByte(this.modeA);
      parcel.writeByte(this.modeB);
      parcel.writeByte(this.modeC);
      parcel.writeByte(this.extraA);
      parcel.writeByte(this.extraB);
      parcel.writeByte(this.extraC);
      parcel.writeByte(this.extraD);
   }
}
