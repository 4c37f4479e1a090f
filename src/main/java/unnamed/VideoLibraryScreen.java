package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
* Screen that lists the video files found on the device's file systems,
* with the recent uploads shown at the top.
*/
public final class VideoLibraryScreen extends FramedPanel implements Runnable {

	/**
	* Common sub-folder names for video files.
	*/
	private static final String[] videoDirNames = { "video", "camera", "media", "dcim" };
	
	/** Directory names returned by the file API end with a slash. */
	private static boolean isDirectory(String path) {
		return path.endsWith("/");
	}
	
	/** Width available to the list items. */
	private int contentWidth() {
		// One pixel and the list border are kept back from the available width.
		return (getAvailableWidth() - menuList.scrollbarSize - 1);
	}
	
	/** Handle user menu events. */
	public final void processKey(int command) {
		Diagnostics requestQueue = App.controller.requestQueue;
		
		switch (command) {
			// Options.
			case 13: {
				final VideoFile entry = getCurrentItem();
				if (entry != null) {
					// If a resume entry exists for the selected video, ask the user what to do with it.
					if (getResumePosition(entry) > 0) {
						final ListDialog opt = MiniTubeApp.getChoiceDialog();
						opt.clearItems();
						opt.setMessage(Strings.interruptedUploadMessage);
						opt.addItem(Strings.resumeUploadLabel, 105);
						opt.addItem(Strings.removeUploadLabel, 106);
						App.showForm(opt);
						return;
					}
					
					App.controller.handleCommand(105);
					return;
				}
			} break;
			
			// Requested when the session has no valid auth token yet.
			case 84: {
				final MiniTubeApp screen = requestQueue.createLoginRequest(session, 84);
				MiniTubeApp.getUploadDialog().setRequest(screen);
				return;
			}
			
			// Resume an upload or start a new one.
			case 105: {
				// Prepare the upload details. The upload screen is only shown
				// if the auth token is valid locally.
				final VideoFile entry = getCurrentItem();
				final ListDialog dialog = MiniTubeApp.getUploadDialog();
				dialog.details.reset(3);
				dialog.details.setResumePosition(getResumePosition(entry));
				// The resume position is set on the shared dialog before the token check, so
				// command 84 sees the same prepared details.
				if (!session.isAuthTokenValid()) {
					// Without a valid auth token, hand off to command 84 first.
					App.controller.handleCommand(84);
					return;
				}
				
				// Ensure that upload entry is in the resumable upload list.
				synchronized (MiniTubeApp.getInstance()) {
					final VideoFile selected = getCurrentItem();
					// The selection is read again inside the lock because the scan thread may
					// rebuild the list between the first read and here.
					if (!entriesByKey.containsKey(selected.getUrl())) {
						final ContentPart part = new ContentPart(
								UploadTask.buildTaskKey(selected, session), 0, selected.getUrl()
						);
						// New uploads go to index 0 because setResumePosition always updates
						// element 0 as the current upload.
						recentList.insertElementAt(part, 0);
						entriesByKey.put(selected.getUrl(), selected);
						
						// Ensure we don't save too many resumable uploads.
						if (recentList.size() > 5) {
							final ContentPart removed = (ContentPart) recentList.elementAt(recentList.size() - 1);
							recentList.removeElement(removed);
							entriesByKey.remove(removed.key);
						}
						rebuildList();
					}
					
					// If selected item is recent, move to top of list.
					else {
						for (int i = 0; i < recentList.size(); i++) {
							final ContentPart part2 = (ContentPart) recentList.elementAt(i);
							// Recent entries are matched by task key, which ties the video to this
							// session, not by video key alone.
							if (part2.taskKey.equals(UploadTask.buildTaskKey(selected, session))) {
								if (i != 0) {
									recentList.removeElement(part2);
									recentList.insertElementAt(part2, 0);
									rebuildList();
								}
								break;
							}
						}
					}
				}
				
				AppPrefs.getInstance().saveResumableUploads(recentList);
				
				// Create the upload screen.
				final MiniTubeApp screen = requestQueue.createUploadRequest(session, entry.baseName, entry.getUrl(), UploadTask.buildTaskKey(entry, session));
				dialog.setRequest(screen);
				
				App.showUpload(screen);
				return;
			}
			
			// Remove a resumable upload.
			case 106: removeCurrent(); App.refreshMenu(); break;
			
			default: break;
		}
	}
	
