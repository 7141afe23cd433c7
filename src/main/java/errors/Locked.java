package errors;

// Thrown by Unit when the land to sell is not there.
public class Locked extends Exception
{
}
