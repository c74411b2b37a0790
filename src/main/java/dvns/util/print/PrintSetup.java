/*
 * Shows a modal printer setup dialog and returns the chosen PrintService, writing the choice of
 * copies, sides and optional file destination into the caller's attribute set. show picks a
 * constructor by parent type, and init builds the controls and the Print and Cancel actions. Those
 * actions set _service and dispose the dialog, and show then reads the result through
 * getPrintService once setVisible stops blocking. When PrinterJob reports no services, the dialog
 * falls back to any lookup service and prints to the default one.
 */
package dvns.util.print;

import dvns.gui.UIUtils;
import dvns.util.GBC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.Sides;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileFilter;

public class PrintSetup extends JDialog  {
    private JSpinner            _copies;
    private JCheckBox           _toFile;
    private JCheckBox           _duplex;
    private JComboBox        _services;
    /**
     * The result returned by show; it is set only by the button actions.
     */
    private PrintService      _service;

    /**
     * Returns null when cancelled or closed without Print. The dialog is modal, so setVisible
     * blocks until it is disposed.
     */
    public static PrintService show(Component parent, PrintRequestAttributeSet attrs) throws Exception{
        // Dialogs and Frames are used directly, a null parent goes through the Frame constructor,
        // and a JComponent recurses with its top-level ancestor. That ancestor is null for a
        // component not yet in a window, giving a centered dialog. Any other component type
        // throws.
        PrintSetup diag = null;
        if(parent instanceof Dialog){
            diag = new PrintSetup((Dialog)parent, attrs);
        }else if(parent instanceof Frame || parent == null){
            diag = new PrintSetup((Frame)parent, attrs);
        }else if(parent instanceof JComponent){
            return PrintSetup.show(((JComponent)parent).getTopLevelAncestor(),attrs);
        }else throw new RuntimeException("Invalid parent component");
        diag.pack();
        if(parent == null){
            UIUtils.center(diag);
        }else diag.setLocationRelativeTo(parent);
        diag.setVisible(true);
        return diag.getPrintService();
    }

    public PrintSetup(Frame parent, PrintRequestAttributeSet attrs) throws Exception {
        super(parent, "Print Setup", true);
        init(attrs);
    }

    public PrintSetup(Dialog parent, PrintRequestAttributeSet attrs) throws Exception{
        super(parent, "Print Setup", true);
        init(attrs);
    }

