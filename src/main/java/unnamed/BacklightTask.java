/*
 * Keeps the display backlight at full level by re-applying it every four seconds on its own Timer,
 * and stops by cancelling both the task and the timer.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

public final class BacklightTask extends TimerTask implements BacklightControl {
	
	private Timer timer;
	
	public void run() {
		try {
			DeviceControl.setLights(0, 100);
		} catch (Throwable error) {
			this.cancel();
		}
	}
	
	/**
	 * Needs keepLightsOn to have run first, since the timer field is only set there.
	 */
	public void releaseLights() {
		this.cancel();
		timer.cancel();
	}
	
	public void keepLightsOn() {
		timer = new Timer();
		// keep the backlight on, refreshing it every four seconds
		timer.schedule(this, 4000, 4000);
	}
	
}
