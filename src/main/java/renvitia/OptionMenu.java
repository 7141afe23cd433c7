package renvitia;

import javax.microedition.lcdui.Image;

/**
 * A full-screen menu: a header with the title, rows cut from the menu sheet, and a footer with
 * the two soft key labels. Rows of 16 px show only their label; taller rows show the label on top
 * and the row's value (percent, number, text or choice) below it.
 */
public class OptionMenu {

	public String[] labels;
	public int[] types;
	public String[][] options;
	public int[] choices;
	public String[] texts;
	public boolean[] replaceText;
	public int[] percents;

	public int selected = 0;
	public String title;
	public String leftLabel, rightLabel;
	/**
	 * Set by MenuCanvas.showMenu; held keys are ignored until the first key press after that.
	 */
	public boolean opened = false;

	private Image sheet, second;
	private int[] headerRect, footerRect, rowRect, labelRect, smallRect;
	private int backgroundColour, highlightColour;
	private int rowCount, rowHeight, visibleRows, headerHeight;
	private MenuCanvas owner;
	// index of the first visible row
	private int top = 0;

	public OptionMenu(Image sheet, Image second, int[] headerRect, int[] footerRect, int[] rowRect, int[] labelRect, int[] smallRect, int[] dialogRect,
			int backgroundColour, int highlightColour, int rowCount, int rowHeight, int visibleRows, MenuCanvas owner,
			String title, String leftLabel, String rightLabel, int headerHeight) {
		this.sheet = sheet;
		this.second = second;
		this.headerRect = headerRect;
		this.footerRect = footerRect;
		this.rowRect = rowRect;
		this.labelRect = labelRect;
		this.smallRect = smallRect;
		this.backgroundColour = backgroundColour;
		this.highlightColour = highlightColour;
		this.rowCount = rowCount;
		this.rowHeight = rowHeight;
		this.visibleRows = visibleRows;
		this.owner = owner;
		this.title = title;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.headerHeight = headerHeight;

		labels = new String[rowCount];
		types = new int[rowCount];
		options = new String[rowCount][];
		choices = new int[rowCount];
		texts = new String[rowCount];
		replaceText = new boolean[rowCount];
		percents = new int[rowCount];
	}

	public final void paint(Painter g) {
		int width = owner.getWidth();
		int height = owner.getHeight();

		g.setColor(backgroundColour);
		g.fillRect(0, 0, width, height);
		if (second != null) {
			g.drawImage(second, 0, 0, 20);
		}

		cell(g, headerRect, 0, 0);
		text(g, title, width / 2, 2, 17);

		for (int v = 0; v < visibleRows && top + v < rowCount; v++) {
			int i = top + v;
			int y = headerHeight + v * rowHeight;
			int x = (width - rowRect[2]) / 2;
			cell(g, rowRect, x, y);

			if (rowHeight < 32) {
				text(g, labels[i], width / 2, y + rowHeight / 2, 3);
			} else {
				int ly = y + 3;
				cell(g, labelRect, (width - labelRect[2]) / 2, ly);
				text(g, labels[i], width / 2, ly + labelRect[3] / 2, 3);
				paintValue(g, i, y + 18, width);
			}

			if (i == selected) {
				g.setColor(highlightColour);
				g.fillRect(x, y, rowRect[2], 2);
				g.fillRect(x, y + rowHeight - 2, rowRect[2], 2);
				g.fillRect(x, y, 2, rowHeight);
				g.fillRect(x + rowRect[2] - 2, y, 2, rowHeight);
			}
		}

		cell(g, footerRect, 0, height - footerRect[3]);
		text(g, leftLabel, width / 4, height - 12, 17);
		text(g, rightLabel, width - width / 4, height - 12, 17);

		g.setFont(MenuCanvas.menuFont);
		g.setColor(0x0);
		owner.paintMenuOverlay(this, g);
	}

