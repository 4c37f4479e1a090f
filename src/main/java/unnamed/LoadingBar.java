/*
 * Progress bar that fills a share of its width. While animating is set, it sweeps a 12-pixel
 * gradient highlight from left to right, one pixel per 40 timer ticks, pausing after each pass.
 * The highlight is drawn from two gradient images with their colors swapped, one clipped to the
 * filled part and one to the rest.
 */
package unnamed;

public final class LoadingBar extends Widget {
	
	private Diagnostics leftGradient;
	private Diagnostics rightGradient;
	private int progressWidth;
	private int tickCounter;
	private int scrollOffset;
	private int elapsed;
	public boolean animating;
	
	private Diagnostics createGradient(int color1, int color2) {
		// Reads height, so it must run after the superclass constructor has set the size.
		Diagnostics image = ContentPart.getContext().getResources().createImage(12, height);
		LineBreaker.fillHorizontalGradient(image.getPainter(), color2, color1, 0, 0, image.getWidth(), image.getHeight());
		return image;
	}
	
	public LoadingBar(int x, int y, int width, int height) {
		super(x, y, width, height);
		leftGradient = this.createGradient(3355443, 14887716);
		rightGradient = this.createGradient(14887716, 3355443);
		this.reset();
	}
	
	public void reset() {
		this.animating = false;
		this.scrollOffset = 0;
		this.tickCounter = 0;
		this.progressWidth = 0;
		this.elapsed = 0;
	}
	
	public void setProgress(int percent) {
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}
		// Width 200 at 37 percent gives 74 pixels; values outside 0 to 100 are clamped first, so
		// 150 fills all 200.
		this.progressWidth = this.width * percent / 100;
	}
	
	public void onTimer(int elapsedTicks) {
		if (this.animating != false) {
			this.elapsed += elapsedTicks;
			int scrollDuration = 40;
			int skipDuration = 3000;
			// Once the highlight has moved fully past the right edge, it waits until the elapsed
			// time since its start passes 3000 ticks before restarting at 0.
			if (this.scrollOffset > this.width + 12) {
				// With width 50 the pass ends after 63 steps, about 2520 ticks, so the bar waits
				// until 3000; a pass longer than 3000 ticks restarts at once.
				if (this.elapsed > skipDuration) {
					this.scrollOffset = 0;
					this.elapsed = 0;
					this.invalidate();
					return;
				} else {
					return;
				}
			}
			this.tickCounter += elapsedTicks;
			int ticksToScroll = this.tickCounter / scrollDuration;
			if (ticksToScroll > 0) {
				this.scrollOffset += ticksToScroll;
				// The remainder carries over: 95 ticks move the highlight 2 pixels and keep 15 for
				// the next call.
				this.tickCounter %= scrollDuration;
				this.invalidate();
			}
		}
	}
	
	public void paint(ScreenPainter painter, int offsetX, int offsetY) {
		painter.setColor(14887716);
		painter.fillRect(offsetX, offsetY, this.progressWidth, this.height);
		if (this.animating != false) {
			TextWrapper.saveClip(painter);
			painter.setClip(offsetX, offsetY, this.progressWidth, this.height);
			painter.drawImage(this.leftGradient, offsetX + this.scrollOffset - 12, offsetY);
			painter.setClip(offsetX + this.progressWidth, offsetY, 
				this.width - this.progressWidth, this.height);
			painter.drawImage(this.rightGradient, offsetX + this.scrollOffset - 12, offsetY);
			TextWrapper.restoreClip(painter);
		}
		painter.setColor(14887716);
		painter.drawRect(offsetX, offsetY, this.width - 1, this.height - 1);
	}
	
}
