package CommonLibrary.Exceptions;

/**
 * thrown when the code is not allowed to check a condition any further
 * */
public class NotAllowedException extends RuntimeException{
	private static final long serialVersionUID = 1L;

	public NotAllowedException(){
        // Fixed message with no parameters, so only the stack trace locates the cause.
        super("this is not possible you have entered a tangent universe");
    }
}
