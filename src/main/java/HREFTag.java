/*
 * Rewrites a link tag whose HREF holds $field references, filling them from record udataIndex of a
 * UnikumReply. The constructor keeps the tag up to its first '>', reads href and name, and counts
 * the references. toQuery registers each referenced field as a wts.RETFIELD parameter in the
 * UnikumData request. toString later substitutes the values, percent-encoding a few characters and
 * HTML-escaping them, and replaces $RECIX in the name attribute; in WML mode it fills [$field]
 * placeholders through toStringWML instead.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/******************************************************************
*
*	LINK synteX IS :
*
*	<A HREF="http://www.microsoft.com" target="_top" NAME="text to show (some like [$40]">LINKCELL </A>
*	<A HREF="http://[$15]+[$16]+[$17]+[$2]+[$3]" target="_top">LINKCELL </A>
*	<A HREF="$17项$2项$3" target="_top">LINKCELL </A>
*
******************************************************************/
public class HREFTag
{
	private boolean		bWml;
	private boolean		timestamp;
	private String		at;								// the WMLTag itself ex: <A HREF="http://[$369]:[$372]/init?mpc_FNr=\[H\]&mpc_LoginType=\[A\]&mpc_Company=\[B\]&mpc_EnvironmentNumber=\[J\]&" name="[$50]">[$50]</A>
	private String		href;
	private String		name;
	private String		hrefValue;
	private int			numpar;								// number of parameters in the hreftag

	private int 		udataIndex = 0;
	private int			iFromIx = 0;
	private UnikumData	UData = null;
	private UnikumReply	UReply = null;
	private final boolean bDEBUG = false;


	public HREFTag(boolean b, String s, UnikumData UD, UnikumReply UR, int i, int fi) throws IOException
	{
		this(b, s, UD, UR, i, fi, false);
	}
	