	// The scan operation thread.
	private volatile Thread scanThread;
	
	// Amount of time to delay user interaction after a slow scan operation.
	private volatile long pauseMillis;
	
	// Model: The user account session for this video library screen.
	public UserSession session;
	
	/** UI: The list of header and video rows. */
	private Form menuList;
	
	// Model: The item selected when the screen was last deactivated.
	private VideoFile lastSelected;
	
	// Lower-cased name of the device's video folder, or null if not set.
	private final String videoDirName;
	
	// Model: The directories that are searched for video files.
	private Vector scanDirs;
	
	// Model: Collection of currently loaded video file entries.
	private Vector foundVideos;
	
	// Model: Stores the video entries that are in the resumable upload list.
	private Hashtable entriesByKey;
	
	// Model: The recent and resumable uploads.
	private Vector recentList;
	
	// Icon of a playable video.
	private Diagnostics playIcon;
	
	// Init fields.
	public VideoLibraryScreen(RootScreen top) {
		super(top, new SoftKeyCommands(), Strings.uploadLabel);
		
		// Prepare video directory option.
		String temp = System.getProperty("fileconn.dir.videos.name");
		if (temp != null && temp.length() > 0) {
			videoDirName = temp.toLowerCase();
		}
		else {
			videoDirName = null;
		}
		
		playIcon = Diagnostics.loadImage(7);
		
		// Prepare list models.
		foundVideos = new Vector();
		entriesByKey = new Hashtable();
		recentList = AppPrefs.getInstance().getResumableUploads();
		if (recentList == null) {
			recentList = new Vector();
		}
		
		// Create the list form.
		menuList = new Form(0, 0, 0, 0, false);
		menuList.setSpacing(0);
		layout();
		addChild(menuList);
	}
	
	/**
	* Removes any resume position, and removes the selected video from the
	* upload list. Also causes the screen to be visually refreshed.
	*/
	public final void removeCurrent() {
		synchronized (MiniTubeApp.getInstance()) {
			VideoFile entry = getCurrentItem();
			entriesByKey.remove(entry.getUrl());
			int index = indexOfRecent(entry);
			if (index > -1) {
				recentList.removeElementAt(index);
			}
			rebuildList();
		}
		AppPrefs.getInstance().saveResumableUploads(recentList);
	}
	
	/**
	* Sets the resume position of the most recent upload. If the specified
	* value is zero or less, the current entry is removed instead.
	*/
	public final boolean setResumePosition(int percent) {
		// Remove current resume entry if invalid value set.
		if (percent <= 0) {
			removeCurrent();
			return false;
		}
		
		synchronized (MiniTubeApp.getInstance()) {
			// Assumes the upload being resumed was moved to or inserted at index 0 by command 105;
			// an empty recent list would throw here.
			final ContentPart part = (ContentPart) recentList.elementAt(0);
			part.resumePosition = percent;
			rebuildList();
		}
		
		AppPrefs.getInstance().saveResumableUploads(recentList);
		return true;
	}
	
