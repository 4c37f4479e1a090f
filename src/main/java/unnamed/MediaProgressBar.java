/*
 * Draws a media control bar: a play/pause image or an animated ticker at the left, a progress
 * track, the position and total time, and a mute image. A VolumeMeter child sits near the right
 * edge. The setters store the duration, the clamped position, the player state and the mute flag,
 * and paint lays everything out from these values each time it draws. Times are in microseconds
 * and are turned into m:ss text when set.
 */
package unnamed;

public final class MediaProgressBar extends ContainerWidget {
	private static Diagnostics remainingBarImage;
	private static Diagnostics elapsedBarImage;
	private static Diagnostics indicatorImage;
	private Diagnostics edgeImage = Diagnostics.loadImage(9);
	private AnimatedTicker ticker;
	private Diagnostics playImage = Diagnostics.loadImage(10);
	private Diagnostics pauseImage = Diagnostics.loadImage(11);
	private Diagnostics stateImage;
	private Diagnostics thumbImage;
	/**
	 * Zero while no duration is set; paint then keeps the progress at zero.
	 */
	private long totalDuration;
	private String totalTimeText;
	private long position;
	private String positionText;
	private Diagnostics unmutedImage;
	private Diagnostics mutedImage;
	private Diagnostics currentImage;
	private VolumeMeter slider;
	private WidgetFont positionFont;
	private WidgetFont totalFont;
	
	// time is given in microseconds
	private static String formatTime(final long time) {
		String ret;
		if (time != 0L) {
			String prefix = "";
			// Example: 125000000 microseconds is 125 s, giving 5 seconds and 2 minutes, so "2:05".
			long secondsLeft = (time / 1000000L) % 60L;
			final long minutesLeft = (time / 1000000L - secondsLeft) / 60L;
			if (secondsLeft < 10L) {
				prefix = "0";
			}
			ret = minutesLeft + ":" + prefix + secondsLeft;
		} else {
			ret = "0:00";
		}
		return ret;
	}
	
	public final void setVolumeLevel(final int percentage) {
		this.slider.setLevel(percentage);
	}
	
	public final void reset() {
		this.totalDuration = 0L;
		this.totalTimeText = "0:00";
		this.position = 0L;
		// The position text keeps a trailing slash because it is drawn directly left of the total
		// time.
		this.positionText = "0:00/";
		this.ticker.reset();
		this.setPlayerState(0);
	}
	
	public final void onResize(final int oldX, final int oldY, final int oldWidth, final int oldHeight) {
		// Keeps the volume meter 4 + 25 pixels in from the right edge, matching the constructor.
		this.slider.setOffsetX(this.width - 4 - 25);
	}
	
	public MediaProgressBar(final int x, final int y, final int width) {
		super(x, y, width, 20);
		MediaProgressBar.remainingBarImage = Diagnostics.loadImage(12);
		MediaProgressBar.elapsedBarImage = Diagnostics.loadImage(13);
		MediaProgressBar.indicatorImage = Diagnostics.loadImage(14);
		this.unmutedImage = Diagnostics.loadImage(15);
		this.mutedImage = Diagnostics.loadImage(16);
		this.thumbImage = Diagnostics.loadImage(17);
		this.currentImage = this.unmutedImage;
		this.positionFont = FontFactory.getPositionFont();
		this.totalFont = FontFactory.getTotalFont();
		this.slider = new VolumeMeter(this.width - 4 - 25, 4);
		this.addChild(this.slider);
		// Each character of this string is one ticker frame; setPlayerState shows the ticker only
		// for state 2.
		this.ticker = new AnimatedTicker(4, 2, Diagnostics.loadImage(28), "abcdefgh");
		this.addChild(this.ticker);
		this.reset();
	}
	
