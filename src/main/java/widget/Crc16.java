package widget;

public abstract class Crc16 {
	
	public static int crc16(byte[] input_bytes) {
		
		// Starts at 0xFFFF, so an empty array returns 0xFFFF; results always fit in 16 bits.
		int crc = 0xFFFF;

		for (int i = 0; i < input_bytes.length; i++) {
			// swap the two low bytes before mixing in the next input byte
			crc = (crc << 8 | crc >>> 8) & 0xFFFF;
			crc ^= ((int)input_bytes[i] & 0xFF);
			crc ^= (crc & 0xFF) >> 4;
			crc ^= ((crc << 8) << 4) & 0xFFFF;
			crc ^= (((crc & 0xFF) << 4) << 1) & 0xFFFF;
		}
		return crc & 0xFFFF;
    }

}
