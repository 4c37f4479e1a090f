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
	
	/**
	 * State 0 shows the play image and hides the ticker.
	 */
	public final void reset() {
		this.totalDuration = 0L;
		this.totalTimeText = "0:00";
		this.position = 0L;
		this.positionText = "0:00/";
		this.ticker.reset();
		this.setPlayerState(0);
	}
	
	public final void onResize(final int oldX, final int oldY, final int oldWidth, final int oldHeight) {
		// Keeps the slider 25 pixels wide plus a 4 pixel margin from the right edge, matching the
		// constructor.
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
		this.ticker = new AnimatedTicker(4, 2, Diagnostics.loadImage(28), "abcdefgh");
		this.addChild(this.ticker);
		this.reset();
	}
	
	public final void paint(final ScreenPainter screenPainter, final int n, final int n2) {
		final int width = this.width;
		final int n3 = width / 2;
		final int height = this.height;
		screenPainter.setColor(2236962);
		screenPainter.fillRect(n, n2, width, height);
		// Each edge image is drawn twice with clips, left half from its left end and right half
		// from its right end, so the bar stretches to any width.
		TextWrapper.saveClip(screenPainter);
		screenPainter.setClipRect(n, n2, n3, height);
		screenPainter.drawImage(this.edgeImage, n, n2);
		TextWrapper.restoreClip(screenPainter);
		TextWrapper.saveClip(screenPainter);
		screenPainter.setClipRect(n + n3, n2, n3, height);
		screenPainter.drawImage(this.edgeImage, n + width - this.edgeImage.getWidth(), n2);
		TextWrapper.restoreClip(screenPainter);
		final int n4 = n + 4;
		final int n5 = n2 + 2;
		if (this.stateImage != null) {
			screenPainter.drawImage(this.stateImage, n4, n5);
		}
		final int n6 = n2 + 4;
		int n7 = n + width - 25 - 8;
		final int n8 = n4 + this.playImage.getWidth() + 4;
		if (this.currentImage != null) {
			n7 -= this.currentImage.getWidth();
			screenPainter.drawImage(this.currentImage, n7, n6);
		}
		final int n9 = n7 - 4;
		int n10 = n9 - MediaProgressBar.indicatorImage.getWidth();
		// Track width left between the state image area and the time indicator, less 2 and two 4
		// pixel gaps.
		final int n11 = n10 - 4 - n8 - 2 - 4;
		final int n12 = n10;
		int n13 = n8 + 2;
		int n14 = n2 + 2;
		final int height2 = MediaProgressBar.indicatorImage.getHeight();
		screenPainter.drawImage(MediaProgressBar.indicatorImage, n12, n14);
		screenPainter.setTarget(this.totalFont);
		n10 = n9 - this.totalFont.stringWidth(this.totalTimeText) - 4;
		// Centres the time text vertically on the indicator image.
		n14 += height2 - this.totalFont.getHeight() >> 1;
		screenPainter.drawText(this.totalTimeText, n10, n14);
		screenPainter.setTarget(this.positionFont);
		screenPainter.drawText(this.positionText, n10 - this.positionFont.stringWidth(this.positionText), n14);
		n14 = n5 + 4;
		// The track is drawn only when wider than the thumb; narrow bars skip it.
		if (n11 > this.thumbImage.getWidth()) {
			int n15 = 0;
			if (this.totalDuration != 0L && this.position != 0L) {
				// Thumb offset in pixels: position 30 s of 120 s on a 100 pixel track gives 25.
				n15 = (int)(this.position * n11 / this.totalDuration);
			}
			TextWrapper.saveClip(screenPainter);
			screenPainter.setClipRect(n13, n14, n15, MediaProgressBar.elapsedBarImage.getHeight());
			screenPainter.drawImage(MediaProgressBar.elapsedBarImage, n13, n14);
			TextWrapper.restoreClip(screenPainter);
			TextWrapper.saveClip(screenPainter);
			n10 = n13 + n11;
			// Remaining part is clipped to start where the elapsed part ends, so the two images
			// never overlap.
			screenPainter.setClipRect(n13 + n15, n14, n11 - n15, MediaProgressBar.remainingBarImage.getHeight());
			screenPainter.drawImage(MediaProgressBar.remainingBarImage, n10 - MediaProgressBar.remainingBarImage.getWidth(), n14);
			TextWrapper.restoreClip(screenPainter);
			screenPainter.drawImage(this.thumbImage, n13 + n15 - (this.thumbImage.getWidth() >> 1), n14 - 2);
		}
		super.paint(screenPainter, n, n2);
	}
	
	/**
	 * 0 shows play, 1 and 3 pause, 2 the animated ticker; other values leave the state unchanged.
	 */
	public final void setPlayerState(final int state) {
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
	
	/**
	 * Clamped to 0..totalDuration, so with no duration set every position becomes 0.
	 */
	public final void setPosition(final long n) {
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
	
	/**
	 * A zero duration is rejected, since paint divides by it.
	 */
	public final void setDuration(final long n) {
		Diagnostics.check(n != 0L);
		this.totalDuration = n;
		this.totalTimeText = formatTime(this.totalDuration);
	}
}
