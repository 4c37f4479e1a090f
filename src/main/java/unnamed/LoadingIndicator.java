/*
 * Shows an image with an animated ticker to its right, sized to the two side by side and to the
 * image's height. When selected, a focus image centered over the whole widget replaces the image,
 * and the ticker is hidden.
 */
package unnamed;

public final class LoadingIndicator extends ContainerWidget {
	
	private Diagnostics normalImage;
	private AnimatedTicker ticker;
	private boolean selected;
	private Diagnostics focusedImage;
	private int focusedOffsetX;
	private int focusedOffsetY;
	
	public void reset() {
		this.selected = false;
		ticker.setVisible(true);
	}
	
	/**
	 * Deselecting does not show the ticker again; only reset() does that.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (this.selected != false) {
			ticker.setVisible(false);
		}
	}
	
	public void paint(ScreenPainter painter, int offsetX, int offsetY) {
		if (this.selected == false) {
			painter.drawImage(normalImage, offsetX, offsetY);
		} else {
			painter.drawImage(focusedImage, offsetX + focusedOffsetX, offsetY + focusedOffsetY);
		}
		super.paint(painter, offsetX, offsetY);
	}
	
	public LoadingIndicator(int posX, int posY) {
		super(posX, posY, 2, 2);
		normalImage = Diagnostics.loadImage(5);
		ticker = new AnimatedTicker(normalImage.getWidth(), 0, 
			Diagnostics.loadImage(29), "abcd");
		// The ticker is centered vertically only when the image is the taller of the two.
		if (normalImage.getHeight() > ticker.height) {
			// An image 20 high and a ticker 12 high give an offset of 4.
			ticker.setOffsetY((normalImage.getHeight() - ticker.height) / 2);
		}
		this.addChild(ticker);
		this.setWidth(normalImage.getWidth() + ticker.width);
		this.setHeight(normalImage.getHeight());
		focusedImage = Diagnostics.loadImage(24);
		// Centered over the combined size; a focus image larger than the widget gets negative
		// offsets and overhangs evenly.
		focusedOffsetX = (this.width - focusedImage.getWidth()) / 2;
		focusedOffsetY = (this.height - focusedImage.getHeight()) / 2;
	}
	
}
