/*
 * Turns a batch of raw history frames into Data_Historical records and keeps running day totals in
 * the shared CommonData.LastLog* fields. It skips any frame not newer than the last stored one.
 * When a frame falls on a new UTC day, it queues a TotalsHistory insert for the finished day, then
 * resets the totals. It finally starts a Thread_WriteHistory over this handler to write the
 * collected Records.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.util.ArrayList;

public class Handler_Historicals {

    /**
     * Records persists across Store calls; the writer thread receives this handler and reads the
     * list from it.
     */
    public ArrayList<Data_Historical> Records = new ArrayList<Data_Historical>();
    Data_Historical LiveToRecord = new Data_Historical();
    long FirstTS = 0;
    int LiveCount = 1;

    public Handler_Historicals() {
    }

    public void Store(ArrayList<byte[]> Data) {
        int Watts;
        float Cost;
        char WattsI, CostI;

        if (Data.size() == 0) return;

        System.out.println("Storing " + Data.size() + " Historical Records");
        System.out.println("LastLogTimestamp: "+CommonData.LastLogTimestamp);

        for (byte[] frame : Data) {
            Data_Historical Record = new Data_Historical();

            Record.setTimeStamp(frame[1], frame[2], frame[3], frame[4], frame[5]);

            // Frames at or before the newest stored timestamp were already logged, so repeated
            // downloads add nothing twice.
            if (Record.getTimestamp() <= CommonData.LastLogTimestamp) {
                System.out.println("ignoring existing log");
                continue;
            }
            System.out.println("Log Timestamp: "+ Record.getTimestamp());

            // Integer division of epoch seconds by 86400 numbers UTC days, so 86399 is day 0 and
            // 86400 is day 1.
            int oldday = (int) (CommonData.LastLogTimestamp / 86400);
            int currday = (int) (Record.getTimestamp() / 86400);

            if (oldday != currday ) {
                System.out.println("New Day");
                String SQL = "INSERT INTO TotalsHistory (DeviceID,Date,DayTotalWatts,DayTotalCost,DayTotalCO2) VALUES (";
                // The finished day is dated from the previous record's timestamp and carries the
                // totals accumulated up to that record.
                SQL = SQL + "1,Date(" + CommonData.LastLogTimestamp + ",'unixepoch')," + CommonData.LastLogWatts + "," + CommonData.LastLogCost + "," + CommonData.LastLogCO2 + ");";
                // A first log has no previous timestamp, so there is no finished day to write.
                if (CommonData.LastLogTimestamp != 0) CommonData.SQLQueue.add(SQL);
                CommonData.LastLogWatts = 0.0f;
                CommonData.LastLogCO2 = 0.0f;
                CommonData.LastLogCost = 0.0f;
            }

            // Bytes 8 (low) and 9 (high) form an unsigned 16-bit value. Casting to char and
            // shifting removes byte 9's sign bits, and masking byte 8 keeps it at 0–255.
            WattsI = (char) frame[9];
            WattsI <<= 8;
            WattsI |= frame[8] & 0xff;
            Watts = (int) ( WattsI * 0.07 * CommonData.Voltage);

            CostI = (char) frame[7];
            CostI <<= 8;
            CostI |= frame[6] & 0xff;
            Cost = CostI;
            Cost /= 100;

            if ((frame[2] & 0b10000000) != 0)
            {
                Cost *= 100;
            }
            // Worked example: a raw value of 1250 becomes 12.5, times 2000 W / 1000 gives 25, and
            // dividing by 100 gives 0.25. When the high bit of byte 2 is set, the value is first
            // scaled up by 100.
            Cost *= Watts / 1000f;
            Cost /= 100;

            if (CommonData.LastLogTimestamp != 0) {
                double TimeDiff = Record.getTimestamp() - CommonData.LastLogTimestamp;
                // 3600 divided by the gap in seconds, so dividing Watts by it gives watt-hours.
                // For example, a 600 s gap at 1200 W gives 6, and 1200 / 6 adds 200. The gap is
                // never zero, since older or equal timestamps were skipped.
                TimeDiff = (3600 / TimeDiff);
                CommonData.LastLogWatts += (Watts / TimeDiff);
                // CO2 is recomputed from the whole day's watt total each time rather than added
                // up.
                CommonData.LastLogCO2 = CommonData.LastLogWatts * CommonData.GHGFactor;
                CommonData.LastLogCost += (Cost / TimeDiff);
            }

            Record.setWatts(Watts);
            Record.setTariff(Cost);
            Record.setGHG((Watts * CommonData.GHGFactor ) / 1000);
            Record.setDayTotals(CommonData.LastLogWatts, CommonData.LastLogCO2, CommonData.LastLogCost);

            // Advancing this makes later frames in the same batch compare against this record,
            // both for skipping and for the time gap.
            CommonData.LastLogTimestamp = Record.getTimestamp();
            Records.add(Record);
        }



        if (Records.size() > 0) {
            System.out.println("Running Writer for "+ Records.size()+ " records");
            new Thread(null, new Thread_WriteHistory(this), "Writer").start();
        }
    }

    public void Store(Data_Live Data) {
    }
}
