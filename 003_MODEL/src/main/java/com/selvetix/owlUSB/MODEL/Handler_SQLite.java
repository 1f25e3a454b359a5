package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class Handler_SQLite implements Runnable{

	private Connection connection = null;
	
	/**
	 * This class is used to access a pre-existing sql lite database or create a new database first
	 */

	public Handler_SQLite() {
	}


	/*
	 * Process all database queries in the queue
	 */
	private void ProcessQueue() {
		// The loop works on a copy, so the shared queue can be cleared and refilled while these
		// statements run. Other threads keep adding, so the copy and the clear happen under the
		// queue's lock.
		ArrayList<String> queued;
		synchronized (CommonData.SQLQueue) {
			queued = new ArrayList<String>(CommonData.SQLQueue);
			CommonData.SQLQueue.clear();
		}
		int i =0;
		try {
			// With auto-commit off, writes are grouped into transactions. They commit every 1000
			// statements and once more at the end.
			connection.setAutoCommit(false);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		// loop through SQL statements and execute
		for (String sql:queued){
			try {

				i++;
				// Statements are routed by their text. Any statement containing SELECT, in any
				// case, goes through executeQuery.
				if (sql.toUpperCase().contains("SELECT"))
				{	
					// execute query and store result
					Statement statement = connection.createStatement();
					// The result set stays open in a shared field for the GUI to read. The next
					// SELECT replaces it.
					CommonData.SQLResult =  statement.executeQuery(sql);
					if (CommonData.RequestType == "Hist") {// Notify GUI data is available
						CommonData.SendMsg("HistData");
					}
					else if (CommonData.RequestType == "Export") {// Notify GUI data is available
						CommonData.SendMsg("Export");
					}
				}
				else { // execute standard query
					try (Statement update = connection.createStatement()) {
						update.executeUpdate(sql);
					}
				}
				// The counter includes SELECTs and failed statements.
				if (i % 1000 ==0){ // commit every 1000 records
					connection.commit();
				}
			} catch (Exception e) { // print error to terminal but continue to execute remaining queue
				System.out.println("SQL Error: "+sql);
				System.out.println(e.getMessage());
			}
		}
		try {
			connection.commit(); // final commit
		} catch (SQLException e) {
			System.out.println("SQL commit failed");
		}

	}

	@Override
	public void run() {

		// open the database
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:C:/ProgramData/2SE/2SEData.db");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Check the database is present, If not, we need to build it.
		try {
			ResultSet result;
			boolean TablesPresent = false;
				// Only the History table is checked. If it exists, TotalsHistory and Settings are
				// assumed to exist too.
				result = connection.getMetaData().getTables(null, null, "%", null);
				while (result.next()) {
					if (result.getString("TABLE_NAME").equals("History"))
					{
						TablesPresent = true;	
						break;
					}
				}

				// If required tables aren't present, build the database
				if (!TablesPresent) {
					String SQL = "CREATE TABLE History"
							+ "(DeviceID int,"
							+ "Timestamp int,"
							+ "Watts int,"
							+ "Cost float,"
							+ "CO2 float,"
							+ "DayTotalWatts int,"
							+ "DayTotalCost float,"
							+ "DayTotalCO2 float,"
							+ "PRIMARY KEY (DeviceID,Timestamp));";
					connection.createStatement().execute(SQL);
					
					SQL = "CREATE TABLE TotalsHistory"
							+ "(DeviceID int,"
							+ "Date date,"
							+ "DayTotalWatts int,"
							+ "DayTotalCost float,"
							+ "DayTotalCO2 float);";
					connection.createStatement().execute(SQL);
					
					SQL = "CREATE TABLE Settings"
							+ "(SettingName varchar(30),"
							+ "Value varchar(50));";
					connection.createStatement().execute(SQL);
					
					// No COM row is inserted, so COMport keeps its existing value until one is
					// stored.
					SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('Voltage',230);";
					connection.createStatement().execute(SQL);

					SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('Power_Factor','1.0');";
					connection.createStatement().execute(SQL);

					SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('GHG_Factor','0.46');";
					connection.createStatement().execute(SQL);

					SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('GraphScale','false');";
					connection.createStatement().execute(SQL);
					
					SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('TariffRate','0.125');";
					connection.createStatement().execute(SQL);
					
					SQL = "INSERT INTO Settings (SettingName,Value) VALUES ('CurrencyCode','GBP');";
					connection.createStatement().execute(SQL);

				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		// load program settings from database
		try {
			LoadSettings();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		// loop process queue to process sql queries
		if (connection != null)
		{
			// The queue is polled once a second until SQLQueue is set to null.
			while(CommonData.SQLQueue!=null)
			{
				ProcessQueue();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
		else
		{ // if database isn't found display a message to user at the command prompt.
			System.out.println("DATABASE NOT FOUND");
		}
	}

	private void LoadSettings() throws SQLException
	{
		ResultSet result = null;
		try {
			result = connection.createStatement().executeQuery("SELECT * FROM Settings");
		} catch (Exception e) {
			// Settings can't be read (no connection, or no table): CommonData keeps its values.
			e.printStackTrace();
			return;
		}

		// assign setting values from database to local variables
		while (result.next()){
			if (result.getString("SettingName").equals("Voltage")) {
				// Voltage is parsed as an integer, so a stored value such as "230.0" throws
				// NumberFormatException.
				CommonData.Voltage= Integer.parseInt(result.getString("Value"));}
			else if (result.getString("SettingName").equals("CurrencyCode")) {
				CommonData.CurrencyCode =result.getString("Value");}
			else if (result.getString("SettingName").equals("TariffRate")) {
				CommonData.TariffRate = Float.parseFloat(result.getString("Value"));}
			else if (result.getString("SettingName").equals("Power_Factor")) {
				CommonData.PowerFactor = Float.parseFloat(result.getString("Value"));}
			else if (result.getString("SettingName").equals("GHG_Factor")) {
				CommonData.GHGFactor = Float.parseFloat(result.getString("Value"));}
			else if (result.getString("SettingName").equals("COM")) {
				CommonData.COMport = result.getString("Value");}
		}
		
		
		// The newest History row seeds the LastLog fields. When History is empty, those fields are
		// left unchanged.
		result = connection.createStatement().executeQuery("SELECT Timestamp,DayTotalWatts,DayTotalCost,DayTotalCO2 from History ORDER BY Timestamp DESC LIMIT 1");
		while (result.next())
		{
			CommonData.LastLogTimestamp = result.getLong("Timestamp");
			CommonData.LastLogWatts = result.getFloat("DayTotalWatts");
			CommonData.LastLogCost = result.getFloat("DayTotalCost");
			CommonData.LastLogCO2 = result.getFloat("DayTotalCO2");

		}
		
	}




}
