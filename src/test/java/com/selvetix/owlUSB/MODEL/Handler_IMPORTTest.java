/*
 * Checks that importing an older database of hourly energy rows fills History and TotalsHistory,
 * working in blocks. The import keeps its own run of day totals: the day where the device's run
 * stands gets no total from it. LastLogTimestamp and LastLogWatts keep the values set before the
 * import.
 */
package com.selvetix.owlUSB.MODEL;

import static com.selvetix.owlUSB.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;

class Handler_IMPORTTest {

    @Test
    void importStartsANewRunAndFillsHistoryAndFullDayTotalsAcrossBlocks() throws Exception {
        startSql(true);
        // As after a device batch stored up to 2025-06-01, with its running day total.
        CommonData.LastLogTimestamp = LocalDateTime.of(2025, 6, 1, 12, 0).toEpochSecond(ZoneOffset.UTC);
        CommonData.LastLogWatts = 5000;
        // 1500 hourly rows of 600 W from midnight UTC: every whole day after the first totals
        // 24 x 600; row 1000 falls inside day 41. After hour 700, a row repeats hour 100.
        File old = new File("old_import.db");
        // A file left by an earlier run is removed, so the table is created fresh.
        old.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + old.getPath())) {
            c.createStatement().execute("CREATE TABLE energy_history (id integer PRIMARY KEY, year int, month int, day int, hour int, min int, sec int, ch1_kw_avg int, ghg int, cost int)");
            c.setAutoCommit(false);
            PreparedStatement P = c.prepareStatement("INSERT INTO energy_history (year,month,day,hour,min,sec,ch1_kw_avg,ghg,cost) VALUES (?,?,?,?,?,0,10,1,1250)");
            LocalDateTime Start = LocalDateTime.of(2025, 1, 1, 0, 0);
            for (int j = 0; j < 1501; j++) {
                // Values of j up to 700 give hours 0 to 700, j of 701 repeats hour 100, and later
                // values of j give hours 701 to 1499, so the 1501 rows hold 1500 distinct hours.
                int i = j <= 700 ? j : j == 701 ? 100 : j - 1;
                // The fields are written in the system's zone from a UTC hour, so reading them
                // back as local time gives that UTC hour again.
                LocalDateTime T = LocalDateTime.ofInstant(Start.plusHours(i).toInstant(ZoneOffset.UTC), ZoneId.systemDefault());
                P.setInt(1, T.getYear());
                P.setInt(2, T.getMonthValue());
                P.setInt(3, T.getDayOfMonth());
                P.setInt(4, T.getHour());
                P.setInt(5, T.getMinute());
                P.executeUpdate();
            }
            c.commit();
        }
        Messages.clear();
        new Handler_IMPORT().RcvMessage("StartImport" + old.getPath());
        // The 1501 source rows are reported in two blocks: rows 1 to 1000, then rows 1001 to 1501.
        assertTrue(Messages.containsAll(List.of("Importing ,1,1000", "Importing ,1001,1501", "ImportComplete")));

        // The repeated hour is dropped, which leaves 1500 History rows. 1500 hours make 62 whole
        // days plus half of a 63rd, and only the 62 whole days get totals.
        await(() -> count("SELECT count(*) FROM History") == 1500
                && count("SELECT count(*) FROM TotalsHistory WHERE Date >= '2025-01-01'") == 62);
        // The first row of the run adds nothing, so the first day totals 23 hours of 600 W.
        assertEquals(23 * 600, count("SELECT DayTotalWatts FROM TotalsHistory WHERE Date = '2025-01-01'"));
        assertEquals(61, count("SELECT count(*) FROM TotalsHistory WHERE Date > '2025-01-01' AND DayTotalWatts = 14400"));
        // The day split across the two blocks still totals a full 24 hours of 600 W.
        assertEquals(14400, count("SELECT DayTotalWatts FROM TotalsHistory WHERE Date = '2025-02-11'"));
        // The day of the device's last record gets no total from the import.
        assertEquals(0, count("SELECT count(*) FROM TotalsHistory WHERE Date = '2025-06-01'"));
        // cost 1250 is 12.5 a kWh: 600 W for an hour costs 7.5.
        assertEquals(7.5, ((Number) rows("SELECT Cost FROM History ORDER BY Timestamp LIMIT 1").get(0)[0]).doubleValue());
        // The device's run goes on from its own last record and running total.
        assertEquals(LocalDateTime.of(2025, 6, 1, 12, 0).toEpochSecond(ZoneOffset.UTC), CommonData.LastLogTimestamp);
        assertEquals(5000, CommonData.LastLogWatts);
    }
}
