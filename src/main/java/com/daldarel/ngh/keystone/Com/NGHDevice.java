/*
 * Keeps the last known state of a hub and the units attached to it: three PAN ports, an EUD port,
 * a battery source and a radio/battery source, all parsed from maps of string lists keyed by
 * section name. setStaticInformation fills the identity and version fields. setStatus creates each
 * sub-device the first time its key appears and updates that same object on later calls. The
 * set...Config and setBattAlertLevel methods each change one flag or level on a sub-device that
 * already exists. serialize turns whatever is present into a JSON object string, and
 * getStaticInformation builds readable text with one item per line.
 */
package com.daldarel.ngh.keystone.Com;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import com.daldarel.ngh.keystone.Logs.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NGHDevice {

    /**
     * Each PAN port stays null until setStatus sees the matching P1, P2 or P3 key; serialize and
     * the port-config setters skip a null port.
     */
    public PANDevice p1;
    public PANDevice p2;
    public PANDevice p3;
    /**
     * Stays null until setStatus sees an EUD key; the EUD config setters expect it to have been
     * created by then.
     */
    public EUDDevice eud;
    public BATTDevice batt;
    public RadioBATTDevice radioBatt;

    String softwareVersion;
    String firmwareVersion;
    /**
     * Stored as seconds since the epoch, since getDate multiplies by 1000 before formatting.
     */
    long softwareRevisionDate;
    long firmwareRevisionDate;
    int srcCount;
    int panCount;
    String serialNumber;
    String deviceBuildId;
    int fcApi;
    /**
     * Hub-level values come from the HUB status entry at positions 0, 1 and 2; the display text
     * labels them in °C and seconds.
     */
    int hubTemperature;
    int systemUptime;
    int errorCode;

    /**
     * Battery kind reported by a source; the numeric value matches the code sent at the type
     * position of a BATT or RADIO_BATT status list.
     */
    public enum VBattType{
        NONE(0), DC(1), SMART(2);
        public int value;

        VBattType(int i) {
            this.value=i;
        }

        /**
         * Any code other than 1 or 2 maps to NONE, so 0, 7 or -1 all give NONE and never throw.
         */
        public static VBattType getObject(int choice) {
            switch(choice){
                case 1:
                    return DC;
                case 2:
                    return SMART;
            }
            return NONE;
        }
    }

    /**
     * One PAN port's power and data state, filled from an ordered list of eight strings: BATT
     * enabled, 5V enabled, BATT voltage, BATT current, 5V voltage, 5V current, data connected,
     * error code.
     */
    public class PANDevice {
        String name;
        int index;
        boolean vBattEnabled;
        boolean v5vEnabled;
        float vBattVoltage;
        float vBattCurrent;
        float v5vVoltage;
        float v5vCurrent;
        boolean dataConnected;
        int errorCode;

        /**
         * Flags are true only for the exact string "1"; any other text, including "true", gives
         * false.
         */
        public PANDevice(List<String> params, int index, String name){
            try{
                // A null name falls back to "PAN" plus the index, so index 3 gives "PAN3".
                if(name != null){
                    this.name = name;
                }else{
                    this.name = "PAN" + index;
                }
                // Extra items past the eighth are ignored; a shorter list is only logged, and the
                // fields keep their defaults, including index at 0 even though the name already
                // used the passed index.
                if(params.size() >= 8){
                    this.index = index;
                    vBattEnabled = params.get(0).equals("1");
                    v5vEnabled = params.get(1).equals("1");
                    // Parsing runs in list order, so a bad number at position 2 throws here and
                    // leaves the two flags set while the rest keep their defaults; the catch below
                    // only prints the trace.
                    vBattVoltage = Float.parseFloat(params.get(2));
                    vBattCurrent = Float.parseFloat(params.get(3));
                    v5vVoltage = Float.parseFloat(params.get(4));
                    v5vCurrent = Float.parseFloat(params.get(5));
                    dataConnected = params.get(6).equals("1");
                    errorCode = Integer.parseInt(params.get(7));
                }
                else
                    Logger.getInstance().logError("PANDevice.PANDevice()", "Bad parameters length");
            }
            catch (Exception exception){
                exception.printStackTrace();
            }
        }

        public void updatePANDevice(List<String> params, int index){
            try{
                // Index is set before the length check, unlike the constructor, so a short list
                // still updates the index while every measurement keeps its old value.
                this.index = index;
                if(params.size() >= 8){
                    vBattEnabled = params.get(0).equals("1");
                    v5vEnabled = params.get(1).equals("1");
                    // A parse error part-way through leaves a mix of new and old values, because
                    // the fields before the bad item are already overwritten.
                    vBattVoltage = Float.parseFloat(params.get(2));
                    vBattCurrent = Float.parseFloat(params.get(3));
                    v5vVoltage = Float.parseFloat(params.get(4));
                    v5vCurrent = Float.parseFloat(params.get(5));
                    dataConnected = params.get(6).equals("1");
                    errorCode = Integer.parseInt(params.get(7));
                }
                else
                    Logger.getInstance().logError("PANDevice.updatePANDevice()", "Bad parameters length");
            }
            catch (Exception exception){
                exception.printStackTrace();
            }
        }

        /**
         * Builds the JSON object text by concatenation; values are written unquoted because they
         * are all numbers or booleans, and the name is not included.
         */
        public String serialize(){
            String json = "{\"INDEX\" : " + index;
            json += ",\"BATT ENABLED\" : " + vBattEnabled;
            json += ",\"5V ENABLED\" : " + v5vEnabled;
            json += ",\"BATT VOLTAGE\" : " + vBattVoltage;
            json += ",\"BATT CURRENT\" : " + vBattCurrent;
            json += ",\"5V VOLTAGE\" : " + v5vVoltage;
            json += ",\"5V CURRENT\" : " + v5vCurrent;
            json += ",\"DATA CONNECTED\" : " + dataConnected;
            json += ",\"ERROR CODE\" : " + errorCode;
            json += "}";
            return json;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public boolean isvBattEnabled() {
            return vBattEnabled;
        }

        public boolean isV5vEnabled() {
            return v5vEnabled;
        }

        public float getvBattVoltage() {
            return vBattVoltage;
        }

        public float getvBattCurrent() {
            return vBattCurrent;
        }

        public float getV5vVoltage() {
            return v5vVoltage;
        }

        public float getV5vCurrent() {
            return v5vCurrent;
        }

        public boolean isDataConnected() {
            return dataConnected;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
    /**
     * The EUD port's state, read by position: BATT enabled, 5V enabled, BATT voltage, BATT
     * current, 5V voltage, 5V current, error code; unlike a PAN port it has no data-connected
     * flag.
     */
    public class EUDDevice {
        String name = "EUD";
        boolean vBattEnabled;
        boolean v5vEnabled;
        float vBattVoltage;
        float vBattCurrent;
        float v5vVoltage;
        float v5vCurrent;
        int errorCode;

        /**
         * Each field is read only if the list reaches its position, so a three-item list sets the
         * two flags and the BATT voltage and leaves the rest at their defaults.
         */
        public EUDDevice(List<String> params){
            try{
                if(params.size() > 0)
                    vBattEnabled = params.get(0).equals("1");
                if(params.size() > 1)
                    v5vEnabled = params.get(1).equals("1");
                if(params.size() > 2)
                    vBattVoltage = Float.parseFloat(params.get(2));
                if(params.size() > 3)
                    vBattCurrent = Float.parseFloat(params.get(3));
                if(params.size() > 4)
                    v5vVoltage = Float.parseFloat(params.get(4));
                if(params.size() > 5)
                    v5vCurrent = Float.parseFloat(params.get(5));
                if(params.size() > 6)
                    errorCode = Integer.parseInt(params.get(6));
            }
            catch (Exception exception){
                exception.printStackTrace();
            }
        }

        /**
         * On update a short list leaves the fields it doesn't reach at their previous values, so
         * an empty list changes nothing.
         */
        public void updateEudDevice(List<String> params){
            try{
                if(params.size() > 0)
                    vBattEnabled = params.get(0).equals("1");
                if(params.size() > 1)
                    v5vEnabled = params.get(1).equals("1");
                if(params.size() > 2)
                    vBattVoltage = Float.parseFloat(params.get(2));
                if(params.size() > 3)
                    vBattCurrent = Float.parseFloat(params.get(3));
                if(params.size() > 4)
                    v5vVoltage = Float.parseFloat(params.get(4));
                if(params.size() > 5)
                    v5vCurrent = Float.parseFloat(params.get(5));
                if(params.size() > 6)
                    errorCode = Integer.parseInt(params.get(6));
            }
            catch (Exception exception){
                exception.printStackTrace();
            }
        }

        /**
         * Same layout as the PAN serialization minus INDEX and DATA CONNECTED; the name is not
         * written.
         */
        public String serialize(){
            String json = "{\"BATT ENABLED\" : " + vBattEnabled;
            json += ",\"5V ENABLED\" : " + v5vEnabled;
            json += ",\"BATT VOLTAGE\" : " + vBattVoltage;
            json += ",\"BATT CURRENT\" : " + vBattCurrent;
            json += ",\"5V VOLTAGE\" : " + v5vVoltage;
            json += ",\"5V CURRENT\" : " + v5vCurrent;
            json += ",\"ERROR CODE\" : " + errorCode;
            json += "}";
            return json;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isvBattEnabled() {
            return vBattEnabled;
        }

        public boolean isV5vEnabled() {
            return v5vEnabled;
        }

        public float getvBattVoltage() {
            return vBattVoltage;
        }

        public float getvBattCurrent() {
            return vBattCurrent;
        }

        public float getV5vVoltage() {
            return v5vVoltage;
        }

        public float getV5vCurrent() {
            return v5vCurrent;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * A battery source read from twelve ordered strings: valid, primary, type code, BATT voltage,
     * BATT current, 5V voltage, remaining minutes, state of charge, alert-is-SOC, alert level,
     * data connected, error code.
     */
    public class BATTDevice {
        String name = "BATT";
        boolean vBattValid;
        boolean vBattPrimary;
        VBattType vBattType;
        float vBattVoltage;
        float vBattCurrent;
        float v5vVoltage;
        /**
         * Positions 6 and 7 may arrive as empty strings; the field is then left unchanged rather
         * than parsed.
         */
        int remainingMinutesSmartOnly;
        int socSmartOnly;
        boolean alertTypeisSoc;
        int alertLevel;
        boolean dataConnected;
        int errorCode;

        public BATTDevice(List<String> params){
            try{
                // Lists shorter than twelve items are logged and leave every field at its default;
                // vBattType then stays null.
                if(params.size() >= 12){
                    vBattValid = params.get(0).equals("1");
                    vBattPrimary = params.get(1).equals("1");
                    // The type code goes through VBattType.getObject, so an unknown code becomes
                    // NONE, but non-numeric text throws and stops parsing here.
                    vBattType = VBattType.getObject(Integer.parseInt(params.get(2)));
                    vBattVoltage = Float.parseFloat(params.get(3));
                    vBattCurrent = Float.parseFloat(params.get(4));
                    v5vVoltage = Float.parseFloat(params.get(5));
                    // An empty string skips the parse and keeps the previous value, which is 0 on
                    // construction, so an empty item never throws here.
                    if(params.get(6).length() > 0)
                        remainingMinutesSmartOnly = Integer.parseInt(params.get(6));
                    if(params.get(7).length() > 0)
                        socSmartOnly = Integer.parseInt(params.get(7));
                    alertTypeisSoc = params.get(8).equals("1");
                    alertLevel = Integer.parseInt(params.get(9));
                    dataConnected = params.get(10).equals("1");
                    errorCode = Integer.parseInt(params.get(11));
                }
                else{
                    Logger.getInstance().logError("BATTDevice.BATTDevice()", "Bad parameters length");
                }
            }
            catch (Exception exception){
                exception.printStackTrace();
            }
        }

        public void updateBattDevice(List<String> params){
            try{
                if(params.size() >= 12){
                    vBattValid = params.get(0).equals("1");
                    vBattPrimary = params.get(1).equals("1");
                    // Same twelve-position layout as the constructor; the fields are overwritten
                    // in order, so a failure midway leaves the earlier ones updated.
                    vBattType = VBattType.getObject(Integer.parseInt(params.get(2)));
                    vBattVoltage = Float.parseFloat(params.get(3));
                    vBattCurrent = Float.parseFloat(params.get(4));
                    v5vVoltage = Float.parseFloat(params.get(5));
                    if(params.get(6).length() > 0)
                        remainingMinutesSmartOnly = Integer.parseInt(params.get(6));
                    if(params.get(7).length() > 0)
                        socSmartOnly = Integer.parseInt(params.get(7));
                    alertTypeisSoc = params.get(8).equals("1");
                    // The new level is compared with the stored one before it is written, so the
                    // debug line appears only when the reported level actually changes, e.g. from
                    // 20 to 25.
                    int tmpAlertLevel = Integer.parseInt(params.get(9));
                    if(tmpAlertLevel != alertLevel)
                        Logger.getInstance().logDebug("", "NGHDevice.updateBattDevice(): alert level changed =>" + tmpAlertLevel);
                    alertLevel = tmpAlertLevel;
                    dataConnected = params.get(10).equals("1");
                    errorCode = Integer.parseInt(params.get(11));
                }
                else{
                    Logger.getInstance().logError("BATTDevice.updateBattDevice()", "Bad parameters length");
                }
            }
            catch (Exception exception){
                exception.printStackTrace();
            }
        }

        /**
         * BATT TYPE is written in quotes using the enum name, such as "SMART"; a type that was
         * never parsed concatenates as "null" inside the quotes.
         */
        public String serialize(){
            String json = "{\"BATT VALID\" : " + vBattValid;
            json += ",\"BATT PRIMARY\" : " + vBattPrimary;
            json += ",\"BATT TYPE\" : \"" + vBattType + "\"";
            json += ",\"BATT VOLTAGE\" : " + vBattVoltage;
            json += ",\"BATT CURRENT\" : " + vBattCurrent;
            json += ",\"5V VOLTAGE\" : " + v5vVoltage;
            json += ",\"REMAINING TIME\" : " + remainingMinutesSmartOnly;
            json += ",\"SOC\" : " + socSmartOnly;
            json += ",\"ALERT IS SOC\" : " + alertTypeisSoc;
            json += ",\"ALERT LEVEL\" : " + alertLevel;
            json += ",\"DATA CONNECTED\" : " + dataConnected;
            json += ",\"ERROR CODE\" : " + errorCode;
            json += "}";
            return json;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isvBattValid() {
            return vBattValid;
        }

        public boolean isvBattPrimary() {
            return vBattPrimary;
        }

        public VBattType getvBattType() {
            return vBattType;
        }

        public float getvBattVoltage() {
            return vBattVoltage;
        }

        public float getvBattCurrent() {
            return vBattCurrent;
        }

        public float getV5vVoltage() {
            return v5vVoltage;
        }

        public int getRemainingMinutesSmartOnly() {
            return remainingMinutesSmartOnly;
        }

        public int getSocSmartOnly() {
            return socSmartOnly;
        }

        public boolean isAlertTypeisSoc() {
            return alertTypeisSoc;
        }

        public int getAlertLevel() {
            return alertLevel;
        }

        public boolean isDataConnected() {
            return dataConnected;
        }

        public int getErrorCode() {
            return errorCode;
        }

        // Error code 4 on its own is the low battery warning
        public boolean checkErrorCodeIsNotOnlyLowBatteryWarning(){
            if(errorCode == 0)
                return false;
            if(errorCode - 4 == 0)
                return false;
            return true;
        }

        /**
         * Tests only the 4 bit, so 4, 5 and 6 give true, while 3 and 8 give false; it can be true
         * while the method above is also true.
         */
        public boolean checkLowBatteryWarning(){
            return (errorCode & 4) != 0;
        }
    }
    /**
     * A combined radio and battery source read from fifteen ordered strings: BATT valid, 5V valid,
     * BATT primary, 5V primary, type code, BATT voltage, BATT current, 5V voltage, 5V current,
     * remaining minutes, state of charge, alert-is-SOC, alert level, data connected, error code.
     */
    public class RadioBATTDevice {
        String name = "RADIO/BATT";
        boolean vBattValid;
        boolean v5vValid;
        boolean vBattPrimary;
        boolean v5vPrimary;
        VBattType vBattType;
        float vBattVoltage;
        float vBattCurrent;
        float v5vVoltage;
        float v5vCurrent;
        int remainingMinutesSmartOnly;
        int socSmartOnly;
        boolean alertTypeisSoc;
        int alertLevel;
        boolean dataConnected;
        int errorCode;

        public RadioBATTDevice(List<String> params){
            try{
                // Lists shorter than fifteen items are logged only, leaving all fields at their
                // defaults.
                if(params.size() >= 15){
                    vBattValid = params.get(0).equals("1");
                    v5vValid = params.get(1).equals("1");
                    vBattPrimary = params.get(2).equals("1");
                    v5vPrimary = params.get(3).equals("1");
                    vBattType = VBattType.getObject(Integer.parseInt(params.get(4)));
                    vBattVoltage = Float.parseFloat(params.get(5));
                    vBattCurrent = Float.parseFloat(params.get(6));
                    v5vVoltage = Float.parseFloat(params.get(7));
                    v5vCurrent = Float.parseFloat(params.get(8));
                    // Positions 9 and 10 may be empty strings, in which case the field keeps its
                    // current value.
                    if(params.get(9).length() > 0)
                        remainingMinutesSmartOnly = Integer.parseInt(params.get(9));
                    if(params.get(10).length() > 0)
                        socSmartOnly = Integer.parseInt(params.get(10));
                    alertTypeisSoc = params.get(11).equals("1");
                    // At construction the stored level is still 0, so any nonzero level read here
                    // produces the debug line.
                    int tmpAlertLevel = Integer.parseInt(params.get(12));
                    if(tmpAlertLevel != alertLevel)
                        Logger.getInstance().logDebug("", "NGHDevice.RadioBATTDevice(): alert level changed =>" + tmpAlertLevel);
                    alertLevel = tmpAlertLevel;
                    dataConnected = params.get(13).equals("1");
                    errorCode = Integer.parseInt(params.get(14));
                }
                else{
                    Logger.getInstance().logError("RadioBATTDevice.RadioBATTDevice()", "Bad parameters length");
                }
            }
            catch (Exception exception){
                exception.printStackTrace();
            }
        }

        public void updateRadioBattDevice(List<String> params){
            try{
                // Uses the same fifteen positions as the constructor; here the new alert level is
                // written directly with no change logging.
                if(params.size() >= 15){
                    vBattValid = params.get(0).equals("1");
                    v5vValid = params.get(1).equals("1");
                    vBattPrimary = params.get(2).equals("1");
                    v5vPrimary = params.get(3).equals("1");
                    vBattType = VBattType.getObject(Integer.parseInt(params.get(4)));
                    vBattVoltage = Float.parseFloat(params.get(5));
                    vBattCurrent = Float.parseFloat(params.get(6));
                    v5vVoltage = Float.parseFloat(params.get(7));
                    v5vCurrent = Float.parseFloat(params.get(8));
                    if(params.get(9).length() > 0)
                        remainingMinutesSmartOnly = Integer.parseInt(params.get(9));
                    if(params.get(10).length() > 0)
                        socSmartOnly = Integer.parseInt(params.get(10));
                    alertTypeisSoc = params.get(11).equals("1");
                    alertLevel = Integer.parseInt(params.get(12));
                    dataConnected = params.get(13).equals("1");
                    errorCode = Integer.parseInt(params.get(14));
                }
                else{
                    Logger.getInstance().logError("RadioBATTDevice.updateRadioBattDevice()", "Bad parameters length");
                }
            }
            catch (Exception exception){
                exception.printStackTrace();
            }
        }

        /**
         * Writes the fifteen fields in list order; the type is quoted by its enum name and the
         * name field is not included.
         */
        public String serialize(){
            String json = "{\"BATT VALID\" : " + vBattValid;
            json += ",\"5V VALID\" : " + v5vValid;
            json += ",\"BATT PRIMARY\" : " + vBattPrimary;
            json += ",\"5V PRIMARY\" : " + v5vPrimary;
            json += ",\"BATT TYPE\" : \"" + vBattType + "\"";
            json += ",\"BATT VOLTAGE\" : " + vBattVoltage;
            json += ",\"BATT CURRENT\" : " + vBattCurrent;
            json += ",\"5V VOLTAGE\" : " + v5vVoltage;
            json += ",\"5V CURRENT\" : " + v5vCurrent;
            json += ",\"REMAINING TIME\" : " + remainingMinutesSmartOnly;
            json += ",\"SOC\" : " + socSmartOnly;
            json += ",\"ALERT IS SOC\" : " + alertTypeisSoc;
            json += ",\"ALERT LEVEL\" : " + alertLevel;
            json += ",\"DATA CONNECTED\" : " + dataConnected;
            json += ",\"ERROR CODE\" : " + errorCode;
            json += "}";
            return json;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isvBattValid() {
            return vBattValid;
        }

        public boolean isV5vValid() {
            return v5vValid;
        }

        public boolean isvBattPrimary() {
            return vBattPrimary;
        }

        public boolean isV5vPrimary() {
            return v5vPrimary;
        }

        public VBattType getvBattType() {
            return vBattType;
        }

        public float getvBattVoltage() {
            return vBattVoltage;
        }

        public float getvBattCurrent() {
            return vBattCurrent;
        }

        public float getV5vVoltage() {
            return v5vVoltage;
        }

        public float getV5vCurrent() {
            return v5vCurrent;
        }

        public int getRemainingMinutesSmartOnly() {
            return remainingMinutesSmartOnly;
        }

        public int getSocSmartOnly() {
            return socSmartOnly;
        }

        public boolean isAlertTypeisSoc() {
            return alertTypeisSoc;
        }

        public int getAlertLevel() {
            return alertLevel;
        }

        public boolean isDataConnected() {
            return dataConnected;
        }

        public int getErrorCode() {
            return errorCode;
        }

        // Error code 4 on its own is the low battery warning
        public boolean checkErrorCodeIsNotOnlyLowBatteryWarning(){
            if(errorCode == 0)
                return false;
            if(errorCode - 4 == 0)
                return false;
            return true;
        }


        /**
         * True whenever the 4 bit is set, whatever other bits are present.
         */
        public boolean checkLowBatteryWarning(){
            return (errorCode & 4) != 0;
        }
    }

    /**
     * All sub-devices start null and all numbers start at 0; setStatus and setStaticInformation
     * fill them in.
     */
    public NGHDevice(){
    }

    /**
     * Builds one JSON object with hub fields first, then a nested object for each sub-device that
     * exists, under the keys EUD, BATT, RAD, PAN1, PAN2 and PAN3, in that order.
     */
    public String serialize(){
        // The timestamp is the current time in whole seconds; integer division drops the
        // milliseconds, so 12345678 ms gives 12345.
        String json = "{\"TIMESTAMP\" : " + (System.currentTimeMillis() / 1000);
        // String fields are wrapped in quotes without escaping, and a field that was never set
        // appears as "null".
        json += ",\"SOFTWARE VERSION\" : \"" + softwareVersion + "\"";
        json += ",\"FIRMWARE VERSION\" : \"" + firmwareVersion + "\"";
        json += ",\"SOFTWARE REVISION DATE\" : " + softwareRevisionDate;
        json += ",\"FIRMWARE REVISION DATE\" : " + firmwareRevisionDate;
        json += ",\"SRC COUNT\" : " + srcCount;
        json += ",\"PAN COUNT\" : " + panCount;
        json += ",\"SERIAL NUMBER\" : \"" + serialNumber + "\"";
        json += ",\"DEVICE BUILD ID\" : \"" + deviceBuildId + "\"";
        json += ",\"FC API\" : " + fcApi;
        json += ",\"HUB TEMPERATURE\" : " + hubTemperature;
        json += ",\"SYSTEM UPTIME\" : " + systemUptime;
        json += ",\"ERROR CODE\" : " + errorCode;
        // Each comma-prefixed nested entry is added only for a non-null sub-device, so the object
        // stays well-formed whichever units have reported.
        if(eud != null)
            json += ",\"EUD\":" + eud.serialize();
        if(batt != null)
            json += ",\"BATT\":" + batt.serialize();
        if(radioBatt != null)
            json += ",\"RAD\":" + radioBatt.serialize();
        if(p1 != null)
            json += ",\"PAN1\":" + p1.serialize();
        if(p2 != null)
            json += ",\"PAN2\":" + p2.serialize();
        if(p3 != null)
            json += ",\"PAN3\":" + p3.serialize();
        json += "}";
        return json;
    }

    /**
     * Only the first item of each list is used, and keys not listed below are ignored.
     */
    public void setStaticInformation(HashMap<String, List<String>> r) {
        for (String key : r.keySet()) {
            // An empty list makes get(0) throw, and no try block surrounds this loop, so the
            // exception leaves the method.
            String value = r.get(key).get(0);
            switch (key) {
                case "SOFTWARE_VERSION":
                    softwareVersion = value;
                    break;
                case "FIRMWARE_VERSION":
                    firmwareVersion = value;
                    break;
                case "SOFTWARE_REVISION_DATE":
                    // A non-numeric value throws NumberFormatException out of the method; keys
                    // already handled keep their new values, and the order of keys is the
                    // HashMap's, which is unspecified.
                    softwareRevisionDate = Long.parseLong(value);
                    break;
                case "FIRMWARE_REVISION_DATE":
                    firmwareRevisionDate = Long.parseLong(value);
                    break;
                case "SRC_COUNT":
                    srcCount = Integer.parseInt(value);
                    break;
                case "PAN_COUNT":
                    panCount = Integer.parseInt(value);
                    break;
                case "SERIAL_NUMBER":
                    serialNumber = value;
                    break;
                case "DEVICE_BUILD_ID":
                    deviceBuildId = value;
                    break;
                case "FC_API":
                    fcApi = Integer.parseInt(value);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the app version line, then the device details only when the service has a hub with
     * an EUD; otherwise the text holds just the app version, or is empty if the package lookup
     * fails.
     */
    public String getStaticInformation(Context context, NGHApiService nghApiService) {
        String toDisplay = "";
        //App Version
        try {
            // The version comes from the package manager for this app's own package; if the lookup
            // throws, the trace is printed and the version line is left out.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            toDisplay += "APP VERSION : " + pInfo.versionName + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The checks run left to right, so a null service or hub stops before getEud is called.
        if(nghApiService != null && nghApiService.mHub != null && nghApiService.mHub.getEud() != null){
            toDisplay += "SOFTWARE VERSION : " + softwareVersion;
            toDisplay += "\nFIRMWARE VERSION : " + firmwareVersion;
            // Revision dates are stored in seconds and shown as day-month-year through getDate.
            toDisplay += "\nSOFTWARE REVISION DATE : " + getDate(softwareRevisionDate);
            toDisplay += "\nFIRMWARE REVISION DATE : " + getDate(firmwareRevisionDate);
            toDisplay += "\nSRC COUNT : " + srcCount;
            toDisplay += "\nPAN COUNT : " + panCount;
            toDisplay += "\nSERIAL NUMBER : " + serialNumber;
            toDisplay += "\nDEVICE BUILD ID : " + deviceBuildId;
            toDisplay += "\nFC API : " + fcApi;
            toDisplay += "\nHUB TEMPERATURE : " + hubTemperature + " °C";
            toDisplay += "\nSYSTEM UPTIME : " + systemUptime + " s";
            toDisplay += "\nERROR CODE : " + errorCode;
        }

        return toDisplay;
    }


    /**
     * Turns a seconds value into a dd-MM-yyyy string by scaling to milliseconds; the calendar uses
     * the default time zone, so the day shown depends on the device's zone.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time * 1000L);
        return DateFormat.format("dd-MM-yyyy", cal).toString();
    }

    /**
     * Sets one PAN port's BATT-enabled flag from a CONFIG value and a PAN_CON_VBATT port number;
     * both start at -1 so a missing key is detected below.
     */
    public void setPanPortConfigVBatt(HashMap<String, List<String>> r) {
        int panId = -1;
        int config = -1;
        for (String key : r.keySet()) {
            // Only the first item of each list is read; an empty list or non-numeric text throws
            // out of the method.
            String value = r.get(key).get(0);
            switch (key) {
                case "CONFIG":
                    config = Integer.parseInt(value);
                    break;
                case "PAN_CON_VBATT":
                    panId = Integer.parseInt(value);
                    break;
                default:
                    break;
            }
        }
        //Check parameters
        if(panId < 0 || config < 0)
            return;
        PANDevice pan;
        // Port numbers 1 to 3 select p1 to p3; any other number, or a port not yet created by
        // setStatus, ends the call with no change. For example, PAN_CON_VBATT of 2 needs an
        // earlier P2 status entry.
        switch (panId){
            case 1: pan = p1; break;
            case 2: pan = p2; break;
            case 3: pan = p3; break;
            default: pan = null; break;
        }
        if(pan == null)
            return;
        //Set new value
        NGHApiService.PanPortConfigControl panPortConfigControl = NGHApiService.PanPortConfigControl.getObject(config);
        switch (panPortConfigControl){
            case DISABLED:
                pan.vBattEnabled = false;
                break;
            case ENABLED:
                pan.vBattEnabled = true;
                break;
            default:  break;
        }
    }

    /**
     * Same steps as setPanPortConfigVBatt, but the port number comes from PAN_CON_DATA_VBUS and
     * the flag changed is the port's 5V-enabled one.
     */
    public void setPanPortConfigVBus(HashMap<String, List<String>> r) {
        int panId = -1;
        int config = -1;
        for (String key : r.keySet()) {
            String value = r.get(key).get(0);
            switch (key) {
                case "CONFIG":
                    config = Integer.parseInt(value);
                    break;
                case "PAN_CON_DATA_VBUS":
                    panId = Integer.parseInt(value);
                    break;
                default:
                    break;
            }
        }
        //Check parameters
        if(panId < 0 || config < 0)
            return;
        PANDevice pan;
        // Only ports 1 to 3 that setStatus has already created can be changed.
        switch (panId){
            case 1: pan = p1; break;
            case 2: pan = p2; break;
            case 3: pan = p3; break;
            default: pan = null; break;
        }
        if(pan == null)
            return;
        //Set new value
        NGHApiService.PanPortConfigControl panPortConfigControl = NGHApiService.PanPortConfigControl.getObject(config);
        // DISABLED clears and ENABLED sets the 5V flag; other control values keep the current
        // flag.
        switch (panPortConfigControl){
            case DISABLED:
                pan.v5vEnabled = false;
                break;
            case ENABLED:
                pan.v5vEnabled = true;
                break;
            default:  break;
        }
    }

    /**
     * Reads the first item of EUD_VBATT and maps it to a power-control value; expects that key in
     * the map and expects eud to have been created by setStatus.
     */
    public void setEudConfigVBatt(HashMap<String, List<String>> r) {
        //Set new value
        NGHApiService.EudPowerControl eudPowerControl = NGHApiService.EudPowerControl.getObject(Integer.parseInt(r.get("EUD_VBATT").get(0)));
        // Only DISABLED and ENABLED change the BATT-enabled flag; other control values leave it
        // untouched.
        switch (eudPowerControl){
            case DISABLED:
                eud.vBattEnabled = false;
                break;
            case ENABLED:
                eud.vBattEnabled = true;
                break;
            default:  break;
        }
    }

    /**
     * Same as setEudConfigVBatt but reads EUD_VBUS and changes the EUD's 5V-enabled flag.
     */
    public void setEudConfigVBus(HashMap<String, List<String>> r) {
        //Set new value
        NGHApiService.EudPowerControl eudPowerControl = NGHApiService.EudPowerControl.getObject(Integer.parseInt(r.get("EUD_VBUS").get(0)));
        switch (eudPowerControl){
            case DISABLED:
                eud.v5vEnabled = false;
                break;
            case ENABLED:
                eud.v5vEnabled = true;
                break;
            default:  break;
        }
    }

    /**
     * Updates the alert level of one battery source from SRC_ALERT, SOC and VOLTAGE entries, each
     * starting at -1 so that absence can be detected.
     */
    public void setBattAlertLevel(HashMap<String, List<String>> r) {
        int src = -1;
        int level = -1;
        int isSoc = -1;
        for (String key : r.keySet()) {
            // Only the first item of each list is read; a non-numeric item throws out of the
            // method.
            String value = r.get(key).get(0);
            switch (key) {
                case "SRC_ALERT":
                    src = Integer.parseInt(value);
                    break;
                case "SOC":
                    isSoc = Integer.parseInt(value);
                    break;
                case "VOLTAGE":
                    // The level comes from the VOLTAGE entry.
                    level = Integer.parseInt(value);
                    break;
                default:
                    break;
            }
        }
        //Check parameters
        if(src < 0 || level < 0 || isSoc < 0)
            return;

        //Set new value
        if(src == 2){
            if(batt != null)
                batt.alertLevel = level;
        }
        else if(radioBatt != null){
            radioBatt.alertLevel = level;
        }
    }

    /**
     * Applies one status map: each known key either updates its existing sub-device in place or
     * creates it on first sight, and unknown keys are ignored.
     */
    public void setStatus(HashMap<String, List<String>> r){
        // Hub temperature and uptime are cleared first, so they read 0 if this map has no HUB
        // entry or a short one; the hub error code is not cleared and keeps its previous value.
        resetStatus();
        for (String key : r.keySet()) {
            List<String> params = r.get(key);
            switch (key) {
                case "EUD":
                    // Reusing the existing object keeps the references handed out by getEud valid
                    // across calls.
                    if(eud != null){
                        eud.updateEudDevice(params);
                    }
                    else{
                        eud = new EUDDevice(params);
                    }
                    break;
                case "HUB":
                    // HUB items are read by position (temperature, uptime, error code) only as far
                    // as the list reaches; there is no try block here, so bad text throws out of
                    // setStatus and skips the remaining keys and the log line.
                    if(params.size() > 0)
                        hubTemperature = Integer.parseInt(params.get(0));
                    if(params.size() > 1)
                        systemUptime = Integer.parseInt(params.get(1));
                    if(params.size() > 2)
                        errorCode = Integer.parseInt(params.get(2));
                    break;
                case "BATT":
                    if(batt != null){
                        batt.updateBattDevice(params);
                    }
                    else{
                        batt = new BATTDevice(params);
                    }
                    break;
                case "RADIO_BATT":
                    if(radioBatt != null){
                        radioBatt.updateRadioBattDevice(params);
                    }
                    else{
                        radioBatt = new RadioBATTDevice(params);
                    }
                    break;
                case "P1":
                    if(p1 != null){
                        // The port index is fixed by the key, so P1 always has index 1 and a
                        // default name of "PAN1".
                        p1.updatePANDevice(params, 1);
                    }
                    else{
                        p1 = new PANDevice(params, 1, null);
                    }
                    break;
                case "P2":
                    if(p2 != null){
                        p2.updatePANDevice(params, 2);
                    }
                    else{
                        p2 = new PANDevice(params, 2, null);
                    }
                    break;
                case "P3":
                    if(p3 != null){
                        p3.updatePANDevice(params, 3);
                    }
                    else{
                        p3 = new PANDevice(params, 3, null);
                    }
                    break;
                default:
                    break;
            }
        }
        // Logs the full serialized state after every key has been applied.
        Logger.getInstance().logDebug("NGHDevice", "NGHDevice.FullStatus(): " + serialize());
    }

    /**
     * Clears only the per-status hub values; static fields and sub-devices are left as they are.
     */
    private void resetStatus(){
        hubTemperature = 0;
        systemUptime = 0;
    }

    public String  getSoftwareVersion(){
        return softwareVersion;
    }

    public String  getFirmwareVersion(){
        return firmwareVersion;
    }

    /**
     * Seconds since the epoch, as parsed from SOFTWARE_REVISION_DATE.
     */
    public long getSoftwareRevisionDate(){
        return softwareRevisionDate;
    }

    public long getFirmwareRevisionDate(){
        return firmwareRevisionDate;
    }

    public int getSrcCount(){
        return srcCount;
    }

    public int getPanCount(){
        return panCount;
    }

    public String getSerialNumber(){
        return serialNumber;
    }

    public String getDeviceBuildId(){
        return deviceBuildId;
    }

    public int getFcApi(){
        return fcApi;
    }

    public int getHubTemperature(){
        return hubTemperature;
    }

    public int getSystemUptime() {
        return systemUptime;
    }

    public int getErrorCode(){
        return errorCode;
    }

    /**
     * Returns null until a status map with an EUD key has been applied; the same holds for each
     * sub-device getter below with its own key.
     */
    public EUDDevice getEud() {
        return eud;
    }

    public BATTDevice getBatt() {
        return batt;
    }

    public RadioBATTDevice getRadioBatt() {
        return radioBatt;
    }

    public PANDevice getP1() {
        return p1;
    }

    public PANDevice getP2() {
        return p2;
    }

    public PANDevice getP3() {
        return p3;
    }
}
