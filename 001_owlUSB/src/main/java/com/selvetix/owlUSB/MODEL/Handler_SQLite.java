/*
 * Runs on its own thread as the reader and writer of a local SQLite database. run opens the
 * connection, creates the schema and default settings when the History table is missing, loads the
 * settings and the newest History row into CommonData, then drains CommonData.SQLQueue once a
 * second. Other threads hand in SQL as strings through that queue. A SELECT result is left in
 * CommonData.SQLResult and announced by a message chosen from CommonData.RequestType. ProcessQueue
 * and LoadSettings both use the connection c, so they only work after run has opened it.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.CONTROLLER.DEBUGGER;
import com.selvetix.owlUSB.VIEW.lang;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Handler_SQLite implements Runnable
{

/**
 * Set in run; stays null if loading the driver or opening the database fails, and then the queue
 * is never processed.
 */
private Connection c = null;

/**
 * Runs one batch of queued statements as manual-commit transactions, committing every 1000
 * statements and once at the end. For example, 2500 statements commit after the 1000th, the 2000th
 * and then the last 500. A failing statement is logged and the batch carries on.
 */
private void ProcessQueue() 
{

	// instance of ArrayList for duplicate of SQLQueue, then clear the SQL Queue. Other threads
	// keep adding, so both happen under the queue's lock.
	ArrayList<String> AL;
	synchronized (CommonData.SQLQueue)
	{
		AL = new ArrayList<String>(CommonData.SQLQueue);
		CommonData.SQLQueue.clear();
	}
	
	int i=0;
	try {
		// With auto-commit off, the statements of a batch are grouped into transactions instead of
		// each being committed on its own.
		c.setAutoCommit(false);
	} catch (SQLException e1) {
		DEBUGGER.DEBUG("SQL Error: " + e1.getMessage());
	}
	for(String S : AL)
	{
	    try
	    {	
	        i++;
	    	// Routing goes by substring, so any statement whose text contains select in any letter
	    	// case takes the query path.
	    	if (S.toUpperCase().contains("SELECT"))
	    	{
            	Statement St = c.createStatement();
            	// The result set is handed over through shared state, not returned; the message
            	// that follows tells the receiver which request it answers.
            	CommonData.SQLResult = St.executeQuery(S);

            	if (CommonData.RequestType == "Hist")
            	{
					CommonData.SendMsg("HistData");
            	} else if (CommonData.RequestType == "Export") {
					CommonData.SendMsg("Export");
            	}
	    	} else
	    	{
	    		// Non-select - use executeUpdate
            	try (Statement Update = c.createStatement()) {
					// Errors here are caught by the inner catch, so the counter has already
					// counted this statement and the batch goes on.
					Update.executeUpdate(S);
				} catch (SQLException e) {
					DEBUGGER.DEBUG("SQL Error: " + S + "  |  " + e.getMessage());
					
					System.out.println(e.getMessage());
					e.printStackTrace();
				} 
	    	}
	    	// Every 1000 records, commit
	    	if ((i % 1000) == 0)
    		{
	    		// The count includes failed statements, because i is raised before each statement
	    		// runs.
	    		c.commit();
    		}
	    }
	catch(Exception e)
	{
		DEBUGGER.DEBUG("SQL Error: " + S + "  |  " + e.getMessage());
		
		System.out.println(e.getMessage());
	}
	}
	try {
		// Commits whatever is left after the last multiple of 1000; this also runs for an empty
		// batch.
		c.commit();
	} catch (SQLException e) {
		DEBUGGER.DEBUG("SQL commit failed");
	}
}



