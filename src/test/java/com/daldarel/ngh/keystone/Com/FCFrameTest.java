package com.daldarel.ngh.keystone.Com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FCFrameTest {

    private static byte[] bytes(String s) {
        return s.replace('|', (char) 0x1F).replace('/', '\n').getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void parsingStripsStxEtxAndSplitsRecordsAndParameters() {
        byte[] raw = bytes("\u0002HUB|31|7|0/EUD|1|0/\u0003");
        FCFrame frame = new FCFrame(raw);

        assertEquals(Arrays.asList("HUB", "EUD"), frame.getKeys());
        assertEquals(Arrays.asList("31", "7", "0"), frame.getData().get("HUB"));
        assertEquals(Arrays.asList("1", "0"), frame.getData().get("EUD"));
        assertEquals(raw.length - 2, frame.getRawData().length);
    }

    @Test
    public void emptyRecordsAddNoKeyAndBlankFieldsStay() {
        FCFrame frame = new FCFrame(bytes("/BATT|1||5/"));

        assertEquals(Collections.singletonList("BATT"), frame.getKeys());
        assertEquals(Arrays.asList("1", "", "5"), frame.getParameters().get(0));

        // A record without parameters keeps the next record's parameters on that record's key
        frame = new FCFrame(bytes("\u0002OK/HUB|31|7|0/\u0003"));
        assertEquals(Collections.emptyList(), frame.getData().get("OK"));
        assertEquals(Arrays.asList("31", "7", "0"), frame.getData().get("HUB"));
    }

    @Test
    public void serializingWritesKeyDelimitedParametersAndRecordEndWithoutStxEtx() throws Exception {
        assertArrayEquals(bytes("PAN_CONFIG_VBATT|2|1/"), new FCFrame("PAN_CONFIG_VBATT", 2, 1).serializeFrame());
        assertArrayEquals(bytes("RESET/"), new FCFrame("RESET", Collections.emptyList()).serializeFrame());
        assertEquals(16, new FCFrame("BATT_ALERT_LEVEL", 2, 0, 15).getLength() - 8);
    }
}
