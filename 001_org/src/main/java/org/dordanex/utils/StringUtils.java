package org.dordanex.utils;

import java.awt.FontMetrics;
import java.util.List;

public class StringUtils {

    /**
     * Cuts a text into lines no wider than a width. Lines are cut between words, or inside a word
     * wider than the width; line breaks of the text are kept. When the maximum count is reached,
     * the last line holds the rest of the text, whatever its width.
     * 
     * @param s the text.
     * @param out where the lines are added.
     * @param fm the metrics of the font the lines are drawn with.
     * @param width the maximum width of a line, in pixels.
     * @param maxLines the maximum number of lines added.
     */
    public static void wrapLineInto(String s, List<String> out, FontMetrics fm, int width, int maxLines) {
        final int maxIndex = out.size() + maxLines;
        final String[] paragraphs = s.split("\r\n|\r|\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p].trim();
            do {
                if (out.size() == maxIndex)
                    return;
                if (out.size() == maxIndex - 1) {
                    // last allowed line: everything left
                    final StringBuilder sb = new StringBuilder(rest);
                    for (int i = p + 1; i < paragraphs.length; i++)
                        sb.append(' ').append(paragraphs[i].trim());
                    out.add(sb.toString().trim());
                    return;
                }
                final int end = lineEnd(rest, fm, width);
                out.add(rest.substring(0, end).trim());
                rest = rest.substring(end).trim();
            } while (!rest.isEmpty());
        }
    }

    // the index of the end of the first line of s
    private static int lineEnd(String s, FontMetrics fm, int width) {
        if (fm.stringWidth(s) <= width)
            return s.length();
        int lastSpace = -1;
        // the longest prefix that fits, at least one character
        int fit = 1;
        for (int i = 1; i <= s.length(); i++) {
            if (fm.stringWidth(s.substring(0, i)) > width)
                break;
            fit = i;
            if (i < s.length() && Character.isWhitespace(s.charAt(i)))
                lastSpace = i;
        }
        return lastSpace > 0 ? lastSpace : fit;
    }
}
