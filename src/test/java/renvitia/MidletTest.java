/*
 * Drives the whole game through the canvas's key handler, then checks its menus, states, alerts
 * and realms through public fields and reflection. The helpers build on each other: press feeds
 * keys one at a time and waits for each repaint, choose sets a row and fires, newGame confirms the
 * player count and names, and endYear steps through the pages after a year. The one MenuCanvas and
 * the static Saga carry state from test to test. For that reason most tests first show the main
 * menu or start a new game.
 */
package renvitia;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.Saga;

/**
 * The MIDlet runs headless in MicroEmulator and is played through its keys, as a player does.
 * The tests share the one MIDlet; zExit runs last, as it ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

	/**
	 * Key codes as the canvas receives them: the direction, fire and soft keys are negative, while
	 * digits and letters arrive as their character codes.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MenuCanvas menu;
	static OptionMenu mainMenu;
	/**
	 * Distinct canvas states seen while the startup timer runs, each recorded once per run of
	 * equal values.
	 */
	static List<Integer> states = new ArrayList<Integer>();
	static OptionMenu firstMenu;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The in-memory record store keeps a saved game only for this run, so the Continue test
		// reads what an earlier endRound wrote.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "renvitia.Kaiser"});
		// Waits up to five seconds, in 10 ms steps, for startApp to build the canvas.
		for (int i = 0; i < 500 && Kaiser.mMenu == null; i++)
			Thread.sleep(10);
		menu = Kaiser.mMenu;
		mainMenu = MenuCanvas.getMainMenu(menu);
		// the states the canvas goes through until the main menu opens by itself
		for (int i = 0; i < 750 && shown() != mainMenu; i++) {
			// Polled every 20 ms for up to 15 seconds, so [600, 0] means the splash, then state 0,
			// then the menu.
			int state = MenuCanvas.getState(menu);
			if (states.isEmpty() || states.get(states.size() - 1) != state)
				states.add(state);
			Thread.sleep(20);
		}
		// The overlay shown when polling stops, so a wrong first menu fails the assertion instead
		// of hanging.
		firstMenu = shown();
	}

	static Object get(Object owner, String name) {
		try {
			// getDeclaredField sees only fields of the runtime class itself, not inherited ones;
			// any failure becomes an AssertionError that fails the test.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static OptionMenu shown() {
		// The canvas's overlay field holds the menu now on screen.
		return (OptionMenu)get(menu, "overlay");
	}

	static OptionMenu menu(String name) {
		return (OptionMenu)get(menu, name);
	}

	static int state() {
		return MenuCanvas.getState(menu);
	}

	static String alert() {
		return (String)get(menu, "alertText");
	}

	// each key is painted before the next, as on the phone
	static void press(int... keys) {
		for (int key : keys) {
			// serviceRepaints makes the canvas paint before the next key, so a page that throws
			// while painting fails here.
			menu.keyPressed(key);
			menu.serviceRepaints();
		}
	}

	static void choose(int row) {
		// Sets the row directly instead of stepping to it, then fires as a player would.
		shown().selected = row;
		press(FIRE);
	}

	// paints the screen as it stands, so that a page that fails to draw fails the test
	static void paint() {
		menu.serviceRepaints();
		menu.paint(new Painter(Image.createImage(176, 220).getGraphics()));
	}

	static String text(int id) {
		return MenuCanvas.getString(id);
	}

	static void newGame(int players) {
		menu.showMenu(mainMenu);
		choose(0);
		// choices[0] holds the count minus one, and one left soft key per player is needed before
		// the game menu appears.
		shown().choices[0] = players - 1;
		press(FIRE);
		for (int i = 0; i < players; i++)
			press(SOFT_LEFT);
		assertSame(menu.gameMenu, shown());
	}

	// ends the current realm's year and goes through the pages that follow to the next game menu
	static void endYear() {
		// Row 9 ends the year, and at most ten fire presses follow, stopping at the game menu or,
		// once the game is over, at the main menu.
		choose(9);
		for (int i = 0; i < 10 && shown() != menu.gameMenu && shown() != mainMenu; i++)
			press(FIRE);
	}

	@Test
	public void startGoesFromSplashToStartPictureToMainMenu() {
		// Ticker turns 600 into 0 on its first tick and opens the main menu on the next, so only
		// these two states appear.
		assertEquals(Arrays.asList(600, 0), states);
		assertSame(mainMenu, firstMenu);
	}

	@Test
	public void mainMenuOpensHelpSymbolsBuildingsAndAbout() {
		menu.showMenu(mainMenu);
		mainMenu.selected = 0;
		press(DOWN, DOWN);
		assertEquals(2, mainMenu.selected);

		press(SOFT_LEFT);
		// Read from the canvas so that the page count in the status text is not fixed here.
		int pages = ((String[][])get(menu, "helpTexts")).length;
		assertEquals(200, state());
		assertEquals(text(3002) + " (1/" + pages + ")", get(menu, "statusText"));
		paint();
		press(RIGHT);
		assertEquals(text(3002) + " (2/" + pages + ")", get(menu, "statusText"));
		// From page 2, KEY_NUM4 goes back to page 1, and LEFT then wraps round to the last page.
		press(MenuCanvas.KEY_NUM4, LEFT);
		assertEquals(text(3002) + " (" + pages + "/" + pages + ")", get(menu, "statusText"));
		press(SOFT_RIGHT);
		assertSame(mainMenu, shown());

		choose(3);
		assertEquals(201, state());
		// Four pages, so the fourth KEY_NUM6 wraps helpPage back to 0.
		for (int page = 1; page <= 4; page++) {
			assertEquals(text(3002) + " (" + page + "/4)", get(menu, "statusText"));
			paint();
			press(MenuCanvas.KEY_NUM6);
		}
		assertEquals(0, get(menu, "helpPage"));
		press(SOFT_RIGHT);

		choose(4);
		assertEquals(202, state());
		paint();
		press(SOFT_RIGHT);

		choose(5);
		assertEquals(500, state());
		paint();
		press(FIRE);
		assertSame(mainMenu, shown());
	}

	@Test
	public void menuRowsReactToTheirKeys() {
		menu.showMenu(mainMenu);
		choose(0);
		OptionMenu players = shown();
		// Four choices: LEFT from 0 adds count - 1 and wraps to 3, and two RIGHTs give 0, then 1.
		players.choices[0] = 0;
		press(LEFT);
		assertEquals(3, players.choices[0]);
		press(RIGHT, RIGHT);
		assertEquals(1, players.choices[0]);
		press(FIRE);

		// text: typed with the keys, the right soft key deletes
		OptionMenu names = shown();
		names.selected = 0;
		// The right soft keys delete from the prefilled name before typing, and the last one
		// removes the final typed letter, leaving three.
		press(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, 'A', 'n', 'n', 'a', SOFT_RIGHT);
		assertEquals("Ann", names.texts[0]);
		press(SOFT_LEFT, SOFT_LEFT);
		assertEquals("Ann", Saga.units[0].name);
		// The second name was left as prefilled.
		assertEquals(text(190) + "2", Saga.units[1].name);

		// rows scroll past the six that fit
		OptionMenu game = shown();
		game.selected = 0;
		for (int i = 0; i < 12; i++)
			press(DOWN);
		// There are ten rows, so twelve DOWNs stop at index 9, and with six visible, top becomes 9
		// - 6 + 1 = 4.
		assertEquals(9, game.selected);
		assertEquals(4, get(game, "top"));
		press(UP, UP, UP, UP, UP, UP);
		// Six UPs bring selected to 3, which is above top 4, so top follows it to 3.
		assertEquals(3, get(game, "top"));

		// number: the prefilled amount is replaced by the first digit
		choose(0);
		OptionMenu land = shown();
		land.selected = 1;
		// The prefilled row has replaceText set, so '1' replaces its text and '2' is appended.
		press('1', '2');
		assertEquals("12", land.texts[1]);

		// percent: left and right, within 0 and 100
		press(SOFT_RIGHT);
		choose(4);
		OptionMenu taxes = shown();
		taxes.selected = 0;
		for (int i = 0; i < 12; i++)
			press(LEFT);
		// Twelve LEFTs from 10 stop at 0 because edit clamps with Math.max.
		assertEquals(0, taxes.percents[0]);
		press(RIGHT, RIGHT);
		assertEquals(2, taxes.percents[0]);
		press(SOFT_RIGHT);

		// the main menu's right soft key says Back during a game, and goes back
		press(SOFT_RIGHT);
		assertSame(mainMenu, shown());
		// While a session runs, the main menu's right soft key returns to the game menu.
		assertEquals(text(30), mainMenu.rightLabel);
		press(SOFT_RIGHT);
		assertSame(game, shown());
	}

	@Test
	public void newGameTakesTurnsPlayersThenComputerRealms() {
		newGame(2);
		assertEquals(text(190) + "1", menu.gameMenu.title);
		// Two players plus three computer realms make five units, and the fifth year-end passes
		// the unit that began the round, so endRound raises the year to 1.
		String[] order = {text(190) + "2", text(4000), text(4010), text(4020), text(190) + "1"};
		for (int i = 0; i < order.length; i++) {
			endYear();
			assertEquals(order[i], menu.gameMenu.title);
		}
		assertTrue(Saga.units[2].computer);
		assertFalse(Saga.units[1].computer);
		assertEquals(1, Saga.year);
	}

	@Test
	public void landIsBoughtAndSoldTowardsTheTarget() {
		newGame(1);
		Unit unit = Saga.current();
		choose(0);
		OptionMenu land = shown();
		// With 1000 people, landMedium is 1000 * 5 / 3 = 1666, so the sell row is prefilled with
		// 2000 - 1666 = 334.
		assertEquals(String.valueOf(unit.land - unit.landMedium), land.texts[1]);

		land.selected = 1;
		press('1', '0', '0', FIRE);
		assertEquals(MenuCanvas.format(text(7030), "100"), alert());
		// Selling 100 of the starting 2000 acres.
		assertEquals(1900, unit.land);
		press(FIRE);
		assertSame(land, shown());

		int gold = unit.gold;
		land.selected = 0;
		press('2', '0', '0', FIRE);
		assertEquals(2100, unit.land);
		assertEquals(gold - unit.landPrice(200, true), unit.gold);
		press(FIRE);

		// 999999 acres cost more gold than is held, and selling 9999 exceeds the 2100 acres held,
		// so neither changes the land.
		press('9', '9', '9', '9', '9', '9', FIRE);
		assertEquals(text(7060), alert());
		press(FIRE);
		land.selected = 1;
		press('9', '9', '9', '9', FIRE);
		assertEquals(text(7065), alert());
		assertEquals(2100, unit.land);
		press(FIRE);

		// the high target, kept on closing, prefills what is to buy
		land.selected = 2;
		// RIGHT moves the target from choice 2 to 3, and closing keeps it; landHigh is 1666 * 3 /
		// 2 = 2499, so 399 acres are prefilled to buy and none to sell.
		press(RIGHT, SOFT_RIGHT);
		assertEquals(3, unit.targetOption);
		choose(0);
		assertEquals(String.valueOf(unit.landHigh - unit.land), land.texts[0]);
		assertEquals("0", land.texts[1]);
	}

	@Test
	public void grainIsBoughtAndSoldWithinTheBarnsAndTheStores() {
		newGame(1);
		Unit unit = Saga.current();
		choose(1);
		OptionMenu grain = shown();
		grain.selected = 0;
		// Choice 9 buys 10000 grain, taking 15000 to 25000, and a second purchase fills the barns
		// at 35000.
		grain.choices[0] = 9;
		int gold = unit.gold;
		press(FIRE);
		assertEquals(25000, unit.grain);
		assertEquals(gold - unit.grainPrice(10000, true), unit.gold);
		press(FIRE, FIRE);
		assertEquals(35000, unit.grain);
		// A third purchase would pass the barns' limit, so the alert quotes the limit and the
		// grain stays as it was.
		press(FIRE, FIRE);
		assertEquals(MenuCanvas.formatNumber(text(7080), 35000), alert());
		assertEquals(35000, unit.grain);
		press(FIRE);

		// selling down to a year's food is calm; below it, people riot
		unit.buildings[0] = 2;
		// Two markets and four mills give a riot something to destroy.
		unit.buildings[1] = 4;
		grain.selected = 1;
		grain.choices[1] = 9;
		// Three sales of 10000 with their alerts closed leave 5000, exactly a year's food for 1000
		// people at 5 each, so nothing is lost.
		press(FIRE, FIRE, FIRE, FIRE, FIRE);
		assertEquals(5000, unit.grain);
		assertEquals(400, state());
		press(FIRE);
		// Selling the last 5000 leaves 0 grain, so losses are 2 * 5000 / 10000 = 1 market and 4 *
		// 5000 / 10000 = 2 mills.
		grain.choices[1] = 4;
		press(FIRE);
		assertEquals(30, state());
		assertArrayEquals(new int[] {1, 2, 0, 0}, unit.losses);
		assertArrayEquals(new int[] {1, 2, 0, 0}, unit.buildings);
		paint();
		press(FIRE);
		assertSame(grain, shown());

		press(FIRE);
		// With no grain left, another sale is refused.
		assertEquals(text(7070), alert());
		assertEquals(0, unit.grain);
	}

	@Test
	public void buildingsAreBuiltAndDemolishedWithinTheirLimits() {
		newGame(1);
		Unit unit = Saga.current();
		choose(2);
		OptionMenu buildings = shown();
		press(RIGHT, RIGHT, LEFT, MenuCanvas.KEY_NUM4);
		assertEquals(0, get(menu, "tier"));

		choose(0);
		assertEquals(text(7090), alert());
		assertEquals(10000 - Rates.prices[0], unit.gold);
		assertEquals(15000 - Rates.grainCosts[0], unit.grain);
		press(FIRE);
		choose(0);
		press(FIRE);
		choose(0);
		// One market per 1000 people plus one allows two at 1000 people, so the third is refused
		// with the alert quoting 1000.
		assertEquals(MenuCanvas.formatNumber(text(7130), Rates.populationPerLevel[0]), alert());
		assertEquals(2, unit.buildings[0]);
		press(FIRE);

		choose(1);
		// Row 1 demolishes one of the two markets.
		assertEquals(text(7091), alert());
		assertEquals(1, unit.buildings[0]);
		press(FIRE);

		// KEY_NUM6 moves to the next building kind, and with none of it built, demolishing is
		// refused.
		press(MenuCanvas.KEY_NUM6);
		choose(1);
		assertEquals(text(7075), alert());
		press(FIRE);
		unit.gold = 0;
		choose(0);
		assertEquals(text(7060), alert());
		press(FIRE);
		// Plenty of gold but no grain, so only the grain check can refuse.
		unit.gold = 100000;
		unit.grain = 0;
		choose(0);
		assertEquals(text(7070), alert());
		assertEquals(0, unit.buildings[1]);
		press(FIRE);
		assertSame(buildings, shown());
	}

	@Test
	public void taxesAreKeptWithTheLeftSoftKeyAndDroppedWithTheRight() {
		newGame(1);
		Unit unit = Saga.current();
		choose(4);
		OptionMenu taxes = shown();
		// The page opens with the realm's 10% tax and 5% duty.
		assertArrayEquals(new int[] {10, 5}, taxes.percents);
		taxes.selected = 0;
		// Tax goes from 10 to 15 and duty from 5 to 4, and the left soft key keeps both.
		press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, LEFT, SOFT_LEFT);
		assertSame(menu.gameMenu, shown());
		assertEquals(Fixed.fromInt(15) / 100, unit.taxRate);

		choose(4);
		assertArrayEquals(new int[] {15, 4}, taxes.percents);
		// The right soft key drops two more RIGHTs, so the duty stays at 4% and the page reopens
		// with the kept values.
		press(RIGHT, RIGHT, SOFT_RIGHT);
		assertEquals(Fixed.fromInt(4) / 100, unit.dutyRate);
		choose(4);
		assertArrayEquals(new int[] {15, 4}, taxes.percents);
	}

	@Test
	public void diplomacySignsAPactAndAsksAnAllyForAid() {
		newGame(1);
		Unit unit = Saga.current();
		choose(5);
		OptionMenu diplomacy = shown();
		// Row 2's choices are the three computer realms as possible allies.
		assertEquals(Arrays.asList(text(4000), text(4010), text(4020)), Arrays.asList(diplomacy.options[2]));

		// short of gold, no pact; then signed
		diplomacy.selected = 0;
		diplomacy.choices[0] = 0;
		unit.gold = 0;
		press(FIRE);
		assertEquals(text(7060), alert());
		press(FIRE);
		unit.gold = 10000;
		press(FIRE);
		assertEquals(text(7140), alert());
		// pactCost is half the 1000 people, so the pact takes 500 gold.
		assertEquals(10000 - unit.pactCost(), unit.gold);
		press(FIRE);

		diplomacy.selected = 1;
		press(RIGHT, SOFT_RIGHT);
		// Choice 1 of the mode row asks for grain, following endRound's order of gold, grain, land
		// and people.
		assertEquals(1, unit.allyMode);
		choose(5);
		diplomacy.selected = 2;
		diplomacy.choices[2] = 1;
		press(FIRE);
		assertEquals(MenuCanvas.format(text(7170), text(4010)), alert());
		Unit ally = Saga.find(text(4010));
		assertSame(ally, unit.ally);
		press(FIRE, RIGHT, FIRE);
		assertEquals(text(7160), alert());
		press(FIRE, SOFT_RIGHT);

		// the round ends, the request is settled and shown
		int grain = 0;
		// One player and three computer realms, so the fourth year-end closes the round and
		// endRound settles the request.
		for (int i = 0; i < 4; i++) {
			// the ally has played its year before the last realm ends the round
			if (i == 3)
				grain = ally.grain;
			choose(9);
			press(FIRE);
		}
		assertEquals(21, state());
		// The ally's grain falls by allyValue only if the request was accepted, which happens one
		// time in two.
		assertEquals(unit.allyAccepted ? grain - unit.allyValue : grain, ally.grain);
		paint();
		while (shown() != menu.gameMenu)
			press(FIRE);
		assertNull(unit.ally);
	}

	@Test
	public void pagesShowTheRealmsFigures() {
		newGame(1);
		// Pairs of a game menu row and the state its page shows.
		int[][] pages = {{3, 1}, {6, 2}, {7, 3}};
		for (int[] page : pages) {
			choose(page[0]);
			assertEquals(page[1], state());
			paint();
			press(FIRE);
			assertSame(menu.gameMenu, shown());
		}
	}

	@Test(timeout = 60000)
	public void endOfYearChecksTheTargetAndShowsTheYear() {
		newGame(1);
		Unit unit = Saga.current();
		// 100 acres is below the current target, so ending the year raises Unavailable and the
		// alert quotes the land held.
		unit.land = 100;
		choose(9);
		assertEquals(MenuCanvas.formatNumber(text(7000), 100), alert());
		press(FIRE);
		assertSame(menu.gameMenu, shown());

		unit.land = 2000;
		int gold = unit.gold;
		choose(9);
		assertEquals(4, state());
		// goldChange is measured from the gold that beginEvent recorded, which is the gold before
		// the year.
		assertEquals(unit.gold - gold, unit.goldChange);
		paint();
		press(FIRE);
		assertSame(menu.gameMenu, shown());
		// The turn has passed to the first computer realm.
		assertEquals(text(4000), menu.gameMenu.title);

		// the next realm's name is shown as it was typed, a percent sign too (a hang fails by the timeout)
		menu.showMenu(mainMenu);
		choose(0);
		shown().choices[0] = 1;
		press(FIRE, SOFT_LEFT);
		// A name containing a percent sign passes through the year page's text formatting.
		shown().texts[0] = "5%";
		press(SOFT_LEFT);
		choose(9);
		assertEquals(4, state());
		paint();
	}

	@Test
	public void promotionVictoryAndLossEndTheGame() {
		newGame(1);
		Unit unit = Saga.current();
		unit.rank = 4;
		// 20000 people and four palaces and cathedrals meet title 5's needs of 10000 people and at
		// least 4 such buildings, so rank goes from 4 to 5 and hasWon makes this realm the winner.
		unit.population = 20000;
		unit.buildings[2] = 2;
		unit.buildings[3] = 2;
		for (Unit each : Saga.units)
			each.targetOption = 0;
		menu("landMenu").choices[2] = 0;
		choose(9);
		press(FIRE);
		assertEquals(7, state());
		assertEquals(5, unit.rank);
		paint();
		press(FIRE);
		assertEquals(6, state());
		assertSame(unit, menu.winnerUnit);
		paint();
		press(FIRE);
		assertSame(mainMenu, shown());
		assertFalse(Saga.isRunning());

		newGame(1);
		unit = Saga.current();
		// Below 100 people the realm is lost with loseReason 0; with no player left, removeLosers
		// keeps only the three computer realms.
		unit.population = 50;
		choose(9);
		press(FIRE);
		assertEquals(5, state());
		assertEquals(0, unit.loseReason);
		paint();
		press(FIRE);
		assertSame(mainMenu, shown());
		// The session has closed, so the right soft key no longer says Back.
		assertEquals(text(90), mainMenu.rightLabel);
		assertEquals(3, Saga.units.length);
		assertFalse(Saga.isRunning());
	}

	@Test
	public void continueResumesTheSavedGame() {
		newGame(1);
		// Four year-ends with four realms finish a round, and endRound saves it as year 1.
		for (int i = 0; i < 4; i++)
			endYear();
		Unit unit = Saga.current();
		press(SOFT_RIGHT);
		choose(1);
		assertSame(menu.gameMenu, shown());

		// a new start: no game is played until Continue loads the saved one
		Saga.reset();
		menu.showMenu(mainMenu);
		choose(1);
		assertSame(menu.gameMenu, shown());
		assertEquals(1, Saga.year);
		assertEquals(unit.name, menu.gameMenu.title);
		assertEquals(unit.gold, Saga.current().gold);
		assertEquals(unit.population, Saga.current().population);
		// The loaded game's three computer realms are handed to the canvas as well.
		assertEquals(3, ((Unit[])get(menu, "computerUnits")).length);
	}

	@Test
	public void yearlyEventIsShownThenChangesTheRealm() {
		newGame(1);
		Saga.year = 50;
		menu("landMenu").choices[2] = 0;
		// Up to 50 tries, each ending this realm's year and then running the others until its turn
		// returns, until state 40 shows an event.
		for (int i = 0; i < 50; i++) {
			choose(9);
			if (state() == 40)
				break;
			// no event this time: the others play, and it is this realm's turn again
			while (shown() != menu.gameMenu)
				press(FIRE);
			while (Saga.current() != Saga.units[0])
				endYear();
		}
		assertEquals(40, state());
		int event = menu.eventValue;
		assertTrue(event > 0);
		paint();
		press(FIRE);
		assertEquals(4, state());
		// The event value is cleared once the event has been applied.
		assertEquals(-1, menu.eventValue);
	}

	@Test
	public void computerRealmOffersAnAlliance() {
		newGame(1);
		Unit player = Saga.current();
		for (Unit each : Saga.units)
			each.targetOption = 0;
		menu("landMenu").choices[2] = 0;
		boolean offered = false;
		// Up to 60 rounds, checking after each year-end whether a computer realm has made the
		// player its ally.
		for (int round = 0; round < 60 && !offered; round++) {
			choose(9);
			if (state() == 40)
				press(FIRE);
			press(FIRE);
			for (Unit each : Saga.computerUnits())
				offered |= each.ally == player;
			while (shown() != menu.gameMenu)
				press(FIRE);
			while (Saga.current() != player)
				endYear();
		}
		assertTrue(offered);
	}

	@Test
	public void mapShowsTheRealmAndScrolls() throws Exception {
		newGame(1);
		Unit unit = Saga.current();
		unit.population = 15000;
		unit.buildings = new int[] {3, 2, 4, 1};
		choose(8);
		for (int i = 0; i < 500 && !(Kaiser.mDisplay.getCurrent() instanceof MapScreen); i++)
			Thread.sleep(10);
		MapScreen map = (MapScreen)Kaiser.mDisplay.getCurrent();
		// Counts of each tile id: 5 counts markets and 6 counts mills, matching the three and two
		// set above.
		int[] counts = new int[24];
		for (int tile : map.tiles.tiles)
			counts[tile]++;
		assertEquals(30, map.tiles.width);
		assertEquals(3, counts[5]);
		assertEquals(2, counts[6]);
		int cathedral = 0, palace = 0;
		for (int tile = 7; tile < 24; tile++) {
			if (tile < 13)
				cathedral += counts[tile];
			else
				palace += counts[tile];
		}
		assertTrue(cathedral > 0 && palace > 0);
		map.paint(new Painter(Image.createImage(176, 220).getGraphics()));

		map.keyPressed(RIGHT);
		map.keyPressed(MenuCanvas.KEY_NUM6);
		// Each scroll step is 29 px: RIGHT and KEY_NUM6 make two steps, and five KEY_NUM4 presses
		// stop at 0.
		assertEquals(-58, map.getOffsetX());
		for (int i = 0; i < 5; i++)
			map.keyPressed(MenuCanvas.KEY_NUM4);
		assertEquals(0, map.getOffsetX());
		for (int i = 0; i < 40; i++)
			map.keyPressed(RIGHT);
		// Forty RIGHTs stop at the far edge, 30 columns of 29 px less the 176 px screen, which is
		// -694.
		assertEquals(-30 * 29 + 176, map.getOffsetX());
		// the last column is drawn at the right edge, over the green ground
		Image shot = Image.createImage(176, 220);
		map.paint(new Painter(shot.getGraphics()));
		int[] pixel = new int[1];
		// Samples one pixel near the right edge, at x 170 of 176.
		shot.getRGB(pixel, 0, 1, 170, 100, 1, 1);
		assertNotEquals(0x00FF00, pixel[0] & 0xFFFFFF);

		// a tile is placed on any of the free cells, not mostly on the first
		int second = 0;
		for (int i = 0; i < 100; i++) {
			map.tiles.fill(0);
			// Only cells 0 and 1 are free, so more than 20 of 100 placements landing in cell 1
			// shows the choice is spread between them.
			map.tiles.tiles[0] = map.tiles.tiles[1] = -1;
			map.tiles.replaceTiles(1, -1, new int[] {5});
			if (map.tiles.tiles[1] == 5)
				second++;
		}
		assertTrue(second > 20);

		// The right soft key leaves the map for the canvas and its game menu.
		map.keyPressed(SOFT_RIGHT);
		for (int i = 0; i < 500 && Kaiser.mDisplay.getCurrent() != menu; i++)
			Thread.sleep(10);
		assertSame(menu, Kaiser.mDisplay.getCurrent());
		assertSame(menu.gameMenu, shown());
	}

	@Test
	public void zExitEndsTheMidlet() throws Exception {
		menu.showMenu(mainMenu);
		// the key's last repaint waits for a display that is gone with the MIDlet
		Thread exit = new Thread(() -> choose(6));
		// A daemon thread cannot keep the JVM alive if that repaint never returns.
		exit.setDaemon(true);
		exit.start();
		// Polls for up to five seconds until the MIDlet's context is removed.
		for (int i = 0; i < 500 && MIDletBridge.getMIDletContext(Kaiser.instance) != null; i++)
			Thread.sleep(10);
		assertNull(MIDletBridge.getMIDletContext(Kaiser.instance));
	}
}
