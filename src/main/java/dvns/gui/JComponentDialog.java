package dvns.gui;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class JComponentDialog
{
    /**
     * Modal OK/Cancel dialog with the message above comp. Returns comp on OK, null on Cancel or
     * when the dialog is closed.
     */
    public static JComponent show(String title, String message, JComponent comp)
    {
        int answer = JOptionPane.showConfirmDialog(null, new Object[] {message, comp}, title,
                                                   JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? comp : null;
    }
}
