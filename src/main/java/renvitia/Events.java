package renvitia;

import javax.microedition.lcdui.Graphics;

import game.Saga;

public class Events
{
	//required stage, weight, effect flags [0x01 gold, 0x02 land, 0x04 birth rate, 0x08 population, 0x10 markets and mills, 0x20 land], message, effect values
	public static final int[][] eventTable = {	{0, 200},

							{1, 50, 0x001, 1000, 5},
							{3, 30, 0x001, 1002, 10, 10},
							{1, 50, 0x001, 1003, 3},
							{1, 30, 0x002, 1004, 4},
							{1, 30, 0x003, 1005, 8, 8},
							{5, 30, 0x001, 1006, 2},
							{4, 20, 0x004, 1007, 20},
							{10, 20, 0x020, 1008, 100},
							{1, 60, 0x004, 1009, 10},
							{1, 40, 0x001, 1010, 4},
							{12, 50, 0x001, 1011, 15},
							{12, 20, 0x002, 1012, 13},
							{10, 40, 0x001, 1013, 20},

							{5, 30, 0x001, 1014, 10},
							{25, 40, 0x004, 1015, 30},
							{1, 30, 0x004, 1016, 15},
							{1, 30, 0x008, 1017, 10},
							{10, 20, 0x004, 1018, 5},
							{1, 20, 0x001, 1019, 5},
							{1, 20, 0x002, 1020, 7},

							{1, 20, 0x001, 2001, -13},
							{15, 30, 0x008, 2002, -5},
							{5, 20, 0x008, 2003, -5},
							{12, 40, 0x003, 2004, -10, -10},
							{6, 30, 0x001, 2005, -5},
							{12, 20, 0x018, 2006, -5, -10, -10},
							{12, 20, 0x018, 2007, -15, -10, 0},
							{15, 30, 0x003, 2008, -6, -6},
							{20, 20, 0x001, 2009, -30},
							{10, 60, 0x001, 2010, -20},
							{15, 20, 0x001, 2011, -14},
							{1, 20, 0x001, 2012, -10},
							{1, 10, 0x001, 2013, -4},
							{15, 30, 0x001, 2014, -12},
							{1, 30, 0x001, 2015, -4},
							{20, 60, 0x001, 2016, -35},
							{20, 40, 0x003, 2017, -30, -30},
							{20, 20, 0x001, 2018, -40},
							{20, 30, 0x008, 2019, -7},
							{50, 30, 0x001, 2020, -50}};


	/**
	 * Weighted draw over rows whose required stage has been reached. Row 0 is the no-event entry
	 * with weight 200, so at stage 1 the eligible weights sum to 640 and about a third of draws
	 * give no event; at stage 0 only row 0 qualifies and the result is always -1.
	 */
	public static final int pickEvent()
	{
		int total = 0;
		int point = 0;

		//compile positive list
		for(int i = 0; i < eventTable.length; i++)
			if(Saga.year >= eventTable[i][0])
				total += eventTable[i][1];

		//select pos event
		int count = RandomUtil.generator.randomInt(0, total);
		// Reused as the running lower bound of each eligible row's slice.
		total = 0;

		for(int i = 0; i < eventTable.length; i++)
		{
			if(Saga.year >= eventTable[i][0])
			{
				if(count >= total && count < total + eventTable[i][1])
				{
					return (i == 0 ? -1 : i);
				}
				else
					total += eventTable[i][1];
			}
		}

		// Reached when no eligible slice contains the draw.
		return -1;
	}

	public static final void drawEvent(Painter painter, Unit player, int event)
	{
		try
		{
			// Negative values mean no event and draw nothing; rows above 20 carry the 2000-range
			// messages and get the second background.
			if(event < 0)
				return;

			//draw background
			if(event > 20)
				painter.drawImage(MenuCanvas.getCachedImage("/menu/event02.png"), 0, 0, 0);
			else
				painter.drawImage(MenuCanvas.getCachedImage("/menu/event00.png"), 0, 0, 0);

			//footer
			painter.setColor(0x000000);
			MenuCanvas.drawSprite(painter, MenuCanvas.menuBackground, 0, Kaiser.mMenu.getHeight() -16, MenuCanvas.buttonRect[0], MenuCanvas.buttonRect[1], MenuCanvas.buttonRect[2], MenuCanvas.buttonRect[3]);
			if(eventTable[event][2] == 0x100000)
				painter.drawString(MenuCanvas.getString(50), Kaiser.mMenu.getWidth()/4, Kaiser.mMenu.getHeight() -12, Graphics.HCENTER | Graphics.TOP);
			else
				painter.drawString(MenuCanvas.getString(20), Kaiser.mMenu.getWidth()/4, Kaiser.mMenu.getHeight() -12, Graphics.HCENTER | Graphics.TOP);

			//text
			painter.setColor(0xFFFFFF);
			int nextLine = MenuCanvas.drawTextBlock(painter, MenuCanvas.getString(eventTable[event][3]), Kaiser.mMenu.getWidth()/2, 10, Graphics.HCENTER | Graphics.TOP);

			//events
			boolean compact = true;
			int index = 0;
			// One slot per effect value after the first four columns; a slot whose building change
			// is zero keeps a null icon and is skipped when drawn.
			String[] effects = new String[(eventTable[event].length -4)]; int[][] icons = new int[(eventTable[event].length -4)][];
			// Values are read from column 4 onward in the order gold, land, birth rate, population,
			// land, buildings, not in flag bit order, so table rows must list them that way.
			int type = eventTable[event][2];


			//gold
			if((type & 0x001) != 0)
			{
				// Gold, land and population take the table value over 100 times the current
				// figure through Fixed; the birth rate shows the raw value.
				int offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.gold);
				effects[index] = (compact ? "" : MenuCanvas.getString(225) + ": ") + (offset > 0 ? "+" : "") + offset;
				icons[index] = new int[] {0, 192, 24, 24}; index ++;
			}

			//land
			if((type & 0x002) != 0)
			{
				int offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.land);
				effects[index] = (compact ? "" : MenuCanvas.getString(220) + ": ") + (offset > 0 ? "+" : "") + offset;
				icons[index] = new int[] {0, 144, 24, 24}; index ++;
			}

