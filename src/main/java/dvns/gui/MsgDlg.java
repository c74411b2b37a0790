/*
 * Thin wrappers over JOptionPane's modal message box; each call blocks until the user closes it,
 * and the Throwable overloads end up showing its string form as an error.
 */
package dvns.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Modal message dialogs.
 */
public class MsgDlg
{
    public static void showInfo(Component parent, String message, String title)
    {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showError(Component parent, String message, String title)
    {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows the type and message of t, e.g. "java.io.IOException: refused".
     */
    public static void showError(Component parent, Throwable t, String title)
    {
        // Uses toString, so the class name always shows; a Throwable with no message shows only
        // its class name.
        showError(parent, t.toString(), title);
    }

    public static void showException(Component parent, Throwable t, String title)
    {
        showError(parent, t, title);
    }
}
