/*
 * Checks how Handler_GraphData turns History and TotalsHistory rows into chart values for the day,
 * week, month and year spans, in energy and in cost mode. The rows are loaded once for all tests.
 * Each chart is requested, awaited through the "HistData" message, then read from the first series
 * of the result.
 */
package com.selvetix.owlUSB.MODEL;

import static com.selvetix.owlUSB.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Handler_GraphDataTest {

    static long At(int hour, int minute) {
        return LocalDateTime.of(2026, 3, 15, hour, minute).toEpochSecond(ZoneOffset.UTC);
    }

    static String Hist(long ts, int dayWatts, double dayCost) {
        return "(1," + ts + ",0,0,0," + dayWatts + "," + dayCost + ",0)";
    }

    @BeforeAll
    static void rows() throws Exception {
        startSql(true);
        // Five History rows fall on the selected day and one falls half an hour before it, which
        // the day chart must leave out.
        execute("INSERT INTO History VALUES " + Hist(At(1, 0), 100, 0.01) + "," + Hist(At(1, 30), 150, 0.02) + ","
                        + Hist(At(2, 0), 200, 0.03) + "," + Hist(At(2, 30), 260, 0.05) + "," + Hist(At(5, 0), 400, 0.06)
                        + "," + Hist(At(0, 0) - 1800, 999, 9),
                "INSERT INTO TotalsHistory VALUES (1,'2026-03-15',1000,1.25,0),(1,'2026-03-12',700,0.5,0),"
                        + "(1,'2026-03-08',999,0.75,0),(1,'2026-02-13',300,0.5,0),(1,'2026-02-12',50,0.5,0),"
                        + "(1,'2026-01-05',250.5,0.25,0),(1,'2025-03-01',5000,9,0)");
    }

    /** The chart values for a span and mode, as Reload and the "HistData" message get them. */
    static List<Double> Chart(String Span, String Mode) throws Exception {
        CommonData.ViewingMode = Mode;
        CommonData.DateSelected = LocalDate.of(2026, 3, 15);
        Messages.clear();
        Handler_GraphData.RequestHistory(Span);
        await(() -> Messages.contains("HistData"));
        return Handler_GraphData.ProcessResults(Span).get(0).getData().stream()
                .map(D -> D.getYValue().doubleValue()).collect(Collectors.toList());
    }

    @Test
    void eachSpanPlacesItsValues() throws Exception {
        List<Double> Day = Chart("1D", "Energy");
        assertEquals(24, Day.size());
        // Each hour gets the rise of the running day total since the last row before that hour:
        // hour 1 ends at 150, up from 0; hour 2 ends at 260, so 110; hour 5 ends at 400, so 140.
        assertEquals(List.of(0.0, 150.0, 110.0, 0.0, 0.0, 140.0), Day.subList(0, 6));
        assertEquals(0.0, Day.subList(6, 24).stream().mapToDouble(D -> D).sum());

        List<Double> Week = Chart("1W", "Energy");
        // The week is the seven days ending on the selected day: the row three days earlier lands
        // at index 3, and the one seven days earlier is left out.
        assertEquals(List.of(0.0, 0.0, 0.0, 700.0, 0.0, 0.0, 1000.0), Week);

        List<Double> Month = Chart("1M", "Energy");
        assertEquals(31, Month.size());
        // Index 0 of the month is thirty days before the selected day; the row one day earlier
        // than that is left out.
        assertEquals(300.0, Month.get(0));
        assertEquals(999.0, Month.get(23));
        assertEquals(700.0, Month.get(27));
        assertEquals(1000.0, Month.get(30));
        assertEquals(2999.0, Month.stream().mapToDouble(D -> D).sum());

        List<Double> Year = Chart("1Y", "Energy");
        assertEquals(12, Year.size());
        // The year holds the calendar months of the selected year, indexed from January: January
        // is 250.5, February is 300 plus 50, and the third month is 1000, 700 and 999 together.
        // The row a year earlier is left out.
        assertEquals(250.5, Year.get(0));
        assertEquals(350.0, Year.get(1));
        assertEquals(2699.0, Year.get(2));
        assertEquals(3299.5, Year.stream().mapToDouble(D -> D).sum());
    }

    @Test
    void costModeGivesTheCosts() throws Exception {
        List<Double> Day = Chart("1D", "Cost");
        // Cost mode takes the same rises on DayTotalCost: 0.02 from 0, then 0.05 less 0.02, then
        // 0.06 less 0.05.
        assertEquals(0.02, Day.get(1), 1e-6);
        assertEquals(0.03, Day.get(2), 1e-6);
        assertEquals(0.01, Day.get(5), 1e-6);

        assertEquals(1.25, Chart("1W", "Cost").get(6), 1e-6);
        // The selected month's costs of 1.25, 0.5 and 0.75 add up to 2.5.
        assertEquals(2.5, Chart("1Y", "Cost").get(2), 1e-6);
        // ViewingMode is shared static state, so it is put back for the other test.
        CommonData.ViewingMode = "Energy";
    }
}
