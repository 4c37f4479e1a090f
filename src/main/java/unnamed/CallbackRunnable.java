/*
 * Cancels the HttpRequest given at construction each time it runs.
 */
package unnamed;

public final class CallbackRunnable implements Runnable {
	
	private HttpRequest target;
	
	public void run() {
		target.cancel();
	}
	
	public CallbackRunnable(HttpRequest target) {
		this.target = target;
	}
	
}
