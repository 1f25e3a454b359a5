/*
 * Exports History readings for a date range as CSV text. ExportData puts the SELECT at the head of
 * the shared SQLQueue and marks RequestType as Export. Later, when RcvMessage gets the Export
 * message, WriteResults reads the shared SQLResult row by row into CSV and sends progress and the
 * finished text through SendMsg, so SQLResult must hold the query's rows by then.
 */
package com.selvetix.owlUSB.MODEL;

import static com.selvetix.owlUSB.CONTROLLER.CommonData.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class Handler_CSV_EXPORT {

    public Handler_CSV_EXPORT(){
        RegisterObject(this);
    }

    public void RcvMessage(String message){
        if (message == "Export"){
            WriteResults();
        }
    }

    public void WriteResults(){
        ResultSet RS = SQLResult;
        String CSVData = "";
        CSVData += "Device ID,Date,Watts,Cost,CO2,DayTotalWatts,DayTotalCost,DayTotalCO2" + "\n";
        int n = 0;
        try {
            while(RS.next()){
                n++;
                CSVData += RS.getString(1) + ",";
                CSVData += RS.getString(2) + ",";
                CSVData += RS.getString(3) + ",";
                CSVData += RS.getString(4) + ",";
                CSVData += RS.getString(5) + ",";
                CSVData += RS.getString(6) + ",";
                CSVData += RS.getString(7) + ",";
                CSVData += RS.getString(8) + "\n";
                // Progress carries the running row count, e.g. ExportUpdate3 after the third row.
                SendMsg("ExportUpdate"+n);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        WriteDataToFile(CSVData);
    }

    private void WriteDataToFile(String CSVData) {
        // The finished CSV goes out as the text after the Export2 prefix.
        SendMsg("Export2" + CSVData);
    }

    public void ExportData(LocalDate start, LocalDate end) {
        if (start != null && end != null) {
            RequestType = "Export";
            SQLResult = null;
            String startText = start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            String endText = end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            String SQL = "SELECT DeviceID,datetime(timestamp,'unixepoch'),Watts,Cost,CO2,DayTotalWatts,DayTotalCost,DayTotalCO2 FROM History WHERE date(timestamp, 'unixepoch') BETWEEN date('" + startText + "') AND ('" + endText + "');";
            // Index 0 places the export ahead of queries already queued.
            SQLQueue.add(0, SQL);
        }
    }
}
