package com.welbera.keypos;

/**
 * Wraps a command frame for the PIN pad's link: STX, two length bytes, the frame, ETX, and the
 * XOR of everything from the length bytes to ETX.
 */
public class BluetoothSend {
    public static byte[] OnSend(byte[] frame) {
        byte[] packet = new byte[frame.length + 5];
        packet[0] = 0x02;
        packet[1] = (byte) (frame.length >> 8);
        packet[2] = (byte) frame.length;
        System.arraycopy(frame, 0, packet, 3, frame.length);
        packet[frame.length + 3] = 0x03;
        for (int i = 1; i < frame.length + 4; i++) {
            packet[frame.length + 4] ^= packet[i];
        }
        return packet;
    }
}
