/*
 * A single class that takes one of several roles depending on which constructor built it. It can
 * wrap a MIDP Graphics and forward drawing and clipping to it, or act as a font-like text drawer
 * that measures with a Font and draws strings, optionally setting a colour first. It can also be a
 * Runnable that minimises or maximises the player, or a helper that shows a TextBox and routes its
 * OK and cancel commands back to the app. drawText hands each string to the current target
 * WidgetFont, which draws onto this painter's graphics, so widgets change the target to change the
 * font. textMaxSize serves as the text box length, colour or run mode, depending on the role.
 */
package unnamed;

import com.google.minitube.MiniTubeMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class ScreenPainter implements CommandListener, WidgetFont, Listener, Runnable {

    /**
     * Characters that getText turns into spaces: CR, LF and the Unicode line and paragraph
     * separators.
     */
    private static final char[] lineBreaks = new char[] {

    '\r', '\n', '\u2028', '\u2029'
    };

    // Delegating graphics
    public Graphics graphics;

    // String and image painter
    private Font font;
    /**
     * WidgetFont that drawText delegates to; WrappedText sets it before drawing and restores it
     * afterwards.
     */
    private WidgetFont target;

    // Player painter
    private Player player;

    // Feedback painter
    private boolean useColor;

    // Input painter
    private int textMaxSize;
    TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;

    private MiniTubeApp owner;

    public String getText() {
        // Each line break becomes a space, so the entered text stays on one line; "a\nb" becomes
        // "a b".
        String text = textBox.getString();
        for (int i = 0; i < lineBreaks.length; i++) {
            text = text.replace(lineBreaks[i], ' ');
        }
        return text;
    }

    public ScreenPainter(MiniTubeApp app) {
        this.okCommand = new Command(Strings.okLabel, Command.OK, 1);
        this.cancelCommand = new Command(Strings.cancelLabel, Command.CANCEL, 1);
        // The text box built in showTextBox accepts at most this many characters.
        this.textMaxSize = 100;
        this.owner = app;
    }

    // Graphics member methods
    public void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void setClipRect(int x, int y, int width, int height) {
        // Translate the limits to world coordinates.
        int left = getClipX();
        int top = getClipY();
        int right = left + getClipWidth();
        int bottom = top + getClipHeight();

        // Clip to and translate the given rect.
        left = Math.max(left, x);
        top = Math.max(top, y);
        // right and bottom now hold the width and height of the intersection; a clip of 0..100 and
        // a rect at x 80, width 50 gives left 80, width 20.
        right = Math.min(right, x + width) - left;
        bottom = Math.min(bottom, y + height) - top;

        // A rect that doesn't overlap gives negative sizes, which are raised to 0 for an empty
        // clip; clipRect can only shrink the existing clip.
        graphics.clipRect(left, top, Math.max(right, 0), Math.max(bottom, 0));
    }

    public int getClipX() {
        return graphics.getClipX();
    }

    public int getClipY() {
        return graphics.getClipY();
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public int getColor() {
        return graphics.getColor();
    }

    public void setColor(int c) {
        graphics.setColor(c);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    public void drawImage(Diagnostics gxImage, int x, int y) {
        Image img = gxImage.image;
        if (img != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left
            // corner; a wrapper with no image draws nothing.
            graphics.drawImage(img, x, y, 20);
        }
    }

    public void setTarget(WidgetFont fontLike) {
        target = fontLike;
    }

    public WidgetFont getTarget() {
        return target;
    }

    // Font interface methods
    public int getBaseline() {
        // Reported as 0, so callers that use the baseline as extra spacing between lines add none.
        return 0;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int charWidth(char ch) {
        return font.charWidth(ch);
    }

    public int stringWidth(String str) {
        return font.stringWidth(str);
    }

    public int getSubstringWidth(String str, int offset, int len) {
        return font.substringWidth(str, offset, len);
    }

    public void drawText(String str, int offsetX, int offsetY) {
        // Passes this painter along, so the target chooses font and colour and draws onto this
        // painter's graphics.
        target.drawString(this, str, offsetX, offsetY);
    }

    public void drawString(ScreenPainter painter, String str, int offsetX, int offsetY) {
        Graphics g = painter.graphics;

        // Only the colour constructors set useColor and keep the colour in textMaxSize; other
        // painters draw in whatever colour graphics already has.
        if (useColor) {
            g.setColor(textMaxSize);
        }

        g.setFont(font);

        g.drawString(str, offsetX, offsetY, 20);
    }

    // Runnable methods
    public final void run() {
        // Mode 1 minimises and mode 2 maximises; the mode comes from the player constructor, and
        // any other value does nothing.
        switch (textMaxSize) {
        case 1:
            try {
                // Locks on the app instance, so these player changes don't interleave with other
                // code that synchronises on it.
                synchronized (MiniTubeApp.getInstance()) {
                    if (Player.getStateCode(player) == 3 || Player.getPlayState(player) == 0) {
                        return;
                    }

                    // Recorded before the UI is hidden, so the maximise branch can consult it
                    // through shouldResume.
                    Player.setResumeOnMaximise(player, Player.getStateCode(player) == 0 || Player.getStateCode(player) == 2);

                    player.screen.content.core.minimised = true;
                    player.screen.content.hideUi();
                }
            } catch (Exception e) {
                // The error is logged and not rethrown, so run always returns normally.
                Diagnostics.logError(e, "There was an error minimising the player.");
            }
            break;
        case 2:
            try {
                synchronized (MiniTubeApp.getInstance()) {
                    if (Player.getStateCode(player) == 3) {
                        return;
                    }

                    player.screen.content.core.minimised = false;

                    if (Player.shouldResume(player)) {
                        player.screen.content.showUi();
                    }
                }
            } catch (Exception e) {
                Diagnostics.logError(e, "There was an error maximising the player.");
            }
            break;
        }
    }

    // Useful constructors
    public ScreenPainter(Graphics g) {
        graphics = g;
        // The drawing painter's target starts as a wrapped font painter built from the Graphics'
        // current font.
        target = ButtonSpec.wrap(new ScreenPainter(g.getFont()));
    }

    public ScreenPainter(Font font) {
        this.font = font;
    }

    // Player painter
    public ScreenPainter(Player player, int textMaxSize) {
        this.player = player;
        this.textMaxSize = textMaxSize;
    }

    // Feedback painter
    public ScreenPainter(Font font, int color) {
        this.font = font;
        this.useColor = true;
        this.textMaxSize = color;
    }

    // String and image painter
    public ScreenPainter(Font font, int color, boolean opaque) {
        this(font, color);
    }

    /**
     * Leaves every field at its default: no graphics, font or target.
     */
    public ScreenPainter(boolean opaque) {
    }

    public ScreenPainter() {
        this(false);
    }

    // Used for the input painter
    public void showTextBox() {
        // A new text box is made on each call, with this painter as its listener, so commandAction
        // receives its commands.
        this.textBox = new TextBox(Strings.searchLabel, null, textMaxSize, 2097152);
        this.textBox.setCommandListener(this);
        this.textBox.addCommand(this.okCommand);
        this.textBox.addCommand(this.cancelCommand);
        Display.getDisplay(MiniTubeMidlet.getInstance()).setCurrent(this.textBox);
    }

    public void commandAction(Command c, Displayable d) {
        // OK passes command 5 to the app; OK and cancel alike then switch the display back to the
        // app canvas.
        if (c == this.okCommand) {
            // Get the entered text.
            this.textBox.getString();

            // Process the command.
            this.owner.handleCommand(5);
        }

        // Return to the main canvas.
        Canvas main = (Canvas) owner.canvas;
        Display.getDisplay(MiniTubeMidlet.getInstance()).setCurrent(main);
    }
}
