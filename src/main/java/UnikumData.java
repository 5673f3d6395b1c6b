import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

// ****************************************
// UnikumData
// ****************************************
class UnikumData
{
	protected int m_Type;
	protected int m_iParCount;
	protected int m_iParCountMax;
	protected String[] m_sTag;
  protected String m_Packet=null;
  protected int m_find_from=0, m_find_to=0;
  protected int m_record_count=0;
	
  public final int DEF_NPARS = 2000;
  protected final String SEP="\r";
  public final int QUERY=1;
  public final int RESULT=2;
  public final int TIMEOUT=3;
  public final int ERROR=4;
  public final int GETFILE=5;

  public static int nCounter = 0;
	
	/**
	 * Takes raw packet text; nothing is parsed until parsePacket is called.
	 */
	public 	UnikumData(String PacketData)
	{
		m_Packet=PacketData;
	}

	public 	UnikumData()
	{
	}

	public void setPacket(String PacketData)
	{
		m_Packet=PacketData;
	}

	/**
	 * Replaces the packet with a bare ERROR-type header and no parameters.
	 */
	public void setPacketERROR()
	{
		m_Packet=ERROR+SEP;
	}

	// Parsar inkommande PacketData
	// <type>\r <parTag\r> <parTag\r> <parTag\r>
	public boolean parsePacket()
	{      
                String sTag;
 		StringTokenizer ParsedPacket;

		if (m_Packet != null)
  		{
                	// StringTokenizer merges adjacent separators, so empty fields are dropped and
                	// do not count as parameters.
                	ParsedPacket = new StringTokenizer(m_Packet,SEP);
                	while (ParsedPacket.hasMoreElements())
                	{
  				// A non-numeric type field throws NumberFormatException; an unknown type number
  				// returns false.
  				m_Type=getType(ParsedPacket.nextToken());
  				switch (m_Type)
  				{
  					case QUERY:
  						setInit(0);
  						while (ParsedPacket.hasMoreElements())
  						{
  								sTag=getString(ParsedPacket);
  								addPar(sTag);
  						}
  						return(true);
  					case RESULT:
  						setInit(0);
						while (ParsedPacket.hasMoreElements())
						{
								sTag=getString(ParsedPacket);
  								addPar(sTag);
						}
  						return(true);
					  case TIMEOUT:
						// TIMEOUT, ERROR and GETFILE allow only 40 parameters; further ones are
						// logged and dropped.
						setInit(40);
						while (ParsedPacket.hasMoreElements())
						{
							sTag=getString(ParsedPacket);
							addPar(sTag);
						}
						return(true);
					case ERROR:
						setInit(40);
						while (ParsedPacket.hasMoreElements())
						{
							sTag=getString(ParsedPacket);
							addPar(sTag);
						}
						return(true);
					case GETFILE:
						{
						setInit(40);
						String sFileName="";
						String sFileType="";
						String sFileDir=System.getProperty("file.separator")+
									"JavaWebServer1.1.3"+System.getProperty("file.separator")+
									"public_html"+System.getProperty("file.separator")+
									"tmp";
						boolean bEnd=false;
						while (ParsedPacket.hasMoreElements())
						{
							sTag=getString(ParsedPacket);
							boolean bAddPar=true;
							// A $FILENAME sent by the peer is dropped and replaced by one built
							// from wts.FILETYPE.
							if (sTag.startsWith("$FILENAME"))
							{
								bAddPar = false;
							}	
							else if (sTag.startsWith("wts.FILETYPE"))
							{
								sFileType=sTag.substring(sTag.indexOf('=')+1);
								sFileName=System.getProperty("file.separator")+
										"tmp"+System.getProperty("file.separator")+
										"xxx"+
										"."+sFileType.toLowerCase();
								// The stored path is relative to public_html, while sFileName
								// becomes the full path used for writing.
								addPar("$FILENAME",sFileName);
								sFileName=System.getProperty("file.separator")+
											"JavaWebServer1.1.3"+System.getProperty("file.separator")+
											"public_html"+
											sFileName;
								bAddPar = false;
							}
							else if (sTag.startsWith("wts.END"))
							{
								bEnd = true;
							}	
							if (bAddPar) 
  								addPar(sTag);
							// Stops at wts.END; everything after it in the raw packet is file
							// content, not parameters.
							if (bEnd) 
								break;
						}
									
						if (bEnd)
						{
							String sEndPattern = "wts.END=\r";
							// wts.SIZE must be present and numeric, otherwise this throws.
							int iSize = Integer.parseInt(find("wts.SIZE"));
							// The first end pattern ends the parameters, as in the loop above; the
							// content after it may contain the pattern too.
							int iFromPos = m_Packet.indexOf(sEndPattern);
							int iCheckSum = 0;
							int iChks;
							try
							{
								iChks = Integer.parseInt(find("wts.CHECKSUM"));
							}
							catch (Exception checke)
							{
								iChks = 0;
							}
							if (iFromPos > 0) 
							{
								FileWriter		fw = null;
								int i;

								iFromPos += sEndPattern.length();

								// A missing or zero wts.CHECKSUM skips the check. The checksum is
								// the sum of the char values of the first wts.SIZE content chars.
								if (iChks != 0) {
									for (i = iFromPos; i < (iFromPos+iSize) && i < m_Packet.length(); i++) 
									{
										iCheckSum += m_Packet.charAt(i);
									}
								}
								if ((iCheckSum != iChks) && (iChks != 0))
								{
									us_pyra.uLog.Log("X", "Checksum error: file="+sFileName+
														"Checksum="+iCheckSum+"Given checksum="+iChks);
								}
								else
								{
									try 
									{
										// The write goes ahead only when the canonical path lies
										// below the tmp folder.
										if (!isInsideFolder(sFileName, sFileDir))
											throw new IOException("Invalid file name "+sFileName);
										fw = new FileWriter(sFileName);
										// Writes through to the end of the packet, whatever
										// wts.SIZE says.
										for (i = iFromPos; i < m_Packet.length(); i++) 
										{
											fw.write(m_Packet.charAt(i));
										}
										fw.close();
									}
									catch (IOException ioe) 
									{
										try { if (fw != null) fw.close(); } catch (IOException ioe2) { }
										us_pyra.uLog.Log("X", "Error writing to "+sFileName);
									}  	
								}
							}
						}
						else
						{
							us_pyra.uLog.Log("A", "Filewrite type 5 error");
						}	
						// Returns true even when the checksum fails or the write fails; those
						// cases are only logged.
						return(true);
						}
					default:
						return(false);
  				}
				}
                }
		return(false);
	}

