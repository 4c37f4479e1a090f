/*
 * Opens the "user" record store on a timer thread, then calls onPrefsRead on every registered
 * listener, even when opening failed and only a log entry was made.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

public final class RmsReadTask extends TimerTask {
	
	private final AppPrefs store;
	
	public void run() {
		try {
			AppPrefs.setStore(store, ContentPart.getContext().getRmsStore());
			AppPrefs.getStore(store).open("user");
		} catch (Exception e) {
			Diagnostics.logError(e, "There was an error reading from the RMS.");
		}
		Vector listeners = AppPrefs.getListeners(store);
		synchronized (listeners) {
			// Listeners are read while holding the vector's lock; each must be a MiniTubeApp or
			// the cast throws.
			for (int i = 0; i < AppPrefs.getListeners(store).size(); i++) {
				MiniTubeApp listener = (MiniTubeApp)AppPrefs.getListeners(store).elementAt(i);
				listener.onPrefsRead();
			}
		}
	}
	
	public RmsReadTask(AppPrefs store) {
		this.store = store;
	}
	
}
