/*
 * A Screen that drives the game's menus and the full-screen pages between them. It builds one
 * OptionMenu per task; the menus call back into handleCommand, onMenuClosed, onMenuSaved and
 * paintMenuOverlay, which in turn call Saga's current unit to trade land and grain, build, set
 * rates, pacts and allies, and end turns. When no menu overlay is open, paint and keyPressed
 * follow a state machine keyed on screenState: report, alert, help, event, loss, win and alliance
 * pages, where a key press moves to the next state or back to a menu. Static helpers load the
 * string table lazily from /strings.bin, keep one cached image, wrap text into lines and fill '%'
 * templates, and other classes use them while this class is still being initialised.
 */
package renvitia;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import errors.InvalidValue;
import errors.LimitExceeded;
import errors.Locked;
import errors.Missing;
import errors.NotFound;
import errors.Unavailable;
import game.Saga;

public class MenuCanvas extends Screen {
	
	/**
	 * Single dashed entry that stands in for both diplomacy choice lists when only one unit is
	 * left in the game.
	 */
	private static final String[] placeholderOptions = new String[] { "-----" };

	/**
	 * Choice lists for the diplomacy rows. pairLabels has two entries and singleLabel only one,
	 * and handleCommand tells them apart by reference when it decides the pact value.
	 */
	private static final String[] pairLabels = new String[] { getString(380), getString(390) };
	private static final String[] singleLabel = new String[] { getString(390) };
	private static final String[] quadLabels = new String[] { getString(393), getString(394), getString(395), getString(396) };

	/**
	 * The help text split into pages of at most 8 lines, wrapped at 20 characters, built once when
	 * the class is initialised; state 200 draws one page at a time and its length is the page
	 * count shown in the header.
	 */
	private static final String[][] helpTexts = paginate(getString(3010), 20, 8);
	/**
	 * Page index shared by help states 200, 201 and 202; each entry point in handleCommand resets
	 * it to 0 and keyPressed wraps it within that state's page count.
	 */
	private int helpPage = 0;
	/**
	 * Header drawn at the top of the help pages; keyPressed rebuilds it after each page change.
	 */
	private String statusText;

	
    /**
     * Font set before the state pages draw their text and button labels.
     */
    public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Building tier shown in levelMenu, kept between 0 and 3 by the left and right key handling;
     * it indexes Rates' arrays and the unit's buildings array.
     */
    private int tier = 0;
    
    public OptionMenu gameMenu;
    private OptionMenu mainMenu, slotMenu, nameEditor;
    private OptionMenu landMenu, amountMenu, levelMenu, percentMenu, diplomacyMenu;
    /**
     * Menu currently shown. While it is not null, paint and the key handlers forward everything to
     * it and screenState is not looked at; showMenu(null) hands control back to the state pages.
     */
    private OptionMenu overlay = null;
    /**
     * alertText is the message drawn by state 400; each alert branch sets both fields before
     * showMenu(null).
     */
    private String alertTitle = null, alertText = null;
    /**
     * Menu reopened by any key press on the state 400 alert page, so an alert returns to the menu
     * that raised it.
     */
    private OptionMenu returnMenu = null;

    
    /**
     * Slot currently being named in nameEditor; it counts up from 0 until every entry of slotNames
     * is filled.
     */
    private int editIndex = 0;
    private String[] slotNames;
    /**
     * The three computer units of the current game, set by buildComputerUnits or taken from a
     * loaded save, and passed to Events.placeItem at each turn change.
     */
    private Unit[] computerUnits = null;

    /**
     * Page counts for help states 202 and 201; state 201's drawing code has pages 0 to 3, which
     * matches the count of 4.
     */
    private int buildingPageCount = 1;
    private int symbolPageCount = 4;
    
    /**
     * Event chosen when a turn ends. Values above 0 make the turn wait on the event page (state
     * 40), and it is put back to -1 once that turn is finished.
     */
    public int eventValue = -1;

    /**
     * Units named on the win (6), loss (5) and promotion (7) pages; they are captured when those
     * states are entered because the current unit changes right after.
     */
    public Unit winnerUnit = null;
    public Unit loserUnit = null;
    public Unit promotedUnit = null;
    
    /**
     * Rectangles in the form {x, y, width, height}. Those handed to drawSprite give a source
     * region of menuBackground; listRect and mainRect are passed to OptionMenu, and only their
     * height is read in this class, as the row height.
     */
    public static final int[] listRect = { 0, 48, 128, 32 };
    public static final int[] labelRect = { 8, 80, 88, 13 };
    public static final int[] dialogRect = { 0, 80, 104, 13 };
    
    /**
     * Screen state that starts at 600, which draws one image centred on white and ignores keys;
     * setState is the static way for other code to change it.
     */
    private int screenState = 600;
    
    public static final int[] mainRect = { 0, 32, 128, 16 };
    public static final int[] panelRect = { 0, 0, 128, 16 };
    
    public static final int[] smallRect = { 0, 93, 102, 9 };
    public static final int[] buttonRect = { 0, 16, 128, 16 };
    
    
    /**
     * Both sprite sheets are loaded once when the class is initialised; loadImage gives null if a
     * file can't be read.
     */
    public static Image menuBackground = loadImage("/menu/menu.png");
    public static Image iconImage = loadImage("/icon.png");
        
    /**
     * The unit whose alliance page is shown; -100 means no alliance event is pending. States 5
     * and 7 test for it before moving on to state 21.
     */
    int allyIndex = 0;
    
    
    /**
     * Ticker is given this canvas and is scheduled in the constructor to run every 4000 ms.
     */
    public Timer timer = new  Timer();
    public TimerTask ticker = new Ticker(this);
    
    public boolean visible = false;

    /**
     * No initialisers here on purpose: getString fills these while earlier static fields are still
     * being initialised, and a declaration without a value does not reset them afterwards.
     */
    public static short[] stringIds;
    public static String[] strings;
    /**
     * Single-entry image cache used by getCachedImage: the path and the image loaded for it.
     */
    public static Image cachedImage = null;
    public static String cachedImagePath = null;
    
    /**
     * Creates the three computer units anew on each call, so every new game starts them fresh;
     * handleCommand calls it just before it builds the unit array for Saga.start.
     */
    public final void buildComputerUnits() {
    	computerUnits = new Unit[] {
        		new Unit(getString(4000),  true,  ""),
        		new Unit(getString(4010),  true,  ""),
        		new Unit(getString(4020),  true,  ""),
        };
    }

