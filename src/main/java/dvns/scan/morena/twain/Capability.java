package dvns.scan.morena.twain;

import java.util.Arrays;

/**
 * One TWAIN capability of a source: its name, the values the source offers, its default, whether
 * the source lets it be set, and the value wanted for the next scan, null until one is set.
 */
public abstract class Capability<T>
{
	private String _name;
	protected T[] _values;
	private T _default;
	private boolean _supportsSet;
	private T _wanted;

	protected Capability(String name, T[] values, T defaultValue, boolean supportsSet)
	{
		_name = name;
		_values = values;
		_default = defaultValue;
		_supportsSet = supportsSet;
	}

	public String getName()
	{
		return _name;
	}

	public T getDefault()
	{
		return _default;
	}

	public boolean supportsSet()
	{
		return _supportsSet;
	}

	/**
	 * Only recorded here; ScannerConfig applies it to the source when it opens it for a scan.
	 */
	public void setWantedValue(T value)
	{
		_wanted = value;
	}

	public T getWantedValue()
	{
		return _wanted;
	}

	/**
	 * For example "ICAP_PIXELTYPE[0, 1, 2]".
	 */
	@Override
	public String toString()
	{
		return _name + Arrays.toString(_values);
	}
}
