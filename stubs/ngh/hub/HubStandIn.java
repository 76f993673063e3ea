// Stand-in for the NGH power hub itself (a device, so not rebuilt): the far end of the serial
// line that the CP21xx port stand-in opens. It reads the app's frames (key, 0x1F before each
// parameter, 0x0A after each record), keeps the state that the commands change and answers each
// command in STX ... ETX with the records that the app's parsers read.
package ngh.hub;

import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HubStandIn {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte DLM = 0x1F;
    private static final byte RCD = 0x0A;
    private static final Map<String, HubStandIn> PLUGGED = new ConcurrentHashMap<>();

    /** A powered output (EUD or PAN): its two rails and the load drawn on each. */
    public static class Port {
        public boolean vBattEnabled;
        public boolean v5vEnabled;
        public float vBattLoadAmps;
        public float v5vLoadAmps;
        public boolean dataConnected;
        public int errorCode;
    }

    /** A power source (BATT or RADIO/BATT). type: 0 none, 1 DC, 2 smart. */
    public static class Source {
        public boolean vBattValid;
        public boolean v5vValid;
        public boolean vBattPrimary;
        public boolean v5vPrimary;
        public int type;
        public float vBattVoltage;
        public float v5vVoltage;
        public int remainingMinutes;
        public int soc;
        public boolean alertIsSoc;
        public int alertLevel;
        public boolean dataConnected;
        public int errorCode;
    }

    public int temperature = 31;
    public int errorCode;
    public String softwareVersion = "2.3.1";
    public String firmwareVersion = "1.7.0";
    public long softwareRevisionDate = 1700000000L;
    public long firmwareRevisionDate = 1690000000L;
    public String serialNumber = "NGH00042";
    public String deviceBuildId = "B1234";
    public int fcApi = 3;
    public final Port eud = new Port();
    public final Port[] pans = {new Port(), new Port(), new Port()};
    public final Source batt = new Source();
    public final Source radioBatt = new Source();
    /** Every command record received, as key then its parameters joined by ','. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private long startTime = System.currentTimeMillis();
    private boolean lineReady;

    public HubStandIn() {
        radioBatt.type = 1;
        radioBatt.vBattValid = true;
        radioBatt.vBattPrimary = true;
        radioBatt.vBattVoltage = 13.2f;
        radioBatt.alertLevel = 11000;
        batt.type = 2;
        batt.vBattValid = true;
        batt.vBattVoltage = 16.4f;
        batt.soc = 80;
        batt.remainingMinutes = 250;
        batt.alertIsSoc = true;
        batt.alertLevel = 15;
        batt.dataConnected = true;
        eud.vBattEnabled = true;
        eud.v5vEnabled = true;
        eud.vBattLoadAmps = 0.5f;
        eud.v5vLoadAmps = 0.2f;
        for (Port pan : pans) {
            pan.v5vEnabled = true;
            pan.vBattLoadAmps = 0.3f;
            pan.v5vLoadAmps = 0.4f;
        }
        pans[0].vBattEnabled = true;
    }

    /** Plugs this hub in as the far end of the serial line of that USB device. */
    public HubStandIn plugIn(UsbDevice device) {
        PLUGGED.put(device.getDeviceName(), this);
        return this;
    }

    public void unplug() {
        PLUGGED.values().remove(this);
    }

    public static HubStandIn pluggedAt(UsbDevice device) {
        return PLUGGED.get(device.getDeviceName());
    }

    /** The hub's UART runs at 115200 8N1; bytes sent with other settings are not understood. */
    public synchronized void setLineParameters(int baudRate, int dataBits, int stopBits, int parity) {
        lineReady = baudRate == 115200 && dataBits == 8 && stopBits == 1 && parity == 0;
    }

    /** Bytes from the app: each complete record is one command. */
    public synchronized void receive(byte[] bytes) {
        if (!lineReady)
            return;
        for (byte b : bytes) {
            if (b != RCD) {
                input.write(b);
                continue;
            }
            String[] fields = new String(input.toByteArray(), StandardCharsets.UTF_8).split("\u001F", -1);
            input.reset();
            commands.add(String.join(",", fields));
            answer(fields[0], Arrays.asList(fields).subList(1, fields.length));
        }
    }

    /** Bytes to the app: waits up to timeoutMs for an answer, then copies what fits into dest. */
    public synchronized int transmit(byte[] dest, int timeoutMs) {
        if (output.size() == 0) {
            try {
                wait(timeoutMs);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        byte[] pending = output.toByteArray();
        int n = Math.min(dest.length, pending.length);
        System.arraycopy(pending, 0, dest, 0, n);
        output.reset();
        output.write(pending, n, pending.length - n);
        return n;
    }

    public synchronized void purgeOutput() {
        output.reset();
    }

    /** Sends an unsolicited ALERT frame naming the device and its error code. */
    public synchronized void sendAlert(int alertId, String device, int code) {
        send(record("ALERT", alertId), record(device, code));
    }

    private void answer(String key, List<String> p) {
        switch (key) {
            case "STATIC_INFORMATION":
                send(record("SOFTWARE_VERSION", softwareVersion), record("FIRMWARE_VERSION", firmwareVersion),
                        record("SOFTWARE_REVISION_DATE", softwareRevisionDate), record("FIRMWARE_REVISION_DATE", firmwareRevisionDate),
                        record("SRC_COUNT", 2), record("PAN_COUNT", pans.length), record("SERIAL_NUMBER", serialNumber),
                        record("DEVICE_BUILD_ID", deviceBuildId), record("FC_API", fcApi));
                break;
            case "FULL_STATUS":
                send(record("HUB", temperature, (System.currentTimeMillis() - startTime) / 1000, errorCode),
                        port("EUD", eud, false), source("BATT", batt, false), source("RADIO_BATT", radioBatt, true),
                        port("P1", pans[0], true), port("P2", pans[1], true), port("P3", pans[2], true));
                break;
            case "PAN_CONFIG_VBATT":
            case "PAN_CONFIG_DATA_VBUS": {
                int pan = Integer.parseInt(p.get(0));
                int config = Integer.parseInt(p.get(1));
                if (pan < 1 || pan > pans.length) {
                    send(record("ERROR", key));
                    break;
                }
                boolean vBatt = key.equals("PAN_CONFIG_VBATT");
                if (config >= 0 && vBatt)
                    pans[pan - 1].vBattEnabled = config == 1;
                else if (config >= 0)
                    pans[pan - 1].v5vEnabled = config == 1;
                boolean state = vBatt ? pans[pan - 1].vBattEnabled : pans[pan - 1].v5vEnabled;
                send(record(vBatt ? "PAN_CON_VBATT" : "PAN_CON_DATA_VBUS", pan), record("CONFIG", state ? 1 : 0));
                break;
            }
            case "EUD_POWER_VBATT":
            case "EUD_POWER_VBUS": {
                int config = Integer.parseInt(p.get(0));
                boolean vBatt = key.equals("EUD_POWER_VBATT");
                if (config >= 0 && vBatt)
                    eud.vBattEnabled = config == 1;
                else if (config >= 0)
                    eud.v5vEnabled = config == 1;
                boolean state = vBatt ? eud.vBattEnabled : eud.v5vEnabled;
                send(record(vBatt ? "EUD_VBATT" : "EUD_VBUS", state ? 1 : 0));
                break;
            }
            case "SRC_PRIMARY":
                send(record(key, setPrimary(Integer.parseInt(p.get(0)))));
                break;
            case "SET_DEFAULT_SRC":
                send(record(key, setPrimary(radioBatt.vBattValid || radioBatt.v5vValid ? 1 : 2)));
                break;
            case "BATT_ALERT_LEVEL": {
                int src = Integer.parseInt(p.get(0));
                Source source = src == 2 ? batt : radioBatt;
                source.alertIsSoc = source.type == 2;
                source.alertLevel = Integer.parseInt(p.get(source.alertIsSoc ? 2 : 1));
                send(record("SRC_ALERT", src), record("SOC", source.alertIsSoc ? 1 : 0), record("VOLTAGE", source.alertLevel));
                break;
            }
            case "RESET":
                startTime = System.currentTimeMillis();
                errorCode = 0;
                send(record(key, 0));
                break;
            case "RUN_BIT":
                send(record(key, errorCode));
                break;
            case "ALERT_CLEAR":
            case "ALERT_REPEAT":
                send(record(key, p.get(0)));
                break;
            default:
                send(record("ERROR", key));
                break;
        }
    }

    /** src 1 makes RADIO/BATT primary, 2 makes BATT primary, when that source is valid. */
    private int setPrimary(int src) {
        Source chosen = src == 2 ? batt : radioBatt;
        if (!chosen.vBattValid && !chosen.v5vValid)
            return batt.vBattPrimary ? 2 : 1;
        for (Source source : new Source[]{batt, radioBatt}) {
            source.vBattPrimary = source == chosen && source.vBattValid;
            source.v5vPrimary = source == chosen && !source.vBattValid && source.v5vValid;
        }
        return src;
    }

    private Source primary() {
        return batt.vBattPrimary || batt.v5vPrimary ? batt : radioBatt;
    }

    private String port(String key, Port port, boolean withData) {
        float vBattVoltage = port.vBattEnabled ? primary().vBattVoltage : 0;
        float vBattCurrent = port.vBattEnabled ? port.vBattLoadAmps : 0;
        float v5vVoltage = port.v5vEnabled ? 5.0f : 0;
        float v5vCurrent = port.v5vEnabled ? port.v5vLoadAmps : 0;
        if (withData)
            return record(key, flag(port.vBattEnabled), flag(port.v5vEnabled), vBattVoltage, vBattCurrent,
                    v5vVoltage, v5vCurrent, flag(port.dataConnected), port.errorCode);
        return record(key, flag(port.vBattEnabled), flag(port.v5vEnabled), vBattVoltage, vBattCurrent,
                v5vVoltage, v5vCurrent, port.errorCode);
    }

    private String source(String key, Source s, boolean radio) {
        boolean primary = s == primary();
        float current = 0;
        for (Port port : new Port[]{eud, pans[0], pans[1], pans[2]})
            current += primary && port.vBattEnabled ? port.vBattLoadAmps : 0;
        // Remaining time and charge are only reported by smart batteries; others leave them blank.
        String remaining = s.type == 2 ? String.valueOf(s.remainingMinutes) : "";
        String soc = s.type == 2 ? String.valueOf(s.soc) : "";
        if (radio)
            return record(key, flag(s.vBattValid), flag(s.v5vValid), flag(s.vBattPrimary), flag(s.v5vPrimary), s.type,
                    s.vBattVoltage, current, s.v5vVoltage, s.v5vValid && primary ? current : 0, remaining, soc,
                    flag(s.alertIsSoc), s.alertLevel, flag(s.dataConnected), s.errorCode);
        return record(key, flag(s.vBattValid), flag(s.vBattPrimary), s.type, s.vBattVoltage, current, s.v5vVoltage,
                remaining, soc, flag(s.alertIsSoc), s.alertLevel, flag(s.dataConnected), s.errorCode);
    }

    private static int flag(boolean b) {
        return b ? 1 : 0;
    }

    private static String record(String key, Object... params) {
        StringBuilder sb = new StringBuilder(key);
        for (Object param : params)
            sb.append((char) DLM).append(param);
        return sb.append((char) RCD).toString();
    }

    private void send(String... records) {
        output.write(STX);
        for (String r : records) {
            byte[] part = r.getBytes(StandardCharsets.UTF_8);
            output.write(part, 0, part.length);
        }
        output.write(ETX);
        notifyAll();
    }
}
