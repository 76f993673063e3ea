/*
 * Keeps named user profiles as one JSON object in the app's default shared preferences, keyed by
 * profile name, with the selected profile's name stored under a second key. Methods that touch the
 * list parse the stored text afresh, falling back to a built-in list that holds only the DEFAULT
 * profile, then edit it and write it back with a synchronous commit, so this object caches no
 * profile state. Profiles are built from a live NGHApiService's hub state plus app settings, and
 * applycurrentProfile goes the other way, pushing the selected profile back to the hub. Most
 * methods catch failures, log them and return false or null.
 */
package com.daldarel.ngh.keystone.Profiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.daldarel.ngh.keystone.Com.NGHApiService;
import com.daldarel.ngh.keystone.Com.NGHApiService.EudPowerControl;
import com.daldarel.ngh.keystone.Com.NGHApiService.PanPortConfigControl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileManager {

    /**
     * Fallback for every read of PROFILES_KEY, so a fresh install behaves as if one DEFAULT
     * profile exists until the first write stores it. org.json accepts the single quotes, and the
     * escaped slash parses to a plain slash in the radio battery name.
     */
    private static final String DEFAULT_PROFILES_LIST = "{'DEFAULT':{'profileName':'Default','tempCelsius':true,'logEnabled':false," +
            "'autoConnectEnabled':false,'rotationMode':0,'battvBattPrimary':false," +
            "'radioBattvBattPrimary':true,'radioBattv5vPrimary':false," +
            "'battName':'BATT','battThreshold':11000,'radioBattName':'RADIO\\/BATT','RadiobattThreshold':11000," +
            "'eudName':'EUD','eudBattEnabled':false,'pan1Name':'PAN1',"+
            "'pan1BattEnabled':false,'pan15vEnabled':true,'pan2Name':'PAN2'," +
            "'pan2BattEnabled':false,'pan25vEnabled':true,'pan3Name':'PAN3'," +
            "'pan3BattEnabled':false,'pan35vEnabled':true,'theme':'DARK'}}";

    /**
     * The same settings as the DEFAULT entry in DEFAULT_PROFILES_LIST, as a lone profile object.
     */
    private static final String DEFAULT_PROFILE ="{'profileName':'Default','tempCelsius':true,'logEnabled':false," +
            "'autoConnectEnabled':false,'rotationMode':0,'battvBattPrimary':false," +
            "'radioBattvBattPrimary':true,'radioBattv5vPrimary':false," +
            "'battName':'BATT','battThreshold':11000,'radioBattName':'RADIO\\/BATT','RadiobattThreshold':11000," +
            "'eudName':'EUD','eudBattEnabled':false,'pan1Name':'PAN1'," +
            "'pan1BattEnabled':false,'pan15vEnabled':true,'pan2Name':'PAN2'," +
            "'pan2BattEnabled':false,'pan25vEnabled':true,'pan3Name':'PAN3'," +
            "'pan3BattEnabled':false,'pan35vEnabled':true,'theme':'DARK'}";

    /**
     * Key of the profile that deleteProfile refuses to remove and that selection falls back to.
     */
    private static final String DEFAULT_PROFILE_NAME ="DEFAULT";
    /**
     * Theme keys offered by getThemes; the default profiles use the first one.
     */
    private static final String[] THEMES_KEY = new String[] {"DARK", "BRIGHT"};

    private static final String PROFILES_KEY = "profiles";
    private static final String SELECTED_PROFILE_KEY = "selected_profile";

    private static final String TAG = "UserProfileManager";

    private static final String PREFERENCES_FILE_NAME = "com.daldarel.ngh.keystone.profiles";

    /**
     * Every storage call goes through PreferenceManager.getDefaultSharedPreferences on this
     * context, fetched anew in each method.
     */
    Context context;
    SharedPreferences preferences;
    String selectedProfileName;

    public UserProfileManager(Context context) {
       this.context = context;
    }

    /**
     * Adds or overwrites the profile under this exact name, built from the service's hub state and
     * the given settings, and makes it the selected profile in the same commit.
     */
    public boolean saveProfile(String profileName, NGHApiService mService,boolean tempCelsius,boolean logEnabled,boolean autoConnectEnabled, int rotationMode, String theme){
       try {
           SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
           SharedPreferences.Editor prefsWriter = preferences.edit();
           // With nothing stored, the built-in list is parsed, so the written result holds DEFAULT
           // plus the new profile.
           String profilesString= preferences.getString(PROFILES_KEY, DEFAULT_PROFILES_LIST);
           JSONObject profilesJSON = new JSONObject(profilesString);
           profilesJSON.put(profileName, new UserProfile(profileName, mService,tempCelsius,logEnabled,autoConnectEnabled, rotationMode, theme).toJSON());
           prefsWriter.putString(PROFILES_KEY, profilesJSON.toString());
           prefsWriter.putString(SELECTED_PROFILE_KEY, profileName);
           prefsWriter.commit();
           return true;
       } catch (JSONException e){
           Log.e(TAG, "Error saving profile : " + e);
           return false;
       } catch (Exception e){
           Log.e(TAG, "Error saving profile : " + e);
           return false;
       }
    }

    public boolean cloneSelectedProfile(String newprofileName){
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsWriter = preferences.edit();
            // A missing selection reads as DEFAULT, which the fallback list always contains.
            String selectedProfile = preferences.getString(SELECTED_PROFILE_KEY, DEFAULT_PROFILE_NAME);
            String profilesString= preferences.getString(PROFILES_KEY, DEFAULT_PROFILES_LIST);
            JSONObject profilesJSON = new JSONObject(profilesString);

            // Copies the selected profile's stored JSON text under the new name, trimmed as
            // setSelectedProfile trims it. If the selected name is not in the list, getString
            // throws a JSONException and the method returns false. The selection stays on the
            // source profile, not the clone.
            profilesJSON.put(newprofileName.trim(), profilesJSON.getString(selectedProfile));
            prefsWriter.putString(PROFILES_KEY, profilesJSON.toString());
            prefsWriter.putString(SELECTED_PROFILE_KEY, selectedProfile);
            prefsWriter.commit();
            return true;
        } catch (JSONException e){
            Log.e(TAG, "Error cloning profile : " + e);
            return false;
        } catch (Exception e){
            Log.e(TAG, "Error cloning profile : " + e);
            return false;
        }
    }

    /**
     * Rebuilds the selected profile from current hub state and settings and stores it under the
     * same name. If that name is absent from the list, put adds it rather than failing.
     */
    public boolean updateCurrentProfile(NGHApiService mService, boolean tempCelsius,boolean logEnabled,boolean autoConnectEnabled, int rotationMode, String theme){
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsWriter = preferences.edit();
            String selectedProfile = preferences.getString(SELECTED_PROFILE_KEY, DEFAULT_PROFILE_NAME);
            String profilesString= preferences.getString(PROFILES_KEY, DEFAULT_PROFILES_LIST);
            JSONObject profilesJSON = new JSONObject(profilesString);
            profilesJSON.put(selectedProfile, new UserProfile(selectedProfile, mService, tempCelsius, logEnabled, autoConnectEnabled, rotationMode, theme).toJSON());
            prefsWriter.putString(PROFILES_KEY, profilesJSON.toString());
            // Writing the selection back stores DEFAULT explicitly when no selection had been
            // saved before.
            prefsWriter.putString(SELECTED_PROFILE_KEY, selectedProfile);
            prefsWriter.commit();
            return true;
        } catch (JSONException e){
            Log.e(TAG, "Error saving profile : " + e);
            return false;
        } catch (Exception e){
            Log.e(TAG, "Error saving profile : " + e);
            return false;
        }
    }

    /**
     * The DEFAULT profile is never removed; asking to delete it, or a name that is not in the
     * list, still returns true.
     */
    public boolean deleteProfile(String profileName){
        if (!profileName.equals(DEFAULT_PROFILE_NAME)) {
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor prefsWriter = preferences.edit();
                String profilesString = preferences.getString(PROFILES_KEY, DEFAULT_PROFILES_LIST);
                JSONObject profilesJSON = new JSONObject(profilesString);
                // remove on an absent key changes nothing, so the list is rewritten unchanged.
                profilesJSON.remove(profileName);
                prefsWriter.putString(PROFILES_KEY, profilesJSON.toString());
                // Deleting the selected profile moves the selection to DEFAULT so it never names a
                // removed entry.
                if (profileName.equals(preferences.getString(SELECTED_PROFILE_KEY, DEFAULT_PROFILE_NAME))) {
                    prefsWriter.putString(SELECTED_PROFILE_KEY, DEFAULT_PROFILE_NAME);
                }
                prefsWriter.commit();
            } catch (JSONException e) {
                Log.e(TAG, "Error deleting profile : " + e);
                return false;
            } catch (Exception e) {
                Log.e(TAG, "Error deleting profile : " + e);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the stored profile names, or only DEFAULT when nothing is stored yet; a parse
     * failure returns null, not an empty list.
     */
    public List<String> getProfiles(){
        try{
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String profilesString= preferences.getString(PROFILES_KEY, DEFAULT_PROFILES_LIST);
            JSONObject profilesJSON = new JSONObject(profilesString);;
            List<String> profiles = new LinkedList<String>();
            Iterator<String> profileNameIterator = profilesJSON.keys();
            while (profileNameIterator.hasNext()){
                profiles.add(profileNameIterator.next());
            }
            return profiles;
        } catch (JSONException e){
            Log.e(TAG, "Error deleting profile : " + e);
            return null;
        } catch (Exception e){
            Log.e(TAG, "Error deleting profile : " + e);
            return null;
        }
    }

    /**
     * Returns null when the list cannot be parsed or the name is not in it.
     */
    public UserProfile getProfile(String profileName){
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String profilesString= preferences.getString(PROFILES_KEY, DEFAULT_PROFILES_LIST);
            JSONObject profilesJSON = new JSONObject(profilesString);
            // getString throws JSONException for an absent name, so that case reaches the catch
            // below and returns null.
            String profileString = profilesJSON.getString(profileName);
            if (profileString != null){
                return new UserProfile(profileString);
            } else {
                return null;
            }
        } catch (JSONException e){
            Log.e(TAG, "Error getting profile : " + e);
            return null;
        } catch (Exception e){
            Log.e(TAG, "Error getting profile : " + e);
            return null;
        }
    }

    /**
     * Can return null when the saved selection names no stored profile.
     */
    public UserProfile getSelectedProfile(){
        String profileName=getSelectedProfileName();
        UserProfile profile=getProfile(profileName);
        return profile;
    }

    /**
     * Reads only the selection key, with no check that such a profile exists.
     */
    public String getSelectedProfileName(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_PROFILE_KEY, DEFAULT_PROFILE_NAME);
    }

    /**
     * Only the selection is written; the name is not checked against the stored list, so a later
     * getSelectedProfile may return null.
     */
    public boolean setSelectedProfile(String profileName){
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor prefsWriter = preferences.edit();
            // The name is trimmed here as in cloneSelectedProfile, so it matches its stored key.
            prefsWriter.putString(SELECTED_PROFILE_KEY, profileName.trim());
            prefsWriter.commit();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error setting selected profile : " + e);
            return false;
        }
    }

    /**
     * Returns true regardless of whether setSelectedProfile succeeded.
     */
    public boolean setSelectedProfileToDefault(){
       setSelectedProfile(DEFAULT_PROFILE_NAME);
       return true;
    }

    /**
     * Compares the two toJSON texts, so two distinct profiles with identical content count as the
     * same. Null on either side gives false.
     */
    public boolean profilesAreSame(UserProfile A, UserProfile B) {
        if (A == null || B == null)
            return false;
        try {
            String Ajson = A.toJSON();
            String Bjson = B.toJSON();
            if (Ajson.equals(Bjson))
                return true;
            else
                return false;

        } catch (Exception e) {
            // Any exception thrown while building either JSON text also counts as not the same.
            return false;
        }
    }

    /**
     * Pushes the selected profile's settings to the hub, sending a command only where the hub's
     * current state differs. A selected name with no stored profile sends nothing.
     */
    public void applycurrentProfile(NGHApiService mService) {
        UserProfile selectedProfile=getSelectedProfile();
        if(selectedProfile == null)
            return;

        //restore primary source
        if(mService.mHub.getBatt()!=null && (mService.mHub.getBatt().isvBattPrimary() != selectedProfile.battvBattPrimary))
        {
            if(selectedProfile.battvBattPrimary && mService.mHub.getBatt().isvBattValid())
            {
                mService.setPrimarySource(2, null);
            }
        }
        // Differences in either flag trigger a single setPrimarySource call for source 1, provided
        // the profile wants one of them primary and the hub reports either of them valid.
        if(mService.mHub.getRadioBatt()!=null && ((mService.mHub.getRadioBatt().isvBattPrimary() != selectedProfile.radioBattvBattPrimary) ||  mService.mHub.getRadioBatt().isV5vPrimary() != selectedProfile.radioBattv5vPrimary))
        {

            if((selectedProfile.radioBattvBattPrimary || selectedProfile.radioBattv5vPrimary) && (mService.mHub.getRadioBatt().isvBattValid() || mService.mHub.getRadioBatt().isV5vValid()))
            {
                mService.setPrimarySource(1, null);
            }
        }

        //restore threshold
        if(mService.mHub.getBatt()!=null && (mService.mHub.getBatt().getAlertLevel() != selectedProfile.battThreshold))
        {
            mService.setBattAlertLevel(2,  selectedProfile.battThreshold, selectedProfile.battThreshold,  null);
        }
        if(mService.mHub.getRadioBatt()!=null && (mService.mHub.getRadioBatt().getAlertLevel() != selectedProfile.RadiobattThreshold))
        {
            mService.setBattAlertLevel(1,  selectedProfile.RadiobattThreshold, selectedProfile.RadiobattThreshold,  null);
        }

        // restore pan ports power
        if(mService.mHub.getP1()!=null )
        {
            if(selectedProfile.pan1BattEnabled && !mService.mHub.getP1().isvBattEnabled()) {
                mService.setPanPortConfigVBatt(1, PanPortConfigControl.ENABLED);
            }
            else if(!selectedProfile.pan1BattEnabled && mService.mHub.getP1().isvBattEnabled()) {
                mService.setPanPortConfigVBatt(1, PanPortConfigControl.DISABLED);
            }

            if(selectedProfile.pan15vEnabled && !mService.mHub.getP1().isV5vEnabled()) {
                mService.setPanPortConfigVBus(1, PanPortConfigControl.ENABLED);
            }
            else  if(!selectedProfile.pan15vEnabled && mService.mHub.getP1().isV5vEnabled()) {
                mService.setPanPortConfigVBus(1, PanPortConfigControl.DISABLED);
            }
        }

        if(mService.mHub.getP2()!=null)
        {
            if(selectedProfile.pan2BattEnabled && !mService.mHub.getP2().isvBattEnabled()) {
                mService.setPanPortConfigVBatt(2, PanPortConfigControl.ENABLED);
            } else if(!selectedProfile.pan2BattEnabled && mService.mHub.getP2().isvBattEnabled()) {
                mService.setPanPortConfigVBatt(2, PanPortConfigControl.DISABLED);
            }

            if(selectedProfile.pan25vEnabled && !mService.mHub.getP2().isV5vEnabled()) {
                mService.setPanPortConfigVBus(2, PanPortConfigControl.ENABLED);
            } else   if(!selectedProfile.pan25vEnabled && mService.mHub.getP2().isV5vEnabled()) {
                mService.setPanPortConfigVBus(2, PanPortConfigControl.DISABLED);
            }
        }

        if(mService.mHub.getP3()!=null )
        {
            if(selectedProfile.pan3BattEnabled && !mService.mHub.getP3().isvBattEnabled())
            {
                mService.setPanPortConfigVBatt(3,PanPortConfigControl.ENABLED);
            } else if(!selectedProfile.pan3BattEnabled && mService.mHub.getP3().isvBattEnabled()) {
                mService.setPanPortConfigVBatt(3,PanPortConfigControl.DISABLED);
            }

            if(selectedProfile.pan35vEnabled && !mService.mHub.getP3().isV5vEnabled())
            {
                mService.setPanPortConfigVBus(3,PanPortConfigControl.ENABLED);
            } else    if (!selectedProfile.pan35vEnabled && mService.mHub.getP3().isV5vEnabled()) {
                mService.setPanPortConfigVBus(3,PanPortConfigControl.DISABLED);
            }
        }

        // The EUD output takes one source at a time: the chosen rail is switched on before the
        // other is switched off. The first branch runs when the profile wants battery and the hub
        // reports vBatt off; the second runs when the profile does not want battery and the hub
        // reports the 5V rail off.
        if(mService.mHub.getEud()!=null)
        {
            if(selectedProfile.eudBattEnabled && !mService.mHub.getEud().isvBattEnabled())
            {
                mService.setEUDPowerVBatt(EudPowerControl.ENABLED);
                mService.setEUDPowerVBus(EudPowerControl.DISABLED);
            } else if(!selectedProfile.eudBattEnabled && !mService.mHub.getEud().isV5vEnabled())
            {
                mService.setEUDPowerVBus(EudPowerControl.ENABLED);
                mService.setEUDPowerVBatt(EudPowerControl.DISABLED);
            }
        }
    }

    /**
     * Replaces the whole list with the built-in default and selects DEFAULT, then rebuilds DEFAULT
     * from the hub through resetDefaultProfile.
     */
    public boolean resetApp(NGHApiService mService) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsWriter = preferences.edit();
            String profilesString = preferences.getString(PROFILES_KEY, DEFAULT_PROFILES_LIST);
            // Parsing the stored list first means unparseable stored text makes this return false
            // before anything is overwritten.
            JSONObject profilesJSON = new JSONObject(profilesString);
            prefsWriter.putString(PROFILES_KEY, DEFAULT_PROFILES_LIST);
            prefsWriter.putString(SELECTED_PROFILE_KEY, DEFAULT_PROFILE_NAME);
            prefsWriter.commit();
            // This call's boolean result is not checked, so resetApp's own result reflects only
            // the steps before it.
            resetDefaultProfile(mService);
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "Error deleting profile : " + e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error deleting profile : " + e);
            return false;
        }
    }
    /**
     * Rebuilds only the DEFAULT entry from the service's hub with fixed settings: Celsius on,
     * logging and auto-connect off, rotation 0 and the DARK theme. The selection is left as it is.
     */
    public boolean resetDefaultProfile(NGHApiService mService){
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsWriter = preferences.edit();
            String profilesString= preferences.getString(PROFILES_KEY, DEFAULT_PROFILES_LIST);
            JSONObject profilesJSON = new JSONObject(profilesString);
            NGHApiService tmpservice;
            // With no service given, a fresh NGHApiService is created; its hub's units must be
            // non-null, or the calls below throw and the method returns false.
            if (mService == null )
            {
                tmpservice = new NGHApiService();
            }else
            {
                tmpservice=mService;
            }

            //reset all name and config to default
            tmpservice.mHub.getEud().setName(null);
            tmpservice.mHub.getRadioBatt().setName(null);
            tmpservice.mHub.getBatt().setName(null);
            tmpservice.mHub.getP1().setName(null);
            tmpservice.mHub.getP2().setName(null);
            tmpservice.mHub.getP3().setName(null);

            profilesJSON.put(DEFAULT_PROFILE_NAME, new UserProfile(DEFAULT_PROFILE_NAME, tmpservice, true, false, false, 0, "DARK").toJSON());

            prefsWriter.putString(PROFILES_KEY, profilesJSON.toString());
            prefsWriter.commit();
            return true;
        } catch (JSONException e){
            Log.e(TAG, "Error saving profile : " + e);
            return false;
        } catch (Exception e){
            Log.e(TAG, "Error saving profile : " + e);
            return false;
        }
    }

    /**
     * The DARK and BRIGHT theme keys from THEMES_KEY.
     */
    public String[] getThemes(){
        return THEMES_KEY;
    }

}
