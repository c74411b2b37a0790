/*
 * Holds one encoded image as its bytes, format name and pixel size, plus free-form text, two dates
 * and a map of extra values. Decoding and thumbnail making are handed to ImageUtils, which also
 * builds most instances.
 */
package dvns.scan.morena;

import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ImageData
{

	public static String SAVEINDOC = "SaveToDocumentInfoForCreate";
	
	private int _width, _height;
	private String _format;
	private byte[] _data;
	private String _source;
	private String _info;
	private Date _created;
	private Date _sourceDate;
	
	/**
	 * Package-visible and returned live by extraData, so callers and ImageUtils.getThumbnail
	 * change it in place.
	 */
	Map<String,Object> _extra;
	
	/**
	 * extra must not be null; its entries are copied into a new map, so later changes to the
	 * caller's map don't reach this object. Both dates start as the same construction time.
	 */
	public ImageData(int width, int height, String format, byte[] data, Map<String,Object> extra)
	{
		_width = width;
		_height = height;
		_format = format;
		_data = data;
		_source = "";
		_info = "";
		_sourceDate = _created = new Date();
		_extra = new HashMap<String,Object>();
		for (String k : extra.keySet())
			_extra.put(k, extra.get(k));
	}
	
	public int getWidth()
	{
		return _width;
	}
	
	public int getHeight()
	{
		return _height;
	}
	
	public String getFormat()
	{
		return _format;
	}
	
	/**
	 * Returns the stored array itself, so writes to it change this image.
	 */
	public byte[] getData()
	{
		return _data;
	}
	
	public String getSource()
	{
		return _source;
	}
	
	public String getInfo()
	{
		return _info;
	}
	
	public Date getCreateDate()
	{
		return _created;
	}
	
	public Date getSourceDate()
	{
		return _sourceDate;
	}
	
	public void setSource(String s)
	{
		_source = s;
	}
	
	public void setInfo(String s)
	{
		_info = s;
	}
	
	public void setCreateDate(Date d)
	{
		_created = d;
	}
	
	public void setSourceDate(Date d)
	{
		_sourceDate = d; 
	}
	
	public Map<String,Object> extraData()
	{
		return _extra;
	}
	
	/**
	 * True only when both sides are at least 1 and format and data are non-empty; every empty
	 * result built by ImageUtils has width 0 and so fails here.
	 */
	public boolean hasValidImageData()
	{
		if (this.getWidth() < 1)
			return false;
		if (this.getHeight() < 1)
			return false;
		
		if (this.getFormat() == null)
			return false;
		if (this.getFormat().length() < 1)
			return false;
		
		if (this.getData() == null)
			return false;
		if (this.getData().length < 1)
			return false;
		
		return true;
	}
	
	public BufferedImage getImage()
	{
		return ImageUtils.obtainBufferedImage(this);
	}
	
	public ImageData createThumb()
	{
		return ImageUtils.getThumbnail(this);
	}
	
	@Override
	public String toString()
	{
		return "ImageData " + (getData() == null ? "no data" : getData().length) + " @ " + _width + "x" + _height;
	}
}
