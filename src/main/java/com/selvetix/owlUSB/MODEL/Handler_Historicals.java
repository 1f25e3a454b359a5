package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.CONTROLLER.DEBUGGER;

import java.util.ArrayList;

/**
 * Decodes history logs into Records and keeps the running day totals in CommonData. A
 * Thread_WriteHistory writer is started on this handler whenever Records is non-empty.
 */
public class Handler_Historicals {

    public ArrayList<Data_Historical> Records = new ArrayList<>();
    Data_Historical LiveToRecord = new Data_Historical();
    long FirstTS = 0;

    int LiveCount = 1;

    /**
     * Each byte[] is one raw log: bytes 1 to 5 are the timestamp, 6 and 7 the cost field, and 8
     * and 9 the reading (low byte first).
     */
    public void Store(ArrayList<byte[]> Data) {


        if (Data.size() == 0) return;

        System.out.println("Storing " + Data.size() + " Historical Records");

        System.out.println("LastLogTimestamp: " + CommonData.LastLogTimestamp);

        for (byte[] b : Data) {
            Data_Historical Record = new Data_Historical();
            Record.setTimeStamp(b[1], b[2], b[3], b[4], b[5]);
            System.out.println("Log Timestamp: " + Record.getTimestamp());
            //Skip records timestamped in the future
            if (Record.getTimestamp() > (System.currentTimeMillis() / 1000L)) {
                DEBUGGER.DEBUG("Record in Future - Ignoring");
                continue;
            }
            //Skip records at or before the last one, which are stored already
            if (Record.getTimestamp() <= CommonData.LastLogTimestamp) {
                System.out.println("ignoring existing log");
                continue;
            }
            //If this is a new day we need to update the totals
            int oldday = (int) (CommonData.LastLogTimestamp / 86400L);
            int currday = (int) (Record.getTimestamp() / 86400L);
            if (oldday != currday) {
                System.out.println("New Day");
                String SQL = "INSERT OR REPLACE INTO TotalsHistory (DeviceID,Date,DayTotalWatts,DayTotalCost,DayTotalCO2) VALUES (";
                SQL += "1,";
                SQL += "Date(" + CommonData.LastLogTimestamp + ",'unixepoch'),";
                SQL += CommonData.LastLogWatts + ",";
                SQL += CommonData.LastLogCost + ",";
                SQL += CommonData.LastLogCO2 + ");";
                // A new run has no previous timestamp, so there is no finished day to write.
                if (CommonData.LastLogTimestamp != 0) CommonData.SQLQueue.add(SQL);
                //Reset Totals for new day
                CommonData.LastLogWatts = 0;
                CommonData.LastLogCO2 = 0;
                CommonData.LastLogCost = 0;

            }
            // char is unsigned 16-bit; masking the low byte stops sign extension. E.g. 0x01 and
            // 0x2C give 300, and with Voltage 230, 300 × 0.07 × 230 = 4830.
            char WattsI = (char) b[9];
            WattsI <<= 8;
            WattsI |= (b[8] & 0xFF);
            int Watts = (int) (WattsI * 0.07 * CommonData.Voltage);

            char CostI = (char) b[7];
            CostI <<= 8;
            CostI |= (b[6] & 0xFF);
            float Cost = CostI;

            Cost /= 100.0f;
            // A set high bit in b[2] undoes the division by 100 above.
            if ((b[2] & 0x80) != 0) Cost *= 100.0f;

            Cost *= Watts / 1000.0f;
            Cost /= 100.0f;

            //The first log entry has no previous timestamp to accumulate against
            if (CommonData.LastLogTimestamp != 0) {
                // A gap of 600 s gives 6, so a 1200 W reading adds 200.
                double TimeDiff = (Record.getTimestamp() - CommonData.LastLogTimestamp);
                //A reading lasting the full hour counts in full; shorter or longer gaps are scaled accordingly
                TimeDiff = 3600. / TimeDiff; //calculate how many of these logs in the hour
                CommonData.LastLogWatts += Watts / TimeDiff; //Work out our logs value based on time taken and accumulating it
                CommonData.LastLogCO2 = CommonData.LastLogWatts * CommonData.GHGFactor;
                CommonData.LastLogCost += Cost / TimeDiff;
            }
            Record.setWatts(Watts);
            Record.setTariff(Cost);
            Record.setGHG((Watts * CommonData.GHGFactor) /1000);
            Record.setDayTotals(CommonData.LastLogWatts, CommonData.LastLogCO2, CommonData.LastLogCost);

            if (Record.getWatts() > 0) {
                System.out.println("Totals:" + CommonData.LastLogWatts + "," + CommonData.LastLogCO2 + "," + CommonData.LastLogCost);

            }

            CommonData.LastLogTimestamp = Record.getTimestamp();
            Records.add(Record);
        }

        if (Records.size() > 0) {
            System.out.println("Running Writer for " + Records.size() + " records");
            new Thread(null, new Thread_WriteHistory(this), "Writer").start();

        }

    }

