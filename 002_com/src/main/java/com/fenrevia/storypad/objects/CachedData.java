/*
 * Keeps an ordered list of text lines that callers append to, read back by index, replace whole or
 * reset to empty.
 */
package com.fenrevia.storypad.objects;

import java.util.Vector;

public final class CachedData
{
  private Vector<String> cachedDataFile = new Vector<>();

  public final void resetCachedLines()
  {
  	cachedDataFile = new Vector<>();
  }

  public final int getSize()
  {
  	return cachedDataFile.size();
  }

  public final void setCachedLine(String line)
  {
  	cachedDataFile.addElement(line);
  }
  
  protected final void fillCache(Vector<String> data)
  {
  	// Adopts the caller's Vector itself rather than copying its lines.
  	cachedDataFile=data;
  }

  public final String getCachedLine(int ii)
  {
  	return cachedDataFile.elementAt(ii);
  }
  
}
