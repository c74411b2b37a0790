package dvns.scan.morena;

import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

/**
 * The TWAIN sources found on the system and the one selected for scanning.
 */
public class ScannerConfig
{
	private TwainSourceInfo[] _sources = new TwainSourceInfo[0];
	private TwainSourceInfo _selected;

	/**
	 * Asks the TWAIN library for its sources and reads what each offers. The library is closed
	 * afterwards unless keepOpen.
	 */
	public void obtainScanningInfo(boolean keepOpen) throws Exception
	{
		TwainSource[] sources = TwainManager.listSources();
		TwainSourceInfo[] infos = new TwainSourceInfo[sources.length];
		for (int i = 0; i < sources.length; i++)
			infos[i] = new TwainSourceInfo(sources[i]);
		_sources = infos;
		if (!keepOpen)
			TwainManager.close();
	}

	public TwainSourceInfo[] getAvailableTwainSources()
	{
		return _sources;
	}

	public void setSelectedTwainSource(TwainSourceInfo source)
	{
		_selected = source;
	}

	public TwainSourceInfo getSelectedTwainSource()
	{
		return _selected;
	}

	/**
	 * Opens the selected source afresh, since a closed library closes the sources it gave out, and
	 * applies every value wanted on its capabilities. Null when the library no longer lists it.
	 */
	public TwainSource obtainConfiguredTwainSource() throws Exception
	{
		for (TwainSource source : TwainManager.listSources())
		{
			if (source.toString().equals(_selected.toString()))
			{
				_selected.applyWantedValues(source);
				return source;
			}
		}
		return null;
	}
}
