/*
 * Page showing a 72-pixel entry list under the title bar and a detail panel filling the rest of
 * its height. setItems replaces the list, sets the caption and bar step, and shows the first
 * entry's details. appendItems only adds entries and updates the bar step. When the list is hidden
 * or empty, the page paints only the list's own content and offers no icon.
 */
package unnamed;

import java.util.Vector;

public final class VideoListPage extends FramedPanel {
	
	private Diagnostics cursorImage;
	public MiniTubeApp currentEntry;
	public EntryList entryList;
	public VideoDetailsPanel detailPanel;
	
	public boolean isSelectable() {
		return true;
	}
	
	public boolean isScrollable() {
		return true;
	}
	
	public void onShow() {
		headerImage.setVisible(true);
		titleBar.setVisible(true);
		detailPanel.setVisible(true);
	}
	
	public void onHide() {
		headerImage.setVisible(false);
		titleBar.setVisible(false);
		detailPanel.setVisible(false);
	}
	
	public void layout() {
		// Same bounds as the constructor uses; the detail panel takes whatever height remains
		// below the list.
		entryList.setBounds(0, titleBar.getBottom(), width, 72);
		detailPanel.setBounds(0, entryList.getBottom(), width, height - entryList.getBottom());
	}
	
	public void invalidateList() {
		entryList.invalidate();
	}
	
	public int getCenteredX() {
		// Centers something 100 pixels wide: a 240-pixel page gives 70.
		return (width - 100) / 2;
	}
	
	public int getContentHeight() {
		return entryList.offsetY + 4;
	}
	
	/**
	 * Only action 7 is consumed, returning 6; all other keys return -1 and pass on.
	 */
	public int onKey(KeyEvent evt) {
		if (evt.action == 7) {
			return 6;
		}
		return -1;
	}
	
	public int getItemCount() {
		return entryList.getItemCount();
	}
	
	public VideoEntry getSelectedEntry() {
		return entryList.getSelected();
	}
	
	public Diagnostics getIcon() {
		if ((entryList.visible != false) && (entryList.isEmpty() == false)) {
			return cursorImage;
		} else {
			return null;
		}
	}
	
	public void paint(ScreenPainter painter, int x, int y) {
		if ((entryList.visible != false) && (entryList.isEmpty() == false)) {
			super.paint(painter, x, y);
		} else {
			entryList.drawContent(painter, x, y);
		}
	}
	
	public void setEntry(VideoEntry mediaEntry) {
		detailPanel.setItem(mediaEntry);
		titleBar.setBarValue(mediaEntry.thumbWidth);
		this.invalidate();
	}
	
	/**
	 * On gaining focus with a selected entry, command 59 is sent to the screen content; losing
	 * focus does nothing.
	 */
	public void setCurrent(boolean gotFocus) {
		if (gotFocus != false) {
			entryList.invalidate();
			if (entryList.hasSelection() != false) {
				screen.content.handleCommand(59);
			}
		}
	}
	
	public VideoListPage(RootScreen pane, SoftKeyCommands ver) {
		super(pane, ver);
		entryList = new EntryList(0, titleBar.getBottom(), width, 72);
		entryList.owner = this;
		this.addChild(entryList);
		detailPanel = new VideoDetailsPanel(0, entryList.getBottom(), width, height - entryList.getBottom(), false);
		this.addChild(detailPanel);
		cursorImage = Diagnostics.loadImage(7);
	}
	
	public void setItems(Vector feedEntries, MiniTubeApp requestEntry) {
		// currentEntry is replaced even when the feed is null or empty.
		this.currentEntry = requestEntry;
		boolean hasItems;
		if (feedEntries == null) {
			hasItems = false;
		} else {
			boolean notEmpty = feedEntries.size() > 0;
			hasItems = notEmpty;
		}
		if (hasItems != false) {
			// Reading canvasWidth here means requestEntry must be non-null whenever the feed has
			// items.
			entryList.loadItems(feedEntries, requestEntry.canvasWidth);
			// Request type 3 shows the loading text instead of the request title.
			if (requestEntry.requestType == 3) {
				titleBar.setCaption(Strings.LOADING);
			} else {
				titleBar.setCaption(requestEntry.title);
			}
			titleBar.setBarStep(entryList.getDisplayCount());
			// Details start at the first feed entry.
			VideoEntry firstEntry = (VideoEntry)feedEntries.elementAt(0);
			this.setEntry(firstEntry);
		}
		// The form is closed whether or not any entries arrived.
		screen.closeForm();
	}
	
	public void appendItems(Vector feedEntries, MiniTubeApp requestEntry) {
		this.currentEntry = requestEntry;
		boolean hasItems;
		if (feedEntries == null) {
			hasItems = false;
		} else {
			boolean notEmpty = feedEntries.size() > 0;
			hasItems = notEmpty;
		}
		if (hasItems != false) {
			entryList.addItems(feedEntries);
			titleBar.setBarStep(entryList.getDisplayCount());
		}
	}
	
}
