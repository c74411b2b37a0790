/*
 * STAND-IN for the image of the Morena library, written from the calls that dvns makes: creating
 * one scans a page of the source. It produces its pixels all at once when production starts,
 * handing on to the JDK's MemoryImageSource.
 */
package SK.gnome.morena;

import SK.gnome.twain.TwainSource;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

public class MorenaImage implements ImageProducer
{
	private int _width, _height;
	private MemoryImageSource _pixels;

	public MorenaImage(TwainSource source) throws IOException
	{
		BufferedImage page = source.scanPage();
		_width = page.getWidth();
		_height = page.getHeight();
		int[] rgb = page.getRGB(0, 0, _width, _height, null, 0, _width);
		_pixels = new MemoryImageSource(_width, _height, rgb, 0, _width);
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	public void addConsumer(ImageConsumer ic)
	{
		_pixels.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic)
	{
		return _pixels.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic)
	{
		_pixels.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic)
	{
		_pixels.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		_pixels.requestTopDownLeftRightResend(ic);
	}
}
