import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

class UnikumParse {

    /**
     * '$' starts a datafield reference in templates, for example "$price".
     */
    final String sDI = "$";
    final int iDI = '$';

    PrintWriter m_out = null;
    String m_sHtmlTemplate = null;
    InputStream m_in;
    boolean bWml = false;
    String m_lang;
    String m_sPar;
    boolean m_bSSL = false;
    URL m_documentBase = null;
    /**
     * These fixed arrays limit SECTION and IF nesting to 20 levels.
     */
    SECTIONTag[] sectionTag = new SECTIONTag[20];
    int tagLevel = 0;
    IFTag[] ifTag = new IFTag[20];
    int ifLevel = 0;
    boolean[] bIfelseOK = new boolean[20];


    /**
     *Constructor for the UnikumParse object
     *
     *@param bWml            true if the template is WML
     *@param sLang           Language
     *@param sPar            Value that replaces [p] in tags
     *@param bSSL            true if templates are read over https
     */
    UnikumParse(boolean bWml, String sLang, String sPar, boolean bSSL) {
        this.bWml = bWml;
        m_bSSL = bSSL;
        m_lang = sLang;
        m_sPar = sPar;
    }


    /**
     *The main program for the Unikumparse class
     *
     *@param  args  The command line arguments
     */
    public static void main(String[] args) {
        new UnikumParse(false, "sv", "", false);
    }


    /**
     *Get file extension
     *
     *@param  sFileName  File name
     *@return            File extension
     */
    private String Ext(String sFileName) {
        // If a dot is found in the name, leave
        if(sFileName.indexOf(".") > 0) return "";
        else return ".htm";             // default extension
    }


