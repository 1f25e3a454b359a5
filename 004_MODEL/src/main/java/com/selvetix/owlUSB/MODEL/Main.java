package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.VIEW.InterfaceCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class Main {

	 static InterfaceCore InterfaceC;
	 static Handler_ComPort ComHandler;
	 static Handler_Data DataHandler;
	 static Handler_SQLite SqlHandler;
	 
	public static void main(String[] args) throws IOException {     
        // The queue must exist before the SQL thread starts, because that thread loops only while
        // SQLQueue is not null.
        // It is a synchronized list, as the SQL thread and the writer threads share it.
        CommonData.SQLQueue = Collections.synchronizedList(new ArrayList<String>());

		Thread Interface = new Thread(null, InterfaceC = new InterfaceCore(),"Interface");
		Interface.start();

        Thread SQL = new Thread(null, SqlHandler = new Handler_SQLite(),"SQL");
        // The SQL and Data threads are daemons, so the program runs as long as the interface
        // thread does, or until close().
        SQL.setDaemon(true);
        SQL.start();

        ComHandler = new Handler_ComPort();
        Thread Data = new Thread(null, DataHandler = new Handler_Data(ComHandler),"Data");
        Data.setDaemon(true);
        Data.start();
	}
	public static void close(){
		System.exit(0);
	}
	
}
