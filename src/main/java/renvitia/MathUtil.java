/*
 * Bounds an int to a closed range, as Unit does for rates.
 */
package renvitia;

public class MathUtil
{
	public static final int clamp(int value, int min, int max)
	{
		if(value < min)
			return min;
		return value > max ? max : value;
	}
}
