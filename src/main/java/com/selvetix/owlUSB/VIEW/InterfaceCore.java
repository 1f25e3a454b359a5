/*
 * Starts the JavaFX application on its own thread: run calls launch, and JavaFX then calls start,
 * which registers a new Interface_Builder with CommonData, builds the Live scene and shows a
 * maximised window. Closing that window ends the process through Main.close.
 */
package com.selvetix.owlUSB.VIEW;

import com.selvetix.owlUSB.CONTROLLER.CommonData;
import com.selvetix.owlUSB.MODEL.Main;

import java.awt.Toolkit;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class InterfaceCore extends Application implements Runnable
{
	static Toolkit T=Toolkit.getDefaultToolkit();	   
	 
	  @Override
	  public void start(final Stage primaryStage)	throws Exception
	  {
		Interface_Builder Builder = new Interface_Builder();
		
	    CommonData.RegisterObject(Builder);
	    primaryStage.setTitle(lang.Translate("Title"));
	    primaryStage.setScene(Interface_Builder.CreateScene(primaryStage, "Live"));
		primaryStage.setMaximized(true);
	    primaryStage.show();
	    primaryStage.setResizable(true);
	    
	    primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			 public void handle(WindowEvent t) {
					Main.close();
				}
	    });
	  }
	
		@Override
		public void run() 
		{
			launch();
		}
}
