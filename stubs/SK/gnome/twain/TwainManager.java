/*
 * STAND-IN for the manager of the Morena TWAIN library, which no registry serves, written from
 * the calls that dvns makes. There is no TWAIN here: its sources are flatbeds named by the system
 * property twainstub.sources, comma-separated (unset or empty: none).
 */
package SK.gnome.twain;

import java.util.ArrayList;
import java.util.List;

public class TwainManager
{
	private static List<TwainSource> _handedOut = new ArrayList<TwainSource>();

	/**
	 * Opens the library and each source it lists, as new objects on every call.
	 */
	public static synchronized TwainSource[] listSources()
	{
		List<TwainSource> sources = new ArrayList<TwainSource>();
		for (String name : System.getProperty("twainstub.sources", "").split(","))
		{
			if (name.trim().length() > 0)
				sources.add(new TwainSource(name.trim()));
		}
		_handedOut.addAll(sources);
		return sources.toArray(new TwainSource[0]);
	}

	/**
	 * Closes the library, and with it every source handed out so far.
	 */
	public static synchronized void close()
	{
		for (TwainSource source : _handedOut)
			source.close();
		_handedOut.clear();
	}
}
