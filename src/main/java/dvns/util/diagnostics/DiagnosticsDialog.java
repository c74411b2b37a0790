/*
 * Shows a Swing dialog with basic environment diagnostics, runs further diagnostics on request and
 * uploads everything collected. The dialog is the ReportDiagnostics target of each
 * DiagnosticsAction: their text is appended to one text area, and their data files go to a
 * PostDiagnostics uploader. Two handlers on the 'dvns' logger capture log records, one as plain
 * text drained into the area by printLog, and one as XML that becomes the LogFile.xml upload when
 * closed. show builds the dialog and its uploader, and Submit Information sends the area's content
 * with the files.
 */
package dvns.util.diagnostics;

import dvns.gui.MsgDlg;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class DiagnosticsDialog extends JDialog implements ReportDiagnostics
{

    /**
     * Holds the whole report; every output path appends to its text, and its final content is what
     * gets uploaded.
     */
    private JTextArea          _text = new JTextArea(10, 80);
    /**
     * Maps each action to its button; only the keys are read, to disable every action when an
     * upload starts.
     */
    private Map<DiagnosticsAction,JButton> _actionButtons;
    private JButton            _post;
    private Diagnostics        _diagnostics = new Diagnostics();
    private PostDiagnostics    _postDiagnostics;
    private List<DiagnosticsAction> _extraActions;
    private StringLogHandler   _shandler;
    private PostFileLogHandler _fhandler;
    // The log manager holds loggers weakly; without this reference a garbage collection drops
    // "dvns" with its handlers, and later records of its child loggers are lost.
    private Logger             _dvnsLogger = Logger.getLogger("dvns");

    /**
     * Picks the owner from parent: null or a Frame, and a Dialog, are used directly, and a
     * JComponent is replaced by its top-level ancestor through a recursive call, so a JPanel
     * inside a JFrame becomes that JFrame. Any other component ends in a RuntimeException.
     * introducedDiagnostics must not be null, since obtainActions adds all of it.
     */
    public static void show(Component parent, String title, String message,
						       List<DiagnosticsAction> introducedDiagnostics)
    {
        DiagnosticsDialog dd = null;
	if (parent == null || parent instanceof Frame)
	{
	    dd = new DiagnosticsDialog((Frame)parent, introducedDiagnostics);
	}
	else if (parent instanceof Dialog)
	{
	    dd = new DiagnosticsDialog((Dialog)parent, introducedDiagnostics);
	}
	else if (parent instanceof JComponent)
	{
	    DiagnosticsDialog.show(((JComponent)parent).getTopLevelAncestor(),
				   title, message, introducedDiagnostics);
	    return;
	}
	else
	{
	    throw new RuntimeException("Invalid parent component");
	}
	// Must follow construction: _postDiagnostics stays null until this call, and
	// reportDiagnosticsDataFile needs it.
	dd.setPostInfo(title, message);

	dd.pack();
	dd.setLocationRelativeTo(parent);

	dd.setVisible(true);
    }

    /**
     * Called by DiagnosticsAction to hide this dialog while its progress dialog is up.
     */
    public void hidePanel()
    {
	setVisible(false);
    }

    public void unhidePanel()
    {
	setVisible(true);
    }

    /** USE SHOW STATIC METHOD */
    private DiagnosticsDialog(Frame parent, 
				List<DiagnosticsAction> introducedDiagnostics)
    {
	super(parent, "Diagnostic Information");
	this._extraActions = introducedDiagnostics;
        init();
    }

    /** USE SHOW STATIC METHOD */
    private DiagnosticsDialog(Dialog parent, 
				List<DiagnosticsAction> introducedDiagnostics)
    {
	super(parent, "Diagnostic Information");
	this._extraActions = introducedDiagnostics;
        init();
    }

    /**
     * The built-in actions come first in a fixed order, then the caller's extras. The charset
     * action declares 0 steps, so its progress bar runs from 0 to 1.
     */
    protected List<DiagnosticsAction> obtainActions()
    {
        List<DiagnosticsAction> actions = new ArrayList<DiagnosticsAction>();


        actions.add(new DiagnosticsAction("Charset Details")
        {
            public String diagnosticsAction()
            {
                return _diagnostics.getCharsetDetails();
            }

            public int getNumSteps()
            {
                return 0;
            }
        });

        actions.add(new TestPrint());

	actions.add(new TestMorenaScan());

        actions.addAll(_extraActions);

        return actions;
    }


    /**
     * main passes the upload address and the notification e-mail as title and comment, so they
     * reach PostDiagnostics through here.
     */
    private void setPostInfo(String title, String comment)
    {
        _postDiagnostics = new PostDiagnostics(title, comment);
    }

    /**
     * Closing ends the whole JVM with status 0, not only this dialog; the fields are cleared and
     * the dialog disposed first.
     */
    private class Close extends AbstractAction
    {
        public Close(String lbl)
        {
            super(lbl);
        }

        public void actionPerformed(ActionEvent ae)
        {
            _text = null;
            _diagnostics = null;
            _postDiagnostics = null;
            DiagnosticsDialog.this.dispose();
            System.exit(0);
        }
    }

    /**
     * Both handlers exist before the actions are built, and the text area starts with the getBasic
     * output, so later appends follow it.
     */
    private void init()
    {

        setLayout(new GridBagLayout());

        _shandler = new StringLogHandler();

        _fhandler = new PostFileLogHandler(this);

        _actionButtons = new HashMap<DiagnosticsAction, JButton>();

        _text.setText(_diagnostics.getBasic());
        _text.setEditable(false);

        // Child loggers such as 'dvns.x' pass their records up to these handlers as long as they
        // keep the default of using parent handlers.
        _dvnsLogger.addHandler(_shandler);

        _dvnsLogger.addHandler(_fhandler);


        this.add(new JScrollPane(_text),
                 new GBC(0,0, 1,1, 1.0, 1.0, GridBagConstraints.WEST,
                         GridBagConstraints.BOTH));

        JPanel diagPan = new JPanel();
        for (DiagnosticsAction diag : obtainActions())
        {
            JButton b = new JButton(diag);
            _actionButtons.put(diag, b);
            diagPan.add(b);
            // Makes this dialog each action's report target, so its output and files land here.
            diag.setReportDiagnostics(this);
        }

        _post = new JButton(new AbstractAction("Submit Information")
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    MsgDlg.showInfo(DiagnosticsDialog.this,
                                    "It may take awhile to upload all of the diagnostic\n" +
                                    "information collected, depending on your internet " +
                                    "connection speed for uploads.\n" +
                                    "Press OK to continue with upload.",
                                    "Ready to upload data");
                    // Disabling an action also disables its button, which follows the action's
                    // enabled state; nothing here enables them again after the upload.
                    for (DiagnosticsAction da :
                              DiagnosticsDialog.this._actionButtons.keySet())
                    {
                        da.setEnabled(false);
                    }
                    DiagnosticsDialog.this._post.setEnabled(false);
                    // printLog copies pending records into the text, and closing the file handler
                    // hands LogFile.xml to the upload. Both must happen before post reads the
                    // text. The closed handler takes no more records, so it leaves the logger.
                    DiagnosticsDialog.this.printLog();
                    DiagnosticsDialog.this._dvnsLogger.removeHandler(DiagnosticsDialog.this._fhandler);
                    DiagnosticsDialog.this._fhandler.close();
                    // The upload runs in a later task on the event thread, after this handler
                    // returns, and a failure there gets its own error dialog.
                    SwingUtilities.invokeLater(
                    new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                String resp =
                                        DiagnosticsDialog.this._postDiagnostics.
                                             post(DiagnosticsDialog.this._text.getText());

                                // The server's response is appended below the uploaded content.
                                DiagnosticsDialog.this._text.
                                        setText(DiagnosticsDialog.this._text.getText() +
                                                "\nResponse on UPLOAD:\n" + resp);
                            }
                            catch (Throwable t)
                            {
                                MsgDlg.showError(DiagnosticsDialog.this,
                                                 t,
                                                 "Error submitting data");
                            }
                        }
                    });

                }
                catch (Throwable t)
                {
                    MsgDlg.showError(DiagnosticsDialog.this,
                                     t,
                                     "Error submitting data");
                }

            }
        });

        diagPan.add(_post);

        this.add(diagPan,
                    new GBC(0,1, 1,1, 1.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.NONE));

        this.add(new JButton(new Close("Close")),
                    new GBC(0,2, 1,1, 1.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.NONE));


    }

    /**
     * No newline is added, so callers put their own line breaks into str.
     */
    public void reportDiagnosticsStringOutput(String str)
    {
        _text.setText(_text.getText() + str);
    }

    /**
     * Data files collect in _postDiagnostics until post sends them; an IOException from it passes
     * to the caller.
     */
    public void reportDiagnosticsDataFile(String filename, byte[] data) throws IOException
    {
        _postDiagnostics.addDataFile(filename, data);
    }


    /**
     * Drains the text handler, so each log record appears once in the area even when printLog runs
     * after every diagnostic.
     */
    public void printLog()
    {
        String s = _shandler.getLoggedData();
        _text.setText((_text.getText() + s));

    }

    /**
     * Buffers every record as XML until close, when the buffer becomes one XML document handed to
     * the report as LogFile.xml.
     */
    public static class PostFileLogHandler extends StreamHandler
    {
        StringBuffer _sb;
        ReportDiagnostics _rd;

        public PostFileLogHandler( ReportDiagnostics rd)
        {
            setLevel(Level.ALL);
            setFormatter(new XMLFormatter());
            _rd = rd;
            _sb = new StringBuffer();
        }


        /**
         * Overrides StreamHandler.publish, so records are formatted without its level and filter
         * checks and nothing is written to a stream.
         */
        public void publish(LogRecord record)
        {
            _sb.append(getFormatter().format(record));
        }

        /**
         * close can run only once, because it sets _sb to null. The bytes use the platform default
         * charset of String.getBytes().
         */
        public void close()
        {
            StringBuffer postStr = new StringBuffer();
            postStr.append(getFormatter().getHead(this));
            postStr.append(_sb.toString());
            _sb = null;
            postStr.append(getFormatter().getTail(this));

            byte[] data = postStr.toString().getBytes();
            try
            {
                _rd.reportDiagnosticsDataFile("LogFile.xml", data);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Keeps formatted records in memory until getLoggedData takes them; no formatter is set, so
     * StreamHandler's default SimpleFormatter gives the text.
     */
    public static class StringLogHandler extends StreamHandler
    {

        StringBuffer   sb;

        public StringLogHandler()
        {
            super();
            this.setLevel(Level.ALL);
            this.sb = new StringBuffer();
        }

        /**
         * Swapping in a new buffer empties the handler, so the next call returns only records
         * published since this one.
         */
        public String getLoggedData()
        {
            String ret = sb.toString();
            sb = new StringBuffer();
            return ret;
        }

        /**
         * Does nothing, so closing neither flushes nor clears the buffer.
         */
        public void close()
        {
        }

        public void publish(LogRecord record)
        {
            sb.append(getFormatter().format(record));
        }
    }

    /**
     * Reads arguments of the form DiagPostURL=value and SendDiagEmail=value, where a later one of
     * the same kind replaces an earlier one; DiagPostURL=x gives url 'x'. Both are required, or
     * the usage line is printed and the JVM exits with status 1.
     */
    public static void main( String [] args)
    {
        String url = null;
        String email = null;
        for (String a : args)
        {
            if (a.startsWith("DiagPostURL="))
            {
                url = a.substring("DiagPostURL=".length());
            }

            if (a.startsWith("SendDiagEmail="))
            {
                email = a.substring("SendDiagEmail=".length());
            }
        }

        if (url == null || email == null)
        {
            System.out.println("Usage: dvns.util.diagnostics.DiagnosticsDialog DiagPostURL=postloc SendDiagEmail=notifyemail\n");
            System.exit(1);
        }

        // A null parent takes the Frame branch of show, and the empty list adds no extra actions.
        show(null,
             url,
             email,
             new ArrayList<DiagnosticsAction>());
    }
}
