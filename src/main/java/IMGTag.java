/*
 * Fills the first $field reference inside an IMG tag's SRC attribute with a value the caller
 * supplies. The constructor keeps the tag up to its first '>' and extracts the reference, such as
 * $1001. A caller checks isSrcDatafield, reads srcDataField to learn which field to fetch and
 * stores the fetched value with setSrcDataValue. toString then writes the tag with that value,
 * HTML-escaped, in place of the reference.
 */
import java.io.IOException;

/******************************************************************
*
*	IMG synteX IS :
*
*	<IMG SRC="unikum/images/$1001" WIDTH=24 HEIGHT=49 ALIGN=BOTTOM BORDER=0>
*
******************************************************************/
public  class IMGTag
{
	private String at;
	private String name;
	private String src;
	private String srcValue;

	private final boolean bDEBUG = false;


	public static void main(String arg[]) throws IOException
	{
		// Since no value is set, srcValue still holds the reference, so the printed tag keeps it
		// as it was apart from HTML escaping.
		IMGTag it = new IMGTag("<IMG SRC=\"unikum/images/$1001\" WIDTH=24 HEIGHT=49 ALIGN=BOTTOM BORDER=0>");
		System.err.println(it.toString());
	}

	public IMGTag(String s) throws IOException
	{
		at		= s.substring(0,s.indexOf('>') + 1);
		name	= readParameter(at,"name");
		src		= readParameter(at,"src");
		srcValue= subParameter(src);
	}

	String readParameter(String tag, String key)
	{
		UniTag	tagPos	= new UniTag();

		if(tagPos.getPos(tag,key))
		{
			return(tag.substring(tagPos.iStartData,tagPos.iEndData));
		}

		return(null);
	}

	/**
	 * Returns $ plus the run of CharOK characters after the first '$', or null when src is missing
	 * or holds no '$'.
	 */
	String subParameter(String srctag)
	{
		if(srctag	== null)
			return(null);

		int iPos	= srctag.indexOf('$');
		if(iPos < 0)
			return(null);

		StringBuffer sBuf = new StringBuffer("$");
		char c = '\0';

		++iPos;
		for(; iPos < srctag.length() ;++iPos)
		{
			c = srctag.charAt(iPos);
			if(!UniDnr.CharOK(c))
				break;
			sBuf.append(c);
		}

		return(sBuf.toString());
	}

	public boolean isSrcDatafield()
	{
		if(src == null)
			return(false);

		return(src.indexOf('$') >= 0);
	}

	public String name()
	{
		return(name);
	}


	public String srcDataField()
	{
		return(srcValue);
	}

	public void setSrcDataValue(String sValue)
	{
		srcValue = sValue;
	}


	public String toString()
	{
		UniTag		tagPos = new UniTag();
		String		s = at;
		StringBuffer	sBuf;

		sBuf		= new StringBuffer(100);
		char 		c		= '\0';
		int			iPos;
		int		 	iPosStart;


		if(tagPos.getPos(s,"src"))
		{
			iPosStart = iPos = src.indexOf('$');
			if(iPos < 0)
				return(s);

			sBuf.append(s.substring(0 , tagPos.iStart));
			if(tagPos.bFnutt)
				sBuf.append("\"");
			++iPos;
			for(; iPos < src.length() ;++iPos)
			{
				c = src.charAt(iPos);
				if(!UniDnr.CharOK(c))
					break;
			}

			// toString skips exactly the characters subParameter collected, so the value replaces
			// the whole reference and the rest of src is kept.
			sBuf.append(src.substring(0,iPosStart));
			sBuf.append(escapeAttribute(srcValue));
			sBuf.append(src.substring(iPos));

			if(tagPos.bFnutt)
				sBuf.append("\"");
			sBuf.append(s.substring(tagPos.iEnd));
			s = sBuf.toString();
		}
		return(s);
	}

	private static String escapeAttribute(String s)
	{
		if(s == null)
			return(null);
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for(int ix = 0; ix < s.length(); ++ix)
		{
			char c = s.charAt(ix);
			switch(c)
			{
				case '&':	sb.append("&amp;");	break;
				case '<':	sb.append("&lt;");	break;
				case '>':	sb.append("&gt;");	break;
				case '"':	sb.append("&quot;");	break;
				case '\'':	sb.append("&#39;");	break;
				default:	sb.append(c);		break;
			}
		}
		return sb.toString();
	}
}
