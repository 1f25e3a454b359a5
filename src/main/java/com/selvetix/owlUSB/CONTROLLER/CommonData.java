package com.selvetix.owlUSB.CONTROLLER;

import com.selvetix.owlUSB.MODEL.Data_Live;
import com.selvetix.owlUSB.VIEW.lang;

import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State shared by the threads: the SQL hand-off, the message bus, the settings, the live readings
 * and the running day totals.
 */
public class CommonData {

    // Main creates the queue, a synchronized list, before the SQL thread starts; that thread
    // stops once it is null.
    public static List<String> SQLQueue = null;
    // Result of the last queued SELECT, and who asked for it ("Hist" or "Export").
    public static ResultSet SQLResult;
    public static String RequestType;

    // Settings, with the defaults that Handler_SQLite seeds.
    public static int Voltage = 230;
    public static float PowerFactor = 1.0f;
    public static float GHGFactor = 0.46f;
    public static float TariffRate = 0.125f;
    public static String CurrencyCode = "GBP";

    // Live readings, newest last.
    public static ArrayList<Data_Live> LiveQueue = new ArrayList<>();

    // Running totals of the current day, and the timestamp of the last history log.
    public static long LastLogTimestamp = 0;
    public static float LastLogWatts = 0;
    public static float LastLogCost = 0;
    public static float LastLogCO2 = 0;

    public static volatile boolean USBCONNECTED = false;
    public static volatile boolean HistRunning = false;
    public static String COMport;

    // History view state. ViewingMode is compared with ==, so it only holds literals.
    public static String Span = "1D";
    public static String ViewingMode = "Energy";
    public static LocalDate DateSelected = LocalDate.now();

    // Objects that receive every message through their public RcvMessage(String).
    private static final CopyOnWriteArrayList<Object> Registered = new CopyOnWriteArrayList<>();

    public static void RegisterObject(Object O){
        Registered.add(O);
    }

    /**
     * Calls RcvMessage(String) on every registered object, in the order they registered.
     */
    public static void SendMsg(String Message){
        for (Object O : Registered) {
            try {
                O.getClass().getMethod("RcvMessage", String.class).invoke(O, Message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setSettings(int voltage, String currency, float tariff, float powerFactor, float ghgFactor, String language){
        Voltage = voltage;
        CurrencyCode = currency;
        TariffRate = tariff;
        PowerFactor = powerFactor;
        GHGFactor = ghgFactor;
        lang.SetLang(language);
    }

    public static String GetCurrencyMajor(){
        switch (CurrencyCode) {
            case "EUR": return "\u20AC";
            case "GBP": return "\u00A3";
            case "ZAR": return "R";
            default: return "$"; // AUD, USD
        }
    }

    public static String GetCurrencyMinor(){
        if (CurrencyCode.equals("GBP")) return "p";
        return "c"; // cents: AUD, EUR, USD, ZAR
    }
}
