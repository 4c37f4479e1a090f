/*
 * Widget listing as many recent log lines as fit its height, at font height plus 2 pixels per row,
 * on a black background. Each new line pushes the oldest one off the top, and empty slots paint as
 * "...".
 */
package unnamed;

public final class DebugLogPanel extends Widget {
  private String[] lines;
  public WidgetFont font = FontFactory.getLogFont();

  public DebugLogPanel(int x, int y, int w, int h) {
    super(x, y, w, h);
    // Example: h = 100 with a 10-pixel font gives 100 / 12 = 8 rows.
    this.lines = new String[h / (this.font.getHeight() + 2)];
  }

  public final void log(String text) {
    if (this.lines.length != 0) {
      for (int i = 0; i < this.lines.length - 1; i++) {
        this.lines[i] = this.lines[i + 1];
      }
      // Shifting drops the entry at index 0, so the newest text is always painted last.
      this.lines[this.lines.length - 1] = text;
    }
  }

  public final void paint(ScreenPainter painter, int x, int y) {
    painter.setColor(0);
    painter.fillRect(x, y, this.width, this.height);
    for (int i = 0; i < this.lines.length; i++) {
      if (this.lines[i] != null) {
        this.font.drawString(painter, this.lines[i], x + 2, y);
      } else {
        this.font.drawString(painter, "...", x + 2, y);
      }

      y += this.font.getHeight() + 2;
    }

  }
}
