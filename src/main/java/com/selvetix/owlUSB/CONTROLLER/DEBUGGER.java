/*
 * Each debug message goes to standard output, a log file, the shared message channel with a DEBUG
 * prefix, and an SQL insert queued at the front of the shared queue.
 */
package com.selvetix.owlUSB.CONTROLLER;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DEBUGGER {
    static File logFile = new File("C:\\programdata\\OWLDEBUG.txt");
    static FileWriter logWriter;

    public static void DEBUG (String text){
        System.out.println(text);
        try{
            if(logWriter==null)logWriter = new FileWriter(logFile);
            logWriter.write(text + "\n");
            logWriter.flush();
            CommonData.SendMsg("DEBUG" + text);
            // Doubling single quotes keeps the text a valid SQL literal, so it's becomes it''s.
            String SQL = "INSERT INTO debug (string) VALUES ('" + String.valueOf(text).replace("'", "''") + "');";
            CommonData.SQLQueue.add(0,SQL);
        }catch (IOException e){
            CommonData.SendMsg("DEBUG" + text);
            e.printStackTrace();
        }
    }
}
