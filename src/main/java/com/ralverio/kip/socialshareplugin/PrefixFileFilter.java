package com.ralverio.kip.socialshareplugin;

import java.io.File;
import java.io.FileFilter;

// implement java.io's FileFilter interface.
// This lets us select only files with names that begin with our prefix
public class PrefixFileFilter implements FileFilter
{
	private String prefixString;

	public PrefixFileFilter(String zPrefixString)
	{
		prefixString = zPrefixString;
	}

	@Override
	public boolean accept(File zFile)
	{
		// Case-sensitive match on the bare file name; an empty prefix accepts every file.
		return zFile.getName().startsWith(prefixString);
	}
}
