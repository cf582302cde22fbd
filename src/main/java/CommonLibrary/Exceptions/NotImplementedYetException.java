/*
 * Unchecked exception that always carries the fixed message "Missing implementation".
 */
package CommonLibrary.Exceptions;

public class NotImplementedYetException extends RuntimeException
{


	public NotImplementedYetException()
	{
		super("Missing implementation");
	}

}
