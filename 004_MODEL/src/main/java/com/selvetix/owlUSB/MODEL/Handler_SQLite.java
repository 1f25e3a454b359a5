/*
 * Runs as the sole owner of the SQLite connection on its own thread. At start it opens the
 * database and, if no History table exists, creates History, TotalsHistory and Settings with
 * default settings. It then loads settings and the latest History day totals into CommonData.
 * After that it drains CommonData.SQLQueue once a second until the queue reference becomes null.
 * SELECT results go to CommonData.SQLResult with a message chosen by RequestType; other statements
 * run as updates inside a transaction.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Handler_SQLite implements Runnable {
    /**
     * Opened in run and used only by this thread's own methods.
     */
    private Connection c = null;

    private void ProcessQueue() {

        // Works on a copy so that other threads can keep adding while the statements run. The
        // copy and the clear happen under the queue's lock, so nothing added between them is lost.
        ArrayList<String> AL;
        synchronized (CommonData.SQLQueue) {
            AL = new ArrayList<String>(CommonData.SQLQueue);
            CommonData.SQLQueue.clear();
        }

        int i = 0;

        try {
            // With autocommit off, a whole pass runs as a few large transactions instead of one
            // per statement.
            c.setAutoCommit(false);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (String S : AL) {
            try {
                i = i+1;

                // Any statement whose text contains "SELECT", in any letter case, is run as a
                // query. Everything else is run as an update.
                if (S.toUpperCase().contains("SELECT")) {
                    // The statement stays open so the ResultSet can still be read by
                    // ProcessResults on another thread. A later query replaces it.
                    CommonData.SQLResult = c.createStatement().executeQuery(S);

                    // RequestType decides who is told: "Hist" sends "HistData", "Export" sends
                    // "Export", and any other value sends no message.
                    if (CommonData.RequestType == "Hist") CommonData.SendMsg("HistData");
                    else if(CommonData.RequestType == "Export") CommonData.SendMsg("Export");
                }
                else try (Statement Update = c.createStatement()) { Update.executeUpdate(S); }
                // The counter includes failed statements. With 2500 statements, commits happen at
                // 1000 and 2000, and the final commit after the loop covers the last 500.
                if (i%1000 ==0) c.commit();

            } catch (Exception e) {
                // A failing statement is only logged, and the rest of the batch still runs and
                // commits.
                System.out.println("SQL Error: " + S);
                System.out.println(e.getMessage());
            }
        }

        try {
            c.commit();
        } catch (SQLException throwables) {
            System.out.println("SQL commit failed");
        }

    }

    public void run() {


        try {
            Class.forName("org.sqlite.JDBC");
            // If loading the driver or connecting fails, c stays null. The table check and
            // settings load then fail inside their own catches, and the queue loop is skipped.
            c = DriverManager.getConnection("jdbc:sqlite:C:/ProgramData/2SE/2SEData.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            boolean TablesPresent = false;
            ResultSet RS = c.getMetaData().getTables(null, null, "%", null);

            while (RS.next()) {

                // Only a table named exactly "History" is looked for. When it exists, none of the
                // three tables is created, so the other two are taken to exist as well.
                if (RS.getString("TABLE_NAME").equals("History")) {
                    TablesPresent = true;
                }
            }
            if (TablesPresent == false) {
                    String SQL = "CREATE TABLE History(" +
                            "DeviceID int," +
                            "Timestamp int," +
                            "Watts int," +
                            "Cost float," +
                            "CO2 float," +
                            "DayTotalWatts int," +
                            "DayTotalCost float," +
                            "DayTotalCO2 float," +
                            "PRIMARY KEY (DeviceID,Timestamp));";

                    c.createStatement().execute(SQL);

                    SQL = "CREATE TABLE TotalsHistory(" +
                            "DeviceID int," +
                            "Date date," +
                            "DayTotalWatts int," +
                            "DayTotalCost float," +
                            "DayTotalCO2 float" +
                            ");";

                    c.createStatement().execute(SQL);

                    SQL = "CREATE TABLE Settings(" +
                            "SettingName varchar(30)," +
                            "Value varchar(50)" +
                            ");";

                    c.createStatement().execute(SQL);


                    // Defaults are stored as text. LoadSettings parses Voltage as an int and the
                    // tariff, power factor and GHG factor as floats.
                    SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('Voltage',230);";
                    c.createStatement().execute(SQL);

                    SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('Power_Factor','1.0');";
                    c.createStatement().execute(SQL);

                    SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('GHG_Factor','0.46');";
                    c.createStatement().execute(SQL);

                    SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('GraphScale','false');";
                    c.createStatement().execute(SQL);

                    SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('TariffRate','0.125');";
                    c.createStatement().execute(SQL);

                    SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('CurrencyCode','GBP');";
                    c.createStatement().execute(SQL);

            }

        } catch (Exception throwables) {
            throwables.printStackTrace();
        }

        try {
            LoadSettings(); // also loads the latest log totals
        } catch (SQLException e) {
            e.printStackTrace();
        }



        // Main sets up SQLQueue before starting this thread and marks the thread as a daemon, so
        // the loop ends with the application. Interrupts during the sleep are ignored.
        if (c!=null) while (CommonData.SQLQueue != null) {
            ProcessQueue();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) { }
        }
        else System.out.println("DATABASE NOT FOUND");
    }

    /**
     * Setting names it does not match are ignored. COM is read only if such a row exists, since
     * the defaults do not insert one.
     */
    private void LoadSettings() throws SQLException {
        ResultSet RS = null;

        try {
            RS = c.createStatement().executeQuery("SELECT * FROM Settings");
        } catch (Exception e) {
            // Settings can't be read (no connection, or no table): CommonData keeps its values.
            e.printStackTrace();
            return;
        }

        while (RS.next())
        {
            if (RS.getString("SettingName").equals("Voltage")) CommonData.Voltage = Integer.parseInt(RS.getString("Value"));
            else if (RS.getString("SettingName").equals("CurrencyCode")) CommonData.CurrencyCode = RS.getString("Value");
            else if (RS.getString("SettingName").equals("TariffRate")) CommonData.TariffRate = Float.parseFloat(RS.getString("Value"));
            else if (RS.getString("SettingName").equals("Power_Factor")) CommonData.PowerFactor = Float.parseFloat(RS.getString("Value"));
            else if (RS.getString("SettingName").equals("GHG_Factor")) CommonData.GHGFactor = Float.parseFloat(RS.getString("Value"));
            else if (RS.getString("SettingName").equals("COM")) CommonData.COMport = RS.getString("Value");
        }

        // The newest History row seeds the running day totals, so Handler_Historicals continues
        // the current day after a restart. An empty table leaves the CommonData values unchanged.
        RS = c.createStatement().executeQuery("SELECT Timestamp,DayTotalWatts,DayTotalCost,DayTotalCO2 from History ORDER BY Timestamp DESC LIMIT 1");
        while (RS.next())
        {
            CommonData.LastLogTimestamp = RS.getLong("Timestamp");
            CommonData.LastLogWatts = RS.getFloat("DayTotalWatts");
            CommonData.LastLogCost = RS.getFloat("DayTotalCost");
            CommonData.LastLogCO2 = RS.getFloat("DayTotalCO2");
        }
    }

}
