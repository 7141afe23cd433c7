package renvitia;

/**
 * Small text, in the device's small font: MenuCanvas's menu font.
 */
public class TextRenderer
{
	public static final void draw(Painter painter, String text, int x, int y)
	{
		drawAnchored(painter, text, x, y, 0);
	}

	public static final void drawAnchored(Painter painter, String text, int x, int y, int anchor)
	{
		painter.setFont(MenuCanvas.menuFont);
		painter.drawString(text, x, y, anchor);
	}

	public static final int width(String text)
	{
		return MenuCanvas.menuFont.stringWidth(text);
	}
}
