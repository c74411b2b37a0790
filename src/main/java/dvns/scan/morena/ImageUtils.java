/*
 * Converts between scanned images, decoded BufferedImages and the byte-encoded ImageData. A Morena
 * image is painted into a BufferedImage whose color model is picked from its TWAIN pixel type and
 * bit depth, then encoded, by default as PNG, into an ImageData. The reverse path decodes an
 * ImageData's bytes with ImageIO, optionally rotating them. Thumbnails are made by decoding,
 * scaling into a fixed-size buffer and re-encoding with the source's format and metadata. Most
 * failures are printed or turned into null or empty results, while unknown pixel configurations
 * throw.
 */
package dvns.scan.morena;

import SK.gnome.morena.MorenaImage;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class ImageUtils
{
	// takes in a Morena Image (MI), a TwainPixelType (int see below) and a bit depth (int)
	// and returns a BufferedImage
	public static BufferedImage obtainBufferedImage(MorenaImage image, int twainPixelType, int twainDepth)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		
		Logger.getLogger("dvns.scan.morena.ImageUtils").log(Level.INFO, "obtainBufferedImage(MI,"+twainPixelType+","+twainDepth+")");
		
		// The pixel type and depth choose the buffer's color model; an unsupported pair throws
		// UnsupportedOperationException out of this method.
		BufferedImage bufferedImage = createBufferedImage(width, height, twainPixelType, twainDepth);
		//copy the image into the BufferedImage
		Image temp = Toolkit.getDefaultToolkit().createImage(image);
		// Drawing the Toolkit image at the origin copies the scanned pixels, converted into the
		// buffer's color model.
		bufferedImage.getGraphics().drawImage(temp, 0, 0, null);
		
		return bufferedImage;
	}

	/**
	 * Decodes the bytes and turns the picture by rotation degrees, positive values turning
	 * clockwise on screen. Any failure, including bytes ImageIO cannot decode, gives null.
	 */
	public static BufferedImage obtainBufferedImage(byte[] data, int rotation)
	{
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(data));
			// Reduced modulo 360, so 450 acts as 90; a negative value keeps its sign, so -90 turns
			// counter-clockwise.
			rotation = rotation % 360;
			if (rotation == 0)
				return image;
			double radianRotation = Math.toRadians(rotation);
			Rectangle2D.Double rect = new Rectangle2D.Double(0d, 0d,
					image.getWidth(), image.getHeight());

			// figure out where the corners of the shape will be when it is
			// rotated
			AffineTransform at = AffineTransform.getRotateInstance(
					radianRotation, rect.width / 2d, rect.height / 2d);
			// Only the rectangle's corner points matter here; the bounding box of the rotated
			// corners gives the output size.
			PathIterator pi = rect.getPathIterator(at);
			double minX = Double.POSITIVE_INFINITY;
			double maxX = Double.NEGATIVE_INFINITY;
			double minY = Double.POSITIVE_INFINITY;
			double maxY = Double.NEGATIVE_INFINITY;
			ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
			while (!pi.isDone()) {
				double[] pts = new double[6];
				int type = pi.currentSegment(pts);
				switch (type) {
				case PathIterator.SEG_MOVETO:
				case PathIterator.SEG_LINETO:
					points.add(new Point2D.Double(pts[0], pts[1]));
					break;
				case PathIterator.SEG_QUADTO:
					points.add(new Point2D.Double(pts[0], pts[1]));
					points.add(new Point2D.Double(pts[2], pts[3]));
					break;
				case PathIterator.SEG_CUBICTO:
					points.add(new Point2D.Double(pts[0], pts[1]));
					points.add(new Point2D.Double(pts[2], pts[3]));
					points.add(new Point2D.Double(pts[4], pts[5]));
					break;
				}
				pi.next();
			}
			// find boundaries of the rotated shape
			for (Point2D.Double point : points) {
				if (point.x > maxX) {
					maxX = point.x;
				}
				if (point.x < minX) {
					minX = point.x;
				}
				if (point.y > maxY) {
					maxY = point.y;
				}
				if (point.y < minY) {
					minY = point.y;
				}
			}

			// For a 200x100 image at 45 degrees both spans are 300 divided by the square root of
			// 2, about 212.13, so the output is 213x213.
			int newWidth = (int) Math.ceil(maxX - minX);
			int newHeight = (int) Math.ceil(maxY - minY);
			
			// TYPE_CUSTOM cannot be passed to this constructor, so such images are drawn into
			// ARGB. Areas outside the turned picture keep the zero pixel value, which is
			// transparent for ARGB.
			BufferedImage destImage = new BufferedImage(newWidth,newHeight,image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
			// rotate around the source centre, then move that centre to the centre of the new image
			AffineTransform rotate = new AffineTransform();
			// The translate is set first but applies to points after the rotation. For 200x100
			// into 213x213 it shifts the fixed centre (100, 50) by (6.5, 56.5) to (106.5, 106.5).
			rotate.translate((newWidth - image.getWidth()) / 2d, (newHeight - image.getHeight()) / 2d);
			rotate.rotate(radianRotation, image.getWidth() / 2d, image.getHeight() / 2d);
			destImage.createGraphics().drawImage(image, rotate, null);

			return destImage;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static BufferedImage obtainBufferedImage(ImageData data)
	{
		// Invalid data or undecodable bytes give null without throwing; ImageIO.read itself
		// returns null for formats it does not recognise.
		if (data.hasValidImageData())
		{
			ByteArrayInputStream input = new ByteArrayInputStream(data.getData());
			try
			{
				return ImageIO.read(input);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Prefers an image laid out like the default screen; when there is no screen, as when
	 * headless, the lookup throws and a plain RGB image is used.
	 */
	private static BufferedImage createBufferedImage(int width, int height)
	{
		BufferedImage image;
		try
		{
			GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			GraphicsConfiguration config = device.getDefaultConfiguration();
			image = config.createCompatibleImage(width, height);
		}
		catch (Exception e)
		{
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
		return image;
	}
	private static BufferedImage tryGetCompatableImage(int width, int height)
	{
		BufferedImage image=null;
		try
		{
			GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			GraphicsConfiguration config = device.getDefaultConfiguration();
			image = config.createCompatibleImage(width, height);			
		}
		catch (Exception e)	{}
		
		return image;
	}
	
	/**
	 * Same screen-compatible lookup as createBufferedImage, but the fallback is ARGB rather than
	 * RGB.
	 */
	public static BufferedImage getCompatableImage(int width, int height)
	{
		BufferedImage image = tryGetCompatableImage(width, height);
		if (image == null)
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		return image;
	}
	
	/**
	 * Pixel type 0 gives one-bit binary and 2 gives RGB packed in an int. Type 1 picks by depth:
	 * above 8 gives 16-bit gray, 2 to 8 gives 8-bit gray, and 1 gives binary. Types 3 through 8
	 * use a screen-compatible image. Any other type, or gray with depth below 1, throws.
	 */
	private static BufferedImage createBufferedImage(int width, int height, int twainPixelType, int twainDepth)
	{
		Logger.getLogger("dvns.scan.morena.ImageUtils").log(Level.INFO, "createBufferedImage("+width+","+height+","+twainPixelType+","+twainDepth+")");

		
		// A zero or negative side gives null rather than an exception.
		if (width < 1|| height < 1)
			return null;
		
		BufferedImage image = null;
		
		//ETPM_BW=0, ETPM_GRAY=1, ETPM_RGB=2, ETPM_RGBX=8, ETPM_CIELAB=4, ETPM_CMY=5,
		//ETPM_CMYK=3 
		
				if (twainPixelType == 0) //black and white
				{
					image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
				}
				else if (twainPixelType == 8 //ETPM_RGBX
						|| twainPixelType == 4 // ETPM_CIELAB
						|| twainPixelType == 5 // ETPM_CMY
						|| twainPixelType == 3 // ETPM_CMYK
						|| twainPixelType == 6
						|| twainPixelType == 7
						)
				{
					image = getCompatableImage(width, height);
				}
				else if (twainPixelType == 1) //Grayscale levels-based
				{
					if (twainDepth > 8) //its 16 bit grayscale
					{
						image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
					}
					else if (twainDepth <= 8 && twainDepth > 1) // its 8 bit grayscale
					{
						image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
					}
					else if (twainDepth == 1) //1 bit grayscale
					{
						image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
					}
					else
					{
						throw new UnsupportedOperationException("Do not know how to handle Grayscale with a depth of "+twainDepth + ", an UNKNOWN configuration");
					}
				}
				else if (twainPixelType == 2) 
				{
					image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				}
				else
				{
					throw new UnsupportedOperationException("Do not know how to handle Twain Pixel Type '"+twainPixelType+"' with bitdepth '"+twainDepth+"'");
				}

				if (image == null)
					throw new UnsupportedOperationException("Was unable to obtain an Image Format for Twain("+twainPixelType+","+twainDepth+")");
				
		return image;
	}

	// bufferedImage could be null!
	public static ImageData obtainImageData(BufferedImage bufferedImage)
	{
		return obtainImageData("png", bufferedImage);
	}
	
	public static ImageData obtainImageData(String format, BufferedImage bufferedImage)
	{
		return obtainImageData(format, bufferedImage, new HashMap<String,Object>());
	}
	
	/**
	 * Never returns null. A null image gives 0x0 with the requested format and an empty array, a
	 * format no ImageIO writer handles gives 0x0 with an empty format, and a write error gives
	 * null data; each fails hasValidImageData.
	 */
	public static ImageData obtainImageData(String format, BufferedImage bufferedImage, Map<String,Object> extraData)
	{
		if (bufferedImage == null)
			return new ImageData(0,0,format,new byte[0], extraData);
		try 
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			if (ImageIO.write(bufferedImage, format, byteArrayOutputStream))
				return new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), format, byteArrayOutputStream.toByteArray(), extraData);
			return new ImageData(0,0,"",new byte[0], extraData);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return new ImageData(0,0,"",null, extraData);
	}
	
	public static ImageData obtainImageData(MorenaImage image, int twainPixelType, int twainDepth, Map<String,Object> extraData)
	{
		Logger.getLogger("dvns.scan.morena.ImageUtils").log(Level.INFO, "obtainImageData(MI,"+twainPixelType+","+twainDepth+")");
		
		BufferedImage bufferedImage = ImageUtils.obtainBufferedImage(image, twainPixelType, twainDepth);
		return obtainImageData("png", bufferedImage, extraData);
	}

	public static ImageData getThumbnail(ImageData image)
	{
		//hard code thumbnails to be 85,110 (approximating standard paper)
		return getThumbnail(image, 85, 110);
	}

	/**
	 * Stretches to exactly width by height, scaling each axis on its own: a 1700x2200 source
	 * scales by 0.05 both ways, while a 1000x1000 one scales by 0.085 and 0.11. A null source
	 * gives null, and an undecodable one gives a 0x0 image with null data.
	 */
	public static ImageData getThumbnail(ImageData image, int width, int height)
	{
		if (image == null)
			return null;
		
		BufferedImage bufferedImage = obtainBufferedImage(image);

		if (bufferedImage == null)
			return new ImageData(0,0,"",null,image.extraData());

		BufferedImage preview = createBufferedImage(width, height);
		preview.createGraphics().drawRenderedImage(bufferedImage, AffineTransform.getScaleInstance(((double)width)/((double)bufferedImage.getWidth()), ((double)height)/((double)bufferedImage.getHeight())));
		
		// Re-encodes in the source's format, so a format with no ImageIO writer yields a 0x0
		// thumbnail.
		ImageData thumb = obtainImageData(image.getFormat(), preview, image.extraData());
		// Copies the text and dates, then refills the thumbnail's extra map through the live map
		// from extraData.
		thumb.setCreateDate(image.getCreateDate());
		thumb.setInfo(image.getInfo());
		thumb.setSource(image.getSource());
		thumb.setSourceDate(image.getSourceDate());
		Map<String,Object> extra = thumb.extraData();
		extra.clear();
		for (String k : image.extraData().keySet())
			extra.put(k, image.extraData().get(k));
		return thumb;
	}
}
