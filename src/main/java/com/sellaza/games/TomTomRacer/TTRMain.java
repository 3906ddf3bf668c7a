/*
 * Runs the MIDlet's lifecycle around one shared RacerCanvas. The first startApp builds it and
 * starts it, and later calls show it again. pauseApp and destroyApp pass the work to the canvas,
 * and quitApp shuts down through the static instance.
 */
package com.sellaza.games.TomTomRacer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvasBase;
import unnamed.RacerCanvas;

public class TTRMain extends MIDlet
{
	public static TTRMain instance;
	public static final int m_x_device_siz = 176;
	public static final int m_y_device_siz = 208;
	public Display display;
	public String version;
	public static RacerCanvas gameScreen;

	public void startApp()
	{
		try
		{
			if (gameScreen == null)
			{
				display = Display.getDisplay(this);
				instance = this;
				version = getAppProperty("MIDlet-Version");
				gameScreen = new RacerCanvas(this);
				RestartThread();
			}
			else{
				gameScreen.hideNotify();
				display.setCurrent(gameScreen);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public void pauseApp()
	{
		gameScreen.hideNotify();
	}
	public void destroyApp(boolean unconditional)
	{
		try
		{
			gameScreen.saveGame();
			gameScreen.destroy();
		}
		catch (Exception e)
		{
		}
		// Only an unconditional destroy drops the canvas, so the next startApp builds a fresh one.
		// Otherwise this just waits one second.
		if (unconditional)
			gameScreen = null;
		else
			GameCanvasBase.sleep(1000);
	}
	public static void quitApp()
	{
		// Needs startApp to have set instance first, or this throws NullPointerException.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	public static void RestartThread()
	{
		gameScreen.start();
	}
}