	// Bygger upp ett UnikumData paket av given typ, t ex. QUERY, RESULT.
	public String buildPacket(int type)
	{
		StringBuffer newPacket = new StringBuffer();
		switch (type)
		{
			case QUERY:
			case RESULT:
			{
				newPacket.append(type+SEP);
				for (int ix=0; ix<m_iParCount; ix++)
				{
					newPacket.append(m_sTag[ix]);
					newPacket.append(SEP);
				}
			}
			break;
		}
		return(newPacket.toString());
	}

	// Initierar paketstrukturen med ett maximalt antal parametrar
	public void setInit(int nPars)
	{
		// 0 selects the default of 2000. Every call discards the parameters already stored.
		if (nPars==0)
			nPars=DEF_NPARS;
  		m_iParCountMax=nPars;
		m_sTag=new String[nPars]; 
  		m_iParCount=0;
	}

	// Funktioner för att sätta parametrar i paketet.
	public void addPar(String sTag)
	{
  		if (m_iParCount>=m_iParCountMax)
		{
			us_pyra.uLog.Log("S","MaxParCount reached "+m_iParCount+" Max="+m_iParCountMax);
        		return;
		}
  		m_sTag[m_iParCount]=sTag.trim();
		m_iParCount++;
	}

	public void addPar(String sTag, String sTagValue)
	{
		if (m_iParCount>=m_iParCountMax)
		{
			us_pyra.uLog.Log("S","MaxParCount reached "+m_iParCount+" Max="+m_iParCountMax);
			return;
		}
  		m_sTag[m_iParCount]=(sTag+'='+sTagValue).trim();
		m_iParCount++;
	}

