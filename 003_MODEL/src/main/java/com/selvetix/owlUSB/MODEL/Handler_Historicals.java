/*
 * Folds historical log records into running day totals and hands accepted records to a writer
 * thread. Store decodes raw device byte records and Store2 takes records already decoded. Both
 * skip any record not newer than the shared LastLogTimestamp and add an interval-weighted share of
 * its watts and cost to the shared LastLogWatts, LastLogCost and LastLogCO2. When a record falls
 * on a new UTC day, both queue the finished day into TotalsHistory and reset those totals. Records
 * must therefore arrive in ascending time order, and each call that leaves Records non-empty
 * starts a Thread_WriteHistory with this handler.
 */
package com.selvetix.owlUSB.MODEL;

import static com.selvetix.owlUSB.CONTROLLER.CommonData.*;

import java.util.ArrayList;

public class Handler_Historicals {

    /**
     * Accepted records collect here across calls, and each writer thread is given this handler.
     */
    public ArrayList<Data_Historical> Records = new ArrayList<>();

    Data_Historical LiveToRecord = new Data_Historical();
    long FirstTS = 0;
    int LiveCount = 1;

    public Handler_Historicals(){ }

    /**
     * Each array holds year, month with control bits, day, hour and minute in bytes 1 to 5, the
     * tariff in bytes 6 and 7 and the raw power reading in bytes 8 and 9, low byte first.
     */
    public void Store(ArrayList<byte []> Data){
        if (Data.size() == 0) {return;}
        System.out.println("Storing " + Data.size() + " Historical Records");
        System.out.println("LastLogTimestamp: " + LastLogTimestamp);
        for (byte [] bytes : Data){
            Data_Historical Record = new Data_Historical();
            Record.setTimeStamp(bytes[1],bytes[2],bytes[3],bytes[4],bytes[5]);
            if (Record.getTimestamp() <= LastLogTimestamp){
                System.out.println("ignoring existing log");
                continue;
            }
            System.out.println("Log Timestamp: " + Record.getTimestamp());
            // Day numbers are epoch seconds divided by 86400, so days change at UTC midnight, e.g.
            // 86399 is day 0 and 86400 is day 1.
            int oldday = (int) (LastLogTimestamp/86400);
            int currday = (int)(Record.getTimestamp()/86400);

            if (oldday != currday){
                System.out.println("New Day");
                String SQL = "INSERT INTO TotalsHistory (DeviceID,Date,DayTotalWatts,DayTotalCost,DayTotalCO2) VALUES (";
                // The date is taken from LastLogTimestamp, the last record of the finished day,
                // and the totals are reset only after being written into the text.
                SQL += "1,Date(" + LastLogTimestamp + ",'unixepoch'),";
                SQL += LastLogWatts + ",";
                SQL += LastLogCost + ",";
                SQL += LastLogCO2 + ");";
                // A first log has no previous timestamp, so there is no finished day to write.
                if (LastLogTimestamp != 0) SQLQueue.add(SQL);
                LastLogWatts = 0;
                LastLogCO2 = 0;
                LastLogCost = 0;
            }

            int Watts;
            char WattsI = (char)bytes[9];
            WattsI = (char)(WattsI << 8);
            // char is an unsigned 16-bit type, so the high byte shifted up and the masked low byte
            // give 0 to 65535; e.g. 0x01 and 0x2C give 300, which at a Voltage of 230 is 300 ×
            // 0.07 × 230 = 4830.
            WattsI |= 0xFF & bytes[8];
            Watts = (int) (WattsI * 0.07 * Voltage);			//Convert the raw reading to watts

            float Cost;
            char CostI = (char)bytes[7];
            CostI = (char)(CostI << 8);
            CostI |= 0xFF & bytes[6];
            Cost = CostI;
            Cost = (float) (Cost/100.0);
            // Bit 7 of the month byte is the TariffUnits flag, and when it is set the division by
            // 100 is undone. The cost then scales by Watts / 1000 and is divided by 100, e.g. raw
            // 1500 with the bit clear and 4830 W gives 15 × 4.83 / 100 = 0.7245.
            if((bytes[2] & 0b10000000) != 0){
                Cost = Cost * 100;
            }
            Cost = Cost * (float)(Watts/1000.0);
            Cost = (float) (Cost/100.0);

            if(LastLogTimestamp != 0){
                double TimeDiff = Record.getTimestamp() - LastLogTimestamp;
                // TimeDiff becomes intervals per hour, so each add is the value times gap / 3600;
                // a 600 s gap gives 6, which adds 4830 / 6 = 805 to LastLogWatts. The first record
                // has no gap and adds nothing.
                TimeDiff = 60*60/TimeDiff;
                LastLogWatts += Watts/TimeDiff;
                LastLogCO2 = LastLogWatts * GHGFactor;
                LastLogCost += Cost/TimeDiff;
            }

            Record.setWatts(Watts);
            Record.setTariff(Cost);
            Record.setGHG((Watts*GHGFactor)/1000.0f);
            Record.setDayTotals(LastLogWatts,LastLogCO2,LastLogCost);
            if (Record.getWatts()>0.0){
                System.out.println("Totals:" + LastLogWatts + "," + LastLogCO2 + "," + LastLogCost);
            }



            // Advanced only after the totals so the next gap is measured from this record.
            LastLogTimestamp = Record.getTimestamp();
            Records.add(Record);
        }

        if (Records.size() > 0){
            System.out.println("Running Writer for " + Records.size() + " records");
            new Thread(null,new Thread_WriteHistory(this),"Writer").start();
        }


    }

