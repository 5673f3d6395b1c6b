/*
 * Fills [$field] and [$field:codes] placeholders in one tag with values from a UnikumReply record.
 * The tag is cut at its first '>' on construction. toQuery adds each placeholder's field name as a
 * wts.RETFIELD parameter to the UnikumData request. replace later substitutes the record's values,
 * HTML-escaped, and for records after index 0 rewrites the name attribute to name(index).
 */
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/******************************************************************
*
*	GENERIC synteX IS :
*
*	<..... keyword1="field name1" keyword2="field name2" ...... >
*
*	<RECORD TYPE="I" COLOR=SILVER><FONT FACE="Helvetica,Arial,Helv" SIZE=1>[$N]</FONT></RECORD>
*
******************************************************************/
public class GenericTag
{
	private String 		sTagLine;							// ex <RECORD TYPE="I" COLOR=SILVER><FONT FACE="Helvetica,Arial,Helv" SIZE=1>[$N]</FONT></RECORD>
	public String		name;
	private boolean		bWml;

	private int 			udataIndex = 0;
	private int				iFromIx = 0;
	private int 			numpar = 0;
	private UnikumData	UData = null;
	private UnikumReply	UReply = null;

	public GenericTag(boolean b, String s, UnikumData UD, UnikumReply UR, int i, int fi) throws IOException
	{
		bWml		= b;
		UData		= UD;
		UReply	= UR;
		udataIndex	= i;
		iFromIx		= fi;

		// With no '>' in s, indexOf gives -1, so the tag becomes the empty string and no
		// placeholders are found.
		sTagLine		= s.substring(0,s.indexOf('>') + 1);
		name			= readParameter(sTagLine,"name");
	}

	public void toQuery()
	{
		int iFrom	= 0;
		int iPos		= sTagLine.indexOf("[$");
		if(iPos < 0)
			return;
		int iPosEnd = sTagLine.indexOf("]",iPos);
		// A ':' before the ']' starts format codes, which are cut off so only the field is
		// requested: [$12:D2] registers $12.
		int iPosF	= sTagLine.indexOf(":",iPos);
		if(iPosF != -1 && iPosF < iPosEnd)
			iPosEnd = iPosF;

		String		sBuf;

		while(iPos >= 0 && iPosEnd > iPos)
		{
			sBuf = sTagLine.substring(iPos + 1 , iPosEnd);
			UData.addParNoDuplDataFromIx("wts.RETFIELD",sBuf,iFromIx);

			iPos		= sTagLine.indexOf("[$",iPosEnd);
			// When no further [$ exists, iPos is -1 and the loop ends; a missing ']' also ends it.
			iPosEnd	= sTagLine.indexOf("]",iPos);
			iPosF	= sTagLine.indexOf(":",iPos);
			if(iPosF != -1 && iPosF < iPosEnd)
				iPosEnd = iPosF;
		}
	}


	public String replace()
	{
		StringBuffer sb = new StringBuffer(sTagLine.length() + 80);
		int iFrom 		= 0;
		int iPosEnd;
		String sVal;

		for(int fi = sTagLine.indexOf("[$"); fi >= 0; fi = sTagLine.indexOf("[$",iPosEnd) )
		{
			sb.append(sTagLine.substring(iFrom,fi));			// Add the scrap field up to next [$xxx]
			iPosEnd = sTagLine.indexOf("]",fi);			// Search for the closing bracket.
			String sBuf = sTagLine.substring(fi + 1 , iPosEnd);

			if(sBuf.equals("$TIMESTAMP"))
			{
				Date now  = new Date();
				sb.append("tmst="+ now.getTime());
			}

			int fi0; if((fi0 = sBuf.indexOf(":")) != -1)		// format-code?
			{
				int fi1 = fi0;
				Vector fcodes = new Vector(4);

				// Splits the codes after ':' so that each code ends at a character not followed by
				// a digit or '.': for $12:D2N this yields D2 and N.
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

			// A null value drops the placeholder entirely.
			if(sVal != null)
				sb.append(escapeAttribute(sVal));

			// Copying resumes just past the ']' so the brackets never reach the output.
			iFrom = iPosEnd + 1;
		}

		sb.append(sTagLine.substring(iFrom));

		// Record 0 keeps its name. At index 3 a name of qty becomes qty(3), with quotes restored
		// only when tagPos.bFnutt is set.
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


	public boolean hasData()
	{
		if(sTagLine == null)
			return false;

		int iPos = sTagLine.indexOf("[$");
		if(iPos < 0)
			return false;
		return(true);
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
	 * Replaces the five HTML-special characters with entities so values can sit inside attribute
	 * values; null stays null.
	 */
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
