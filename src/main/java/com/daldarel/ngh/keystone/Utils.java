package com.daldarel.ngh.keystone;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Time and byte helpers shared by the frame codec, the serial manager and the screens.
 */
public class Utils {

    /**
     * Wall-clock time in milliseconds.
     */
    public static long getDatetime() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since startTime, a value from getDatetime().
     */
    public static double getElapsedTime(long startTime) {
        // The long difference widens to double; a start one second back gives about 1000.0.
        return getDatetime() - startTime;
    }

    /**
     * Copy of data without any byte listed in toRemove.
     */
    public static byte[] removeBytes(byte[] data, List<Byte> toRemove) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (byte b : data) {
            // contains boxes b and compares with equals, so toRemove must hold Byte values; the
            // cost is data.length times toRemove.size().
            if (!toRemove.contains(b))
                out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Copy of data with every oldByte replaced by newByte.
     */
    public static byte[] replaceByte(byte[] data, byte oldByte, byte newByte) {
        // Works on a clone, so data stays unchanged.
        byte[] result = data.clone();
        for (int i = 0; i < result.length; i++) {
            if (result[i] == oldByte)
                result[i] = newByte;
        }
        return result;
    }

    public static byte[] appendByteArray(byte[] data, byte[] toAppend) {
        // Always a new array; neither input is changed.
        byte[] result = new byte[data.length + toAppend.length];
        System.arraycopy(data, 0, result, 0, data.length);
        System.arraycopy(toAppend, 0, result, data.length, toAppend.length);
        return result;
    }

    public static byte[] appendByte(byte[] data, byte toAppend) {
        return appendByteArray(data, new byte[]{toAppend});
    }

    public static String byteToHex(byte b) {
        // Always two digits from 00 to FF; (byte) -1 prints FF.
        return String.format("%02X", b & 0xFF);
    }

    public static String byteArrayToHex(byte[] data) {
        // Three chars per byte, two digits and a space; trim drops the last space, so {0x0A, 0xFF}
        // gives "0A FF" and empty input gives "".
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            sb.append(byteToHex(b)).append(' ');
        }
        return sb.toString().trim();
    }
}
