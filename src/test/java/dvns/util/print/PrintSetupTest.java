/*
 * Tests PrintSetup.show, which runs in a CompletableFuture while the test thread works its dialog.
 * Print returns the selected printer, PDF, and writes one copy and duplex into the given attribute
 * set; Cancel returns null and leaves the set empty. With a non-modal owner the call still waits
 * for Print. Choosing To File, then cancelling the file chooser and closing the setup window,
 * returns null.
 */
package dvns.util.print;

import static dvns.Swing.answer;
import static dvns.Swing.findDialog;
import static dvns.Swing.waitFor;
import static dvns.Swing.find;
import static dvns.Swing.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Sides;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Needs the cups-pdf printer named PDF (README).
 */
public class PrintSetupTest
{
    /**
     * show blocks until its dialog closes, so it runs on supplyAsync's pool while the test answers
     * the dialog. Checked exceptions are wrapped because a Supplier cannot throw them, and they
     * surface from get as an ExecutionException.
     */
    private static CompletableFuture<PrintService> show(Component parent, PrintRequestAttributeSet attrs)
    {
        return CompletableFuture.supplyAsync(() -> {
            try
            {
                return PrintSetup.show(parent, attrs);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void printReturnsTheChosenPrinterWithCopiesAndSidesAndCancelReturnsNull() throws Exception
    {
        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        CompletableFuture<PrintService> chosen = show(null, attrs);
        JComboBox<?> printers = find(waitForDialog("Print Setup"), JComboBox.class);
        // The printer list must open with PDF selected.
        assertEquals("PDF", ((PrintService)printers.getSelectedItem()).getName());
        answer("Print Setup", "Print");
        assertEquals("PDF", chosen.get(30, TimeUnit.SECONDS).getName());
        // The test changes nothing in the dialog, so one copy and duplex are the values it writes
        // on Print by default.
        assertEquals(new Copies(1), attrs.get(Copies.class));
        assertEquals(Sides.DUPLEX, attrs.get(Sides.class));

        PrintRequestAttributeSet untouched = new HashPrintRequestAttributeSet();
        CompletableFuture<PrintService> cancelled = show(null, untouched);
        answer("Print Setup", "Cancel");
        assertNull(cancelled.get(30, TimeUnit.SECONDS));
        // Cancel must add no attributes at all.
        assertEquals(0, untouched.size());
    }

    @Test
    public void aNonModalParentWaitsForPrintAndAFileChoiceCancelledThenClosedReturnsNull() throws Exception
    {
        JDialog owner = new JDialog((Frame)null, "Owner", false);
        // The owner is not modal, yet the call still returns only after Print.
        CompletableFuture<PrintService> chosen = show(owner, new HashPrintRequestAttributeSet());
        answer("Print Setup", "Print");
        assertEquals("PDF", chosen.get(30, TimeUnit.SECONDS).getName());

        CompletableFuture<PrintService> toFile = show(owner, new HashPrintRequestAttributeSet());
        Dialog setup = waitForDialog("Print Setup");
        // The options row: Duplex, its box, To File, its box.
        ((JCheckBox)((Container)find(setup, JCheckBox.class).getParent()).getComponent(3)).setSelected(true);
        answer("Print Setup", "Print");
        // With To File on, Print opens the file chooser. After it is cancelled, the setup window
        // is closed with a WINDOW_CLOSING event on the event thread, and show must return null.
        answer("Export Report to File:", "Cancel");
        waitFor("the file chooser to close", () -> findDialog("Export Report to File:") == null);
        SwingUtilities.invokeLater(() -> setup.dispatchEvent(new WindowEvent(setup, WindowEvent.WINDOW_CLOSING)));
        assertNull(toFile.get(30, TimeUnit.SECONDS));
        // Disposing the owner keeps its window from outliving the test.
        owner.dispose();
    }
}
