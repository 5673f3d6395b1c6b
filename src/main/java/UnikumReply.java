/*
 * Parses a reply packet of "\r"-separated tokens into a dp store, then serves lookups and value
 * formatting. parsePacket reads a numeric type from the first token. For RESULT, TIMEOUT or ERROR,
 * every later "name=value" token goes through addPar, which tracks whether it is inside a section
 * and inside a record and routes the pair to the header, the section's s or the section's r.
 * wts.XMLLAYOUT tokens go to a new LDProcessor instead. Afterwards find_SectionInit puts a section
 * into m_dpSect, which findinRecord, thereIsASelectionField and getSelectionField read, so it must
 * be called before them.
 */
import java.util.StringTokenizer;
import java.util.Vector;

class UnikumReply {
  /**
   * Receives every parsed pair; find and the section lookups read from it.
   */
  protected dp m_dp = new dp();
  /**
   * Section receiving pairs during parsing, later the section chosen by find_SectionInit; null
   * outside a section.
   */
  protected dpsection m_dpSect = null;
  /**
   * Count of wts.RECORD tags since the current section opened; 0 means pairs are section-level
   * rather than record data.
   */
  int  m_iRecord;
  public int  m_Type;
  protected String m_Packet=null;
  protected int m_record_count=0;

  /**
   * StringTokenizer treats consecutive separators as one, so no token is ever empty.
   */
  final protected String SEP="\r";

  public final static int RESULT = 2;
  public final static int TIMEOUT = 3;
  public final static int ERROR = 4;
  public final static int GETFILE = 5;

  private String m_sessionId;
  private boolean m_bSSL = false;

  /**
   * sessionId and bSSL are passed to each LDProcessor made while parsing.
   */
  public UnikumReply(String sessionId, String PacketData, boolean bSSL) {
    m_Packet = PacketData;
    m_sessionId = sessionId;
    m_bSSL = bSSL;
  }

  public UnikumReply(String sessionId, boolean bSSL) {
    this(sessionId, "", bSSL);
  }

  public UnikumReply(boolean bSSL){
    this(null, "", bSSL);
  }

  public void setPacket(String PacketData) {
    m_Packet = PacketData;
  }

  /**
   * Set packet to error-type
   */
  public void setPacketERROR()
  {
    // Gives "4\r", so a later parsePacket sets m_Type to ERROR, adds no pairs and returns true.
    m_Packet = ERROR + SEP;
  }

  public boolean parsePacket() {
    // A null packet, or one with no tokens such as "", returns false and leaves m_Type unchanged.
    if (m_Packet != null) {
      String parameter = "";
      StringTokenizer ParsedPacket = new StringTokenizer( m_Packet , SEP );
      while(ParsedPacket.hasMoreElements()) {
        // A non-numeric token makes parseInt throw NumberFormatException out of this method. A
        // type other than the four constants matches no case, and the next token is read as a
        // type.
        m_Type = getType(ParsedPacket.nextToken());
        switch(m_Type)  {
          case RESULT:
          case TIMEOUT:
          case ERROR:
            // All remaining tokens are taken as parameters, so only the first recognised type
            // token counts.
            while(ParsedPacket.hasMoreElements()) {
               parameter = getString(ParsedPacket);
               if (parameter.startsWith("wts.XMLLAYOUT")) {
                 try {
                   LDProcessor ldproc = new LDProcessor(m_sessionId, m_bSSL);
                   // skip the tag name and the following '='
                   ldproc.makeLayout(parameter.substring(14));
                 } catch (Exception e) {
                   // A failure while building the layout is logged, and parsing goes on with the
                   // next token.
                   us_pyra.uLog.Log("Exception creating LDProcessor: " + e.getMessage());
                   e.printStackTrace(System.out);
                 }
               } else {
                 this.addPar(parameter);
               }
            }
            return true;
          // GETFILE stops at once and returns false, leaving the rest of the packet unread.
          case GETFILE:
            us_pyra.uLog.Log("UR.ParsePacket m_Type=GETFILE");
            return false;
        }
      }
    }
    return false;
  }

