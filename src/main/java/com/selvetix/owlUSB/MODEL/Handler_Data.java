/*
 * Reads 11-byte packets from the device's serial port and acts on each by its first byte. run
 * loops forever: FindComPort connects and waits for the device to confirm itself, then
 * ProcessComPort reads packets until the port fails, and the search starts again. Live packets are
 * stored at once. Historical packets build up in ToCheck until a WAIT text packet, when they are
 * checksummed and stored as one batch. Connection state, the port name and SQL statements are
 * shared through CommonData.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.CONTROLLER.DEBUGGER;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

public class Handler_Data implements Runnable{
    public Thread_TimeoutHist HistOut;
    private Handler_ComPort ComHandler;
    boolean HistoryComplete = false;
    private Handler_Historicals History = new Handler_Historicals();
    /**
     * Historical packets received since the last WAIT packet. The list is cleared after each WAIT,
     * whether or not the batch passed its checksum.
     */
    private ArrayList<byte[]> ToCheck = new ArrayList<>();
    private FileWriter fw;

    public Handler_Data(Handler_ComPort COM){ComHandler = COM;}

    public void run()  {
        try {
            // Without the append flag this overwrites datalog.txt on each run. If opening fails,
            // fw stays null and ProcessHeader skips logging.
            fw = new FileWriter(System.getenv("APPDATA")+"\\2SE\\datalog.txt");
        } catch (Exception e) {
            System.out.println(e);
        }
        while (true) {
            FindComPort();
            ProcessComPort();
        }
    }

    public void FindComPort(){

        byte[] Data = new byte[11];

        // Loops until ProcessHeader sets USBCONNECTED from a packet containing 001.
        while(!CommonData.USBCONNECTED) {
                try{
                    while(true)
                    {
                        if(ComHandler.connect()) break;
                        Thread.sleep(500);
                    }
                } catch (Exception e) { DEBUGGER.DEBUG("connect function failure: "+e.getMessage());
                    e.printStackTrace(); }

                //************DEBUG******************* //
                //Test port connectivity by connecting to the base station, then checking to make sure that its responding,
                // if not then search for a new COM port.
                int Attempts = 10;
                try{
                    while (true){
                        // The post-decrement gives exactly 10 reads: the check sees 10 down to 1
                        // and the printed count runs 9 down to 0. That is at most about 10 seconds
                        // per port.
                        if (Attempts--==0) break;
                        System.out.println("Serial Wait Check. Attempt "+Attempts);
                        try{
                            // Throws a timeout if 11 bytes do not arrive within 1000 ms, which
                            // moves on to the next attempt.
                            Data = ComHandler.serialPort.readBytes(11,1000);
                        } catch(SerialPortTimeoutException e){continue;} //if no data read, try again
                        if(Data.length>0) ProcessHeader(Data.length,Data);
                        if(CommonData.USBCONNECTED){System.out.println("OWL+USB Device Detected");
                            String SQL = "INSERT OR REPLACE into Settings (SettingName,Value) VALUES ('COM','" + CommonData.COMport + "');";
                            CommonData.SQLQueue.add(SQL);
                            CommonData.SendMsg("USBCONNECT");
                            return;
                        }
                        Data = new byte[11];
                    }
                } catch (Exception e) { e.printStackTrace();}
            //************end DEBUG******************* //
                if(!CommonData.USBCONNECTED){
                    System.out.println("No USB Detected");
                    CommonData.SendMsg("USBDISCONNECT");
                    try {
                        // Closing the port before looping back lets connect try the next name,
                        // since the current one is already in BannedList.
                        ComHandler.serialPort.closePort();
                    } catch (SerialPortException e) {
                       DEBUGGER.DEBUG("port closed: "+e.getMessage());e.printStackTrace();}
                }
        }
    }

    public void ProcessComPort(){
        int DataLength = 0;
        byte[]Data = new byte[11];
        if(ComHandler.serialPort !=null){
            try{
                // Each call starts a fresh timeout thread and stores it in HistOut, which
                // ProcessHeader resets on each historical packet. As a daemon, the thread does not
                // keep the program running.
                Thread t = new Thread(null,HistOut = new Thread_TimeoutHist(),"HistTimeout");
                t.setDaemon(true);
                t.start();
                while (true) {
                    try {
                        Data = ComHandler.serialPort.readBytes(11);
                    } catch (SerialPortException e) {
                        ComHandler.disconnect();return;
                    }
                    DataLength = Data.length;

                    // A packet starting with three zero bytes is handled like a read failure:
                    // disconnect clears USBCONNECTED, so run goes back to searching.
                    if(Data[0]==0&&Data[1]==0&&Data[2]==0){ComHandler.disconnect();return;}

                    if(Data.length>0) ProcessHeader(DataLength,Data);
                    Data = new byte[11];
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void ProcessHeader(int DataLength, byte[] Data){
        if(fw!=null) {try {fw.write(new String(Data)+"\n"); fw.flush();} catch (IOException e) {e.printStackTrace();}}
        // Masking turns the signed byte into 0 to 255, so a byte read as -87 matches case 169.
        int PacketType =Data[0]&0xFF;
        if(DataLength>0) {
            switch (PacketType) {
                case 81: //Live Data, Has no timeout or dependencies. Just store it. keeps realtime updating
                    System.out.println("In: Live");
                    Reply(165);
                    Handler_Live.Store(Data);//when Rcv T1
                    break;

                case 89: //Historical Data. 58+ Historical data, send with consistent live updates to follow. Runs timeout to check for missing values.
                    ToCheck.add(Data);//add record to be checked
                    HistOut.ResetCounter();//when RCV T2
                    break;

                case 169: //Wait Data. 58+ HISTORICAL records followed by this packet type check for success and counts received/missing values
                    if (new String(Data, 0, Data.length - 1).contains("001")) {
                        if (!CommonData.USBCONNECTED) CommonData.USBCONNECTED = true;
                        Reply(90);
                        break;
                    } else if ((new String(Data, 0, Data.length - 1).contains("WAIT"))) {
                        System.out.println("In: Wait");
                        // On a failed checksum no reply is sent, and the batch is dropped below.
                        if (CSUMCHECK()) {
                            History.Store(ToCheck); //when RCV T3
                            Reply(165);
                        }
                        ToCheck.clear();
                        break;
                    } else {
                        DEBUGGER.DEBUG("In: Text - Data: " + new String(Data, 0, Data.length - 1));
                        break;
                    }
                default: DEBUGGER.DEBUG("Packet Type Unknown: " + PacketType + " | " + new String(Data));
                    break;
            }
        }
    }

    private boolean CSUMCHECK() {
        if(ToCheck.size()==0) return true;
        for (byte[] Check : ToCheck) {
            int csum = 0;
            // Signed bytes are summed and only the low 8 bits kept, which equals the unsigned sum
            // modulo 256. For example, bytes 0xF0 and 0x20 give -16+32=16, and 240+32=272 also
            // masks to 16.
            for (int i = 0; i < 10; i++) csum += Check[i];
            csum &= 0xFF; //0xFF = 255.
            if (csum != (Check[10] & 0xFF)) {
                // indexOf matches arrays by reference, so n+1 is the 1-based position of this
                // failing packet.
                int n = ToCheck.indexOf(Check);
                DEBUGGER.DEBUG("CSUM FAILED AT RECORD: "+(n+1)+" OF "+(ToCheck.size()));
                DEBUGGER.DEBUG("CSUM: " + csum + " | CHECK: " + Check[10]);
                return false;
            }
        }
        return true;
    }

    private void Reply(int reply){
        try {
            // The cast keeps the low 8 bits, so 165 goes out as 0xA5. Write failures are only
            // logged.
            ComHandler.serialPort.writeByte((byte) reply);
        } catch (Exception e) { DEBUGGER.DEBUG("Reply Failed: "+e.getMessage());}
    }

}