			//birth rate
			if((type & 0x004) != 0)
			{
				int offset = eventTable[event][4 + index];
				effects[index] = (compact ? "" : 	MenuCanvas.getString(7260) + ": ") + (offset > 0 ? "+" : "") + offset;
				icons[index] = new int[] {24, 120, 24, 24}; index ++;
			}

			//population
			if((type & 0x008) != 0)
			{
				int offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.population);
				effects[index] = (compact ? "" : MenuCanvas.getString(251) + ": ") + (offset > 0 ? "+" : "") + offset;
				icons[index] = new int[] {0, 216, 24, 24}; index ++;
			}

			//land
			if((type & 0x020) != 0)
			{
				int offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.land);
				effects[index] = (compact ? "" : MenuCanvas.getString(220) + ": ") + (offset > 0 ? "+" : "") + offset;
				icons[index] = new int[] {0, 144, 24, 24}; index ++;
			}

			//markets and mills
			if((type & 0x010) != 0)
			{
				//markets
				int offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.buildings[0]);
				// A zero change is left out of the list, but index still advances so the mills
				// value is read from the next column.
				if(offset != 0)
				{
					effects[index] = (offset > 0 ? "+" : "") + offset + (Math.abs(offset) == 1 ? ' ' + MenuCanvas.getString(440) : ' ' + MenuCanvas.getString(7310));
					icons[index] = new int[] {24, 24, 24, 24};
				}
				index++;

				//mills
				offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.buildings[1]);
				if(offset != 0)
				{
					effects[index] = (offset > 0 ? "+" : "") + offset + (Math.abs(offset) == 1 ? ' ' + MenuCanvas.getString(450) : ' ' + MenuCanvas.getString(7320));
					icons[index] = new int[] {24, 48, 24, 24};
				}
				index++;
			}

			if(compact)
			{
				nextLine += 10;
				for(int i = 0; i < effects.length; i++)
				{
					if(icons[i] != null)
					{
						//icon
						MenuCanvas.drawSprite(painter, MenuCanvas.iconImage, 4, nextLine, icons[i][0], icons[i][1], icons[i][2], icons[i][3]);

						//text
						painter.drawString(effects[i], 30, nextLine + 12 - painter.getFontHeight()/2, 0);

						// Each compact row is a 24-pixel icon plus 2 pixels of gap.
						nextLine += 26;
					}
				}
			}
			else
			{
				nextLine += 6;
				for(int i = 0; i < effects.length; i++)
				{
					if(effects[i] != null)
					{
						TextRenderer.drawAnchored(painter, effects[i], 4, nextLine, 0);
						nextLine += 8;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads effect values in the same column order as drawEvent; negative events change nothing.
	 */
	public static final void applyEvent(Unit player, int event)
	{
		if(event < 0)
			return;

		int index = 0;

		//gold
		if((eventTable[event][2] & 0x001) != 0)
		{
			int offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.gold);
			player.gold += offset;
			index ++;
		}

		//land
		if((eventTable[event][2] & 0x002) != 0)
		{
			int offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.land);
			player.land += offset;
			index ++;
		}

		//birth rate
		if((eventTable[event][2] & 0x004) != 0)
		{
			int offset = eventTable[event][4 + index];
			// The birth rate gains the raw value over 100 and is capped at the Fixed form of 1.
			player.birthRate += (Fixed.fromInt(offset) / 100);
			if(player.birthRate > Fixed.fromInt(1))
				player.birthRate = Fixed.fromInt(1);
			index ++;
		}

		//population
		if((eventTable[event][2] & 0x008) != 0)
		{
			int offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.population);
			player.population += offset;
			index ++;
		}

		//land
		if((eventTable[event][2] & 0x020) != 0)
		{
			int offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.land);
			player.land += offset;
			index ++;
		}

		//markets and mills
		if((eventTable[event][2] & 0x010) != 0)
		{
			//markets
			int offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.buildings[0]);
			System.out.println(offset);
			player.buildings[0] += offset;
			index ++;

			//mills
			offset = (int)Fixed.toInt(Fixed.fromInt(eventTable[event][4 + index]) / 100 * player.buildings[1]);
			System.out.println(offset);
			player.buildings[1] += offset;
			index ++;
		}
	}

	/**
	 * Gives item to a random entry whose ally slot is empty, at most once per call.
	 */
	public static final boolean placeItem(Unit item, Unit[] list)
	{
		System.out.println(item);
		System.out.println(list);

		boolean available = false;
		for(int i = 0; i < list.length; i++)
			if(list[i].ally == null)
				available = true;

		// Without a free slot the search loop below would never end.
		if(!available)
			return false;

		// Taking randomInt's upper bound as inclusive, as the index draw below does, this passes
		// one time in five.
		if(RandomUtil.generator.randomInt(0, 4) == 4)
		{
			//find an open slot
			int index = RandomUtil.generator.randomInt(0, list.length -1);
			while(list[index].ally != null)
				index = RandomUtil.generator.randomInt(0, list.length -1);

			//slap it in
			list[index].ally = item;
			return true;
		}
		else
			return false;
	}
}