  public void addPar(String sTagName, String sTagData){
    // Marker names match ignoring case; wts.SECTION opens a section named by its data and restarts
    // the record count.
    if (sTagName.equalsIgnoreCase("wts.SECTION")) {
      m_dpSect = m_dp.addSection(sTagData);
      m_iRecord=0;
    } else
    if (sTagName.equalsIgnoreCase("wts.SECTIONEND")) {
      m_dpSect = null;
      m_iRecord=0;
    } else
    if (sTagName.equalsIgnoreCase("wts.RECORD")) {
      m_iRecord++;
    }

    // For wts.SECTION=A, x=1, wts.RECORD=, c1=p, wts.RECORD=, c1=q, wts.SECTIONEND= the pairs
    // wts.SECTION=A and x=1 go to A's s. The first record adds names wts.RECORD and c1 with data
    // "" and p to r, and the second adds only the data "" and q. wts.SECTIONEND arrives with no
    // section open, so it lands in the header.
    if (m_dpSect != null && m_iRecord > 0) {
      // Only the first record's tag names become descriptors; later records add data alone, and
      // their names are not kept.
      if (m_iRecord==1) {
        m_dpSect.r.addDesc(sTagName);
      }
      m_dpSect.r.addData(sTagData);
    } else
    if (m_dpSect != null) {
      m_dpSect.s.add(sTagName, sTagData);
    } else {
      m_dp.add(sTagName, sTagData);
    }
  }

  public void addPar(String sTag){
    // Splits at the first '=', so "a=b=c" gives name "a" and data "b=c"; a tag with no '=' makes
    // substring(0, -1) throw StringIndexOutOfBoundsException.
    int iPos = sTag.indexOf( "=" );
    String sTagName = sTag.substring(0,iPos);
    String sTagData = sTag.substring(iPos+1,sTag.length());
    this.addPar(sTagName,sTagData);
  }

  public void setParNoDupl(String sTag, String sTagValue) {
    // not implemented
  }

  /**
   * Searches only header pairs, those added outside any section.
   */
  public String find(String sTag) {
    return m_dp.get(sTag);
  }

  /**
   * Throws if the section does not exist, since getSection then gives null.
   */
  public void find_SectionInit(String sSection) {
    m_dpSect = m_dp.getSection(sSection);
    // Kept for getSectionRecordCount, which returns 0 until this runs.
    m_record_count = m_dpSect.r.count();
  }

  public int getSectionRecordCount() {
    return m_record_count;
  }

  /**
   * Index 0 reads the section-level pairs and index n from 1 up reads record n-1, so index 1 is
   * the first record. An unknown section gives null from getSection and a NullPointerException
   * here.
   */
  public String findRecordInSection(String sSection, String sTag, int index) {
    dpsection dpSect = m_dp.getSection(sSection);
    if (index==0) {
      return dpSect.s.get(sTag);
    } else {
      return dpSect.r.get(sTag,index-1);
    }
  }

  /**
   * Same indexing as findRecordInSection, applied to the section chosen by find_SectionInit.
   */
  public String findinRecord(String sTag, int index) {
    if (index==0) {
      return m_dpSect.s.get(sTag);
    } else {
      return m_dpSect.r.get(sTag,index-1);
    }
  }

  public int thereIsASelectionField(int iFromWhere, int index) {
    // Passes the start position and the "$SEL" prefix to findBeginsWith on the current section's
    // s.
    return m_dpSect.s.findBeginsWith(iFromWhere,"$SEL");
  }

  public String getSelectionField(int ix) {
    return m_dpSect.s.gettag(ix);
  }

  public int getType() {
    return m_Type;
  }

  /**
   * The token must be a decimal int; the type constants are 2 to 5.
   */
  private int getType(String Token) {
    return Integer.parseInt(Token);
  }
  private String getString(StringTokenizer Token) {
    return Token.nextToken();
  }

