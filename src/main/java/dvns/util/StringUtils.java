/*
 * Converts between bytes and text: lowercase hex output and its strict parser, HTML escaping for
 * display, and byte-order-mark aware decoding and encoding. decodeString first looks for a BOM
 * through the private BOM enum, strips it and decodes with that charset. Without a BOM, or if that
 * decode throws, it falls back to windows-1252, then ISO-8859-1, then the platform default, then
 * byte by byte. encodeString is the counterpart, writing UTF-8 with its BOM in front, so its
 * output decodes back through the BOM path.
 */
package dvns.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringUtils {

    public static String hexStringFromBytes(byte[] bArr) {

        StringBuffer sb = new StringBuffer(bArr.length*2);
        int value;
        for (int i = 0; i < bArr.length; i++) {

            // Masking maps a negative byte into 0-255, e.g. (byte)-1 becomes 255, printed "ff";
            // values under 16 get a leading zero so every byte takes two characters, e.g. 10
            // becomes "0a".
            value = bArr[i]&0xFF;
            if (value < 16) {
                sb.append(0);
            }
            sb.append(Long.toString(value,16));

        }

        return sb.toString();
    }

    public static byte[] bytesFromHexString (String hexString) {

        // A null argument fails here with NullPointerException; an empty string yields an empty
        // array.
        if (hexString.length() == 0) {
            return new byte[0];
        }

        String upperHexString = hexString.toUpperCase();

        IllegalArgumentException iae = null;

        // Only the first problem is reported: once an odd length is recorded, the character scan
        // below does not run.
        if (hexString.length()%2 == 1) {
            iae = new IllegalArgumentException(
                "dvns.util.StringUtils.bytesFromHexString(String hexString) was given a string with " 
                +hexString.length() + " which is not even, hex string lengths must"
                +"be multiples of 2!");
        }

        for (int i = 0; i < upperHexString.length() && iae == null; i++) {
            char c = upperHexString.charAt(i);
            // Checked after upper-casing, so "ff" and "FF" both pass; anything outside 0-9 and
            // A-F, such as a space or an "x", is rejected.
            if (c < '0' || (c > '9' && c < 'A') || c > 'F') {
                iae = new IllegalArgumentException(
                    "dvns.util.StringUtils.bytesFromHexString(String hexString) was given a string with an invalid character '"
                    +hexString.charAt(i)+"' at pos "+i+"!");
            }
        }

        if (iae != null) {
            throw iae;
        }


        byte[] bArr = new byte[upperHexString.length()/2];

        for (int i = 0; i < bArr.length; i++) {
            // Each pair parses to 0-255 and is narrowed, e.g. "0AFF" gives 10 and (byte)255, which
            // is -1.
            bArr[i] = (byte) Integer.parseInt(
               upperHexString.substring(2*i,2*i+2), 16);
        }

        return bArr;
    }

	/**
	 * Escapes text so it can be displayed in an HTML page.
	 * This includes converting characters with values greater
	 * than 159 to numeric character entities (ex: &#225;) and two
	 * spaces in a row so that the second space is changed to a
	 * &nbsp; so the text will wrap without losing formatting.
	 * @param raw original raw string
	 * @return Safe HTML string
	 */
	public static String escapeHTML(String raw) {
		StringBuffer fixed = new StringBuffer(raw.length());
		boolean lastWasSpace = false;
		for (int i = 0, length = raw.length(); i < length; i++) {
			char ch = raw.charAt(i);
			if (ch == ' ') {
				if (lastWasSpace) {
					// Resetting here alternates the output, so three spaces become space, &nbsp;,
					// space.
					lastWasSpace = false;
					fixed.append("&nbsp;");
				} else {
					lastWasSpace = true;
					fixed.append(' ');
				}
			} else {
				lastWasSpace = false;
				if (ch == '\"') {
					fixed.append("&quot;");
				} else if (ch == '&') {
					fixed.append("&amp;");
				} else if (ch == '<') {
					fixed.append("&lt;");
				} else if (ch == '>') {
					fixed.append("&gt;");
				} else if (ch == '\n') {
					fixed.append("<br/>");
				} else {
					int curCodePoint = raw.codePointAt(i);
					// A surrogate pair is one character and one entity.
					i += Character.charCount(curCodePoint) - 1;

					// Characters below 160, control characters included, are copied as they are;
					// from 160 up the decimal code point is written, e.g. 'é' becomes "&#233;".
					if (curCodePoint < 160) {
						fixed.append(ch);
					} else {
						fixed.append("&#");
						fixed.append(curCodePoint);
						fixed.append(';');
					}

				}

			}
		}
		return fixed.toString();
	}

	public static String decodeString(byte[] data)
	{
		// A recognised BOM takes priority over every fallback charset.
		BOM bom = detectBOM(data);

		if ( bom != null )
		{
			byte[] noBOM = bom.stripBOM(data);
			try
			{
				// If the BOM's charset could not be loaded, getCharset returned null and this
				// throws; control then drops to the fallbacks below, which decode the original
				// data with its BOM bytes still present.
				return decodeString(noBOM, bom.getCharset());
			}
			catch ( Throwable t )
			{
				System.err.println("Error decoding UTF string using '" + bom + "' : " + t);
				System.err.println("Undecodeable data: 0x" + hexStringFromBytes(noBOM));
				t.printStackTrace();
			}
		}
		Charset windows1252 = null;
		Charset latin1 = null;
		try
		{
			windows1252 = Charset.forName("windows-1252");
		} catch ( Throwable t ) {}
		try
		{
			latin1 = Charset.forName("ISO-8859-1");
		} catch ( Throwable t ) {}
		try
		{
			// A charset lookup that failed above leaves null here, so the helper throws and the
			// next fallback is tried.
			return decodeString(data, windows1252);
		}
		catch ( Throwable t )
		{
			System.err.println("Error decoding string using CP1252 : " + t);
			try
			{
				return decodeString(data, latin1);
			}
			catch ( Throwable t2 )
			{
				System.err.println("Error decoding string using ISO8859 : " + t2);
				try
				{
					return new String(data);
				}
				catch ( Throwable t3 )
				{
					System.err.println("Error letting system decode the string: " + t3);
					StringBuffer sb = new StringBuffer();
					// Last resort: each byte is decoded alone, first as windows-1252, then as
					// ISO-8859-1 if that threw or gave an empty string; a byte neither can decode
					// is dropped.
					for ( byte b : data )
					{
						byte[] tmp = new byte[1];
						tmp[0] = b;
						boolean didit = false;
						String c = "";
						try
						{
							c = decodeString(tmp, windows1252);
							didit = true;
						}
						catch ( Throwable t4 ) { }
						if ( !didit || c.length() < 1 )
						{
							try
							{
								c = decodeString(tmp, latin1);
								didit = true;
							}
							catch ( Throwable t6 ) { }
						}
						if ( didit )
						{
							sb.append(c);
						}
					}
					return sb.toString();
				}
			}
		}
	}

	private static String decodeString(byte[] data, Charset charset) throws UnsupportedEncodingException
	{
		// A null charset is raised as an exception so the callers' catch blocks move on to their
		// next fallback.
		if ( charset == null )
		{
			throw new NullPointerException("Not given a charset");
		}

		return new String(data, charset.name());
	}

	public static byte[] encodeString(String s) throws UnsupportedEncodingException
	{
		// The result starts with the three UTF-8 BOM bytes, even for an empty string.
		return encodeString(s, BOM.UTF8);
	}

	// encodes with the given BOM's charset and prepends that BOM
	private static byte[] encodeString(String s, BOM bom) throws UnsupportedEncodingException
	{
		byte[] data = s.getBytes(bom.getCharset().name());
		byte[] dataBOM = bom.getBOM();
		byte[] ret = new byte[dataBOM.length + data.length];
		System.arraycopy(dataBOM, 0, ret, 0, dataBOM.length);
		System.arraycopy(data, 0, ret, dataBOM.length, data.length);
		return ret;
	}

	private static BOM detectBOM(byte[] data)
	{
		// UTF-8 is tested first; its three mark bytes share no prefix with the other marks.
		if ( BOM.UTF8.dataHasBOM(data) )
			return BOM.UTF8;

		//make sure we detect UTF32LE
		if ( BOM.UTF32LE.dataHasBOM(data) )
			return BOM.UTF32LE;

		// The loop takes the first match in declaration order.
		for ( BOM bom : BOM.values() )
		{
			if ( bom.dataHasBOM(data) )
				return bom;
		}
		return null;
	}

	/**
	 * Each constant holds a charset name used for lookup, a second name returned by toString and
	 * used in error messages, and the mark bytes unpacked from an int.
	 */
	private enum BOM
	{
		//order matters!!
		UTF8("UTF-8", "UTF8", 3, 0x00EFBBBF),
		UTF32BE("UTF-32BE", "UTF_32BE", 4, 0x0000FEFF),
		UTF32LE("UTF-32LE", "UTF_32LE", 4, 0xFFFE0000),
		UTF16BE("UTF-16BE", "UnicodeBigUnmarked", 2, 0x0000FEFF),
		UTF16LE("UTF-16LE", "UnicodeLittleUnmarked", 2, 0x0000FFFE);

		private String _canonicalName;
		private String _name;
		private byte[] _bom;

		private BOM(String canonicalName, String name, int bomSize, int bomNumeric)
		{
			_canonicalName = canonicalName;
			_name = name;
			_bom = new byte[bomSize];
			// Bytes come from the low end of the int and fill the array from the last index back,
			// so UTF8 (size 3, 0x00EFBBBF) yields EF BB BF and the unused high byte is ignored.
			for ( int i = bomSize-1, shift = 0; i >= 0 ; i--, shift += 8 )
			{
				_bom[i] = (byte)( ( bomNumeric >> shift ) & 0x000000FF );
			}
		}

		@Override
		public String toString()
		{
			return getName();
		}

		public boolean dataHasBOM(byte[] data)
		{
			// Data shorter than the mark, including an empty array, never matches.
			if ( data.length < _bom.length )
			{
				return false;
			}
			for ( int i = 0; i < _bom.length; i++ )
			{
				if ( data[i] != _bom[i] )
				{
					return false;
				}
			}
			return true;
		}

		public byte[] stripBOM(byte[] data)
		{
			if ( !dataHasBOM(data) )
			{
				// Returns the same array, not a copy, when there is no mark; data that is only a
				// mark becomes an empty array.
				return data;
			}
			int bomLen = _bom.length;
			int dataSize = data.length - bomLen;
			byte[] newData = new byte[dataSize];
			if ( dataSize > 0 )
			{
				System.arraycopy(data, bomLen, newData, 0, dataSize);
			}
			return newData;
		}

		public byte[] getBOM()
		{
			// Returns a copy, so callers cannot change the stored mark.
			byte[] ret = new byte[_bom.length];
			System.arraycopy(_bom, 0, ret, 0, ret.length);
			return ret;
		}

		public String getCanonicalName()
		{
			return _canonicalName;
		}

		public String getName()
		{
			return _name;
		}

		public Charset getCharset()
		{
			Charset ret = null;
			try
			{
				// Gives null instead of throwing when the lookup fails; decodeString(byte[],
				// Charset) turns that null into an exception its callers catch.
				ret = Charset.forName(getCanonicalName());
			}
			catch ( Throwable t ) { System.err.println("Unable to obtain Charset '" + getCanonicalName() + "' with details " + t.getMessage()); }
			return ret;
		}
	}
}
