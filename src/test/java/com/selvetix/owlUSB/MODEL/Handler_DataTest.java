package com.selvetix.owlUSB.MODEL;

import static com.selvetix.owlUSB.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class Handler_DataTest {

    /** An 11-byte packet: the ten bytes given, then the low 8 bits of their sum. */
    static byte[] Packet(int... b) {
        byte[] P = new byte[11];
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            P[i] = (byte) (i < b.length ? b[i] : 0);
            sum += P[i];
        }
        P[10] = (byte) sum;
        return P;
    }

    /** A reading of the given type at a time (local fields, as the device sends them). */
    static byte[] Reading(int type, long epoch, int raw) {
        LocalDateTime T = LocalDateTime.ofInstant(Instant.ofEpochSecond(epoch), ZoneId.systemDefault());
        return Packet(type, T.getYear() % 100, T.getMonthValue(), T.getDayOfMonth(), T.getHour(), T.getMinute(),
                1250 & 0xFF, 1250 >> 8, raw & 0xFF, raw >> 8);
    }

    static byte[] Wait() {
        return Packet(169, 'W', 'A', 'I', 'T');
    }

    /**
     * From 20:00 UTC on 2025-03-10 to 04:00 UTC the next day, every 30 minutes, then WAIT: 1610 W
     * each, so each record after the first of a run adds 805 Wh and 0.100625 to the day totals.
     */
    static final long BatchStart = LocalDateTime.of(2025, 3, 10, 20, 0).toEpochSecond(ZoneOffset.UTC);

    static void SendBatch(Handler_Data Data, byte[]... AfterFourth) {
        Data.HistOut = new Thread_TimeoutHist();
        for (int i = 0; i <= 16; i++) {
            Data.ProcessHeader(11, Reading(89, BatchStart + i * 1800L, 100));
            if (i == 3) for (byte[] P : AfterFourth) Data.ProcessHeader(11, P);
        }
        Data.ProcessHeader(11, Wait());
    }

    /** Whether a reply was tried since the messages were cleared: without a port it fails. */
    static boolean Replied() {
        return Messages.stream().anyMatch(M -> M.startsWith("DEBUGReply Failed"));
    }

    @Test
    void findComPortConnectsToTheDeviceOnCOM3KeepsTheStoredDayTotalsAndAZeroPacketDisconnects() throws Exception {
        startSql(true);
        CommonData.Voltage = 230;
        CommonData.USBCONNECTED = false;
        Process stub = new ProcessBuilder("python3", new File("../stubs/owl_usb.py").getAbsolutePath(), "COM3").start();
        List<String> said = new CopyOnWriteArrayList<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(stub.getInputStream())).lines().forEach(said::add));
        reader.setDaemon(true);
        reader.start();
        Handler_ComPort Com = new Handler_ComPort();
        try {
            await(() -> new File("COM3").exists());
            Handler_Data Data = new Handler_Data(Com);
            // A batch stored before the device was unplugged.
            SendBatch(Data);
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Data.FindComPort());
            assertTrue(CommonData.USBCONNECTED);
            assertEquals("COM3", CommonData.COMport);
            await(() -> said.contains("owl_usb: handshake answered (90)"));

            // After the connect the device sends its batch again, from later in the stored day:
            // the records stored already leave that day's total as it was.
            for (int i = 0; i <= 16; i++) Data.ProcessHeader(11, Reading(89, BatchStart + 7200L + i * 1800L, 100));
            Data.ProcessHeader(11, Wait());
            flush();
            assertEquals("COM3", rows("SELECT Value FROM Settings WHERE SettingName = 'COM'").get(0)[0]);
            assertEquals(7 * 805, count("SELECT DayTotalWatts FROM TotalsHistory WHERE Date = '2025-03-10'"));

            // Ending the device sends a zero packet: the read loop disconnects and returns.
            Messages.clear();
            stub.destroy();
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new Handler_Data(Com).ProcessComPort());
            assertFalse(CommonData.USBCONNECTED);
            assertNull(CommonData.COMport);
            assertTrue(Messages.contains("USBDISCONNECT"));
            // The read loop started the history countdown.
            assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(T -> T.getName().equals("HistTimeout")));
        } finally {
            if (Com.serialPort != null && Com.serialPort.isOpened()) Com.serialPort.closePort();
            stub.destroy();
            stub.waitFor();
            CommonData.USBCONNECTED = false;
        }
    }

    @Test
    void historyBatchIsStoredWithDayTotalsAndABadChecksumDropsIt() throws Exception {
        startSql(true);
        CommonData.Voltage = 230;
        CommonData.GHGFactor = 0.46f;
        Handler_Data Data = new Handler_Data(new Handler_ComPort());
        Messages.clear();
        // A record dated a month ahead (a device clock set wrong) is dropped and changes no total.
        SendBatch(Data, Reading(89, System.currentTimeMillis() / 1000 + 30 * 86400L, 100));
        await(() -> count("SELECT count(*) FROM History") == 17);
        flush();
        assertTrue(Replied()); // the 165, on a test without a port

        Object[] Day = rows("SELECT DayTotalWatts, DayTotalCost, DayTotalCO2 FROM TotalsHistory WHERE Date = '2025-03-10'").get(0);
        assertEquals(7 * 805, ((Number) Day[0]).intValue());
        assertEquals(7 * 0.100625, ((Number) Day[1]).doubleValue(), 1e-4);
        assertEquals(7 * 805 * 0.46, ((Number) Day[2]).doubleValue(), 0.01);
        Object[] Last = rows("SELECT Watts, DayTotalWatts FROM History ORDER BY Timestamp DESC LIMIT 1").get(0);
        assertEquals(1610, ((Number) Last[0]).intValue());
        assertEquals(9 * 805, ((Number) Last[1]).intValue());
        assertEquals(0, count("SELECT count(*) FROM TotalsHistory WHERE Date <> '2025-03-10'"));

        // The same batch again: the records stored already change nothing.
        SendBatch(Data);
        flush();
        assertEquals(7 * 805, count("SELECT DayTotalWatts FROM TotalsHistory WHERE Date = '2025-03-10'"));
        assertEquals(1, count("SELECT count(*) FROM TotalsHistory"));

        Messages.clear();
        byte[] Bad = Reading(89, BatchStart + 20 * 3600L, 100);
        Bad[10]++;
        Data.ProcessHeader(11, Reading(89, BatchStart + 19 * 3600L, 100));
        Data.ProcessHeader(11, Bad);
        Data.ProcessHeader(11, Wait());
        Thread.sleep(500);
        flush();
        assertEquals(17, count("SELECT count(*) FROM History"));
        assertTrue(Messages.contains("DEBUGCSUM FAILED AT RECORD: 2 OF 2"));
        assertFalse(Replied());
    }

    @Test
    void historyCountdownSendsLiveDataOnceTenSecondsAfterTheLastRecord() throws Exception {
        init();
        // Countdowns that earlier read loops started would count too.
        for (Thread T : Thread.getAllStackTraces().keySet()) {
            if (T.getName().equals("HistTimeout")) { T.interrupt(); T.join(5000); }
        }
        Thread_TimeoutHist Out = new Thread_TimeoutHist();
        Thread T = new Thread(Out);
        T.setDaemon(true);
        Messages.clear();
        CommonData.HistRunning = true;
        try {
            long Start = System.currentTimeMillis();
            T.start();
            Thread.sleep(3000);
            assertFalse(Messages.contains("LiveData"));
            Out.ResetCounter(); // a record arrives
            T.join(20000);
            assertFalse(T.isAlive());
            assertTrue(System.currentTimeMillis() - Start >= 12500);
            assertEquals(1, Messages.stream().filter("LiveData"::equals).count());
        } finally {
            CommonData.HistRunning = false;
        }
    }

    @Test
    void liveReadingsAreDecodedQueuedAndCapped() throws Exception {
        init();
        CommonData.Voltage = 230;
        CommonData.LiveQueue.clear();
        Handler_Data Data = new Handler_Data(new Handler_ComPort());
        long now = System.currentTimeMillis() / 1000;
        Messages.clear();
        Data.ProcessHeader(11, Reading(81, now, 100));
        Data_Live L = CommonData.LiveQueue.get(0);
        assertEquals(100 * 0.07 * 230, L.Watts, 1e-6);
        assertEquals(12.5f * 1610 / 1000 / 100, L.Cost, 1e-5);
        assertTrue(Messages.contains("LiveData"));

        for (int raw = 2; raw <= 80; raw++) Data.ProcessHeader(11, Reading(81, now, raw));
        assertEquals(75, CommonData.LiveQueue.size());
        assertEquals(80 * 0.07 * 230, CommonData.LiveQueue.get(74).Watts, 1e-6);
        assertEquals(6 * 0.07 * 230, CommonData.LiveQueue.get(0).Watts, 1e-6);

        byte[] Bad = Reading(81, now, 81);
        Bad[10]++;
        Data.ProcessHeader(11, Bad);
        assertEquals(80 * 0.07 * 230, CommonData.LiveQueue.get(74).Watts, 1e-6);
    }
}