  /**
   * Applies each code in vector order to the running value, so later codes see earlier results,
   * and codes matched by no branch are ignored. An empty input returns "" before any code, so
   * I-padding never applies to it. U and X1 both upper-case.
   */
  public String formatVariable(String variable, Vector formatcodes) {
    if (variable.equals("")) {
      return "";
    }

    String fcode;
    int  iL;
    char c;

    for (int i = 0; i < formatcodes.size(); i++) {
      fcode = (String)formatcodes.elementAt(i);
      if (fcode.equals("U")) {
        variable = variable.toUpperCase();
      }
      else if (fcode.equals("X1")) {
        variable = variable.toUpperCase();
      }
      else if (fcode.startsWith("I")) {
        // I<n> lower-cases and trims, then keeps the last n characters or left-pads with spaces to
        // width n. With I5, " ABCDEFG " gives "cdefg" and "Ab" gives "   ab".
        iL = Integer.parseInt(fcode.substring(1, fcode.length()));
        variable = variable.toLowerCase();
        variable =  variable.trim();
        if (variable.length() >= iL) {
          variable = variable.substring(variable.length() - iL, variable.length());
        }
        else {
          StringBuffer sbuff = new StringBuffer(iL);
          for (int j = 0; j < iL - variable.length(); j++) {
            sbuff.append(" ");
          }
          sbuff.append(variable);
          variable = sbuff.toString();
        }
      }
      else if (fcode.equals("X2")) {
        variable = variable.toLowerCase();
      }
      else if (fcode.equals("X3")) {
        // A one-character value leaves substring(1) empty; a value that an earlier code such as Z
        // emptied stays empty.
        if (variable.length() > 0)
          variable = variable.substring(0, 1).toUpperCase() + variable.substring(1).toLowerCase();
      }
      else if (fcode.equals("Z")) {
        // Only exactly "0" becomes ""; "00" or " 0" stay as they are.
        variable = (variable.equals("0") ? "" : variable);
      }
      else if (fcode.equals("W0")) { // Escape control characters, e.g. %
        StringBuffer sbuff = new StringBuffer(variable.length()+25);
        for (int ix = 0; ix < variable.length(); ix++) { // loop through variable
          c = variable.charAt(ix);
          // Each '%' and '$' is doubled, e.g. "5% $" gives "5%% $$".
          if (c == '%') {
            sbuff.append("%%");
          } else {
            if (c == '$') {
              sbuff.append("$$");
            } else {
              sbuff.append( c );
            }
          }
        }
        variable = sbuff.toString();		
      } else
      if (fcode.equals("W1")) {
        StringBuffer sbuff = new StringBuffer(variable.length()+4);
        for (int ix = 0; ix < variable.length(); ix++) { // loop through variable
          c = variable.charAt(ix);
          // A backslash goes before each apostrophe and backslash: "it's" gives "it\'s" and "a\b"
          // gives "a\\b".
          if (c == '\'') {
            sbuff.append("\\'");
          } else if (c == '\\') {
            sbuff.append("\\\\");
          } else {
            sbuff.append(c);
          }
        }
        variable = sbuff.toString();
      } else if (fcode.equals("W3")) {
        StringBuffer sbuff = new StringBuffer(variable.length()+12);
        for (int ix = 0; ix < variable.length(); ix++) { // loop through variable
          c = variable.charAt(ix);
          
          // "&quot;" becomes %22 as a unit, and ix skips its other five characters.
          if (c == '&' && ix+6 <= variable.length() && variable.substring(ix, ix+6).equals("&quot;")) {
            sbuff.append("%22");
            ix += 5;
          } else if (c > 0xFF) {
            sbuff.append("%3F");   // one byte a character: what Latin-1 cannot hold goes as '?'
          } else if (c > 0x7F || (c > 0x22 && c < 0x27) || c == 0x20 || c == 0x22 || c == 0x27 || c == 0x2B || c == 0x3D || c == 0x3F) { 
            sbuff.append("%");
            sbuff.append(Integer.toHexString(c));
          } else {
            sbuff.append(c);
          }
        }
        variable = sbuff.toString();
       
      } else if (fcode.equals("W4")) { //Replace <BR> -> \r\n
        StringBuffer sbuff = new StringBuffer(variable.length()+25);
        for (int ix = 0; ix < variable.length(); ix++) { // loop through variable
          c = variable.charAt(ix);
          
          // Only upper-case "<BR>" matches; the bound keeps four characters in reach, and ix += 3
          // plus the loop step move past it, so "a<BR>b" gives "a\r\nb".
          if (c == '<' && ix < variable.length()-3 && variable.substring(ix, ix+4).equals("<BR>")) {
            sbuff.append("\r\n");
            ix += 3;
          } else {
             sbuff.append(c);
          }
        }
        variable = sbuff.toString();
       
      } else if (fcode.equals("W5")) { // &#ddd;
        StringBuffer sbuff = new StringBuffer(variable.length()+12);
        for (int ix = 0; ix < variable.length(); ix++) { // loop through variable
          c = variable.charAt(ix);
          
          // An existing "&quot;" is copied whole, so its '&' is not turned into "&#38;".
          if (c == '&' && ix+6 <= variable.length() && variable.substring(ix, ix+6).equals("&quot;")) {
            sbuff.append("&quot;");
            ix += 5;
          } else if (c > 0x7F || (c > 0x22 && c < 0x27) || c == 0x22 || c == 0x27 || c == 0x2B || c == 0x3D || c == 0x3F) { 
            sbuff.append("&#");
            sbuff.append((int)c);
            sbuff.append(";");
          } else {
            sbuff.append(c);
          }
        }
        variable = sbuff.toString();
      } 
    }
    return variable;
  }
}