    /**
     * Same accumulation for records that are already decoded. Day totals use INSERT OR IGNORE, so
     * an existing row for that date is kept. Records in the future, or at or before
     * LastLogTimestamp, are skipped.
     */
    public void Store2(ArrayList<Data_Historical> Data) {


        if (Data.size() == 0) return;

        System.out.println("Storing " + Data.size() + " Historical Records");

        System.out.println("LastLogTimestamp: " + CommonData.LastLogTimestamp);

        for (Data_Historical b : Data) {
            Data_Historical Record = new Data_Historical();
            Record.setTimeStamp(b.getTimestamp(), (byte)0);
            System.out.println("Log Timestamp: " + Record.getTimestamp());
            //Skip records timestamped in the future
            if (Record.getTimestamp() > (System.currentTimeMillis() / 1000L)) {
                DEBUGGER.DEBUG("Record in future - ignoring");
                continue;
            }
            //Skip records at or before the last one, which are stored already
            if (Record.getTimestamp() <= CommonData.LastLogTimestamp) {
                System.out.println("ignoring existing log");
                continue;
            }
            //If this is a new day we need to update the totals
            int oldday = (int) (CommonData.LastLogTimestamp / 86400L);
            int currday = (int) (Record.getTimestamp() / 86400L);
            if (oldday != currday) {
                System.out.println("New Day");
                String SQL = "INSERT OR IGNORE INTO TotalsHistory (DeviceID,Date,DayTotalWatts,DayTotalCost,DayTotalCO2) VALUES (";
                SQL += "1,";
                SQL += "Date(" + CommonData.LastLogTimestamp + ",'unixepoch'),";
                SQL += CommonData.LastLogWatts + ",";
                SQL += CommonData.LastLogCost + ",";
                SQL += CommonData.LastLogCO2 + ");";
                // A new run has no previous timestamp, so there is no finished day to write.
                if (CommonData.LastLogTimestamp != 0) CommonData.SQLQueue.add(SQL);
                //Reset Totals for new day
                CommonData.LastLogWatts = 0;
                CommonData.LastLogCO2 = 0;
                CommonData.LastLogCost = 0;

            }
            int Watts = (int) (b.getWatts());

            float Cost = (float) (b.getTariff());



            //The first log entry has no previous timestamp to accumulate against
            if (CommonData.LastLogTimestamp != 0) {
                double TimeDiff = (Record.getTimestamp() - CommonData.LastLogTimestamp);
                //A reading lasting the full hour counts in full; shorter or longer gaps are scaled accordingly
                TimeDiff = 3600. / TimeDiff; //calculate how many of these logs in the hour
                CommonData.LastLogWatts += Watts / TimeDiff; //Work out our logs value based on time taken and accumulating it
                CommonData.LastLogCO2 = CommonData.LastLogWatts * CommonData.GHGFactor;
                CommonData.LastLogCost += Cost / TimeDiff;
            }
            Record.setWatts(Watts);
            Record.setTariff(Cost);
            Record.setGHG((Watts * CommonData.GHGFactor) /1000);
            Record.setDayTotals(CommonData.LastLogWatts, CommonData.LastLogCO2, CommonData.LastLogCost);


            CommonData.LastLogTimestamp = Record.getTimestamp();
            Records.add(Record);
        }

        if (Records.size() > 0) {
            System.out.println("Running Writer for " + Records.size() + " records");
            new Thread(null, new Thread_WriteHistory(this), "Writer").start();

        }

    }

}
