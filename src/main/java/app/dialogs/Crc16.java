/*
 * Computes a 16-bit CRC over a byte array one byte at a time, starting from 0xFFFF; the abstract
 * class holds only static methods.
 */
package app.dialogs;

public abstract class Crc16 {
	
	/**
	 * Rotates a 16-bit value left by o bits; for o = 8 it swaps the two bytes.
	 */
	private static int rotl16(int n, int o) {
		return (n << o | n >>> (16 - o)) & 0xFFFF;
	}
	
	/**
	 * Calculates the CRC-16/CCITT-FALSE for the given data.
	 */
	public static int crc16(byte[] data) {
		int crc, tmp;
		
		crc = 0xFFFF;
		for (int i = 0; i < data.length; i++) {
			tmp = rotl16(crc, 8);
			tmp = tmp ^ (data[i] & 0xFF);
			tmp = tmp ^ (tmp & 0xFF) >> 4;
			tmp = tmp ^ (tmp << 12 & 0xFFFF);
			tmp = tmp ^ ((tmp & 0xFF) << 5 & 0xFFFF);
			crc = tmp;
		}
		
		return crc & 0xFFFF;
	}
}