    /**
     * Builds each menu against the shared menuBackground sheet and rectangles. The number after
     * the two colours matches how many labels are filled in below for that menu, for example 7 for
     * mainMenu and 10 for gameMenu.
     */
    public MenuCanvas() {
        super();

		mainMenu = new OptionMenu(menuBackground, null, panelRect, buttonRect, mainRect, labelRect, smallRect, dialogRect, 0xE99F6B, 0xFF0000, 7, mainRect[3], 6, this, getString(10), getString(0), getString(30), panelRect[3]);
		
		slotMenu = new OptionMenu(menuBackground, null, panelRect, buttonRect, listRect, labelRect, smallRect, dialogRect, 0xE99F6B, 0xFF0000, 1, listRect[3], 2, this, getString(60), getString(50), getString(30), panelRect[3]);
		nameEditor = new OptionMenu(menuBackground, null, panelRect, buttonRect, listRect, labelRect, smallRect, dialogRect, 0xE99F6B, 0xFF0000, 2, listRect[3], 2, this, null, getString(50), getString(6000), panelRect[3]);
		gameMenu = new OptionMenu(menuBackground, null, panelRect, buttonRect, mainRect, labelRect, smallRect, dialogRect, 0xE99F6B, 0xFF0000, 10, mainRect[3], 6, this, null, getString(0), getString(10), panelRect[3]);
		
		landMenu = new OptionMenu(menuBackground, null, panelRect, buttonRect, listRect, labelRect, smallRect, dialogRect, 0xE99F6B, 0xFF0000, 3, listRect[3], 2, this, getString(220), getString(0), getString(30), panelRect[3]);
		amountMenu = new OptionMenu(menuBackground, null, panelRect, buttonRect, listRect, labelRect, smallRect, dialogRect, 0xE99F6B, 0xFF0000, 2, listRect[3], 2, this, getString(230), getString(0), getString(30), panelRect[3]);
		levelMenu = new OptionMenu(menuBackground, null, panelRect, buttonRect, listRect, labelRect, smallRect, dialogRect, 0xE99F6B, 0xFF0000, 2, listRect[3], 2, this, getString(240), getString(0), getString(30), panelRect[3]);
		percentMenu = new OptionMenu(menuBackground, null, panelRect, buttonRect, listRect, labelRect, smallRect, dialogRect, 0xE99F6B, 0xFF0000, 2, listRect[3], 2, this, getString(260), null, getString(30), panelRect[3]);
		diplomacyMenu = new OptionMenu(menuBackground, null, panelRect, buttonRect, listRect, labelRect, smallRect, dialogRect, 0xE99F6B, 0xFF0000, 3, listRect[3], 2, this, getString(370), getString(0), getString(30), panelRect[3]);

    	mainMenu.labels[0] = getString(60);
        mainMenu.labels[1] = getString(70);
        mainMenu.labels[2] = getString(3000);
        mainMenu.labels[3] = getString(3001);
        mainMenu.labels[4] = getString(96);
        mainMenu.labels[5] = getString(95);
        mainMenu.labels[6] = getString(90);
                
        // Right soft-key label of the main menu; it is switched to getString(30) when the player
        // backs out of a running game and set back to this value when a game is over.
        mainMenu.rightLabel = getString(90);
        
        slotMenu.labels[0] = getString(100);
        // Entries of type 4 are paired below with an options array and a choices index; here
        // choice 0 to 3 stands for 1 to 4 player slots.
        slotMenu.types[0] = 4;
        slotMenu.options[0] = new String[] { "1", "2", "3", "4" };
        slotMenu.choices[0] = 0;
        
        nameEditor.labels[0] = getString(150);
        nameEditor.types[0] = 3;
        nameEditor.labels[1] = getString(5000);
        nameEditor.types[1] = 4;
        // The choice made in this list is passed as the third Unit argument to every human unit
        // when the game starts.
        nameEditor.options[1] = new String[] {
        		getString(5010),
        		getString(5020),
        		getString(5030),
        		getString(5040),
        		getString(5050),
        };
        

        
        gameMenu.labels[0] = getString(220);
        gameMenu.labels[1] = getString(230);
        gameMenu.labels[2] = getString(240);
        gameMenu.labels[3] = getString(250);
        gameMenu.labels[4] = getString(260);
        gameMenu.labels[5] = getString(370);
        gameMenu.labels[6] = getString(360);
        gameMenu.labels[7] = getString(210);
        gameMenu.labels[8] = getString(270);
        gameMenu.labels[9] = getString(280);

        
        landMenu.labels[0] = getString(290);
        landMenu.labels[1] = getString(300);
        landMenu.labels[2] = getString(310);
        landMenu.types[0] = 2;
        landMenu.types[1] = 2;
        landMenu.types[2] = 4;
        // Land target list: choice 0 keeps the current land and 1 to 3 take the unit's landLow,
        // landMedium and landHigh; refreshResultStats and the end-turn action both read this
        // index, and it starts at 2.
        landMenu.options[2] = new String[] { getString(430), getString(400), getString(410), getString(420) };
        landMenu.choices[2] = 2;
        
        amountMenu.labels[0] = getString(320);
        amountMenu.labels[1] = getString(330);
        amountMenu.types[0] = 4;
        amountMenu.types[1] = 4;
        amountMenu.options[0] = new String[] { "1000", "2000", "3000", "4000", "5000", "6000", "7000", "8000", "9000", "10000" };
        // Buy and sell rows share one array of amounts; the chosen entry is parsed back to an int
        // when grain is traded.
        amountMenu.options[1] = amountMenu.options[0];
        
        levelMenu.labels[0] = getString(340);
        levelMenu.labels[1] = getString(350);
        
        // Both rows edit a percentage in percents[], filled from the unit's rates when the menu
        // opens and written back in onMenuSaved.
        percentMenu.types[0] = 1;
        percentMenu.types[1] = 1;
        percentMenu.labels[0] = getString(480);
        percentMenu.labels[1] = getString(490);
        
        diplomacyMenu.labels[0] = getString(371);
        diplomacyMenu.labels[1] = getString(392);
        diplomacyMenu.labels[2] = getString(380);
               
        diplomacyMenu.types[0] = 4;
        diplomacyMenu.types[1] = 4;
        diplomacyMenu.types[2] = 4;
        diplomacyMenu.options[0] = pairLabels;
        diplomacyMenu.options[1] = quadLabels;
        
        

        // Shows this canvas with no menu, so state 600 is drawn first; the ticker first runs after
        // 4 seconds and then every 4 seconds.
        Kaiser.mDisplay.setCurrent(this);
        showMenu(null);
        timer.schedule(ticker, 4000, 4000);

    }

