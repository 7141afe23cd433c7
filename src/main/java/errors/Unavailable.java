package errors;

// Thrown by Unit when the land target is above the land held; value is the land held.
public class Unavailable extends Exception
{
	public long value;

	public Unavailable(long value)
	{
		this.value = value;
	}
}
