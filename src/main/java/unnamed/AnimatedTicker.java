/*
 * Plays the characters of its text as animation frames. The constructor builds a FontFactory from
 * the image and text and sizes the widget to the first character. onTimer adds up elapsed time and
 * paint draws the current frame's character.
 */
package unnamed;

public final class AnimatedTicker extends Widget {
	private int tickAccumulator;
	private int frameIndex;
	private FontFactory font;
	private String text;

	public final void reset() {
		this.tickAccumulator = 0;
		this.frameIndex = 0;
	}

	public final void paint(final ScreenPainter screenPainter, final int x, final int y) {
		this.font.drawChar(this.text.charAt(this.frameIndex), screenPainter, x, y);
	}

	public AnimatedTicker(final int x, final int y, final Diagnostics image, final String text) {
		super(x, y, 2, 2);
		this.font = new FontFactory(image, text);
		this.text = text;
		this.setWidth(this.font.charWidth(text.charAt(0)));
		this.setHeight(this.font.getSymbolHeight(text.charAt(0)));
	}
	
	public final void onTimer(final int n) {
		if (this.visible) {
			// advance one frame every 250 ms
			this.tickAccumulator += n;
			// Example: with 8 characters and 2100 ms accumulated, 2100 / 250 = 8, and 8 % 8 wraps
			// back to frame 0.
			final int n2 = this.tickAccumulator / 250 % this.text.length();
			if (n2 != this.frameIndex) {
				this.frameIndex = n2;
				this.invalidate();
			}
		}
	}
}
