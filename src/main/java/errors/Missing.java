package errors;

// Thrown by Unit when not enough grain to build.
public class Missing extends Exception
{
}
