/*
 * Counts seconds in which CommonData.HistRunning is true, and after ten of them sends "LiveData"
 * and ends; a second with HistRunning false, or a ResetCounter call, restarts the count.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

public class Thread_TimeoutHist implements Runnable {

    private int n = 0;

    public void ResetCounter(){
        n = 0;
    }

    private void EndHistory(){
        CommonData.SendMsg("LiveData");
    }

    @Override
    public void run(){
        try {
            while(n<10){

                if(CommonData.HistRunning){
                    n++;
                } else{
                    //Reset counter
                    ResetCounter();
                }

                System.out.println("Countdown to live: " + (10 - n));
                Thread.sleep(1000);
                // Checked after the sleep, so the message goes once, after the tenth counted
                // second.
                if (n >= 10) {
                    EndHistory();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }


}
