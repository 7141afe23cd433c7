/*
 * JUnit checks of game rules through the shared static state of Saga and Events and through
 * Unit.finishTurn. Each test sets the year, units or fields it reads before acting, so tests don't
 * rely on each other's leftovers.
 */
package renvitia;

import static org.junit.Assert.*;

import org.junit.Test;

import game.Saga;

/**
 * The rules the game's jobs rest on: the year, the events and the turn order.
 */
public class RulesTest {

	/**
	 * Returns the index of the first eventTable row whose fourth entry equals the given code. Rows
	 * with fewer than four entries are skipped, and a missing code fails the test with that code.
	 */
	static int row(int message) {
		for (int i = 0; i < Events.eventTable.length; i++)
			if (Events.eventTable[i].length > 3 && Events.eventTable[i][3] == message)
				return i;
		throw new AssertionError(message);
	}

	@Test
	public void everyEventAppliesTheChangesItShows() {
		// Row 0 is skipped. Every other row goes to a fresh unit and must apply without throwing.
		for (int i = 1; i < Events.eventTable.length; i++) {
			Unit unit = new Unit("", false, "");
			unit.buildings = new int[] {10, 10, 2, 2};
			Events.applyEvent(unit, i);
		}
		Unit unit = new Unit("", false, "");
		unit.buildings = new int[] {10, 10, 0, 0};
		// Starting from buildings {10, 10, 0, 0}, event 2007 must leave population 850 and one
		// fewer of the first building.
		Events.applyEvent(unit, row(2007));
		assertEquals(850, unit.population);
		assertArrayEquals(new int[] {9, 10, 0, 0}, unit.buildings);

		// Applied to the same unit, so gold is checked after both events.
		Events.applyEvent(unit, row(1000));
		assertEquals(10500, unit.gold);
	}

	@Test
	public void eventsComeWithTheYears() {
		// At year 0, 100 draws must all give -1. At year 1, only rows whose first entry is at most
		// 1 may come, and at least one real event must appear.
		Saga.year = 0;
		for (int i = 0; i < 100; i++)
			assertEquals(-1, Events.pickEvent());
		Saga.year = 1;
		boolean drawn = false;
		for (int i = 0; i < 100; i++) {
			int event = Events.pickEvent();
			assertTrue(event == -1 || Events.eventTable[event][0] <= 1);
			drawn |= event > 0;
		}
		assertTrue(drawn);
	}

	@Test
	public void theRoundEndsWhenItsFirstRealmHasLost() {
		Saga.start(new Unit[] {new Unit("a", false, ""), new Unit("b", false, ""), new Unit("c", true, "")});
		// With units[0] already lost, the round's end is reached after three advances, at
		// units[1].
		Saga.units[0].loseReason = 1;
		Saga.advance(false, false);
		assertNotEquals(Saga.roundStart, Saga.nextActive(false, false));
		Saga.advance(false, false);
		assertNotEquals(Saga.roundStart, Saga.nextActive(false, false));
		Saga.advance(false, false);
		assertSame(Saga.units[1], Saga.current());
		assertEquals(Saga.roundStart, Saga.nextActive(false, false));

		// the last realm in play wins; with no player's realm left the game is over
		assertTrue(Saga.isRunning());
		Saga.units[2].loseReason = 0;
		assertSame(Saga.units[1], Saga.winner());
		assertFalse(Saga.isOver());
		Saga.units[1].loseReason = 0;
		assertTrue(Saga.isOver());
	}

	@Test
	public void taxesBringGoldAndCostHappiness() throws Exception {
		Unit low = new Unit("", false, "");
		Unit high = new Unit("", false, "");
		// A 40% rate in fixed point.
		high.taxRate = Fixed.fromInt(40) / 100;
		low.finishTurn(-1);
		high.finishTurn(-1);
		assertTrue(high.taxIncome > low.taxIncome);
		assertTrue(high.happiness < low.happiness);
	}

	@Test
	public void promotionNeedsPalacesAndCathedrals() throws Exception {
		Unit unit = new Unit("", false, "");
		unit.rank = 1;
		unit.population = 5000;
		unit.finishTurn(-1);
		assertEquals(1, unit.nextRank);
		assertFalse(unit.promoted);
		// One of the third building kind lets rank 1 rise to 2 at the same population.
		unit.buildings[2] = 1;
		unit.finishTurn(-1);
		assertEquals(2, unit.nextRank);
		assertTrue(unit.promoted);
	}

	@Test
	public void debtsBankruptTheRealm() throws Exception {
		Unit unit = new Unit("", false, "");
		// Gold of -100000 must end the realm with loseReason 1.
		unit.gold = -100000;
		unit.finishTurn(-1);
		assertEquals(1, unit.loseReason);
		assertTrue(unit.hasLost());
	}
}
