/*
 * Checks how NGHDevice reads the hub's records. Each test builds a key-to-parameters map with
 * status(), feeds it to setStatus, setStaticInformation or setBattAlertLevel, and reads the result
 * back through the getters. The cases cover short parameter lists, blank smart-only fields, the
 * JSON that serialize prints, alert levels for a source the hub never reported, and the error-code
 * bits behind the low-battery checks.
 */
package com.daldarel.ngh.keystone.Com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NGHDeviceTest {

    /**
     * Builds the map in the shape of a parsed frame's data: one key with its parameters in order.
     * Arrays.asList makes the list fixed-size, but further keys can still be put into the HashMap.
     */
    private static HashMap<String, List<String>> status(String key, String... params) {
        HashMap<String, List<String>> r = new HashMap<>();
        r.put(key, Arrays.asList(params));
        return r;
    }

    @Test
    public void shortListsLeaveReadingsAsTheyWere() {
        NGHDevice hub = new NGHDevice();
        // A full eight-field P1 record sets the readings first, so the three-field list after it
        // must leave the enabled flag and the 12.0 V reading unchanged.
        hub.setStatus(status("P1", "1", "1", "12.0", "0.5", "5.0", "0.2", "1", "0"));
        hub.setStatus(status("P1", "0", "0", "11.0"));
        assertTrue(hub.getP1().isvBattEnabled());
        assertEquals(12.0f, hub.getP1().getvBattVoltage(), 0);

        // The EUD takes the leading fields of a short list
        hub.setStatus(status("EUD", "1", "0", "12.5"));
        assertTrue(hub.getEud().isvBattEnabled());
        assertEquals(12.5f, hub.getEud().getvBattVoltage(), 0);
        // The current is not in the three-field list, and this EUD was never set before, so it
        // reads 0.
        assertEquals(0f, hub.getEud().getvBattCurrent(), 0);

        // HUB gets a single field: the temperature takes it and the uptime stays 0.
        hub.setStatus(status("HUB", "35"));
        assertEquals(35, hub.getHubTemperature());
        assertEquals(0, hub.getSystemUptime());
    }

    @Test
    public void blankSmartOnlyFieldsKeepTheLastRemainingTimeAndCharge() {
        NGHDevice hub = new NGHDevice();
        hub.setStatus(status("BATT", "1", "1", "2", "16.0", "1.0", "0", "120", "75", "1", "20", "1", "0"));
        // The second record leaves the two smart-only fields blank. The remaining time of 120 and
        // the charge of 75 from the first record are expected to stay. The tenth field, 11000,
        // replaces the earlier alert level of 20, and a third field of 1 is expected to read as
        // DC.
        hub.setStatus(status("BATT", "1", "1", "1", "15.0", "1.0", "0", "", "", "0", "11000", "0", "4"));
        NGHDevice.BATTDevice batt = hub.getBatt();
        assertEquals(NGHDevice.VBattType.DC, batt.getvBattType());
        assertEquals(120, batt.getRemainingMinutesSmartOnly());
        assertEquals(75, batt.getSocSmartOnly());
        assertEquals(11000, batt.getAlertLevel());

        // A fifteen-field RADIO_BATT record with blank smart-only fields is expected to give type
        // NONE, with the 5 V source marked as primary.
        hub.setStatus(status("RADIO_BATT", "0", "1", "0", "1", "9", "0", "0", "5.1", "0.3", "", "", "0", "0", "0", "0"));
        assertEquals(NGHDevice.VBattType.NONE, hub.getRadioBatt().getvBattType());
        assertTrue(hub.getRadioBatt().isV5vPrimary());
    }

    @Test
    public void theStatusJsonQuotesTheSerialNumberAndBuildId() {
        NGHDevice hub = new NGHDevice();
        HashMap<String, List<String>> info = status("SERIAL_NUMBER", "NGH00042");
        info.put("DEVICE_BUILD_ID", Arrays.asList("B1234"));
        hub.setStaticInformation(info);
        // The JSON names print the frame keys with spaces in place of underscores.
        assertTrue(hub.serialize().contains(",\"SERIAL NUMBER\" : \"NGH00042\",\"DEVICE BUILD ID\" : \"B1234\","));
    }

    @Test
    public void anAlertLevelForASourceTheHubNeverReportedChangesNothing() {
        NGHDevice hub = new NGHDevice();
        // The same map is reused: put replaces SRC_ALERT's list, so the second call asks for
        // source 2 with the same charge and voltage. No status ever set BATT or RADIO_BATT, and
        // both getters must still return null afterwards.
        HashMap<String, List<String>> level = status("SRC_ALERT", "1");
        level.put("SOC", Arrays.asList("0"));
        level.put("VOLTAGE", Arrays.asList("12500"));
        hub.setBattAlertLevel(level);
        level.put("SRC_ALERT", Arrays.asList("2"));
        hub.setBattAlertLevel(level);
        assertNull(hub.getRadioBatt());
        assertNull(hub.getBatt());
    }

    @Test
    public void lowBatteryIsBitTwoAndOnlyCode4IsTheWarningAlone() {
        NGHDevice hub = new NGHDevice();
        // Each row holds an error code, then the expected low-battery result, then the expected
        // not-only-low-battery result. Code 4 is bit 2 alone, so it warns and nothing else is set.
        // Codes 6 and 12 add another bit, so both checks are true. Codes 3 and 8 lack bit 2, so
        // there is no warning but another bit is set. Code 0 sets neither.
        int[][] cases = {{0, 0, 0}, {4, 1, 0}, {6, 1, 1}, {12, 1, 1}, {3, 0, 1}, {8, 0, 1}};
        for (int[] c : cases) {
            // Only the twelfth and last field, the error code, changes between rows.
            hub.setStatus(status("BATT", "1", "1", "1", "15.0", "1.0", "0", "", "", "0", "0", "0", String.valueOf(c[0])));
            assertEquals("code " + c[0], c[1] == 1, hub.getBatt().checkLowBatteryWarning());
            assertEquals("code " + c[0], c[2] == 1, hub.getBatt().checkErrorCodeIsNotOnlyLowBatteryWarning());
        }
        // Here the error code 7 is the fifteenth field. It holds bits 0 to 2, so both checks are
        // true.
        hub.setStatus(status("RADIO_BATT", "1", "0", "1", "0", "1", "13", "1", "0", "0", "", "", "0", "0", "0", "7"));
        assertTrue(hub.getRadioBatt().checkLowBatteryWarning());
        assertTrue(hub.getRadioBatt().checkErrorCodeIsNotOnlyLowBatteryWarning());
    }
}
