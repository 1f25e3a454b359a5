/*
 * Turns stored energy history and live readings into JavaFX chart series. RequestHistory builds a
 * SQL query for a span around DateSelected, sets RequestType to Hist, clears SQLResult and puts
 * the query at the head of SQLQueue. ProcessResults then reads SQLResult for the same span into
 * zero-filled hour, day or month slots and clears SQLResult again; while no result is there it
 * returns a Loading placeholder. ViewingMode picks watts or cost values and the series name, both
 * in ProcessResults and in ProcessLive, which charts a copy of LiveQueue.
 */
package com.selvetix.owlUSB.MODEL;

import static com.selvetix.owlUSB.CONTROLLER.CommonData.*;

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
import java.util.TimeZone;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.XYChart;

public class Handler_GraphData {

    /**
     * The Span given here must match the one given to RequestHistory, since each branch expects
     * that query's columns: hour and day totals for 1D, an ISO date and totals for 1W and 1M, and
     * named month columns for 1Y.
     */
    public static ObservableList<XYChart.Series<String, Number>> ProcessResults(String Span){
        ObservableList<XYChart.Data<String,Number>> ret = null;
        ResultSet RS = SQLResult;
        float WattsTotal;
        float CostTotal;
        float RunningTotal = 0;
        if (RS != null){
            if (Span == "1D"){
                // One slot per local hour from midnight of DateSelected, each starting at zero so
                // hours without rows still plot.
                ArrayList<XYChart.Data<String,Number>> HourlyTotals = new ArrayList<XYChart.Data<String,Number>>(24);
                try {
                    LocalDateTime BaseDate = DateSelected.atStartOfDay();
                    for(int i=0;i<=23;i++){
                        HourlyTotals.add(new XYChart.Data(BaseDate.plusHours(i).format(DateTimeFormatter.ofPattern("HH:00")),0f));
                    }
                    // The day totals rise through the day, so each hour's value is its total minus
                    // the previous row's; e.g. totals 120 then 150 give 30 for the second hour.
                    RunningTotal = 0;
                    while(RS.next()) {
                        int index = RS.getInt(1);
                        // Column 1 is the UTC hour from the query, and shifting it by the local
                        // offset gives the slot, e.g. UTC 23 at +2 h lands in slot 1.
                        index = CalculateHourFromIndex(index,DateSelected);
                        String Label = index + ":00";
                        WattsTotal = RS.getFloat(2);
                        CostTotal = RS.getFloat(3);
                        if (ViewingMode == "Energy") {
                            float Value = WattsTotal - RunningTotal;
                            // A total lower than the previous row's would give a negative bar, so
                            // it is shown as 0.
                            if (Value <= 0f){
                                Value = 0;
                            }
                            HourlyTotals.set(index, new XYChart.Data(Label, Value));
                            RunningTotal = WattsTotal;
                        }
                        if (ViewingMode == "Cost") {
                            // Divided by 100 as in the week and month views.
                            float Value = (CostTotal- RunningTotal)/100;
                            // e.g. cost totals 250 then 400 give (400 - 250) / 100 = 1.5.
                            HourlyTotals.set(index, new XYChart.Data(Label, Value));
                            RunningTotal = CostTotal;
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                ret = FXCollections.observableList(HourlyTotals);
            }
            if (Span == "1W"){
                ArrayList<XYChart.Data<String,Number>> DailyTotals = new ArrayList<>(7);
                try {
                    LocalDateTime BaseDate = DateSelected.atStartOfDay();
                    // Seven slots, oldest first, from six days before DateSelected up to
                    // DateSelected, matching the query's date range.
                    for(int i=6;i>=0;i--){
                        DailyTotals.add(new XYChart.Data(BaseDate.minusDays(i).format(DateTimeFormatter.ofPattern("dd MMM")),0f));
                    }
                    while(RS.next()){
                        String Label = RS.getString(1);
                        WattsTotal = RS.getFloat(2);
                        CostTotal = RS.getFloat(3);
                        int index = 0;
                        try {
                            LocalDate dt = LocalDate.parse(Label);
                            LocalDateTime LS = LocalDateTime.of(dt, LocalTime.MIDNIGHT);
                            // Days from DateSelected are -6 to 0 for rows in range, so adding 6
                            // gives the slot; a row three days earlier gives -3 + 6 = 3.
                            index = CalculateIndex(BaseDate,LS) + 6;
                            Label = LS.format(DateTimeFormatter.ofPattern("dd MMM"));
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            continue;
                        }
                        if (ViewingMode == "Energy"){
                            DailyTotals.set(index,new XYChart.Data(Label,WattsTotal));
                        }
                        if (ViewingMode == "Cost"){
                            DailyTotals.set(index,new XYChart.Data(Label,CostTotal/100));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                ret = FXCollections.observableList(DailyTotals);
            }
            if (Span == "1M"){
                ArrayList<XYChart.Data<String,Number>> DailyTotals = new ArrayList<>(31);
                try {
                    LocalDateTime BaseDate = DateSelected.atStartOfDay();
                    // Thirty-one slots from 30 days before DateSelected, oldest first; the +30
                    // below maps offsets -30..0 onto them the same way.
                    for(int i=30;i>=0;i--){
                        DailyTotals.add(new XYChart.Data(BaseDate.minusDays(i).format(DateTimeFormatter.ofPattern("dd MMM")),0f));
                    }
                    while(RS.next()){
                        String Label = RS.getString(1);
                        WattsTotal = RS.getFloat(2);
                        CostTotal = RS.getFloat(3);
                        int index = 0;
                        try {
                            LocalDate dt = LocalDate.parse(Label);
                            LocalDateTime LS = LocalDateTime.of(dt, LocalTime.MIDNIGHT);
                            index = CalculateIndex(BaseDate,LS) + 30;
                            Label = LS.format(DateTimeFormatter.ofPattern("dd MMM"));
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            continue;
                        }
                        if (ViewingMode == "Energy"){
                            DailyTotals.set(index,new XYChart.Data(Label,WattsTotal));
                        }
                        if (ViewingMode == "Cost"){
                            DailyTotals.set(index,new XYChart.Data(Label,CostTotal/100));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                ret = FXCollections.observableList(DailyTotals);
            }
            if (Span == "1Y"){
                ArrayList<XYChart.Data<String,Number>> MonthlyTotals = new ArrayList<>(31);
                // Twelve slots named by the default locale's month names, January first, each
                // starting at zero.
                for (int i=0;i<=11;i++){
                    String monthString = new DateFormatSymbols().getMonths()[i];
                    MonthlyTotals.add(i,new XYChart.Data((monthString), 0f));
                }
                try {
                    while(RS.next()){
                        // The date alias is the two-digit month number from strftime('%m'), e.g.
                        // 03 for March.
                        int dt = RS.getInt("date");
                        int index = dt-1; //Converts JAN = 0, FEB = 1 (etc)
                        String Label = new DateFormatSymbols().getMonths()[index];
                        if (ViewingMode == "Energy"){
                            MonthlyTotals.set(index,new XYChart.Data(Label, CalculateValue(RS.getFloat("MonthTotalWatts"))));
                        }
                        if (ViewingMode == "Cost"){
                            MonthlyTotals.set(index,new XYChart.Data(Label, RS.getFloat("MonthTotalCost")/100));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                ret = FXCollections.observableList(MonthlyTotals);
            }

        }
        else {
            //Placeholder entry while data is loading
            ArrayList<XYChart.Data<String,Number>> LoadingDataList = new ArrayList<>(1);
            LoadingDataList.add(new XYChart.Data("Loading Data...",0));
            ret = FXCollections.observableList(LoadingDataList);
        }
        XYChart.Series<String,Number> S = new XYChart.Series<>();
        S.setName("Electricity Usage");
        if(ViewingMode == "Cost"){
            S.setName("Cost");
        }
        S.setData(ret);
        ArrayList<XYChart.Series<String,Number>> SeriesList = new ArrayList<>();
        SeriesList.add(S);
        ObservableList<XYChart.Series<String,Number>> Series1 = FXCollections.observableList(SeriesList);
        // Clearing the shared result makes the next call return the Loading placeholder until
        // SQLResult is set again.
        SQLResult = null;
        return Series1;
    }

    /**
     * Adds the zone's offset at the start of the date, daylight saving included, in whole hours
     * and wraps into 0..23. For example, UTC hour 23 with +2 h gives 25, which becomes 1, and -3
     * becomes 21.
     */
    private static int CalculateHourFromIndex(int index, LocalDate date) {
        //Apply Timezone Shift and calculate Hour of Day
        TimeZone TZ = TimeZone.getDefault();
        // The offset is taken once at local midnight, so every row of the day gets the same shift.
        long MillisDiff = TZ.getOffset(date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        index += MillisDiff/(1000*60*60);

        return ((index % 24) + 24) % 24;
    }

    private static int CalculateIndex(LocalDateTime firstDate,LocalDateTime LS) {
        // Whole days from the first date to the row date, negative when the row is earlier; times
        // of day are dropped before counting.
        return (int) ChronoUnit.DAYS.between(firstDate.toLocalDate(), LS.toLocalDate());
    }

    /**
     * Returns its input unchanged; only the 1Y energy values pass through it.
     */
    private static float CalculateValue(float value) {
        return value;
    }

    public static void RequestHistory(String Span){
        LocalDate LD = DateSelected;
        Long Unix = LD.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        String StartDate = LD.toString();
        String SQL = "";
        RequestType = "Hist";
        SQLResult = null;
        //Build SQL Query for the selected Time Range
        if (Span == "1D") {
            // Grouping by UTC hour and taking MAX of the day totals gives the last total reached
            // in each hour, which ProcessResults turns into per-hour differences.
            SQL = "SELECT strftime('%H', timestamp, 'unixepoch'), MAX(DayTotalWatts), MAX(DayTotalCost) FROM history ";
            // Unix is local midnight of DateSelected in epoch seconds, and adding 86399 reaches
            // that day's last second.
            SQL += " WHERE timestamp BETWEEN " + (Unix) + " AND " + (Unix + 86399);
            SQL += " GROUP BY strftime('%H', timestamp, 'unixepoch')";
            // In time order, so a local day that spans two UTC dates keeps its hours in sequence.
            SQL += " ORDER BY MIN(timestamp)";
        }
        else
        if (Span == "1W") {
            SQL = "SELECT Date, DayTotalWatts, DayTotalCost ";
            SQL += " FROM TotalsHistory ";
            // Seven dates inclusive, six days before DateSelected through DateSelected, one per 1W
            // chart slot.
            SQL += " WHERE Date BETWEEN date('" + StartDate + "', '-6 days')";
            SQL += " AND date('" + StartDate + "')";
        }
        else
        if (Span == "1M") {
            SQL = "SELECT Date, DayTotalWatts, DayTotalCost ";
            SQL += " FROM TotalsHistory ";
            // Thirty-one dates inclusive, matching the 31 slots of the 1M chart.
            SQL += " WHERE Date BETWEEN date('" + StartDate + "', '-30 days')";
            SQL += " AND date('" + StartDate + "')";
        }
        else
        if (Span == "1Y") {
            // Sums each month's day totals and returns the month number under the alias date,
            // which the 1Y branch of ProcessResults reads by name.
            SQL =   "SELECT strftime('%m', datetime(Date)) as date, SUM(DayTotalWatts) as MonthTotalWatts, SUM(DayTotalCost) as MonthTotalCost ";
            SQL +=  " FROM TotalsHistory ";
            // Casting the start-of-year datetime text to int keeps only its leading year digits,
            // so this selects rows in the selected year.
            SQL += " WHERE CAST(datetime(Date,'start of year') as int) =" + LD.getYear();
            SQL += " GROUP BY strftime('%m %Y', datetime(Date))";
        }
        // Index 0 places the history query ahead of queries already queued.
        SQLQueue.add(0,SQL);
    }

    /**
     * Charts a shallow copy of LiveQueue so the loop does not iterate the shared list itself; each
     * point is labelled with the reading's time as HH:mm:ss.
     */
    public static ObservableList<XYChart.Series<String,Number>> ProcessLive(){
        ArrayList<XYChart.Series<String,Number>> SeriesData = new ArrayList<>();
        ArrayList<XYChart.Data<String,Number>> Ar = new ArrayList<>();
        ArrayList<Data_Live> AL = (ArrayList<Data_Live>)LiveQueue.clone();
        for (Data_Live D : AL) {
            if(ViewingMode == "Energy"){
                // Energy values are Watts divided by 1000, e.g. 1500 becomes 1.5; cost values are
                // plotted as stored.
                Ar.add((new XYChart.Data(D.LT.format(DateTimeFormatter.ofPattern("HH:mm:ss")),(float)D.Watts/1000.0f)));
            }
            if (ViewingMode == "Cost"){
                Ar.add(new XYChart.Data(D.LT.format(DateTimeFormatter.ofPattern("HH:mm:ss")),D.Cost));
            }
        }
        XYChart.Series<String,Number> S = new XYChart.Series<>();
        S.setData(FXCollections.observableList(Ar));
        S.setName("Electricity Usage");
        if (ViewingMode == "Cost"){
            S.setName("Cost");
        }
        SeriesData.add(S);
        return FXCollections.observableList(SeriesData);
    }
}
