package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import renvitia.Fixed;
import renvitia.RandomUtil;
import renvitia.Unit;

/**
 * The game: its realms in turn order, the year, the prices, and the saved game.
 */
public class Saga
{
	private static final String STORE = "saga";

	public static Unit[] units;
	public static int year;
	//index of the unit that began the round
	public static int roundStart;
	public static long buyPrice, sellPrice, interestRate;
	//true while a game is played
	public static boolean mSession = false;

	private static int currentIndex;

	public static final Unit current()
	{
		return units[currentIndex];
	}

	public static final boolean isRunning()
	{
		return mSession && !isOver() && winner() == null;
	}

	public static final void reset()
	{
		mSession = false;
		units = null;
		year = 0;
		currentIndex = 0;
		roundStart = 0;
	}

	public static final void start(Unit[] players)
	{
		units = players;
		year = 0;
		currentIndex = 0;
		roundStart = 0;
		newPrices();
		mSession = true;
	}

	private static void newPrices()
	{
		//land at one to three gold an acre, sold for 60 to 90 in the hundred of that
		buyPrice = Fixed.fromInt(RandomUtil.generator.randomInt(100, 300)) / 100;
		sellPrice = buyPrice * RandomUtil.generator.randomInt(60, 90) / 100;
		interestRate = Fixed.fromInt(RandomUtil.generator.randomInt(1, 5)) / 100;
	}

	public static final Unit find(String name)
	{
		for(int i = 0; i < units.length; i++)
			if(units[i].name.equals(name))
				return units[i];
		return null;
	}

	public static final Unit[] computerUnits()
	{
		int count = 0;
		for(int i = 0; i < units.length; i++)
			if(units[i].computer)
				count++;

		Unit[] list = new Unit[count];
		for(int i = 0, j = 0; i < units.length; i++)
			if(units[i].computer)
				list[j++] = units[i];
		return list;
	}

	//the first unit from start on, in turn order, that the flags let play; the current one if none
	private static int search(int start, boolean skipComputers, boolean includeLost)
	{
		for(int i = 0; i < units.length; i++)
		{
			Unit unit = units[(start + i) % units.length];
			if((includeLost || !unit.hasLost()) && !(skipComputers && unit.computer))
				return (start + i) % units.length;
		}
		return currentIndex;
	}

	public static final int nextPlayer(boolean skipComputers, boolean includeLost)
	{
		return search(currentIndex + 1, skipComputers, includeLost);
	}

	public static final int nextActive(boolean skipComputers, boolean includeLost)
	{
		return search(currentIndex, skipComputers, includeLost);
	}

	/**
	 * Passes the turn on; the unit that played takes its new rank. When the move passes the unit
	 * that began the round (lost units are skipped), the round is over and the next round begins
	 * with the new current unit.
	 */
	public static final void advance(boolean skipComputers, boolean includeLost)
	{
		current().rank = current().nextRank;

		int next = nextPlayer(skipComputers, includeLost);
		int count = units.length;
		int steps = (next - currentIndex + count - 1) % count + 1;
		if((roundStart - currentIndex + count - 1) % count + 1 <= steps)
			roundStart = next;
		currentIndex = next;
	}

	public static final boolean hasAllyEvents()
	{
		for(int i = 0; i < units.length; i++)
			if(units[i].ally != null)
				return true;
		return false;
	}

	/**
	 * Settles each ally request: an ally still in play accepts one time in two and sends a share
	 * between allyMin and allyMax percent of its gold, grain, land or people, as allyMode names.
	 * Then a new year begins, with new prices, and the game is saved.
	 */
	public static final void endRound()
	{
		for(int i = 0; i < units.length; i++)
		{
			Unit unit = units[i];
			Unit ally = unit.ally;
			if(ally == null)
				continue;

			unit.allyAccepted = !unit.hasLost() && !ally.hasLost() && RandomUtil.generator.randomInt(0, 1) == 0;
			int[] held = {ally.gold, ally.grain, ally.land, ally.population};
			unit.allyValue = (unit.allyAccepted ? Math.max(held[unit.allyMode], 0) * RandomUtil.generator.randomInt(unit.allyMin, unit.allyMax) / 100 : 0);
			switch(unit.allyMode)
			{
			case 0: ally.gold -= unit.allyValue; unit.gold += unit.allyValue; break;
			case 1: ally.grain -= unit.allyValue; unit.grain += unit.allyValue; break;
			case 2: ally.land -= unit.allyValue; unit.land += unit.allyValue; break;
			case 3: ally.population -= unit.allyValue; unit.population += unit.allyValue; break;
			}
		}

		year++;
		newPrices();
		save();
	}

	public static final void clearAllyEvents()
	{
		for(int i = 0; i < units.length; i++)
		{
			units[i].ally = null;
			units[i].allyAccepted = false;
			units[i].allyValue = 0;
		}
	}

	//over when no player's realm is left in play
	public static final boolean isOver()
	{
		for(int i = 0; i < units.length; i++)
			if(!units[i].computer && !units[i].hasLost())
				return false;
		return true;
	}

	//the first unit that has won, or the last one in play
	public static final Unit winner()
	{
		Unit standing = null;
		int count = 0;
		for(int i = 0; i < units.length; i++)
		{
			if(units[i].hasWon())
				return units[i];
			if(!units[i].hasLost())
			{
				standing = units[i];
				count++;
			}
		}
		return (count == 1 && units.length > 1 ? standing : null);
	}

	//the game has ended: the lost realms leave, and the session closes
	public static final void removeLosers()
	{
		Unit[] list = new Unit[units.length];
		int count = 0;
		for(int i = 0; i < units.length; i++)
			if(!units[i].hasLost())
				list[count++] = units[i];

		units = new Unit[count];
		System.arraycopy(list, 0, units, 0, count);
		currentIndex = 0;
		roundStart = 0;
		mSession = false;
	}

	private static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(year);
			out.writeInt(roundStart);
			out.writeInt(currentIndex);
			out.writeLong(buyPrice);
			out.writeLong(sellPrice);
			out.writeLong(interestRate);
			out.writeInt(units.length);
			for(int i = 0; i < units.length; i++)
				units[i].write(out);

			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if(store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final boolean hasSavedGame()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			int count = store.getNumRecords();
			store.closeRecordStore();
			return count > 0;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static final boolean loadGame()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();

			year = in.readInt();
			roundStart = in.readInt();
			currentIndex = in.readInt();
			buyPrice = in.readLong();
			sellPrice = in.readLong();
			interestRate = in.readLong();
			units = new Unit[in.readInt()];
			for(int i = 0; i < units.length; i++)
				units[i] = new Unit(in);

			mSession = true;
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
