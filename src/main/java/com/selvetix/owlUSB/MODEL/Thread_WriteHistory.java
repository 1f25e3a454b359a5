/*
 * Turns historical records into INSERT OR IGNORE statements for History with DeviceID 1 and adds
 * them to the shared SQL queue; the SQLite handler thread executes them later. Because Timestamp
 * is the primary key, a record whose timestamp is already stored is skipped.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.util.ArrayList;

public class Thread_WriteHistory implements Runnable
{
    ArrayList<Data_Historical> RecordList = new ArrayList<Data_Historical>();

    public Thread_WriteHistory(Handler_Historicals historyStorage) 
    {
        // Copying and then clearing the source keeps the same records from being queued again by a
        // later writer.
        this.RecordList.addAll(historyStorage.Records);
        // Empty old records in Historical storage
        historyStorage.Records.clear();
    }
    
    public Thread_WriteHistory(ArrayList<Data_Historical> List) 
    {
        this.RecordList.addAll(List);
    }

    @Override
	public void run() 
	{
    	System.out.println("Writing " + RecordList.size() + " records.");
    	
        
        for (Data_Historical Record : RecordList)
        {
            String SQL = "INSERT OR IGNORE INTO History (DeviceID,TimeStamp,Watts,Cost,CO2,DayTotalWatts,DayTotalCost,DayTotalCO2) VALUES (";
            SQL += "1," + Record.getTimestamp() +"," + Record.getWatts() + "," + Record.getTariff() + "," + Record.getGHG() + "," + Record.getDayWatts() +
                "," + Record.getDayCost() + "," + Record.getDayCO2() + ");";
            CommonData.SQLQueue.add(SQL);
        }
    	System.out.println("Written " + RecordList.size() + " records.");
		Thread.currentThread().interrupt();
	}
}
