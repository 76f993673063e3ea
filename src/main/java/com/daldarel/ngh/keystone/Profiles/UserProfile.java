/*
 * Captures a snapshot of the app's user preferences and the connected hub's battery, device and
 * panel settings, and converts it to and from a JSON string. The public constructor reads live
 * values through service.mHub's getters and skips any component whose getter returns null. The
 * String constructor rebuilds the same fields from text produced by toJSON. Both directions rely
 * on identical key names, so a new field has to be added to toJSON and to the String constructor
 * together. The getters expose the stored fields unchanged.
 */
package com.daldarel.ngh.keystone.Profiles;

import android.util.Log;

import com.daldarel.ngh.keystone.Com.NGHApiService;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    private static final String TAG = "UserProfile";
    private static final boolean DEBUG = true;
    /**
     * Only the name fields are optional in the JSON form; every other field is required when
     * parsing.
     */
    String profileName;
    boolean tempCelsius;
    boolean logEnabled;
    boolean autoConnectEnabled;
    int rotationMode;
    String battName;
    int battThreshold;
    String radioBattName;
    /**
     * The field and its JSON key keep this exact capitalization, and the two must stay identical
     * for a round trip to work.
     */
    int RadiobattThreshold;
    String eudName;
    boolean eudBattEnabled;
    boolean battvBattPrimary;
    boolean radioBattvBattPrimary;
    boolean radioBattv5vPrimary;
    String pan1Name;
    boolean pan1BattEnabled;
    boolean pan15vEnabled;
    String pan2Name;
    boolean pan2BattEnabled;
    boolean pan25vEnabled;
    String pan3Name;
    boolean pan3BattEnabled;
    boolean pan35vEnabled;

    String theme;

    /**
     * Requires a non-null service with a non-null mHub; the user settings come from the arguments
     * and the component settings come from the hub at the moment of the call.
     */
    public UserProfile(String profileName, NGHApiService service, boolean tempCelsius, boolean logEnabled,
                       boolean autoConnectEnabled, int rotationMode, String theme){
        this.profileName = profileName;
        this.tempCelsius = tempCelsius;
        this.logEnabled = logEnabled;
        this.autoConnectEnabled = autoConnectEnabled;
        this.rotationMode = rotationMode;
        // When a component is absent, its fields keep Java defaults: null name, false flags and a
        // threshold of 0. For example, with no radio battery, radioBattName stays null and
        // RadiobattThreshold stays 0, and toJSON writes those defaults.
        if(service.mHub.getBatt() != null) {
            this.battName = service.mHub.getBatt().getName();
            this.battThreshold = service.mHub.getBatt().getAlertLevel();
            this.battvBattPrimary = service.mHub.getBatt().isvBattPrimary();
        }
        if(service.mHub.getRadioBatt() != null){
            this.radioBattvBattPrimary = service.mHub.getRadioBatt().isvBattPrimary();
            this.radioBattv5vPrimary = service.mHub.getRadioBatt().isV5vPrimary();
            this.radioBattName = service.mHub.getRadioBatt().getName();
            this.RadiobattThreshold = service.mHub.getRadioBatt().getAlertLevel();
        }
        if(service.mHub.getEud() != null){
            this.eudName = service.mHub.getEud().getName();
            this.eudBattEnabled = service.mHub.getEud().isvBattEnabled();
        }
        if(service.mHub.getP1() != null){
            this.pan1Name = service.mHub.getP1().getName();
            this.pan1BattEnabled = service.mHub.getP1().isvBattEnabled();
            this.pan15vEnabled = service.mHub.getP1().isV5vEnabled();
        }
        if(service.mHub.getP2() != null){
            this.pan2Name = service.mHub.getP2().getName();
            this.pan2BattEnabled = service.mHub.getP2().isvBattEnabled();
            this.pan25vEnabled = service.mHub.getP2().isV5vEnabled();
        }
        if(service.mHub.getP3() != null){
            this.pan3Name = service.mHub.getP3().getName();
            this.pan3BattEnabled = service.mHub.getP3().isvBattEnabled();
            this.pan35vEnabled = service.mHub.getP3().isV5vEnabled();
        }
        this. theme = theme;
    }

    /**
     * A null argument skips parsing entirely and leaves every field at its default, so callers get
     * an empty profile instead of an exception.
     */
    UserProfile(String JSON) throws Exception {
        if(JSON != null) {
            try {
                JSONObject jsonObject = new JSONObject(JSON);
                profileName = jsonObject.getString("profileName");
                tempCelsius = jsonObject.getBoolean("tempCelsius");
                logEnabled = jsonObject.getBoolean("logEnabled");
                autoConnectEnabled = jsonObject.getBoolean("autoConnectEnabled");
                rotationMode = jsonObject.getInt("rotationMode");
                // The name keys are guarded with has() because org.json's put drops a key whose
                // value is null, so toJSON omits a missing component's name; getString would throw
                // on an absent key.
                if(jsonObject.has("battName")) battName = jsonObject.getString("battName");
                // Thresholds and flags use getInt and getBoolean without a has() check, so text
                // missing any of these keys fails with a JSONException.
                battThreshold = jsonObject.getInt("battThreshold");
                if(jsonObject.has("radioBattName")) radioBattName = jsonObject.getString("radioBattName");
                RadiobattThreshold = jsonObject.getInt("RadiobattThreshold");
                if(jsonObject.has("eudName")) eudName = jsonObject.getString("eudName");
                eudBattEnabled = jsonObject.getBoolean("eudBattEnabled");
                battvBattPrimary = jsonObject.getBoolean("battvBattPrimary");
                radioBattvBattPrimary = jsonObject.getBoolean("radioBattvBattPrimary");
                radioBattv5vPrimary = jsonObject.getBoolean("radioBattv5vPrimary");
                if(jsonObject.has("pan1Name"))
                    pan1Name = jsonObject.getString("pan1Name");
                pan1BattEnabled = jsonObject.getBoolean("pan1BattEnabled");
                pan15vEnabled = jsonObject.getBoolean("pan15vEnabled");
                if(jsonObject.has("pan2Name"))
                    pan2Name = jsonObject.getString("pan2Name");
                pan2BattEnabled = jsonObject.getBoolean("pan2BattEnabled");
                pan25vEnabled = jsonObject.getBoolean("pan25vEnabled");
                if(jsonObject.has("pan3Name"))
                    pan3Name = jsonObject.getString("pan3Name");
                pan3BattEnabled = jsonObject.getBoolean("pan3BattEnabled");
                pan35vEnabled = jsonObject.getBoolean("pan35vEnabled");

                // Theme is read as required, so text whose theme key is absent makes this
                // constructor throw.
                theme = jsonObject.getString("theme");
            } catch (JSONException e) {
                // The underlying JSONException is only logged; callers receive a plain Exception
                // with a fixed message and no cause attached.
                Log.e(TAG, "Error parsing profile JSON : " + e);
                throw new Exception("Error parsing profile JSON");
            }
        }
    }

    /**
     * Writes one key per field, using the names the String constructor reads. Primitive fields are
     * always written, while null strings drop out of the object, as noted for the name keys.
     */
    public String toJSON() throws Exception{
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("profileName", profileName);
            jsonObject.put("tempCelsius", tempCelsius);
            jsonObject.put("logEnabled", logEnabled);
            jsonObject.put("autoConnectEnabled", autoConnectEnabled);
            jsonObject.put("rotationMode", rotationMode);
            jsonObject.put("battvBattPrimary", battvBattPrimary);
            jsonObject.put("radioBattvBattPrimary", radioBattvBattPrimary);
            jsonObject.put("radioBattv5vPrimary", radioBattv5vPrimary);
            jsonObject.put("battName", battName);
            jsonObject.put("battThreshold", battThreshold);
            jsonObject.put("radioBattName", radioBattName);
            jsonObject.put("RadiobattThreshold", RadiobattThreshold);
            jsonObject.put("eudName", eudName);
            jsonObject.put("eudBattEnabled", eudBattEnabled);
            jsonObject.put("pan1Name", pan1Name);
            jsonObject.put("pan1BattEnabled", pan1BattEnabled);
            jsonObject.put("pan15vEnabled", pan15vEnabled);
            jsonObject.put("pan2Name", pan2Name);
            jsonObject.put("pan2BattEnabled", pan2BattEnabled);
            jsonObject.put("pan25vEnabled", pan25vEnabled);
            jsonObject.put("pan3Name", pan3Name);
            jsonObject.put("pan3BattEnabled", pan3BattEnabled);
            jsonObject.put("pan35vEnabled", pan35vEnabled);
            jsonObject.put("theme", theme);
        }catch (JSONException e){
            Log.e(TAG, "Error serializing profile : " + e);
            throw new Exception("Error serializing profile");
        }
        // Produces compact JSON text that can be passed back to the String constructor to rebuild
        // an equivalent profile.
        return jsonObject.toString();
    }

    public String getProfileName (){
        return profileName;
    }

    /**
     * Returns null when no main battery was present at capture time or when the name key was
     * absent in the parsed text.
     */
    public String getBattName() {
        return battName;
    }

    /**
     * Returns null under the same conditions as the main battery name.
     */
    public String getRadioBattName() {
        return radioBattName;
    }

    public String getEudName() {
        return eudName;
    }

    public String getPan1Name() {
        return pan1Name;
    }

    public String getPan2Name() {
        return pan2Name;
    }

    public String getPan3Name() {
        return pan3Name;
    }

    public boolean isTempCelsius() {
        return tempCelsius;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isAutoConnectEnabled() {
        return autoConnectEnabled;
    }

    public int getRotationMode() {
        return rotationMode;
    }

    public boolean isBattvBattPrimary() {
        return battvBattPrimary;
    }

    public boolean isRadioBattvBattPrimary() {
        return radioBattvBattPrimary;
    }

    public boolean isRadioBattv5vPrimary() {
        return radioBattv5vPrimary;
    }

    /**
     * Returns 0 when the profile was captured without a main battery.
     */
    public int getBattThreshold() {
        return battThreshold;
    }

    /**
     * Returns 0 when the profile was captured without a radio battery.
     */
    public int getRadiobattThreshold() {
        return RadiobattThreshold;
    }

    /**
     * Returns false when panel 1 was absent at capture time, so false here can mean either
     * disabled or missing.
     */
    public boolean isPan1BattEnabled() {
        return pan1BattEnabled;
    }

    public boolean isPan15vEnabled() {
        return pan15vEnabled;
    }

    public boolean isPan2BattEnabled() {
        return pan2BattEnabled;
    }

    public boolean isPan25vEnabled() {
        return pan25vEnabled;
    }

    public boolean isPan3BattEnabled() {
        return pan3BattEnabled;
    }

    public boolean isPan35vEnabled() {
        return pan35vEnabled;
    }

    /**
     * Returns false when no EUD was present at capture time, so it cannot be told apart from a
     * disabled EUD battery.
     */
    public boolean isEudBattEnabled() {
        return eudBattEnabled;
    }

    /**
     * Returns whatever the public constructor received, possibly null, or the parsed theme string.
     */
    public String getTheme() {
        return theme;
    }
}
