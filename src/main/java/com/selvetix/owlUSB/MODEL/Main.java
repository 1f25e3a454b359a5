package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.CONTROLLER.DEBUGGER;
import com.selvetix.owlUSB.VIEW.InterfaceCore;
import com.selvetix.owlUSB.VIEW.lang;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;

public class Main {

    static InterfaceCore InterfaceC;
    static Handler_ComPort ComHandler;
    static Handler_Data DataHandler;
    static Handler_SQLite SqlHandler;
    public static Handler_CSV_EXPORT CSV = new Handler_CSV_EXPORT();
    static String VERSION = "1.2.2";
    
    /**
     * The queue must exist before the SQL thread starts, because that thread drains it and stops
     * once it is null.
     */
    public static void main(String[] args) throws IOException {
        
        CommonData.SQLQueue = Collections.synchronizedList(new ArrayList<String>());
        CommonData.RegisterObject(new Handler_IMPORT());
        lang.GenerateLanguages();
        DEBUGGER.DEBUG("Testing Debugger: "+LocalTime.now()+" Software Version:"+VERSION);

        //Launch a new thread with SqlHandler
        Thread SQL = new Thread(null,SqlHandler = new Handler_SQLite(),"SQL");
        //Set the SQL thread as a 'daemon' to auto-terminate when main program terminates
        SQL.setDaemon(true);
        // SQL and Data are daemon threads and don't keep the JVM alive. The non-daemon Interface
        // thread does.
        SQL.start();
        
        
        //Launch a new thread with DataHandler
        ComHandler = new Handler_ComPort();
        Thread Data = new Thread(null,DataHandler = new Handler_Data(ComHandler),"Data");
        //Set the Data thread as a 'daemon' to auto-terminate when main program terminates
        Data.setDaemon(true);
        Data.start();


        //Launch a new thread for the interface
        Thread Interface = new Thread(null,InterfaceC = new InterfaceCore(),"Interface");
        Interface.start();
        
    
    }
    
    public static void close(){
        // Ends the whole JVM, which also stops the SQL and Data daemon threads.
        System.exit(0);
    }
    
}
