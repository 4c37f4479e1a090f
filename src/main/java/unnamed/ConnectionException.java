/*
 * An IOException subtype with no message of its own.
 */
package unnamed;

import java.io.IOException;

public final class ConnectionException extends IOException {
	
	public ConnectionException() {
		super();
	}
	
}
