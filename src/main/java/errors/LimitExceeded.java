package errors;

// Thrown by Unit when grain beyond the barns' limit, or more grain sold than held.
public class LimitExceeded extends Exception
{
}
