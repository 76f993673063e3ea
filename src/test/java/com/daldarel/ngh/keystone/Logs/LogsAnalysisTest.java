/*
 * Checks LogsAnalysisActivity, which reads the newest NGH_Log_ file in Documents/NGH and charts it
 * as stacked power bars for EUD and the three PANs, with an energy line in Wh. The tests write log
 * files either through LogsManager or by hand with the line helper. They open the screen with or
 * without the storage permissions and wait for the chart's data or its no-data text, since the
 * file is read off the main thread. The last test follows the permission dialog and the end of the
 * screen's worker thread.
 */
package com.daldarel.ngh.keystone.Logs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.daldarel.ngh.keystone.AppHost;
import com.daldarel.ngh.keystone.Com.NGHDevice;
import com.daldarel.ngh.keystone.R;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineDataSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogsAnalysisTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static File logsDir() {
        // Creates the directory if needed, so files can be written before any app code runs.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "NGH");
        dir.mkdirs();
        return dir;
    }

    private static File write(String name, String... lines) throws Exception {
        File file = new File(logsDir(), name);
        // FileWriter replaces any file of that name; each line gets a newline.
        try (FileWriter w = new FileWriter(file)) {
            for (String line : lines)
                w.write(line + "\n");
        }
        return file;
    }

    private static String line(long timestamp, double eudVolts, double eudAmps) {
        // A log line as the screen reads it: a TIMESTAMP in seconds and one rail set per device;
        // only EUD's vBatt rail has values, so EUD's power is volts × amps.
        String pan = "{\"BATT VOLTAGE\" : 0,\"BATT CURRENT\" : 0,\"5V VOLTAGE\" : 0,\"5V CURRENT\" : 0}";
        return "{\"TIMESTAMP\" : " + timestamp + ",\"EUD\":{\"BATT VOLTAGE\" : " + eudVolts + ",\"BATT CURRENT\" : " + eudAmps
                + ",\"5V VOLTAGE\" : 0,\"5V CURRENT\" : 0},\"PAN1\":" + pan + ",\"PAN2\":" + pan + ",\"PAN3\":" + pan + "}";
    }

    private static LogsAnalysisActivity open(boolean granted) {
        // Robolectric grants the permissions before the activity is built, so setup finds them.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return Robolectric.buildActivity(LogsAnalysisActivity.class).setup().get();
    }

    private static CombinedData chartData(LogsAnalysisActivity activity) {
        CombinedChart chart = activity.findViewById(R.id.chart1);
        // getData stays null until the parsed file has been charted.
        AppHost.waitFor("the chart", () -> chart.getData() != null);
        return chart.getData();
    }

    private static void waitForNoData(LogsAnalysisActivity activity) {
        CombinedChart chart = activity.findViewById(R.id.chart1);
        AppHost.waitFor("the no-data text", () -> chart.getNoDataText().equals("Missing or empty log file to parse"));
    }

    @Test
    public void viewLogsChartsThePowerAndEnergyOfTheNewestLogThatLogsManagerWrote() throws Exception {
        AppHost host = new AppHost();
        NGHDevice hub = new NGHDevice();
        HashMap<String, List<String>> status = new HashMap<>();
        // EUD is 12 V × 1 A + 5 V × 0.5 A = 14.5 W, PAN1 is 12 × 0.5 + 5 × 0.2 = 7 W, PAN2 is 5 ×
        // 1 = 5 W and PAN3 is 0 W, 26.5 W in all.
        status.put("EUD", Arrays.asList("1", "1", "12", "1", "5", "0.5", "0"));
        status.put("P1", Arrays.asList("1", "1", "12", "0.5", "5", "0.2", "1", "0"));
        status.put("P2", Arrays.asList("0", "1", "0", "0", "5", "1", "1", "0"));
        status.put("P3", Arrays.asList("0", "0", "0", "0", "0", "0", "0", "0"));
        hub.setStatus(status);
        LogsManager logs = new LogsManager(host.app);
        // One batch of 30 lines, time-stamped in whole seconds, over three seconds or more
        for (int i = 0; i < 30; i++) {
            // Each call adds one line; the 1.1 s pauses after every tenth call spread the lines
            // over at least three whole seconds, as asserted below.
            logs.createNewLogFile(hub);
            if (i % 10 == 9)
                Thread.sleep(1100);
        }
        File[] written = logsDir().listFiles();
        assertEquals(1, written.length);
        List<String> lines = Files.readAllLines(written[0].toPath());
        assertEquals(30, lines.size());
        long first = new JSONObject(lines.get(1)).getLong("TIMESTAMP");
        long last = new JSONObject(lines.get(29)).getLong("TIMESTAMP");
        // Counts distinct 30-character line prefixes, taken here as the time-stamp part, to get
        // the number of whole seconds.
        long seconds = lines.subList(1, 30).stream().map(l -> l.substring(0, 30)).distinct().count();

        // Opening View logs from the menu starts the analysis screen by an intent, which is then
        // built with the storage permissions granted.
        host.activity.findViewById(R.id.menu_button).performClick();
        host.activity.findViewById(R.id.view_logs_Button).performClick();
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(LogsAnalysisActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(host.app).grantPermissions(STORAGE);
        LogsAnalysisActivity screen = Robolectric.buildActivity(LogsAnalysisActivity.class, started).setup().get();
        CombinedData data = chartData(screen);

        // The first line is a header; after it, one bar a second of 14.5 + 7 + 5 + 0 W
        BarDataSet bars = (BarDataSet) data.getBarData().getDataSetByIndex(0);
        assertTrue(seconds >= 3);
        // The chart has one bar per second; the last bar stacks the four powers in EUD, PAN1,
        // PAN2, PAN3 order.
        assertEquals(seconds, bars.getEntryCount());
        int end = bars.getEntryCount() - 1;
        assertArrayEquals(new float[]{14.5f, 7f, 5f, 0f}, bars.getEntryForIndex(end).getYVals(), 1e-4f);
        assertArrayEquals(new String[]{"EUD", "PAN1", "PAN2", "PAN3"}, bars.getStackLabels());
        LineDataSet energy = (LineDataSet) data.getLineData().getDataSetByIndex(0);
        // Energy at the last entry is 26.5 W times the span in hours; for example, three seconds
        // give 26.5 × 3 / 3600 ≈ 0.0221 Wh.
        assertEquals(26.5f * (last - first) / 3600, energy.getEntryForIndex(end).getY(), 1e-5f);
        host.close();
    }

    @Test
    public void energyIsPowerTimesTimeInWhAndOnlyAMalformedLineIsSkipped() throws Exception {
        // Two 10 W lines an hour apart give energy 0 at the first entry and 10 W × 1 h = 10 Wh at
        // the second.
        write("NGH_Log_a.txt", "header", line(1000, 10, 1), line(1000 + 3600, 10, 1));
        LogsAnalysisActivity screen = open(true);
        LineDataSet energy = (LineDataSet) chartData(screen).getLineData().getDataSetByIndex(0);
        assertEquals(0f, energy.getEntryForIndex(0).getY(), 0);
        assertEquals(10f, energy.getEntryForIndex(1).getY(), 1e-4f);

        File next = write("NGH_Log_b.txt", "header", line(1, 1, 1), "{not json", line(2, 2, 1), line(3, 3, 1));
        // A later modified time makes this file the newest, so parseLogData reads it and not
        // NGH_Log_a.txt.
        next.setLastModified(System.currentTimeMillis() + 60_000);
        List<double[]> points = screen.parseLogData();
        // The malformed line is skipped and the three good lines remain; index 4 of each point
        // follows the EUD voltage, 1, 2 and 3, at 1 A.
        assertEquals(3, points.size());
        assertEquals(1, points.get(0)[4], 0);
        assertEquals(2, points.get(1)[4], 0);
        assertEquals(3, points.get(2)[4], 0);
        // Charting them again updates the data the chart holds
        screen.initializeChart();
        assertEquals(3, ((BarDataSet) chartData(screen).getBarData().getDataSetByIndex(0)).getEntryCount());
        assertEquals(3, chartData(screen).getLineData().getDataSetByIndex(0).getEntryCount());

        // A file with only its header line gives no points.
        write("NGH_Log_c.txt", "header only").setLastModified(System.currentTimeMillis() + 120_000);
        assertEquals(0, screen.parseLogData().size());
    }

    @Test
    public void theNewestFileIsChosenPassingOverTheDebugLog() throws Exception {
        write("NGH_Log_old.txt", "header").setLastModified(1_000_000);
        write("NGH_Log_new.txt", "header").setLastModified(2_000_000);
        // The debug log has the newest time but is passed over, so NGH_Log_new.txt is chosen.
        write(Logger.DEBUG_LOG_FILENAME, "debug").setLastModified(3_000_000);
        assertEquals("NGH_Log_new.txt", LogsAnalysisActivity.getLastModified(logsDir().toString()));
        // A directory that does not exist gives an empty name.
        assertEquals("", LogsAnalysisActivity.getLastModified(new File(logsDir(), "none").toString()));
    }

    @Test
    public void withoutStoragePermissionsOkRequestsThemAndCancelLeaves() {
        LogsAnalysisActivity screen = open(false);
        // Without the permissions the screen shows a dialog; OK requests both storage permissions.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).containsAll(Arrays.asList(STORAGE)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // No log file yet
        waitForNoData(screen);

        // The second screen starts with the permissions denied and shows its own dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        ActivityController<LogsAnalysisActivity> refused = Robolectric.buildActivity(LogsAnalysisActivity.class).setup();
        // Resumed again while it waits: no second dialog
        int dialogs = ShadowDialog.getShownDialogs().size();
        refused.pause().resume();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(refused.get().isFinishing());
        // The worker that waited for OK ends with the screen
        refused.pause().stop().destroy();
        // Passes once no thread has a frame from an inner or anonymous class of
        // LogsAnalysisActivity, whose class names start with its name followed by $.
        AppHost.waitFor("the screen's worker to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(LogsAnalysisActivity.class.getName() + "$"))));
    }
}
