package dvns.gui;

import java.awt.Window;

public class UIUtils
{
    /**
     * Centres the window on the screen.
     */
    public static void center(Window window)
    {
        window.setLocationRelativeTo(null);
    }
}
