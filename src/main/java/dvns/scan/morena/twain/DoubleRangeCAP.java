/*
 * A capability over Double values; getRange returns the stored array itself, not a copy.
 */
package dvns.scan.morena.twain;

public class DoubleRangeCAP extends Capability<Double>
{
	public DoubleRangeCAP(String name, Double[] range, Double defaultValue, boolean supportsSet)
	{
		super(name, range, defaultValue, supportsSet);
	}

	public Double[] getRange()
	{
		return _values;
	}
}
