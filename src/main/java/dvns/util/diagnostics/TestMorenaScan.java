/*
 * Runs scanner diagnostics as a DiagnosticsAction: after the user confirms, it lists TWAIN
 * sources, picks one (by dialog when several exist), then walks the scanner's pixel types and bit
 * depths and tries four fixed resolutions for each. Each attempted scan is converted to PNG and
 * attached with addDiagnosticFile, while a text report builds up in a StringBuffer and details go
 * to the logger. The chosen source is kept in a field that later steps read. Each scan attempt
 * advances progress once through increment.
 */
package dvns.util.diagnostics;

import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import dvns.gui.JComponentDialog;
import dvns.gui.MsgDlg;
import dvns.scan.morena.ImageUtils;
import dvns.scan.morena.MorenaLibraryManager;
import dvns.scan.morena.ScannerConfig;
import dvns.scan.morena.TwainSourceInfo;
import dvns.scan.morena.twain.BooleanCAP;
import dvns.scan.morena.twain.Capability;
import dvns.scan.morena.twain.DoubleRangeCAP;
import dvns.scan.morena.twain.IntegerRangeCAP;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Diagnostics action that runs test scans on a TWAIN scanner.
 */
public class TestMorenaScan extends DiagnosticsAction {

	/**
	 * Logger.getLogger returns the same instance for the same name, so calling this repeatedly
	 * creates no new loggers.
	 */
	public Logger getLogger() {
		return Logger.getLogger("dvns.util.diagnostics.TestMorenaScan");
	}	
	
	public void actionPerformed(ActionEvent ae) {
		// The tests start only on a YES answer; No, Cancel or closing the dialog skips
		// super.actionPerformed, so nothing runs.
		if(JOptionPane.showConfirmDialog(null, 
				"Before starting the scan tests, you should perform the print diagnostics."+"\n"+
				"The print diagnostics print out should be set on the scanner flatbed."+"\n"+
				"If the print diagnostics fails or is low qaulity, you can try printing from the original pdf at:"+"\n"+
				"http://files.example/files/TestPrintImg.pdf"+"\n"+
				"Are you ready to start the scan tests?"+"\n"+
				"***NOTE*** It is recomended that you print to a color printer if available."+"\n")==JOptionPane.YES_OPTION) {
			super.actionPerformed(ae);
		}
	}


	public TestMorenaScan() {
		super("Scanner Testing");
	}
	/**
	 * All report text from the run, including recorded errors, accumulates in sb and is returned
	 * as one string.
	 */
	public String diagnosticsAction() {
		StringBuffer sb = new StringBuffer();
		runTestMorenaScan(sb);
		return sb.toString();
	}
	
	/**
	 * runScanTest calls increment once per attempt, so how many steps actually pass depends on the
	 * pixel types and bit depths the scanner reports.
	 */
	public int getNumSteps() {
		return 36;
	}
	
