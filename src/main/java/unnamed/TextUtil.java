package unnamed;

/**
 * String formatting, parsing and splitting helpers.
 */
public final class TextUtil {

    static {
        new Boolean(true);
        new Boolean(false);
    }

    /**
     * Convenience method to format messages with two parameters.
     */
    public static String format(String pattern, String param1, String param2) {
        return formatMessage(pattern, new String[]{param1, param2});
    }

    /**
     * Convenience method to format messages with one parameter.
     */
    public static String format(String pattern, String param1) {
        return formatMessage(pattern, new String[]{param1});
    }

    /**
     * Ensures a string is not null by providing an empty string as a
     * default value.
     *
     * @param maybe a null-able string
     * @return the original string or an empty string if null was passed
     */
    public static String normalize(String maybe) {
        return (maybe != null) ? maybe : "";
    }

    /**
     * Determines if a string is null or empty.
     *
     * @param s the string to test
     * @return true if the string is null or empty
     */
    public static boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }

    /**
     * Null-safe string-to-int conversion function.
     *
     * @param str the string to parse
     * @param defaultValue the default value to use on error or null
     * @return the decoded number or the default value on error (or null)
     */
    public static int parseIntOr(String str, int defaultValue) {
        try {
            if (str != null) {
                return Integer.parseInt(str);
            }
        } catch (NumberFormatException ex) {
            // Fall-through.
        }
        return defaultValue;
    }

    /**
     * Format a message with string arguments. The pattern string has
     * positional marker arguments of the form {0}, {1}, ... which are
     * substituted with the string arguments provided.
     *
     * @param pattern the pattern
     * @param arguments the arguments
     * @return the resulting pattern
     * @throws IllegalArgumentException if the format cannot be parsed (unable
     * to parse the arguments)
     */
    public static String formatMessage(String pattern, String arguments[]) {
        // Patterns starting with the I18N marker are returned unchanged, without substitution.
        if (!pattern.startsWith("${I18N")) {
            int patternIndex = 0;
            StringBuffer resultOut = new StringBuffer(pattern.length());
            int start = pattern.indexOf('{');
            // A brace in the last position is not treated as a marker and is copied as-is.
            while ((start != -1) && (start < (pattern.length() - 1))) {
                int end;
                char nextChar;
                resultOut.append(pattern.substring(patternIndex, start));
                nextChar = pattern.charAt(start + 1);
                // A doubled brace is an escape that outputs one literal brace.
                if (nextChar == '{') {
                    patternIndex = start + 2;
                    resultOut.append('{');
                } else {
                    end = pattern.indexOf('}', (start + 1));
                    // The index must be one or two characters long, so only indices 0 to 99 parse;
                    // a missing closing brace or an empty index throws.
                    if ((end != -1) && (end - (start + 1) <= 2) && (end != 0)) {
                        String argumentText = pattern.substring(start + 1, end);
                        patternIndex = start + 1 + argumentText.length() + 1;
                        int argument;
                        try {
                            argument = Integer.parseInt(argumentText);
                        } catch (NumberFormatException ignored) {
                            throw new IllegalArgumentException(
                                    "TextUtil.formatMessage \"" +
                                    argumentText + '"');
                        }
                        // An index with no matching argument throws rather than leaving the marker
                        // in place.
                        if (argument < 0 || argument >= arguments.length) {
                            throw new IllegalArgumentException(
                                    "TextUtil.formatMessage \"" + pattern + "\" param(" +
                                    argument + ')');
                        }
                        resultOut.append(arguments[argument]);
                    } else {
                        throw new IllegalArgumentException(
                                "TextUtil.formatMessage \"" + pattern + "\":" + (start + 1));
                    }
                }
                start = pattern.indexOf('{', patternIndex);
            }
            resultOut.append(pattern.substring(patternIndex));
            return resultOut.toString();
        }
        return pattern;
    }

    /**
     * Creates a string array from a string delimited by a single
     * character.
     *
     * @param target target string
     * @param delimiter single-character delimiter
     * @return an array of delimited strings
     */
    public static String[] split(String target, char delimiter) {
        Diagnostics.checkNotNull("split target should not be null", target);
        int goalIndex;
        int itemCount = 0;
        int length = target.length();
        // Counts delimiters first so the array is sized exactly; n delimiters give n+1 parts.
        int tokenIndex = target.indexOf(delimiter, 0);
        while (tokenIndex != -1 && tokenIndex < length) {
            itemCount++;
            tokenIndex = target.indexOf(delimiter, tokenIndex >= 0 ? tokenIndex + 1 : tokenIndex);
        }
        String[] result = new String[itemCount + 1];
        int i;
        int currentIndex = 0;
        for (i = 0; i < itemCount; i++) {
            goalIndex = target.indexOf(delimiter, currentIndex);
            result[i] = target.substring(currentIndex, goalIndex);
            currentIndex = goalIndex + 1;
        }
        // The text after the last delimiter is always added, so an empty target gives one empty
        // string and a trailing delimiter gives a trailing empty string.
        result[itemCount] = target.substring(currentIndex);
        return result;
    }
}
