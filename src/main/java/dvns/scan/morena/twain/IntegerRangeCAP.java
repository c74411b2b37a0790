/*
 * A capability over Integer values, such as pixel types or bit depths; getRange returns the stored
 * array itself.
 */
package dvns.scan.morena.twain;

public class IntegerRangeCAP extends Capability<Integer>
{
	public IntegerRangeCAP(String name, Integer[] range, Integer defaultValue, boolean supportsSet)
	{
		super(name, range, defaultValue, supportsSet);
	}

	public Integer[] getRange()
	{
		return _values;
	}
}
