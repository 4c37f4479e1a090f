/*
 * Draws eight 4-pixel dots 14 pixels apart (7 × 14 + 4 = 102 wide). As timer ticks add up, it
 * steps through a nine-frame fill pattern and repaints only when the frame changes.
 */
package unnamed;

public final class ActivityIndicator extends Widget {
	
	private int tick;
	private int activeIndex;
	
	public ActivityIndicator(int x, int y) {
		super(x, y, 102, 4);
	}
	
	public void onTimer(int elapsedTicks) {
		this.tick += elapsedTicks;
		int tickDuration = 250;
		int numTicks = this.tick / tickDuration;
		// Nine frames for eight dots: tick 1300 gives frame 5, lighting dots 0 to 4; frame 0
		// lights none and frame 8 lights all.
		int animTicks = numTicks % 9;
		int frameIndex = animTicks;
		if (frameIndex != this.activeIndex) {
			this.activeIndex = frameIndex;
			this.invalidate();
		}
	}
	
	public void paint(ScreenPainter painter, int offsetX, int offsetY) {
		painter.setColor(14887716);
		for (int i = 0; i < 8; ) {
			if (i >= this.activeIndex) {
				painter.setColor(6710886);
			}
			painter.fillRect(offsetX, offsetY, 4, 4);
			offsetX += 14;
			i++;
		}
	}
	
}
