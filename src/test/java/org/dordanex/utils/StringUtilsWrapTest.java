package org.dordanex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.Test;

public class StringUtilsWrapTest {

    @Test
    public void linesFitTheWidthAndTheLastTakesTheRest() {
        final JLabel label = new JLabel();
        final FontMetrics fm = label.getFontMetrics(label.getFont());
        final String text = "one two three four five six seven eight nine ten";
        final int width = fm.stringWidth("one two three");

        final List<String> lines = new ArrayList<>();
        StringUtils.wrapLineInto(text, lines, fm, width, 10);
        assertEquals(text, String.join(" ", lines));
        for (final String line : lines)
            assertTrue(line, fm.stringWidth(line) <= width);
        assertEquals("one two three", lines.get(0));

        final List<String> two = new ArrayList<>();
        StringUtils.wrapLineInto(text + "\neleven", two, fm, width, 2);
        assertEquals(2, two.size());
        assertEquals("four five six seven eight nine ten eleven", two.get(1));
    }
}
