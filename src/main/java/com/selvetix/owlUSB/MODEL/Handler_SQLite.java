/*
 * Runs on its own thread and owns the program's SQLite database, a file under the APPDATA folder.
 * Start-up in run() opens the connection, builds or migrates the schema, and inserts default
 * settings. It then copies the stored settings and the newest History row into CommonData. After
 * that it drains the shared CommonData.SQLQueue about once a second until the queue reference
 * becomes null. Queued statements containing SELECT leave their ResultSet in CommonData.SQLResult
 * and notify the client by message; all other statements are executed as updates inside a manually
 * committed transaction.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.CONTROLLER.DEBUGGER;
import com.selvetix.owlUSB.VIEW.lang;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Handler_SQLite implements Runnable{
    /**
     * The one connection used by every method here; it stays null if opening the database fails.
     */
    private Connection c = null;
    
    /**
     * Runs one batch as a transaction with autocommit off, committing every 1000 statements and
     * once at the end; for example, 2500 statements commit after 1000, after 2000, then the last
     * 500 in the final commit. A failing statement is logged and the rest of the batch still runs.
     */
    private void ProcessQueue(){
	
        // Copy, then clear, so the loop below works on a fixed list of statements. Other threads
        // keep adding, so both happen under the queue's lock.
        ArrayList<String> AL;
        synchronized (CommonData.SQLQueue) {
        AL = new ArrayList<>(CommonData.SQLQueue);
	CommonData.SQLQueue.clear();
        }
        
	// Counts every statement attempted, failures included, so the commit points follow position in
	// the batch.
	int i = 0;
	try {
	    // A failure here is only logged; the statements below are run either way.
	    c.setAutoCommit(false);
	} catch (SQLException ex) {
	    DEBUGGER.DEBUG("SQL Error: "+ex.getMessage());
	}
        for (String S : AL) {
            try {

                // A statement counts as a query if its uppercased text contains SELECT anywhere,
                // so "select * from History" is queried and "DELETE FROM debug" goes to
                // executeUpdate.
                i++;
                

                // Client queued a SELECT statement
                if(S.toUpperCase().contains("SELECT")){

                    //create a statement for running SQL
                    Statement St = c.createStatement();

                    //actually run the SQL query
                    CommonData.SQLResult = St.executeQuery(S);

                    //Inform client that SQL result is available
                    if(CommonData.RequestType=="Hist"){
                        // The query's Statement is left open because closing it would also close
                        // the ResultSet the client reads from SQLResult. RequestType "Hist" sends
                        // HistData, "Export" sends Export, and any other value sends nothing; a
                        // later SELECT in the same batch replaces SQLResult.
                        CommonData.SendMsg("HistData");
                    } else { 
                        if(CommonData.RequestType=="Export") {
                            CommonData.SendMsg("Export");
                        }
                    }
                    
                    // Client queued a UPDATE/INSERT/DELETE statement
                } else {
                    // try-with-resources closes each update statement, and a failed update is
                    // handled here, so it never reaches the outer catch.
                    try (Statement Update = c.createStatement()) {
                        Update.executeUpdate(S);
                    } catch (SQLException ex) {
			DEBUGGER.DEBUG("SQL Error: " + S + "  |  " + ex.getMessage()+"  |  "+S);
                        System.out.println(ex.getMessage());
			ex.printStackTrace();
                    }
                }

                // Commit every 1000 statements
                if (i % 1000 == 0) {
                    // If this commit throws, the outer catch logs it with the current statement
                    // and the loop moves on.
                    c.commit();
                }
            } catch (Exception e) {
		DEBUGGER.DEBUG("SQL Error: " + S + "  |  " + e.getMessage());
                System.out.println(e.getMessage());
            }

        }
	try {
	    // Writes whatever the batch left after its last 1000-multiple; an empty batch has nothing
	    // to commit.
	    c.commit();
	} catch (SQLException ex) {
	    DEBUGGER.DEBUG("SQL commit failed  |  " + ex.getMessage());
	}

    }
    
    @Override
    public void run() {
        
        // Loads the SQLite JDBC driver by class name before connecting; on any failure c stays
        // null and the queue loop below is skipped.
        try{
            Class.forName("org.sqlite.JDBC");
            c = DriverManager.getConnection("jdbc:sqlite:"+System.getenv("APPDATA")+"/2SE/2SEData.db");
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        
        try {

            // Only the History table is checked, so the other tables and default settings are
            // created only when History is absent.
            boolean TablesPresent = false;
            DatabaseMetaData Meta = c.getMetaData();
            ResultSet RS = Meta.getTables(null, null, "%", null);

            while(RS.next()) {
                if(RS.getString("TABLE_NAME").equals("History")){
              TablesPresent = true;
                    
              // Older History tables without a primary key are rebuilt with one
              ResultSet RS2 = Meta.getPrimaryKeys(null,null,"History");
              // A History table without a primary key is renamed, recreated with a (Timestamp,
              // DeviceID) key, and refilled by SELECT *, which depends on the old table having the
              // same eight columns in this order.
              if(!RS2.next()){
            	  DEBUGGER.DEBUG("No primary key - generated one");
                  String SQL = "alter table History RENAME TO 'History_OLD';";
                  c.createStatement().execute(SQL);
                  SQL = "CREATE TABLE History(DeviceID int,Timestamp int,Watts int,Cost float,CO2 float,DayTotalWatts int,DayTotalCost float,DayTotalCO2 float,PRIMARY KEY (`Timestamp`,`DeviceID`));";
                  c.createStatement().execute(SQL);
                  SQL="insert into History (DeviceID,Timestamp,Watts,Cost,CO2,DayTotalWatts,DayTotalCost,DayTotalCO2) Select * from History_OLD;";
                  c.createStatement().execute(SQL);
              }
            	 
            }
          }
            
            // Bare minimum of necessary tables not found, attempt to create now
                if (!TablesPresent) {
          
                // New database: creates the four tables, then seeds default Settings rows that
                // LoadSettings reads next.
                String SQL = null;

                SQL = "CREATE TABLE History(DeviceID int,Timestamp int,Watts int,Cost float,CO2 float,DayTotalWatts int,DayTotalCost float,DayTotalCO2 float,PRIMARY KEY (`Timestamp`,`DeviceID`));";
                c.createStatement().execute(SQL);

                    SQL = "CREATE TABLE `debug` (string TEXT)";
                    c.createStatement().execute(SQL);

                SQL = "CREATE TABLE TotalsHistory(DeviceID int,Date date UNIQUE,DayTotalWatts int,DayTotalCost float,DayTotalCO2 float);";
                c.createStatement().execute(SQL);

                SQL = "CREATE TABLE Settings(SettingName varchar(30) UNIQUE,Value varchar(50));";
                c.createStatement().execute(SQL);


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
                
                // Runs on every start: SettingName is UNIQUE, so OR IGNORE adds Lang=EN only when
                // no Lang row exists and never overwrites a chosen language.
                String SQL = "INSERT OR IGNORE INTO Settings (SettingName,Value) VALUES ('Lang','EN');";
                c.createStatement().execute(SQL);


                // IF NOT EXISTS makes this a no-op for a database whose debug table was just
                // created above.
                SQL = "CREATE TABLE IF NOT EXISTS `debug` (string TEXT)";

                    c.createStatement().execute(SQL);
                    
        } catch (Exception e) {
            e.printStackTrace();
            // Schema errors are reported with a DEBUG prefix, and start-up still goes on to load
            // settings and serve the queue.
            CommonData.SendMsg("DEBUG"+e.getMessage());
        }
        
        try {
            // Must follow schema setup, because it reads the Settings and History tables created
            // or migrated above.
            LoadSettings();
        } catch (SQLException e) {
            e.printStackTrace();
            CommonData.SendMsg("DEBUG"+e.getMessage());
        }
      
            // run as long as the queue exists
            if(c!=null){
                // The loop checks the reference once per batch, so setting SQLQueue to null stops
                // the thread after its current sleep.
                while(CommonData.SQLQueue!=null){
                    ProcessQueue();
                    
                    // Wait a second between batches
                    try {Thread.sleep(1000);} catch (InterruptedException e) {}
                }
            } else {
                System.out.println("DATABASE NOT FOUND");
            }
        
    }

    /**
     * Matches each Settings row by name and copies its value into CommonData, parsing Voltage as
     * an int and the three rates as floats; names it does not know are skipped, and CommonData
     * keeps its value for any setting without a row.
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
        while(RS.next()){

            if(RS.getString("SettingName").equals("Voltage")){ 
                CommonData.Voltage = Integer.parseInt(RS.getString("Value"));

            } else if(RS.getString("SettingName").equals("CurrencyCode")){
                CommonData.CurrencyCode = RS.getString("Value");

            } else if(RS.getString("SettingName").equals("TariffRate")){            
                CommonData.TariffRate = Float.parseFloat(RS.getString("Value"));

            } else if(RS.getString("SettingName").equals("Power_Factor")){
                CommonData.PowerFactor = Float.parseFloat(RS.getString("Value"));

            } else if(RS.getString("SettingName").equals("GHG_Factor")){
                CommonData.GHGFactor = Float.parseFloat(RS.getString("Value"));
            } else if(RS.getString("SettingName").equals("Lang")){
                lang.SetLang(RS.getString("Value"));
            } else if(RS.getString("SettingName").equals("COM")){
                CommonData.COMport = RS.getString("Value");
            }
        }

        // Load the latest data
        RS = c.createStatement().executeQuery("SELECT Timestamp,DayTotalWatts,DayTotalCost,DayTotalCO2 from History ORDER BY Timestamp DESC LIMIT 1");
        // LIMIT 1 yields at most one row, the highest Timestamp; an empty History leaves the
        // LastLog values unchanged.
        while(RS.next()){
            CommonData.LastLogTimestamp = RS.getLong("Timestamp");
            CommonData.LastLogWatts = RS.getFloat("DayTotalWatts");
            CommonData.LastLogCost = RS.getFloat("DayTotalCost");
            CommonData.LastLogCO2 = RS.getFloat("DayTotalCO2");
        }

    }
}
