/*
 * Checked exception that carries no message and no cause.
 */
package unnamed;

public class GenericException extends Exception {

	public GenericException() {
		super();
	}
}
