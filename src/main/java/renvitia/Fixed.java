package renvitia;

/**
 * Fixed-point numbers on a decimal scale: fromInt(15) / 100 is 0.15, and toInt(rate * 100) gives 15
 * back.
 */
public class Fixed
{
	private static final long ONE = 10000;

	public static final long fromInt(int value)
	{
		return value * ONE;
	}

	public static final long toInt(long value)
	{
		return value / ONE;
	}

	public static final long div(long dividend, long divisor)
	{
		return dividend * ONE / divisor;
	}
}
