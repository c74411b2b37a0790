/*
 * STAND-IN for a TWAIN source of the Morena library, written from the calls that dvns makes: a
 * flatbed with no feeder whose glass holds the image file named by the system property
 * twainstub.image, taken as 300 dpi. It offers pixel types 0 (BW), 1 (GRAY) and 2 (RGB), each
 * with its own bit depths, and X and Y resolutions from 75 to 600 dpi.
 */
package SK.gnome.twain;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TwainSource
{
	private static final Object[] PIXEL_TYPES = {0, 1, 2};
	// Indexed by pixel type.
	private static final Object[][] BIT_DEPTHS = {{1}, {8, 16}, {24}};
	private static final Object[] RESOLUTIONS = {75.0, 100.0, 150.0, 200.0, 300.0, 600.0};
	private static final Object[] BOOLEANS = {Boolean.TRUE, Boolean.FALSE};
	private static final double GLASS_DPI = 300.0;

	private String _name;
	private Map<String,Object> _values = new HashMap<String,Object>();
	private boolean _open = true;
	private int _pagesLeft = 1;

	TwainSource(String name)
	{
		_name = name;
		_values.put("ICAP_PIXELTYPE", 2);
		_values.put("ICAP_BITDEPTH", 24);
		_values.put("ICAP_XRESOLUTION", 300.0);
		_values.put("ICAP_YRESOLUTION", 300.0);
		_values.put("CAP_INDICATORS", Boolean.TRUE);
	}

	/**
	 * The values offered for a capability, the bit depths being those of the current pixel type;
	 * null for one this source lacks, such as CAP_FEEDERENABLED.
	 */
	public Object[] getSupportedValues(String capability)
	{
		if (capability.equals("ICAP_PIXELTYPE"))
			return PIXEL_TYPES;
		if (capability.equals("ICAP_BITDEPTH"))
			return BIT_DEPTHS[getPixelType()];
		if (capability.equals("ICAP_XRESOLUTION") || capability.equals("ICAP_YRESOLUTION"))
			return RESOLUTIONS;
		if (capability.equals("CAP_INDICATORS"))
			return BOOLEANS;
		return null;
	}

	public Object getValue(String capability)
	{
		return _values.get(capability);
	}

	public boolean isSettable(String capability)
	{
		return getSupportedValues(capability) != null;
	}

	/**
	 * Takes only an offered value. A new pixel type brings its first bit depth.
	 */
	public void setValue(String capability, Object value)
	{
		checkOpen();
		Object[] offered = getSupportedValues(capability);
		if (offered == null || !Arrays.asList(offered).contains(value))
			throw new IllegalArgumentException(_name + " does not offer " + capability + "=" + value);
		_values.put(capability, value);
		if (capability.equals("ICAP_PIXELTYPE"))
			_values.put("ICAP_BITDEPTH", BIT_DEPTHS[getPixelType()][0]);
	}

	public int getPixelType()
	{
		return (Integer)_values.get("ICAP_PIXELTYPE");
	}

	public int getBitDepth()
	{
		return (Integer)_values.get("ICAP_BITDEPTH");
	}

	/**
	 * The stand-in has no window of its own to show or hide.
	 */
	public void setVisible(boolean visible)
	{
	}

	/**
	 * A flatbed holds one page.
	 */
	public boolean hasMoreImages()
	{
		return _pagesLeft > 0;
	}

	/**
	 * Scans the glass at the current resolution in the current pixel type.
	 */
	public BufferedImage scanPage() throws IOException
	{
		checkOpen();
		String file = System.getProperty("twainstub.image");
		if (file == null)
			throw new IOException("Nothing on the glass of " + _name + ": twainstub.image is not set");
		BufferedImage glass = ImageIO.read(new File(file));
		if (glass == null)
			throw new IOException("Not an image: " + file);
		int width = (int)Math.round(glass.getWidth() * (Double)getValue("ICAP_XRESOLUTION") / GLASS_DPI);
		int height = (int)Math.round(glass.getHeight() * (Double)getValue("ICAP_YRESOLUTION") / GLASS_DPI);
		int[] types = {BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_INT_RGB};
		BufferedImage page = new BufferedImage(width, height, types[getPixelType()]);
		Graphics2D g = page.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(glass, 0, 0, width, height, null);
		g.dispose();
		_pagesLeft--;
		return page;
	}

	void close()
	{
		_open = false;
	}

	private void checkOpen()
	{
		if (!_open)
			throw new IllegalStateException(_name + " is closed");
	}

	@Override
	public String toString()
	{
		return _name;
	}
}