	/**
	 * Selects a scanner and runs the scan tests on it.
	 * 
	 * @param sb
	 *            the diagnostics output
	 */
	private void runTestMorenaScan(StringBuffer sb) {
		setNote("Looking for Scanners...");		
		try {
			// Any Throwable from here on, such as a missing or mistyped capability deeper in the
			// call chain, ends up in the catch below and is written into the report.
			ScannerConfig scannerConfig = new ScannerConfig();
			scannerConfig.obtainScanningInfo(false);
			final TwainSourceInfo[] tsis = scannerConfig.getAvailableTwainSources();
			
			sb.append("Found "+tsis.length+" TWAIN Sources\n");
			getLogger().log(Level.INFO,"Found "+tsis.length+" TWAIN Sources\n");
			
			// Every source found is listed in the report before any choice is made, so the output
			// still shows them if the user cancels.
			for (int i = 0; i < tsis.length; i++) {
				final TwainSourceInfo tsi = tsis[i];
				sb.append("Scanner "+i+"="+tsi+"\n");
				getLogger().log(Level.INFO,"Scanner "+i+"="+tsi);
			}
			if(tsis.length>1) {				
				final JComboBox scannerSelection = new JComboBox(tsis);
				// A list is used because the anonymous Runnable cannot assign a local; it carries
				// the dialog result back out of the event thread.
				final List componentSelection = new ArrayList();
				scannerSelection.setEditable(false);				
			    // invokeAndWait throws when called on the event dispatch thread, so this method
			    // must run on another thread; it also blocks until the dialog closes.
			    SwingUtilities.invokeAndWait(new Runnable() {
			        public void run() {
			            JComponent comp = JComponentDialog.show("Which Scanner?","Please select from the following detected scanners to test scanning with."+"\n"+
										"If your scanner did not show up, Please check the following:\n"+
										"Is your Scanner TWAIN Compatable?"+"\n"+
										"Do you have the latest Drivers installed?"+"\n"+
										"Are you running a 32bit Windows System?"+"\n"+
										"For additional information please contact Northwind Helpdesk.",scannerSelection);
			            componentSelection.add(comp);
			        }
			    });		
				// A null dialog result is taken as a cancel, and the test ends without scanning.
				if(componentSelection.get(0)==null) {
					sb.append("User canceled choosing a scanner\n");	
					return;
				}				
				_twainSource = (TwainSourceInfo)scannerSelection.getSelectedItem();
				if(_twainSource==null) {
					sb.append("User did not select a scanner\n");	
					return;
				}			
			}
			else if(tsis.length==1) {
			    SwingUtilities.invokeAndWait(new Runnable() {
			        public void run() {
			            MsgDlg.showInfo(null, "Using Scanner '"+tsis[0].toString()+"'\n"+
			            						"If your scanner did not show up, Please check the following:\n"+
												"Is your Scanner TWAIN Compatable?"+"\n"+
												"Do you have the latest Drivers installed?"+"\n"+
												"Are you running a 32bit Windows System?"+"\n"+
												"For additional information please contact Northwind Helpdesk.",
			            						"Auto Selecting Scanner");
			            // Set inside the Runnable, but invokeAndWait returns only after it has
			            // run, so the field is set before it is used below.
			            _twainSource = tsis[0];
			        }
			    });						
			}
			else {
			    SwingUtilities.invokeAndWait(new Runnable() {
			        public void run() {
			            MsgDlg.showError(null, "No TWAIN Compatable Scanner found on System!\n"+
												"If your scanner did not show up, Please check the following:\n"+
												"Is your Scanner TWAIN Compatable?"+"\n"+
												"Do you have the latest Drivers installed?"+"\n"+
												"Are you running a 32bit Windows System?"+"\n"+
												"For additional information please contact Northwind Helpdesk.", 
												"No compatable scanner found."); 
			        }
			    });		
				// With no source there is nothing to test, so the run stops after the error
				// dialog.
				sb.append("No TWAIN Compatable Scanner found on System");	
				return;				
			}
			sb.append("Using Scanner '"+_twainSource+"'");
			if(_twainSource==null) return;
			setNote("Determining Scanner Capabilities...");
			testPixelTypes(scannerConfig, sb);
		} 
		catch (Throwable t) {
			printThrowable(sb,t);
		}
	}
	
	private void testPixelTypes(ScannerConfig scanConfig, StringBuffer sb) {
		// Makes the chosen source the configured one, so later getSelectedTwainSource and
		// obtainConfiguredTwainSource calls refer to it.
		scanConfig.setSelectedTwainSource(_twainSource);
		
		// The feeder is turned off only when the capability exists, is settable and is a
		// BooleanCAP; otherwise the scanner keeps its current mode and only a log line records it.
		Capability capFeederEnabled = _twainSource.getCapability("CAP_FEEDERENABLED");
		if(capFeederEnabled!=null && capFeederEnabled.supportsSet() && capFeederEnabled instanceof BooleanCAP) {
			((BooleanCAP)capFeederEnabled).setWantedValue(Boolean.FALSE);
			getLogger().log(Level.INFO,"Diagnostic for '"+this+"' set Feeder to false");
		}
		else {
			getLogger().log(Level.INFO,"Diagnostic unable to set feeder mode for '"+this+"'");
		}
		
		Capability capIndicator = _twainSource.getCapability("CAP_INDICATORS");
		if(capIndicator!=null && capIndicator.supportsSet() && capIndicator instanceof BooleanCAP) {
			((BooleanCAP)capIndicator).setWantedValue(Boolean.TRUE);
			getLogger().log(Level.INFO,"Diagnostic for '"+this+"' set Indicator to true");
		}
		else {
			getLogger().log(Level.INFO,"Diagnostic unable to set idicator mode for '"+this+"'");
		}
		
		// The cast assumes the source reports the pixel type as an IntegerRangeCAP; a missing
		// capability fails on the next line and is caught by runTestMorenaScan.
		IntegerRangeCAP rangePixelType = (IntegerRangeCAP)(_twainSource.getCapability("ICAP_PIXELTYPE"));
		getLogger().log(Level.INFO,"Info on selected scanner pixeltypes '"+rangePixelType+"' Default="+rangePixelType.getDefault());
		
		Integer[] modes = rangePixelType.getRange();
		if (rangePixelType.supportsSet()) {
			sb.append("Scanner supports changing value!");
			sb.append("Have values: ");
			for (Integer mode : modes) {
				sb.append(mode).append(",");
			}
			sb.append("\n");
		}
		else {
			sb.append("Does not support modifing value!");
		}
		// Each pixel type is tried separately: a failure is recorded in the report and the loop
		// goes on with the next mode.
		for (Integer mode : modes) {
			try {
				getLogger().log(Level.INFO,"Staring recursive test on pixel type: "+mode);
				testPixelType(scanConfig, sb, rangePixelType, mode);
			} catch (Throwable t) {
				sb.append("error attempting pixel mode " + mode);
				printThrowable(sb, t);
			}
		}
	}
	
