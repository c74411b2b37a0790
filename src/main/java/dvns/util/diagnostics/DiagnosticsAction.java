/*
 * Base for a diagnostic that a Swing button can start. actionPerformed runs the subclass's
 * diagnosticsAction on a separate thread while a ModalProgress dialog is up, then sends the
 * collected text and pending log records to a ReportDiagnostics target. Subclasses supply the work
 * and its step count, and during the work they call increment or setNote to move the progress
 * display, each call also writing a timestamped line to the report. With no report target set, the
 * diagnostic still runs but its output and files are dropped.
 */
package dvns.util.diagnostics;

import dvns.gui.ModalProgress;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;

public abstract class DiagnosticsAction extends AbstractAction
{
	/**
	 * Timestamp pattern for progress lines, month first and down to milliseconds, shared by every
	 * instance.
	 */
	private static final SimpleDateFormat INCREMENTSDF = 
		new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
    private ReportDiagnostics _report;
    /**
     * Created anew by each actionPerformed, so increment and setNote can be used only once a run
     * has begun; before the first run it is null.
     */
    private ModalProgress _mp;
    private String _name;

    public final void setReportDiagnostics(ReportDiagnostics rd)
    {
        _report = rd;
    }

    /**
     * name is both the button label and the name used in every heading, progress line and error
     * message of this diagnostic.
     */
    public DiagnosticsAction(String name)
    {
        super(name);
        _name = name;

    }

    /** Whether the progress dialog is shown centered rather than at the top-left corner */
    protected boolean centered()
    {
        return true;
    }

    public void actionPerformed(ActionEvent ae)
    {
        // Collects the heading and then the worker's result or error text; StringBuffer methods
        // are synchronized, and both the worker thread and this thread touch it.
        final StringBuffer sb = new StringBuffer();
        // Disabled for the whole run so its button cannot start a second run on top of this one;
        // it is re-enabled at the end.
        setEnabled(false);
        sb.append("\n+=+=+=+=+=+=+=+=+=+=+=+=\n");
        sb.append("Running Diagnostic '" + this._name + "'\n");
        sb.append("+=+=+=+=+=+=+=+=+=+=+=+=\n");

        // The maximum is one more than getNumSteps, so a diagnostic declaring 0 steps gets a bar
        // from 0 to 1.
        _mp = new ModalProgress(
                    // title
                    "Running Diagnostics",
                    // heading
                    "Please wait while the '" + this._name + "' diagnostic runs",
                    // message
                    "Starting...",
                    // min
                    0,
                    // max
                    getNumSteps() + 1,
                    // cur
                    0);


        _mp.pack();

        Runnable runDiag = new Runnable()
        {
            public void run()
            {
                try
                {
                    String ret = diagnosticsAction();
                    sb.append(ret);
                }
                catch (Throwable t)
                {
                    // Any throwable, errors included, is written as text into sb instead of
                    // escaping the thread.
                    printThrowable(sb, t);
                }
                finally
                {
                    // Hides the progress dialog on both paths, whether diagnosticsAction returned
                    // or threw.
                    _mp.setVisible(false);
                }
            }
        };

        Thread th = new Thread(runDiag);
        // Priority 1 is the lowest Java allows, so the worker is lowered by one only above it; at
        // the normal priority 5 it runs at 4.
        if (th.getPriority() > 1)
        {
            th.setPriority(th.getPriority() - 1);
        }
        th.start();

        // The report panel is hidden while the progress dialog shows and unhidden after the output
        // has been added.
        if (_report != null)
        {
            _report.hidePanel();
        }
        if (centered())
        {
            _mp.setVisible(true);
        }
        else
        {
            _mp.setVisible(true, new Point(0,0));
        }
        // Reached once setVisible returns; sb is copied to the report, then the log records
        // gathered by printLog are framed under this diagnostic's name.
        if (_report != null)
        {
            _report.reportDiagnosticsStringOutput(sb.toString());
            _report.reportDiagnosticsStringOutput("================================");
            _report.reportDiagnosticsStringOutput("LOGGER DATA COLLECTED FOR " + _name);
            _report.reportDiagnosticsStringOutput("==============================\n");
            _report.printLog();
            _report.reportDiagnosticsStringOutput("================================");
            _report.reportDiagnosticsStringOutput("END OF LOGGER DATA COLLECTED FOR " + _name);
            _report.reportDiagnosticsStringOutput("==============================\n");
            _report.unhidePanel();
        }
        setEnabled(true);
    }

