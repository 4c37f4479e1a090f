/*
 * Commits the preference store on a timer thread, logging any exception instead of letting it
 * escape, then walks the listener list while holding its lock.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

public final class RmsWriteTask extends TimerTask {
	
	private final AppPrefs store;
	
	public void run() {
		try {
			AppPrefs.getStore(store).commit();
		} catch (Exception e) {
			Diagnostics.logError(e, "There was an error writing to the RMS.");
		}
		Vector listeners = AppPrefs.getListeners(store);
		synchronized (listeners) {
			for (int i = 0; i < AppPrefs.getListeners(store).size(); i++) {
				AppPrefs.getListeners(store).elementAt(i);
			}
		}
	}
	
	public RmsWriteTask(AppPrefs store) {
		this.store = store;
	}
	
}
