/*
 * Builds JavaFX chart series for the usage graph, either from a database query result or from the
 * live reading queue. RequestHistory puts a span-specific SELECT at the front of
 * CommonData.SQLQueue and sets RequestType to "Hist". The SQL thread then runs it, stores the rows
 * in CommonData.SQLResult and signals "HistData". ProcessResults, called with the same span, turns
 * those rows into one series and clears SQLResult. ProcessLive reads CommonData.LiveQueue instead,
 * and in both paths CommonData.ViewingMode ("Energy" or "Cost") picks the plotted values and the
 * series name.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.XYChart;

public class Handler_GraphData {
    /**
     * Span must match the one given to RequestHistory, because each branch expects the columns
     * that span's query selects. If no result has arrived yet, the series holds a single "Loading
     * Data..." point instead.
     */
    public static ObservableList<XYChart.Series<String, Number>> ProcessResults(String Span) {
        ObservableList<XYChart.Data<String, Number>> ret = null;
        ResultSet RS = CommonData.SQLResult;
        // Used only by the 1D branch, to turn the cumulative hourly values into per-hour amounts.
        float RunningTotal = 0;

        if (RS != null) {
            if (Span == "1D") {

                // All 24 hours are pre-filled with zero under "HH:00" labels, so hours with no
                // rows still appear on the axis, and rows only overwrite their own slot.
                ArrayList<XYChart.Data<String, Number>> HourlyTotals = new ArrayList<XYChart.Data<String,Number>>(24);
                try {
                    LocalDateTime BaseDate = CommonData.DateSelected.atStartOfDay();
                    for (int i=0; i<=23; i++) {
                        HourlyTotals.add(new XYChart.Data<>(BaseDate.plusHours(i).format(DateTimeFormatter.ofPattern("HH:00")),0f));
                    }

                    while (RS.next()) {
                        // Column 1 is the two-digit hour from strftime('%H'). getInt turns "07"
                        // into slot 7, and the label "07:00" is built from the raw text so it
                        // matches the pre-filled label.
                        int index = RS.getInt(1);
                        String Label = RS.getString(1)+":00";

                        float WattsTotal = RS.getFloat(2);
                        float CostTotal = RS.getFloat(3);

                        // Totals are cumulative per day, so each hour shows the difference to the previous one
                        if (CommonData.ViewingMode == "Energy") {
                            // The subtraction assumes rows arrive in ascending hour order.
                            // Example: hour 00 reads 1.5, so its bar is 1.5 - 0 = 1.5; hour 01
                            // reads 2.0, so its bar is 2.0 - 1.5 = 0.5. An hour with no rows stays
                            // at zero.
                            float Value = WattsTotal-RunningTotal;

                            HourlyTotals.set(index, new XYChart.Data<>(Label, Value));
                            RunningTotal = WattsTotal;
                        }
                        else if (CommonData.ViewingMode == "Cost") {
                            float Value = CostTotal-RunningTotal;

                            HourlyTotals.set(index, new XYChart.Data<>(Label, Value));
                            RunningTotal = CostTotal;
                        }

                    }
                }
                catch (SQLException e) { e.printStackTrace(); }

                ret = FXCollections.observableList(HourlyTotals);

            }


            if (Span == "1W") {

                // Seven slots, one per day from the selected date on, matching the inclusive
                // seven-day range the 1W query selects.
                ArrayList<XYChart.Data<String, Number>> DailyTotals = new ArrayList<XYChart.Data<String,Number>>(7);
                try {

                    LocalDateTime BaseDate = CommonData.DateSelected.atStartOfDay();
                    for (int i=0; i<7; i++) {
                        DailyTotals.add(new XYChart.Data<>(BaseDate.plusDays(i).format(DateTimeFormatter.ofPattern("dd MMM")),0f));
                    }

                    while (RS.next()) {
                        CharSequence csLabel = RS.getString(1);
                        String Label = csLabel.toString();
                        float WattsTotal = RS.getFloat(2);
                        Float CostTotal = RS.getFloat(3);

                        int index = 0;
                        LocalDateTime LS;
                        try {
                            // The Date column is parsed as an ISO date. A row that fails to parse
                            // is logged and skipped. A row three days after the selected date gets
                            // index 3 and replaces that slot with a "dd MMM" label.
                            LocalDate dt = LocalDate.parse(csLabel);
                            LS = LocalDateTime.of(dt, LocalTime.MIDNIGHT);
                            index = CalculateIndex(BaseDate , LS);
                            Label = LS.format(DateTimeFormatter.ofPattern("dd MMM"));
                        }
                        catch (Exception e) { e.printStackTrace(); continue;}

                        // Daily totals are plotted as stored, with no differencing, because each
                        // TotalsHistory row already holds one day's finished total.
                        if (CommonData.ViewingMode == "Energy") DailyTotals.set(index,new XYChart.Data<>(Label, WattsTotal));
                        if (CommonData.ViewingMode == "Cost") DailyTotals.set(index,new XYChart.Data<>(Label, CostTotal));
                    }
                }
                catch (SQLException e) { e.printStackTrace(); }

                ret = FXCollections.observableList(DailyTotals);

            }


            if (Span == "1M") {

                // Thirty-one slots match the 1M query's range of the selected date plus 30 days,
                // inclusive.
                ArrayList<XYChart.Data<String, Number>> DailyTotals = new ArrayList<XYChart.Data<String,Number>>(31);
                try {

                    LocalDateTime BaseDate = CommonData.DateSelected.atStartOfDay();
                    // Labels run on past a month end when needed, so starting mid-month gives
                    // slots that span into the next month.
                    for (int i=0; i<31; i++) {
                        DailyTotals.add(new XYChart.Data<>(BaseDate.plusDays(i).format(DateTimeFormatter.ofPattern("dd MMM")),0f));
                    }

                    while (RS.next()) {
                        CharSequence csLabel = RS.getString(1);
                        String Label = csLabel.toString();
                        float WattsTotal = RS.getFloat(2);
                        Float CostTotal = RS.getFloat(3);

                        int index = 0;
                        LocalDateTime LS;
                        try {
                            LocalDate dt = LocalDate.parse(csLabel);
                            LS = LocalDateTime.of(dt, LocalTime.MIDNIGHT);
                            index = CalculateIndex(BaseDate , LS);
                            Label = LS.format(DateTimeFormatter.ofPattern("dd MMM"));
                        }
                        catch (Exception e) { e.printStackTrace(); continue;}

                        if (CommonData.ViewingMode == "Energy") DailyTotals.set(index,new XYChart.Data<>(Label, WattsTotal));
                        if (CommonData.ViewingMode == "Cost") DailyTotals.set(index,new XYChart.Data<>(Label, CostTotal));
                    }
                }
                catch (SQLException e) { e.printStackTrace(); }

                ret = FXCollections.observableList(DailyTotals);

            }

            if (Span == "1Y") {

                ArrayList<XYChart.Data<String, Number>> MonthlyTotals = new ArrayList<XYChart.Data<String,Number>>(31);
                String monthString;

                // Month labels come from the default locale's full month names, in calendar order
                // at indices 0–11.
                for (int i=0; i<= 11; i++) {
                    monthString = new DateFormatSymbols().getMonths()[i];
                    MonthlyTotals.add(i, new XYChart.Data<>(monthString,0f));
                }

                try {
                    while (RS.next()) {
                        int dt = RS.getInt("date");
                        // The "date" column is the two-digit month from strftime('%m'). getInt
                        // maps "03" to 3, and subtracting one gives slot 2, the third month.
                        int index = dt - 1;

                        monthString = new DateFormatSymbols().getMonths()[index];

                        // Both monthly sums are read with getFloat, so they keep their fractions;
                        // energy passes through CalculateValue unchanged.
                        if (CommonData.ViewingMode == "Energy") MonthlyTotals.set(index, new XYChart.Data<>(monthString, CalculateValue(RS.getFloat("MonthTotalWatts"))));
                        if (CommonData.ViewingMode == "Cost") MonthlyTotals.set(index, new XYChart.Data<>(monthString, RS.getFloat("MonthTotalCost")));
                    }

                }
                catch (SQLException e) { e.printStackTrace(); }

                ret = FXCollections.observableList(MonthlyTotals);

            }

        }
        else {
            // Shown when ProcessResults runs before the SQL thread has stored a result.
            ArrayList<XYChart.Data<String, Number>> LoadingDataList = new ArrayList<XYChart.Data<String,Number>>(1);
            LoadingDataList.add(new XYChart.Data<>("Loading Data...", 0));
            ret = FXCollections.observableList(LoadingDataList);
        }

        XYChart.Series<String, Number> S = new XYChart.Series<>();
        S.setName("Electricity Usage");
        if (CommonData.ViewingMode == "Cost") S.setName("Cost");
        S.setData(ret);

        ArrayList<XYChart.Series<String, Number>> SeriesList = new ArrayList<XYChart.Series<String, Number>>();
        SeriesList.add(S);

        ObservableList<XYChart.Series<String, Number>> Series1 = FXCollections.observableList(SeriesList);

        // Clearing the result means a second call without a new query returns the loading
        // placeholder rather than re-reading consumed rows.
        CommonData.SQLResult = null;

        return Series1;
    }

    /**
     * Both dates are at midnight, so this is an exact day count: the same day gives 0, the next
     * day gives 1, and an earlier date gives a negative number.
     */
    private static int CalculateIndex(LocalDateTime firstDate, LocalDateTime LS) {
        return (int) ChronoUnit.DAYS.between(firstDate, LS);
    }

    private static float CalculateValue(float value) {
        return value;
    }

    /**
     * Only builds and queues the query. The rows arrive later through CommonData.SQLResult, once
     * the SQL thread's next pass runs it.
     */
    public static void RequestHistory(String Span) {
        LocalDate LD = CommonData.DateSelected;
        Long Unix;
        String StartDate;
        String SQL = "";

        // Start of the selected day in UTC. The 1D query's strftime with 'unixepoch' also works in
        // UTC, so the hour groups line up with this day.
        Unix = LD.atStartOfDay(ZoneId.of("Z")).toEpochSecond();
        StartDate = LD.toString();

        CommonData.RequestType="Hist";
        // Cleared here so ProcessResults shows the loading placeholder until this query's own
        // result is stored.
        CommonData.SQLResult = null;

        if (Span == "1D") {
            // For each hour this takes the largest running day total inside it, which
            // ProcessResults then differences into per-hour amounts.
            SQL = "SELECT strftime('%H', timestamp, 'unixepoch'), MAX(DayTotalWatts), MAX(DayTotalCost) FROM history ";
            // BETWEEN is inclusive, so Unix + 86399 covers every second of the day and no second
            // of the next.
            SQL = SQL + " WHERE timestamp BETWEEN " + Unix + " AND " + (Unix + 86399);
            SQL = SQL + " GROUP BY strftime('%H', timestamp, 'unixepoch')";
        }
        else if (Span == "1W") {
            SQL = "SELECT Date, DayTotalWatts, DayTotalCost ";
            SQL = SQL + " FROM TotalsHistory ";
            SQL = SQL + " WHERE Date BETWEEN date('"+StartDate+"')";
            // The start date plus 6 days, inclusive, gives the seven days ProcessResults allots
            // slots for.
            SQL = SQL + " AND date('"+StartDate+"', '+6 days')";
        }

        else if (Span == "1M") {
            SQL = "SELECT Date, DayTotalWatts, DayTotalCost ";
            SQL = SQL + " FROM TotalsHistory ";
            SQL = SQL + " WHERE Date BETWEEN date('"+StartDate+"')";
            SQL = SQL + " AND date('"+StartDate+"', '+30 days')";
        }
        else if (Span == "1Y") {

            SQL = "SELECT strftime('%m', datetime(Date)) as date, SUM(DayTotalWatts) as MonthTotalWatts, SUM(DayTotalCost) as MonthTotalCost ";
            SQL = SQL + " FROM TotalsHistory ";
            // Casting the year-start datetime text to int keeps only its leading digits, which
            // form the year, so only rows from the selected year match.
            SQL = SQL + " WHERE CAST(datetime(Date,'start of year') as int) ="+LD.getYear();
            SQL = SQL + " GROUP BY strftime('%m %Y', datetime(Date))";
        }

        // Index 0 puts this query first in the batch that Handler_SQLite copies on its next pass,
        // ahead of pending writes.
        CommonData.SQLQueue.add(0, SQL);
    }

    public static ObservableList<XYChart.Series<String, Number>> ProcessLive() {

        ArrayList<XYChart.Series<String, Number>> SeriesData = new ArrayList<XYChart.Series<String, Number>>();
        ArrayList<XYChart.Data<String, Number>> Ar = new ArrayList<XYChart.Data<String,Number>>();

        // Iterates a clone taken at the start, so readings Handler_Live adds during the loop do
        // not change this pass.
        ArrayList<Data_Live> AL = (ArrayList<Data_Live>) CommonData.LiveQueue.clone();

        // Iterate or loop over
        // the arraylist
        for (Data_Live D : AL)
        {
            if (CommonData.ViewingMode == "Energy")
                Ar.add(new XYChart.Data<>(D.LT.format(DateTimeFormatter.ofPattern("HH:mm:ss")), (float)D.Watts/1000));

            if (CommonData.ViewingMode == "Cost")
                Ar.add(new XYChart.Data<>(D.LT.format(DateTimeFormatter.ofPattern("HH:mm:ss")), D.Cost));
        }

        XYChart.Series<String, Number> S = new XYChart.Series<>();
        S.setData(FXCollections.observableList(Ar));
        S.setName("Electricity Usage");
        if (CommonData.ViewingMode == "Cost") S.setName("Cost");

        SeriesData.add(S);

        return FXCollections.observableList(SeriesData);
    }

}
