package errors;

// Thrown by Unit when nothing of that kind to demolish.
public class NotFound extends Exception
{
}