    public void init(PrintRequestAttributeSet attrs) throws Exception{
        PrinterJob jobs = PrinterJob.getPrinterJob();
        // PrinterJob lists only services it can print to. If it lists none, all lookup services
        // are tried instead and the mode becomes "DEFAULT". If there are none at all, the
        // exception propagates out of the constructor and show.
        PrintService[] services = PrinterJob.lookupPrintServices();
        String printerMode = "YES";
        if(services == null || services.length == 0){
            services = PrintServiceLookup.lookupPrintServices(null, null);
            if(services != null && services.length > 0){
                printerMode = "DEFAULT";
            }else throw new Exception("No printers are available!");
        }
        // A final copy lets the anonymous actions below read the mode.
        final String hasPS = printerMode;
        _service = null;
        _toFile = new JCheckBox();
        _duplex = new JCheckBox();
        // The copies spinner starts at 1 and allows 1 through 10 in steps of 1.
        _copies = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
        _services = new JComboBox(services);
        _duplex.setSelected(true);
        _toFile.setSelected(false);
        JPanel opts = new JPanel();
        opts.setLayout(new GridBagLayout());
        opts.add(new JLabel("Duplex"), new GBC(0, 0, 1, 1, 1.0, 0, GBC.WEST, GBC.BOTH));
        opts.add(_duplex, new  GBC(1, 0, 1, 1, 1.0, 0,  GBC.WEST, GBC.BOTH));
        opts.add(new JLabel("To File"), new  GBC(2, 0, 1, 1, 1.0, 0,  GBC.WEST, GBC.BOTH));
        opts.add(_toFile,               new  GBC(3, 0, 1, 1, 1.0, 0,  GBC.WEST, GBC.BOTH));
        opts.add(new JLabel("Copies"), new   GBC(4, 0, 1, 1, 1.0, 0,  GBC.WEST, GBC.BOTH));
        opts.add(_copies,              new   GBC(5, 0, 1, 1, 1.0, 0,  GBC.WEST, GBC.BOTH));
        Container cont = getContentPane();
        cont.setLayout(new GridBagLayout());
        cont.add(new JLabel("Printer"), new GBC(0, 0, 1, 1, 0, 0, GBC.WEST, GBC.NONE));
        // The service combo box is shown only in "YES" mode. In "DEFAULT" mode the choice is fixed
        // to the default service when Print is pressed.
        if(hasPS.equals("YES")) cont.add(_services, new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
        else cont.add(new JLabel("Using Default Printer"), new GBC(1, 0, 1, 1, 0, 0, GBC.WEST, GBC.HORIZONTAL));
        cont.add(opts,  new GBC(0, 1, 2, 1,0 , 0, GBC.WEST, GBC.BOTH));
        JPanel btns = new JPanel();
        btns.add(new JButton(new AbstractAction("Print") {

            public void actionPerformed(ActionEvent e) {
                // Copies and Sides are written into the caller's set before the file step, so they
                // remain there even when that step then resets _service to null.
                attrs.add(new Copies(((Integer)_copies.getValue()).intValue()));
                // In "DEFAULT" mode the default service is looked up at press time and may be
                // null, which show returns as if cancelled.
                if(hasPS.equals("YES")) _service = (PrintService)_services.getSelectedItem();
                else _service = PrintServiceLookup.lookupDefaultPrintService();
                if(_duplex.isSelected()){
                    attrs.add(Sides.DUPLEX);
                }else{
                    attrs.add(Sides.ONE_SIDED);
                }
                if(_toFile.isSelected()){
                    // The suggested file name ends in .prn and carries a ten-digit timestamp from
                    // year to minute, in the form yyMMddHHmm.
                    DateFormat df = new SimpleDateFormat("yyMMddHHmm");
                    File file = new File("Milan-" + df.format(new Date()) + ".prn");
                    JFileChooser exp = new JFileChooser();
                    exp.setDialogType(JFileChooser.SAVE_DIALOG);
                    exp.setDialogTitle("Export Report to File:");
                    exp.setMultiSelectionEnabled(false);
                    exp.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    exp.setSelectedFile(file);
                    exp.addChoosableFileFilter(new FileFilter(){
                        public boolean accept(File f) {
                            if(f.isDirectory()) return true;
                            // matches must cover the whole name, so only names ending in .prn in
                            // any letter case pass, besides directories used for browsing.
                            return f.getName().matches(".*\\.[Pp][Rr][Nn]");
                        }
                        public String getDescription() {
                            return "Printer Files";
                        }
                    });
                    // Cancelling the chooser or declining to replace a file clears _service
                    // without disposing, so the dialog stays open for another try.
                    if(exp.showSaveDialog(PrintSetup.this) == JFileChooser.APPROVE_OPTION){
                        file = exp.getSelectedFile();
                        if(file.exists()){
                            if(JOptionPane.showConfirmDialog(PrintSetup.this, "Replace file?", "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){ _service = null; return; }
                        }
                        // A Destination attribute directs the print job's output to the chosen
                        // file.
                        attrs.add(new Destination(file.toURI()));
                        dispose();
                    }else _service = null;
                }else dispose();
            }
        }));
        btns.add(new JButton(new AbstractAction("Cancel") {

            public void actionPerformed(ActionEvent e) {
                // Clearing _service before dispose makes show return null.
                _service = null;
                dispose();
            }

        }));
        cont.add(btns, new GBC(0, 5, 2, 1, 0, 0, GBC.CENTER, GBC.NONE));
        _toFile.setSelected(false);
        // A non-editable combo box ignores an item not in its list, so in "DEFAULT" mode, or when
        // the job's current service is not among the choices, the first entry stays selected.
        _services.setSelectedItem(jobs.getPrintService());



    }

    /**
     * Null until Print is pressed; Cancel, or a file choice cancelled or declined, resets it to
     * null.
     */
    private PrintService getPrintService(){
        return _service;
    }



}
