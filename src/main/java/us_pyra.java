import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class us_pyra extends HttpServlet
{

    private int             m_Port                = 1024;
    private boolean         m_bSSL                = false;
    private String          m_Host                = "Unikum";
    private int             m_Engine              = 1;
    private int             m_nBufLen             = 8192;
    private int             m_iTryCount           = 10;
    private int             m_iTryWait            = 100;
    private int             m_iSocketTimeout;
    private int             m_iSocketTimeoutDefault = 30000;
	private static String	m_sHomedir		      = "0";
	public static String	m_sRoot			      = "";
	private static String	m_sPageHost		      = null;

    private int             m_iCrypt              = 1;
	private String			m_sDefaultLang;
	private int				m_iLogging;
	private String			m_sLoglevel			  = "X";
	private String			m_sLogDir;
    private String          m_sLogFileName;
	private boolean			m_bPageInError		  = false;
	
	public static String	m_sTmpLayoutPath;
	public static String	m_sTmpImgPath;
	public static String  	m_sTmpImgDir;
  
	public static String	m_fileSep = System.getProperty("file.separator");
	
    public SessionRegister sessionReg;
    private static final java.util.List SERVLETVALUES = java.util.Arrays.asList(new String[] {
        "BROWSER", "HOST", "ID", "LANG", "LAYOUTNAME", "OS", "ROOT", "UA", "UCCID", "XMLUSERDATA"});
	public static UniLog uLog;

    private String          m_us_pyra_version     = "3.39A SP2";


    public String getServletInfo ()
    {
        return "Unikum servlet";
    }


  private void CopyTemplateToClient (String NameTemplate, PrintWriter pw) throws IOException {
      FileReader fr = new FileReader(NameTemplate);
      char c[] = new char[4096];
      int read = 0;

      try {
          while ( (read = fr.read(c)) != -1) {
              pw.write(c, 0, read);
          }
          fr.close();
      }  
      catch (IOException e) {
          e.printStackTrace();
          pw.println("A problem occured while recording your answers.  Please try again.");
      }
  }


    public void init (ServletConfig config) throws ServletException
    {
        super.init(config);

        sessionReg                 = new SessionRegister(100);
		m_iLogging				   = 1;
		m_sLogDir				   = "C:\tmp";
		m_sLogFileName			   = "us_pyra";

        String sParam              = getInitParameter("port");
        if (sParam != null)
            m_Port                 = Integer.parseInt(sParam);

        sParam                   = getInitParameter("host");
        if (sParam != null)
            m_Host                 = sParam;

        sParam                   = getInitParameter("ssl");
        if ( sParam != null && sParam.equals("true"))
            m_bSSL                 = true;
        else
            m_bSSL                 = false;

        sParam                   = getInitParameter("engine");
        if (sParam != null)
            m_Engine               = Integer.parseInt(sParam);

        sParam                   = getInitParameter("trycount");
        if (sParam != null)
            m_iTryCount            = Integer.parseInt(sParam);

        sParam                   = getInitParameter("trywait");
        if (sParam != null)
            m_iTryWait             = Integer.parseInt(sParam);

        sParam                   = getInitParameter("sockettimeout");
        if (sParam != null)
            m_iSocketTimeout       = Integer.parseInt(sParam);
        else
            m_iSocketTimeout       = m_iSocketTimeoutDefault;

        sParam                   = getInitParameter("buffersize");
        if (sParam != null)
            m_nBufLen              = Integer.parseInt(sParam);

        sParam                   = getInitParameter("crypt");
        if (sParam != null)
            m_iCrypt               = Integer.parseInt(sParam);

        sParam                   = getInitParameter("logging");
        if (sParam != null)
            m_iLogging             = Integer.parseInt(sParam);

        if (m_iLogging != 0)
        {
            m_sLogDir              = getInitParameter("logdir");
            if (m_sLogDir == null)
            {
                Enumeration initParams = getInitParameterNames();
                System.err.println("The init parameters were: ");
                while (initParams.hasMoreElements())
                    System.err.println((String) initParams.nextElement());
                System.err.println ("Should have seen one parameter name");
                throw new UnavailableException("Not given a directory to write the log!");
            }

            m_sLogFileName         = getInitParameter("logfilename");
            if (m_sLogFileName == null)
            {
                Enumeration initParams = getInitParameterNames();
                System.err.println("The init parameters were: ");
                while (initParams.hasMoreElements())
                    System.err.println((String) initParams.nextElement());
                System.err.println ("Should have seen one parameter name");
                throw new UnavailableException("Not given a filename for the log!");
            }
				
			sParam = getInitParameter("loglevel");
			if (sParam !=null)
				m_sLoglevel	= sParam;
        }
			sParam = getInitParameter("homedir");
			if (sParam !=null)
				m_sHomedir	= sParam;
			m_sPageHost = getInitParameter("pagehost");
			sParam = getInitParameter("root");
			if (sParam != null)
				if (sParam.equals("0"))
					m_sRoot = "";
				else
					m_sRoot = sParam + "/";
			sParam = getInitParameter("layoutdir");
			if (sParam == null)
				sParam = "layout_tmp";
			m_sTmpLayoutPath = sParam;
					
			sParam = getInitParameter("imgdir");
			if (sParam == null)
				sParam = "images"+m_fileSep+"tmp";
			m_sTmpImgPath = sParam;
			
			m_sTmpImgDir = "images"+m_fileSep+"tmp";

    		sParam = getInitParameter("defaultlang");
			if (sParam !=null)
				m_sDefaultLang	= sParam;
			else
				m_sDefaultLang = "sv";
				
    		sParam = getInitParameter("pageinerror");
			if (sParam != null && (sParam.equals("true") || sParam.equals("1")))
				m_bPageInError = true;
			else
				m_bPageInError = false;
        
        uLog                       = new UniLog(m_sLogDir, m_sLogFileName, m_iLogging, m_sLoglevel);
        uLog.Open();
    }


    public void destroy()
    {
        uLog.Close();
    }


    public void  doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException, ServletException
	{
		req.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "ISO-8859-1");	// Latin-1 query strings, as links write them
		if(req.getParameter("$DT_NR") != null)
		{
			req.getSession(true);
			res.setContentType("text/html");
			PrintWriter toClient      = res.getWriter();
			toClient.print("<html><head></head><body>Error:Illegal request</body></html>");
			toClient.close();
		}else
		{
			doPost(req,res);
		}
    }


    public void  doPost(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException, ServletException
    {
		req.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "ISO-8859-1");
        UnikumData.nCounter        = 0;

        HttpSession  session       = req.getSession(true);
		
		setUserInfo(req, session);
        
        if (session.getValue("ROOT")==null)
			session.putValue("ROOT",m_sRoot);

		if (session.getValue("ID")==null)
			session.putValue("ID",session.getId());
		
		if (session.getValue("HOST")==null)
			if (m_bSSL)
				session.putValue("HOST","https://"+req.getHeader("Host"));
			else
				session.putValue("HOST","http://"+req.getHeader("Host"));

        if( req.getParameter("action") != null )
        {
			if ( req.getParameter("action").equals("test")  )
			{
				uLog.Log("S","action=test");
				// the configuration, the log and the sessions are shown to this machine alone; s_alive to all
				if (!"s_alive".equals(req.getParameter("test_type")) && !java.net.InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress())
				{
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				runTest(req, res, session);
				return;
			}else if ( req.getParameter("action").equals("showerr") )
			{
				uLog.Log("S","action=showerr");
				showErr(req, res);
				return;
			}
        }
        
        res.setContentType("text/html");
        PrintWriter toClient      = res.getWriter();

        try
        {
            UnikumData Client = clientPacket (req, session);
			String lang = req.getParameter("wts.LANGUAGE");
						
			if (lang != null && !lang.equals("")){
			
				lang = lang.toLowerCase();
				if ((session.getAttribute("LANG")==null) || !lang.equals(session.getAttribute("LANG"))){
					if (!lang.equals("sv")){
						Hashtable hLang = loadLanguage (lang, pageHost(req), m_sHomedir, m_sRoot);
						if (hLang!=null){
							session.setAttribute("hLang", hLang);					
							session.setAttribute("LANG", lang);
							Cookie prefLang = new Cookie ("PyElineLang", lang);
							prefLang.setMaxAge(365*24*60*60);
							res.addCookie(prefLang);
							uLog.Log ("D", "cookie sent with response");
						}
					}
					else{
						session.removeValue("hLang");
						session.setAttribute("LANG", "sv");
						Cookie prefLang = new Cookie ("PyElineLang", "sv");
						prefLang.setMaxAge(365*24*60*60);
						res.addCookie(prefLang);
						uLog.Log ("D", "cookie sent with response");
					}
				}
				Client.addPar("newLang", "1");
			}
			else if (Client.find("wts.PAGE").indexOf("h_ix3")!= -1 || Client.find("wts.PAGE").indexOf("k_ix3")!= -1
					|| Client.find("wts.PAGE").indexOf("h_nav1")!= -1 || Client.find("wts.PAGE").indexOf("k_nav1")!= -1 
					|| Client.find("wts.PAGE").indexOf("h_login")!= -1 || Client.find("wts.PAGE").indexOf("k_login")!= -1
					){
				
				uLog.Log ("D", "entrypage, check for lang-cookie");
				
				Cookie[] allCookies = req.getCookies();
				if (allCookies == null)
					allCookies = new Cookie[0];
				uLog.Log ("D", "found " + allCookies.length + " cookies");
				int i = 0;
					
				while (i < allCookies.length){
					if (allCookies[i].getName().equals("PyElineLang")){
						uLog.Log ("D", "found PyElineLang");
						lang = allCookies[i].getValue();
						uLog.Log ("D", "PyElineLang value="+lang);
						
						if ((session.getAttribute("LANG")==null) || !lang.equals(session.getAttribute("LANG"))){

							uLog.Log ("D", "Nytt språk valt via cookie");
							
							if (!lang.equals("sv")){
								
								uLog.Log ("D", "Ladda nytt språk");
								session.setAttribute("hLang", loadLanguage (lang, pageHost(req), m_sHomedir, m_sRoot));
								uLog.Log ("D", "Laddat nytt språk");
							}
							else{
								session.removeValue("hLang");
								uLog.Log ("D", "rensat språk fr sess eftersom det var svenska");
							}
							session.setAttribute("LANG", lang);
						}
						break;
					}
					i++;
				}
				Client.addPar("newLang", "1");
			}

			String par = null;
			if (req.getParameterValues("p") != null)	{
				par = req.getParameterValues("p")[0];
				session.putValue("par",par);
			}else{
				if (session.getValue("par") != null)
					par = (String)session.getValue("par");
			}
			if (par == null)
				par = "";
			
			boolean bWml;
			if ((bWml = Client.find("wts.PAGE").endsWith(".wml")))
				res.setContentType("text/vnd.wap.wml");
			
			UnikumData Query = buildPacket(req, session, Client.find("wts.PAGE").endsWith(".usp"), par, lang, bWml, Client.find("use_dynacount").equals("1"), Client.find("newLang").equals("1") );
			UnikumReply Reply         = new UnikumReply(session.getId(), m_bSSL);
	
            boolean bLoginSession         = false;
			boolean bLogoutSession			= false;
            boolean bReceiveOK            = false;
            
            if (!Query.find("wts.ACTION").equals("loginoffice") &&                      
                !Query.find("wts.ACTION").equals("login") &&
                !Query.find("wts.ACTION").equals("register") &&
				!Query.find("wts.ACTION").equals("pwrecover") &&
				!Query.find("wts.ACTION").equals("loginguest") &&
				!Query.find("wts.ACTION").equals("updateuser")) 
			{
                if ((thisSession(session)==0) && (!Query.find("wts.ACCESS").equals("passthru")))
                {

                    ShowErrorMessage("802", Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
                    return;
                }

				if (Query.find("wts.ACTION").equals("logout"))
					bLogoutSession = true;
				
                if (req.getParameter("$DT_NR") != null)
                {
                    boolean bCcReqOK = true;
                    
                    if (req.getParameter("wts.ACTION") != null && req.getParameter("wts.ACTION").equals("cart.ORDER"))
                    {
                        String uid = (String)session.getAttribute("UCCID");
                        
                        if (uid != null)
                        {
                            if (req.getParameter("$DT_NR").length()<=uid.length())
                                bCcReqOK = false;
                            
                            else if (!req.getParameter("$DT_NR").startsWith(uid))
                                bCcReqOK = false;
                        }
                        else bCcReqOK = false;
                    }

                    if (!bCcReqOK && req.getParameter("$DT_NR") != null)
                    {
                        ShowErrorMessage("803", Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
                        return;
                    }
                }
            }
            else
			{
                bLoginSession         = true;
            }

            int iTimeout = m_iSocketTimeout;
            try {
                iTimeout = Integer.parseInt(Client.find("wts.TIMEOUT"));
            } catch (NumberFormatException e) {
                // none given, or not a number: the servlet's own
            }
            UniAttach uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, iTimeout);

            int iSingleRet;
			if (m_Engine == 0)
			{
				iSingleRet = us_pyra.ExecuteSingle(this, uSock, req, toClient, session, Query, Reply, par, lang, bWml, Client.find("wts.PAGE"));
				if (iSingleRet == 9)
					return;
				else
					bReceiveOK = iSingleRet == 0;
			}
			else
			{
				if( !uSock.attachToHost())
				{
					ShowErrorMessage("903", Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
					return;
				}
				
				if ( !sendPacket( uSock.m_Socket, uSock.m_OutStream, Query, Query.QUERY, Client.find("wts.PAGE")) )
				{
					uSock.disconnectHost();
					ShowErrorMessage("903", Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
					return;
				}
		
				bReceiveOK = receivePacket(uSock.m_InStream, Reply, bLoginSession, session, Client.find("wts.PAGE"));
				if (!bReceiveOK)
				{
					uSock.disconnectHost();
					ShowErrorMessage("903", Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
					return;
				}		
		
				uSock.disconnectHost();
			}			
	
			bReceiveOK = Reply.parsePacket();
			
            if (bReceiveOK)
            {	
				switch (Reply.getType())
                {
					case UnikumReply.TIMEOUT:
                        ShowErrorMessage("902", Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
                        return;
					case UnikumReply.ERROR:
                        ShowErrorMessage("901", Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
                        return;
                    default:	
				}
				// the back end has the logout: no automatic logout when this session ends
				if (bLogoutSession && thisSession(session) != 0)
					((BindingListener)session.getValue("se.unikum.listener")).iLogUt = 1;
                boolean bFail = !Reply.find("wts.STATUS").equals("0");
				
				if (!bFail && session.getAttribute("LANG")==null)
				{
					uLog.Log("D","språk ej satt lokalt, sök språkkod fr Py");
					String PyLcode = null;
					if (par.toUpperCase().equals("O"))
						PyLcode = "sv";
					else{
						try{
							PyLcode = Reply.findRecordInSection("lang", "$22448", 0);
						}catch(Exception e){
							uLog.Log("X","Varning: Språkkod från Pyramid hittades inte. Kolla DNS/homedir Exp:"+e.getMessage());
						}
						if (PyLcode == null || PyLcode.equals(""))
							PyLcode = m_sDefaultLang;
						if (!PyLcode.toLowerCase().equals("sv")){
							uLog.Log("D","ej svenska, läs in språkfil");
							session.setAttribute("hLang", loadLanguage (PyLcode.toLowerCase(), pageHost(req), m_sHomedir, m_sRoot));
						}
					}
					session.setAttribute("LANG",PyLcode.toLowerCase());
					uLog.Log("D","språk lagt i sess: " + session.getValue("LANG"));
				}
					if (bLoginSession)
                {
                    if (bFail)
                    {
                        createSession(session, 2);
                        ShowErrorMessage(Reply.find("wts.STATUS"), Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
                    }
                    else 
                        createSession(session, 2);
                }
				if (!bFail)
                { 
					UnikumParse uParse = new UnikumParse(bWml, lang, par, m_bSSL);

                    if ( ! uParse.ParseHtmlFile(Reply, toClient, session, pageHost(req), m_sRoot, Client.find("wts.PAGE"), m_sHomedir, "0", Client.find("use_dynacount").equals("1"))    )
                    {
                        ShowErrorMessage("904",Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
                    }
                }
                else if (!bLoginSession)
				{
                    UnikumParse uParse = new UnikumParse(bWml, lang, par, m_bSSL);
                    if (Client.find("wts.PAGEX").equals("")) 
					{
                        ShowErrorMessage(Reply.find("wts.STATUS"),Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
                    }
                    else 					
						if ( ! uParse.ParseHtmlFile(Reply, toClient, session, pageHost(req), m_sRoot, Client.find("wts.PAGEX"), m_sHomedir, Reply.find("wts.STATUS"), false)) 
						{
                            ShowErrorMessage("904",Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
                        }
                }
            } 
			else 
			{
                ShowErrorMessage("909",Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", Client.find("wts.PAGE"), m_sHomedir, par, lang, bWml);
            }
           
        }catch(Exception e) 		
		{
            ShowErrorMessage("909",new UnikumReply(m_bSSL), toClient, session, pageHost(req), m_sRoot, "sys_stat", "", m_sHomedir, "", null, false);
            uLog.Log("X", "Annat fel..: " + e.getMessage());
			System.out.println(e.getMessage());
            
        }
        toClient.close();
    }

	static synchronized int ExecuteSingle(us_pyra us, UniAttach uSock, HttpServletRequest req, PrintWriter toClient, HttpSession session, UnikumData Query, UnikumReply Reply, String par, String lang, boolean bWml, String sWTSpage)
	{
		boolean bReceiveOK = false;

		if(!uSock.attachToHost())
		{
			if (toClient != null)
				us.ShowErrorMessage("903", Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", sWTSpage, m_sHomedir, par, lang, bWml);
			return 9;
		}

		if (us.sendPacket(uSock.m_Socket, uSock.m_OutStream, Query, Query.QUERY, sWTSpage) )
		{
			bReceiveOK = us.receivePacket(uSock.m_InStream, Reply, false, null, sWTSpage);
		}
		else
		{
			if (toClient != null)
				us.ShowErrorMessage("903", Reply, toClient, session, pageHost(req), m_sRoot, "sys_stat", sWTSpage, m_sHomedir, par, lang, bWml);
		}

		uSock.disconnectHost();
		return bReceiveOK? 0 : 1;
	}


    protected void ShowErrorMessage(String error, UnikumReply Reply, PrintWriter toClient, HttpSession session, String sURL, String sRoot, String sHtmlTemplate, String sOrigfile, String sHomedir, String par, String lang, boolean bWml)
    {
        try {
			if (m_bPageInError)
				error = "1"+error+";"+sOrigfile;
			else
				error = "0"+error+";"+sOrigfile;
			UnikumParse uParse = new UnikumParse(bWml, lang, par, m_bSSL);
			uParse.ParseHtmlFile(Reply, toClient, session, sURL, sRoot, "sys_stat", sHomedir, error, false);
            toClient.close();
        }catch(Exception e) {	
			uLog.Log("X", "Exception i us_pyra.ShowErrorMessage(): " + e.getMessage());
			System.out.println(e.getMessage());
		}
    }

    protected void showErr(HttpServletRequest req, HttpServletResponse res)
    {
        try
        {
            res.setContentType("text/html");
            PrintWriter out = res.getWriter();
            String html = req.getParameter("page");
            out.print(HREFTag.escapeAttribute(html));	// shown as text
            out.flush();
            out.close();
        }
        catch(Exception e)
        {
            uLog.Log("error in showErr()");
            uLog.Log("X", e.getMessage());
        }    
    }

    protected void ShowHtmlFile(PrintWriter toClient, HttpSession session, HttpServletRequest req, String FileName, String par, String lang, boolean bWml)
    {        
		UnikumParse uParse = new UnikumParse(bWml, lang, par, m_bSSL);
		
		UnikumReply ErrReply = new UnikumReply(m_bSSL);
        ErrReply.addPar("wts.STATUS", "0");
        
        if (bWml)
            uParse.ShowHtmlFile(ErrReply, toClient, session, pageHost(req), m_sRoot, FileName + ".wml", m_sHomedir);
        else if ( ! uParse.ShowHtmlFile(ErrReply, toClient, session, pageHost(req), m_sRoot, FileName, m_sHomedir))
        {
            toClient.println("<html>");
            toClient.println("Could not show HTML-file " + FileName);
            toClient.println("</html>");
        }
    }


    protected void createSession(HttpSession session, int iMode)
    {
        Date CurrentDate          = new Date();
        
        try {
            sessionReg.addSession(session.getId(), CurrentDate);
        }catch(Exception e) {
        	uLog.Log("X", "error adding session to sessreg: " + e.getMessage());
        }

        if (session.getValue("se.unikum.listener") == null)
        {
            BindingListener bind = new BindingListener(this, iMode, 0);
            session.putValue("se.unikum.listener", bind);
        }
    }


    protected int thisSession(HttpSession session)
    {
        int iVal                  = 0;
        
        try {
            BindingListener bind = (BindingListener)session.getValue("se.unikum.listener");
            iVal                  = bind.iLogIn;
        }
        catch (Exception e) {
            iVal                  = 0;
        }
        return iVal;
    }


    protected boolean LoginCheck (String sName, String sPass)
    {
        UniCrypt u                = new UniCrypt();
        return u.passwordOK(sName, sPass);
    }


    protected UnikumData clientPacket(HttpServletRequest req, HttpSession session)
    {
        UnikumData ClientPacket       = new UnikumData();
        ClientPacket.setInit(0);

        Enumeration nameandvalues     = req.getParameterNames();

        while (nameandvalues.hasMoreElements()) {
            
            String name               = (String)nameandvalues.nextElement();
            String value              = req.getParameterValues(name)[0];


            if (name.toLowerCase().startsWith("sess.")) 
			{
                String sessionVar     = name.substring( name.indexOf(".")+1).toUpperCase();

                // the servlet's own values (the order check's UCCID, LANG, ROOT ...) are not the client's to set
                if (!SERVLETVALUES.contains(sessionVar))
                    session.setAttribute(sessionVar, value);
            } 
			else if (name.startsWith("wts.TIMEOUT")) 
			{
                ClientPacket.addPar("wts.TIMEOUT", value);		// for this request alone
            } 
			else if (name.startsWith("wts.PAGE(") || name.equals("wts.PAGE") || name.equals("wts.PAGEX"))
			{
                if (name.indexOf("(") >= 0)
                    ClientPacket.addPar(name.substring(0, name.indexOf("(")), value);
                else
                    ClientPacket.addPar(name, value);
            }			
            else if (name.equals("use_dynacount") && value.equals("1"))
            {
                ClientPacket.addPar(name,value);
            }
		}

        return ClientPacket;
    }


    public void AutomaticLogout(HttpSession session)
    {
        UnikumData Query        = buildLogoutPacket(session);
        UnikumReply Reply         = new UnikumReply(m_bSSL);
        boolean bReceiveOK        = false;

        UniAttach uSock = new UniAttach(m_Port, m_Host, m_Engine, m_iTryCount, m_iTryWait, m_iSocketTimeout);

        int iSingleRet;
		if (m_Engine == 0)
		{
			iSingleRet = us_pyra.ExecuteSingle(this, uSock, null, null, null, Query, Reply, "", m_sDefaultLang, false, "");
			if (iSingleRet == 9)
				return;
			else
				bReceiveOK = iSingleRet == 0;
		}
		else
		{
			if( !uSock.attachToHost())
			{
				return;
			}
			
			if ( sendPacket( uSock.m_Socket, uSock.m_OutStream, Query, Query.QUERY, "automaticLogout") )
			{
				bReceiveOK = receivePacket(uSock.m_InStream, Reply, false, null, "automaticLogout");
			}
	
			uSock.disconnectHost();
		}			

		bReceiveOK = Reply.parsePacket();
    }


    protected UnikumData buildLogoutPacket(HttpSession session)
    {
        Date CurrentDate          = new Date();
        
        SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat ("HH:mm:ss:SS");
        
        UnikumData UnikumPacket       = new UnikumData();
        UnikumPacket.setInit(0);
        
        UnikumPacket.addPar("wts.SESSION", session.getId());
        UnikumPacket.addPar("wts.DATE", dateFormat.format(CurrentDate));
        UnikumPacket.addPar("wts.TIME", timeFormat.format(CurrentDate));
        UnikumPacket.addPar("wts.ACTION", "logout");
        UnikumPacket.addPar("wts.END", "");

        return UnikumPacket;
    }


    protected UnikumData buildPacket(HttpServletRequest req, HttpSession session, boolean bPassThru, String par, String lang, boolean bWml, boolean bUseDynacount, boolean newLang)
    {
		
        Date CurrentDate          = new Date();
		
        SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat ("HH:mm:ss:SS");

		UnikumData UnikumPacket       = new UnikumData();

		String[] multivalue;
		multivalue = req.getParameterValues("multivalue");
		
		
        UnikumPacket.setInit(0);
        UnikumPacket.addPar("wts.SESSION", session.getId());
        UnikumPacket.addPar("wts.DATE", dateFormat.format(CurrentDate));
        UnikumPacket.addPar("wts.TIME", timeFormat.format(CurrentDate));

        if (bPassThru)
            UnikumPacket.addPar("wts.ACCESS", "passthru");

		if(newLang)
			UnikumPacket.addPar("$13065", lang);

        try {
            Enumeration nameandvalues = req.getParameterNames();

			while (nameandvalues.hasMoreElements()) {
				String name           = (String)nameandvalues.nextElement();
				String value          = req.getParameterValues(name)[0];
				
				
				if (name.equals("$21"))
					value = encodeLineBreaks(value);
				else if (name.toLowerCase().startsWith("dynacount") && value!=null && !value.equals(""))
                {
                    if (value.equals("off"))
                    {
                        session.removeValue("dyncnt_count");
                        session.removeValue("dyncnt_sect");
                    }
                    else{
                        try{
							String s_dynacount_sect = name.substring(name.indexOf("_") + 1);
                            session.putValue("dyncnt_count", value);
                            session.putValue("dyncnt_sect", s_dynacount_sect);
                        }catch (Exception ex){
                            session.removeValue("dyncnt_count");
                            session.removeValue("dyncnt_sect");
                        }
                    }
                }
				else if (name.equals("login_NAME") || name.equals("login_PASSWORD"))
				{
					if (!bWml)
						value = decryptLogin(value);
				}	
				else if (name.equals("$DT_NR"))
				{
					String uid = (String)session.getAttribute("UCCID");
					if (uid != null && value.length()>uid.length() && value.startsWith(uid)){
						UnikumPacket.addParNoDupl("$DT_NR", req.getParameter("$DT_NR").substring(uid.length()));
					}
				}
				
				if (name.startsWith("wts.PAGE(") || name.equals("wts.PAGE") || name.equals("wts.PAGEX"))
				    continue;
				else
					if (name.indexOf("(") >= 0)
					{
						if (multivalue != null)
						{
                            for (int i = 0; i < multivalue.length; i++)
                            {
                                if (multivalue[i].equals(name.substring(0, name.indexOf("("))))
								    UnikumPacket.addPar(name, value);
						        else
						            UnikumPacket.addParNoDupl (name.substring(0, name.indexOf("(")), value);
                            }
                        }
                        else
						    UnikumPacket.addParNoDupl (name.substring(0, name.indexOf("(")), value);
					}
					else
						UnikumPacket.addParNoDupl (name, value);
			}

        }
        catch(Exception e) {
			uLog.Log ("X", "ERROR 2:" + e.getMessage());
		}


        try{
            Enumeration nameandvalues = req.getParameterNames();

            while (nameandvalues.hasMoreElements())
            {
                String name           = (String)nameandvalues.nextElement();
                String value          = req.getParameterValues(name)[0];
                
                if (name.startsWith("wts.PAGE(") || name.equals("wts.PAGE"))
                {       
                    UnikumParse uScan = new UnikumParse(bWml, lang, par, m_bSSL);
					
                    uScan.ScanHtmlFile (UnikumPacket, pageHost(req), m_sRoot, value, m_sHomedir, session, bUseDynacount);
					
                    if (value.length() > 7 && value.substring(3,7).equals("btre"))
                       UnikumPacket.setParNoDupl("wts.KEY", req.getParameter("VA"));
                }
            }
        }
        catch (Exception e){
			uLog.Log ("X", "ERROR 3:" + e.getMessage());
		}

        UnikumPacket.addPar("wts.END", "");
        return UnikumPacket;
    }
    


    protected boolean sendPacket(Socket sSocket, DataOutputStream OutStream, UnikumData UnikumPacket, int type, String page)
    {
        String outgoing           = null;
        
        
        if (sSocket != null)
            outgoing              = UnikumPacket.buildPacket(type);
        
        if (outgoing == null)
            return false;
		
		char firstByte;
		if (m_iCrypt == 0)
			firstByte = '\0';
		else
			firstByte = '\u0002';
			
		return send(OutStream, outgoing, firstByte, page);
    }
    

    public boolean receivePacket(DataInputStream InStream, UnikumReply Reply, boolean bLogin, HttpSession session, String page)
    {
        String Packet             = receive(InStream, bLogin, session, page);
        
        if (Packet.equals("ERROR")) 
		{
            Reply.setPacketERROR();
            return true;
        }
        if (Packet.equals("FALSE"))
        {
            Reply.setPacketERROR();
            return false;
        }
        Reply.setPacket(Packet);
        return true;
	}

    // Frame: type byte, 7-digit total length (header included), payload; type 0x02 means encrypted payload.
    public boolean send(DataOutputStream OutStream, String outgoing, char firstByte, String page)
    {
        String aux;
        String scode;
		
        try
        {
            aux                 = "000000"+(outgoing.length()+8);
            scode               = aux.substring(aux.length() - 7);
			String s;
			
			if (firstByte == 0x02)
			{
				UniCrypt uCrypt         = new UniCrypt();
				s = uCrypt.encrypt("$Unikum$",outgoing);	
				outgoing = firstByte + scode + s;
			}else
				outgoing = firstByte + scode + outgoing;

			page = "***********Send ("+ page + ") ***********************************************";

			
			uLog.Log("D", page);
			uLog.Log("D", outgoing);

            try {
                OutStream.write(outgoing.getBytes("ISO-8859-1"), 0, outgoing.length());	// one byte a character
                OutStream.flush();
            }
            catch (java.io.IOException e) {
                uLog.Log ("X", "Cryptation-no");
                uLog.Log ("X", "Server no longer responding, shutting down " + e.getMessage());

                return false;
            }
            return true;
		}
		catch (Exception e) {
                uLog.Log ("X", "Server no longer responding, shutting down " + e.getMessage());
                return false;
            }		
    
	}
    
	
    // Frame: key string, zero-padded total length filling the 8-byte header, payload.
    public boolean send(DataOutputStream OutStream, String outgoing, String key, String page)
    {
        String aux;
        String scode;
		
        try
        {
            aux                 = "000000"+(outgoing.length()+8);
            scode               = aux.substring(aux.length() - (8-key.length()));
			outgoing = key + scode + outgoing;

			page = "***********Send ("+ page + ") ***********************************************";

			uLog.Log("D", page);		
			uLog.Log("D", outgoing);

            try {
                OutStream.write(outgoing.getBytes("ISO-8859-1"), 0, outgoing.length());	// one byte a character
                OutStream.flush();
            }
            catch (java.io.IOException e) {
                uLog.Log ("X", "Server no longer responding, shutting down " + e.getMessage());
                return false;
            }
            return true;
		}
		catch (Exception e) {
                uLog.Log ("X", "Server no longer responding, shutting down " + e.getMessage());
                return false;
            }		
    
	}
    
    public String receive(DataInputStream InStream, boolean bLogin, HttpSession session, String page)
    {       
        UniCrypt uCrypt   = new UniCrypt();
        String Packet    = "";
        String Block      = "";
        
		page = "******Reply ("+ page + ") **************************************************";

        try
        {
            boolean eop             = false;
			BufferedInputStream buffStream = new BufferedInputStream(InStream);
        	try{
	        	byte[] Stream = new byte[m_nBufLen];
				int iLen = buffStream.read(Stream, 0, m_nBufLen);

				if (iLen == 0) {
					return "ERROR";
				}
				Block = new String(Stream, "ISO-8859-1");	// one character a byte
				
				// header: type byte followed by the 7-digit total packet size
				char cCheck = Block.charAt(0);
				
				int iPacketSize = Integer.parseInt(Block.substring(1,8));
				
				Block = Block.substring(8, iLen);
				Packet = Block;
				
				if (iLen == iPacketSize) {
					eop = true;
				}				
				while (!eop){
					Stream = new byte[m_nBufLen];
					iLen = buffStream.read(Stream, 0, m_nBufLen);
					
					if (iLen <= 0) {
						return "ERROR";
					}
					Block = new String(Stream, "ISO-8859-1");
					Block = Block.substring(0, iLen);
					Packet += Block;
					if (Packet.length() == (iPacketSize-8)) {
						eop = true;
					}
				}
				
				if (cCheck == 0x02)
					Packet = uCrypt.decrypt("$Unikum$", Packet);
        	} catch (IOException f) {
				uLog.Log("X", "receive: IOException " + f.getMessage());
				return "FALSE";				
			}

			uLog.Log("D", page);
			uLog.Log("D", Packet);
            return Packet;
        }
        catch(Exception f)
        {
			uLog.Log ("X", "receivePacket error");
            uLog.Log("X", "receive: Exception " + f.getMessage());
            return "FALSE";
        }
    }

	private Hashtable  loadLanguage(String lang, String sURL, String sHomedir, String sRoot){
	
		if (lang.equals("sv"))
			return null;
	
		String 			path			= null;
		InputStream		in			= null;
		URL				documentBase	= null;
		StringBuffer	sBuff 			= null;
		Hashtable  		hLang			= null;
		
		try{
			if (!sHomedir.equals("0"))
			{
				path = sHomedir + sRoot + "hk_l_"+lang+".usp";
				in = new FileInputStream(path);
			}			
			else{
				String prefix;
				if (m_bSSL)
					prefix = "https://";
				else
					prefix = "http://";
				sRoot = sRoot.replace('\\','/');
				path = prefix + sURL + "/" + sRoot + "hk_l_"+lang+".usp";
				documentBase = new URL(path);
				in = documentBase.openStream();
			}

			int c;
			sBuff = new StringBuffer(6000);
			while ((c = in.read()) != -1){
				sBuff.append( (char) c );
			}
			in.close();

			// each line: key = [value]; lines starting with // are skipped
			StringTokenizer st = new StringTokenizer(sBuff.toString(), "\r\n");
			hLang = new Hashtable(st.countTokens());

			String key = "";
			String value = "";
			while (st.hasMoreTokens()){
				String row = st.nextToken().trim();		
				int ix1;
				if ((ix1 = row.indexOf("=")) != -1 && !row.startsWith("//")){
					key = row.substring(0, ix1).trim();
					value = row.substring(row.indexOf("[", ix1)+1, row.indexOf("]", ix1)).trim();
					hLang.put(key, value);
				}
			}
		}catch (Exception e) {	
			uLog.Log("X", "Exception i us_pyra.loadLanguage(): " + e.getMessage());
		}
		return hLang;
	}

	private String encodeLineBreaks(String message)
	{
		
		StringTokenizer toker = new StringTokenizer(message, "\r\n");
		String newMessage;
		
		try
		{
			newMessage = toker.nextToken();
		}
		catch (NoSuchElementException e)
		{
			return message;
		}
		
		while (toker.hasMoreTokens())
		{
			newMessage += "<BR>";
			newMessage += toker.nextToken();
		}
		
		return newMessage;
	}

    private void runTest(HttpServletRequest req, HttpServletResponse res, HttpSession session)
    {
        try
        {
            res.setContentType("text/plain");
            PrintWriter out = res.getWriter();

            String[] sType = req.getParameterValues("test_type");

            if (sType == null || sType[0] == null)
            {
                showTestMessage(out, "Bad parameter values: test_type=null");
                return;
            }

            String sTestOut = "";
            String sTestIn = "";

            if (sType[0].equals("s_initpar"))
            {
                try
                {
                    out.println("us_pyra version: " + m_us_pyra_version + "<br>");
                    out.println("host=" + m_Host);
                    out.println("port=" + m_Port);
                    out.println("ssl=" + m_bSSL);
                    out.println("engine=" + m_Engine);
                    out.println("homedir=" + m_sHomedir);
                    out.println("pagehost=" + m_sPageHost);
                    out.println("logging=" + m_iLogging);
                    out.println("logdir=" + m_sLogDir);
                    out.println("logfilename=" + m_sLogFileName);
                    out.println("loglevel="+m_sLoglevel);
                    out.println("trycount=" + m_iTryCount);
                    out.println("trywait=" + m_iTryWait);
                    out.println("sockettimeout=" + m_iSocketTimeout);
                    out.println("buffersize=" + m_nBufLen);
                    if (m_sRoot.equals(""))
                      out.println("root=0");
                    else 
					  out.println("root="+m_sRoot.substring(0, m_sRoot.length()-1));
                    out.println("crypt=" + m_iCrypt);
					out.println("defaultlang="+m_sDefaultLang);
					out.println("pageinerror="+m_bPageInError);
					out.println("layoutdir="+m_sTmpLayoutPath);
					out.println("imgdir="+m_sTmpImgPath);
                    out.flush();
                    out.close();
                }
                catch (Exception e)
                {
                    String sResult = "Could not retrieve init parameters.\n" + e.getMessage();
                    showTestMessage(out, sResult);
                    return;
                }
            } 
            
            else if (sType[0].equals("s_log"))
            {
                try
                {
                    FileReader frLog = new FileReader(m_sLogDir+m_fileSep+m_sLogFileName+".log");

                    BufferedReader in = new BufferedReader(frLog);
                    
                    String rad;

                    while ((rad = in.readLine()) != null)
                        out.println(rad + "\n");
                    in.close();

                    out.flush();
                    out.close();
                }
                catch (Exception e)
                {
                    String sResult = "Could not retrieve logfile.\n" + e.getMessage();
                    showTestMessage(out, sResult);
                    return;
                }
            } 
			
            else if (sType[0].equals("s_curses"))
            {
                try
                {
					StringBuffer buff = new StringBuffer();
					
					buff.append("<table><tr><th>Nr.</th><th>Session id</th><th>Creation time</th></tr>");
				
					int i = 0;
					SimpleDateFormat timeFormat = new SimpleDateFormat ("HH:mm:ss:SS");   
					Enumeration ids = sessionReg.sessIds();
				
					while (ids.hasMoreElements())
					{
						buff.append("<tr>");
						i++;
						String id = (String)ids.nextElement();
						Date creation = sessionReg.getCreationTime(id);
						
						buff.append("<td>"+i + "</td>");
						buff.append("<td>"+id+ "</td>");
						buff.append("<td>"+timeFormat.format(creation) + "</td>");
						buff.append("</tr>");
					}

					buff.append("</table>");
				
                    out.println(buff.toString());

                    out.flush();
                    out.close();
                }
                catch (Exception e)
                {
                    String sResult = "Could not retrieve current sessions.\n" + e.getMessage();
                    showTestMessage(out, sResult);
                    return;
                }
            } 
			
			else if (sType[0].equals("s_alive"))
            {
                try
                {
                    out.println("OK");
                    out.flush();
                    out.close();
                }
                catch (Exception e)
                {
                    String sResult = "Alive-test failed";
                    showTestMessage(out, sResult);
                    return;
                }
            } 
            

            else if (sType[0].equals("w_ssinfo") ||
                     sType[0].equals("w_sslog") ||
                     sType[0].equals("w_sspyr1") ||
                     sType[0].equals("w_sspyr2") ||                     
                     sType[0].equals("w_ssdumplist") ||
                     sType[0].equals("w_ssgetdump"))
            {
                sTestOut = "";

                // service requests go to the port after the main one
                int iPort = m_Port + 1;
                UniAttach uSock = new UniAttach(iPort, m_Host, 0, m_iTryCount, m_iTryWait, m_iSocketTimeout);
                
                if (!uSock.attachToHost())
                {
                    showTestMessage(out, "Could not attach to host - WTS down");
                    return;
                }
                else if (sType[0].equals("w_ssinfo"))
                {
                    if ( !send(uSock.m_OutStream, sTestOut, '0', "w_ssinfo" ))
                    {
                        showTestMessage(out, "Service_info send failure");
                        uSock.disconnectHost();
                        return;
                    }
                    
                    sTestIn = receive(uSock.m_InStream, false, null, "w_ssinfo" );        
                    if ((!sTestIn.equals("ERROR")) && (!sTestIn.equals("FALSE")))
                    {
                        out.println(sTestIn);
                        out.flush();
                        out.close();
                        uSock.disconnectHost();
                        return;
                    }
                    else
                    {
                        showTestMessage(out, "Service_info receive failure");
                        uSock.disconnectHost();
                        return;
                    }
                }

                else if (sType[0].equals("w_sslog"))
                {
                    if ( !send(uSock.m_OutStream, sTestOut, '1', "w_sslog"  ))
                    {
                        showTestMessage(out, "Service_log send failure");
                        uSock.disconnectHost();
                        return;
                    }
                    
                    sTestIn = receive(uSock.m_InStream, false, null, "w_sslog" );        
                    if ((!sTestIn.equals("ERROR")) && (!sTestIn.equals("FALSE")))
                    {
                        out.println(sTestIn);
                        out.flush();
                        out.close();
                        uSock.disconnectHost();
                        return;
                    }
                    else
                    {
                        showTestMessage(out, "Service_log receive failure");
                        uSock.disconnectHost();
                        return;
                    }
                }
				
                else if (sType[0].equals("w_sspyr1"))
                {
                    if ( !send(uSock.m_OutStream, sTestOut, '2', "w_sspyr1"  ))
                    {
                        showTestMessage(out, "Service_log send failure");
                        uSock.disconnectHost();
                        return;
                    }
                    
                    sTestIn = receive(uSock.m_InStream, false, null, "w_sspyr1" );       
                    if ((!sTestIn.equals("ERROR")) && (!sTestIn.equals("FALSE")))
                    {
                        out.println(sTestIn);
                        out.flush();
                        out.close();
                        uSock.disconnectHost();
                        return;
                    }
                    else
                    {
                        showTestMessage(out, "Service_log receive failure");
                        uSock.disconnectHost();
                        return;
                    }
                }

                else if (sType[0].equals("w_sspyr2"))
                {
                    if ( !send(uSock.m_OutStream, sTestOut, '3', "w_sspyr2"  ))
                    {
                        showTestMessage(out, "Service_log send failure");
                        uSock.disconnectHost();
                        return;
                    }
                    
                    sTestIn = receive(uSock.m_InStream, false, null, "w_sspyr2" );       
                    if ((!sTestIn.equals("ERROR")) && (!sTestIn.equals("FALSE")))
                    {
                        out.println(sTestIn);
                        out.flush();
                        out.close();
                        uSock.disconnectHost();
                        return;
                    }
                    else
                    {
                        showTestMessage(out, "Service_log receive failure");
                        uSock.disconnectHost();
                        return;
                    }
                }

                else if (sType[0].equals("w_ssdumplist"))
                {
                    if ( !send(uSock.m_OutStream, sTestOut, '4', "w_ssdumplist"  ))
                    {
                        showTestMessage(out, "w_ssdumplist send failure");
                        uSock.disconnectHost();
                        return;
                    }
                    
                    sTestIn = receive(uSock.m_InStream, false, null, "w_ssdumplist" );    
                    if ((!sTestIn.equals("ERROR")) && (!sTestIn.equals("FALSE")))
                    {
                        out.println(sTestIn);
                        out.flush();
                        out.close();
                        uSock.disconnectHost();
                        return;
                    }
                    else
                    {
                        showTestMessage(out, "w_ssdumplist failure");
                        uSock.disconnectHost();
                        return;
                    }
                }

                else if (sType[0].equals("w_ssgetdump"))
                {            
                    if (sType.length < 2)
                    {
                        showTestMessage(out, "Bad parameter values: w_ssgetdump needs a second test_type");
                        uSock.disconnectHost();
                        return;
                    }
                    if (sType[1].charAt(0) == '0' && sType[1].length()>1)
                        sType[1] = sType[1].substring(1);

                    if ( !send(uSock.m_OutStream, sTestOut, "5" + sType[1], "w_ssgetdump"  ))
                     {
                        showTestMessage(out, "w_ssgetdump send failure");
                        uSock.disconnectHost();
                        return;
                    }
                    
                    sTestIn = receive(uSock.m_InStream, false, null, "w_ssgetdump"  );
                    if ((!sTestIn.equals("ERROR")) && (!sTestIn.equals("FALSE")))
                    {                        

                        out.println(sTestIn);
                        out.flush();
                        out.close();
                        uSock.disconnectHost();
                        return;
                    }
                    else
                    {
                        showTestMessage(out, "w_ssgetdump failure");
                        uSock.disconnectHost();
                        return;
                    }
                }
            } 

            else if (sType[0].equals("w_wtscom") || sType[0].equals("b_betacom"))
            {
                int iPort = m_Port;

                int defTestSeries[] = {50,2000,16000};

                int[] testseries;
                String[] sSize = req.getParameterValues("size");

                if (sSize == null)
                {
                    testseries = new int[defTestSeries.length];
                    for (int i=0; i<defTestSeries.length; i++)
                        testseries[i] = defTestSeries[i];
                }
                else
                {
                    testseries = new int[sSize.length];
                    for (int i=0; i<sSize.length; i++)
                    {
                        int size = Integer.parseInt(sSize[i]);
                        if (size < 50)
                            size = 50;
                        testseries[i] = size;
                    }
                }

                StringBuffer buff = new StringBuffer();
                String sResult = "";
                char c = 0;
                buff.append("<table><tr><th>Nr.</th><th>Storlek (byte)</th><th>Status</th><th>Tid (ms)</th></tr>");

                for (int i=0; i<testseries.length; i++)
                {
                    boolean testOK = true;
                    char[] cBuff = new char[testseries[i]];
                    for (int j=0; j<testseries[i]; j++)
                        cBuff[j] = 'W';
                    sTestOut = new String(cBuff);

                    if (sType[0].equals("w_wtscom"))
                        c = 0x04;
                    else if (sType[0].equals("b_betacom"))
                        c = 0x08;                    

                    UniAttach uSock = new UniAttach(iPort, m_Host, 1, m_iTryCount, m_iTryWait, m_iSocketTimeout);

                    if (!uSock.attachToHost())
                        testOK = false;

                    Date time1 = new Date();

                    if (testOK)
                    {
                        if (!send(uSock.m_OutStream, sTestOut, c, "w_wtscom/b_betacom" ))
                        {
                            testOK = false;
                        }
                    }

                    if (testOK)
                        sTestIn = receive(uSock.m_InStream, false, null, "w_wtscom/b_betacom" );   
                    
                    Date time2 = new Date();

                    if (testOK)
                        uSock.disconnectHost();

                    if ((sTestIn.equals("ERROR")) || (sTestIn.equals("FALSE")))
                    {
                        testOK = false;
                    }

                    if (sTestIn.length() != testseries[i])
                    {
                        testOK = false;
                    }

                    if (sTestIn.length() < 50)
                    {
                        out.println(sTestIn);
                        out.flush();
                        out.close();
                        return;
                    }

                    // the echo is expected to carry 'X' at positions 10..39
                    for (int k=10; k<40; k++)
                    {
                        if (sTestIn.charAt(k) != 'X')
                            testOK = false;
                    }

                    buff.append("<tr><td>" + (i+1)+ "</td>");
                    buff.append("<td>" + testseries[i] + "</td>");
                    if (testOK)
                        buff.append("<td>OK</td>" + "<td>" + (time2.getTime() - time1.getTime()) + "</td>");
                    else
                        buff.append("<td>FAIL</td>");

                    buff.append("</tr>");
                }

                buff.append("</table>");
                
                out.println(buff.toString());

                out.flush();
                out.close();
            } 

            else
                showTestMessage(out, "Bad parameter values: test_type");
        }
        catch(Exception e)
        {
            uLog.Log("error in runTest()");
            uLog.Log("X", e.getMessage());
        }
    }

    private void showTestMessage(PrintWriter out, String message)
    {
        out.println(message);
        out.flush();
        out.close();
    }

    private void showTestResult(PrintWriter out, String result)
    {
        out.println(result);
        out.flush();
        out.close();
    }

    // Decodes "&#NNN;" references, then reverses the position-dependent shift of the login text,
    // leaving Swedish letters untouched.
    private String decryptLogin (String in)
    {
        StringBuffer out = new StringBuffer();
        for (int i=0; i<in.length(); i++)
        {
            int c = in.charAt(i);
            if (in.length() > i + 5 && in.charAt(i)=='&' && in.charAt(i + 1) == '#' && in.charAt(i + 5) == ';')
            {
                out.append ( (char) Integer.parseInt(in.substring(i+2, i+5)) );
                i = i + 5;
            }
            else
            {
                out.append ( (char) c );
            }
        }
        in = out.toString();
        out = new StringBuffer();
        
        for (int i=0; i<in.length(); i++)
        {
            int y = in.length() - in.length() % (i+1);
            int c = in.charAt(i);

            if (c == 'ä' || c == 'å' || c == 'ö' || c == 'Ö' || c == 'Å' || c == 'Ä')
                out.append ( (char) c );
            else
            {
                if ( (c-y) < 32 )
                    c = c + 95;
                c = c - y;
                out.append( (char) c );
            }
        }

        return out.toString();
    }
    
    
    // The pages and language files are fetched (homedir 0) from pagehost, else from this server
    // itself, not from the host that a request's Host header names.
    private static String pageHost(HttpServletRequest req)
    {
        if (m_sPageHost != null)
            return m_sPageHost;
        String sAddr = req.getLocalAddr();
        if (sAddr.indexOf(':') >= 0)
            sAddr = "[" + sAddr + "]";
        return sAddr + ":" + req.getLocalPort();
    }

    private void setUserInfo(HttpServletRequest req, HttpSession session)
    {
        String sUserAgent = req.getHeader("User-Agent");
        if (sUserAgent == null)
            sUserAgent = "";

        session.putValue("UA",sUserAgent);

        if (sUserAgent.indexOf("Windows") != -1)
            session.putValue("OS","WIN");
        else
            session.putValue("OS","MAC");
        
        if (sUserAgent.indexOf("MSIE") != -1)
            if (sUserAgent.indexOf("MSIE 5") != -1)
                session.putValue("BROWSER","IE50");
            else if (sUserAgent.indexOf("MSIE 4") != -1)
                session.putValue("BROWSER","IE45");
            else
                session.putValue("BROWSER","IE");
        else
            if (sUserAgent.indexOf("Mozilla/4") != -1)
                session.putValue("BROWSER","N4");
            else if (sUserAgent.indexOf("Mozilla/5") != -1)
                session.putValue("BROWSER","N5");
            else
                session.putValue("BROWSER","N");
    }

}
