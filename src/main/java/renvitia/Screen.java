package renvitia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The program's base canvas: full screen, so the soft keys reach keyPressed, and painted
 * through a Painter.
 */
public abstract class Screen extends Canvas
{
	public Screen()
	{
		setFullScreenMode(true);
	}

	protected final void paint(Graphics graphics)
	{
		paint(new Painter(graphics));
	}

	public abstract void paint(Painter painter);
}