    /**
     * Central handler for the commands of every menu: confirm, back, and the tier keys of
     * levelMenu. It changes Saga state, then either opens another menu or sets screenState and
     * calls showMenu(null) to show a page, and finally repaints the displayed screen and this
     * canvas.
     */
    public final void handleCommand(OptionMenu menu, int cmd) {
    	
    	Unit unit = null;
    	// The current unit is read only while a session is open; the levelMenu branch calls it
    	// directly.
    	if (Saga.mSession) {
    		unit = Saga.current();
    	}
    	
    	// left soft key or fire confirms the selected item
        if (cmd == -6 || cmd == -5) {
        	if (menu == mainMenu) {
	        	switch (menu.selected) {
	        	case 0: showMenu(slotMenu); break;
	        	case 1: 
	        		// With a running game this returns to its menu; otherwise a saved game is
	        		// loaded, and if there is none or loading fails the main menu stays open
	        		// unchanged.
	        		if (Saga.isRunning()) {
	        			showMenu(gameMenu);
	        		} else {
	        			if (Saga.hasSavedGame() && Saga.loadGame() ) {
	        				computerUnits = Saga.computerUnits();
	        				gameMenu.title = Saga.current().name;
	        				showMenu(gameMenu);
	        			}
	        		}
	        		break;
	        	case 2: 
	        		screenState = 200;
	        		// Header for the first help page, e.g. "(1/3)" when the help text wraps into
	        		// three pages; states 201 and 202 below are entered the same way.
	        		statusText = getString(3002) + " (1/" + helpTexts.length + ")";
	        		helpPage = 0;
	        		showMenu(null); break;
	        	case 3: 
	        		screenState = 201;
	        		statusText = getString(3002) + " (1/" + symbolPageCount + ")";
	        		helpPage = 0;
	        		showMenu(null); break;
	        	case 4: 
	        		screenState = 202;
	        		statusText = getString(96);
	        		helpPage = 0;
	        		showMenu(null); break;
	        	case 5: screenState = 500; showMenu(null); break;
	        	// Any MIDletStateChangeException from destroyApp is swallowed, so the menu stays
	        	// up if the app refuses to exit.
	        	case 6: try { Kaiser.instance.destroyApp(true); } catch (MIDletStateChangeException e) { } break;
	        	}
	        	
        	} else if (menu == slotMenu) {
        		editIndex = 0;
        		// Choice index 0 to 3 gives 1 to 4 slots; choice 2, for example, gives three
        		// default names made from getString(190) followed by 1, 2 and 3.
        		slotNames = new String[menu.choices[0] + 1];
        		for (int i = 0; i < slotNames.length; i++)
        			slotNames[i] = getString(190) + (i+1);
        		
        		nameEditor.title = getString(190) + " 1";
        		nameEditor.texts[0] = getString(190) + "1";
        		showMenu(nameEditor);
        		
        	} else if (menu == nameEditor) {
        		// Stores the entered name, then prefills the editor with the default of the next
        		// slot: after slot 0 it shows number 2, because editIndex + 2 is the 1-based
        		// number of the slot that follows.
        		slotNames[editIndex] = nameEditor.texts[0];
        		nameEditor.title = getString(190) + ' ' + (editIndex+2);
        		nameEditor.texts[0] = getString(190) + (editIndex+2);
        		editIndex++;
        		// After the last slot, the game starts with the named slots first, followed by the
        		// three entries from buildComputerUnits.
        		if (editIndex >= slotNames.length) {
        			Saga.reset();
        			buildComputerUnits();
        			// Named slots come first and the computer units after them, so with three
        			// slots the array holds six units and the computer ones start at index 3.
        			Unit[] units = new Unit[slotNames.length + computerUnits.length];
        			for (int i = 0; i < slotNames.length; i++)
        				units[i] = new Unit(slotNames[i], false, nameEditor.options[1][nameEditor.choices[1]]);
        			System.arraycopy(computerUnits, 0, units, slotNames.length, computerUnits.length);
        			Saga.start(units);
        			
        			gameMenu.title = Saga.units[0].name;
        			
        			diplomacyMenu.choices[2] = 0;
        			// The ally choice list starts as the human slot names; the diplomacy action
        			// rebuilds it from Saga.units before the menu is shown.
        			diplomacyMenu.options[2] = slotNames;
        			
        			// Land target choice is per unit; it is loaded here for the first unit and
        			// saved back in onMenuClosed.
        			landMenu.choices[2] = Saga.current().targetOption;
        			
        			showMenu(gameMenu);        			
        		}
        		
        	} else if (menu == gameMenu) {
        		switch (menu.selected) {
        		// Default buy and sell amounts are worked out again before the land menu opens,
        		// and replaceText is set for both fields so the menu takes the new figures.
        		case 0: refreshResultStats(); landMenu.replaceText[0] = true; landMenu.replaceText[1] = true; showMenu(landMenu); break;
			    case 1: amountMenu.texts[0] = "0"; amountMenu.texts[1] = "0"; showMenu(amountMenu); break;
			    case 2: showMenu(levelMenu); break;
			    case 3: screenState = 1; showMenu(null); break;
			    // Rates are fixed-point fractions; multiplying by 100 before the conversion gives
			    // whole percent, so a rate of 0.15 shows as 15.
			    case 4: percentMenu.percents[0] = (int)Fixed.toInt(Saga.current().taxRate * 100); percentMenu.percents[1] = (int)Fixed.toInt(Saga.current().dutyRate * 100); showMenu(percentMenu); break;
			    case 5: 
			    	
			    	diplomacyMenu.choices[1] = Saga.current().allyMode;
			    	String[] names;
			    	// With one unit left there is no one to deal with, so all three rows get
			    	// single-entry lists and the pact logic below falls back to false.
			    	if (Saga.units.length == 1) {
			    		names = placeholderOptions;
			    		diplomacyMenu.options[0] = singleLabel;
			    		diplomacyMenu.options[1] = placeholderOptions;
			    	} else {
			    		diplomacyMenu.options[0] = pairLabels;
			    		diplomacyMenu.options[1] = quadLabels;
			    		// Lists every unit except the current one, in array order; with four units
			    		// and the current one at index 1, the names come from indexes 0, 2 and 3.
			    		names = new String[Saga.units.length-1];
				    	for (int i = 0, j = 0; i < Saga.units.length; i++) {
				    		if (Saga.units[i] != unit) {
				    			names[j] = Saga.units[i].name; j++;
				    		}
				    	}
			    	}
			    	diplomacyMenu.options[2] = names;
			    	
			    	showMenu(diplomacyMenu); break;
			    case 6: screenState = 2; showMenu(null); break;
			    case 7: screenState = 3; showMenu(null); break;
			    // The map takes over the display and is given gameMenu, so the canvas is not
			    // repainted through the overlay here.
			    case 8: Kaiser.mDisplay.setCurrent(new MapScreen(gameMenu)); break;
			    case 9: 
			    	
			    	try {
			    		// The chosen land target is applied before the turn ends, mapping choices
			    		// 0 to 3 onto the same four land values as refreshResultStats.
			    		switch (landMenu.choices[2]) {
			    		case 0: Saga.current().setLandTarget(Saga.current().land); break;
			    		case 1: Saga.current().setLandTarget(Saga.current().landLow); break;
			    		case 2: Saga.current().setLandTarget(Saga.current().landMedium); break;
			    		case 3: Saga.current().setLandTarget(Saga.current().landHigh); break;
			    		}
			    		screenState = 4;
			    		// Computer units that have neither won nor lost get no event (-1). Every
			    		// other unit draws one from Events.pickEvent.
			    		if (Saga.current().computer && !Saga.current().hasWon() && !Saga.current().hasLost()) {
			    			eventValue = -1;
			    		} else {
			    			eventValue = Events.pickEvent();
			    		}
			    		// A positive event is only started here; finishTurn is held back until a
			    		// key is pressed on the event page, where keyPressed finishes it with the
			    		// same value.
			    		if (eventValue > 0) {
			    			Saga.current().beginEvent();
				    		screenState = 40;
			    		} else {
			    			Saga.current().finishTurn(eventValue);
				    		screenState = 4;
			    		}
			    		
			    		
			    	} catch (Unavailable ex) {
			    		alertTitle = getString(220);
			    		alertText = formatNumber(getString(7000), ex.value);
			    		eventValue = -1;
			    		screenState = 400;
			    		returnMenu = menu; showMenu(null);
			    		break;
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    		Kaiser.mDisplay.setCurrent(new Alert("Exception", e.getMessage(), null, null), this);
			    	}

			    	// Shows the page chosen above, state 4 or state 40, by removing the menu
			    	// overlay.
			    	showMenu(null);
			    	break;
       
        		}

        	} else if (menu == landMenu) {
                
        		try {

                    switch (menu.selected) {
                    case 0: 
                        
                        // Buys the amount typed into the first field and shows a confirmation
                        // alert that repeats that figure.
                        Saga.current().buyLand(Integer.parseInt(menu.texts[0]));
                        alertTitle = getString(7010);
                        alertText = format(getString(7020), menu.texts[0]);
                        screenState = 400;
  			    		returnMenu = menu; showMenu(null);
                        break;
                        
                    case 1:
                    	
                        Saga.current().sellLand(Integer.parseInt(menu.texts[1]));
                	     alertTitle = getString(7015);
  			    		 alertText = format(getString(7030), menu.texts[1]);
                          screenState = 400;
    			    		returnMenu = menu; showMenu(null);
                        break;

                    }
                    
                    
                    // Runs only after a successful buy or sell, so the proposed amounts follow the
                    // new land total.
                    refreshResultStats();

        		} catch (NumberFormatException ex) {
        			
        		} catch (InvalidValue ex) {
    		    	screenState = 400;
			    	returnMenu = menu;
  			    	alertTitle = getString(225);
  			    	alertText = getString(7060);
  			    	showMenu(null);
  			    	
        		} catch (Locked ex) {
		    		screenState = 400;
			    	returnMenu = menu;
 			    	alertTitle = getString(220);
 			    	alertText = getString(7065);
 			    	showMenu(null);
        		}
        		
        		// Set on every path, so the menu takes its field texts again after each attempt.
        		menu.replaceText[0] = true;
        		menu.replaceText[1] = true;

        	} else if (menu == amountMenu) {
        		try {
                    switch (menu.selected) {
                    case 0:
                		try {
                			// The amount is the chosen list entry, e.g. choice 2 trades "3000".
                			Saga.current().buyGrain(Integer.parseInt(menu.options[0][menu.choices[0]]));
               		    	screenState = 400;
            			    returnMenu = menu;
        			    	alertTitle = getString(7010);
        			    	alertText = format(getString(7040), menu.options[0][menu.choices[0]]);
        			    	showMenu(null);
                    	} catch (InvalidValue ex) {
                    		screenState = 400;
		  			    	returnMenu = menu;
	  			    		alertTitle = getString(225);
	  			    		alertText = getString(7060);
	  			    		showMenu(null);
                    	} catch (LimitExceeded ex) {
                    		screenState = 400;
		  			    	returnMenu = menu;
	  			    		alertTitle = getString(230);
	  			    		// The message includes the limit Unit.BARNS.
	  			    		alertText = formatNumber(getString(7080), Unit.BARNS);
	  			    		showMenu(null);
                    	}
                    	break;
                    case 1:
                		try {
                			// The sale alert is set up first; a true result then replaces it with
                			// the loss page (state 30), whose key press returns to amountMenu.
                			boolean riot = Saga.current().sellGrain(Integer.parseInt(menu.options[1][menu.choices[1]]));
           		    		screenState = 400;
        			    	returnMenu = menu;
    			    		alertTitle = getString(7015);
    			    		alertText = format(getString(7050), menu.options[1][menu.choices[1]]);
    			    		showMenu(null);
                    		
                			if (riot) { screenState = 30; showMenu(null); }
                
                    	} catch (LimitExceeded ex) {
                    		screenState = 400;
		  			    	returnMenu = menu;
	  			    		alertTitle = getString(7015);
	  			    		alertText = getString(7070);
	  			    		showMenu(null);
                    	}
                    	break;
                    }
        		} catch (NumberFormatException ex) {
        			
        		}
        		
        	} else if (menu == levelMenu) {
        		
        		try {
		    		// Message for building (row 0) or demolishing (row 1), picked for the current
		    		// tier; tier 0 keeps the first choice.
		    		String message = getString(menu.selected == 0 ? 7090 : 7091);
		    		switch (tier) {
		    		case 1: message = getString(menu.selected == 0 ? 7100 : 7101); break;
		    		case 2: message = getString(menu.selected == 0 ? 7110 : 7111); break;
		    		case 3: message = getString(menu.selected == 0 ? 7120 : 7121); break;
		    		}

		    		switch (menu.selected) {
		    		case 0: {
		    			// Each populationPerLevel[tier] people allow one more building. With
		    			// population 250 and 100 per level the maximum is 3, so a fourth is
		    			// refused with an alert.
		    			int max = (Saga.current().population / Rates.populationPerLevel[tier]) + 1;
		    			
		    			if (Saga.current().buildings[tier] + 1 > max) {
		       		    	screenState = 400;
		    			    returnMenu = menu;
		    		    	alertTitle = getString(240);
		    		    	alertText = formatNumber(getString(7130), Rates.populationPerLevel[tier]);
		    		    	showMenu(null);

		    		    	break;
		    		    }

		    			unit.build(tier, 1);
		    			screenState = 400;
		    		    returnMenu = menu;
		    		    alertTitle = getString(240);
		    		    alertText = message;
		    		    showMenu(null);
		    		    
		    		    break;
		    		}
		    		    
		    		case 1:
		    			unit.demolish(tier, 1);
		    			screenState = 400;
		    			returnMenu = menu;
		    			alertTitle = getString(240);
		    			alertText = message;
		    			showMenu(null);
		    		    break;
		    		    
		    		}
		    		
        		} catch (InvalidValue ex) {
		    		screenState = 400;
	  			    returnMenu = menu;
  			    	alertTitle = getString(225);
  			    	alertText = getString(7060);
  			    	showMenu(null);
        		} catch (NotFound ex) {
		    		screenState = 400;
	  			    returnMenu = menu;
  			    	alertTitle = getString(240);
  			    	alertText = getString(7075);
  			    	showMenu(null);
        		} catch (Missing ex) {
		    		screenState = 400;
	  			    returnMenu = menu;
  			    	alertTitle = getString(230);
  			    	alertText = getString(7070);
  			    	showMenu(null);
        		}
		    		
        	} else if (menu == percentMenu) {

       			// Confirming only goes back; the percentages are stored by onMenuSaved.
       			showMenu(gameMenu);
        		
        	} else if (menu == diplomacyMenu) {
        		if (menu.selected == 0) {
            		try {
    			    	// The pact is set to true only for choice 0 of the real options. With the
    			    	// single label (a unit alone) it is always set to false.
    			    	boolean pact = menu.options[0] != singleLabel && menu.choices[0] == 0;
    			    	Saga.current().setPact(pact);
  		    			screenState = 400;
    		    		returnMenu = menu;
      			    	alertTitle = getString(370);
      			    	alertText = getString(pact ? 7140 : 7150);
      			    	showMenu(null);
            		} catch (InvalidValue ex) {
	  			    	screenState = 400;
	  			    	returnMenu = menu;
  			    		alertTitle = getString(225);
  			    		alertText = getString(7060);
  			    		showMenu(null);
            			
            		}
        		} else if (menu.selected == 2) {
        			
        	        Unit dst = Saga.current();
        	        Unit src = Saga.find(diplomacyMenu.options[2][diplomacyMenu.choices[2]]);

        	        // Nothing happens, and the menu stays open, if the name matches no unit or
        	        // that unit is already the ally.
        	        if (src != null && dst.ally != src) {
        	        	// A unit keeps at most one ally: while a different one is set, only the
        	        	// refusal alert is shown and ally is left as it is.
        	        	if (dst.ally != null) {
		  			    	screenState = 400;
		  			    	returnMenu = diplomacyMenu;
	  			    		alertTitle = getString(380);
	  			    		alertText = getString(7160);

        	        	} else {
        	        		dst.ally = src;
		  			    	screenState = 400;
		  			    	returnMenu = diplomacyMenu;
	  			    		alertTitle = getString(380);
	  			    		// Computer units are named by name alone; other units get the longer
	  			    		// rank, name and region title from string 7180.
	  			    		if (src.computer) {
	  			    			alertText = format(getString(7170), src.name);
	  			    		} else {
	  			    			alertText = format(getString(7170), formatArgs(getString(7180), new String[] { getString(500 + src.rank), src.name, src.region }));
	  			    		}

        	        	}
        		    	// Shows the state 400 alert set up in either branch above.
        		    	showMenu(null);

        	        	
        	        }
        			
        		}

        	}
        } else if (cmd == -7) {
        	// right soft key goes back
            if (menu == nameEditor) {
            	// In the name editor the back key deletes a character from the name field instead
            	// of leaving the editor.
            	if (menu.selected == 0) {
            		menu.backspace();
            	}
            	
            } else if (menu == mainMenu) {
            	if (Saga.isRunning()) {
            		showMenu(gameMenu);
            	} else {
            		// With no game running, backing out of the main menu exits the application,
            		// and any exception is ignored.
            		try { Kaiser.instance.destroyApp(true); } catch (Exception ex) {}
            	}
            	
            } else if (menu == slotMenu) {
            	showMenu(mainMenu);
            } else if (menu == gameMenu) {
            	// The right label of the main menu changes while a game is in progress; it is set
            	// back to getString(90) when a game is over.
            	mainMenu.rightLabel = getString(30);
            	showMenu(mainMenu);
            } else if (menu == landMenu || menu == amountMenu || menu == levelMenu || menu == diplomacyMenu) {
            	showMenu(gameMenu);
            	
            } else if (menu == percentMenu) {
            	showMenu(gameMenu);
            	
            }
        } else if ((cmd == -3 || cmd == KEY_NUM4) && menu == levelMenu) {
        	// left key or 4 selects the previous tier
        	if (tier > 0) {
        		tier--;
        	}
        } else if ((cmd == -4 || cmd == KEY_NUM6) && menu == levelMenu && tier < 3) {
        	// right key or 6 selects the next tier
        	tier++;
        }
        
        // Repaints whatever is displayed, which may be a MapScreen rather than this canvas; a
        // failed cast or repaint is only printed.
        try { ((Screen)Kaiser.mDisplay.getCurrent()).serviceRepaints();
        } catch (Exception e) { e.printStackTrace(); }

        
        this.repaint();

    }

