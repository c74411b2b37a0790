package dvns.util.print;

import static dvns.Swing.answer;
import static dvns.Swing.find;
import static dvns.Swing.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Sides;
import javax.swing.JComboBox;

import org.junit.Test;

/**
 * Needs the cups-pdf printer named PDF (README).
 */
public class PrintSetupTest
{
    private static CompletableFuture<PrintService> show(PrintRequestAttributeSet attrs)
    {
        return CompletableFuture.supplyAsync(() -> {
            try
            {
                return PrintSetup.show(null, attrs);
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
        CompletableFuture<PrintService> chosen = show(attrs);
        JComboBox<?> printers = find(waitForDialog("Print Setup"), JComboBox.class);
        assertEquals("PDF", ((PrintService)printers.getSelectedItem()).getName());
        answer("Print Setup", "Print");
        assertEquals("PDF", chosen.get(30, TimeUnit.SECONDS).getName());
        assertEquals(new Copies(1), attrs.get(Copies.class));
        assertEquals(Sides.DUPLEX, attrs.get(Sides.class));

        PrintRequestAttributeSet untouched = new HashPrintRequestAttributeSet();
        CompletableFuture<PrintService> cancelled = show(untouched);
        answer("Print Setup", "Cancel");
        assertNull(cancelled.get(30, TimeUnit.SECONDS));
        assertEquals(0, untouched.size());
    }
}
