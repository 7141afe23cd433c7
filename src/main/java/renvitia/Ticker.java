package renvitia;

import java.util.TimerTask;

/**
 * Moves from the splash to the start picture and then to the main menu, one step a tick.
 */
public class Ticker extends TimerTask
{
	private final MenuCanvas canvas;
	private boolean done = false;

	public Ticker(MenuCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void run()
	{
		if(MenuCanvas.getState(canvas) == 600)
		{
			MenuCanvas.setState(canvas, 0);
			canvas.repaint();
		}
		else if(!done)
		{
			//the main menu is shown: nothing is left to do (a timer that ignores cancel keeps
			//calling, so done says so too)
			done = true;
			canvas.showMenu(MenuCanvas.getMainMenu(canvas));
			cancel();
		}
	}
}
