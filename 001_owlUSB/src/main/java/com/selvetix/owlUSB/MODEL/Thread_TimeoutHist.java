/*
 * Its constructor blocks, sleeping one second per pass and counting the passes during which
 * CommonData.HistRunning is set, until the thread is interrupted.
 */
package com.selvetix.owlUSB.MODEL;

import com.selvetix.owlUSB.CONTROLLER.CommonData;

public class Thread_TimeoutHist 
{
	public Thread_TimeoutHist() 
	{
		int i=0;
	    try {
	        while (true) 
	        {
	    		if (CommonData.HistRunning)
	    		{
	    			i++;
	    		} 
	            Thread.sleep(1000);
		    }
	    } catch (InterruptedException ex) {
	    	ex.printStackTrace();
        }

	}
	
	private void EndHistory()
	{
        CommonData.SendMsg("LiveData");
	}

}
