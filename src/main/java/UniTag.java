/**
 * Finds the value of key=value inside a tag; iStart/iEnd include the surrounding quotes,
 * iStartData/iEndData do not.
 */
class UniTag
{
  int iStart;
  int iStartData;
  int iEnd;
  int iEndData;
  boolean bFnutt;

/**
 * Key matching ignores case, but positions index tag itself, which the lowercase copy mirrors in
 * length.
 */
boolean getPos(String tag, String key)
{
	int nFirst = 0;
	int nLast = 0;
	int nLength = 0;
	int nCorrection = 0;

  key = key.toLowerCase();
  String ltag = tag.toLowerCase();

  nFirst = keyAt(ltag, key + '=', 0);
  if (nFirst == -1)  // Krävs eller is texas tillåtet?
  {
    // Allows spaces between key and '=', e.g. "width = 5"; a key followed by spaces then anything
    // other than '=' counts as not found.
    nFirst = keyAt(ltag, key + ' ', 0);
    if (nFirst == -1)
      return false;
    nLast = ltag.indexOf(' ', nFirst);
    // A tag that ends in spaces after the key, or right after '=', has no value: not found.
    while (nLast < ltag.length() && ltag.charAt(nLast) == ' ')
      nLast++;
    if (nLast < ltag.length() && ltag.charAt(nLast) == '=')
      nCorrection = nLast;
    else
      return false;
  }
  else
    nCorrection = ltag.indexOf('=', nFirst);

  nCorrection++;

	// Hitta första legala startpositionen:
  while (nCorrection < tag.length() && tag.charAt(nCorrection) == ' ')
	  nCorrection++;
  // Example: for tag <a href="x y">, iStart points at the opening quote and iStartData one past
  // it.
  iStartData = nCorrection;
  iStart = nCorrection;

  try
  {
    // Data kan liggas med och utan citationstecken:
    if (tag.charAt(nCorrection) == '"')
    {
      bFnutt = true;
      nCorrection++;
      iStartData++;
      nLast = tag.indexOf('"', nCorrection);

      // nLength makes iEnd include the closing quote; an unclosed quote falls back to the next '>'
      // or the end of the tag.
      if (nLast != -1) // Finns det ett end quote?
              nLength = 1;
      else
              nLength = 0;
    }
		else
    {
			bFnutt = false;
			// An unquoted value ends at the next space, else at '>', else at the end of the tag.
			nLast = tag.indexOf(' ', nCorrection);
    }

		if (nLast == -1)
    {
      nLast = tag.indexOf('>', nCorrection);
    }

    if (nLast == -1)
    {
      nLast = tag.length();
    }

    iEndData = nLast;
    iEnd = nLast;
    iEnd += nLength;
  }
  catch (StringIndexOutOfBoundsException e)
  {
    us_pyra.uLog.Log("X", key + "=" + tag.substring(nCorrection));
    us_pyra.uLog.Log("X", e.toString());
    return(false);
  }
  return (true);
}

/**
 * Same as getPos(tag, key) but only matches a key at or after startPos.
 */
boolean getPos(String tag, String key, int startPos)
{
  int nFirst = 0;
  int nLast = 0;
  int nLength = 0;
  int nCorrection = 0;
	
  key = key.toLowerCase();
  String ltag = tag.toLowerCase();

  nFirst = keyAt(ltag, key + '=', startPos);
  if (nFirst == -1)  // Krävs eller is texas tillåtet?
  {
    nFirst = keyAt(ltag, key + ' ', startPos);
    if (nFirst == -1)
      return false;
    nLast = ltag.indexOf(' ', nFirst);
    while (nLast < ltag.length() && ltag.charAt(nLast) == ' ')
      nLast++;
    if (nLast < ltag.length() && ltag.charAt(nLast) == '=')
      nCorrection = nLast;
    else
      return false;
  }
  else
    nCorrection = ltag.indexOf('=', nFirst);

  nCorrection++;

  // Hitta första legala startpositionen:
  while (nCorrection < tag.length() && tag.charAt(nCorrection) == ' ')
	  nCorrection++;

  iStartData = nCorrection;
  iStart = nCorrection;

  try
  {
    // Data kan liggas med och utan citationstecken:
    if (tag.charAt(nCorrection) == '"')
    {
      bFnutt = true;
      nCorrection++;
      iStartData++;
      nLast = tag.indexOf('"', nCorrection);

      if (nLast != -1) // Finns det ett end quote?
              nLength = 1;
      else
              nLength = 0;
    }
    else
    {
      bFnutt = false;
      nLast = tag.indexOf(' ', nCorrection);
    }

    if (nLast == -1)
    {
      nLast = tag.indexOf('>', nCorrection);
    }

    if (nLast == -1)
    {
      nLast = tag.length();
    }

    iEndData = nLast;
    iEnd = nLast;
    iEnd += nLength;
  }
  catch (StringIndexOutOfBoundsException e)
  {
    us_pyra.uLog.Log("X", key + "=" + tag.substring(nCorrection));
    us_pyra.uLog.Log("X", e.toString());
    return(false);
  }
  return (true);
}
/**
 * Where s (the key and what follows it) stands in ltag at or after from, with the key starting a
 * word, so "name" is not found inside "xmlname"; -1 if it does not.
 */
private static int keyAt(String ltag, String s, int from)
{
  int n = ltag.indexOf(s, from);
  while (n > 0 && Character.isLetterOrDigit(ltag.charAt(n - 1)))
    n = ltag.indexOf(s, n + 1);
  return n;
}
} // End of UniTag
