package renvitia;

/**
 * One entry per building kind: market, mill, palace, cathedral.
 */
public class Rates
{
	//one building of a kind allowed per this many people, plus one; the map has room for kinds 0 and 1 from 500 up
	public static final int[] populationPerLevel = {1000, 2000, 5000, 8000};

	//gold price of one building
	public static final int[] prices = {1000, 1500, 6000, 8000};

	//grain price of one building
	public static final int[] grainCosts = {500, 1500, 3000, 4000};

	//yearly gold it brings
	public static final int[] bonuses = {300, 250, 400, 300};

	//yearly gold it costs
	public static final int[] penalties = {100, 50, 250, 200};
}
