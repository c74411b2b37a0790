/*
 * Checks the text that Diagnostics builds. getAll must hold its basic and detailed section
 * headings in a fixed order, along with real values from the running JVM. getCharsetInfo must list
 * every available charset, wrapped to at most 78 columns. getCharsetDetails must number each
 * charset and put a separator between neighbouring entries.
 */
package dvns.util.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DiagnosticsTest
{
    @Test
    public void reportHasEverySectionInOrder()
    {
        String all = new Diagnostics().getAll();
        int at = -1;
        for (String section : new String[] {"Diagnostics: Basic Information", "\nTimezone\n", "\nLocale\n",
                                            "\nSystem.Properties\n", "\nBasic CharsetInfo\n",
                                            "Diagnostics: Detailed Information", "\nCharset Details\n"})
        {
            // The search starts at at + 1, so each heading must come after the start of the one
            // before it. A missing heading gives -1, which is never greater than at, so the
            // assertion fails. Starting at -1 makes the first search begin at index 0.
            int next = all.indexOf(section, at + 1);
            assertTrue(section + " after the one before it", next > at);
            at = next;
        }
        assertTrue(all.contains("\njava.version:=" + System.getProperty("java.version") + "\n"));
        assertTrue(all.contains("\nDefault:=" + Charset.defaultCharset().displayName() + "\n"));
    }

    @Test
    public void availableCharsetsWrapWithinSeventyEightColumns()
    {
        String info = new Diagnostics().getCharsetInfo();
        // The charset list begins after the first "---\n"; the + 4 skips that marker. trim removes
        // the surrounding whitespace so the first and last names compare exactly.
        String list = info.substring(info.indexOf("---\n") + 4).trim();
        List<String> names = new ArrayList<String>();
        for (String line : list.split("\n"))
        {
            assertTrue(line, line.length() <= 78);
            // The names are gathered across all lines in order. The equality below therefore fails
            // if wrapping loses, repeats or reorders any name against availableCharsets.
            names.addAll(Arrays.asList(line.split(",\\s*")));
        }
        assertEquals(new ArrayList<String>(Charset.availableCharsets().keySet()), names);
    }

    @Test
    public void charsetDetailsNumberEachCharsetWithSeparatorsBetween()
    {
        String details = new Diagnostics().getCharsetDetails();
        int count = Charset.availableCharsets().size();
        assertTrue(details.contains("Charset Item 1 from Charset.availableCharsets()\nCanonicalName:="
                                    + Charset.availableCharsets().firstKey() + "\n"));
        assertTrue(details.contains("Charset Item " + count + " from"));
        // With n entries there are n - 1 separators. split with limit -1 keeps trailing empty
        // pieces, so pieces minus one counts every separator; for example "a   ------\nb" gives 2
        // pieces and 1 separator.
        assertEquals(count - 1, details.split("   ------\n", -1).length - 1);
    }
}
