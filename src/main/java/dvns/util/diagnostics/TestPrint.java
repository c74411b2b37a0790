/*
 * Prints a PDF test page bundled with the classes and records every step in a diagnostics log.
 * actualTestPrint copies the resource to a temporary file and into the diagnostics report,
 * memory-maps that file, and hands it to PDFPageable. The printer job asks PDFPageable for page
 * formats sized to each PDF page, and for PDFPrintable objects that draw each page as a 300 dpi
 * image scaled onto the paper. If the standard print dialog fails with a NullPointerException, the
 * job falls back to the PrintSetup dialog, which picks the service and fills the attribute set
 * used for printing.
 */
package dvns.util.diagnostics;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import dvns.util.print.PrintSetup;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;

public class TestPrint extends DiagnosticsAction
  {
    public TestPrint()
      {
        super("Test Printing");
      }
    
    

    /**
     * Returns the accumulated log text. Any Throwable, errors included, is appended through
     * printThrowable instead of being propagated, so the caller always gets a report, even a
     * partial one.
     */
    public String diagnosticsAction() 
      {
        StringBuffer sb = new StringBuffer();
        try {
          actualTestPrint(sb);
        } catch (Throwable t) {
          printThrowable(sb, t);
        }
        return sb.toString();
      }
       
    public int getNumSteps() {return 2; }
    
    /**
     * The steps depend on each other in this order: copy the resource, attach it to the report,
     * map the temporary file, then print from the mapped buffer. Progress is reported once through
     * setNote and once through increment.
     */
    private void actualTestPrint(StringBuffer sb)
    throws IOException, InterruptedException, InvocationTargetException
    {
    	setNote("Obtaining test print PDF file.");
        sb.append("Obtaining PDF From Resource\n");
        
        // Let's grab a test print. This is just plain PDF
        URL u = getClass().getResource("/dvns/util/diagnostics/testprint.pdf");
        // If the resource is absent, u is null: the log shows "URL=null", and u.openStream below
        // throws a NullPointerException that diagnosticsAction catches.
        sb.append("URL="+u+"\n");
        
        // store it in a temp file
        File tempFile = File.createTempFile("testprint", "pdf");
        tempFile.deleteOnExit();
        sb.append("Using temp file for ramdom access of "+tempFile+"\n");
        
        InputStream is = u.openStream();
        OutputStream fos = new FileOutputStream(tempFile);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        // The copy goes byte by byte, writing each byte both to the temporary file (for mapping)
        // and to memory (for the report), so count ends equal to the resource length.
        int b;
        int count = 0;
        while( (b = is.read()) >= 0 )
          {
            fos.write(b);
            bos.write(b);
            count++;
          }
        sb.append("Wrote "+count+" bytes to tempory file, sending copy in diag file");
        is.close();
        fos.close();
        bos.close();
        
        addDiagnosticFile("testprint.pdf", bos.toByteArray());
        
        // Open as read only for PDF import
        sb.append("Opening file as RA,R for pdf import");
        FileChannel channel = new RandomAccessFile(tempFile,"r").getChannel();
        // The mapping covers the whole file, from offset 0 to its current size.
        MappedByteBuffer bb = channel.map(FileChannel.MapMode.READ_ONLY, 0,channel.size());
        // The mapping stays valid once the channel, and with it the file, is closed.
        channel.close();
        
        // PDFFile parses straight from the mapped buffer, so the same bytes serve every later page
        // lookup.
        PDFFile pdf = new PDFFile(bb);
        PDFPageable pageable = new PDFPageable(pdf);
        
        increment("Sending to printer");
        sb.append("Creating PrintJob..."); 
        
        // Default call would prompt for a dialog
        // However, this can throw a null pointer exception on Linux with CUPS print systems,
        // in which case a simpler print setup dialog is used instead
        try {
          // In this path the format of the first page is the default, and printDialog returning
          // false (the user cancelled) simply skips printing without a log entry.
          PrinterJob job = PrinterJob.getPrinterJob();
          PageFormat pf = pageable.getPageFormat(0);
          job.defaultPage(pf);
          job.setPageable(pageable);
          if( job.printDialog() ) job.print();
        } catch( NullPointerException NPE ) {
          sb.append("PrintSystem had a null error. This is common on Linux with newer Cups and older java versions. Falling back to less complient print method with workaround.\n");
          printThrowable(sb, NPE);
          try {
            // Attempt workaround     
            HashPrintRequestAttributeSet baseAttributes = new HashPrintRequestAttributeSet();
            // A null parent makes PrintSetup center its modal dialog. On Print it fills
            // baseAttributes with copies, sides and possibly a file destination, and those are
            // then passed to print. It returns null on cancel.
            PrintService printer = PrintSetup.show(null, baseAttributes);
            if( printer != null ) {
              PrinterJob job = PrinterJob.getPrinterJob();
              job.defaultPage(pageable.getPageFormat(0));
              job.setPageable(pageable);
              job.setPrintService(printer);
              job.print(baseAttributes);
            } else {
              sb.append("No printer...");
            }
          } catch( Exception e2 ) {
            sb.append("Error using old workaround method on print\n");
            printThrowable(sb,e2);
          }
        } catch( Exception e ) {
          sb.append("Error on standard print\n");
          printThrowable(sb,e);
        }
    }

    
    
    // Pageable class for an arbitrary sized PDF file
    // Will create a new page size type for each PDF page
    public static class PDFPageable implements Pageable
      {
        private PDFFile _pdf;
        
        public PDFPageable(PDFFile pdf)
        {
          _pdf = pdf;
         }
        
        public int   getNumberOfPages() { return  _pdf.getNumPages();}
        /**
         * Pageable indices run from 0, so page index+1 is read. The paper equals the page size
         * with zero margins, so the imageable area is the whole sheet. Java paper units are 1/72
         * inch, like PDF points, so a 612 x 792 page gives an 8.5 x 11 inch sheet.
         */
        public PageFormat getPageFormat(int index) throws IndexOutOfBoundsException
            {
                PageFormat pf = new PageFormat();
                // Pageable counts pages from 0, pdf-renderer from 1.
                PDFPage p = _pdf.getPage(index + 1, true);
                Paper paper = new Paper();
                p.getBBox();
                // Always assume portrait
                pf.setOrientation(PageFormat.PORTRAIT);
                paper.setSize(p.getWidth(),p.getHeight());
                paper.setImageableArea(0,0,p.getWidth(),p.getHeight());
                pf.setPaper(paper);
                return pf;
            }
        /**
         * A new PDFPrintable is created per call, and the index is not checked against
         * getNumberOfPages here.
         */
        public Printable getPrintable(int index) throws IndexOutOfBoundsException
            {
                return new PDFPrintable(_pdf,index);
            }
      }
    
    // Class to scale the rendering of individual PDF pages to the size of 
    // the pageformat paper size
    public static class PDFPrintable implements Printable
      {
        private PDFFile _pdf;
        private int _page;
        
        public PDFPrintable(PDFFile pdf, int page)
          {
            _pdf = pdf;
            _page  = page;
          }
        
        
        /**
         * The page drawn is fixed by _page, and pageIndex is not consulted. The page is rendered
         * into an offscreen image, which is then scaled onto the printer graphics.
         */
        public int print(Graphics g,
                               PageFormat format,
                               int pageIndex) throws PrinterException
        {
            Graphics2D g2 = null;
        
            if(g instanceof Graphics2D) g2 = (Graphics2D)g;
        
            if(g2 == null)
                throw new java.awt.print.PrinterException("Unable to create Graphics2D object for print surface");
        
        
            // _page counts from 0, pdf-renderer from 1.
            PDFPage page = _pdf.getPage(_page + 1, true);
        
            // A null page from pdf-renderer is reported to the print system as NO_SUCH_PAGE rather
            // than as an error.
            if(page == null) {return NO_SUCH_PAGE;}
        
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
            int dpi = 300;
            int pdfdpi = 72;
            // The size is converted from 72 points per inch to 300 dots per inch and truncated by
            // the int cast. For example, a 612 x 792 bounding box gives 612*300/72 = 2550 by
            // 792*300/72 = 3300 pixels.
            int width = (int) ((page.getBBox().getWidth() * dpi) / pdfdpi);
            int height = (int)((page.getBBox().getHeight() * dpi) / pdfdpi);
            int type = BufferedImage.TYPE_INT_ARGB;
        
            BufferedImage img = new BufferedImage(width, height, type);
            Graphics2D imgGraphics = img.createGraphics();
        
            // The renderer targets the full image rectangle with a white background, so
            // transparent areas of the page print as white.
            PDFRenderer renderer = new PDFRenderer(page, imgGraphics, new Rectangle(0, 0, width, height), null, Color.WHITE);
        
            try
            {
                // Waits until the page data has loaded before rendering; an interruption is
                // rethrown as a PrinterException.
                page.waitForFinish();
            }
            catch(InterruptedException ie)
            {
                throw new java.awt.print.PrinterException("Error loading pdf page data: " + ie);
            }
        
            // run executes the rendering synchronously on this thread, so img is complete before
            // it is drawn.
            renderer.run();
            Rectangle2D.Double paperSize = new Rectangle2D.Double(0,0,format.getPaper().getWidth(),format.getPaper().getHeight());
            Rectangle2D.Double imgSize = new Rectangle2D.Double(0,0,img.getWidth(),img.getHeight());

            // The image is scaled by paper size over image size on each axis. For 612 x 792 paper
            // and a 2550 x 3300 image, both factors are 0.24 (72/300), returning the page to its
            // point size. Factors differ if the paper and page aspect ratios differ.
            AffineTransform xform = AffineTransform.getScaleInstance(paperSize.width/imgSize.width,paperSize.height/imgSize.height);
        
            // Drawing starts at the graphics origin, which matches the zero-margin imageable area
            // set by PDFPageable.
            g2.drawRenderedImage(img,xform);
        
            return PAGE_EXISTS;
        }
    }
}
