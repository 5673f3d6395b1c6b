//
// Alla strängar är försedda med Unicode-tecken:
public class UniString
{
	protected StringBuffer sBuf;
	protected int          iPos = 0;
	protected int          iMark[] = new int[20];

  public UniString()
  {
		sBuf = new StringBuffer();
  }

  public UniString(int iLength)
  {
		sBuf = new StringBuffer(iLength);
  }

  public UniString(String sBuffer)
  {
		sBuf = new StringBuffer(sBuffer);
  }

	protected void append(char ch)
	{
		sBuf.append(ch);
	}

  /**
   * Returns the next char as an int and advances, or -1 once the cursor is at the end.
   */
  protected int read()
  {
		if (iPos >= sBuf.length())
			return -1;
		else
			return sBuf.charAt(iPos++);
  }

  protected void unread()
  {
		if (iPos > 0)
  		iPos--;
	}

  /**
   * iLevel must be 0 to 19; marks at other levels are independent, so nested backtracking can use
   * one level each.
   */
  protected void mark(int iLevel)
  {
		iMark[iLevel] = iPos;
	}

  protected void reset(int iLevel)
  {
		iPos = iMark[iLevel];
	}

} // End of UniString