	private void testPixelType(ScannerConfig scanConfig, StringBuffer sb, IntegerRangeCAP rangePixelType, Integer pmode) {
		sb.append("Testing with mode: " + pmode);
		// The values follow the TWAIN pixel type codes; only 0, 1 and 2 are scanned, and every
		// other value is just logged as unsupported.
		if (pmode.intValue() == 0) {
			testBitDepths(scanConfig, sb, rangePixelType, pmode, "BW");
		} else if (pmode.intValue() == 1) {
			testBitDepths(scanConfig, sb, rangePixelType, pmode, "GRAY");
		} else if (pmode.intValue() == 2) {
			testBitDepths(scanConfig, sb, rangePixelType, pmode, "RGB");
		} else {
			String modeName = "";
			switch (pmode) {
			case 3:
				modeName = "PALETTE";
				break;
			case 4:
				modeName = "CMY";
				break;
			case 5:
				modeName = "CMYK";
				break;
			case 6:
				modeName = "YUV";
				break;
			case 7:
				modeName = "YUVK";
				break;
			case 8:
				modeName = "CIEXYZ";
				break;
			default:
				modeName = "UNKNOWN MODE: " + pmode;
			}
			getLogger().log(Level.WARNING,"Scan System does not yet support '"+modeName+"' Pixel Type Conversion");
		}
	}
	
	private void testBitDepths(ScannerConfig scanConfig, StringBuffer sb, IntegerRangeCAP rpt, Integer pmode, String name) {
		sb.append("Finding Bit Depths for " + name);
		// The wanted pixel type is set before the bit-depth range is read, so that range is
		// fetched with this pixel type requested.
		rpt.setWantedValue(pmode);

		IntegerRangeCAP rangeBitDepth = (IntegerRangeCAP)(scanConfig.getSelectedTwainSource().getCapability("ICAP_BITDEPTH"));
		getLogger().log(Level.INFO,"Have bitdepth info "+rangeBitDepth+" with default="+rangeBitDepth.getDefault());
		// As with pixel types, a failure at one bit depth is recorded and the next depth is still
		// tried.
		for (Integer bitdepth : rangeBitDepth.getRange()) {
			try {
				testDpiValues(scanConfig, sb, rpt, pmode, name, rangeBitDepth, bitdepth);
			} catch (Throwable t) {
				sb.append("error attempting bit depth of " + bitdepth + " on pmode=" + pmode + " for " + name);
				printThrowable(sb, t);
			}
		}
	}
	
