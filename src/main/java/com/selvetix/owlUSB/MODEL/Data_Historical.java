/*
 * Holds one history record: an epoch-second timestamp, watts, tariff, CO2, two flags from a
 * control byte and the running day totals set by Handler_Historicals.
 */
package com.selvetix.owlUSB.MODEL;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class Data_Historical {

    private double Tariff = 0;
    private double Watts = 0;
    private double CO2 = 0;
    private int TariffUnits;
    private boolean DataAvailable;
    private long TimeStamp;

    private float DayWatts;
    private float DayCO2;
    private float DayCost;

    public Data_Historical(){

    }

    public double getTariff(){
        return Tariff;
    }

    public int getTariffUnits(){
        return TariffUnits;
    }

    public boolean getDataAvailable(){
        return DataAvailable;
    }

    public double getWatts(){
        return Watts;
    }

    public void setWatts(double Watts){
        this.Watts = Watts;
    }

    public void setTariff(double Tariff){
        this.Tariff = Tariff;
    }

    /**
     * Year is two digits added to the current year rounded down to a hundred. The month byte keeps
     * the month in its low six bits, bit 7 as TariffUnits (0 or 128, not 0 or 1), and a clear bit
     * 6 means data available. The fields are read as local time in the system zone, and
     * LocalDateTime.of throws DateTimeException for out-of-range fields.
     */
    public void setTimeStamp(byte Year, byte Month, byte Day, byte Hour, byte Minute){
        int Year2 = LocalDate.now().getYear() / 100 * 100;
        Year2 += Year;
        int Month2 = Month & 0x3F;
        TariffUnits = Month & 0x80;
        DataAvailable = (Month & 0x40) == 0x00;
        LocalDateTime LDT = LocalDateTime.of(Year2,Month2,Day,Hour,Minute,0);
        TimeStamp = LDT.atZone(ZoneId.systemDefault()).toEpochSecond();
    }
    /**
     * TS is already epoch seconds; the control byte sets the same two flags as the month byte
     * does.
     */
    public void setTimeStamp(long TS, byte ControlByte){
        TariffUnits = ControlByte & 0x80;
        DataAvailable = (ControlByte & 0x40) == 0x00;
        TimeStamp = TS;
    }

    public String getTimestampString(){
        // TimeStamp holds epoch seconds
        LocalDate A = Instant.ofEpochSecond(TimeStamp).atZone(ZoneId.systemDefault()).toLocalDate();
        // Formats the local date of the timestamp as month/day/year.
        return A.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
    }
    public Long getTimestamp(){
        return TimeStamp;
    }

    public void setGHG(float CO2){
        this.CO2 = CO2;
    }

    public double getGHG(){
        return CO2;
    }

    public void setDayTotals(float LastLogWatts, float LastLogCO2, float LastLogCost){
        this.DayWatts = LastLogWatts;
        this.DayCost = LastLogCost;
        this.DayCO2 = LastLogCO2;
    }

    public float getDayCost(){
        return DayCost;
    }

    public float getDayWatts(){
        return DayWatts;
    }

    public float getDayCO2() { return  DayCO2; }
}
