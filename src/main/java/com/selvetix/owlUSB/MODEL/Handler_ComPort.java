/*
 * Finds and opens the device's serial port by trying the port names COM0 to COM30 in turn, and
 * shares the open name through CommonData.COMport. Each call to connect tries one name and records
 * it in BannedList, so repeated calls walk through the names. disconnect and reconnect close the
 * port and clear the shared connection state.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.CONTROLLER.DEBUGGER;

import java.util.ArrayList;

import jssc.SerialPort;

public class Handler_ComPort {
    String PORT = "NONE";
    /**
     * Names already tried. The list is cleared once COM30 is tried, so the scan wraps back to
     * COM0.
     */
    ArrayList<String> BannedList = new ArrayList<>();
    public SerialPort serialPort;

    public boolean connect() throws Exception {
        String portName = "";
        CommonData.COMport = null;
        //---------------- Port Search ----------------
        if(CommonData.COMport==null) {
            // Picks the lowest name from COM0 to COM30 not yet tried and announces it as USBSCAN
            // plus the name.
            for (int i = 0; i <= 30; i++) {
                portName = "COM" + i;
                if (!BannedList.contains(portName)) {
                    CommonData.SendMsg("USBSCAN" + portName);
                    break;
                }
            }
        }
        else portName = CommonData.COMport;
        // The name is recorded whether or not it opens, so the next call moves on. For example,
        // after COM2 fails, the next call tries COM3.
        BannedList.add(portName);
        if(portName.equals("COM30")) BannedList.clear();
        try {
            //--------------- Open Port -------------------
            serialPort = new SerialPort(portName);
            System.out.println("Port opened: " + portName + "|" + serialPort.openPort());
            System.out.println("Params set: " + serialPort.setParams(250000, //250Kbps
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE));

                // Set only after both openPort and setParams return without an exception.
                CommonData.COMport=portName;
        } catch (Exception ex) {
            // Messages containing "not found", as for a name with no port behind it, are left out
            // of the debug log.
            if(!ex.getMessage().contains("not found"))DEBUGGER.DEBUG("CONNECTION ERROR:   " + ex.getMessage());
            CommonData.COMport=null;
            return false;
        }
        return true;
    }

    public void disconnect(){
        try {
            CommonData.SendMsg("USBDISCONNECT");
            if (serialPort!=null) {
                // Index 0 runs the removal of the saved COM setting ahead of other queued SQL.
                CommonData.SQLQueue.add(0,"DELETE FROM Settings WHERE SettingName = 'COM';");
                CommonData.COMport=null;
                CommonData.USBCONNECTED=false;
                DEBUGGER.DEBUG("CONNECTION ERROR: DISCONNECTED");
                serialPort.closePort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the port on a separate thread, then retries connect every 1.5 s until a port opens.
     * If no device has confirmed after 2 s, it starts again, so it returns only after
     * USBCONNECTED is set. The thread closes the port that was open when it started.
     */
    public void reconnect(){
        do {
            final SerialPort OldPort = serialPort;
            new Thread(){
                @Override
                public void run(){
                    try {
                        System.out.println("Port closed: " + OldPort.closePort());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();

            try{
                while(true)
                {
                    if(connect()) break;
                    Thread.sleep(1500);
                }
            } catch (Exception e) { DEBUGGER.DEBUG("connect function failure: "+e.getMessage());
                e.printStackTrace(); }

            try { Thread.sleep(2000); } catch (InterruptedException e) {e.printStackTrace();}
            if(!CommonData.USBCONNECTED){
                System.out.println("No USB Detected");
                DEBUGGER.DEBUG("CONNECTION ERROR: NO USB DETECTED");
            }
        } while(!CommonData.USBCONNECTED);
    }
}