    /**
     * Same day-total logic for records that are already decoded. Control byte 0 means tariff units
     * 0 and data available. Records at or before LastLogTimestamp are skipped, as in Store.
     */
    public void Store2(ArrayList<Data_Historical> Data){
        if (Data.size() == 0) {return;}
        System.out.println("Storing " + Data.size() + " Historical Records");
        System.out.println("LastLogTimestamp: " + LastLogTimestamp);
        for (Data_Historical Source : Data){
            Data_Historical Record = new Data_Historical();
            Record.setTimeStamp(Source.getTimestamp(), (byte) 0x00);
            if (Record.getTimestamp() <= LastLogTimestamp){
                System.out.println("ignoring existing log");
                continue;
            }
            System.out.println("Log Timestamp: " + Record.getTimestamp());
            int oldday = (int) (LastLogTimestamp/86400);
            int currday = (int)(Record.getTimestamp()/86400);

            if (oldday != currday){
                System.out.println("New Day");
                String SQL = "INSERT INTO TotalsHistory (DeviceID,Date,DayTotalWatts,DayTotalCost,DayTotalCO2) VALUES (";
                SQL += "1,Date(" + LastLogTimestamp + ",'unixepoch'),";
                SQL += LastLogWatts + ",";
                SQL += LastLogCost + ",";
                SQL += LastLogCO2 + ");";
                // A first log has no previous timestamp, so there is no finished day to write.
                if (LastLogTimestamp != 0) SQLQueue.add(SQL);
                LastLogWatts = 0;
                LastLogCO2 = 0;
                LastLogCost = 0;
            }

            int Watts;
            Watts = (int)Source.getWatts();

            float Cost;
            Cost = (float)Source.getTariff();

            if(LastLogTimestamp != 0){
                double TimeDiff = Record.getTimestamp() - LastLogTimestamp;
                TimeDiff = 60*60/TimeDiff;
                LastLogWatts += Watts/TimeDiff;
                LastLogCO2 = LastLogWatts * GHGFactor;
                LastLogCost += Cost/TimeDiff;
            }

            Record.setWatts(Watts);
            Record.setTariff(Cost);
            Record.setGHG((Watts*GHGFactor)/1000.0f);
            Record.setDayTotals(LastLogWatts,LastLogCO2,LastLogCost);

            LastLogTimestamp = Record.getTimestamp();
            Records.add(Record);
        }

        if (Records.size() > 0){
            System.out.println("Running Writer for " + Records.size() + " records");
            new Thread(null,new Thread_WriteHistory(this),"Writer").start();
        }

    }
}
