package dvns.gui;

import dvns.util.GBC;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Modal progress dialog with no owner: a heading, a progress bar and a note. It is shown on the
 * event thread, where setVisible(true) blocks, and hidden from the worker thread with
 * setVisible(false), which ends that wait. A hide that comes before the dialog has appeared keeps
 * it from appearing, so setVisible(true) returns at once.
 */
@SuppressWarnings("serial")
public class ModalProgress extends JDialog
{
    private JProgressBar     _bar;
    private JLabel           _note;
    private volatile boolean _hidden;

    public ModalProgress(String title, String heading, String note, int min, int max, int value)
    {
        super((Frame)null, title, true);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        _bar = new JProgressBar(min, max);
        _bar.setValue(value);
        _bar.setPreferredSize(new Dimension(450, 20));
        _note = new JLabel(note);
        _note.setPreferredSize(new Dimension(450, 20));

        JLabel head = new JLabel(heading);
        head.setBorder(new EmptyBorder(10, 10, 5, 10));
        _bar.setBorder(new EmptyBorder(0, 10, 0, 10));
        _note.setBorder(new EmptyBorder(5, 10, 10, 10));
        setLayout(new GridBagLayout());
        add(head, new GBC(0,0, 1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
        add(_bar, new GBC(0,1, 1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
        add(_note, new GBC(0,2, 1,1, 1.0, 0.0, GBC.WEST, GBC.HORIZONTAL));
    }

    /**
     * Shown centred on the screen.
     */
    public void setVisible(boolean visible)
    {
        setVisible(visible, null);
    }

    /**
     * Shown with its top-left corner at location, or centred when location is null. Hiding
     * disposes the dialog on the event thread; once hidden it is not shown again.
     */
    public void setVisible(boolean visible, Point location)
    {
        if (!visible)
        {
            _hidden = true;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    dispose();
                }
            });
            return;
        }
        if (_hidden)
        {
            return;
        }
        if (location == null)
        {
            setLocationRelativeTo(null);
        }
        else
        {
            setLocation(location);
        }
        super.setVisible(true);
    }

    public void setMinimum(int min)
    {
        _bar.setMinimum(min);
    }

    public void setMaximum(int max)
    {
        _bar.setMaximum(max);
    }

    public void setValue(int value)
    {
        _bar.setValue(value);
    }

    public long getValue()
    {
        return _bar.getValue();
    }

    public long getMaximum()
    {
        return _bar.getMaximum();
    }

    public void setNote(String note)
    {
        _note.setText(note);
    }

    public String getNote()
    {
        return _note.getText();
    }

    public void increment()
    {
        increment(1);
    }

    public void increment(int amount)
    {
        _bar.setValue(_bar.getValue() + amount);
    }

    /**
     * Sets the note, then moves on by one.
     */
    public void increment(String note)
    {
        setNote(note);
        increment();
    }

    public void setStringPainted(boolean painted)
    {
        _bar.setStringPainted(painted);
    }
}