	private void testDpiValues(ScannerConfig scanConfig, StringBuffer sb, IntegerRangeCAP rpt, Integer pmode, String name, IntegerRangeCAP rangeBitDepth, Integer bitdepth) {
		DoubleRangeCAP rangeXRes = (DoubleRangeCAP) ((scanConfig.getSelectedTwainSource()).getCapability("ICAP_XRESOLUTION"));
		DoubleRangeCAP rangeYRes = (DoubleRangeCAP) ((scanConfig.getSelectedTwainSource()).getCapability("ICAP_YRESOLUTION"));
		
		// These extremes feed only the log lines below. For a range of 75, 150 and 300 they give
		// min 75 and max 300; an empty range leaves MAX_VALUE and MIN_VALUE in the log.
		double minX = Double.MAX_VALUE;
		double maxX = Double.MIN_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = Double.MIN_VALUE;
		
		for (Double res : rangeXRes.getRange()) {
			double x = res.doubleValue();
			if (x < minX) {
				minX = x;
			}
			if (x > maxX) {
				maxX = x;
			}
		}
		for (Double res : rangeYRes.getRange()) {
			double x = res.doubleValue();
			if (x < minY) {
				minY = x;
			}
			if (x > maxY) {
				maxY = x;
			}
		}
		getLogger().log(Level.INFO,"XRES INFO: " + rangeXRes+" min("+minX+"),max("+maxX+"),def("+rangeXRes.getDefault()+")\n");
		getLogger().log(Level.INFO,"YRES INFO: " + rangeYRes+" min("+minY+"),max("+maxY+"),def("+rangeYRes.getDefault()+")\n");

		// The four resolutions are fixed and are tried whatever range the scanner reports.
		testDpi(scanConfig, sb, rpt, pmode, name, rangeBitDepth, bitdepth, rangeXRes, rangeYRes, 75.0);
		testDpi(scanConfig, sb, rpt, pmode, name, rangeBitDepth, bitdepth, rangeXRes, rangeYRes, 150.0);
		testDpi(scanConfig, sb, rpt, pmode, name, rangeBitDepth, bitdepth, rangeXRes, rangeYRes, 200.0);
		testDpi(scanConfig, sb, rpt, pmode, name, rangeBitDepth, bitdepth, rangeXRes, rangeYRes, 300.0);
	}
	
	private void testDpi(ScannerConfig scanConfig, StringBuffer sb, IntegerRangeCAP rpt, Integer pmode,
			String name, IntegerRangeCAP rangeBitDepth, Integer bitdepth, DoubleRangeCAP rangeXRes,
			DoubleRangeCAP rangeYRes, double dpi) {
		
		// A scan happens only when the source has a "simple resolution" capability; without it no
		// scan is made and increment is not called for this resolution.
		Capability rangeSRes = scanConfig.getSelectedTwainSource().getCapability("simple resolution");
		if(rangeSRes!=null) {
			getLogger().log(Level.INFO,"Have "+"'simple resolution' + "+rangeSRes+" with "+"default="+rangeSRes.getDefault());
			scanAtSimpleResolution(scanConfig, sb, rpt, pmode, name, rangeBitDepth, bitdepth, rangeSRes, dpi);
		}
	}
	
	private void scanAtXYResolution(ScannerConfig scanConfig, StringBuffer sb, IntegerRangeCAP rpt, Integer pmode,
			String name, IntegerRangeCAP rangeBitDepth, Integer bitdepth, DoubleRangeCAP rangeXRes,
			DoubleRangeCAP rangeYRes, double dpi, Double x, Double y) {
		String filename = "ScanMode_" + name + "_BT" + bitdepth + "_" + dpi + "DPI_"+x+"x"+y;
		sb.append("Performing ScanTest for ").append(filename).append("\n");
		getLogger().log(Level.INFO,"Performing ScanTest for "+filename+"\n");
		setNote(name + " BD" + bitdepth + " " + dpi + "DPI");
		if (rpt != null) {
			rpt.setWantedValue(pmode);
		}
		if (rangeBitDepth != null) {
			rangeBitDepth.setWantedValue(bitdepth);
		}
		if (rangeXRes != null) {
			rangeXRes.setWantedValue(x);
		}
		if (rangeYRes != null) {
			rangeYRes.setWantedValue(y);
		}
		runScanTest(scanConfig, sb, filename);
	}
	
	private void scanAtSimpleResolution(ScannerConfig scanConfig, StringBuffer sb, IntegerRangeCAP rpt, Integer pmode,
			String name, IntegerRangeCAP rangeBitDepth, Integer bitdepth, Capability rangeSRes, double dpi) {
		String tsName = scanConfig.getSelectedTwainSource().toString().replace(" ", "_");
		// For example GRAY at bit depth 8 and 150.0 DPI gives "ScanMode_GRAY_BT8_150.0DPI_SR".
		String filename = "ScanMode_" + name + "_BT" + bitdepth + "_" + dpi + "DPI_SR";
		sb.append("Performing ScanTest for ").append(filename).append("\n");
		getLogger().log(Level.INFO,"Performing ScanTest for "+filename+"\n");
		setNote(name + " BD" + bitdepth + " " + dpi + "DPI");
		// Pixel type, bit depth and resolution are all set right before the scan, because these
		// capability objects are shared across iterations and an earlier loop may have left other
		// wanted values in them.
		if (rpt != null) {
			rpt.setWantedValue(pmode);
		}
		if (rangeBitDepth != null) {
			rangeBitDepth.setWantedValue(bitdepth);
		}
		if (rangeSRes != null) {
			rangeSRes.setWantedValue(dpi);
		}
		runScanTest(scanConfig, sb, filename);
	}
	
