/*
 * Accepts a file only when its bare name, not its path, starts with the given prefix, matched
 * case-sensitively.
 */
package com.draverex.iwyksigparty.socialshareplugin;

import java.io.File;
import java.io.FileFilter;

public class PrefixFileFilter implements FileFilter
{
	private String prefixString;
	
	public PrefixFileFilter (String zPrefixString)
	{
		prefixString = zPrefixString;
	}
	
	public boolean accept (File zFile)	
	{
		return zFile.getName ().startsWith (prefixString);
	}
}