    /**
     * Saves menu choices that take effect when the menu closes rather than on confirm: the land
     * target of the current unit, and the ally mode, but only when row 1 is selected at closing
     * time.
     */
    public final void onMenuClosed(OptionMenu menu) {
    	if (menu == landMenu) {
            Saga.current().targetOption = landMenu.choices[2];
            refreshResultStats();
            
    	} else if (menu == diplomacyMenu) {
    		if (menu.selected == 1)
    			Saga.current().allyMode = menu.choices[1];
    		
    	}
    }

    /**
     * Proposes the land to buy or sell to reach the chosen target. With land 100 and landMedium
     * 150, choice 2 gives buy 50 and sell 0, since negative amounts are clamped to 0; choice 0
     * proposes nothing.
     */
    public final void refreshResultStats() {
    	
        int buy = 0, sell = 0;
        switch (landMenu.choices[2]) {
        case 0: buy = 0; sell = 0; break;
        case 1: buy = Saga.current().landLow - Saga.current().land; sell = Saga.current().land - Saga.current().landLow; break;
        case 2: buy = Saga.current().landMedium - Saga.current().land; sell = Saga.current().land - Saga.current().landMedium; break;
        case 3: buy = Saga.current().landHigh - Saga.current().land; sell = Saga.current().land - Saga.current().landHigh; break;
        }
        
        if (buy < 0) buy = 0;
        if (sell < 0) sell = 0;

    	// cap the amount to buy at what the gold allows
    	int total = Saga.current().landPrice(buy, true);
    	// When the target costs more than the unit's gold, the buy amount is worked out again in
    	// fixed point as gold divided by buyPrice, e.g. 120 gold at a price of 4 gives 30.
    	if (total > Saga.current().gold) {
        	buy = (int)Fixed.toInt(Fixed.div(Fixed.fromInt(Saga.current().gold), Saga.buyPrice));
    	}
        landMenu.texts[0] = String.valueOf(buy);
        landMenu.texts[1] = String.valueOf(sell);
        
    }

    /**
     * Draws the figures shown under the open menu, chosen by which menu it is: land and prices,
     * grain and its trade price, the tier's costs and effects, the two percentages, or the pact
     * and ally ranges and the pact cost.
     */
    public final void paintMenuOverlay(OptionMenu menu, Painter g) {
        if (menu == landMenu) {
        	int[] ox = new int[] { 8, 8, 64 };
        	int[] oy = new int[] { 80, 96, 88 };
        	
        	drawSprite(g, iconImage, ox[0],    oy[0], 0,  96, 16, 16);
        	drawSprite(g, iconImage, ox[1],    oy[1], 0, 112, 16, 16);
        	drawSprite(g, iconImage, ox[2],    oy[2], 16, 160, 16, 16);
        	
        	TextRenderer.draw(g, String.valueOf(Saga.current().land), ox[0] + 16 + 1, oy[0] + 8 / 2);
        	// Prices are fixed-point values, multiplied by 100 before the conversion so they show
        	// as whole numbers.
        	TextRenderer.draw(g, getString(7190) + ' ' + Fixed.toInt(Saga.buyPrice * 100), ox[1] + 16 + 1, oy[1] + 4 / 2);
        	TextRenderer.draw(g, getString(7200) + ' ' + Fixed.toInt(Saga.sellPrice * 100), ox[1] + 16 + 1, oy[1] + 8);
        	TextRenderer.draw(g, getString(7210) + ' ' + Saga.current().landLow, ox[2] + 16 + 1, oy[2]);
        	TextRenderer.draw(g, getString(7220) + ' ' + Saga.current().landMedium, ox[2] + 16 + 1, oy[2]+ 6);
        	TextRenderer.draw(g, getString(7230) + ' ' + Saga.current().landHigh, ox[2] + 16 + 1, oy[2] + 12);
        	
        }
        
        if (menu == amountMenu) {
        	int ix0 = 8, ix1 = 64, iy = 86;
        	drawSprite(g, iconImage, ix0,  iy,  16, 0,  16, 16);
        	drawSprite(g, iconImage, ix1, iy, 0, 112, 16, 16);
        	
        	TextRenderer.draw(g, String.valueOf(Saga.current().grain), ix0 + 16 + 1, iy + 4);
        	// Price of the amount chosen in the selected row; row 0 asks for the buy price and any
        	// other row for the sell price.
        	TextRenderer.draw(g, getString(menu.selected == 0 ? 7190 : 7200) + ' ' + Saga.current().grainPrice(Integer.parseInt(amountMenu.options[amountMenu.selected][amountMenu.choices[amountMenu.selected]]), amountMenu.selected == 0), ix1 + 16 + 1, iy + 4);

        }

        if (menu == levelMenu) {
            // Tier name with the current number of buildings of that tier in brackets.
            String label = tier == 0 ? getString(440) : tier == 1 ? getString(450) : tier == 2 ? getString(460) : getString(470);

    		label += " (" + Saga.current().buildings[tier] + ")";
        	int labelY = 81, by = 96;
        	
        	int ix0 = 4,  iy0 = by;
        	int ix1 = 50,  iy1 = by;
        	int ix2 = 86, iy2 = by;

            
    	    // The dialog strip is centred: its left edge is half the screen width less half the
    	    // strip's width of 104.
    	    drawSprite(g, menuBackground, (getWidth()/2) - (dialogRect[2]/2), labelY, dialogRect[0], dialogRect[1], dialogRect[2], dialogRect[3]);
    	    TextRenderer.draw(g,  label, getWidth()/2 - TextRenderer.width(label)/2, labelY + 4);

    	    drawSprite(g, iconImage, ix0, iy0, 0, 112, 16, 16);
    	    TextRenderer.drawAnchored(g, getString(7190) + ' ' + Rates.prices[tier], ix0 + 16 + 1, iy0 + 16 / 2 - 6 / 2, 0);

    	    drawSprite(g, iconImage, ix1, iy1, 16, 0, 16, 16);
    	    TextRenderer.drawAnchored(g, String.valueOf(Rates.grainCosts[tier]), ix1 + 16 + 1,  iy1 + 16 / 2 - 6 / 2, 0);
    	    
    	    drawSprite(g, iconImage, ix2, iy2, 0, 128, 16, 16);
    	    TextRenderer.drawAnchored(g,  "+" + Rates.bonuses[tier], ix2 + 16 + 1, iy0, 0);
    	    TextRenderer.drawAnchored(g,  "-" + Rates.penalties[tier], ix2 + 16 + 1, iy2 + 16 - 6, 0);
        	
        }

        if (menu == percentMenu) {
            TextRenderer.draw(g, percentMenu.percents[0] + "%", (getWidth()/2)-TextRenderer.width(percentMenu.percents[0] + "%")/2, 35);
        	TextRenderer.draw(g, percentMenu.percents[1] + "%", (getWidth()/2)-TextRenderer.width(percentMenu.percents[1] + "%")/2, 67);
        }
        
        if (menu == diplomacyMenu) {
        	int ox = 8, oy0 = 80;
        	int lx = 8, oy1 = oy0 + 16;
        	int rx = 64, oy2 = oy0 + 8;
        	

        	int iconSize = 16;
            // Text is centred on each 16-pixel icon: y is the icon's top plus 8 less half the font
            // height.
            int textHeight = g.getFontHeight();

            drawSprite(g, iconImage, ox,  oy0,  0, 64, iconSize,  iconSize);
            g.drawString(Saga.current().pactMin + "-" + Saga.current().pactMax, ox + iconSize + 2, oy0 + iconSize / 2 - textHeight / 2, 20);

            drawSprite(g, iconImage, lx, oy1, 0, 48, iconSize, iconSize);
            g.drawString(Saga.current().allyMin + "-" + Saga.current().allyMax, lx + iconSize + 2, oy1 + iconSize / 2 - textHeight / 2, 20);

            drawSprite(g, iconImage, rx, oy2, 0, 112, iconSize, iconSize);
            g.drawString(String.valueOf(Saga.current().pactCost()), rx + iconSize + 2, oy2 + iconSize / 2 - textHeight / 2, 20);

        }
       
    }
    
