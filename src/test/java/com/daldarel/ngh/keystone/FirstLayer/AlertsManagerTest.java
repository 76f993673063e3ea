/*
 * Checks how AlertsManager turns the HUB and EUD error codes of a status into alert lines, and how
 * it tracks when each alert was first seen. The helper loads a status into the service's hub and
 * reads the list back. It then cuts each line down to the text after " : " and sorts the result,
 * so the assertions compare alert names only.
 */
package com.daldarel.ngh.keystone.FirstLayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldarel.ngh.keystone.Com.NGHApiService;
import com.daldarel.ngh.keystone.Com.NGHDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsManagerTest {

    private static String[] alerts(AlertsManager manager, NGHApiService service, int hubCode, int eudCode) {
        HashMap<String, List<String>> status = new HashMap<>();
        // The error code is the last element of each list; the other fields are fixed readings
        // that stay the same between calls.
        status.put("HUB", Arrays.asList("30", "1", String.valueOf(hubCode)));
        status.put("EUD", Arrays.asList("1", "1", "12", "1", "5", "1", String.valueOf(eudCode)));
        service.mHub.setStatus(status);
        String[] lines = manager.getAllErrorsList(service, null);
        for (int i = 0; i < lines.length; i++)
            lines[i] = lines[i].substring(lines[i].indexOf(" : ") + 3);
        Arrays.sort(lines);
        return lines;
    }

    @Test
    public void eachSetBitIsOneLineBitsThatDropOutGoAndCodeZeroClears() {
        AlertsManager manager = new AlertsManager(RuntimeEnvironment.getApplication());
        NGHApiService service = new NGHApiService();
        service.mHub = new NGHDevice();

        assertArrayEquals(new String[]{"5V Control Failure (EUD)", "5V Voltage Error (HUB)", "FRAM Error (HUB)", "VBatt Control Failure (EUD)"},
                alerts(manager, service, 1 | 4, 256 | 512));
        // HUB-4 is the key for the FRAM alert, which the value 4 in the hub code sets; its
        // first-seen value is kept for the check after the next call.
        String firstSeen = manager.mreceivedAlerts.get("HUB-4");

        assertArrayEquals(new String[]{"FRAM Error (HUB)", "VBatt Control Failure (EUD)"}, alerts(manager, service, 4, 512));
        assertEquals(firstSeen, manager.mreceivedAlerts.get("HUB-4"));

        assertEquals(0, alerts(manager, service, 0, 0).length);
        assertTrue(manager.mreceivedAlerts.isEmpty());
    }
}
