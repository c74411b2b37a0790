package dvns.scan.morena;

import SK.gnome.twain.TwainSource;

import dvns.scan.morena.twain.BooleanCAP;
import dvns.scan.morena.twain.Capability;
import dvns.scan.morena.twain.DoubleRangeCAP;
import dvns.scan.morena.twain.IntegerRangeCAP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a TWAIN source offers, read once while it is open, and the values wanted for its scans.
 * It outlives the source it was read from, so a scan opens the source again (ScannerConfig).
 */
public class TwainSourceInfo
{
	private String _name;
	private Map<String,Capability<?>> _caps = new HashMap<String,Capability<?>>();
	// A source offers the bit depths of its current pixel type, so they are read for each one.
	private Map<Integer,IntegerRangeCAP> _bitDepths = new HashMap<Integer,IntegerRangeCAP>();

	public TwainSourceInfo(TwainSource source)
	{
		_name = source.toString();
		putCapability(booleanCAP(source, "CAP_FEEDERENABLED"));
		putCapability(booleanCAP(source, "CAP_INDICATORS"));
		IntegerRangeCAP pixelTypes = integerRangeCAP(source, "ICAP_PIXELTYPE");
		putCapability(pixelTypes);
		if (pixelTypes != null)
		{
			for (Integer pixelType : pixelTypes.getRange())
			{
				source.setValue("ICAP_PIXELTYPE", pixelType);
				_bitDepths.put(pixelType, integerRangeCAP(source, "ICAP_BITDEPTH"));
			}
			source.setValue("ICAP_PIXELTYPE", pixelTypes.getDefault());
		}
		DoubleRangeCAP xRes = doubleRangeCAP(source, "ICAP_XRESOLUTION");
		DoubleRangeCAP yRes = doubleRangeCAP(source, "ICAP_YRESOLUTION");
		putCapability(xRes);
		putCapability(yRes);
		// "simple resolution" sets X and Y together, so it offers the values both have.
		if (xRes != null && yRes != null)
		{
			List<Double> both = new ArrayList<Double>(Arrays.asList(xRes.getRange()));
			both.retainAll(Arrays.asList(yRes.getRange()));
			putCapability(new DoubleRangeCAP("simple resolution", both.toArray(new Double[0]),
			                                 xRes.getDefault(), xRes.supportsSet() && yRes.supportsSet()));
		}
	}

	/**
	 * Null for a capability the source lacks. ICAP_BITDEPTH gives the bit depths of the wanted
	 * pixel type, or of the default one while none is wanted.
	 */
	public Capability<?> getCapability(String name)
	{
		if (name.equals("ICAP_BITDEPTH"))
		{
			IntegerRangeCAP pixelType = (IntegerRangeCAP)_caps.get("ICAP_PIXELTYPE");
			if (pixelType == null)
				return null;
			Integer wanted = pixelType.getWantedValue();
			return _bitDepths.get(wanted != null ? wanted : pixelType.getDefault());
		}
		return _caps.get(name);
	}

	/**
	 * Sets every wanted value on the open source: the pixel type before its bit depth, and the
	 * simple resolution, when wanted, over both X and Y.
	 */
	void applyWantedValues(TwainSource source)
	{
		String[] names = {"CAP_FEEDERENABLED", "CAP_INDICATORS", "ICAP_PIXELTYPE", "ICAP_BITDEPTH",
		                  "ICAP_XRESOLUTION", "ICAP_YRESOLUTION"};
		for (String name : names)
		{
			Capability<?> cap = getCapability(name);
			if (cap != null && cap.getWantedValue() != null)
				source.setValue(name, cap.getWantedValue());
		}
		Capability<?> simple = _caps.get("simple resolution");
		if (simple != null && simple.getWantedValue() != null)
		{
			source.setValue("ICAP_XRESOLUTION", simple.getWantedValue());
			source.setValue("ICAP_YRESOLUTION", simple.getWantedValue());
		}
	}

	private void putCapability(Capability<?> cap)
	{
		if (cap != null)
			_caps.put(cap.getName(), cap);
	}

	private static BooleanCAP booleanCAP(TwainSource source, String name)
	{
		if (source.getSupportedValues(name) == null)
			return null;
		return new BooleanCAP(name, (Boolean)source.getValue(name), source.isSettable(name));
	}

	private static IntegerRangeCAP integerRangeCAP(TwainSource source, String name)
	{
		Object[] values = source.getSupportedValues(name);
		if (values == null)
			return null;
		return new IntegerRangeCAP(name, Arrays.copyOf(values, values.length, Integer[].class),
		                           (Integer)source.getValue(name), source.isSettable(name));
	}

	private static DoubleRangeCAP doubleRangeCAP(TwainSource source, String name)
	{
		Object[] values = source.getSupportedValues(name);
		if (values == null)
			return null;
		return new DoubleRangeCAP(name, Arrays.copyOf(values, values.length, Double[].class),
		                          (Double)source.getValue(name), source.isSettable(name));
	}

	/**
	 * The source's name.
	 */
	@Override
	public String toString()
	{
		return _name;
	}
}
