/*
 * WtsStub - a plain stand-in for the back-end transaction server (the "WTS") that us_pyra talks to.
 * It is not the real server: it speaks the protocol as us_pyra.send/receive and UniAttach write and
 * read it, and computes each answer from the query and a small data file (stubs/wts.dat: users,
 * tables, layouts, graphics). Nothing is kept on disk; sessions, log and dumps live in memory.
 *
 *   java -Dfile.encoding=ISO-8859-1 -cp target/classes:target/test-classes WtsStub [datafile] [port] [engine]
 *
 * port   (1024) the port that web.xml names; port+1 answers runTest's service requests (w_ss*).
 * engine (1)    1: every connection on port is handed the number of a new port to send its query to.
 *               0: queries come straight to port; a connection that sends nothing for a moment
 *                  (runTest's w_wtscom and b_betacom always use the handout) gets a port all the same.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WtsStub
{
	static final Charset	LATIN1			= StandardCharsets.ISO_8859_1;
	static final String		CRYPTKEY		= "$Unikum$";
	static final String		XMLDECL			= "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
	static final List<String> LOGINS		= Arrays.asList("login", "loginoffice", "loginguest", "register", "pwrecover", "updateuser");
	static final int		STATUS_LOGIN	= 110;		// wrong user or password
	static final int		STATUS_NOLOGIN	= 120;		// the session is not logged in
	static final int		SILENCE			= 300;		// ms an engine 0 connection may wait before it gets a port
	static final int		TIMEOUT			= 30000;

	private final int		m_iPort;
	private final int		m_iEngine;
	private ServerSocket	m_ssMain;
	private ServerSocket	m_ssService;

	private final Map<String, String[]>		m_hUsers	= new LinkedHashMap<>();	// name -> {password, language}
	private final Map<String, List<String[]>> m_hTables	= new LinkedHashMap<>();	// name -> field names, then rows
	private final Map<String, String>		m_hLayouts	= new HashMap<>();
	private final Map<String, String>		m_hGraphics	= new HashMap<>();
	private final Map<String, String>		m_hSessions	= new LinkedHashMap<>();	// wts.SESSION -> user
	private final List<String>				m_vLog		= new ArrayList<>();
	private final List<String[]>			m_vDumps	= new ArrayList<>();		// {number, summary, query}
	private int								m_iQueries	= 0;		// also the number of the latest dump

	public static void main(String[] args) throws IOException
	{
		WtsStub stub = new WtsStub(args.length > 0 ? args[0] : "stubs/wts.dat",
				args.length > 1 ? Integer.parseInt(args[1]) : 1024,
				args.length > 2 ? Integer.parseInt(args[2]) : 1);
		stub.start();
		System.out.println("WTS stand-in on localhost:" + stub.m_iPort + ", service port " + (stub.m_iPort + 1) + ", engine " + stub.m_iEngine);
	}

	public WtsStub(String sDataFile, int iPort, int iEngine) throws IOException
	{
		m_iPort = iPort;
		m_iEngine = iEngine;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(sDataFile), LATIN1)))
		{
			String sLine;
			List<String[]> vTable = null;
			while ((sLine = in.readLine()) != null)
			{
				if (vTable != null)
				{
					if (sLine.isEmpty())
						vTable = null;
					else
						vTable.add(sLine.split("\\|", -1));
					continue;
				}
				if (sLine.startsWith("#") || sLine.trim().isEmpty())
					continue;
				String[] s = sLine.split(" ", 3);
				if (s[0].equals("user"))
					m_hUsers.put(s[1], s[2].split(" "));
				else if (s[0].equals("table"))
					m_hTables.put(s[1], vTable = new ArrayList<>());
				else if (s[0].equals("layout"))
					m_hLayouts.put(s[1], s[2]);
				else if (s[0].equals("graphic"))
					m_hGraphics.put(s[1], s[2]);
			}
		}
	}

	public void start() throws IOException
	{
		m_ssMain = new ServerSocket(m_iPort, 50, InetAddress.getLoopbackAddress());
		m_ssService = new ServerSocket(m_iPort + 1, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> acceptLoop(m_ssMain, false)).start();
		new Thread(() -> acceptLoop(m_ssService, true)).start();
	}

	public void stop() throws IOException
	{
		m_ssMain.close();
		m_ssService.close();
	}

	private void acceptLoop(ServerSocket ss, boolean bService)
	{
		while (!ss.isClosed())
		{
			try
			{
				Socket so = ss.accept();
				new Thread(() -> serve(so, bService)).start();
			}
			catch (IOException e)
			{
				// closed by stop(), or a failed accept: the loop condition decides
			}
		}
	}

	private void serve(Socket so, boolean bService)
	{
		try (Socket s = so)
		{
			s.setSoTimeout(bService || m_iEngine == 1 ? TIMEOUT : SILENCE);
			InputStream in = s.getInputStream();
			if (bService)
			{
				send(s.getOutputStream(), 0, service(new String(readN(in, 8), LATIN1)));
				return;
			}
			int iType = -1;
			if (m_iEngine == 0)
			{
				try
				{
					iType = in.read();
				}
				catch (SocketTimeoutException e)
				{
					iType = -1;
				}
			}
			if (iType < 0)
			{
				handout(s);
				return;
			}
			s.setSoTimeout(TIMEOUT);
			frame(iType, in, s.getOutputStream());
		}
		catch (IOException | RuntimeException e)
		{
			System.err.println("WtsStub: " + e);
		}
	}

	// Engine handout: the number of a fresh port as plain text, then one query on that port.
	private void handout(Socket s) throws IOException
	{
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			ss.setSoTimeout(TIMEOUT);
			OutputStream out = s.getOutputStream();
			out.write(String.valueOf(ss.getLocalPort()).getBytes(LATIN1));
			out.flush();
			s.close();
			try (Socket so = ss.accept())
			{
				so.setSoTimeout(TIMEOUT);
				InputStream in = so.getInputStream();
				frame(in.read(), in, so.getOutputStream());
			}
		}
	}

	// Frame: type byte, total length with the 8-byte header as 7 digits, payload.
	private void frame(int iType, InputStream in, OutputStream out) throws IOException
	{
		int iLen = Integer.parseInt(new String(readN(in, 7), LATIN1));
		String sPayload = new String(readN(in, iLen - 8), LATIN1);
		String sReply;
		if (iType == 0x04 || iType == 0x08)
		{
			// communication test: the same length back, 'X' at positions 10 to 39
			char[] c = sPayload.toCharArray();
			for (int i = 10; i < 40 && i < c.length; i++)
				c[i] = 'X';
			sReply = new String(c);
		}
		else if (iType == 0x02)
			sReply = new UniCrypt().encrypt(CRYPTKEY, answer(new UniCrypt().decrypt(CRYPTKEY, sPayload)));
		else
			sReply = answer(sPayload);
		send(out, iType, sReply);
	}

	private static byte[] readN(InputStream in, int n) throws IOException
	{
		byte[] b = new byte[n];
		int iRead = 0;
		while (iRead < n)
		{
			int i = in.read(b, iRead, n - iRead);
			if (i < 0)
				throw new IOException("connection closed after " + iRead + " of " + n + " bytes");
			iRead += i;
		}
		return b;
	}

	private static void send(OutputStream out, int iType, String sPayload) throws IOException
	{
		String s = (char) iType + String.format("%07d", sPayload.length() + 8) + sPayload;
		out.write(s.getBytes(LATIN1));
		out.flush();
	}

	private static class Section
	{
		String			sName;
		String			sDatabase;
		String			sKey;
		String			sCount;
		String			sXmlName;
		String			sLayout;
		List<String>	vFields = new ArrayList<>();

		Section(String sName)
		{
			this.sName = sName;
		}
	}

	// Query "1\r" name=value\r ... wts.END=; reply "2\r" name=value\r ..., wts.STATUS in the header part.
	synchronized String answer(String sQuery)
	{
		Map<String, String> hHead = new HashMap<>();
		List<Section> vSections = new ArrayList<>();
		Deque<Section> stack = new ArrayDeque<>();
		for (String sPar : sQuery.split("\r"))
		{
			int ix = sPar.indexOf('=');
			if (ix < 0)
				continue;
			String sName = sPar.substring(0, ix);
			String sValue = sPar.substring(ix + 1);
			Section sect = stack.peek();
			if (sName.equals("wts.SECTION"))
			{
				stack.push(sect = new Section(sValue));
				vSections.add(sect);
			}
			else if (sName.equals("wts.SECTIONEND"))
				stack.poll();
			else if (sect == null)
				hHead.putIfAbsent(sName, sValue);
			else if (sName.equals("wts.DATABASE"))
				sect.sDatabase = sValue;
			else if (sName.equals("wts.KEY"))
				sect.sKey = sValue;
			else if (sName.equals("wts.COUNT"))
				sect.sCount = sValue;
			else if (sName.equals("wts.XMLNAME"))
				sect.sXmlName = sValue;
			else if (sName.equals("wts.LAYOUT"))
				sect.sLayout = sValue;
			else if (sName.equals("wts.RETFIELD") && !sect.vFields.contains(sValue))
				sect.vFields.add(sValue);
		}

		String sSession = hHead.getOrDefault("wts.SESSION", "");
		String sAction = hHead.getOrDefault("wts.ACTION", "");
		String sLabel = sSession + " " + (sAction.isEmpty() ? "query" : sAction);
		m_iQueries++;
		m_vDumps.add(new String[] {String.valueOf(m_iQueries), now() + " " + sLabel + " " + sQuery.length() + " bytes", sQuery});
		if (m_vDumps.size() > 20)
			m_vDumps.remove(0);

		int iStatus = 0;
		if (LOGINS.contains(sAction))
		{
			String sUser = hHead.get("login_NAME");
			String[] user = m_hUsers.get(sUser);
			if (user != null && user[0].equals(hHead.get("login_PASSWORD")))
				m_hSessions.put(sSession, sUser);
			else
				iStatus = STATUS_LOGIN;
		}
		else if (sAction.equals("logout"))
			m_hSessions.remove(sSession);
		else if (!m_hSessions.containsKey(sSession) && !"passthru".equals(hHead.get("wts.ACCESS")))
			iStatus = STATUS_NOLOGIN;
		log(sLabel + (hHead.containsKey("$DT_NR") ? " $DT_NR=" + hHead.get("$DT_NR") : "") + " status=" + iStatus);
		if (iStatus != 0)
			return "2\rwts.STATUS=" + iStatus + "\r";

		StringBuilder sb = new StringBuilder("2\rwts.STATUS=0\r");
		String sUser = m_hSessions.get(sSession);
		if (sUser != null)	// the user's language, which us_pyra reads while its session has none
			sb.append("wts.SECTION=lang\r$22448=").append(m_hUsers.get(sUser)[1]).append("\rwts.SECTIONEND=lang\r");
		for (Section sect : vSections)
		{
			if (given(sect.sXmlName) && !sect.sXmlName.equalsIgnoreCase("XMLGRAPHIC") && "get".equals(sect.sLayout) && m_hLayouts.containsKey(sect.sXmlName))
				sb.append("wts.XMLLAYOUT=").append(quotes(m_hLayouts.get(sect.sXmlName))).append('\r');
		}
		for (Section sect : vSections)
			answerSection(sect, sb);
		return sb.toString();
	}

	// Rows of wts.DATABASE, those with a value equal to wts.KEY where one is given; wts.COUNT -1 asks for all.
	private void answerSection(Section sect, StringBuilder sb)
	{
		List<String[]> vTable = given(sect.sDatabase) ? m_hTables.get(sect.sDatabase) : null;
		String[] vNames = vTable == null ? new String[0] : vTable.get(0);
		List<String[]> vRows = new ArrayList<>();
		if (vTable != null)
			for (String[] row : vTable.subList(1, vTable.size()))
				if (!given(sect.sKey) || Arrays.asList(row).contains(sect.sKey))
					vRows.add(row);
		int iCount;
		try
		{
			iCount = Integer.parseInt(sect.sCount);
		}
		catch (NumberFormatException e)
		{
			iCount = 0;
		}
		int n = iCount < 0 ? vRows.size() : Math.min(iCount, vRows.size());

		sb.append("wts.SECTION=").append(sect.sName).append("\rwts.COUNT=").append(n).append('\r');
		if (iCount == 0 && !vRows.isEmpty())	// no records asked: the fields of the first row at section level
			fields(sect, vNames, vRows.get(0), sb);
		for (int i = 0; i < n; i++)
		{
			sb.append("wts.RECORD=").append(i + 1).append('\r');
			fields(sect, vNames, vRows.get(i), sb);
			String sXml = null;
			if ("XMLGRAPHIC".equalsIgnoreCase(sect.sXmlName))
				sXml = m_hGraphics.get(sect.sLayout);
			else if (given(sect.sXmlName))
				sXml = dataBlock(sect.sXmlName, vNames, vRows.get(i));
			if (sXml != null)
				sb.append("wts.XMLDATA=").append(quotes(sXml)).append('\r');
		}
		sb.append("wts.SECTIONEND=").append(sect.sName).append('\r');
	}

	private static void fields(Section sect, String[] vNames, String[] row, StringBuilder sb)
	{
		for (String sField : sect.vFields)
			sb.append(sField).append('=').append(value(vNames, row, sField)).append('\r');
	}

	private static String value(String[] vNames, String[] row, String sField)
	{
		int ix = Arrays.asList(vNames).indexOf(sField);
		return ix < 0 || ix >= row.length ? "" : row[ix];
	}

	// DATABLOCK: one DATA element for each data field of the layout, filled from the row.
	private String dataBlock(String sXmlName, String[] vNames, String[] row)
	{
		StringBuilder sb = new StringBuilder(XMLDECL).append("<DATABLOCK layout=\"").append(sXmlName).append("\">");
		Matcher m = Pattern.compile("<DATA id=\"([^\"]*)\"").matcher(m_hLayouts.getOrDefault(sXmlName, ""));
		while (m.find())
		{
			String sValue = value(vNames, row, m.group(1)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			sb.append("<DATA id=\"").append(m.group(1)).append("\">").append(sValue).append("</DATA>");
		}
		return sb.append("</DATABLOCK>").toString();
	}

	// XML travels with its quotes written &quot; and without line breaks (LDProcessor.restoreQuotes)
	private static String quotes(String sXml)
	{
		return sXml.replace("\"", "&quot;").replace("\r", "").replace("\n", "");
	}

	private static boolean given(String s)
	{
		return s != null && !s.isEmpty() && !s.equals("null");
	}

	private void log(String sText)
	{
		m_vLog.add(now() + " " + sText);
		if (m_vLog.size() > 500)
			m_vLog.remove(0);
	}

	private static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// Service header: the key ('0' to '4', or "5" and a dump number), then the zero-padded length.
	synchronized String service(String sHead)
	{
		StringBuilder sb = new StringBuilder();
		switch (sHead.charAt(0))
		{
			case '0':
				sb.append("WTS stand-in\nport=").append(m_iPort).append("\nservice port=").append(m_iPort + 1)
					.append("\nengine=").append(m_iEngine).append("\nqueries served=").append(m_iQueries)
					.append("\nsessions logged in=").append(m_hSessions.size()).append('\n');
				for (Map.Entry<String, String> e : m_hSessions.entrySet())
					sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
				break;
			case '1':
				for (String s : m_vLog)
					sb.append(s).append('\n');
				break;
			case '2':
				for (Map.Entry<String, List<String[]>> e : m_hTables.entrySet())
					sb.append("table ").append(e.getKey()).append(": ").append(e.getValue().size() - 1).append(" rows, fields ")
						.append(String.join(" ", e.getValue().get(0))).append('\n');
				break;
			case '3':
				for (Map.Entry<String, String[]> e : m_hUsers.entrySet())
					sb.append("user ").append(e.getKey()).append(" language ").append(e.getValue()[1]).append(", sessions ")
						.append(m_hSessions.values().stream().filter(e.getKey()::equals).count()).append('\n');
				break;
			case '4':
				for (String[] dump : m_vDumps)
					sb.append(dump[0]).append(' ').append(dump[1]).append('\n');
				break;
			case '5':
				String[] dump = findDump(sHead.substring(1));
				sb.append(dump == null ? "no such dump\n" : dump[1] + "\n" + dump[2].replace('\r', '\n'));
				break;
			default:
				sb.append("unknown service request ").append(sHead.charAt(0)).append('\n');
		}
		return sb.toString();
	}

	// "5" + number + zero-padded 8: the longest number that a dump has wins, as "510" may be 1 or 10.
	private String[] findDump(String sRest)
	{
		String[] found = null;
		for (int k = 1; k < sRest.length(); k++)
		{
			if (Integer.parseInt(sRest.substring(k)) != 8)
				continue;
			for (String[] dump : m_vDumps)
				if (dump[0].equals(sRest.substring(0, k)))
					found = dump;
		}
		return found;
	}
}
