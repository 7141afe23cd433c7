/*
 * Wraps a Graphics and forwards drawing calls to it, except drawString, which works out the anchor
 * offset itself from the current font's width and height and then always draws top-left.
 */
package renvitia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter
{
	Graphics graphics;

	public Painter(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public final void drawImage(Image src, int x, int y, int anchor)
	{
		graphics.drawImage(src, x, y, anchor);
	}

	public final void drawString(String str, int x, int y, int anchor)
	{
		// An anchor of 0 is treated as left-top, so callers may pass 0 for plain text.
		if(anchor == 0)
			anchor = Graphics.LEFT | Graphics.TOP;

		int width = getFont().stringWidth(str);
		int height = getFont().getHeight();

		// Example: a 40-pixel-wide string drawn HCENTER at x 100 starts at x 80.
		if((anchor & Graphics.RIGHT) != 0)
			x -= width;
		else if((anchor & Graphics.HCENTER) != 0)
			x -= (width/2);

		if((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		else if((anchor & Graphics.VCENTER) != 0)
			y -= (height/2);

		graphics.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public final void setColor(int color)
	{
		graphics.setColor(color);
	}

	public final void setFont(Font font)
	{
		graphics.setFont(font);
	}

	public final Font getFont()
	{
		return graphics.getFont();
	}

	public final void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public final void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	public final int getFontHeight()
	{
		return graphics.getFont().getHeight();
	}
}
