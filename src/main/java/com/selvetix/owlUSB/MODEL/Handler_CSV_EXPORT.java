package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.CONTROLLER.DEBUGGER;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

/**
 * Registers itself with CommonData on construction so that messages reach RcvMessage.
 */
public class Handler_CSV_EXPORT {
    public Handler_CSV_EXPORT (){
        CommonData.RegisterObject(this);
    }
    public void RcvMessage(String message){
        if("Export".equals(message)){
            CommonData.SendMsg("Export2test");

        }
    }


    /**
     * Reads eight columns per row from CommonData.SQLResult, then builds CSV text under a fixed
     * header. Progress goes out as "ExportUpdate<n>,<max>". While reading, n stays 0. While
     * building, n runs from 1 to max, so 3 rows end with "ExportUpdate3,3".
     */
    public void WriteResults(){
        ResultSet RS = CommonData.SQLResult;
        ArrayList<String> rows = new ArrayList();
        String CSVData = "";
        CSVData+="Device ID,Date,Watts,Cost,CO2,DayTotalWatts,DayTotalCost,DayTotalCO2\n";
        int n=0;
        int max =0;
        try {
            while (RS.next()){
                max++;
                String CSVRow="";
                CSVRow+=RS.getString(1)+",";
                CSVRow+=RS.getString(2)+",";
                CSVRow+=RS.getString(3)+",";
                CSVRow+=RS.getString(4)+",";
                CSVRow+=RS.getString(5)+",";
                CSVRow+=RS.getString(6)+",";
                CSVRow+=RS.getString(7)+",";
                CSVRow+=RS.getString(8);
                rows.add(CSVRow);
                CommonData.SendMsg("ExportUpdate"+n+","+max);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        String[] Components;
        for (String row: rows){
            n++;
            // Values are taken to contain no commas. Each row is split back into the eight fields
            // joined above.
            Components = row.split(",");
            CSVData+=Components[0]+",";
            CSVData+=Components[1]+",";
            CSVData+=Components[2]+",";
            CSVData+=Components[3]+",";
            CSVData+=Components[4]+",";
            CSVData+=Components[5]+",";
            CSVData+=Components[6]+",";
            CSVData+=Components[7]+"\n";
            CommonData.SendMsg("ExportUpdate"+n+","+max);
        }

        WriteDataToFile(CSVData);
    }
    /**
     * The finished CSV is posted on the message bus with the prefix "Export2". No file is written
     * here.
     */
    private void WriteDataToFile(String CSVData){
        CommonData.SendMsg("Export2"+CSVData);
        return;
    }

    /*
    This function works as follows:
        1. Take csv filename in format "C:\Path\To\File\FileName"
        2. Format filename to "C:/Path/To/File/FileName"
        3. Queue SQLite settings into a txt
        4. Create SQL Query for CSV Export and queue into txt.
        5. Execute commands in the txt.
        6. Clean up.
    */
    public static void ExportToCsv(String filename,String fromDate, String toDate) {
        // The path goes after sqlite3's .once in quotes, where a backslash would start an escape.
        // For example, "C:\My Data\out" becomes "C:/My Data/out".
        filename = filename.replace('\\','/');
        ArrayList<String> lines = new ArrayList<>();
        // Turns on the header row and CSV mode, and sends only the next query's output to the
        // file.
        lines.add(".header on");
        lines.add(".mode csv");
        lines.add(".once \""+filename+"\"");
        // Dates are expected as yyyy-MM-dd strings. Timestamps are Unix seconds and are compared
        // by calendar day.
        lines.add("SELECT DeviceID,datetime(timestamp,'unixepoch') AS timestamp,Watts,Cost,CO2,DayTotalWatts,DayTotalCost,DayTotalCO2 FROM History WHERE date(timestamp, 'unixepoch') BETWEEN date('" + fromDate + "') AND ('" + toDate + "') ORDER BY timestamp;");
        // createTxtFile appends, so the script must be deleted after the run or its lines would
        // run again next time.
        File f = createTxtFile(System.getenv("APPDATA") + "/2SE/txtExport.txt",lines);

        // The "<" redirect needs cmd.exe. sqlite3 reads the script from stdin. Each path is quoted,
        // as a user folder may hold a space, and cmd.exe drops the first and the last quote of
        // such a line, so the whole line is quoted once more.
        String command = "\"\"C:/Program Files (x86)/2 Save Energy/OWL Software/sqlite3.exe\" \""+System.getenv("APPDATA")+"/2SE/2SEData.db\" < \""+f.getPath()+"\"\"";
        System.out.println("cmd.exe /c "+command);
        try { Process p = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", command});
            // Busy-waits for sqlite3 to exit so that the script is not deleted while it is still
            // being read.
            while(p.isAlive()){/*wait for execution process*/} //wait for command to execute
            // Repeats the delete until the file no longer exists.
            while(f.exists()){//Delete the file once its no longer needed
                try {Files.delete(f.toPath());}
                catch (IOException e) {
                }}
        } catch (IOException ex) {
            DEBUGGER.DEBUG(ex.getMessage());
        }
    }
    /**
     * Appends each line to txtPath. The File is returned even when writing failed.
     */
    static File createTxtFile(String txtPath, ArrayList<String> contents){
        File f= new File(txtPath);
        try {
            FileWriter fw = new FileWriter(f,true);
            PrintWriter pw = new PrintWriter(fw);
            for (Object line:contents) {
                pw.println(line);
            }
            pw.close();
            fw.close();
        } catch (IOException ex) {
            DEBUGGER.DEBUG(ex.getMessage());
        }
        return f;
    }

    /**
     * Does nothing unless both dates are given. Sends "Export2,<from>,<to>" with yyyy-MM-dd dates.
     */
    public void ExportData(LocalDate from, LocalDate to){
        if (from!=null && to!=null) {
            CommonData.RequestType="Export";
            CommonData.SQLResult = null;
            String fromStr = from.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            String toStr = to.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            CommonData.SendMsg("Export2," + fromStr + "," + toStr);
        }
    }

}
