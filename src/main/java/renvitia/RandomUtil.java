/*
 * One shared generator for the game's dice, where randomInt(2, 4) returns 2, 3 or 4 with equal
 * odds.
 */
package renvitia;

import java.util.Random;

public class RandomUtil
{
	public static final RandomUtil generator = new RandomUtil();

	private final Random random = new Random();

	//min and max both inclusive
	public final int randomInt(int min, int max)
	{
		return min + random.nextInt(max - min + 1);
	}
}
