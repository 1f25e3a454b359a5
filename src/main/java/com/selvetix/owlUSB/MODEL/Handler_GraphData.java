/*
 * Turns stored energy readings into JavaFX chart series. RequestHistory builds an SQLite query for
 * a day, week, month or year around CommonData.DateSelected, marks the request as historical,
 * clears CommonData.SQLResult and puts the query at the front of CommonData.SQLQueue. Once a
 * result set is in CommonData.SQLResult, ProcessResults lays out zero-filled slots for that span
 * and fills the slots that have rows. It wraps them in one series named for CommonData.ViewingMode
 * and clears SQLResult again. ProcessLive builds the same kind of series from a snapshot of
 * CommonData.LiveQueue.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.CONTROLLER.DEBUGGER;
import com.selvetix.owlUSB.VIEW.lang;

import java.sql.Date;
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
     * Slot layout depends on Span and must match the column order of the query RequestHistory
     * built for the same Span. A null SQLResult yields a single loading point instead of slots.
     */
    public static ObservableList<XYChart.Series<String, Number>> ProcessResults(String Span) {
        ObservableList<XYChart.Data<String, Number>> ret = null;
        ResultSet RS = CommonData.SQLResult;
        float RunningTotal = 0;
        if (RS != null) {
            if (Span == "1D") {
                //Reset Array - Set the array to 00 -> 23 and all zeros
                ArrayList<XYChart.Data<String, Number>> HourlyTotals = new ArrayList<>(24);
                try {
                    //get midnight of the date
                    LocalDateTime BaseDate = CommonData.DateSelected.atStartOfDay();
                    // Pre-filling all 24 hours means hours with no rows still show as zero, and
                    // set(index, ...) below always finds a slot for hours 0 to 23.
                    for (int i = 0; i <= 23; i++) {
                        HourlyTotals.add(new XYChart.Data<>(BaseDate.plusHours(i).format(DateTimeFormatter.ofPattern("HH:00")), 0.0f));
                    }

                    RunningTotal = 0;
                    // LastMax and LastMaxCost carry the previous row's MAX(DayTotalWatts) and
                    // MAX(DayTotalCost), so each hour's amount is the growth of the running day
                    // total since the hour before.
                    float LastMax = 0;
                    float LastMaxCost = 0;
                    while (RS.next()) {
                        float WattsTotal = 0;
                        float CostTotal = 0;
                        // Column 1 is the two-digit UTC hour from strftime('%H'), read as 0 to 23
                        // and used directly as the slot index.
                        int index = RS.getInt(1); //Hour
                        System.out.println("Hour: " + RS.getInt(1));
                        System.out.println("Index: " + index);
                        // Unlike the pre-filled labels this one has no zero padding, so hour 7
                        // replaces "07:00" with "7:00".
                        String Label = index + ":00";
                        System.out.println(index + "|" + RS.getFloat(3) + "|" + RS.getFloat(2));

                        // Columns 3 and 5 are the hour's highest day totals. A drop below the
                        // previous maximum means the day total restarted, so the raw maximum is
                        // taken as the hour's amount; e.g. maxima 1.5, 3.0, 0.4 give 1.5, 1.5 and
                        // 0.4.
                        if ((RS.getFloat(3) - LastMax) < 0) {
                            WattsTotal = RS.getFloat(3);
                            CostTotal = RS.getFloat(5);
                        } else {
                            WattsTotal = RS.getFloat(3) - LastMax;
                            CostTotal = RS.getFloat(5) - LastMaxCost;
                        }
                        LastMax = RS.getFloat(3);
                        LastMaxCost = RS.getFloat(5);
                        if (CommonData.ViewingMode == "Energy") {
                            float Value = WattsTotal;
                            // Values at or below zero are drawn as zero.
                            if (Value <= 0) {
                                Value = 0;
                            }

                            HourlyTotals.set(index, new XYChart.Data<>(Label, Value));
                        } else if (CommonData.ViewingMode == "Cost") {
                            // RunningTotal is still 0 at this point, so the cost bar is the hour's
                            // cost delta, without the clamp used for energy.
                            float Value = (CostTotal - RunningTotal);
                            HourlyTotals.set(index, new XYChart.Data<>(Label, Value));
                        }

                    }
                } catch (SQLException e) {
                    DEBUGGER.DEBUG("SQL Error: " + e.getMessage());
                    System.out.println(e.getMessage());
                }

                ret = FXCollections.observableList(HourlyTotals);
            }
            if (Span == "1W") {
                //Reset Array - Set the array to 0 -6 and all zeros
                ArrayList<XYChart.Data<String, Number>> DailyTotals = new ArrayList<>(7);
                try {
                    //get midnight of the selected date
                    LocalDateTime BaseDate = CommonData.DateSelected.atStartOfDay();
                    //Loop through from 6 days ago to the selected date, adding zero elements
                    for (int i = 6; i >= 0; i--) {
                        //place zero items in each day
                        DailyTotals.add(new XYChart.Data<>(BaseDate.minusDays(i).format(DateTimeFormatter.ofPattern("dd MMM")), 0.0f));
                    }

                    // Rows are Date, DayTotalWatts and DayTotalCost from TotalsHistory for the
                    // seven dates ending at DateSelected.
                    while (RS.next()) {
                        CharSequence csLabel = RS.getString(1);
                        String Label = csLabel.toString();
                        float WattsTotal = RS.getFloat(2);
                        float CostTotal = RS.getFloat(3);
                        int index = 0;
                        try {
                            // Column 1 must be an ISO yyyy-MM-dd date; a value that fails to parse
                            // is logged and its row skipped.
                            LocalDate dt = LocalDate.parse(csLabel);
                            LocalDateTime LS = LocalDateTime.of(dt, LocalTime.MIDNIGHT);
                            index = CalculateIndex(BaseDate, LS);
                            System.out.println(BaseDate + "|" + LS + "|" + index);
                            //shift day offsets back into the 0 - 6 range
                            if (index <= 0) {
                                // Offsets -6 to 0 become slots 0 to 6: six days back lands in the
                                // first slot and DateSelected itself (offset 0) in the last.
                                index += 6;
                            }
                            System.out.println("Placed at:" + index);

                            // Relabelling with the same dd MMM pattern keeps the filled slot's
                            // label identical to the zero slot it replaces.
                            Label = LS.format(DateTimeFormatter.ofPattern("dd MMM"));
                        } catch (Exception e) {

                            DEBUGGER.DEBUG("Data Error: " + e.getMessage());
                            e.printStackTrace();
                            continue; //skip this record

                        }
                        //Place result item into the array
                        if (CommonData.ViewingMode == "Energy") {
                            // Only the column matching ViewingMode is drawn; any other mode leaves
                            // the slot at zero.
                            DailyTotals.set(index, new XYChart.Data<>(Label, WattsTotal));
                        }
                        if (CommonData.ViewingMode == "Cost") {
                            DailyTotals.set(index, new XYChart.Data<>(Label, CostTotal));
                        }

                    }
                } catch (SQLException e) {
                    DEBUGGER.DEBUG("SQL Error: " + e.getMessage());
                }

                ret = FXCollections.observableList(DailyTotals);

            }
            if (Span == "1M") {
                //Reset Array - Set the array to 0 -30 and all zeros

                ArrayList<XYChart.Data<String, Number>> DailyTotals = new ArrayList<>(32);
                try {
                    //get midnight of the selected date
                    LocalDateTime BaseDate = CommonData.DateSelected.atStartOfDay();
                    //Loop through from 30 days ago to the selected date, adding zero elements
                    for (int i = 30; i >= 0; i--) {
                        //place zero items in each day
                        DailyTotals.add(new XYChart.Data<>(BaseDate.minusDays(i).format(DateTimeFormatter.ofPattern("dd MMM")), 0.0f));
                    }
                    // The window is 31 days, from 30 days before DateSelected to DateSelected
                    // inclusive, matching the 31 pre-filled slots.
                    while (RS.next()) {
                        CharSequence csLabel = RS.getString(1);
                        String Label = csLabel.toString();
                        float WattsTotal = RS.getFloat(2);
                        float CostTotal = RS.getFloat(3);
                        int index = 0;
                        try {
                            LocalDate dt = LocalDate.parse(csLabel);
                            LocalDateTime LS = LocalDateTime.of(dt, LocalTime.MIDNIGHT);
                            index = CalculateIndex(BaseDate, LS);
                            // Offsets -30 to 0 map to slots 0 to 30, e.g. a row five days before
                            // DateSelected gives -5 + 30 = 25.
                            if (index <= 0) {
                                index += 30;
                            }
                            System.out.println(RS.getString(1) + " Placed at:" + index + "->" + WattsTotal);

                            Label = LS.format(DateTimeFormatter.ofPattern("dd MMM"));

                        } catch (Exception e) {

                            e.printStackTrace();
                            continue; //skip this record

                        }
                        //Place result item into the array
                        if (CommonData.ViewingMode == "Energy") {
                            // A failed set, such as an index outside 0 to 30, is logged with the
                            // slot and both dates, and the row is skipped.
                            try {

                                DailyTotals.set(index, new XYChart.Data<>(Label, WattsTotal));

                            } catch (Exception e) {
                                e.printStackTrace();
                                System.out.println("index:" + index + "  |SelectedDate: " + BaseDate + "  |RecordDate: " + RS.getString(1));
                                continue;
                            }
                        }
                        if (CommonData.ViewingMode == "Cost") {
                            DailyTotals.set(index, new XYChart.Data<>(Label, CostTotal));
                        }

                    }
                } catch (SQLException e) {
                    DEBUGGER.DEBUG("SQL Error: " + e.getMessage());
                }

                ret = FXCollections.observableList(DailyTotals);
            }
            if (Span == "1Y") {
                //Reset Array - Set the array to Jan - Dec and all zeros
                ArrayList<XYChart.Data<String, Number>> MonthlyTotals = new ArrayList<>(31);
                // Month names come from DateFormatSymbols for the default locale, so labels follow
                // the system language; January is slot 0.
                for (int i = 0; i <= 11; i++) {
                    String monthString = new DateFormatSymbols().getMonths()[i];

                    MonthlyTotals.add(i, new XYChart.Data<>(monthString, 0f));
                }

                try {
                    while (RS.next()) {

                        // The "date" column is the two-digit month text from strftime('%m'), which
                        // getInt reads as 1 to 12.
                        int dt = RS.getInt("date");
                        int index = dt - 1; // because the month names array is 0 based
                        String Label = new DateFormatSymbols().getMonths()[index];
                        if (CommonData.ViewingMode == "Energy") {
                            // Yearly energy totals pass through CalculateValue, which returns them
                            // unchanged.
                            MonthlyTotals.set(index, new XYChart.Data<>(Label, CalculateValue(RS.getFloat("MonthTotalWatts"))));
                        }
                        if (CommonData.ViewingMode == "Cost") {
                            MonthlyTotals.set(index, new XYChart.Data<>(Label, RS.getFloat("MonthTotalCost")));
                        }
                    }
                } catch (SQLException e) {
                    DEBUGGER.DEBUG("SQL Error: " + e.getMessage());
                }
                ret = FXCollections.observableList(MonthlyTotals);
            }

        } else {
            //If no results yet we will get NULL so return 1 element saying loading
            ArrayList<XYChart.Data<String, Number>> LoadingDataList = new ArrayList<>(1);
            // Shown whenever no result set is present, e.g. before the queued query has been
            // answered.
            LoadingDataList.add(new XYChart.Data<>(lang.Translate("DataLoad"), 0));
            ret = FXCollections.observableList(LoadingDataList);
        }

        XYChart.Series<String, Number> S = new XYChart.Series<>();
        S.setName(lang.Translate("Usage"));
        if (CommonData.ViewingMode == "Cost") {S.setName(lang.Translate("Cost"));}
        S.setData(ret);

        ArrayList<XYChart.Series<String, Number>> SeriesList = new ArrayList<>();
        SeriesList.add(S);
        ObservableList<XYChart.Series<String, Number>> Series1 = FXCollections.observableList(SeriesList);
        // Clearing the shared result means a later call sees null and shows the loading point
        // until a new result is stored, so each result set is drawn once.
        CommonData.SQLResult = null;
        return Series1;

    }

    /**
     * Adds the UTC zone's offset at date D, in whole hours, plus DST to index. DST is 0 on both
     * paths and UTC has no offset, so the returned value equals the input; only the printed value
     * is reduced modulo 24.
     */
    private static int CalculateHourFromIndex(int index, LocalDate D) {
        int DST = 0;
        System.out.println("Input is:" + index);
        System.out.println(TimeZone.getDefault().getDisplayName());
        System.out.println(TimeZone.getDefault().getID());
        TimeZone TZ = TimeZone.getTimeZone("UTC");
        if (TimeZone.getDefault().inDaylightTime(Date.valueOf(D))) {
            DST = 0;
        }
        System.out.println(TZ.getDSTSavings() / (60 * 60 * 1000));
        Date D1 = Date.valueOf(D);
        long MillisDiff = TZ.getOffset(D1.getTime());
        index += MillisDiff / (60 * 60 * 1000);
        index += DST;

        System.out.println("Output is:" + (index % 24));
        return index;
    }

    /**
     * Whole days from firstDate to LS, negative when LS is earlier.
     */
    private static int CalculateIndex(LocalDateTime firstDate, LocalDateTime LS) {

        // With both arguments at midnight the count is exact, e.g. a record six days before
        // firstDate gives -6 and the same day gives 0.
        int index = (int) ChronoUnit.DAYS.between(firstDate, LS);
        System.out.println(LS.getDayOfYear() + " - " + firstDate.getDayOfYear() + " = " + index);
        return index;
    }

    /**
     * Returns its argument unchanged.
     */
    private static float CalculateValue(float f) {
        return f;
    }

    /**
     * Only builds and queues the query; ProcessResults reads the rows once they are in
     * CommonData.SQLResult, and both must be given the same Span.
     */
    public static void RequestHistory(String Span) {
        String StartDate = "";
        LocalDate LD = CommonData.DateSelected;
        LocalDateTime LDT = LD.atTime(23, 59, 59);
        //Two date tiers for daily view, one for yearly
        Long Unix = LD.atStartOfDay(ZoneId.of("UTC")).toEpochSecond();
        Long Unix2 = LDT.atZone(ZoneId.of("UTC")).toEpochSecond();
        String SQL = "";
        StartDate = LD.toString();
        CommonData.RequestType = "Hist";
        // Clearing the old result here makes ProcessResults show the loading point until this
        // query's result arrives.
        CommonData.SQLResult = null;
        if (Span == "1D") {
            // Columns are hour, MIN and MAX of DayTotalWatts, then MIN and MAX of DayTotalCost;
            // ProcessResults reads columns 1, 3 and 5.
            SQL = "SELECT strftime('%H', timestamp, 'unixepoch'), MIN(DayTotalWatts), MAX(DayTotalWatts), MIN(DayTotalCost), MAX(DayTotalCost) FROM history ";
            SQL += " WHERE timestamp BETWEEN " + Unix + " AND " + Unix2;
            SQL += " GROUP BY strftime('%H', timestamp, 'unixepoch')";
            SQL += " ORDER BY strftime('%H', timestamp, 'unixepoch')";

        } else if (Span == "1W") {
            SQL = "SELECT Date, DayTotalWatts, DayTotalCost ";
            SQL += " FROM TotalsHistory ";
            // BETWEEN is inclusive, so the range spans seven dates, one per 1W slot.
            SQL += " WHERE Date BETWEEN date('" + StartDate + "', '-6 days')";
            SQL += " AND date('" + StartDate + "')";

        } else if (Span == "1M") {
            SQL = "SELECT Date, DayTotalWatts, DayTotalCost ";
            SQL += " FROM TotalsHistory ";
            SQL += " WHERE Date BETWEEN date('" + StartDate + "', '-30 days')";
            SQL += " AND date('" + StartDate + "')";

        } else if (Span == "1Y") {
            SQL = "SELECT strftime('%m', datetime(Date)) as date, SUM(DayTotalWatts) as MonthTotalWatts, SUM(DayTotalCost) as MonthTotalCost ";
            SQL += " FROM TotalsHistory ";
            // datetime(Date,'start of year') gives text that begins with the year; casting it to
            // int keeps those leading digits, so the filter compares just the year.
            SQL += " WHERE CAST(datetime(Date,'start of year') as int) =" + LD.getYear();
            // Grouping by month and year yields at most twelve rows, one per month slot.
            SQL += " GROUP BY strftime('%m %Y', datetime(Date))";
        }
        // Index 0 puts this query ahead of any statements already waiting in the queue.
        CommonData.SQLQueue.add(0, SQL);
    }

    public static ObservableList<XYChart.Series<String, Number>> ProcessLive() {
        //Build SeriesData in a list then clone to an observable list to avoid concurrency issues

        ArrayList<XYChart.Series<String, Number>> SeriesData = new ArrayList<>();
        ArrayList<XYChart.Data<String, Number>> Ar = new ArrayList<XYChart.Data<String, Number>>();
        @SuppressWarnings("unchecked")
        ArrayList<Data_Live> AL = (ArrayList) CommonData.LiveQueue.clone();
        for (Data_Live D : AL) {
            if (CommonData.ViewingMode == "Energy") {
                // Watts are divided by 1000, e.g. a 1500 W reading plots as 1.5.
                Ar.add(new XYChart.Data<String, Number>(D.LT.format(DateTimeFormatter.ofPattern("HH:mm:ss")), ((float) D.Watts / 1000f)));
            }
            if (CommonData.ViewingMode == "Cost") {
                // Cost is plotted as stored in the live record, with no scaling.
                Ar.add(new XYChart.Data<String, Number>(D.LT.format(DateTimeFormatter.ofPattern("HH:mm:ss")), D.Cost));
            }
        }
        XYChart.Series<String, Number> S = new XYChart.Series<>();
        S.setData(FXCollections.observableList(Ar));
        S.setName(lang.Translate("Usage"));
        if (CommonData.ViewingMode == "Cost") {S.setName(lang.Translate("Cost"));}
        SeriesData.add(S);
        return FXCollections.observableList(SeriesData);

    }

}