    /**
     * Convenience form that returns the error text for subclasses that report it themselves.
     */
    protected final String printThrowable(Throwable t)
    {
        StringBuffer msgbuf = new StringBuffer();
        printThrowable(msgbuf, t);
        return msgbuf.toString();
    }
    
    protected final void printThrowable(StringBuffer msgbuf, Throwable t)
    {
        msgbuf.append("ERROR OCCURED WHILE PERFORMING DIAGNOSTIC " +
                      this._name + "\n");
        msgbuf.append("ERROR TYPE:").
               append(t.getClass().toString()).append("\n");
        msgbuf.append("MSG:").
               append(t.getMessage()).append("\n");

        for (StackTraceElement ste : t.getStackTrace())
        {
            msgbuf.append(" at ").
                   append(ste.toString()).append("\n");
        }
        Throwable prev=null;
        // Walks the cause chain, and the prev test stops the loop when a throwable names itself as
        // its cause.
        for (Throwable ct = t.getCause();
             ct != null && ct != prev;
             prev = ct, ct = prev.getCause())
        {
            msgbuf.append("    CAUSED BY: ").append(ct.getMessage()).
                   append("\n");

            for (StackTraceElement ste : ct.getStackTrace())
            {
                msgbuf.append("       at ").
                       append(ste.toString()).append("\n");
            }

        }
        // Besides the text, the full trace also goes to standard error.
        t.printStackTrace();
    }

    public abstract String diagnosticsAction();
    public abstract int getNumSteps();

    /**
     * The note is not changed here, so the message pairs the value before and after
     * _mp.increment() with the same old note on both sides, ending with the maximum.
     */
    protected final void increment()
    {
        long was = _mp.getValue();
        String wasnote = _mp.getNote();
        _mp.increment();
        String ts = INCREMENTSDF.format(new Date());
        String msg = ts + " progress on " + _name + " from " + was + "," + "'" + wasnote +"' to " +
                     _mp.getValue() + ",'" + wasnote + "' of " +
                     _mp.getMaximum() + "\n";
        if (_report != null)
        {
            _report.reportDiagnosticsStringOutput(msg);
        }
    }

    /**
     * Like increment(), but the given note replaces the old one, and the message shows both notes.
     */
    protected final void increment(final String note)
    {
        long was = _mp.getValue();
        String wasnote = _mp.getNote();
        _mp.increment(note);
        String ts = INCREMENTSDF.format(new Date());
        String msg = ts + " progress on " + _name + " from " + was + "," + "'" + wasnote +"' to " +
                     _mp.getValue() + ",'" + note + "' of " +
                     _mp.getMaximum() + "\n";
        if (_report != null)
        {
            _report.reportDiagnosticsStringOutput(msg);
        }
    }

    /**
     * Changes only the note; the value is read on both sides of the call, so the message shows it
     * unchanged.
     */
    protected final void setNote(final String note)
    {
        long was = _mp.getValue();
        String wasnote = _mp.getNote();
        _mp.setNote(note);
        String ts = INCREMENTSDF.format(new Date());
        String msg = ts + " progress on " + _name + " from " + was + "," + "'" + wasnote +"' to " +
                     _mp.getValue() + ",'" + note + "' of " +
                     _mp.getMaximum() + "\n";
        if (_report != null)
        {
            _report.reportDiagnosticsStringOutput(msg);
        }
    }

    public final String getDiagnosticName()
    {
        return _name;
    }

    /**
     * Without a report target the file is dropped. Any throwable from the target is turned into
     * report text, so a failed file does not end the diagnostic.
     */
    public final void addDiagnosticFile(String filename, byte[] data)
    {

        if (_report != null)
        {
            try
            {
                _report.reportDiagnosticsDataFile(filename, data);
            }
            catch (Throwable t)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("ERROR OCCURED WHILE ADDING DIAGNOSTIC DATA FILE FOR ").
                   append(_name).
                   append(" of '").
                   append(filename).
                   append("'\n");
                sb.append(t.getMessage()).append("\n");

                for (StackTraceElement ste : t.getStackTrace())
                {
                    sb.append(" at ").
                       append(ste.toString());
                }
                Throwable prev=null;
                for (Throwable ct = t.getCause();
                     ct != null && ct != prev;
                     prev = ct, ct = prev.getCause())
                {
                    sb.append("    CAUSED BY: " + ct.getMessage());
                    for (StackTraceElement ste : ct.getStackTrace())
                    {
                        sb.append("       at ").
                           append(ste.toString());
                    }
                }
                _report.reportDiagnosticsStringOutput(sb.toString());
            }
        }

    }
}
