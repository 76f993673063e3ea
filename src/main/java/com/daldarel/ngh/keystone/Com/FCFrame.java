/*
 * Encodes and decodes the text frames exchanged with the MCU. A frame is a list of records, and
 * each record is a key followed by zero or more string parameters. They are kept in two parallel
 * lists, where parameters index i belongs to keys index i. Incoming bytes go through the byte[]
 * constructor, which strips STX and ETX and then parses records and fields. Outgoing frames are
 * built from an action and optional parameters and turned into bytes by serializeFrame, which
 * writes records and fields but adds no STX or ETX.
 */
package com.daldarel.ngh.keystone.Com;

import com.daldarel.ngh.keystone.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FCFrame
{
    //Keys for sending frames to MCU
    public static final String FRAME_TYPE_READ_FULL_STATUS = "FULL_STATUS";
    public static final String FRAME_TYPE_READ_STATIC_INFORMATION = "STATIC_INFORMATION";
    public static final String FRAME_TYPE_NOTIFY_ALERT = "ALERT";
    public static final String FRAME_TYPE_WRITE_BIT_RUN = "RUN_BIT";
    public static final String FRAME_TYPE_WRITE_PAN_POWER = "PAN_POWER";
    public static final String FRAME_TYPE_WRITE_ALERT_CLEAR = "ALERT_CLEAR";
    public static final String FRAME_TYPE_WRITE_ALERT_REPEAT = "ALERT_REPEAT";
    public static final String FRAME_TYPE_WRITE_BATT_ALERT_LEVEL = "BATT_ALERT_LEVEL";
    public static final String FRAME_TYPE_WRITE_RESET = "RESET";
    public static final String FRAME_TYPE_WRITE_SRC_PRIMARY = "SRC_PRIMARY";
    public static final String FRAME_TYPE_WRITE_SET_DEFAULT_SRC = "SET_DEFAULT_SRC";
    public static final String FRAME_TYPE_WRITE_EUD_POWER_VBATT = "EUD_POWER_VBATT";
    public static final String FRAME_TYPE_WRITE_EUD_POWER_VBUS = "EUD_POWER_VBUS";
    public static final String FRAME_TYPE_WRITE_PAN_CONFIG_DATA_VBUS = "PAN_CONFIG_DATA_VBUS";
    public static final String FRAME_TYPE_WRITE_PAN_CONFIG_VBATT = "PAN_CONFIG_VBATT";

    /**
     * Start and end markers around a frame on the wire; cleanData hands both to Utils.removeBytes
     * before any parsing.
     */
    public static final byte FC_FRAME_STX = 0x02;
    public static final byte FC_FRAME_ETX = 0x03;

    /**
     * Field separator (31) and record separator (10). parseFrame maps them to ',' and ':' before
     * splitting, and serializeFrame writes them before each parameter and after each record.
     */
    public static final byte FC_FRAME_DLM = 31;
    public static final byte FC_FRAME_RCD_DLM = 10;

    /**
     * Record keys in frame order. Outgoing frames built without parameters leave parameters empty,
     * so it can be shorter than keys.
     */
    private List<String> keys;
    private List<List<String>> parameters;
    /**
     * Incoming bytes with STX and ETX removed; stays null for frames built by the outgoing
     * constructors.
     */
    private byte[] rawData;

    /* Constructor for parsing binary frames from MCU*/
    public FCFrame(byte[] rawData) {
        this.rawData = cleanData(rawData);
        parseFrame();
    }

    /* Constructor for outgoing frames */
    public FCFrame(String action, List<String> params) {

        keys = new LinkedList<>();
        keys.add(action);
        parameters = new LinkedList<>();
        if (params.size() > 0)
            parameters.add(params);
    }

    public FCFrame(String action) {

        keys = new LinkedList<>();
        keys.add(action);
        parameters = new LinkedList<>();
    }

    /**
     * Each int becomes its decimal string, so FCFrame(FRAME_TYPE_WRITE_PAN_POWER, 1, 0) holds one
     * record PAN_POWER with parameters "1" and "0".
     */
    public FCFrame(String action, int param) {

        List<String> params = new LinkedList<String>();
        params.add(String.valueOf(param));
        keys = new LinkedList<>();
        keys.add(action);
        parameters = new LinkedList<>();
        parameters.add(params);
    }

    public FCFrame(String action, int param0, int param1) {

        List<String> params = new LinkedList<String>();
        params.add(String.valueOf(param0));
        params.add(String.valueOf(param1));
        keys = new LinkedList<>();
        keys.add(action);
        parameters = new LinkedList<>();
        parameters.add(params);
    }

    public FCFrame(String action, int param0, int param1, int param2) {

        List<String> params = new LinkedList<String>();
        params.add(String.valueOf(param0));
        params.add(String.valueOf(param1));
        params.add(String.valueOf(param2));
        keys = new LinkedList<>();
        keys.add(action);
        parameters = new LinkedList<>();
        parameters.add(params);
    }

    /**
     * Returns -1 only when serializeFrame throws. Example: PAN_POWER with parameters 1 and 0 gives
     * 9 key bytes, two separators, two digits and the record separator, which is 14 bytes.
     */
    public int getLength() {
        int len = -1;
        try {
            len = serializeFrame().length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return len;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public List<String> getKeys() {
        return keys;
    }

    public List<List<String>> getParameters() {
        return parameters;
    }

    /**
     * Each key is paired with the parameter list at the index of its first occurrence, so a
     * repeated key appears once with its first record's parameters.
     */
    public HashMap<String, List<String>> getData() {
        HashMap<String, List<String>> data = new HashMap<>();
        for (String key : keys) {
            data.put(key, parameters.get(keys.indexOf(key)));
        }

        return data;
    }

    private byte[] cleanData(byte[] incomingData) {
        byte[] data_bytes = Arrays.copyOf(incomingData, incomingData.length);
        byte[] resultData;
        ArrayList<Byte> junk_bytes = new ArrayList<>();
        junk_bytes.add(FC_FRAME_STX);
        junk_bytes.add(FC_FRAME_ETX);
        resultData = Utils.removeBytes(data_bytes, junk_bytes);
        return resultData;
    }

    /**
     * Works on a copy of rawData. Example: characters A,31,1,31,2,10,B,10 become "A,1,2:B:", which
     * splits into records "A,1,2" and "B" because split drops the trailing empty piece. That gives
     * keys [A, B] and parameters [[1, 2], []].
     */
    private void parseFrame() {
        byte[] data_bytes = Arrays.copyOf(rawData, rawData.length);
        byte[] resultData;
        resultData = Utils.replaceByte(Utils.replaceByte(data_bytes, FC_FRAME_RCD_DLM, (byte) ':'), FC_FRAME_DLM, (byte) ',');

        String raw_frame_str= new String(resultData, StandardCharsets.UTF_8);
        String[] key_list = raw_frame_str.split(":");

        keys = new ArrayList<>();
        parameters = new ArrayList<>();

        for (int i=0; i < key_list.length; i++) {
            List<String> commandList = Arrays.asList(key_list[i].split(","));
            // A record whose key is empty, such as the one between two adjacent record separators,
            // is skipped together with any fields it has.
            if (commandList.get(0).length() > 0) {
                keys.add(commandList.get(0));
                // Every key gets its parameter list, empty when the record has no fields, so the
                // parameters index always lines up with the keys index.
                parameters.add(commandList.subList(1, commandList.size()));
            }
        }

    }

    /**
     * Each record is the key's UTF-8 bytes, then a field separator before each parameter, then a
     * record separator. A key with no parameter list at its index gives only the key and the
     * separator. An IOException is printed and skips the rest of that record only.
     */
    public byte[] serializeFrame() throws UnsupportedEncodingException {

        byte[] buff = new byte[0];

        for (int i=0; i< keys.size(); i++) {
            try {
                buff = Utils.appendByteArray(buff, keys.get(i).getBytes("UTF-8"));
                if (i < parameters.size()) {
                    for (int j = 0; j < parameters.get(i).size(); j++) {
                        buff = Utils.appendByte(buff, FC_FRAME_DLM);
                        buff = Utils.appendByteArray(buff, parameters.get(i).get(j).getBytes("UTF-8"));
                    }
                }
                buff = Utils.appendByte(buff, FC_FRAME_RCD_DLM);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return buff;
    }

    /**
     * Readable form for logs, one record per line, with " : " after the key and " , " after each
     * parameter.
     */
    @Override
    public String toString() {
        String frameString = "";
        for (int i=0; i< keys.size(); i++) {
            frameString += keys.get(i);
            if (i < parameters.size()) {
                frameString += " : ";
                for (int j = 0; j < parameters.get(i).size(); j++) {
                    frameString += parameters.get(i).get(j);
                    frameString += " , ";
                }
            }
            frameString += "\n";
        }
        return frameString;
    }

    /**
     * Lists every FRAME_TYPE constant except FRAME_TYPE_NOTIFY_ALERT: fourteen entries in
     * declaration order, in a new list on each call.
     */
    public static List<String> getCommandsList () {
        List<String> commandsList = new LinkedList<>();
        commandsList.add(FRAME_TYPE_READ_FULL_STATUS);
        commandsList.add(FRAME_TYPE_READ_STATIC_INFORMATION);
        commandsList.add(FRAME_TYPE_WRITE_BIT_RUN);
        commandsList.add(FRAME_TYPE_WRITE_PAN_POWER);
        commandsList.add(FRAME_TYPE_WRITE_ALERT_CLEAR);
        commandsList.add(FRAME_TYPE_WRITE_ALERT_REPEAT);
        commandsList.add(FRAME_TYPE_WRITE_BATT_ALERT_LEVEL);
        commandsList.add(FRAME_TYPE_WRITE_RESET);
        commandsList.add(FRAME_TYPE_WRITE_SRC_PRIMARY);
        commandsList.add(FRAME_TYPE_WRITE_SET_DEFAULT_SRC);
        commandsList.add(FRAME_TYPE_WRITE_EUD_POWER_VBATT);
        commandsList.add(FRAME_TYPE_WRITE_EUD_POWER_VBUS);
        commandsList.add(FRAME_TYPE_WRITE_PAN_CONFIG_DATA_VBUS);
        commandsList.add(FRAME_TYPE_WRITE_PAN_CONFIG_VBATT);

        return commandsList;
    }
}
