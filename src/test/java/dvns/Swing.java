/*
 * Test helpers that poll for AWT windows by title, search a container's component tree
 * depth-first, and press buttons by posting clicks to the event thread. waitForDialog and answer
 * combine these, so a test can wait for a modal dialog and dismiss it without blocking.
 */
package dvns;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows from a test thread, as a user would: waits for a window to show, clicks
 * its buttons.
 */
public class Swing
{
    public static void waitFor(String what, BooleanSupplier condition)
    {
        // Gives the condition up to 60 seconds, checked every 50 ms; fail throws an
        // AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                // Rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    public static Dialog findDialog(String title)
    {
        for (Window w : Window.getWindows())
        {
            // Only showing dialogs count, so a hidden or disposed dialog with the same title is
            // skipped; the title must match exactly.
            if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog)w).getTitle()))
                return (Dialog)w;
        }
        return null;
    }

    public static Dialog waitForDialog(String title)
    {
        waitFor("dialog '" + title + "'", () -> findDialog(title) != null);
        return findDialog(title);
    }

    /**
     * Pre-order and depth-first: the first match in component order wins, and a match is returned
     * before its own children are searched.
     */
    public static <T extends Component> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container)
            {
                T found = find((Container)child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Same walk as find, matching exact button text, so "OK" does not match "Ok".
     */
    public static AbstractButton button(Container c, String text)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText()))
                return (AbstractButton)child;
            if (child instanceof Container)
            {
                AbstractButton found = button((Container)child, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Clicks later on the event thread, so a modal dialog that the click opens doesn't block the
     * test.
     */
    public static void click(Container c, String text)
    {
        AbstractButton b = button(c, text);
        if (b == null)
            fail("no button '" + text + "'");
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    public static void answer(String dialogTitle, String buttonText)
    {
        click(waitForDialog(dialogTitle), buttonText);
    }
}