	/**
	 * The diagnostics window for this test is not centered.
	 * 
	 * @return false always
	 */
	public boolean centered() {
		return false;
	}	
	
	/**
	 * Scans only while holding the library lock. Whatever the outcome, including a failed lock, it
	 * ends with exactly one increment, unless obtaining the lock itself throws.
	 */
	private void runScanTest(ScannerConfig scanConfig, StringBuffer sb, String filename) {
		MorenaLibraryManager mLibManager = MorenaLibraryManager.manager();
		if(mLibManager.obtainLock()) {
			try {
				// Builds the source from the wanted values set just before this call.
				TwainSource ts = scanConfig.obtainConfiguredTwainSource();
				if (ts != null) {
				// Spaces become underscores so the device name can prefix the attachment name, as
				// in "My_Scanner-ScanMode_RGB_BT24_300.0DPI_SR.png".
				String deviceString = ts.toString().replace(" ", "_");
				String tsString = ts.toString();
				int pixelMode = ts.getPixelType();
				int bitDepth = ts.getBitDepth();
				getLogger().log(Level.INFO,"scanTwain() has pixeltype of "+pixelMode+" and bitdepth of "+bitDepth);

				boolean success = true;
				boolean has_more_pages = true;
				boolean cont = true;

					ts.setVisible(false);
					// cont is cleared at the top of the body and never set again, so the body runs
					// once per call whatever hasMoreImages returns.
					while (cont && has_more_pages && success) {
						cont = false;
						MorenaImage img = new MorenaImage(ts);
						// An image with zero width or height counts as a failed scan, and nothing
						// is attached for it.
						if (img.getWidth() > 0 && img.getHeight() > 0) {
							BufferedImage bi = ImageUtils.obtainBufferedImage(img,pixelMode,bitDepth);
							if(bi!=null) {
								byte[] pngBytes;
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// ImageIO.write returns false when no writer handles the format;
								// that case is only logged and success stays true.
								if(javax.imageio.ImageIO.write(bi,"png",baos)) {
									pngBytes = baos.toByteArray();
									sb.append("Scaned "+filename+" Image to PNG of "+pngBytes.length);
									getLogger().log(Level.INFO,"Scanned "+filename+" Image to PNG of "+pngBytes.length);

									// A failure to attach the PNG is logged but does not mark the
									// scan as failed.
									try {
										this.addDiagnosticFile(deviceString+"-"+filename+".png", pngBytes);
										sb.append(filename+".png added to diag file\n");
										getLogger().log(Level.INFO,filename+".png added to diag file");
									} catch (Exception e) {
										e.printStackTrace();
										getLogger().log(Level.WARNING,"Error while adding "+filename+".png to diag file.",e);
									}
								}
								else {
									getLogger().log(Level.WARNING,"ImageIO unable to create png file!");										
								}
							}
							else {
								getLogger().log(Level.SEVERE,"Unable to obtain BufferedImage for "+filename);
								success = false;
							}
						}
						else {
							getLogger().log(Level.SEVERE,"Got zero sized MorenaImage for "+filename);
							success = false;
						}
						has_more_pages = ts.hasMoreImages();
					}
					getLogger().log(Level.INFO,"TWAIN Scan ended with Continue="+cont+",moreImages="+has_more_pages+",gotImage="+success);
				} else {
					getLogger().log(Level.SEVERE,"TWAIN SOURCE WAS NULL");
				}
			} 
			catch (Throwable t) {
				getLogger().log(Level.WARNING,"Error scanning image for "+filename,t);
				sb.append("Unable to obtain scan for "+filename);
			}
			finally {
				// Each cleanup step has its own catch, so a failure to release the lock does not
				// stop TwainManager.close from running.
				try {mLibManager.releaseLock();} catch(Throwable t) {getLogger().log(Level.SEVERE,"Error releasing lock for "+filename,t);}
				try {TwainManager.close();} catch(Throwable t) {
					System.err.println("Error closing TWAIN Library");
					t.printStackTrace();
					getLogger().log(Level.SEVERE,"Error closing TWAIN Library",t);
				}
			}
		}
		else {
			getLogger().log(Level.SEVERE,"Unable to obtain lock on scanner!");
		}
		increment();
	}
	
	/**
	 * Set during scanner selection in runTestMorenaScan, sometimes on the event thread, and read
	 * by the capability tests that follow.
	 */
	private TwainSourceInfo _twainSource;
}
