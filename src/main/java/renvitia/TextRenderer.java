package renvitia;

import javax.microedition.lcdui.Font;

/**
 * Small text, in the device's small font.
 */
public class TextRenderer
{
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final void draw(Painter painter, String text, int x, int y)
	{
		drawAnchored(painter, text, x, y, 0);
	}

	public static final void drawAnchored(Painter painter, String text, int x, int y, int anchor)
	{
		painter.setFont(font);
		painter.drawString(text, x, y, anchor);
	}

	public static final int width(String text)
	{
		return font.stringWidth(text);
	}
}