    /**
     *Check that a file lies within a folder
     *
     *@param  sFolder    Folder name
     *@param  sFile      File name
     *@return            true if the file is inside the folder
     */
    private boolean isInsideFolder(String sFolder, String sFile) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before the comparison, so a
        // name such as "../x" cannot pass just by its spelling.
        String sBase = new File(sFolder).getCanonicalPath();
        String sPath = new File(sFile).getCanonicalPath();
        // The trailing separator stops a sibling folder from matching by prefix. For example,
        // "/srv/wts/" does not match "/srv/wtsx/a.htm".
        if (!sBase.endsWith(File.separator))
            sBase = sBase + File.separator;
        return sPath.startsWith(sBase);
    }


    /**
     *Parse a HTML file
     *
     *@param Reply          Responsedata
     *@param toClient       HTML stream
     *@param sURL           URL if doing http access
     *@param sRoot          wts root (subfolder staring with '/')
     *@param sHtmlTemplate  Template name
     *@param sHomedir       Directory name   0=Not used
     *@return  boolean true = OK            false = error
     */
    public boolean ParseHtmlFile(UnikumReply Reply, PrintWriter toClient, HttpSession session, String sURL, String sRoot, String sHtmlTemplate, String sHomedir, String sWtsStatus, boolean bUseDynacount) {
        m_out = toClient;
        m_sHtmlTemplate = sHtmlTemplate;

        try {
            if (!sHomedir.equals("0")) {
                // Open a file
                String sFile = sHomedir+sRoot+m_sHtmlTemplate+Ext(m_sHtmlTemplate);
                // The composed path is checked before it is opened. A template outside the home
                // root is reported as "not found", so the method returns false.
                if (!isInsideFolder(sHomedir+sRoot, sFile))
                    throw new IOException("Template not found: "+m_sHtmlTemplate);
                m_in = new FileInputStream(sFile);
            }
            else {
                // If SSL set https else http
                String sPref = m_bSSL ? "https://" : "http://";

                // Check and replace any ruff slashes from template
                sRoot = sRoot.replace('\\', '/');
                // Connect the template name to the URL & open URL stream
                String sUrl = sPref+sURL+"/"+sRoot+m_sHtmlTemplate+Ext(m_sHtmlTemplate);
                m_documentBase = new URL(sUrl);
                m_in = m_documentBase.openStream();
            }

            // Loop through template and copy htmlstring
            UniString sUniStr = new UniString(6000);
            int c;
            // Each byte read becomes one char, so a multi-byte character arrives as several chars.
            while ((c = m_in.read()) != -1)
                sUniStr.append((char)c);

            m_in.close();

            return parsePage(sURL,sRoot,Reply,sUniStr,sWtsStatus,session,bUseDynacount);
        }
        catch (MalformedURLException e) {
            return false;
        }
        catch (IOException e) {
            try { if (m_in != null) m_in.close(); } catch (IOException e2) { }
            return false;
        }
    }


    /**
     *  Shows a HTML file
     *
     *@param  Reply                 Response data
     *@param  toClient              PrintWriter
     *@param  sURL                  URL
     *@param  sRoot                 wts root
     *@param  sHtmlTemplate         Filename
     *@param  sHomedir              Directory name   0=Not used
     *@return                       true = OK   false = error
     */
    public boolean ShowHtmlFile(UnikumReply Reply, PrintWriter toClient, HttpSession session, String sURL, String sRoot, String sHtmlTemplate, String sHomedir) {
        // Status "0" keeps the template's own </body> unless the template is a sys_stat page.
        // Dynacount is not used.
        return ParseHtmlFile(Reply, toClient, session, sURL, sRoot, sHtmlTemplate, sHomedir,"0",false);
    }


    /**
     *Scan HTML file after database commands 
     *
     *@param  Query          Query data
     *@param  sURL           URL
     *@param  sRoot          Wts root
     *@param  sHtmlTemplate  Template name
     *@param  sHomedir       Directory name   0=Not used
     *@return                true = OK            false = error
     */
    public boolean ScanHtmlFile(UnikumData Query, String sURL, String sRoot, String sHtmlTemplate, String sHomedir, HttpSession session, boolean bUseDynacount) {
        m_sHtmlTemplate = sHtmlTemplate;

        try {
            if(!sHomedir.equals("0")) {
                // Open a file
                String sFile = sHomedir+sRoot+m_sHtmlTemplate+Ext(m_sHtmlTemplate);
                if (!isInsideFolder(sHomedir+sRoot, sFile))
                    throw new IOException("Template not found: "+m_sHtmlTemplate);
                m_in = new FileInputStream(sFile);
            }
            else {
                // If SSL set https else http
                String sPref = m_bSSL ? "https://" : "http://";

                // Check and replace any ruff slashes from template
                sRoot = sRoot.replace('\\', '/');
                // Connect the template name to the URL & open URL stream
                String sUrl = sPref+sURL+"/"+sRoot+m_sHtmlTemplate+Ext(m_sHtmlTemplate);
                m_documentBase = new URL(sUrl);
                m_in = m_documentBase.openStream();
            }

            // Loop through template and copy htmlstring
            UniString sUniStr = new UniString(6000);
            int c;
            while ((c = m_in.read()) != -1)
                sUniStr.append((char)c);

            m_in.close();

            return scanPage(Query,sUniStr,session,bUseDynacount);
        }
        catch (MalformedURLException e) {
            us_pyra.uLog.Log("ScanHtmlFile MalformedURLException: "+e.getMessage());
            return false;
        }
        catch (IOException e) {
            us_pyra.uLog.Log("ScanHtmlFile IOException: "+e.getMessage());
            try { if (m_in != null) m_in.close(); } catch (IOException e2) { }
            return false;
        }
    }


    /**
     *  Scan template and find parameter to database querys 
     *
     *@param  Query    Data of the querystring
     *@param  in       UniString template
     *@return  true = OK             false = error
     *@exception  IOException
     */
    public boolean scanPage(UnikumData Query, UniString in, HttpSession session, boolean bUseDynacount)
                                throws IOException {
        int c1,c2;
        String tag;
        // These locals hide the fields of the same names, so the IF nesting seen during the scan
        // never affects Print. sectionTag and tagLevel are still the shared fields, so balanced
        // SECTION tags are needed to bring tagLevel back to where it started.
        IFTag[] ifTag = new IFTag[20];
        int ifLevel = 0;
        boolean[] bIfelseOK = new boolean[20];

        while ((c1 = in.read()) != -1) {
            // Try 2 characters ahead
            if(c1 == '<' || c1 == iDI || c1 == '[') {
                c2 = in.read();
                // Its not an valid WEB tag, ignore
                if(c2 == ' ')
                    continue;

                // In WML, "$(" is left alone. "$$" reads one more character, so "$$name" is
                // handled like "$name".
                if(bWml) {
                    // if it's a "$(" do nothing
                    if(c1 == iDI && c2 == '(')  continue;
                    // If it's "$$" read next character
                    if(c1 == iDI && c2 == iDI)
                        c2 = in.read();
                }

                if( c1 == '<' ) {
                    tag = scanTag(c2,in);
                    // Hide or visable?
                    if( ifLevel >0 )
                        bIfelseOK[ifLevel]= ifTag[ifLevel-1].UseSection();
                    else
                        bIfelseOK[ifLevel] = true;

                    // Start of code section
                    if( tag.toUpperCase().startsWith("<SECTION ")) {
                        if(bIfelseOK[ifLevel]) {
                            sectionTag[tagLevel] = new SECTIONTag(tag,Query,session);
                            // Add command
                            Query.addPar("wts.SECTION",sectionTag[tagLevel].sName);
                            Query.addPar("wts.COMMAND",sectionTag[tagLevel].sCommand);
                            Query.addPar("wts.DATABASE",sectionTag[tagLevel].sDatabase);
                            Query.addPar("wts.INDEX",sectionTag[tagLevel].sIndex);
                            Query.addPar("wts.KEY",sectionTag[tagLevel].sKey);
                            // With dynacount, wts.COUNT is added only when the session's
                            // dyncnt_sect names this section. Otherwise the section gets no COUNT
                            // parameter at all.
                            if(bUseDynacount) {
                                String sect = (String)session.getValue("dyncnt_sect");
                                if (sect!=null) {
                                    if (sect.equals(sectionTag[tagLevel].sName)) {
                                        String cnt = (String)session.getValue("dyncnt_count");
                                        Query.addPar("wts.COUNT",cnt);
                                    }
                                }
                            }
                            else {
                                Query.addPar("wts.COUNT",String.valueOf(sectionTag[tagLevel].count));
                            }
                            Query.addPar("wts.BETA",sectionTag[tagLevel].sBeta);
                            // Sections whose XML name is "xmlgraphic" are handled by <XMLGRAPHIC
                            // instead. For the other XML sections, the name is kept in the session
                            // for the <XMLBLOCK pass of parsePage.
                            if (sectionTag[tagLevel].isXMLSection() && !sectionTag[tagLevel].getXMLName().equals("xmlgraphic")) {
                                Query.addPar("wts.XMLNAME",sectionTag[tagLevel].getXMLName());
                                session.putValue("LAYOUTNAME",sectionTag[tagLevel].getXMLName());
                                // The layout is requested only when no layout file exists yet for
                                // this session and name.
                                if (!hasLayout(session.getId(),sectionTag[tagLevel].getXMLName())) { 
									Query.addPar("wts.LAYOUT","get");
                                }
                                // This flag is consumed and removed by <XMLBLOCK in parsePage,
                                // which then renders a filled layout instead of an empty one.
                                if (sectionTag[tagLevel].hasKey()) session.putValue("XMLUSERDATA","true");
                            }
                            // This stores the current parameter count as the start index that
                            // later field registrations in this section pass to
                            // addParNoDuplDataFromIx.
                            sectionTag[tagLevel].setreadrecords(Query.getParCount());
                            tagLevel++;
                        }
                    }
                    else if( tag.toUpperCase().startsWith("<RECORD ") && tagLevel>0 &&
                               bIfelseOK[ifLevel]) {
                        Query.addPar("wts.RECORD","1");
                        // A RECORD moves the section's start index to the current parameter count.
                        sectionTag[tagLevel-1].setreadrecords(Query.getParCount());
                    }
                    else if( tag.toUpperCase().startsWith("<IF ") ) {
                        // IF tags are tracked even in hidden branches so that ENDIF pairs stay
                        // balanced. The IF is built with the visibility of its enclosing branch.
                        ifTag[ifLevel] = new IFTag(tag,Query,bIfelseOK[ifLevel],session);
                        ++ifLevel;
                        // This second IFTag is used only to find the fields the condition reads.
                        // Those fields are registered so that the query returns them.
                        IFTag ittag = new IFTag(tag);
                        if(ittag.isSrcDatafield() && tagLevel>0)
                            Query.addParNoDuplDataFromIx("wts.RETFIELD",ittag.srcDataField(),sectionTag[tagLevel-1].getreadrecords());
                        if(ittag.isValueDatafield() && tagLevel>0)
                            Query.addParNoDuplDataFromIx("wts.RETFIELD",ittag.valueDataField(),sectionTag[tagLevel-1].getreadrecords());
                    }
                    else if( tag.toUpperCase().startsWith("<ELSEIF ") &&  ifLevel>0 ) {
                        ifTag[ifLevel-1].ELIFTag(tag,Query,session);
                        IFTag ittag = new IFTag(tag);
                        if(ittag.isSrcDatafield() && tagLevel>0)
                            Query.addParNoDuplDataFromIx("wts.RETFIELD",ittag.srcDataField(),sectionTag[tagLevel-1].getreadrecords());
                        if(ittag.isValueDatafield() && tagLevel>0)
                            Query.addParNoDuplDataFromIx("wts.RETFIELD",ittag.valueDataField(),sectionTag[tagLevel-1].getreadrecords());
                    }
                    else if( tag.toUpperCase().startsWith("<ELSE") &&  ifLevel>0 )
                        ifTag[ifLevel-1].ELSETag();
                    else if( (tag.toUpperCase().startsWith("<ENDIF") ||  tag.toUpperCase().startsWith("</IF"))
                                && ifLevel>0 )
                        ifLevel--;
                    else if( tag.toUpperCase().startsWith("<!AUTH")) {
                        // The value runs from the first '=' to the first '>', with surrounding
                        // quotes removed. For example, <!AUTH="abc"> gives abc.
                        String authcode = tag.substring(tag.indexOf("=")+1,tag.indexOf(">")).trim();
                        if(authcode.startsWith("\""))
                            authcode = authcode.substring(1,authcode.length()-1);   
                        Query.addPar("wts.AUTH",authcode);
                    }
                    else if( tag.toUpperCase().startsWith("<XMLGRAPHIC ") && bIfelseOK[ifLevel]) {
                        // This tag must appear inside a SECTION. At top level, tagLevel-1 is -1
                        // and the array access throws.
                        XMLGRAPHICTag gTag = new XMLGRAPHICTag(tag, sectionTag[tagLevel-1].index, Query); 
                        Query.addPar("wts.XMLNAME","XMLGRAPHIC");
                        Query.addPar("wts.LAYOUT",gTag.getName().toLowerCase());                       
                    }
                    else if( tag.toUpperCase().startsWith("<BROWSER ") && bIfelseOK[ifLevel]) {
                        BROWSERTag browserTag = new BROWSERTag(tag);
                        browserTag.m_browser = (String)session.getValue("BROWSER");
                        browserTag.m_OS = (String)session.getValue("OS");
                        Hashtable hBrowsers = (Hashtable)session.getValue("browsertags");
                        if (hBrowsers == null) {
                            hBrowsers = new Hashtable(5);
                            session.putValue("browsertags",hBrowsers);
                        }
                        // Each BROWSER tag is stored under the session's BROWSER value, so a later
                        // tag for the same browser replaces the earlier one. Hashtable throws on a
                        // null key, so BROWSER must be set in the session.
                        hBrowsers.put(browserTag.m_browser,browserTag);
                    }
                    else if( tag.toUpperCase().startsWith("<INPUT ") && tagLevel>0 && bIfelseOK[ifLevel]) {
                        INPUTTag inputTag = new INPUTTag(tag,sectionTag[tagLevel-1].index);
                        // && binds tighter than ||, so a field is registered when it is a hidden
                        // datafield, or when it is a value datafield of any input type.
                        if(inputTag.isHidden() && inputTag.isDatafield() || inputTag.isValueDatafield())
                            Query.addParNoDuplDataFromIx("wts.RETFIELD",inputTag.name(),sectionTag[tagLevel-1].getreadrecords());
                        // check to see if value in input field comes from a db field string function
                        else  if ("$12214".equals(inputTag.name)) 
                            Query.addParNoDuplDataFromIx("wts.RETFIELD",inputTag.name(),sectionTag[tagLevel-1].getreadrecords());
                        // The source field is registered separately, unless it is the same field
                        // as the input name, which was already registered above.
                        if(inputTag.isSrcDatafield() && !inputTag.srcDataField().equals(inputTag.name()))
                            Query.addParNoDuplDataFromIx("wts.RETFIELD",inputTag.srcDataField(),sectionTag[tagLevel-1].getreadrecords());
                    }
                    else if( tag.toUpperCase().startsWith("<IMG ") && tagLevel>0 && bIfelseOK[ifLevel]) {
                        IMGTag imgTag = new IMGTag(tag);
                        if(imgTag.isSrcDatafield())
                            Query.addParNoDuplDataFromIx("wts.RETFIELD",imgTag.srcDataField(),sectionTag[tagLevel-1].getreadrecords());
                    }
                    else if( tag.toUpperCase().startsWith("</RECORD") && bIfelseOK[ifLevel]) {
                        Query.addPar("wts.RECORDEND","1");
                        sectionTag[tagLevel-1].setreadrecords(Query.getParCount());
                    }
                    // End of code section
                    else if((tag.toUpperCase().startsWith("</SECTION")) && tagLevel>0 && bIfelseOK[ifLevel]) {
                        // tagLevel is decremented first so that it indexes the section being
                        // closed.
                        --tagLevel;
                        // Add SECTION type as a triger to stop data base query loop
                        Query.addPar("wts.SECTIONEND",sectionTag[tagLevel].sName);
                    }
                    // Start of control structure
                    else if((tag.toUpperCase().startsWith("<OPTION ") || tag.toUpperCase().startsWith("<SELECT ") ||
                               tag.toUpperCase().startsWith("<FRAME ") || tag.toUpperCase().startsWith("<PARAM ") || tag.toUpperCase().startsWith("<FRAMESET ")) && tagLevel>0 && bIfelseOK[ifLevel]) {

                        GenericTag genTag = new GenericTag(bWml,tag, Query,null,0,sectionTag[tagLevel-1].getreadrecords());
                        genTag.toQuery();
                    }
                    // Start of <A tag for form query
                    else if((tag.toUpperCase().startsWith("<A ") || tag.toUpperCase().startsWith("<TEXTAREA ") || tag.toUpperCase().startsWith("<FORM ")) && tagLevel>0 && bIfelseOK[ifLevel]) {
                        HREFTag href = new HREFTag(bWml,tag, Query,null,0,sectionTag[tagLevel-1].getreadrecords());
                        if( href.hasData() ) {
                            href.toQuery();
                        }
                    }
                }
                else if( c1 == '[' ) {
                    tag = scanTagBracket(c2,in);
                    // Check if this is a field to save
                    if(tag.startsWith("[$") && tagLevel>0) {
                        if(tag.indexOf(":")!=-1 && bIfelseOK[ifLevel]) {
                            // For example, "[$amt:D2]" registers "$amt". Without a colon, "[$amt]"
                            // also registers "$amt".
                            Query.addParNoDuplDataFromIx("wts.RETFIELD",tag.substring(1,tag.indexOf(":")),sectionTag[tagLevel-1].getreadrecords());
                        }
                        else  if(bIfelseOK[ifLevel])   {
                            Query.addParNoDuplDataFromIx("wts.RETFIELD",tag.substring(1,tag.length()-1),sectionTag[tagLevel-1].getreadrecords());
                        }
                    }
                }
                else {
                    tag = scanTagField(c2,in);
                    if(tagLevel>0  && bIfelseOK[ifLevel])
                        Query.addParNoDuplDataFromIx("wts.RETFIELD",sDI+(char)c2+tag,sectionTag[tagLevel-1].getreadrecords());
                }
            }
        }
        return true;
    }


    /**
     *  Parse the HTML page 
     *
     *@param  sURL                  URL
     *@param  sRoot                 WTS root
     *@param  Reply                 Parameter to template
     *@param  in                    UniString
     *@param  sWtsStatus            On: Print wts status in footer
     *@return                       true = OK      false = error
     *@exception  IOException       Cant read from UniString
     */
    public boolean parsePage(String sURL, String sRoot, UnikumReply Reply,
                             UniString in, String sWtsStatus, HttpSession session, boolean bUseDynacount)
                                    throws IOException {
        int c1,c2;
        String tag = null;
        boolean bFoundCharset = false;

        try {
            Hashtable hLang = (Hashtable)session.getValue("hLang");
            // This pass uses the field-level IF stack, which Print also reads, so plain text and
            // tags are both hidden inside inactive branches.
            while ((c1 = in.read()) != -1) {
                // If not a tag, print
                if( c1 != '<' && c1 != iDI && c1 != '[') {
                    Print((char)c1);
                    continue;
                }

                // A space after the start character is not a tag; print it as is
                c2 = in.read();
                if(c2==' ') {
                    Print((char)c1 + " ");
                    continue;
                }

                if(bWml) {
                    // if it's a "$(" do nothing
                    if (c1 == iDI && c2 == '(') {
                        Print((char) c1);
                        Print((char) c2);
                        continue;
                    }
                    else if((c1 == iDI) && (c2 == iDI) ) { 
                        c2 = in.read();        // If it's "$$" read next character
                    }
                }

                if(c1=='<') {
                    tag = scanTag(c2,in);
                    // Hide or visable?
                    if(ifLevel > 0)
                        bIfelseOK[ifLevel] = ifTag[ifLevel-1].UseSection();
                    else
                        bIfelseOK[ifLevel] = true;

                    // search [' language tags and replace with the chosen language
                    tag = scanAndReplaceLangTag (tag,hLang);

                    if( tag.toUpperCase().startsWith("<WML") && bIfelseOK[ifLevel] )
                        Print(tag);
                    else if(tag.startsWith("<sess.")  && bIfelseOK[ifLevel] ) {
                        // "<sess.NAME>" prints the session value of NAME, taken from after the
                        // first '.' up to the closing '>'. A null value prints nothing.
                        String sessionVar = (String)session.getValue(tag.substring(tag.indexOf(".")+1,tag.length()-1));
                        if(sessionVar!=null)
                            Print(sessionVar);
                    }
                    else if(tag.toUpperCase().startsWith("<SCRIPT") && bIfelseOK[ifLevel] ) {
                        int inx = tag.indexOf("<sess.");
                        if (inx != -1) tag = getSessionVariables(tag,inx,session,Reply);
                        Print(tag);
                    }
                    // Add BASE link
                    else if( tag.toUpperCase().startsWith("<HEAD") && bIfelseOK[ifLevel] ) {
                        // GenericReplace replaces only the first "[p]".
                        tag = GenericReplace(tag,"[p]",m_sPar);
                        int inx = tag.indexOf("<sess.");
                        if (inx != -1) tag = getSessionVariables(tag,inx,session,Reply);
                        Print(tag);
                        if( !bWml ) {
                            // the host the browser named (sURL is this server's own, for reading templates)
                            Print("<BASE HREF=\""+session.getValue("HOST")+"/"+sRoot+"\">\n");
                            // Add <script> include file first for WTS status button
                            if (m_sHtmlTemplate.toLowerCase().startsWith("sys_stat")) {
                                String lanId = (String) session.getValue("LANG");
                                // Without a LANG value, the Swedish language script is used. With
                                // LANG "en", uj_ln_en.js is loaded.
                                if (lanId==null) 
                                    Print("<script src=\"../"+sRoot+"script/uj_ln_sv.js\"></script>\n");     	
                                else 
                                    Print("<script src=\"../"+sRoot+"script/uj_ln_"+lanId+".js\"></script>\n");
                            }
                            // Tree and js templates get a script variable holding the root, so
                            // their scripts can build paths.
                            if( m_sHtmlTemplate.toLowerCase().endsWith("tree")    ||
                                      m_sHtmlTemplate.toLowerCase().endsWith("tree.htm") ||
                                      m_sHtmlTemplate.toLowerCase().endsWith("tree.html") ||
                                      m_sHtmlTemplate.toLowerCase().endsWith("js") ||
                                      m_sHtmlTemplate.toLowerCase().endsWith("js.htm") ||
                                      m_sHtmlTemplate.toLowerCase().endsWith("js.html")
                              ) {
                                Print("<script language=\"JavaScript\">\n");
                                Print("var root=\""+sRoot+"\";\n");
                                Print("</script>\n");
                            }
                        }
                    }
                    else if( tag.toUpperCase().startsWith("<BODY") && bIfelseOK[ifLevel] ) {
                        int inx = tag.indexOf("<sess.");
                        if (inx != -1) tag = getSessionVariables(tag,inx,session,Reply);
                        Print(tag);
                    }
                    else if(tag.toUpperCase().startsWith("</BODY") && bIfelseOK[ifLevel] ) {
                        // The status footer replaces </body> unless status is "0" and the template
                        // is not a sys_stat page. The script call emits its own </body>.
                        if( sWtsStatus.equals("0") && !m_sHtmlTemplate.toLowerCase().startsWith("sys_stat")) {
                            Print(tag);
                        }
                        else {
                            // ERRET is removed once read, so an error is shown in only one footer.
                            String sErret = (String) session.getAttribute("ERRET");
                            if (sErret == null)
                                sErret = "";
                            else 
                                session.removeAttribute("ERRET");

                            Print("<script>showSys_STAT('"+sWtsStatus+"','"+m_sPar+"','"+sRoot+"','"+sErret+"');</script></body>");
                        }
                    }
                    else if(tag.toUpperCase().startsWith("<META ") && bIfelseOK[ifLevel] && !bFoundCharset && hLang != null) {
                        // Add charset in <META header
                        int inx = tag.toLowerCase().indexOf("charset=");
                        // Only the first META containing "charset=" is handled. It counts as found
                        // even when it is not rewritten, so </HEAD adds no second one.
                        if (inx != -1) {
                            int inx2 = tag.indexOf("\"",inx);
                            if (inx2==-1) inx2 = tag.indexOf("'",inx);
                            bFoundCharset = true;
                            String sCharset = (String) hLang.get("charset");
                            if(sCharset!=null && inx2!=-1) {
                                // 8 is the length of "charset=". The value up to the next quote is
                                // replaced, for example charset=iso-8859-1" becomes charset=<table
                                // charset>".
                                tag = tag.substring(0,inx+8) + sCharset + tag.substring(inx2);
                            }
                        }
                        Print(tag);
                    }
                    else if(tag.toUpperCase().startsWith("</HEAD")) {
                        // This is a h_order.html page, store a created timestamp in the session
                        if (m_sHtmlTemplate.toLowerCase().startsWith("h_order")) {
                            // The same millisecond timestamp goes into the session as UCCID and
                            // into the page as uccid, so the two can be compared on a later
                            // request.
                            java.util.Date now = new java.util.Date();
                            long lId = now.getTime();
                            String sId = String.valueOf(lId);
                            session.setAttribute("UCCID",sId);
                            Print("<script>\nvar uccid=\""+sId+"\";\n</script>\n");
                        }
                        // Make sure we have an charset in the html
                        if( bIfelseOK[ifLevel] && !bFoundCharset && hLang != null) {
                            String sCharset = (String) hLang.get("charset");
                            if(sCharset!=null ) {
                                Print("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html;CHARSET="+sCharset+"\">\r\n");
                                bFoundCharset = true;
                            }
                        }
                        Print(tag);
                    }
                    // Start of section code
                    else if(tag.toUpperCase().startsWith("<SECTION ") && bIfelseOK[ifLevel]) {
                        sectionTag[tagLevel] = new SECTIONTag(tag);
                        // Position to record 1
                        Reply.find_SectionInit(sectionTag[tagLevel].sName);

                        // Is dynamic configuration is using on this section
                        if(bUseDynacount) {
                            // Check if we have the session vars sets
                            String sect = (String)session.getValue("dyncnt_sect");
                            if (sect!=null) {
                                if (sect.equals(sectionTag[tagLevel].sName)) {
                                    String cnt = (String)session.getValue("dyncnt_count");
                                    // Integer.parseInt throws on a missing or non-numeric
                                    // dyncnt_count. The outer catch then ends the page with false.
                                    sectionTag[tagLevel].count = Integer.parseInt(cnt);
                                }
                            }
                        }
                        // Save section count
                        sectionTag[tagLevel].setreadrecords(Reply.findinRecord("wts.COUNT",0));
                        ++tagLevel;
                    }
                    // Start of record code
                    else if( tag.toUpperCase().startsWith("<RECORD ") && tagLevel>0 && bIfelseOK[ifLevel]) {
                        // A count of -1 means the records are not limited by the tag. Only then,
                        // or with a positive count, does the record loop start at index 1.
                        if( sectionTag[tagLevel-1].count > 0 || sectionTag[tagLevel-1].count == -1) {
                            sectionTag[tagLevel-1].index = 1;
                            // Each section level has its own mark slot, so a nested section's loop
                            // does not overwrite the rewind point of its parent.
                            in.mark(tagLevel-1);
                        }
                    }
                    else if( tag.toUpperCase().startsWith("<XMLBLOCK") && bIfelseOK[ifLevel]) {
                        // get layout data
                        String html = "";
                        Hashtable hBrowsers = (Hashtable)session.getValue("browsertags");
                        BROWSERTag browserTag;
                        // If the map has no entry for the session's BROWSER, browserTag stays
                        // null.
                        if (hBrowsers != null)
                            browserTag = (BROWSERTag) hBrowsers.get(session.getValue("BROWSER"));
                        else {
                            browserTag = new BROWSERTag();
                            browserTag.m_browser = (String)session.getValue("BROWSER");
                            browserTag.m_OS = (String)session.getValue("OS");
                        }

                        LDProcessor ldproc = new LDProcessor(session.getId(),m_bSSL);
                        // With no user data flagged by the scan pass, the layout named LAYOUTNAME
                        // is rendered empty.
                        if (session.getValue("XMLUSERDATA")==null)
                            html = ldproc.emptyLayout((String)session.getValue("LAYOUTNAME"),browserTag);
                        else {
                            session.removeValue("XMLUSERDATA");
                            String sXmlUserData = Reply.findinRecord("wts.XMLDATA",sectionTag[tagLevel-1].index);
                            html = ldproc.filledLayout(sXmlUserData,browserTag);
						}
						Print(html);
                    }
                    else if( tag.toUpperCase().startsWith("<XMLGRAPHIC ") && bIfelseOK[ifLevel]) {
                        // get layout data
                        String html = "";
                        LDProcessor ldproc = new LDProcessor(session.getId(),m_bSSL);
                        // Output is produced only inside a section whose XML name is "xmlgraphic",
                        // the same sections that the scan pass leaves to <XMLGRAPHIC.
                        if (sectionTag[tagLevel-1].getXMLName().equals("xmlgraphic")) {
                            html = ldproc.doXmlGraphic(Reply.findinRecord("wts.XMLDATA",sectionTag[tagLevel-1].index));
                            Print(html);
                        }
                    }
                    else if( tag.toUpperCase().startsWith("<INPUT ") && tagLevel>0 && bIfelseOK[ifLevel]) {
                        tag = GenericReplace(tag,"[p]",m_sPar);
                        int inx = tag.indexOf("<sess.");
                        if (inx != -1) tag = getSessionVariables(tag,inx,session,Reply);
                        INPUTTag inputTag = new INPUTTag(tag,sectionTag[tagLevel-1].index);
                        // Checkboxes take their data from a value datafield. Other inputs take
                        // theirs from the field named by the input.
                        if(inputTag.type().toLowerCase().equals("checkbox")) {
                            if(inputTag.isValueDatafield())
                                inputTag.setvalue(Reply.findinRecord(inputTag.name(),sectionTag[tagLevel-1].index));
                        }
                        else {
                            if(inputTag.isDatafield())
                                inputTag.setvalue(Reply.findinRecord(inputTag.name(),sectionTag[tagLevel-1].index));
                        }
                        if(inputTag.isSrcDatafield())
                            inputTag.setSrcDataValue(Reply.findinRecord(inputTag.srcDataField(),sectionTag[tagLevel-1].index));
                        Print(inputTag.toString());
                    }
                    else if( tag.toUpperCase().startsWith("<IMG ") && tagLevel>0 && bIfelseOK[ifLevel]) {
                        tag = GenericReplace(tag,"[p]",m_sPar);
                        int inx = tag.indexOf("<sess.");
                        if (inx != -1) tag = getSessionVariables(tag,inx,session,Reply);
                        IMGTag imgTag = new IMGTag(tag);
                        if(imgTag.isSrcDatafield())
                            imgTag.setSrcDataValue(Reply.findinRecord(imgTag.srcDataField(),sectionTag[tagLevel-1].index));
                        Print(imgTag.toString());
                    }
                    else if(tag.toUpperCase().startsWith("<RECIX>")) 
                        Print(String.valueOf(sectionTag[tagLevel-1].index));
                    else if(tag.toUpperCase().startsWith("<TIMESTAMP>")) {
                        java.util.Date now = new java.util.Date();
                        Print(String.valueOf(now.getTime()));
                    }
                    else if( tag.toUpperCase().startsWith("<IF ") ) {
                        int iSeq = tagLevel>0 ? sectionTag[tagLevel-1].index : 0;
                        // The IF is evaluated against the current record, or against record 0
                        // outside a section, and it inherits the visibility of its parent IF.
                        ifTag[ifLevel] = new IFTag(tag,Reply,iSeq,tagLevel>0 ? sectionTag[tagLevel-1].getreadrecords() : 0,ifLevel>0 ? ifTag[ifLevel-1].UseSection():true,session);
                        ++ifLevel;
                    }
                    else if( tag.toUpperCase().startsWith("<ELSEIF ") &&  ifLevel>0 ) {
                        int iSeq = tagLevel>0 ? sectionTag[tagLevel-1].index : 0;
                        ifTag[ifLevel-1].ELIFTag(tag,Reply,iSeq,tagLevel>0 ? sectionTag[tagLevel-1].getreadrecords() : 0,session);
                    }
                    else if( tag.toUpperCase().startsWith("<ELSE") &&  ifLevel>0 )
                        ifTag[ifLevel-1].ELSETag();
                    else if( (tag.toUpperCase().startsWith("<ENDIF") ||  tag.toUpperCase().startsWith("</IF"))
                                && ifLevel>0 )
                        ifLevel--;
                    // End of record code
                    else if( tag.toUpperCase().startsWith("</RECORD") && tagLevel>0 && bIfelseOK[ifLevel]) {
                        if( sectionTag[tagLevel-1].count > 0 || sectionTag[tagLevel-1].count == -1) {
                            // The record loop stops once the index reaches the section count
                            // (unless the count is -1) or the number of records in the reply. For
                            // example, with count 3 the body is emitted for indexes 1, 2 and 3.
                            // The index is then reset to 0.
                            if(    (sectionTag[tagLevel-1].index >= sectionTag[tagLevel-1].count && sectionTag[tagLevel-1].count != -1) ||
                                       (sectionTag[tagLevel-1].index >= Reply.getSectionRecordCount()) )
                                sectionTag[tagLevel-1].index = 0;
                            else {
                                ++sectionTag[tagLevel-1].index;
                                // This advances to the next record and rewinds the input to the
                                // mark set at the matching <RECORD, so the record body is emitted
                                // again.
                                in.reset(tagLevel-1);
                            }
                        }
                    }
                    // End of code section
                    else if(tag.toUpperCase().startsWith("</SECTION") && tagLevel>0 && bIfelseOK[ifLevel]) {
                        --tagLevel;
                        // If above loop, get previous section in order to get the correct data of its section
                        if( tagLevel>0 )
                            Reply.find_SectionInit(sectionTag[tagLevel-1].sName);
                    }
                    // Start of control structure
                    else if((tag.toUpperCase().startsWith("<SELECT ") || tag.toUpperCase().startsWith("<OPTION ") ||  tag.toUpperCase().startsWith("<FRAME ") || tag.toUpperCase().startsWith("<PARAM ") || tag.toUpperCase().startsWith("<FRAMESET ")) && tagLevel>0 && bIfelseOK[ifLevel]) {
                        int inx = tag.indexOf("<sess.");
                        if (inx != -1) tag = getSessionVariables(tag,inx,session,Reply);
                        GenericTag genTag = new GenericTag(bWml,tag, null,Reply,sectionTag[tagLevel-1].index,0);
                        Print(genTag.replace());
                    }
                    // Start of <A tag
                    else if((tag.toUpperCase().startsWith("<A ") || tag.toUpperCase().startsWith("<TEXTAREA ") ||  tag.toUpperCase().startsWith("<FORM ")) && tagLevel>0 && bIfelseOK[ifLevel]) {
                        tag = GenericReplace(tag,"[p]",m_sPar);
                        int inx = tag.indexOf("<sess.");
                        if (inx != -1) tag = getSessionVariables(tag,inx,session,Reply);
                        HREFTag href = new HREFTag(bWml,tag, null,Reply,sectionTag[tagLevel-1].index,0);
                        if( href.hasData() )
                            Print(href.toString());
                        else
                            Print(tag);
                    }
                    // search for commenttag and get any sesson varables
                    else if (tag.toUpperCase().startsWith("<!--") && bIfelseOK[ifLevel]  ) {
                        int inx = tag.indexOf("<sess.");
                        if (inx != -1) tag = getSessionVariables(tag,inx,session,Reply);
                        Print(tag);
                    }
                    // print regular tags, skip <BROWSER tags
                    else if (bIfelseOK[ifLevel] && !(tag.toUpperCase().startsWith("<BROWSER"))) 
                        Print(tag);
                }
                else if(c1=='[') {
                    tag = scanTagBracket(c2,in);
                    if(tag.startsWith("['")){
                        Print(replaceLangTag(tag,hLang));
                    }
                    else if(tag.startsWith("[$")) {
                        if(tagLevel>0) {
                            int fi0;
                            // Start of format
                            if ((fi0 = tag.indexOf(":")) != -1 ) {
                                // A format suffix is split into codes, each one being a character
                                // plus any digits or dots that follow it. For example,
                                // "[$amt:D2T]" gives the key "$amt" and the codes "D2" and "T".
                                // The last character before ']' always ends a code.
                                int fi1 = fi0;
                                Vector fcodes = new Vector(4);
                                for(int fi2=fi1+1;fi2<tag.length()-1;fi2++) {
                                    if(fi2<(tag.length()-2) && (Character.isDigit(tag.charAt(fi2+1)) || tag.charAt(fi2+1)=='.'))
                                        continue;
                                    else {
                                        fcodes.addElement(tag.substring(fi1+1,fi2+1));
                                        fi1 = fi2;
                                    }
                                }
                                Print(Reply.formatVariable(Reply.findinRecord(tag.substring(1,fi0), sectionTag[tagLevel-1].index), fcodes));
                            }
                            // End of format
                            else Print(Reply.findinRecord(tag.substring(1,tag.length()-1), sectionTag[tagLevel-1].index));
                        }
                        else Print(tag);
                    }
                    else if(tag.startsWith("[<sess.")) {
                        if(tagLevel>0) {
                            int fi0;
                            // Start of format
                            if ((fi0 = tag.indexOf(":")) != -1 ) {
                                int fi1 = fi0;
                                Vector fcodes = new Vector(4);
                                // This is the same code splitting as for "[$" fields. The session
                                // key stops one character before ':' so that the '>' of
                                // "<sess.NAME>" is left out.
                                for(int fi2=fi1+1;fi2<tag.length()-1;fi2++) {
                                    if(fi2<(tag.length()-2) && (Character.isDigit(tag.charAt(fi2+1)) || tag.charAt(fi2+1)=='.'))
                                        continue;
                                    else {
                                        fcodes.addElement(tag.substring(fi1+1,fi2+1));
                                        fi1 = fi2;
                                    }
                                }
                                // For example, "[<sess.TOT>:D2]" reads the session key "TOT" and
                                // formats it with the code "D2".
                                String sessionVar = (String)session.getValue(tag.substring(tag.indexOf(".")+1,fi0-1));
                                if(sessionVar!=null)
                                    Print(Reply.formatVariable(sessionVar , fcodes));
                            }
                            // End of format
                            else {
                                // Without a format, the last two characters (">]") are cut off, so
                                // "[<sess.TOT>]" reads the key "TOT". A null value prints nothing.
                                String sessionVar = (String)session.getValue(tag.substring(tag.indexOf(".")+1,tag.length()-2));
                                if(sessionVar!=null)
                                    Print(sessionVar);
                            }
                        }
                        else Print(tag);
                    }
                    else Print(tag);
                }
                else {
                    tag = scanTagField(c2,in);
                    if(tagLevel>0) {
                        String tg = (char)c2+tag;
                        // For the language "en", these three fields print fixed English text
                        // instead of the record value. Other languages read the record.
                        if ("MESS_1".equals(tg) || "RUB_6".equals(tg) ||"RUB_7".equals(tg)) {
                            String lng = (String)session.getValue("LANG");
            				if ((lng!=null) && lng.equals("en")) {
            					if (tg.equals("MESS_1")) {
            						Print("This is not your total amount, there are more currencies.");
            					} else if (tg.equals("RUB_6")) {
            						Print("Credit");
            					} else if (tg.equals("RUB_7")) {
            						Print("Dispute");
            					}
            				} else {
                            	Print(Reply.findinRecord(sDI+tg, sectionTag[tagLevel-1].index));
            				}
                        } else {
                            Print(Reply.findinRecord(sDI+(char)c2+tag, sectionTag[tagLevel-1].index));
                        }
                    }
                    else
                        Print(sDI+(char)c2+tag);
                }
            }
            // the dynamic count is no longer in use, remove it from the session
            session.removeValue("dyncnt_use");
            return true;
        }
        catch (Exception e) {
            // Any exception, including runtime ones from the tag classes, is logged and turns into
            // false. Output already printed is left as it is.
            us_pyra.uLog.Log("X", "parsePage: " + e);
            return false;
        }
    }


    /**
     *  Scan in a sequence of characters for one single html tag
     *
     *@param  c              Character after the '<'
     *@param  in             Unistring
     *@return                a complete tag
     *@exception  IOException IOException
     */
    String scanTag(int c, UniString in)
                                throws IOException {
        // Nested '<' raise the depth, so a tag such as <a href="<sess.X>"> is returned whole.
        // Without a closing '>', the rest of the input is returned.
        int ix=1;
        StringBuffer sb = new StringBuffer(255);
        sb.append("<"+(char)c);
        while( (c = in.read() ) != -1 ) {
            sb.append((char)c);
            if(c=='<')
                ++ix;
            if(c=='>') {
                if( --ix == 0)
                    break;
            }
        }
        return sb.toString();
    }


    /**
     *  Gets a datafield from the pattern
     *
     *@param  c              Character after the '$'
     *@param  in             Unistring
     *@return                The tagField value
     *@exception  IOException IOException
     */
    String scanTagField(int c, UniString in)
                                throws IOException {
        // c only sets the initial capacity and is not appended. The caller prepends it.
        StringBuffer sb = new StringBuffer(c);
        int c1 = 0;

        while( (c = in.read() ) != -1 ) {
            // remove '"' from tag names
            if(c1==0 && c=='"')
                c1 = c;
            if(UniDnr.CharOK((char)c))
                sb.append((char)c);
            else {
                // A stopping character other than the swallowed '"' is pushed back, so the main
                // loop reads it as ordinary text.
                if( c != c1 ) in.unread();
                break;
            }
        }
        return sb.toString();
    }


    /**
     *  Gets a field from the pattern
     *
     *@param  c              Character after the '['
     *@param  in             Unistring
     *@return                The TagBracket value
     *@exception  IOException IOException
     */
    String scanTagBracket(int c, UniString in)
                                throws IOException {
        // Nesting works as in scanTag, so "[<sess.X>:D2]" and brackets inside ['...'] stay in one
        // token.
        int ix=1;
        StringBuffer sb = new StringBuffer();
        sb.append("["+(char)c);
        while( (c = in.read() ) != -1 ) {
            sb.append((char)c);
            if(c=='[')
                ++ix;
            if(c==']') {
                if( --ix == 0)
                    break;
            }
        }
        return sb.toString();
    }


    /**
     *  Searches in the input string for sFind and replaces the first sFind with sReplace
     *
     *@param  tag            The string to be replaced
     *@param  sFind          The string to find in tag
     *@param  sReplace       The string that will replace sFind
     *@return                The resulting string
     */
    String GenericReplace(String tag, String sFind, String sReplace) {
        // For example, GenericReplace("x[p]y[p]","[p]","7") returns "x7y[p]".
        int iPos = tag.indexOf(sFind);
        if(iPos<0)
            return tag;
        StringBuffer sb = new StringBuffer(tag.length() + sReplace.length());
        // First half
        sb.append(tag.substring(0,iPos));
        // Middle
        sb.append(sReplace);
        // Last half
        sb.append(tag.substring(iPos+sFind.length(),tag.length()));

        return sb.toString();
    }


    /**
     *  Search and add values from session context in text
     *
     *@param  tag            Text containing <sess. id
     *@param  iPos           Position of first occurance of <sess.
     *@param  session        Session data object
     *@param  Reply          Webdata object
     *@return                searched text containing session values if found
     *
     */
    private String getSessionVariables(String tag, int iPos, HttpSession session, UnikumReply Reply) {
        // Allow the string to end 10 character longer
        StringBuffer sb = new StringBuffer(tag.length() +10);
        int i0 = -1;
        int iLoop = iPos;
        String sessionVar = null;

        // loop and replace
        while( iLoop != -1 ) {
            // A "<sess." preceded by '[' is the bracket form "[<sess.NAME>]" or
            // "[<sess.NAME>:codes]", and the '[' is not copied. iPos must therefore be at least 1,
            // and every "<sess." needs a closing '>' after it.
            boolean bracket = tag.charAt(iLoop-1) == '[';      
            if (bracket) sb.append(tag.substring(i0+1,iLoop-1));
            else sb.append(tag.substring(i0+1,iLoop));
            int endbracket = -1;
            // set up new searchrange, 6 is the length of "<sess."
            i0 = tag.indexOf(">",iLoop+6);
            if (bracket) {
                endbracket = tag.indexOf("]",i0);
                // Start of format
                if (tag.charAt(i0+1)==':') {
                    // The format codes run from after ':' up to the closing ']', split as in
                    // parsePage. For example, "[<sess.SUM>:D2]" formats SUM with "D2".
                    int fi1 = i0+1;
                    Vector fcodes = new Vector(4);
                    for(int fi2=fi1+1;fi2<endbracket;fi2++) {
                        if(fi2<(endbracket-1) && (Character.isDigit(tag.charAt(fi2+1)) || tag.charAt(fi2+1)=='.'))
                            continue;
                        else {
                            fcodes.addElement(tag.substring(fi1+1,fi2+1));
                            fi1 = fi2;
                        }
                    }
                    sessionVar = (String)session.getValue(tag.substring(iLoop+6,i0));
                    if(sessionVar!=null)
                        sb.append(Reply.formatVariable(sessionVar , fcodes));
                }
                else {
                    sessionVar = (String)session.getValue(tag.substring(iLoop+6,i0));
                    if(sessionVar!=null)
                        sb.append(sessionVar);
                }
            }
            else {
                sessionVar = (String)session.getValue(tag.substring(iLoop+6,i0));
                if(sessionVar!=null)
                    sb.append(sessionVar);
            }
            // next match...
            iLoop = tag.indexOf("<sess.",i0);
            // no more matches, vi do copy post-match string and leave
            if( iLoop == -1 ) {
                // The rest of the tag after the last replacement is copied unchanged.
                if (bracket) sb.append(tag.substring(endbracket+1));    
                else sb.append(tag.substring(i0+1));
                break;
            }
            // continue copying after the closing bracket
            if (bracket) i0 = endbracket;
        }

        return sb.toString();
    }


    /**
     *  Searches in the [' language tag and extracts the key
     *
     *@param  tag       Tag string
     *@param  hLang     Hashtable containing all words in wanted language
     *@return           The replaced string or the language key
     */
    String replaceLangTag(String tag, Hashtable hLang) {
        // The tag has the form ['text'] or ['text':txid]. For example, "['Save':btn_save]" gives
        // the text "Save" and the txid "btn_save". If the txid is missing from hLang, "Save" is
        // returned.
        int iPos1 = tag.lastIndexOf("'");
        // skip empty entrys
        if (iPos1<=1) return tag;

        // initate the tagTxid to the text part of the langTag
        String sText = tag.substring(2,iPos1);

        // Without a language table, the text between the quotes is returned untranslated.
        if (hLang==null) return sText;

        // search for a static txid in the langTag
        int iPos2 = tag.indexOf(":",iPos1);
        String sTxid = sText;

        // found a static txid set tag txid to this one
        if (iPos2>iPos1) sTxid = tag.substring(iPos2+1,tag.length()-1);

        // if the tag txid is found in the hLang return translated value
        if (hLang.containsKey(sTxid)) return hLang.get(sTxid).toString();

        // return the origional tag text
        return sText;
    }


    /**
     *  Findes text within square brackets that starts with ['
     *  and trys to replace this text with a word in the chossen language.
     *
     *@param  tag       WHOLE tag
     *@param  hLang     Hashtable containing all words in wanted language
     *@return           WHOLE tag with language word replaced instead of keys
     */
    String scanAndReplaceLangTag(String tag, Hashtable hLang) {
        int iPos0 = 0;
        int iPos1 = tag.indexOf("['");
        int iPos2 = 0;
        int iPos3;
        int iPos4;

        // If nothing found, return original string
        if(iPos1<0) return tag;

        // New end point will be string length plus some
        StringBuffer sb = new StringBuffer(tag.length() + 200);
        // Loop through the string
        while (iPos1 >= iPos2) {
            iPos2 = tag.indexOf("]",iPos1+2);
            // an opener with no closing bracket after it is left as it is
            if (iPos2 < 0) break;
            iPos3 = iPos2;
            iPos4 = tag.indexOf("[",iPos1+2);
            // check for "]" that is not directly following "['"
            while (iPos4 > iPos1 && iPos4 < iPos3) {
                iPos3 = tag.indexOf("]",iPos3+1);
                if (iPos3 > 0) 
                    iPos2 = iPos3;
                iPos4 = tag.indexOf("[",iPos3+1);
            }
            // copy up to start pos
            if(iPos2>iPos1) {
                sb.append(tag.substring(iPos0,iPos1));
                // copy the translated language tag
                sb.append(replaceLangTag(tag.substring(iPos1,iPos2+1),hLang));
                // Copying resumes after the replaced tag. An opener with no closing ']' after it
                // is copied as it is by the final append.
                iPos0=iPos2+1;
            }
            iPos1=tag.indexOf("['",iPos2+1);
        }
        sb.append(tag.substring(iPos0,tag.length()));

        return sb.toString();
    }


    /**
     *  Print to the client if the current if-section is visible
     *
     *@param  sOut  String to print
     */
    void Print(String sOut) {
        boolean bOK;
        // Visibility comes from the innermost IF only. Its UseSection presumably already reflects
        // its parents, since each IF is built with them.
        if(ifLevel>0)
            bOK = ifTag[ifLevel-1].UseSection();
        else
            bOK = true;

        if( bOK )
            m_out.print(sOut);
    }


    /**
     *  Print to the client if the current if-section is visible
     *
     *@param  c               Character to print
     */
    void Print(char c) {
        boolean bOK;
        if(ifLevel>0)
            bOK = ifTag[ifLevel-1].UseSection();
        else
            bOK = true;

        if( bOK )
            m_out.print(c);
    }
    /**
    * Checks whether a layout with layoutname already exists or not. 
    * 
    * @param           sessionId : session id
    * @param           layoutName : name of the layout
    */
    boolean hasLayout(String sessionId, String layoutName) {
        
        // A layout file named <session id>.<layout name> in the temporary layout folder marks the
        // layout as already fetched for this session.
        String sLayoutFileName = us_pyra.m_sTmpLayoutPath+us_pyra.m_fileSep+sessionId+"."+layoutName;
        File fLayoutFile = new File (sLayoutFileName);
        if (fLayoutFile.exists()) {
            return true;
        }
        return false;
    }
}
