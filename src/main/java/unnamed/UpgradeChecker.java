/*
 * Keeps upgrade information in the shared AppPrefs. checkForUpgrade either queues this object on
 * the app's request queue or shows the stored notice at once. onResult stores the returned type,
 * URL and id, then shows the notice. The notice appears on the root screen only while the stored
 * type is 2 and it has been shown fewer than 3 times.
 */
package unnamed;

public final class UpgradeChecker implements ResultCallback {
	private static AppPrefs prefs;
	private MiniTubeApp context;
	
	static {
		prefs = AppPrefs.getInstance();
	}
	
	public static String getUpgradeUrl() {
		return prefs.getString("upgradeUrl");
	}
	
	public final void onResult(Object result) {
		if (result instanceof DirQueue) {
			final DirQueue query = (DirQueue)result;
			final int type = query.getType();
			final String upgradeUrl = query.getUrl();
			final int upgradeId = query.getId();
			final int lastId = prefs.getInt("upgradeId");

			// A different id from the stored one counts as a new upgrade, so the shown count
			// restarts.
			if (upgradeId != lastId) {
				prefs.putInt("upgradeNotifications", 0);
			}
			
			prefs.putString("upgradeType", String.valueOf(type));

			// Type 0 removes the stored URL and id instead of saving them.
			if (type != 0) {
				prefs.putString("upgradeUrl", upgradeUrl);
				prefs.putInt("upgradeId", upgradeId);
			} else {
				prefs.remove("upgradeUrl");
				prefs.remove("upgradeId");
			}

			prefs.putString("upgradeCheckedTime", String.valueOf(System.currentTimeMillis()));
			prefs.putString("upgradeCheckedVer", unnamed.Config.getVersion());
			prefs.scheduleSyncTask();
			this.showUpgradeNotification();
		}
	}

	public final void checkForUpgrade() {
		boolean originatePing = false;
		final String checkTimeStr = prefs.getString("upgradeCheckedTime");
		final long lastCheckTime = (checkTimeStr == null ? 0 : Long.parseLong(checkTimeStr));
		String lastCheckVersion = prefs.getString("upgradeCheckedVer");
		
		// check again after a version change or once a day
		if (lastCheckVersion == null || !lastCheckVersion.equals(Config.getVersion())) {
			originatePing = true;
		} else {
			final long currentTime = System.currentTimeMillis();
			// 86400000 ms is 24 hours.
			if (currentTime - lastCheckTime > 86400000L) {
				originatePing = true;
			} else {
				originatePing = false;
			}
		}
		
		if (originatePing) {
			// The result comes back through onResult, which shows the notification
			// itself, so it is not shown here too.
			this.context.requestQueue.enqueue(this);
		} else {
			this.showUpgradeNotification();
		}
	}

	private void showUpgradeNotification() {
		int shownCount = prefs.getInt("upgradeNotifications");
		// A negative stored count is treated as 0.
		if (shownCount < 0) {
			shownCount = 0;
		}
		
		if (shownCount >= 3 || UpgradeChecker.getUpgradeType() != 2) {
			return;
		}
		
		final MiniTubeApp app = MiniTubeApp.getInstance();
		synchronized (app) {
			// The shown count is raised only when the notice was actually placed on a RootScreen.
			if (this.context.currentScreen instanceof RootScreen) {
				final RootScreen menu = (RootScreen)this.context.currentScreen;
				menu.setContentById(19, null, Strings.UPGRADE_TEXT);
				prefs.putInt("upgradeNotifications", shownCount + 1);
				prefs.scheduleSyncTask();
			}
		}
	}
	
	public static int getUpgradeType() {
		final String typeStr = prefs.getString("upgradeType");
		if (typeStr != null) {
			return Integer.parseInt(typeStr);
		} else {
			return 0;
		}
	}
	
	public UpgradeChecker(final MiniTubeApp context) {
		this.context = context;
	}
}
