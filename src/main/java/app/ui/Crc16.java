package app.ui;

/*
 * Algoritmo de cálculo CRC16 - CCITT
 */
public abstract class Crc16 {

    /**
     * Returns a value in 0..0xFFFF, starting from 0xFFFF. An empty array returns 0xFFFF.
     */
    public static int compute(byte[] data) {
        int crc = 0xFFFF;
        int aux;

        for (int i=0; i<data.length; i++) {
            // rotar 8 bits crc
            crc = (crc << 8) | (crc >>> 8);
            // Shifting left in an int goes past 16 bits, and this mask swaps the two bytes: 0x1234
            // becomes 0x3412.
            crc = crc & 0xFFFF;
            // operar XOR con byte recibido
            crc = crc ^ (data[i] & 0xFF);
            // ajustar bits
            aux = crc & 0xFF;
            // aux is at most 0xFF here, so this keeps its high nibble.
            aux = aux >> 4;
            crc = crc ^ aux;
            aux = crc << 12;
            aux = aux & 0xFFFF;
            crc = crc ^ aux;
            aux = crc & 0xFF;
            aux = aux << 5;
            aux = aux & 0xFFFF;
            crc = crc ^ aux;
        }

        return (crc & 0xFFFF);
    }


}
