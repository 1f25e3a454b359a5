/*
 * Handles one live reading frame. It drops frames whose checksum fails, then decodes watts and
 * cost the same way Handler_Historicals does. It appends a Data_Live to CommonData.LiveQueue,
 * capped at 75 entries, and sends "LiveData" so the view can redraw through ProcessLive.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

import java.util.ArrayList;

public class Handler_Live {

    public static void Store(byte[] Data) {
        if (!CSUMCHECK(Data) ) return;

        char WattsI = (char) Data[9];
        WattsI <<= 8;
        WattsI |= Data[8] & 0xff;

            double Watts =  WattsI * 0.07d * CommonData.Voltage;

        char CostI = (char) Data[7];
        CostI <<= 8;
        CostI |= Data[6] & 0xff;
        float Cost = CostI;
        Cost /= 100;

        if ((Data[2] & 0b10000000) != 0) { Cost *= 100; }

        Cost *= (float)Watts / 1000f; //kwh
        Cost /= 100f;

        Data_Live L = new Data_Live(Watts, Cost, Data[2]);

        // Once the queue holds 75 readings, it keeps entries 1 to 74, dropping the oldest, so the
        // new reading brings it back to 75.
        if (CommonData.LiveQueue.size() > 74) {
            ArrayList<Data_Live> SL = new ArrayList<Data_Live>();
            SL.addAll(CommonData.LiveQueue.subList(1, 75));
            CommonData.LiveQueue.clear();
            CommonData.LiveQueue.addAll(SL);
        }
        CommonData.LiveQueue.add(L);

        CommonData.SendMsg("LiveData");
    }

    private static boolean CSUMCHECK(byte[] ToCheck) {
        int csum = 0;

        // The checksum is the low 8 bits of the sum of bytes 0–9, compared with byte 10. Masking
        // gives the same result whether the bytes are summed signed or unsigned.
        for (int i = 0; i < 10; i++) {
            csum += ToCheck[i];
        }

        csum = csum & 0xff;

        if (csum != (ToCheck[10] & 0xff))
        {
            return false;
        }
        return true;
    }

}
