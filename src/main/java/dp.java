// dp = DataPack
class dp {
  /**
   * Header pairs: each add appends a name to the descriptors and its data alongside.
   */
  protected dpdb m_Header   = new dpdb(20,20);
  /**
   * Section names sit in m_Desc and their dpsection objects in m_Data at the same positions.
   */
  protected dpdb m_Sections = new dpdb(10,10);

  public  dp() {}

  /**
   * A repeated name is appended again rather than replacing the earlier one.
   */
  public  void   add(String sName, String sData) {
                   m_Header.addDesc(sName);
                   m_Header.addData(sData);
  }

  public  String get(String sName) {
                   return m_Header.get(sName);
  }

  public  int    firsttag() {
                   return m_Header.firsttag();
  }
  public  int    nexttag() {
                   return m_Header.nexttag();
  }
  public  String gettag(int ix) {
                   return m_Header.gettag(ix);
  }
  public  void trim() {
    m_Header.trim();    
  }

  public  dpsection addSection(String sName) {
                   dpsection sect = new dpsection();

                   // Name and object are appended together so positions stay paired; a repeated
                   // name adds a second section that getSection, taking indexOf's first match,
                   // never returns.
                   m_Sections.m_Desc.addElement(sName);
                   m_Sections.m_Data.addElement(sect);
                   return sect;
  }
  /**
   * An unknown name gives null.
   */
  public  dpsection getSection(String sName) {
                   int iIndex = m_Sections.m_Desc.indexOf(sName);
                   return iIndex < 0 ? null : (dpsection) m_Sections.m_Data.elementAt(iIndex);
  }
  /**
   * Gives -1 for an unknown name, the same test getSection uses to return null.
   */
  public  int getSectionIndex(String sName) {
                   return m_Sections.m_Desc.indexOf(sName);
  }
  /**
   * An index outside the list makes elementAt throw.
   */
  public  dpsection getSectionObject(int iIndex) {
                   return (dpsection) m_Sections.m_Data.elementAt(iIndex);
  }
  
  /**
   * Fills a header pair and two sections, each with three section pairs, two record names and six
   * data values, then prints lookups by name and index before a long lookup loop.
   */
  static public void main(String[] args) {
    dp        MAIN = new dp();
    dpsection SECT;

    MAIN.add("wts.SESSION","XYZ");
    MAIN.trim();

    SECT = MAIN.addSection("TEST");
    System.err.println("data is "+MAIN.get("wts.SESSION"));
    SECT.s.add("$10000", "tiotusen");
    SECT.s.add("$10001", "tiotusen och ett");
    SECT.s.add("$10002", "tiotusen och tv\u00e5");
    SECT.s.trim();
    SECT.r.addDesc("A1");
    SECT.r.addDesc("A2");

    SECT.r.addData("dataA1");
    SECT.r.addData("dataA2");
    SECT.r.addData("dataA3");
    SECT.r.addData("dataA4");
    SECT.r.addData("dataA5");
    SECT.r.addData("dataA6");
    SECT.r.trim();

    SECT = MAIN.addSection("TEST2");
    SECT.s.add("$10000", "BBBtiotusen");
    SECT.s.add("$10001",  "BBBtiotusen och ett");
    SECT.s.add("$10002",  "BBBtiotusen och tv\u00e5");
    SECT.s.trim();

    SECT.r.addDesc("A1");
    SECT.r.addDesc("A2");

    SECT.r.addData("BBBdataA1");
    SECT.r.addData("BBBdataA2");
    SECT.r.addData("BBBdataA3");
    SECT.r.addData("BBBdataA4");
    SECT.r.addData("BBBdataA5");
    SECT.r.addData("BBBdataA6");
    SECT.r.trim();

    SECT = MAIN.getSection("TEST2");
    System.err.println("SECT="+SECT.s.get("$10001" ));
    System.err.println("SECT="+SECT.r.get("A1",0 ));

    SECT= MAIN.getSection("TEST");
    System.err.println("SECT="+SECT.s.get("$10002" ));
    System.err.println("SECT="+SECT.r.get("A1",0 ));

    System.err.println("SECT="+MAIN.getSection("TEST2").r.get("A2",1   ));
    // TEST3 was never added, so this prints null.
    System.err.println("SECT="+MAIN.getSection("TEST3"));

    int iCol=0;
    int iMax=1000000;
    int iN=0;
    System.err.println("START "+iMax);
    System.err.flush();
    // Alternates TEST2 on even ix and TEST on odd, passing record index 0, 1, 2 in turn; each pass
    // prints the running count, which reaches 1000000 before STOP.
    for (int ix=0; ix<iMax; ix++) {
      if (ix%2==0) SECT = MAIN.getSection("TEST2");
      else 	   SECT = MAIN.getSection("TEST");
      SECT.r.get("A2",iCol++);
      if (iCol>2) iCol=0;
      iN++;
      System.err.print(""+iN+",");
    }
    System.err.println("STOP "+iN);
  }

}