    /**
     * Turns whole percentages back into fixed-point fractions, so 15 becomes fromInt(15) / 100; it
     * is the inverse of what handleCommand does when the menu opens.
     */
    public final void onMenuSaved(OptionMenu menu) {
    	if (menu == percentMenu) {
    		Saga.current().taxRate = Fixed.fromInt(percentMenu.percents[0]) / 100;
    		Saga.current().dutyRate = Fixed.fromInt(percentMenu.percents[1]) / 100;
    		
    	}
    }

	/**
	 * Static accessors let other classes read and change screenState and reach mainMenu; setState
	 * returns the state it stored.
	 */
	static final int getState(MenuCanvas canvas) {
		return canvas.screenState;
	}
	
	static final int setState(MenuCanvas canvas, int state) {
		return canvas.screenState = state;
	}
	
	static final OptionMenu getMainMenu(MenuCanvas canvas) {
		return canvas.mainMenu;
	}
    
    /**
     * Draws the open menu if there is one; otherwise it draws the page for screenState, first a
     * background and button bar shared by most states, then that state's own content.
     */
    public final void paint(Painter g) {
    	
        if (overlay != null) {
            overlay.paint(g);
            return;
        }
        
        // The start page has no return, so it passes through the checks below, none of which match
        // state 600.
        if (screenState == 600) {
        	Image image = getCachedImage("/ojom.png");
        	g.setColor(0xffffff);
        	g.fillRect(0, 0, getWidth(), getHeight());
        	g.drawImage(image, getWidth()/2 - image.getWidth()/2, getHeight()/2 - image.getHeight()/2, 0);
        	
        }

        
        if (screenState == 0) {
        	Image image = getCachedImage("/menu/start.png");
        	g.drawImage(image, getWidth()/2 - image.getWidth()/2, getHeight()/2 - image.getHeight()/2, 0);
        	return;
        }
        
        // States listed here share a full-screen background and the soft-key bar at the bottom;
        // states 0, 40 and 600 do not.
        if (screenState == 1 || screenState == 2 || screenState == 3 || screenState == 4 || screenState == 5 || screenState == 6 || screenState == 7 || screenState == 21 || screenState == 30 || screenState == 200 || screenState == 201 || screenState == 400 || screenState == 202 || screenState == 500) {
        	
        	if (screenState == 5) {
        		g.drawImage(getCachedImage("/menu/loose.png"), 0, 0, 0);
        		
        	} else if (screenState == 6 || screenState == 7 || screenState == 400 || screenState == 500) {
        		g.drawImage(getCachedImage("/menu/statistics.png"), 0, 0, 0);
        		
        	} else if (screenState == 200 || screenState == 201 || screenState == 202) {
                drawSprite(g, menuBackground, 0, 0, panelRect[0], panelRect[1], panelRect[2], panelRect[3]);

	            g.setColor(0xE99F6B);
	            g.fillRect(0, panelRect[3], getWidth(), getHeight() - panelRect[3]);
	            g.setFont(menuFont);
	            g.setColor(0x0);
	            g.drawString(statusText, getWidth()/2, 2, 17);    

        	} else {
        		g.drawImage(getCachedImage("/menu/statistics.png"), 0, 0, 0);
        		
        	}
        	
            
            drawSprite(g, menuBackground, 0, getHeight() - buttonRect[3], buttonRect[0], buttonRect[1], buttonRect[2], buttonRect[3]);
            g.setFont(menuFont);
            g.setColor(0x0);

            // Help pages show a left and a right label, except 202, which has one page and so
            // omits the left one; the other pages show one label on the left.
            if (screenState == 200 || screenState == 201 || screenState == 202) {
                if (screenState != 202)
            	    g.drawString(getString(50), getWidth() / 4, getHeight() - 12, 17);
                g.drawString(getString(30), getWidth() - (getWidth() / 4), getHeight() - 12, 17);
            } else {
            	g.drawString(getString(20), getWidth() / 4, getHeight() - 12, 17);
            }
        }

        
        g.setFont(menuFont);
        g.setColor(0x0);
        
        
        // Population figures in two columns of icon and value rows, 18 pixels apart; each rate is
        // multiplied by 100 and shown as a percent.
        if (screenState == 1) {
        	int px = 8, py = 16;
            
            int iconSize = 16;
            int textHeight = g.getFontHeight();

            g.setColor(0xffffff);
            
            drawSprite(g, iconImage, px,  py,  0, 144, iconSize,  iconSize);
            g.drawString(String.valueOf(Saga.current().population), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  16, 80, iconSize,  iconSize);
            g.drawString(Fixed.toInt(Saga.current().birthRate * 100) + "%", px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  16, 112, iconSize,  iconSize);
            g.drawString(Fixed.toInt(Saga.current().deathRate * 100) + "%", px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  16, 96, iconSize,  iconSize);
            g.drawString(Fixed.toInt(Saga.current().growthRate * 100) + "%", px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);

            
        	px = 80; py = 16;
            drawSprite(g, iconImage, px,  py,  16, 128, iconSize,  iconSize);
            g.drawString(Fixed.toInt(Saga.current().happiness * 100) + "%", px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  16, 144, iconSize,  iconSize);
            g.drawString(Fixed.toInt(Saga.current().crimeRate * 100) + "%", px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
        	

        }

        if (screenState == 2) {
        	int px = 8, py = 16;
            
            int iconSize = 16;
            // A fixed height of 6 is used because these rows are drawn with TextRenderer rather
            // than the system font.
            int textHeight = 6;
            
            g.setColor(0xffffff);

            drawSprite(g, iconImage, px,  py,  16, 16, iconSize,  iconSize);
            // Each of the four rows shows an income over an expense, with the same index into
            // incomes and expenses.
            TextRenderer.drawAnchored(g, "+" + Saga.current().incomes[0], px + iconSize + 2, py + 4 - textHeight / 2, 0);
            TextRenderer.drawAnchored(g, "-" + Saga.current().expenses[0], px + iconSize + 2, py + 12 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  16, 32, iconSize,  iconSize);
            TextRenderer.drawAnchored(g, "+" + Saga.current().incomes[1], px + iconSize + 2, py + 4 - textHeight / 2, 0);
            TextRenderer.drawAnchored(g, "-" + Saga.current().expenses[1], px + iconSize + 2, py + 12 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  16, 64, iconSize,  iconSize);
            TextRenderer.drawAnchored(g, "+" + Saga.current().incomes[2], px + iconSize + 2, py + 4 - textHeight / 2, 0);
            TextRenderer.drawAnchored(g, "-" + Saga.current().expenses[2], px + iconSize + 2, py + 12 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  16, 48, iconSize,  iconSize);
            TextRenderer.drawAnchored(g, "+" + Saga.current().incomes[3], px + iconSize + 2, py + 4 - textHeight / 2, 0);
            TextRenderer.drawAnchored(g, "-" + Saga.current().expenses[3], px + iconSize + 2, py + 12 - textHeight / 2, 0);



            
        	// Right column: tax and duty income and upkeep.
        	px = 64; py = 16;
            drawSprite(g, iconImage, px,  py,  0, 32, iconSize,  iconSize);
            TextRenderer.drawAnchored(g, "+" + Saga.current().taxIncome, px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  0, 80, iconSize,  iconSize);
            TextRenderer.drawAnchored(g, "+" + Saga.current().dutyIncome, px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  0, 64, iconSize,  iconSize);
            TextRenderer.drawAnchored(g, "-" + Saga.current().upkeep, px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
        	

        }
        
        // Treasury, land, population and grain on the left, birth and interest rates on the right.
        if (screenState == 3) {
        	int px = 8, py = 16;
            
            int iconSize = 16;
            int textHeight = g.getFontHeight();
            g.setColor(0xffffff);
            
            drawSprite(g, iconImage, px,  py,  0, 128, iconSize,  iconSize);
            g.drawString(String.valueOf(Saga.current().gold), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  0, 96, iconSize,  iconSize);
            g.drawString(String.valueOf(Saga.current().land), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  0, 144, iconSize,  iconSize);
            g.drawString(String.valueOf(Saga.current().population), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  16, 0, iconSize,  iconSize);
            g.drawString(String.valueOf(Saga.current().grain), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            
        	px = 80; py = 16;
            drawSprite(g, iconImage, px,  py,  16, 80, iconSize,  iconSize);
            g.drawString(Fixed.toInt(Saga.current().birthRate * 100) + "%", px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  0, 16, iconSize,  iconSize);
            g.drawString(Fixed.toInt(Saga.interestRate * 100) + "%", px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);

        }

        if (screenState == 4) {
            
            // The year shown is 1500 plus Saga.year.
            int year = 1500 + Saga.year;
        	
        	int by = 4;

        	int px = 8, py = by + 10 + 20;
            
            int iconSize = 16;
            int textHeight = g.getFontHeight();
            
            g.setColor(0xFFFFFF);
            
            // The header nests two templates: string 7180 builds the title from the unit's next
            // rank (rank strings start at id 500), name and region, and string 7185 combines that
            // title with the year.
            drawTextBlock(g,
        		formatArgs(
        			getString(7185),
	        		new String[] {
	        	    		formatArgs(
	        	    			getString(7180),
	        	    			new String[] {
	        	    					getString(500 + Saga.current().nextRank),
	        	    		    		Saga.current().name,
	        	    		    		Saga.current().region
        			}),
        			String.valueOf(year)
        	}), getWidth() / 2, by, 17);
        	
            
            drawSprite(g, iconImage, px,  py,  0, 128, iconSize,  iconSize);
            // Positive changes get a '+' in front; zero and negative values are printed as they
            // are, so negatives keep their own minus sign.
            g.drawString(Saga.current().goldChange > 0 ? ("+" + Saga.current().goldChange) : String.valueOf(Saga.current().goldChange), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  0, 144, iconSize,  iconSize);
            g.drawString(Saga.current().populationChange > 0 ? ("+" + Saga.current().populationChange) : String.valueOf(Saga.current().populationChange), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            
            py += 18;
            drawSprite(g, iconImage, px,  py,  0, 96, iconSize,  iconSize);
            g.drawString(Saga.current().landChange > 0 ? ("+" + Saga.current().landChange) : String.valueOf(Saga.current().landChange), px + iconSize + 2, py + iconSize / 2 - 3, 0);
            
            
            
            py += 18;
            // The closing line names the unit that plays next, as returned by Saga.nextPlayer.
            drawTextBlock(g,
            		
        			format(getString(7360), Saga.units[Saga.nextPlayer(false, false)].name),
            		
            		getWidth() / 2, py, 17);
        	
        	
        }

        if (screenState == 5) {
        	int by = 20;
            
            g.setColor(0xffffff);
        	
            by = drawTextBlock(g,
            		
                	format(getString(7390), formatArgs(getString(7180), new String[] { getString(500 + loserUnit.rank), loserUnit.name, loserUnit.region })),
            		
            		getWidth() / 2, by, 17);
            
            // Only reasons 0 and 1 have a text; any other value shows the heading alone.
            switch (loserUnit.loseReason) {
            case 0:
            	drawTextBlock(g,
            		getString(7370),
            		getWidth() / 2, by, 17);
            	break;
            	
            case 1:
            	drawTextBlock(g,
                	getString(7380),
                	getWidth() / 2, by, 17);
            	break;
            }
        	
        }

        if (screenState == 6) {
        	int by = 20;
            
            g.setColor(0xffffff);
        	
            drawTextBlock(g,
            		
                	format(getString(7400), formatArgs(getString(7180), new String[] { getString(500 + winnerUnit.rank), winnerUnit.name, winnerUnit.region })),
            		
            		getWidth() / 2, by, 17);
        	
        }

        if (screenState == 7) {
        	int by = 20;
            
            g.setColor(0xffffff);
        	
            drawTextBlock(g,
            		
                	format(getString(7410), formatArgs(getString(7180), new String[] { getString(500 + promotedUnit.rank), promotedUnit.name, promotedUnit.region })),
            		
            		getWidth() / 2, by, 17);
        	
        }

        
        if (screenState == 21) {
        	
        	int by = 8;
        	Unit unit = Saga.units[allyIndex];
        	// State 21 is only entered with allyIndex on a unit whose ally is set, so ally is
        	// never null here.
        	Unit ally = unit.ally;
        	
            g.setColor(0xffffff);

        	by = drawTextBlock(g,
    			formatArgs(
        			getString(7420),
        			new String[] { unit.name, ally.name }),
        				getWidth()/2 , by, 17);
        	by += 8;
        	
        	
        	// A refused alliance gets one fixed text; an accepted one gets the text for the unit's
        	// ally mode 0 to 3, filled with its name and allyValue.
        	if (!unit.allyAccepted) {
        		drawTextBlock(g,
            	    getString(7470),
            	    getWidth()/2, by, 17);

        	} else {
                switch (unit.allyMode) {
                case 0:
                	drawTextBlock(g,
                		formatArgs(getString(7430), new String[] {
                			unit.name, String.valueOf(unit.allyValue) }),
    				getWidth()/2, by, 17);
                	break;
                
                case 1:
                	drawTextBlock(g,
                		formatArgs(getString(7440), new String[] {
                			unit.name, String.valueOf(unit.allyValue) }),
    				getWidth()/2, by, 17);
                	break;

                case 2:
                	drawTextBlock(g, formatArgs(getString(7450), new String[] {
                			unit.name, String.valueOf(unit.allyValue)
                		}), getWidth()/2, by, 17);
                	break;
                
                case 3:
                	drawTextBlock(g,
                		formatArgs(getString(7460), new String[] {
                			unit.name, String.valueOf(unit.allyValue)
                		}), getWidth()/2, by, 17);
                	break;
                

                }
                
                
        	}
        	
        	
        }
        
        
        if (screenState == 30) {
            g.setColor(0xffffff);

            int px = 8, py = 50;
            drawTextBlock(g, getString(7480), getWidth()/2, 8, 17);
            int iconSize = 16;
            int textHeight = g.getFontHeight();
            
            drawSprite(g, iconImage, px,  py,  16, 16,  iconSize,  iconSize);
            // Losses are negated before they are printed.
            g.drawString(String.valueOf(-Saga.current().losses[0]), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            py += 18;
            drawSprite(g, iconImage, px,  py,  16, 32,  iconSize,  iconSize);
            g.drawString(String.valueOf(-Saga.current().losses[1]), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);

        	px = 64; py = 50;
            drawSprite(g, iconImage, px,  py,  16, 48,  iconSize,  iconSize);
            g.drawString(String.valueOf(-Saga.current().losses[2]), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);
            py += 18;
            drawSprite(g, iconImage, px,  py,  16, 64,  iconSize,  iconSize);
            g.drawString(String.valueOf(-Saga.current().losses[3]), px + iconSize + 2, py + iconSize / 2 - textHeight / 2, 0);

        }
        
        if (screenState == 40) {
        	g.setColor(0xffffff);
        	// The event page is drawn entirely by Events for the current unit and the pending
        	// event value.
        	Events.drawEvent(g, Saga.current(), eventValue);
        }
        
        
        if (screenState == 200) {
            g.setColor(0x000000);
        	drawLines(
        		g,
	        	helpTexts[helpPage],
	        	8, 20, 0
	        );
 
        } else if (screenState == 201) {
        	int ox = 8, oy = 20;
            // yOffset centres text on a 16-pixel icon; with a font 12 pixels high it is 8 - 6 = 2.
            int textHeight = g.getFontHeight() / 2;
            int yOffset = 8 - textHeight;
            
        	System.out.println(yOffset);
            
            g.setColor(0x000000);
        	
            // Symbol legend pages 0 to 3, each a column of five icons with their names, 18 pixels
            // apart.
            if (helpPage == 0) {

                drawSprite(g, iconImage, ox,  oy,  0, 16,  16,  16);
                g.drawString(getString(7350), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  0, 32,  16,  16);
                g.drawString(getString(480), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  0, 80,  16,  16);
                g.drawString(getString(490), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  0, 64,  16,  16);
                g.drawString(getString(390), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  0, 48,  16,  16);
                g.drawString(getString(380), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;

            } else if (helpPage == 1) {

                drawSprite(g, iconImage, ox,  oy,  0, 96,  16,  16);
                g.drawString(getString(220), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  16, 160,  16,  16);
                g.drawString(getString(7500), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  0, 112,  16,  16);
                g.drawString(getString(7580), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  0, 128,  16,  16);
                g.drawString(getString(225), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  0, 144,  16,  16);
                g.drawString(getString(251), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;

            } else if (helpPage == 2) {

                drawSprite(g, iconImage, ox,  oy,  16,  0,  16,  16);
                g.drawString(getString(230), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
            	
                drawSprite(g, iconImage, ox,  oy,  16,  16,  16,  16);
                g.drawString(getString(440), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  16,  32,  16,  16);
                g.drawString(getString(450), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
            	
                drawSprite(g, iconImage, ox,  oy,  16,  64,  16,  16);
                g.drawString(getString(7330), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  16,  48,  16,  16);
                g.drawString(getString(7340), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;

            } else if (helpPage == 3) {

                drawSprite(g, iconImage, ox,  oy,  16, 80,  16,  16);
                g.drawString(getString(7260), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  16, 112,  16,  16);
                g.drawString(getString(7270), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  16, 96,  16,  16);
                g.drawString(getString(7280), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  16, 128,  16,  16);
                g.drawString(getString(7290), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
                drawSprite(g, iconImage, ox,  oy,  16, 144,  16,  16);
                g.drawString(getString(7300), ox + 16 + 2, oy + yOffset, 0);
            	oy += 18;
            

            }
            
        } else if (screenState == 202) {
        	int ox = 4, oy = 20;
        	
            int lineSize = 9;
            // One heading, then one line per tier giving price, grain cost, bonus and penalty, 9
            // pixels apart; the note after them is wrapped in the small font.
            String[] info = new String[5];
            info[0] = getString(7510);
            info[1] = getString(7530) + ": " + Rates.prices[0] + "/" + Rates.grainCosts[0] +
            		"/" + Rates.bonuses[0] + "/" + Rates.penalties[0];

            info[2] = getString(7540) + ": " + Rates.prices[1] + "/" + Rates.grainCosts[1] +
            		"/" + Rates.bonuses[1] + "/" + Rates.penalties[1];

            info[3] = getString(7550) + ": " + Rates.prices[2] + "/" + Rates.grainCosts[2] +
            		"/" + Rates.bonuses[2] + "/" + Rates.penalties[2];

            info[4] = getString(7560) + ": " + Rates.prices[3] + "/" + Rates.grainCosts[3] +
            		"/" + Rates.bonuses[3] + "/" + Rates.penalties[3];

            for (int i = 0; i < info.length; i++) {
            	TextRenderer.drawAnchored(g, info[i], ox, oy, 0);
            	oy += lineSize;
            }
            
        	drawTextBlockBottom(g,
                    		
                getString(7570),
            		
            		ox, oy, 0);
        	
        	oy += lineSize;
        	
        }
        
        
        // The alert page shows only the message; the key handler then opens returnMenu.
        if (screenState == 400) {
        	int by = 20;
            
            g.setColor(0xffffff);
        	
            drawTextBlock(g,
            		alertText,
            		getWidth() / 2, by, 17);
        	
        }
        
        // Eight lines in pairs: 10 pixels within a pair and 15 between pairs.
        if (screenState == 500) {
        	int by = 4;
            int bx = getWidth() / 2;
            int lh = 10;
            
        	g.setColor(0xffffff);
            g.drawString(getString(7610), bx, by, 17);
            by += lh;
            g.drawString(getString(7620), bx, by, 17);
            by += lh + (lh/2);
            g.drawString(getString(7630), bx, by, 17);
            by += lh;
            g.drawString(getString(7640), bx, by, 17);
            by += lh + (lh/2);
            g.drawString(getString(7650), bx, by, 17);
            by += lh;
            g.drawString(getString(7660), bx, by, 17);
            by += lh + (lh/2);
            g.drawString(getString(7670), bx, by, 17);
            by += lh;
            g.drawString(getString(7680), bx, by, 17);
            by += lh;
        	
        }
        
        // A collection is requested after every repaint.
        System.gc();


    }
    
    

    /**
     * Keys on the state pages: help pages turn, alert and report pages go back to their menu, and
     * the turn summary (state 4) moves play to the next unit, leading through the loss, promotion,
     * win and alliance pages in turn.
     */
    public final void keyPressed(int c) {
    	
        if (overlay != null) {
            overlay.keyPressed(c);
            return;
        }

    	if (screenState == 200 || screenState == 201 || screenState == 202) {
    		
    		// Forward keys move to the next page and wrap to the first, so on the last of three
    		// help pages they go back to page 0.
    		if (c == -6 || c == -4 || c == -2 || c == KEY_NUM8 || c == KEY_NUM6) {
    			helpPage++;

            	// 202 uses buildingPageCount, which is 1, so paging there always stays on page 0.
            	if (screenState == 200 && helpPage >= helpTexts.length ||
            		screenState == 201 && helpPage >= symbolPageCount ||
            		screenState == 202 && helpPage >= buildingPageCount)
            			helpPage = 0;
    			
    		} else if (c == -3 || c == -1 || c == KEY_NUM2 || c == KEY_NUM4) {
    			helpPage--;
    			// Backward keys wrap from page 0 to the last page of the current help state.
    			if (helpPage < 0)
    				if (screenState == 200) helpPage = helpTexts.length-1;
    				else if (screenState == 201) helpPage = symbolPageCount-1;
    				else if (screenState == 202) helpPage = buildingPageCount-1;
    			
    		} else if (c == -7) {
    			// Opening the main menu is enough to leave help, since the overlay is drawn in
    			// place of the page.
    			showMenu(mainMenu);
    			
    		}
    		
    		if (screenState == 202) {
        		switch (helpPage) {
        		case 0: statusText = getString(96); break;
        		}
        		
    		} else {
	        	statusText = getString(3002) + " (" + (helpPage + 1) + "/" +
	        			(screenState == 200 ? helpTexts.length : symbolPageCount) + ")";
    			
    		}
    		
			 repaint();       	
        	
        } else if (screenState == 0 || screenState == 600) {
        	// The start pages wait for something else to change the state; key presses do nothing
        	// here.
        	return;
        	
        } else if (screenState == 500) {
        	showMenu(mainMenu);
        	return;
        	
        } else if (screenState == 30) {
        	showMenu(amountMenu);
        	return;
        	
        } else if (screenState == 400) {
        	showMenu(returnMenu);
        	return;
        
        } else if (screenState == 4) {
            allyIndex = -100;
            // Loss (state 5) is checked before promotion (state 7). The alliance block below
            // leaves those states in place, so they are shown first and then continue to state 21
            // through allyIndex.
            if (Saga.current().hasLost()) {
            	screenState = 5;
            	// Loser and promoted units are captured before Saga.advance changes the current
            	// unit.
            	loserUnit = Saga.current();
            } else {
            	if (Saga.current().promoted) {
            		screenState = 7;
            		promotedUnit = Saga.current();
            	}
            }

			  // Placement and turn change run for every summary, including after a loss or
			  // promotion.
			  Events.placeItem(Saga.current(), computerUnits);
			  Saga.advance(false, false);
				
			  // Menu title and land target choice now follow the unit whose turn it is.
			  gameMenu.title = Saga.current().name;
			  landMenu.choices[2] = Saga.current().targetOption;
		

            // a full round is over: show pending alliance events first
            if (Saga.roundStart == Saga.nextActive(false, false)) {
                if (Saga.hasAllyEvents()) {
                	// The first unit in array order with an ally becomes allyIndex; state 21 then
                	// steps through the rest.
                	for (int i = 0; i < Saga.units.length; i++) {
                		if (Saga.units[i].ally != null) {
                			allyIndex = i; break;
                		}
                	}
                    if (screenState != 5 && screenState != 7) screenState = 21;
                }
                Saga.endRound();
            	
            }

            // Unless a loss, promotion or alliance page is due, play returns to the game menu for
            // the next unit.
            if (screenState != 4) {
            	this.repaint();
            
            } else {
            	showMenu(gameMenu);
            }
            return;
            
        } else if (screenState == 40) {
            // The turn was held back while the event page was shown in state 40 and is finished
            // here with that event value. Unavailable is ignored at this point.
            try { Saga.current().finishTurn(eventValue); }
            catch (Unavailable ex) { };
            screenState = 4;
            eventValue = -1;
        	this.repaint();
        	return;

        } else if (screenState == 5) {
        	// A game that is over goes straight back to the main menu after removing the losers;
        	// otherwise a winner leads to the win page, and failing that the alliance pages or the
        	// game menu follow.
        	if (Saga.isOver()) {
            	mainMenu.rightLabel = getString(90);
        		Saga.removeLosers();
        		showMenu(mainMenu);
        	
        	} else {
        		winnerUnit = Saga.winner();
        		if (winnerUnit != null) {
        			screenState = 6;
        			Saga.removeLosers();
        			this.repaint();
        		} else {
            	    if (allyIndex != -100) {
            	    	screenState = 21;
            			this.repaint();
            			return;
	            	}
            		showMenu(gameMenu);
        		}
        	}
        	return;
        	
        } else if (screenState == 6) {
        	showMenu(mainMenu);
        	return;
        
        } else if (screenState == 7) {
        	// A promoted unit that has also won goes to the win page instead of continuing.
        	if (promotedUnit.hasWon()) {
        		screenState = 6;
        		winnerUnit = promotedUnit;
        		this.repaint();
        		return;
        	}

    	    if (allyIndex != -100) {
    	    	screenState = 21;
    			this.repaint();
    			return;
        	}
        	showMenu(gameMenu);
        	return;
        
        } else if (screenState == 21) {
        	// step to the next unit with an ally
        	do {
            	// Moves past units without an ally. Running off the end clears the events and
            	// opens the game menu, and the check below then puts allyIndex back to -100. With
            	// four units, going from index 1 where only unit 3 has an ally stops at 3.
            	allyIndex++; if(allyIndex >= Saga.units.length) {
            		Saga.clearAllyEvents();
            		showMenu(gameMenu);
            		break;
            	}
        	} while (Saga.units[allyIndex].ally == null);
        	
        	if (allyIndex >= Saga.units.length) {
        		allyIndex = -100;
            	Saga.clearAllyEvents();
            	showMenu(gameMenu);
            	return;
        	}
        	
        	this.repaint();
        	return;
        	
        } else {
			// Report pages 1, 2 and 3 go back to the game menu on any key.
			showMenu(gameMenu);
			return;
		}


    }

    /**
     * A held key is forwarded to the menu, or handled as a new press, so help pages keep turning
     * while it is held.
     */
    public final void keyRepeated(int keyCode) {
        if (overlay != null) {
            overlay.keyRepeated(keyCode);
            return;
        }
        
        keyPressed(keyCode);
        
    }

    /**
     * null removes the overlay, so the page for screenState is drawn; a menu is marked as opened
     * before it is drawn.
     */
    public final void showMenu(OptionMenu menu) {
        overlay = menu;
        if (overlay != null) {
            overlay.opened = true;
        }
        this.repaint();
    }
    
    /**
     * Draws the w by h region at (sx, sy) of a sprite sheet at (x, y): the clip is set to the
     * target area and the whole sheet is drawn shifted by (-sx, -sy). For example, the region at
     * (0, 112) drawn at (8, 96) puts the sheet at (8, -16). The clip is then set back to the full
     * size of Kaiser.mMenu.
     */
    public static final void drawSprite(Painter g, Image img, int x, int y, int sx, int sy, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, 20);
        g.setClip(0, 0, Kaiser.mMenu.getWidth(), Kaiser.mMenu.getHeight());
    }

    /**
     * Returns null, with a console message, if the image can't be created.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("Couldn't load " + path);
            return null;
        }
    }

    // wraps at 23 characters and draws in the small font
    public static final int drawTextBlockBottom(Painter g, String text, int x, int y, int anchor) {
        int bottom = drawSmallLines(g, wrapText(text, 23), x, y, anchor);
        System.gc();
        return bottom;
    }

    /**
     * Wraps at 20 characters and draws with the system font, 10 pixels per line; the returned y
     * lets callers stack further text beneath.
     */
    public static final int drawTextBlock(Painter g, String text, int x, int y, int anchor) {
        int bottom = drawLines(g, wrapText(text, 20), x, y, anchor);
        System.gc();
        return bottom;
    }

    /**
     * Draws each line with TextRenderer, 7 pixels apart, and returns the next free y: three lines
     * from y 20 return 41.
     */
    public static final int drawSmallLines(Painter g, String[] lines, int x, int y, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            TextRenderer.drawAnchored(g, lines[i], x, y, anchor);
            y += 7;
        }
        return y;
    }

    /**
     * Draws each line with the painter's string drawing, 10 pixels apart; three lines from y 20
     * return 50.
     */
    public static final int drawLines(Painter g, String[] lines, int x, int y, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, anchor);
            y += 10;
        }
        return y;
    }

    /**
     * Splits text into lines of at most width characters at spaces. A single word longer than
     * width gets a line to itself. For "aa bb cc" at width 5, the padded text has spaces at 2, 5
     * and 8: the first line runs to the space at 5 and gives "aa bb", the second runs to the end
     * and gives "cc". The do-while makes the result hold at least one line.
     */
    public static final String[] wrapText(String text, int width) {
        int start = 0;
        int end = 0;
        Vector lines = new Vector();
        // The trailing space makes the last word end at a space, like every other word.
        String padded = text + " ";
        do {
            // a '~' marks where a word may be split with a hyphen
            boolean hyphenate = false;
            int next;
            for (; end <= padded.length(); end = next) {
                next = padded.indexOf(' ', end + 1);
                if (next - start > width) {
                    if (end <= start) {
                        end = next;
                    }
                    int split = padded.indexOf('~', end + 1);
                    // A '~' that still fits ends the line there; its character becomes the hyphen,
                    // and the next line starts just after it.
                    if (split - start <= width && split >= 0) {
                        end = split;
                        hyphenate = true;
                    }
                    break;
                }
                if (next < 0) {
                    end = padded.length() - 1;
                    break;
                }
            }
            StringBuffer buffer = new StringBuffer(padded.substring(start, end + 1).trim());
            if (hyphenate) {
                buffer.setCharAt(buffer.length() - 1, '-');
            }
            // Any '~' left inside the line is removed.
            for (int i = 0; i < buffer.length(); i++) {
                if (buffer.charAt(i) == '~') {
                    buffer.deleteCharAt(i);
                    i--;
                }
            }
            lines.addElement(buffer.toString());
            start = end + 1;
        } while (start < padded.length() && end < padded.length());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        System.gc();
        return result;
    }

    public static final String[][] paginate(String text, int width, int linesPerPage) {
        String[] lines = wrapText(text, width);
        // Page count is the number of lines divided by linesPerPage, rounded up: 19 lines at 8 per
        // page give 3 pages of 8, 8 and 3 lines.
        String[][] pages = new String[lines.length / linesPerPage + (lines.length % linesPerPage != 0 ? 1 : 0)][];
        for (int page = 0; page < pages.length; page++) {
            int count = linesPerPage;
            if (page * linesPerPage + count > lines.length) {
                count = lines.length - page * linesPerPage;
            }
            pages[page] = new String[count];
            for (int i = 0; i < count; i++) {
                pages[page][i] = lines[page * linesPerPage + i];
            }
        }
        return pages;
    }

    // the string table is read from /strings.bin on first use
    public static final String getString(int id) {
        if (stringIds == null) {
            DataInputStream stream = null;
            try {
                // The table holds a short count, then that many pairs of a short id and a UTF
                // string; it is read from the root of the classpath.
                stream = new DataInputStream("".getClass().getResourceAsStream("/strings.bin"));
                short count = stream.readShort();
                stringIds = new short[count];
                strings = new String[count];
                for (int i = 0; i < count; i++) {
                    stringIds[i] = stream.readShort();
                    strings[i] = stream.readUTF();
                }
                System.gc();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try { if (stream != null) stream.close(); } catch (IOException e) {}
            }
        }
        // Each lookup searches the table from the start; an id not in the table gives null.
        for (int i = 0; i < stringIds.length; i++) {
            if (stringIds[i] == id) {
                return strings[i];
            }
        }
        return null;
    }

    // keeps only the last loaded image in memory
    public static final Image getCachedImage(String path) {
        // Only the last path is kept, so pages that switch between two images load each one again
        // on every switch.
        if (path.equals(cachedImagePath)) {
            return cachedImage;
        }
        cachedImagePath = path;
        // The old image is released and a collection requested before the new one is loaded, so
        // the previous image can be collected before the next is decoded.
        cachedImage = null;
        System.gc();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {}
        cachedImage = loadImage(path);
        return cachedImage;
    }

    /**
     * Fills a template with a number as text, e.g. 50 in "% gold" gives "50 gold".
     */
    public static final String formatNumber(String template, long value) {
        return format(template, String.valueOf(value));
    }

    // replaces each '%' with the value; "%%" gives a literal '%'
    public static final String format(String template, String value) {
        StringBuffer buffer = new StringBuffer(template);
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '%') {
                if (i + 1 < buffer.length() && buffer.charAt(i + 1) == '%') {
                    buffer.deleteCharAt(i);
                } else {
                    buffer.deleteCharAt(i);
                    buffer.insert(i, value);
                    // Skips past the inserted value so its text is not scanned for '%'.
                    i += value.length() - 1;
                }
            }
        }
        return buffer.toString();
    }

    // replaces "%0".."%9" with the matching argument; "%%" gives a literal '%'
    public static final String formatArgs(String template, String[] args) {
        StringBuffer buffer = new StringBuffer(template);
        // The loop stops one short of the end, so a '%' in the last position is left unchanged.
        for (int i = 0; i < buffer.length() - 1; i++) {
            if (buffer.charAt(i) == '%') {
                if (buffer.charAt(i + 1) == '%') {
                    buffer.deleteCharAt(i);
                } else {
                    // The digit after '%' is the argument index. Placeholders whose
                    // digit is outside args, or that are not followed by a digit, stay unchanged.
                    int index = buffer.charAt(i + 1) - '0';
                    if (index >= 0 && index < args.length) {
                        buffer.delete(i, i + 2);
                        buffer.insert(i, args[index]);
                        i += args[index].length() - 1;
                    }
                }
            }
        }
        return buffer.toString();
    }


}
