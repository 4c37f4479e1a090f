/*
 * Full-screen container that centres a loading indicator above a title line and a multi-line info
 * message. A status label takes the same position as the message. setStatus switches to the status
 * view by hiding the title and message, and refreshInfo switches back and rebuilds the message
 * text. layout places everything vertically from the indicator's size and the two fonts' heights.
 */
package unnamed;

public final class MainScreen extends ContainerWidget {
  private LoadingIndicator spinner;
  private WidgetFont smallFont;
  private WrappedText titleLabel;
  private WrappedText statusLabel;
  private WrappedText messageLabel;
  private WidgetFont largeFont;

  public MainScreen(int x, int y, int w, int h) {
    super(x, y, w, h);
    this.smallFont = FontFactory.getTitleFont();
    this.largeFont = FontFactory.getMessageFont();

    this.spinner = new LoadingIndicator(0, 0);
    this.addChild(this.spinner);

    this.titleLabel = new WrappedText(0, 0, this.width, 1, this.smallFont, Strings.titleText);
    this.titleLabel.align = 1;
    this.addChild(this.titleLabel);

    this.statusLabel = new WrappedText(0, 0, this.width, 5, FontFactory.getStatusFont(), "");
    this.statusLabel.align = 1;
    // The status label starts hidden; setStatus and refreshInfo always show only one of it and the
    // message label, since both occupy one spot.
    this.statusLabel.setVisible(false);
    this.addChild(this.statusLabel);

    this.messageLabel = new WrappedText(0, 0, this.width, 5, this.largeFont, new StringBuffer()
            .append(Strings.infoLine1)
            .append("\n")
            .append(Strings.infoLine2)
            .append("\n")
            .append(Config.getInfoFooter())
            .toString());
    this.messageLabel.align = 1;
    this.addChild(this.messageLabel);

    // Layout runs once here and again on each resize; onResize ignores its arguments, so positions
    // come only from the widget's own width and height.
    this.layout();
  }

  public final void onResize(int x, int y, int w, int h) {
    this.layout();
  }

  public final void paint(ScreenPainter painter, int x, int y) {
    painter.setColor(0);
    // The black background is painted before the children so they draw on top of it.
    painter.fillRect(x, y, this.width, this.height);
    super.paint(painter, x, y);
  }

  public final synchronized void setStatus(String text) {
    this.statusLabel.setText(text);
    this.messageLabel.setVisible(false);
    this.statusLabel.setVisible(true);
    this.titleLabel.setVisible(false);
    this.spinner.setSelected(true);
  }

  private void layout() {
    // Reserves room for the indicator, five 2-px-spaced rows of the large font and one small-font
    // row. Example: a 40 px indicator with 12 px and 10 px fonts needs 40 + 5*14 + 10 = 120 px, so
    // on a 320 px screen the indicator sits at y = 100.
    int contentHeight = this.spinner.height + 5 * (this.largeFont.getHeight() + 2) + this.smallFont.getHeight();
    this.spinner.setOffsetX((this.width - this.spinner.width) / 2);
    this.spinner.setOffsetY((this.height - contentHeight) / 2);
    this.titleLabel.setOffsetX(10);
    // Each label sits 5 px below the one above it, so the title is placed before the message, and
    // the status label then copies the message's final position and width. Both keep a 10 px
    // margin on each side.
    this.titleLabel.setOffsetY(this.spinner.getBottom() + 5);
    this.titleLabel.setWidth(this.width - 10 * 2);
    this.messageLabel.setOffsetX(10);
    this.messageLabel.setOffsetY(this.titleLabel.getBottom() + 5);
    this.messageLabel.setWidth(this.width - 10 * 2);
    this.statusLabel.setOffsetX(this.messageLabel.offsetX);
    this.statusLabel.setOffsetY(this.messageLabel.offsetY);
    this.statusLabel.setWidth(this.messageLabel.width);
  }

  public final synchronized void refreshInfo() {
    this.spinner.reset();
    this.setVisible(true);
    this.titleLabel.setVisible(true);
    this.statusLabel.setVisible(false);
    this.messageLabel.setText(new StringBuffer()
            .append(Strings.infoLine1)
            .append("\n")
            .append(Strings.infoLine2)
            .append("\n")
            .append(Config.getInfoFooter())
            .toString());
    this.messageLabel.setVisible(true);
    // When the alternate text is enabled it replaces the message only when the current millisecond
    // count is even; both texts end with the same footer.
    if (Config.isAltInfoEnabled() && System.currentTimeMillis() % 2L == 0L) {
      this.messageLabel.setText(new StringBuffer()
              .append(Strings.altInfoLine1)
              .append("\n")
              .append(Strings.altInfoLine2)
              .append("\n")
              .append(Config.getInfoFooter())
              .toString());
    }

  }
}
