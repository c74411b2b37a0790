/*
 * A capability whose offered values are always true then false, whatever the source reports.
 */
package dvns.scan.morena.twain;

public class BooleanCAP extends Capability<Boolean>
{
	public BooleanCAP(String name, Boolean defaultValue, boolean supportsSet)
	{
		super(name, new Boolean[] {Boolean.TRUE, Boolean.FALSE}, defaultValue, supportsSet);
	}
}
