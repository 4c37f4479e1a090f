package unnamed;

import java.io.IOException;

/**
* An I/O exception that carries an error code.
*/
public final class ErrorCodeException extends IOException
{
	/** Error code. */
	public int errorCode;

	/**
	 * Initializes the exception.
	 * @param errorCode Error code.
	 */
	public ErrorCodeException(final int errorCode) {
		// The message is always null through this public constructor.
		this(null, errorCode);
	}

	/**
	 * Initializes the exception.
	 * @param message Error message, or null.
	 * @param errorCode Error code.
	 */
	private ErrorCodeException(final String message, final int errorCode) {
		super(message);
		// Callers that catch IOException receive this as well and must cast it to read the code.
		this.errorCode = errorCode;
	}
}
