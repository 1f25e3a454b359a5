package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.util.ArrayList;

public class Thread_WriteHistory implements Runnable{

    ArrayList<Data_Historical> RecordList = new ArrayList<Data_Historical>();

    //Constructor: takes over the pending records and clears them from the handler
    public Thread_WriteHistory(Handler_Historicals historyStorage) {
        // Copy before clearing, so the pending records now live only in this object's list;
        // clearing first would lose them.
        RecordList.addAll(historyStorage.Records);
        historyStorage.Records.clear();
    }

    @Override
    public void run() {
        //TODO: where do I check if the table exists? When do I create tables

        //Iterate over every record saved in the Historical object
        for (Data_Historical Record : RecordList) {

            //Prepare the SQL query
            //TODO: We don't have a DeviceID. It has to be linked to a proper transmitter
            String SQL = "INSERT INTO History (DeviceID,TimeStamp,Watts,Cost,CO2,DayTotalWatts,DayTotalCost,DayTotalCO2) VALUES (";
            SQL += "1,";  //fake deviceID
            // Values must follow the column order of the INSERT list above; moving a line shifts
            // data into the wrong column.
            SQL += Record.getTimestamp() + ",";
            SQL += Record.getWatts() + ",";
            SQL += Record.getTariff() + ",";
            SQL += Record.getGHG() + ",";
            SQL += Record.getDayWatts() + ",";
            SQL += Record.getDayCost() + ",";
            // No trailing comma on the last value.
            SQL += Record.getDayCO2();
            SQL += ");";

            //Add to the shared SQL queue
            CommonData.SQLQueue.add(SQL);

        }

        //We're done with this thread. Interrupt
        Thread.currentThread().interrupt();
    }

}
