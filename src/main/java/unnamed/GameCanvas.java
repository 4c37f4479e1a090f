/*
 * Full-screen canvas that turns platform callbacks into calls on the GameMIDlet. Visibility
 * changes become start and stop, and each paint wraps the Graphics in a new ScreenPainter. Key
 * codes become KeyEvents with an id and an action code, and pointer presses, releases and drags go
 * through the DirQueue as phases 0, 1 and 2. Repeated keys are posted as key-down events with the
 * repeated flag set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	
	private final GameMIDlet controller;
	private final DirQueue touchMapper;
	
	public void hideNotify() {
		controller.onStop();
	}
	
	public void showNotify() {
		controller.onStart();
		// Reapplied each time the canvas is shown, then a full repaint is requested.
		this.setFullScreenMode(true);
		this.repaint();
	}
	
	/**
	 * Checks run in order: left soft key, right soft key, the fire key code, digits 2 and 8, then
	 * the platform game action; a key matching none gets id 0 and action 0.
	 */
	private KeyEvent mapKeyEvent(int keyCode, boolean repeated) {
		int actionCode;
		int id;
		boolean notLeftSoft;
		actionCode = 0;
		id = 0;
		notLeftSoft = keyCode != ContentPart.KEY_LEFT_SOFT;
		if (notLeftSoft == false) {
			id = 5;
			actionCode = 8;
		} else {
			boolean notRightSoft = keyCode != ContentPart.KEY_RIGHT_SOFT;
			if (notRightSoft == false) {
				id = 6;
				actionCode = 7;
			} else {
				boolean notFire = keyCode != ContentPart.KEY_FIRE;
				if (notFire == false) {
					id = 8;
					actionCode = 8;
				} else {
					switch (keyCode) {
					// Digits 2 and 8 are tested before getGameAction, so on a device mapping 2 to
					// UP the event carries action 1 but id 0, unlike the arrow key's id 1.
					case Canvas.KEY_NUM2: { // KEY_NUM2
						actionCode = 1;
						break;
					}
					case Canvas.KEY_NUM8: { // KEY_NUM8
						actionCode = 2;
						break;
					}
					default: {
						switch (getGameAction(keyCode)) {
						case Canvas.UP: { // UP
							id = 1;
							actionCode = id;
							break;
						}
						case Canvas.DOWN: { // DOWN
							id = 2;
							actionCode = id;
							break;
						}
						case Canvas.FIRE: { // FIRE
							id = 7;
							actionCode = id;
							break;
						}
						case Canvas.RIGHT: { // RIGHT
							id = 4;
							actionCode = id;
							break;
						}
						case Canvas.LEFT: { // LEFT
							id = 3;
							actionCode = id;
							break;
						}
						}
						break;
					}
					}
				}
			}
		}
		return new KeyEvent(keyCode, keyCode, id, actionCode, repeated);
	}
	
	public GameCanvas(GameMIDlet midlet) {
		touchMapper = new DirQueue(false);
		controller = midlet;
		this.setFullScreenMode(true);
	}
	
	public void paint(Graphics nativeGraphics) {
		ScreenPainter painter = new ScreenPainter(nativeGraphics);
		controller.paintScreen(painter);
	}
	
	public void keyReleased(int keyCode) {
		KeyEvent evt = mapKeyEvent(keyCode, false);
		controller.postKeyUp(evt);
	}
	
	public void keyPressed(int keyCode) {
		KeyEvent evt = mapKeyEvent(keyCode, false);
		controller.postKeyDown(evt);
	}
	
	public void keyRepeated(int keyCode) {
		KeyEvent evt = mapKeyEvent(keyCode, true);
		controller.postKeyDown(evt);
	}
	
	public void pointerPressed(int pointerX, int pointerY) {
		PointerEvent evt = this.touchMapper.mapPointer(0, pointerX, pointerY);
		controller.postPointerEvent(evt);
	}
	
	public void pointerReleased(int pointerX, int pointerY) {
		PointerEvent evt = this.touchMapper.mapPointer(1, pointerX, pointerY);
		controller.postPointerEvent(evt);
	}
	
	public void pointerDragged(int pointerX, int pointerY) {
		PointerEvent evt = this.touchMapper.mapPointer(2, pointerX, pointerY);
		controller.postPointerEvent(evt);
	}
	
	public void sizeChanged(int surfaceWidth, int surfaceHeight) {
		controller.sendSizeChanged(surfaceWidth, surfaceHeight);
	}
	
}
