package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;

public class Handler_IMPORT {
private static Connection connection;
private static Handler_Historicals History = new Handler_Historicals();

	/**
	 * Process import request
	 * @param file 
	 * @throws SQLException
	 */
	public static void IMPORT(File file) throws SQLException
	{
	// Each import opens its own connection to the chosen SQLite file, separate from the
	// application database, and replaces the shared static field.
	String filePath = file.getPath();
	ArrayList<Data_Historical> records = new ArrayList<Data_Historical>();

	ResultSet Imported;
	connection = DriverManager.getConnection("jdbc:sqlite:" + filePath);
	// The device's run is kept, to go on from once the import, a run of its own, ends.
	long DeviceTimestamp = CommonData.LastLogTimestamp;
	float DeviceWatts = CommonData.LastLogWatts, DeviceCost = CommonData.LastLogCost, DeviceCO2 = CommonData.LastLogCO2;
	CommonData.LastLogTimestamp = 0;

	// The chosen file is closed again however the import ends.
	try {
	// parse through database as 1000 record blocks
	for (int i =0; i!=-1;i++) {
		int count =0;
		// Rows are read in blocks of 1000; block i starts at OFFSET 1000*i, so i=2 reads rows 2001
		// to 3000.
		Imported = connection.createStatement().executeQuery("SELECT * FROM energy_history LIMIT 1000 OFFSET "+ 1000*i );
		while (Imported.next())
		{
			// Calculate time values
			Long Timestamp = CalculateDate(Imported.getInt(2),Imported.getInt(3),Imported.getInt(4),Imported.getInt(5),Imported.getInt(6));
			int Watts = Imported.getInt(8)*60;
			int GHG = Imported.getInt(9)*60;
			int Cost = Imported.getInt(10)   ;
																
			// create log entry from data
			Data_Historical historical = new Data_Historical();
			historical.setWatts(Watts);
			// Cost 1250 becomes 12.5, and with Watts 600 the tariff is 12.5*600/1000 = 7.5.
			historical.setTariff((Cost/100f)*Watts/1000);
			historical.setTimeStamp(Timestamp,(byte) 0);
			historical.setGHG(GHG*Watts/1000f);
			// Add new log to list
			records.add(historical);
			count++;
		}
		// Update GUI for progress indication
		CommonData.SendMsg("Importing ,"+ ((i*1000)+1) +","+ ((i*1000)+count));
		System.out.println("Importing Records "+ ((i*1000)+1) +" - "+ ((i*1000)+count));

		// Call method to process the list of historical data	
		History.Store2(records);
		records.clear();

		// If less than 1000 records were found in the database block, then an end must have been reached
		if (count<1000){
			break;
		} 
		count =0;

	}
	} finally {
		connection.close();
		CommonData.LastLogTimestamp = DeviceTimestamp;
		CommonData.LastLogWatts = DeviceWatts;
		CommonData.LastLogCost = DeviceCost;
		CommonData.LastLogCO2 = DeviceCO2;
	}

	// return completion message
	CommonData.SendMsg("ImportComplete");
	System.out.println("ImportComplete");
	}
	
	private static long CalculateDate(int Year,int Month,int Day,int Hour,int Minute)
	{
		LocalDateTime dateTime = LocalDateTime.of(Year, Month, Day, Hour, Minute,0);
		// This uses the machine's time zone. A time in a daylight-saving gap moves forward, and an
		// overlap takes the earlier offset.
		return dateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
	}
	
	/**
	 * Start an import when a StartImport message is received
	 * @param message
	 */
	public void RcvMessage(String message)
	{
		if (message.contains("StartImport"))
		{
			// "StartImport" is 11 characters, so the path is everything after it. This only works
			// when the message begins with that word.
			String path = message.substring(11);
			File file = new File(path);
			try {
				IMPORT(file);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
	}
}