	public HREFTag(boolean b, String s, UnikumData UD, UnikumReply UR, int i, int fi, boolean timestamp) throws IOException
	{
		// Everything after the first '>' is dropped, and without a '>' the tag is empty.
		at			= s.substring(0,s.indexOf('>') + 1);


		bWml		= b;
		this.timestamp = timestamp;
		UData		= UD;
		UReply		= UR;
		udataIndex	= i;
		iFromIx		= fi;

		href		= readParameter(at,"href");
		name		= readParameter(at,"name");

		numpar		= countParameter(href);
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
	 * Counts the $ references in hreftag, leaving out any reference directly followed by '='
	 * because that one names a parameter: for x.jsp?$12=$40 the result is 1. In WML mode $$ skips
	 * the first '$', and $( jumps to the next '$'.
	 */
	int countParameter(String hreftag)
	{
		char c = '\0';

		if(hreftag	== null)
			return(0);

		int iPos	= hreftag.indexOf('$');

		if(bWml)
		{
			c = hreftag.charAt(iPos + 1);
			if(c == '$')
					++iPos;
			else if(c == '(')
				iPos = hreftag.indexOf('$',iPos + 1);
		}

		if(iPos < 0)
			return(0);
		int iNum = 0;


		while(iPos >= 0)
		{
			++iPos;
			// After the scan, c holds the first character CharOK rejects, or the last character
			// when the reference runs to the end.
			for(; iPos < hreftag.length() ;++iPos)
			{
				c = hreftag.charAt(iPos);
				if(!UniDnr.CharOK(c))
					break;
			}

			if(c != '=')
				iNum++;
			iPos = hreftag.indexOf('$',iPos + 1);

			if(bWml && iPos >= 0 && iPos < hreftag.length())
			{
				c = hreftag.charAt(iPos + 1);
				if(c == '$')
						++iPos;
				else if(c == '(')
					iPos = hreftag.indexOf('$',iPos + 1);
			}

		}
		return(iNum);
	}


	public boolean hasData()
	{
		// A name containing a $ field also counts as data.
		return numpar > 0 || (name != null && name.indexOf("$") != -1);
	}


	/**
	 * Walks href the same way toString does and adds every referenced field name, with its '$', as
	 * a wts.RETFIELD parameter to UData; for ?$12=$40 only $40 is added.
	 */
	public void toQuery()
	{
			UniTag		tagPos = new UniTag();
			String		s = at;
			char c		= '\0';
			int		 	iPosStart;
			int			iPos;
			int 		iPosEnd = 0;
			StringBuffer	sBuf;

			if(tagPos.getPos(s,"href"))
			{
				iPosStart=iPos	= href.indexOf('$');

				if(bWml)
				{
					iPosStart = iPos;
					if(iPos >= 0)
					{
						c = href.charAt(iPos + 1);
						if(c == '$')
							++iPos;
						else if(c == '(')
							iPos = href.indexOf('$',iPos + 1);
					}
					iPosStart = iPos;
				}

				if(iPos >= 0)
				{
					while(iPos >= 0)
					{
						sBuf = new StringBuffer("$");
						++iPos;
						for(; iPos < href.length() ;++iPos)
						{
							c = href.charAt(iPos);
							// Stopping also at '$' and '.' separates adjacent references and file
							// suffixes: $12.gif yields $12.
							if(!UniDnr.CharOK(c) || c == '$' || c == '.')
								break;
							sBuf.append(c);
						}

						if(c != '=')
							UData.addParNoDuplDataFromIx("wts.RETFIELD",sBuf.toString(),iFromIx);

						iPosEnd = iPos;
						// Searching from iPos itself lets a '$' that ended the scan start the next
						// reference, so $12$13 yields both.
						iPosStart = iPos = href.indexOf('$',iPos );

						if(bWml)
						{
  						iPosStart = iPos;
							if(iPos >= 0)
							{
								c = href.charAt(iPos + 1);
								if(c == '$')
									++iPos;
								else if(c == '(')
									iPos = href.indexOf('$',iPos + 1);
							}
							iPosStart = iPos;
						}
					}
				}
			}
	}


	public String toString()
	{
		if(bWml)
			return toStringWML();

		UniTag		tagPos = new UniTag();
		String		s = at;
		StringBuffer	sBuf;

		StringBuffer	sBuf2		= new StringBuffer(100);
		char c		= '\0';
		int		 	iPosStart;
		int			iPos;
		int 		iPosEnd = 0;

		String 			s1;

		if(tagPos.getPos(s,"href"))
		{
			iPosEnd = 0;
			// References after the '?' are written as query parameters. Those before it, or in an
			// href without '?', become plain values.
			int iPosQuery = href.indexOf('?');
			iPosStart=iPos	= href.indexOf('$');

			if(iPos >= 0)
			{
				// Copies the tag up to where the href value starts, restoring the opening quote
				// when tagPos.bFnutt is set.
				sBuf2.append(s.substring(0 , tagPos.iStart));
				if(tagPos.bFnutt)
					sBuf2.append("\"");

				while(iPos >= 0)
				{
					sBuf = new StringBuffer("$");
					++iPos;
					for(; iPos < href.length() ;++iPos)
					{
						c = href.charAt(iPos);
						if(!UniDnr.CharOK(c) || c == '$' || c == '.')
							break;
						sBuf.append(c);
					}

					// Copies the literal href text between the previous reference and this one
					// unchanged.
					sBuf2.append(href.substring(iPosEnd , iPosStart));
					s1 = sBuf.toString();

					// $TIMESTAMP and $RECIX match in any letter case and produce tmst=<current
					// millis> and the record index instead of a field value.
					if(s1.toUpperCase().equals("$TIMESTAMP"))
					{
						Date now  = new Date();
						sBuf2.append("tmst=" + now.getTime());
					}
					else if(s1.toUpperCase().equals("$RECIX"))
					{
						sBuf2.append(String.valueOf(udataIndex));
					}
					else if(iPosQuery > 0 && iPos > iPosQuery)
					{
						//** ********* <A HREF="adrivvz1_list.jsp?[$355]=754" target="_top">[$355]</A>

						if(s1.equals("$SELECT"))
						{
							// Writes every selection field the reply reports for this record,
							// joined by '&', until thereIsASelectionField returns zero or less. A
							// field equal to the one just written is skipped, so only consecutive
							// repeats are dropped.
							boolean bOne = false;
							int iIndex = 0;
							String selfield = "";
							while((iIndex = UReply.thereIsASelectionField(iIndex+1,udataIndex)) > 0)
							{
								if(selfield.equals(UReply.getSelectionField(iIndex)))
									continue;
								if(bOne)
									sBuf2.append("&");
								sBuf2.append(escapeAttribute(encodeSpecials(UReply.getSelectionField(iIndex))));
								selfield = UReply.getSelectionField(iIndex);
								bOne = true;
							}
						}
						else
						{
							// The reference itself stays as the parameter name: ?$12 becomes
							// ?$12=<value of $12>.
							sBuf2.append(s1);
							if(c != '=')
							{
								sBuf2.append('=');
								sBuf2.append(escapeAttribute(encodeSpecials(UReply.findinRecord(s1,udataIndex))));
							}
							else if(iPos + 1 < href.length())  // Check for $name=$field type statements
							{
								// For ?$355=$40 the name is kept and the value of $40 follows the
								// '='. For ?$12=754 nothing is added here, and =754 is copied
								// later as literal text.
								if(href.charAt(iPos + 1) == '$')
								{
									++iPos;
									sBuf = new StringBuffer("$");
									++iPos;
									for(; iPos < href.length() ;++iPos)
									{
										c = href.charAt(iPos);
										if(!UniDnr.CharOK(c) || c == '$' || c == '.')
											break;
										sBuf.append(c);
									}
									s1 = sBuf.toString();
									sBuf2.append('=');
									sBuf2.append(escapeAttribute(encodeSpecials(UReply.findinRecord(s1,udataIndex))));
								}
							}
						}
					}
					else
					{
						//** <A href="detail.jsp?id=[$14]"><B>Details</B></A>
						sBuf2.append(escapeAttribute(encodeSpecials(UReply.findinRecord(s1,udataIndex))));
					}

					// iPosEnd marks where the next literal copy starts, so text consumed above,
					// such as =$40, is not copied twice.
					iPosEnd = iPos;
					iPosStart = iPos = href.indexOf('$',iPos );

					if(bWml)
					{
  						iPosStart = iPos;
						if(iPos >= 0)
						{
							c = href.charAt(iPos + 1);
							if(c == '$')
								++iPos;
							else if(c == '(')
								iPos = href.indexOf('$',iPos + 1);
						}
						iPosStart = iPos;
					}
				}

				// Only this tail of the href is percent-encoded; literal text between references
				// is copied as is.
				sBuf2.append(encodeSpecials(href.substring(iPosEnd)));
				if(tagPos.bFnutt)
					sBuf2.append("\"");
				sBuf2.append(s.substring(tagPos.iEnd));
				s = sBuf2.toString();
			}
		}

		if(tagPos.getPos(s,"name"))
		{
			if(name != null && !name.equals(""))
			{
				iPos = name.indexOf("$RECIX");
				if(iPos >= 0)
				{
					sBuf2 = new StringBuffer(100);
					sBuf2.append(s.substring(0,tagPos.iStart));
					if(tagPos.bFnutt)
						sBuf2.append("\"");
					sBuf2.append(name.substring(0,iPos));
					sBuf2.append(String.valueOf(udataIndex));
					// Skipping six characters drops $RECIX, so a name of row$RECIX at index 4
					// becomes row4.
					sBuf2.append(name.substring(iPos+6));									// remove $RECIX from name.
					if(tagPos.bFnutt)
					sBuf2.append("\"");

					sBuf2.append(s.substring(tagPos.iEnd));
					s = sBuf2.toString();
				}
			}
		}
		
		return(s);
	}

	/**
	 * Fills [$field] and [$field:codes] placeholders anywhere in the tag, not only in href, with
	 * HTML-escaped record values. Past record 0 it appends (index) to the name, and format codes
	 * split as in GenericTag.replace.
	 */
	public String toStringWML()
	{
		StringBuffer sb = new StringBuffer(at.length() + 80);
		int iFrom 		= 0;
		int iPosEnd;
		String sVal;

		for(int fi = at.indexOf("[$"); fi >= 0; fi = at.indexOf("[$",iPosEnd) )
		{
			sb.append(at.substring(iFrom,fi));			// Add the scrap field up to next [$xxx]
			iPosEnd = at.indexOf("]",fi);			// Search for the closing bracket.
			String sBuf = at.substring(fi + 1 , iPosEnd);

			if(sBuf.equals("$TIMESTAMP"))
			{
				Date now  = new Date();
				sb.append("tmst="+ now.getTime());
			}

			int fi0; if((fi0 = sBuf.indexOf(":")) != -1)		// format-code?
			{
				int fi1 = fi0;
				Vector fcodes = new Vector(4);

				for(int fi2 = fi1 + 1; fi2 < sBuf.length(); ++fi2)
					{
					if(fi2 < sBuf.length() - 1 && (Character.isDigit(sBuf.charAt(fi2+1)) || sBuf.charAt(fi2+1) == '.'))
						continue;
					fcodes.addElement(sBuf.substring(fi1+1,fi2+1));
					fi1 = fi2;
					}

				sVal = UReply.formatVariable(UReply.findinRecord(sBuf.substring(0,fi0),udataIndex),fcodes);
			}
			else
				sVal = UReply.findinRecord(sBuf,udataIndex);

			if(sVal != null)
				sb.append(escapeAttribute(sVal));

			iFrom = iPosEnd + 1;
		}

		sb.append(at.substring(iFrom));

		if(udataIndex > 0)
		{
			UniTag tagPos		= new UniTag();
			String	sBuf		= sb.toString();

			if(tagPos.getPos(sBuf,"name"))
			{
				sb	= new StringBuffer(sBuf.length() + 5);

				sb.append(sBuf.substring(0,tagPos.iStart));
				if(tagPos.bFnutt)
					sb.append("\"");
				sb.append(name);
				sb.append("(");
				sb.append(udataIndex);							// add record number to name.
				sb.append(")");
				if(tagPos.bFnutt)
					sb.append("\"");
				sb.append(sBuf.substring(tagPos.iEnd));
			}
		}

		return sb.toString();
	}

	/**
	 * Percent-encodes space, '+' and the eight listed Latin letters by their Latin-1 code (Ö
	 * becomes %D6) and passes every other character through; in must not be null.
	 */
	public static String encodeSpecials(String in)
	{
		StringBuffer sBuff = new StringBuffer();
		char c;
		int ix;


		for(ix = 0; ix < in.length(); ++ix)
			{
			c = in.charAt(ix);
			switch(c)
				{
				case '\u0020':
					sBuff.append("%20");
					break;
				case '\u002b':
					sBuff.append("%2B");
					break;

				case '\u00C5': // Å
					sBuff.append("%C5");
					break;
				case '\u00E5': // å
					sBuff.append("%E5");
					break;
				case '\u00C4': // Ä
					sBuff.append("%C4");
					break;
				case '\u00E4': // ä
					sBuff.append("%E4");
					break;
				case '\u00D6': // Ö
					sBuff.append("%D6");
					break;
				case '\u00F6': // ö
					sBuff.append("%F6");
					break;
				case '\u00C9': // É
					sBuff.append("%C9");
					break;
				case '\u00E9': // é
					sBuff.append("%E9");
					break;

				default:
					sBuff.append(c);
					break;
				}
			}

		return sBuff.toString();
	}

	/**
	 * HTML-escapes the five markup-significant characters so values can be placed inside a quoted
	 * attribute; null stays null.
	 */
	static String escapeAttribute(String s)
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