	/** Convenience method to locate recent list entry for this video. */
	private int indexOfRecent(final VideoFile entry) {
		int index = -1;
		String resumeKey = entry.getUrl();
		for (int i = 0; i < recentList.size(); i++) {
			if (((ContentPart) recentList.elementAt(i)).key.equals(resumeKey)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	* Gets the resume position for the target video, or zero if none.
	*/
	public final int getResumePosition(VideoFile video) {
		int index = indexOfRecent(video);
		if (index > -1) {
			return ((ContentPart) recentList.elementAt(index)).resumePosition;
		}
		return 0;
	}
	
	public final int onKey(KeyEvent e) {
		// Target 7 on a playable row returns command 65; all other keys are passed on with -1.
		if (e.action == 7) {
			final MenuItemRow row = getCurrentEntry();
			if (row != null && row.model.isPlayable()) {
				return 65;
			}
		}
		return -1;
	}
	
	/** Gets the play icon if a playable video is selected. */
	public final Diagnostics getIcon() {
		MenuItemRow row = getCurrentEntry();
		if (row != null && row.model.isPlayable()) {
			return playIcon;
		}
		return null;
	}
	
	/** Returns the currently highlighted entry, or null while scanning. */
	public final VideoFile getCurrentItem() {
		VideoFile selected = null;
		// Returns null while a scan runs or during the post-scan pause, so rebuildList restores no
		// selection in that time.
		if (scanThread == null && pauseMillis <= 0) {
			MenuItemRow row = getCurrentEntry();
			// With no focused row the item saved on deactivation is used, which lets selection
			// survive a screen switch.
			selected = row == null ? lastSelected : row.model;
		}
		return selected;
	}
	
	/** Scans the file systems for video files. */
	public final void run() {
		// Note time scan started to detect excessive delays.
		long time1 = System.currentTimeMillis();
		
		// Allow other components to finish loading.
		try {
			Thread.sleep(50);
		}
		catch (InterruptedException e) { }
		
		// 1 = finished or failed on I/O, 2 = cancelled, 3 = access denied.
		int status;
		try {
			/* Restore the recent upload entries that are still valid. */ {
				// Clear whatever we have up till now.
				foundVideos.removeAllElements();
				entriesByKey.clear();
				
				for (int i = 0; i < recentList.size(); i++) {
					synchronized (MiniTubeApp.getInstance()) {
						if (App.currentScreen != this) {
							// Leaving the screen cancels the scan; the thrown exception ends it
							// with status 2 and suppresses the failure alert.
							throw new InterruptedException("File search cancelled.");
						}
					}
					
					// Don't restore entry if no longer a valid upload.
					final ContentPart part = (ContentPart) recentList.elementAt(i);
					VideoFile entry = new VideoFile(part.key);
					String taskKey = UploadTask.buildTaskKey(entry, session);
					// An entry is restored only if its stored task key still matches the one built
					// for the current session; others are removed from the recent list.
					if (taskKey.equals(part.taskKey)) {
						entriesByKey.put(entry.getUrl(), entry);
						rebuildList();
					}
					else {
						// Decrementing i after removal keeps the loop from skipping the element
						// that shifts into slot i.
						recentList.removeElementAt(i--);
					}
				}
			}
			
			// Get list of available file systems.
			final Vector hintedStartDirs = new Vector();
			Enumeration roots = FileSystemRegistry.listRoots();
			while (roots.hasMoreElements()) {
				hintedStartDirs.addElement("file:///" + roots.nextElement());
			}
			
			// Remove duplicate memory card entries from list.
			String memoryCard = System.getProperty("fileconn.dir.memorycard");
			String memoryCardName = System.getProperty("fileconn.dir.memorycard.name");
			// When the memory card is exposed under both its URL and its display name, the root
			// built from the name is dropped, but only if the URL root is also present.
			if (memoryCard != null && memoryCardName != null && !memoryCard.equals(memoryCardName)) {
				String badCard = "file:///" + memoryCardName + "/";
				if (hintedStartDirs.contains(badCard) && hintedStartDirs.contains(memoryCard)) {
					hintedStartDirs.removeElement(badCard);
				}
			}
			
			// Add all root file systems for scan. Avoid duplicate root
			// directories by checking roughly for file system sizes.
			scanDirs = new Vector();
			Hashtable usageSizes = new Hashtable();
			roots = hintedStartDirs.elements();
			while (roots.hasMoreElements()) {
				String rootDirPath = (String) roots.nextElement();
				FileConnection root = (FileConnection) Connector.open(rootDirPath, Connector.READ);
				// Two roots with the same free and total size are treated as the same storage, so
				// only the first path with a given size key is listed and scanned.
				String sizeKey = root.availableSize() + "/" + root.totalSize();
				if (usageSizes.get(sizeKey) == null) {
					usageSizes.put(sizeKey, rootDirPath);
					
					// Scan directories in root directory for possible video directories.
					String name;
					Enumeration dirs = root.list();
					while (dirs.hasMoreElements()) {
						name = (String) dirs.nextElement();
						if (isDirectory(name)) {
							String lowerName = name.toLowerCase();
							
							// The device's "video files" folder is always scanned.
							boolean found = videoDirName != null && lowerName.indexOf(videoDirName) != -1;
							
							// Otherwise look for typical video folder names.
							if (!found) {
								for (int i = 0; i < videoDirNames.length; i++) {
									if (lowerName.indexOf(videoDirNames[i]) != -1) {
										scanDirs.addElement(rootDirPath + name);
										break;
									}
								}
							}
							else {
								scanDirs.addElement(rootDirPath + name);
							}
						}
					}
					root.close();
				}
				else {
					root.close();
				}
			}
			
			// Search selected top-level video directories for video files.
			Enumeration startDirs = scanDirs.elements();
			while (startDirs.hasMoreElements()) {
				String path = (String) startDirs.nextElement();
				final DirQueue queue = new DirQueue(false, false);
				queue.push(path);
				while (queue.size() > 0) {
					synchronized (MiniTubeApp.getInstance()) {
						if (App.currentScreen != this) {
							throw new InterruptedException("File search cancelled.");
						}
					}
					try {
						path = (String) queue.pop();
					}
					catch (InterruptedException e) {
						// An interrupted pop ends only the current top-level directory; the scan
						// continues with the next one.
						Diagnostics.logError( e, "Load video files operation was interrupted" +
								" during directory listing." );
						break;
					}
					
					// Queue the directory's entries for later processing.
					if (isDirectory(path)) {
						FileConnection file = (FileConnection) Connector.open(path, Connector.READ);
						try {
							Enumeration names = file.list();
							while (names.hasMoreElements()) {
								queue.push(path + (String) names.nextElement());
							}
						} finally {
							file.close();
						}
					}
					
					// Add recognized video files to the list.
					else if (VideoFile.isVideoPath(path)) {
						synchronized (foundVideos) {
							// Reuse old entries to maintain selection.
							if (entriesByKey.containsKey(path)) {
								VideoFile entry = (VideoFile) entriesByKey.get(path);
								foundVideos.addElement(entry);
							}
							// If couldn't reuse old entry, construct a new one.
							else {
								VideoFile newEntry = new VideoFile(path);
								foundVideos.addElement(newEntry);
								rebuildList();
							}
						}
					}
				}
			}
			
			status = 1;
		}
		catch (IOException e) {
			Diagnostics.logError(e, "Failed to scan file system " +
					"for video files.");
			status = 1;
		}
		catch (SecurityException e) {
			status = 3;
			Diagnostics.logError(e, "Failed to scan file system " +
					"for video files.");
		}
		catch (InterruptedException e) {
			status = 2;
		}
		
		// Update the screen info bar and menu options.
		synchronized (MiniTubeApp.getInstance()) {
			// If no local video files were found, show error dialog.
			if (foundVideos.size() == 0 && entriesByKey.size() == 0) {
				setInfo(new SoftKeyCommands(Strings.videosTitle, 3, null, -1, null, -1));
				
				// Only display error if scan wasn't interrupted.
				if (status == 1) {
					// Status 3 does not show this alert; the storage message below covers access
					// denial.
					App.showAlert(5, "", Strings.scanFailedMessage);
				}
			}
			
			// The scan was a success, update screen commands.
			else {
				setInfo(new SoftKeyCommands(Strings.videosTitle, 3, Strings.uploadLabel, 13, Strings.selectLabel, -1));
				
				// Delay user interaction after scanning if operation was slow.
				if (System.currentTimeMillis() - time1 > 5000) {
					pauseMillis = 2000;
				}
			}
			
			// Show a message if storage access was denied.
			if (status == 3 && Config.hasStorageIssue()) {
				String message = !Config.isStorageLocked() ? Strings.noStorageMessage : Strings.storageLockedMessage;
				App.showAlert(20, "", message);
			}
		}
		
		// Mark thread as completed.
		synchronized (this) {
			// Cleared under this object's lock so startScan, which is synchronized on the same
			// object, cannot see a stale running thread.
			scanThread = null;
		}
	}
	
	public final void onTimer(int delta) {
		if (pauseMillis > 0) {
			// Counts down by the timer delta and clamps at zero so getCurrentItem's check turns
			// true exactly once the pause has run out.
			pauseMillis -= delta;
			if (pauseMillis <= 0) {
				pauseMillis = 0;
			}
		}
		super.onTimer(delta);
	}
	
	/** Lays out the list and its rows. */
	public final void layout() {
		menuList.setBounds(
				0, titleBar.getBottom() + 2,
				getAvailableWidth(), height - titleBar.getBottom() - 2
		);
		for (int i = 0; i < menuList.getChildCount(); i++) {
			menuList.getChild(i).setWidth(contentWidth());
		}
	}
	
	/** Begins the file scan if it isn't already running. */
	public final synchronized void startScan() {
		// A scan already running is left alone; a second call only has an effect after run has
		// cleared scanThread.
		if (scanThread == null) {
			pauseMillis = 0;
			menuList.clearContent();
			scanThread = new Thread(this);
			scanThread.start();
		}
	}
	
	/**
	* Starts the scan if automatic scanning is enabled.
	*/
	public final void startScanIfNeeded() {
		if (Config.isAutoStartEnabled()) {
			startScan();
		}
	}
	
	public final void setActive(boolean active) {
		if (!active) {
			lastSelected = getCurrentItem();
		}
	}
	
	/** Returns the currently selected video row, if any. */
	private MenuItemRow getCurrentEntry() {
		Widget current = null;
		if (isFocusOwner() && menuList != null) {
			current = menuList.getSelectedChild();
		}
		return (MenuItemRow) current;
	}
	
	/** Returns useable screen width, leaving room for the soft keys if needed. */
	private int getAvailableWidth() {
		int w = this.width;
		if (!App.hasSoftKeys()) {
			// Without soft keys, room is kept for the on-screen soft key bar plus an 8 pixel
			// margin.
			return w - (playIcon.getWidth() + 8);
		}
		return w;
	}
	
	/** Adds a form header column indicating a group of video files. */
	private void addHeader(String name, boolean first) {
		int paddingTop = first ? 8 : 4;
		HeaderItem header = new HeaderItem(contentWidth(), name, paddingTop);
		menuList.addContent(header);
	}
	
	/** Adds an item to the form that represents a video file entry. */
	private void addItem(VideoFile entry, int resumePosition) {
		MenuItemRow row = new MenuItemRow(entry, resumePosition, contentWidth());
		menuList.addContent(row);
		App.invalidateScreen();
	}
	
	/** Rebuilds the list rows, keeping the current selection. */
	private void rebuildList() {
		synchronized (MiniTubeApp.getInstance()) {
			String lastGroup = null;
			VideoFile selected = getCurrentItem();
			menuList.clearContent();
			Widget selectedChild = null;
			
			// Show recent upload list at top, if applicable.
			if (recentList.size() > 0) {
				lastGroup = Strings.recentHeader;
				addHeader(lastGroup, true);
				for (int i = 0; i < recentList.size(); i++) {
					final ContentPart part = (ContentPart) recentList.elementAt(i);
					if (entriesByKey.containsKey(part.key)) {
						final VideoFile entry = (VideoFile) entriesByKey.get(part.key);
						addItem(entry, part.resumePosition);
						if (entry.equals(selected)) {
							selectedChild = menuList.getChild(menuList.getChildCount() - 1);
						}
					}
				}
			}
			
			// Show remaining files after.
			for (int i = 0; i < foundVideos.size(); i++) {
				VideoFile entry = (VideoFile) foundVideos.elementAt(i);
				// Videos already shown in the recent section are skipped so they do not appear
				// twice.
				if (!entriesByKey.containsKey(entry.getUrl())) {
					String groupName = entry.directory;
					// A header is added whenever the group changes, so files of one group must be
					// adjacent in foundVideos to share a single header.
					if (!groupName.equals(lastGroup)) {
						// Only the first header gets the larger top padding of 8 instead of 4.
						addHeader(groupName, lastGroup == null);
						lastGroup = groupName;
					}
					addItem(entry, -1);
					if (entry.equals(selected)) {
						selectedChild = menuList.getChild(menuList.getChildCount() - 1);
					}
				}
			}
			
			// Restore last selected item.
			if (selectedChild == null) {
				menuList.layoutChildren();
			}
			else {
				menuList.setSelectedChild(selectedChild);
			}
		}
		App.repaint();
	}
}
