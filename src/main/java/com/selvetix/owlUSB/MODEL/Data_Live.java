package com.selvetix.owlUSB.MODEL;

import java.time.LocalTime;

/**
 * One live reading, stamped with the local time at which it arrived.
 */
public class Data_Live {
    public double Watts;
    public float Cost;
    public LocalTime LT;

    /**
     * Flags is the reading's month/flags byte; nothing reads it back.
     */
    public Data_Live(double Watts, float Cost, byte Flags){
        this.Watts = Watts;
        this.Cost = Cost;
        this.LT = LocalTime.now();
    }
}
