package renvitia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: the program's start.
 */
public class Kaiser extends MIDlet
{
	public static Kaiser instance;
	public static Display mDisplay;
	public static MenuCanvas mMenu;

	protected void startApp()
	{
		//MenuCanvas's constructor shows itself on mDisplay, so both are set first
		if(mMenu == null)
		{
			instance = this;
			mDisplay = Display.getDisplay(this);
			mMenu = new MenuCanvas();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		mMenu.timer.cancel();
		notifyDestroyed();
	}
}