	public final void paint(final ScreenPainter screenPainter, final int x, final int y) {
		final int width = this.width;
		final int halfWidth = width / 2;
		final int height = this.height;
		screenPainter.setColor(2236962);
		screenPainter.fillRect(x, y, width, height);
		// The edge image is drawn at the left and again right-aligned, each copy clipped to its
		// half of the bar.
		TextWrapper.saveClip(screenPainter);
		screenPainter.setClipRect(x, y, halfWidth, height);
		screenPainter.drawImage(this.edgeImage, x, y);
		TextWrapper.restoreClip(screenPainter);
		TextWrapper.saveClip(screenPainter);
		screenPainter.setClipRect(x + halfWidth, y, halfWidth, height);
		screenPainter.drawImage(this.edgeImage, x + width - this.edgeImage.getWidth(), y);
		TextWrapper.restoreClip(screenPainter);
		final int stateX = x + 4;
		final int stateY = y + 2;
		if (this.stateImage != null) {
			screenPainter.drawImage(this.stateImage, stateX, stateY);
		}
		final int iconY = y + 4;
		int iconX = x + width - 25 - 8;
		final int trackLeft = stateX + this.playImage.getWidth() + 4;
		if (this.currentImage != null) {
			iconX -= this.currentImage.getWidth();
			screenPainter.drawImage(this.currentImage, iconX, iconY);
		}
		final int timeRight = iconX - 4;
		// Layout runs right to left. The mute image ends 25 + 8 pixels from the right, the
		// indicator image ends 4 pixels before it, and the track takes the space between the state
		// image and the indicator.
		int drawX = timeRight - MediaProgressBar.indicatorImage.getWidth();
		final int trackWidth = drawX - 4 - trackLeft - 2 - 4;
		final int indicatorX = drawX;
		int trackX = trackLeft + 2;
		int rowY = y + 2;
		final int indicatorHeight = MediaProgressBar.indicatorImage.getHeight();
		screenPainter.drawImage(MediaProgressBar.indicatorImage, indicatorX, rowY);
		screenPainter.setTarget(this.totalFont);
		// The total time is right-aligned inside the indicator area, and the position text is
		// drawn directly to its left. Both are centred vertically on the indicator image height.
		drawX = timeRight - this.totalFont.stringWidth(this.totalTimeText) - 4;
		rowY += indicatorHeight - this.totalFont.getHeight() >> 1;
		screenPainter.drawText(this.totalTimeText, drawX, rowY);
		screenPainter.setTarget(this.positionFont);
		screenPainter.drawText(this.positionText, drawX - this.positionFont.stringWidth(this.positionText), rowY);
		rowY = stateY + 4;
		// The track and thumb are skipped when the track is no wider than the thumb image.
		if (trackWidth > this.thumbImage.getWidth()) {
			int thumbOffset = 0;
			if (this.totalDuration != 0L && this.position != 0L) {
				// Example: position 30 s of 120 s on an 80-pixel track gives thumbOffset 20; the
				// multiplication is done in long.
				thumbOffset = (int)(this.position * trackWidth / this.totalDuration);
			}
			TextWrapper.saveClip(screenPainter);
			// The elapsed image is clipped to the first thumbOffset pixels, and the right-aligned
			// remaining image to the rest, so the two images meet at the thumb.
			screenPainter.setClipRect(trackX, rowY, thumbOffset, MediaProgressBar.elapsedBarImage.getHeight());
			screenPainter.drawImage(MediaProgressBar.elapsedBarImage, trackX, rowY);
			TextWrapper.restoreClip(screenPainter);
			TextWrapper.saveClip(screenPainter);
			drawX = trackX + trackWidth;
			screenPainter.setClipRect(trackX + thumbOffset, rowY, trackWidth - thumbOffset, MediaProgressBar.remainingBarImage.getHeight());
			screenPainter.drawImage(MediaProgressBar.remainingBarImage, drawX - MediaProgressBar.remainingBarImage.getWidth(), rowY);
			TextWrapper.restoreClip(screenPainter);
			// The thumb is centred on that boundary and raised 2 pixels.
			screenPainter.drawImage(this.thumbImage, trackX + thumbOffset - (this.thumbImage.getWidth() >> 1), rowY - 2);
		}
		super.paint(screenPainter, x, y);
	}
	
	public final void setPlayerState(final int state) {
		// States 1 and 3 show the pause image and state 0 the play image. State 2 shows neither
		// and shows the ticker instead. Any other value changes nothing.
		switch (state) {
			case 0: {
				this.stateImage = this.playImage;
				this.ticker.setVisible(false);
				break;
			}
			case 2: {
				this.stateImage = null;
				this.ticker.setVisible(true);
				break;
			}
			case 1:
			case 3: {
				this.stateImage = this.pauseImage;
				this.ticker.setVisible(false);
				break;
			}
		}
	}
	
	public final void setMuted(final boolean muted) {
		this.currentImage = (muted ? this.mutedImage : this.unmutedImage);
	}
	
	public final void setPosition(final long n) {
		// Negative values clamp to 0 and values past the duration clamp to the duration, so with
		// no duration set every position becomes 0.
		if (n >= 0L) {
			if (n > this.totalDuration) {
				this.position = this.totalDuration;
			} else {
				this.position = n;
			}
		} else {
			this.position = 0L;
		}
		this.positionText = formatTime(this.position) + "/";
	}
	
	public final void setDuration(final long n) {
		Diagnostics.check(n != 0L);
		this.totalDuration = n;
		this.totalTimeText = formatTime(this.totalDuration);
	}
}
