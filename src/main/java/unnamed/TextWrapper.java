package unnamed;

import java.util.Vector;

/**
 * Wrapping text.
 */
public final class TextWrapper {
    private static LongList stack = new LongList(32);

    private static boolean isSpace(char ch) {
        if (ch == ' ') {
            return true;
        }
        return false;
    }

    public static void saveClip(ScreenPainter g) {
        stack.add((long) g.getClipHeight() << 32 | (long) g.getClipWidth() & 4294967295L);
        stack.add((long) g.getClipY() << 32 | (long) g.getClipX() & 4294967295L);
    }

    public static void restoreClip(ScreenPainter g) {
        int clipX = (int) (stack.peekLast() & 4294967295L);
        int clipY = (int) (stack.peekLast() >>> 32);
        stack.removeAt(stack.size - 1);
        int clipWidth = (int) (stack.peekLast() & 4294967295L);
        int clipHeight = (int) (stack.peekLast() >>> 32);
        stack.removeAt(stack.size - 1);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void drawText(ScreenPainter g, WidgetFont font, String text, int x, int y, int[] wh, FontFactory fontFactory) {
        drawLine(g, font, text, 0, text.length(), x, y, wh, fontFactory);
    }

    public static String[] wrapText(WidgetFont font, String text, int maxWidth, int maxLines, FontFactory fontFactory,
                                    boolean disableLineBreaks) {
        if (font == null || text == null || maxWidth <= 0 || text.length() == 0) {
            return new String[0];
        }
        if (maxLines <= 0) {
            maxLines = Integer.MAX_VALUE;
        }

        int textLen = text.length();
        int[] widths = new int[textLen + 1]; // Store string width, starts from index 1
        int totalWidth = 0;
        for (int i = 1; i <= textLen; i++) {
            char ch = text.charAt(i - 1);
            if (ch == '\u0001') {
                if (i < textLen) {
                    String substring = text.substring(i - 1, i + 1);
                    widths[i] = font.stringWidth(substring);
                    totalWidth += widths[i];
                    i++;
                    widths[i] = 0;
                } else {
                    widths[i] = 0;
                }
            } else {
                widths[i] = font.charWidth(ch);
                totalWidth += widths[i];
            }
        }
        widths[0] = totalWidth;

        if (disableLineBreaks == false && widths[0] <= maxWidth) { // Whole text fits on one line
            String[] lines = new String[1];
            lines[0] = text;
            return lines;
        }

        Vector lines = new Vector();

        int index = 1;
        while (index < text.length() && (!FontFactory.canBreakBetween(text.charAt(index - 1), text.charAt(index)))) {
            index++;
        }
        if (index >= text.length()) {
            index = -1; // No break opportunity in the text
        }

        if (disableLineBreaks || index >= 0 && lines.size() <= maxLines) {
            int lineStart = 0;
            // Compose lines
            int startCharIndex = 1;
            while (startCharIndex < widths.length) { // Skip index 0
                int endIndex;
                int lineWidth = 0;
                boolean lineBreak = false;
                while (true) {
                    endIndex = startCharIndex;
                    if (endIndex >= widths.length
                            || lineWidth + widths[endIndex] > maxWidth && endIndex - 1 != lineStart) {
                        break;
                    }
                    if (disableLineBreaks && text.charAt(endIndex - 1) == '\n') {
                        lineBreak = true;
                        endIndex++;
                        break;
                    }
                    startCharIndex = endIndex + 1;
                    lineWidth += widths[endIndex];
                }
                int nextStart = endIndex - 1;
                int lineEnd;
                if (lineBreak && nextStart > lineStart)
                    lineEnd = nextStart - 1;
                else
                    lineEnd = nextStart;
                String line = text.substring(lineStart, lineEnd);
                while (nextStart < textLen && isSpace(text.charAt(nextStart))) {
                    nextStart++;
                }
                if (lineBreak == false && nextStart == endIndex - 1 && endIndex < widths.length) {
                    char breakChar = text.charAt(nextStart);
                    int breakAt = -1;
                    if (FontFactory.canBreakBetween(line.charAt(line.length() - 1), breakChar)) {
                        breakAt = line.length();
                    } else {
                        // Search backwards for a break opportunity inside the line
                        for (int i = line.length() - 1; i >= 1; i--) {
                            if (FontFactory.canBreakBetween(line.charAt(i - 1), line.charAt(i))) {
                                breakAt = i;
                                break;
                            }
                        }
                    }
                    if (breakAt >= 0) {
                        // Re-compose line text
                        nextStart = lineStart + breakAt;
                        line = text.substring(lineStart, nextStart);
                    }
                }
                // Trim spaces at end of the line
                while (line.length() > 0 && isSpace(line.charAt(line.length() - 1))) {
                    line = line.substring(0, line.length() - 1);
                }
                lineStart = nextStart;
                startCharIndex = nextStart + 1;
                lines.addElement(line);
            }
        }

        // Fall back to breaking anywhere if the text has no break opportunity
        // or needs too many lines.
        if (disableLineBreaks == false && (index < 0 || lines.size() > maxLines)) {
            int endIndex = 1;
            int lineStart = 0;
            lines.removeAllElements();
            while (endIndex < widths.length) {
                int lineWidth = 0;
                while (endIndex < widths.length
                        && ((lineWidth + widths[endIndex] <= maxWidth) || (endIndex - 1 == lineStart))) {
                    lineWidth += widths[endIndex++];
                }
                int nextStart = endIndex - 1;
                String line = text.substring(lineStart, nextStart);
                while (nextStart < textLen && isSpace(text.charAt(nextStart))) {
                    nextStart++;
                }
                lineStart = nextStart;
                endIndex = nextStart + 1;
                lines.addElement(line);
            }
        }

        String szArray[] = new String[lines.size()];
        lines.copyInto(szArray);
        return szArray;
    }

    public static void drawLine(ScreenPainter g, WidgetFont font, String s, int beginIndex, int len, int x, int y,
                                int[] wh, FontFactory fontFactory) {
        int totalWidth = 0;
        int maxHeight = font.getHeight();
        int end = beginIndex + len;

        if (g != null) {
            g.setTarget(font);
        }

        int leftIdx = beginIndex;
        int specialIndex = s.indexOf('\u0001', beginIndex);
        while (specialIndex >= 0 && specialIndex < end) {
            String str = s.substring(leftIdx, specialIndex);
            if (g != null) {
                g.drawText(str, x + totalWidth, y);
            }
            totalWidth += font.stringWidth(str);
            leftIdx = specialIndex + 1;

            if (leftIdx < end) {

                char ch = s.charAt(leftIdx);
                if (fontFactory.isSymbol(ch)) {
                    int h = fontFactory.getSymbolHeight(ch);
                    maxHeight = Math.max(maxHeight, h);
                    if (g != null) {
                        fontFactory.drawChar(ch, g, x + totalWidth, y + (maxHeight - fontFactory.getSymbolHeight(ch)) / 2);
                    }
                    totalWidth += fontFactory.charWidth(ch);
                }
            }
            leftIdx += 1;
            specialIndex = s.indexOf('\u0001', leftIdx);
        }

        if (leftIdx < end) {
            String str = s;
            if ((leftIdx != 0 || end != s.length())) {
                str = s.substring(leftIdx, end);
            }
            if (g != null) {
                g.drawText(str, x + totalWidth, y);
            }
            if (wh != null) {
                totalWidth += font.stringWidth(str);
            }
        }

        if (wh != null) {
            wh[0] = totalWidth;
            wh[1] = maxHeight;
        }
    }
}
