/*
 * Checks the CSV export in two steps. ExportData sends an "Export" request on the bus only when
 * both dates are set. ExportToCsv writes a header line, then the History rows of every day from
 * the first date to the second, both days included.
 */
package com.selvetix.owlUSB.MODEL;

import static com.selvetix.owlUSB.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;

class Handler_CSV_EXPORTTest {

    @Test
    void exportDataAsksForTheFileOnlyWithTwoDates() {
        init();
        Messages.clear();
        Main.CSV.ExportData(null, LocalDate.of(2026, 3, 15));
        Main.CSV.ExportData(LocalDate.of(2026, 3, 14), null);
        // Neither call with a null date may send any message that starts with "Export".
        assertFalse(Messages.stream().anyMatch(M -> M.startsWith("Export")));
        Main.CSV.ExportData(LocalDate.of(2026, 3, 14), LocalDate.of(2026, 3, 15));
        // The message is "Export2" followed by both dates in ISO form, separated by commas.
        assertTrue(Messages.contains("Export2,2026-03-14,2026-03-15"));
    }

    @Test
    void exportToCsvWritesTheHistoryRowsBetweenTheDates() throws Exception {
        startSql(true);
        // Two rows a day, at noon and an hour later, over four days. Watts holds the day number
        // and DayTotalWatts ten times it, so each output line shows which day it came from.
        for (int day = 13; day <= 16; day++) {
            long ts = LocalDateTime.of(2026, 3, day, 12, 0).toEpochSecond(ZoneOffset.UTC);
            execute("INSERT INTO History VALUES (1," + ts + "," + day + ",0.5,0.25," + day * 10 + ",1.5,0.75)",
                    "INSERT INTO History VALUES (1," + (ts + 3600) + "," + day + ",0.5,0.25," + day * 10 + ",1.5,0.75)");
        }
        File out = new File("export test.csv");
        // A file left by an earlier run is removed first, so the lines compared are this run's
        // own.
        out.delete();
        Handler_CSV_EXPORT.ExportToCsv(out.getAbsolutePath(), "2026-03-14", "2026-03-15");
        // The first and last inserted days fall outside the range. Timestamps come out quoted as
        // date and time; the other columns come out as stored.
        assertEquals(List.of("DeviceID,timestamp,Watts,Cost,CO2,DayTotalWatts,DayTotalCost,DayTotalCO2",
                "1,\"2026-03-14 12:00:00\",14,0.5,0.25,140,1.5,0.75",
                "1,\"2026-03-14 13:00:00\",14,0.5,0.25,140,1.5,0.75",
                "1,\"2026-03-15 12:00:00\",15,0.5,0.25,150,1.5,0.75",
                "1,\"2026-03-15 13:00:00\",15,0.5,0.25,150,1.5,0.75"), Files.readAllLines(out.toPath()));
    }
}
