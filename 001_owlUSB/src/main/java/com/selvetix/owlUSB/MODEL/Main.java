package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.CONTROLLER.DEBUGGER;
import com.selvetix.owlUSB.VIEW.InterfaceCore;
import com.selvetix.owlUSB.VIEW.lang;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;

public class Main
{
	static InterfaceCore InterfaceC;
    static Handler_ComPort ComHandler;
    static Handler_Data DataHandler;
	static Handler_SQLite SqlHandler;
    public static Handler_CSV_EXPORT CSV = new Handler_CSV_EXPORT();

    public static void main(String[] args) throws IOException
    {
    	// Initialise main SQL Queue, a synchronized list, as several threads add to it
    	CommonData.SQLQueue = Collections.synchronizedList(new ArrayList<String>());  
    	
    	
    	// Register import handler
    	CommonData.RegisterObject(new Handler_IMPORT());

    	// Generate language strings
    	lang.GenerateLanguages();

    	// Test debugger output
    	DEBUGGER.DEBUG("Testing Debugger: " + LocalTime.now());
    	
    	// Start SQL thread (which writes to local database)
        Thread SQL = new Thread(null, SqlHandler = new Handler_SQLite(), "SQL");
        // Daemon threads do not keep the JVM alive, so only the interface thread does.
        SQL.setDaemon(true);
    	SQL.start();

    	// Start data thread with the COM port handler
    	ComHandler = new Handler_ComPort();
		Thread Data = new Thread(null,DataHandler = new Handler_Data(ComHandler), "Data");
        Data.setDaemon(true);
		Data.start();

    	// Start the gui (which uses JavaFX's built-in start() method)
		Thread Interface = new Thread(null,InterfaceC = new InterfaceCore(),"Interface");
		// This thread blocks in launch() until the JavaFX application ends.
		Interface.start();
    }
    
	public static void close() 
	{
	    System.exit(0);
	}
}