	/**
	 * The value part of a tall row, in the small cell at y. The text sits at y + 1, where
	 * MenuCanvas's overlay also puts the percent figures.
	 */
	private void paintValue(Painter g, int i, int y, int width) {
		int x = (width - smallRect[2]) / 2;
		String value = null;

		switch (types[i]) {
		case 1:
			cell(g, smallRect, x, y);
			int bar = smallRect[2] - 20;
			g.setColor(highlightColour);
			g.fillRect(x + 10, y + 2, bar * percents[i] / 100, smallRect[3] - 4);
			g.setColor(0x0);
			TextRenderer.draw(g, "<", x + 2, y + 1);
			TextRenderer.draw(g, ">", x + smallRect[2] - 2 - TextRenderer.width(">"), y + 1);
			return;
		case 2:
			value = texts[i] == null ? "" : texts[i];
			break;
		case 3:
			value = (texts[i] == null ? "" : texts[i]) + (i == selected ? "_" : "");
			break;
		case 4:
			String[] list = options[i];
			value = "< " + (list != null && choices[i] < list.length && list[choices[i]] != null ? list[choices[i]] : "") + " >";
			break;
		default:
			return;
		}

		cell(g, smallRect, x, y);
		g.setColor(0x0);
		TextRenderer.draw(g, value, width / 2 - TextRenderer.width(value) / 2, y + 1);
	}

	private void cell(Painter g, int[] rect, int x, int y) {
		MenuCanvas.drawSprite(g, sheet, x, y, rect[0], rect[1], rect[2], rect[3]);
	}

	// menu font, black; nothing for a null string
	private void text(Painter g, String s, int x, int y, int anchor) {
		if (s != null) {
			g.setFont(MenuCanvas.menuFont);
			g.setColor(0x0);
			g.drawString(s, x, y, anchor);
		}
	}

	public final void keyPressed(int key) {
		opened = false;

		if (key == -1 || key == -2) {
			int next = selected + (key == -1 ? -1 : 1);
			if (next >= 0 && next < rowCount) {
				selected = next;
				if (selected < top) {
					top = selected;
				} else if (selected >= top + visibleRows) {
					top = selected - visibleRows + 1;
				}
				owner.repaint();
			}
		} else if (key == -6 || key == -5) {
			owner.onMenuSaved(this);
			owner.handleCommand(this, key);
		} else if (key == -7) {
			owner.onMenuClosed(this);
			owner.handleCommand(this, key);
		} else if (edit(key)) {
			owner.repaint();
		} else {
			owner.handleCommand(this, key);
		}
	}

	/**
	 * Applies the key to the selected row; false when that row's type does not use the key.
	 */
	private boolean edit(int key) {
		int i = selected;
		boolean sideways = key == -3 || key == -4;

		switch (types[i]) {
		case 1:
			if (!sideways) {
				return false;
			}
			percents[i] = key == -3 ? Math.max(0, percents[i] - 1) : Math.min(100, percents[i] + 1);
			return true;

		case 2:
			if (key < 48 || key > 57) {
				return false;
			}
			String number = texts[i];
			if (replaceText[i] || number == null || number.equals("0")) {
				number = "";
			}
			replaceText[i] = false;
			texts[i] = number + (char)key;
			return true;

		case 3:
			if (key < 32) {
				return false;
			}
			texts[i] = (texts[i] == null ? "" : texts[i]) + (char)key;
			return true;

		case 4:
			if (!sideways || options[i] == null || options[i].length == 0) {
				return false;
			}
			int count = options[i].length;
			choices[i] = (choices[i] + (key == -3 ? count - 1 : 1)) % count;
			return true;
		}
		return false;
	}

	/**
	 * Only the direction keys repeat, and not while the key that opened the menu is still held.
	 */
	public final void keyRepeated(int key) {
		if (!opened && key <= -1 && key >= -4) {
			keyPressed(key);
		}
	}

	public final void backspace() {
		String text = texts[selected];
		if (text != null && text.length() > 0) {
			texts[selected] = text.substring(0, text.length() - 1);
		}
		owner.repaint();
	}
}
