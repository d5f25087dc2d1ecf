package com.elralor.asuite.avantx;

/**
 * One monitor reading of a channel (reply to the monitor command, 15 bytes plus error).
 */
public class ChannelReading {
    public byte header;
    public byte lock;
    public byte standard;
    public byte level;
    public byte levelDecimal;
    public byte cnr;
    public byte cnrDecimal;
    public byte cberMantissa;
    public byte cberExponent;
    public byte berMantissa;
    public byte berExponent;
    public byte perMantissa;
    public byte perExponent;
    public byte auxMantissa;
    public byte auxExponent;
    public byte error;

    public ChannelReading() {
    }
}
