/*
 * Unchecked exception whose message always carries an "[internal] " prefix, with or without a
 * cause.
 */
package CommonLibrary.Exceptions;

public class CommonException extends RuntimeException{
	
	public CommonException(String message){
		super("[internal] " + message);
	}

	public CommonException(String message, Throwable cause) {
		super("[internal] " + message, cause);
	}
}