	// Funktioner för att sätta parametrar i paketet.
	public void addParNoDupl(String sTag, String sTagValue)
	{
		if (m_iParCount>=m_iParCountMax)
		{
			us_pyra.uLog.Log("S","MaxParCount reached "+m_iParCount+" Max="+m_iParCountMax);
			return;
		}

  for (int ix=0; ix<m_iParCount; ix++)
	{
		if (m_sTag[ix].startsWith(sTag+"="))
		{
			return;
		}
	}

  		m_sTag[m_iParCount]=(sTag+'='+sTagValue).trim();
		m_iParCount++;
	}


	/**
	 * Skips the add when any parameter from iFromIndex on already has this exact value, whatever
	 * its name.
	 */
	public void addParNoDuplDataFromIx(String sTag, String sTagValue, int iFromIndex)
	{
		if (m_iParCount>=m_iParCountMax)
		{
			us_pyra.uLog.Log("S","MaxParCount reached "+m_iParCount+" Max="+m_iParCountMax);
			return;
		}

		for (int ix=iFromIndex; ix<m_iParCount; ix++)
		{
			if (sTagValue.equals(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1)))
			{
				return;
			}
		}
  		m_sTag[m_iParCount]=(sTag+'='+sTagValue).trim();
		m_iParCount++;
	}


	/**
	 * Replaces only the first existing sTag; when sTag is absent nothing is added.
	 */
	public void setParNoDupl(String sTag, String sTagValue)
	{
		for (int i=0; i<m_iParCount; i++)
		{
			if (m_sTag[i].startsWith(sTag+"="))
			{
				m_sTag[i]=(sTag+"="+sTagValue).trim();
				return;
			}
		}
	}


	// Returnerar värdet av f…R°kad Tag.
	// Om parametern ej finns så returneras "" (True KØlla ej på detta i anropande funktion).
	public String find(String sTag)
	{
  		// The name must be followed directly by '=', so "a" does not match "ab=1".
  		for (int ix=0; ix<m_iParCount; ix++)
		{
			if (m_sTag[ix].startsWith(sTag+"="))
				return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
		}          
		return("");
	}

	// Returnerar värdet f…R°ken Tag och index
	public String find(String sTag, int index)
	{
  		// Matches indexed names of the form name(index)=value, e.g. find("x",2) reads "x(2)=7" and
  		// returns "7".
  		for (int ix=0; ix<m_iParCount; ix++)
		{
			if (m_sTag[ix].startsWith(sTag+"("+index+")="))
				return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
		}          
		return("");
	}

	// ==========================================================
	// För att initiera da att men börjar leta sSection så måste
	// find_SectionInit anropas.
	public void find_SectionInit(String sSection) {
		m_find_from=0;
		m_find_to=0;
        m_record_count=0;
		for (int ix=0; ix<m_iParCount; ix++) {
			// Another opening marker for the same section restarts the range from that point.
			if (m_sTag[ix].equals("wts.SECTION="+sSection))
				m_find_from = ix+1;
            if (m_find_from>0 && m_find_to==0) {
                if (m_sTag[ix].startsWith("wts.RECORD=")) {
                    m_record_count++;
                }
            }
			if (m_sTag[ix].equals("wts.SECTIONEND="+sSection)) {
				m_find_to = ix;
                return;
            }
		}
      // Om ej explicit stängd med wts.SECTIONEND
      if (m_find_from>0 && m_find_to==0)
         m_find_to = m_iParCount;
	}
	// ==========================================================
    public int getSectionRecordCount() {
        return (m_record_count);
    }
	// Inom section s söker, om ingen record s söker frest utanfra records.
	public String findinRecord(String sTag, int index) {
        int counted=0;
		if (index==0) {
  		    for (int ix=m_find_from; ix<m_find_to; ix++)
		    {
                if (m_sTag[ix].startsWith("wts.RECORD="))
				    return("");
                if (m_sTag[ix].startsWith("wts.SECTIONEND="))
				    return("");
			    if (m_sTag[ix].startsWith(sTag+'='))
				    return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
                if (m_sTag[ix].startsWith(sTag+'('))
				    return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
		    }
		}
		else {
  		    for (int ix=m_find_from; ix<m_find_to; ix++)
		    {
                if (m_sTag[ix].startsWith("wts.RECORD=")) {
                    counted++;
                    if (counted!=index)
                        continue;
                    // Record found
                    for (int ik=ix+1; ik<m_find_to; ik++) {
                        if (m_sTag[ik].startsWith("wts.RECORD"))   // the record ends here
                            break;
                        if (m_sTag[ik].startsWith(sTag+'='))
                                return(m_sTag[ik].substring(m_sTag[ik].indexOf('=')+1));
                        if (m_sTag[ik].startsWith(sTag+'('))
                                return(m_sTag[ik].substring(m_sTag[ik].indexOf('=')+1));
                    }
                    return("");
                }
		    }
		}
		return("");
	}


	// Inom section s söker detta fält men börja inte frst efter index
	public int thereIsASelectionField(int iFromWhere, int index) {
        int counted=0;
		if (iFromWhere==0) {
            iFromWhere = m_find_from;
        }
		if (index==0) {
  		    for (int ix=iFromWhere; ix<m_find_to; ix++)
		    {
                if (m_sTag[ix].startsWith("$SEL"))
				    return(ix);
            }
		}
		else {
  		    // The record match is by prefix, so index 1 also matches "wts.RECORD=12".
  		    for (int ix=iFromWhere; ix<m_find_to; ix++)
		    {
                if (m_sTag[ix].startsWith("wts.RECORD="+index)) {
                    // Record found
                    for (int ik=ix+1; ik<m_find_to; ik++) {
                        if (m_sTag[ik].startsWith("wts.RECORD"))   // the record ends here
                            break;
                        if (m_sTag[ik].startsWith("$SEL"))
                            return(ik);
                    }
                }
            }
		}
		// -1: nothing was found.
		return(-1);
	}

	public String getSelectionField(int iFromWhere) {
        return(m_sTag[iFromWhere]);
    }

	// ==========================================================
	// Letar efter taggen inom aktuell section.
	public String findInSection(String sTag) {
  		for (int ix=m_find_from; ix<m_find_to; ix++)
		{
			if (m_sTag[ix].startsWith(sTag+"="))
				return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
		}          
		return("");
	}

	// Letar efter taggen med index inom aktuell section.
	public String findInSection(String sTag, int index) {
  		for (int ix=m_find_from; ix<m_find_to; ix++)
		{
			if (m_sTag[ix].startsWith(sTag+"("+index+")="))
				return(m_sTag[ix].substring(m_sTag[ix].indexOf('=')+1));
		}          
		return("");
	}

	// =======================================================================
	// Returnerar typen av paketet.
	public int getType()
	{
		return(m_Type);
	}

	public int getParCount()
	{
		return(m_iParCount);
	}

	public String getTag(int iIndex)
	{
  		if (iIndex>=m_iParCount)
		{
			return("");
		}
		else
			return(m_sTag[iIndex]);
	}
	
	private int getType(String Token)
	{
		return(Integer.parseInt(Token));
	}
	
	private int getLength(String Token)
	{
		return(Integer.parseInt(Token));
	}

	private String getString(StringTokenizer Token)
	{
		return(Token.nextToken());
	}

	/**
	 * Compares canonical paths so that ".." and links cannot leave the folder; the added separator
	 * keeps "tmpx" from matching "tmp".
	 */
	private boolean isInsideFolder(String sPath, String sFolder) throws IOException
	{
		String sBase = new File(sFolder).getCanonicalPath();
		String sTarget = new File(sPath).getCanonicalPath();
		return(sTarget.startsWith(sBase + File.separator));
	}

} // End of class UnikumData