public void run()
{
    try
    {
    	Class.forName("org.sqlite.JDBC");
    	this.c = DriverManager.getConnection("jdbc:sqlite:C:/ProgramData/2SE/2SEData.db");
    } catch ( Exception e )
    {
       e.printStackTrace();
    }
    
    // Initialise the database / create tables if they don't exist
    try
	{
	    boolean TablesPresent=false;
    	// Scans every table name for History. The full schema and the default settings are created
    	// only when it is absent, so an existing database never gets its defaults inserted again.
    	ResultSet RS = c.getMetaData()
     	        .getTables(null, null, "%", null);
        while (RS.next())
   		{
              if (RS.getString("TABLE_NAME").equals("History"))
              {
            	  TablesPresent=true;
              }
           }
       	if (TablesPresent==false)
       	{
       		// Create Historical Table
       		String SQL = "CREATE TABLE History(DeviceID int,Timestamp int,Watts int,Cost float,CO2 float,DayTotalWatts int,DayTotalCost float,DayTotalCO2 float,PRIMARY KEY (Timestamp));";
       		c.createStatement().execute(SQL);
    		// Create Debug table
    		SQL = "CREATE TABLE `debug` (string TEXT)";
       		c.createStatement().execute(SQL);
       		// Create totals table
       		SQL = "CREATE TABLE TotalsHistory(DeviceID int,Date date,DayTotalWatts int,DayTotalCost float,DayTotalCO2 float);";
       		c.createStatement().execute(SQL);
       		// Create settings table
       		SQL = "CREATE TABLE Settings(SettingName varchar(30) UNIQUE,Value varchar(50));";
       		c.createStatement().execute(SQL);
       		// Insert default settings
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
       	// Runs on every start. INSERT OR IGNORE relies on the UNIQUE SettingName, so an existing
       	// Lang row is kept and only a missing one is added; the debug table is likewise created
       	// only if absent.
       	String SQL = "INSERT OR IGNORE INTO Settings (SettingName,Value) VALUES ('Lang','EN');";
       	c.createStatement().execute(SQL);
       	SQL = "CREATE TABLE IF NOT EXISTS `debug` (string TEXT)";
   		c.createStatement().execute(SQL);
 	}
    catch (Exception e)
	{
		// Any failure skips the remaining schema steps, but run still goes on to load the
		// settings.
		e.printStackTrace();
		CommonData.SendMsg("DEBUG" + e.getMessage());
		}
	// Load the settings into CommonData
	try
	{
	    LoadSettings();
    }
	catch (SQLException e)
	{
		e.printStackTrace();
		CommonData.SendMsg("DEBUG" + e.getMessage());
	}
	
    if (c != null)
    {
		// Loops while the queue reference is non-null; the one-second sleep sets how long
		// statements gather before each batch.
		while (CommonData.SQLQueue != null) 
        {
			ProcessQueue();
	        try {
	            Thread.sleep(1000);                 //1000 milliseconds is one second.
		        } catch(InterruptedException ex) {
			}
		}
    } else
    {
    	System.out.println("DATABASE NOT FOUND");
    }
}


/**
 * Copies each known setting row into CommonData by name and ignores unknown names; a non-numeric
 * Voltage or rate throws NumberFormatException. It then reads the History row with the highest
 * Timestamp to seed the last-log totals; with an empty History table those values stay as they
 * were.
 */
private void LoadSettings() throws SQLException
{
	ResultSet RS = null;
	try {
		RS = c.createStatement().executeQuery("SELECT * FROM Settings");
	} catch (Exception e) {
		// Settings can't be read (no connection, or no table): CommonData keeps its values.
		e.printStackTrace();
		return;
	}
	while (RS.next()) {
		if (RS.getString("SettingName").equals("Voltage"))
		{
			CommonData.Voltage = Integer.parseInt(RS.getString("Value"));
		} else if (RS.getString("SettingName").equals("CurrencyCode"))
		{
			CommonData.CurrencyCode = RS.getString("Value");
		} else if (RS.getString("SettingName").equals("TariffRate"))
		{
			CommonData.TariffRate = Float.parseFloat(RS.getString("Value"));
		} else if (RS.getString("SettingName").equals("Power_Factor"))
		{
			CommonData.PowerFactor = Float.parseFloat(RS.getString("Value"));
		} else if (RS.getString("SettingName").equals("GHG_Factor"))
		{
			CommonData.GHGFactor = Float.parseFloat(RS.getString("Value"));
		} else if (RS.getString("SettingName").equals("Lang"))
		{
			// SetLang also puts an UPDATE for Lang at the head of the queue, so loading this
			// setting writes it back in the next batch.
			lang.SetLang(RS.getString("Value"));
		} else if (RS.getString("SettingName").equals("COM"))
	    {
	        CommonData.COMport = RS.getString("Value");
	    }
	}	
	// Initialise the Cumulative totals and last log values
	RS = c.createStatement().executeQuery("SELECT Timestamp,DayTotalWatts,DayTotalCost,DayTotalCO2 from History ORDER BY Timestamp DESC LIMIT 1");
	while (RS.next()) {
		CommonData.LastLogTimestamp = RS.getLong("Timestamp");
		CommonData.LastLogWatts = RS.getFloat("DayTotalWatts");
		CommonData.LastLogCost = RS.getFloat("DayTotalCost");
		CommonData.LastLogCO2 = RS.getFloat("DayTotalCO2");
	}

}

}
