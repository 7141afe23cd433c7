package errors;

// Thrown by Unit when not enough gold.
public class InvalidValue extends Exception
{
}
