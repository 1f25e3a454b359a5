/*
 * Checks what starting Handler_SQLite does to the database. A fresh start creates the four tables,
 * seeds the default settings, loads them into CommonData and then runs queued statements. A
 * restart on a History table with no primary key rebuilds the table and keeps both the rows and a
 * copy of them.
 */
package com.selvetix.owlUSB.MODEL;

import static com.selvetix.owlUSB.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.util.List;

import org.junit.jupiter.api.Test;

class Handler_SQLiteTest {

    @Test
    void startMakesTablesSeedsDefaultsLoadsThemAndRunsTheQueue() throws Exception {
        // These values differ from the defaults, so the asserts below show that the start loaded
        // the seeded ones.
        CommonData.Voltage = 1;
        CommonData.CurrencyCode = "USD";
        CommonData.GHGFactor = 9f;
        startSql(true);
        List<Object[]> tables = rows("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
        // SQLite orders names by their bytes, so the lowercase debug table comes last.
        assertArrayEquals(new String[]{"History", "Settings", "TotalsHistory", "debug"},
                tables.stream().map(r -> r[0]).toArray());
        assertEquals(230, CommonData.Voltage);
        assertEquals("GBP", CommonData.CurrencyCode);
        assertEquals(0.46f, CommonData.GHGFactor);
        assertEquals(0.125f, CommonData.TariffRate);
        assertEquals(1.0f, CommonData.PowerFactor);
        assertEquals("EN", rows("SELECT Value FROM Settings WHERE SettingName='Lang'").get(0)[0]);

        // A statement added straight to the queue runs with no other call; flush waits until it
        // has.
        CommonData.SQLQueue.add("INSERT INTO TotalsHistory (DeviceID,Date,DayTotalWatts) VALUES (1,'2026-01-02',5)");
        flush();
        assertEquals(5, count("SELECT DayTotalWatts FROM TotalsHistory WHERE Date='2026-01-02'"));
    }

    @Test
    void olderHistoryWithoutPrimaryKeyIsRebuiltWithOne() throws Exception {
        startSql(true);
        execute("DROP TABLE History",
                "CREATE TABLE History(DeviceID int,Timestamp int,Watts int,Cost float,CO2 float,DayTotalWatts int,DayTotalCost float,DayTotalCO2 float)",
                "INSERT INTO History VALUES (1,100,5,0,0,0,0,0),(1,200,6,0,0,0,0,0)");
        // This start is not fresh, so the file and the keyless table stay in place for the
        // rebuild.
        startSql(false);
        assertEquals(2, count("SELECT count(*) FROM History"));
        // The rows kept before the rebuild are copied to History_OLD.
        assertEquals(2, count("SELECT count(*) FROM History_OLD"));
        // Two key columns show that the rebuilt History has a composite primary key.
        assertEquals(2, count("SELECT count(*) FROM pragma_table_info('History') WHERE pk > 0"));
    }
}
