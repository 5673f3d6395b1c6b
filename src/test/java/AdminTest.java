/*
 * Runs us_pyra's admin test requests, a Latin-1 round trip and the UniCrypt password tool against
 * the class's one server, which uses engine 1 and crypt 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.ClassRule;
import org.junit.Test;

/** The servlet as web.xml starts it: its admin requests, the start's Latin-1, the password tool. */
public class AdminTest
{
	@ClassRule
	public static PyraServer pyra = new PyraServer(1, 1);

	@Test
	public void adminRequests() throws Exception
	{
		assertEquals("OK", pyra.test("s_alive").trim());

		// Each parameter is matched together with its newline, so a port=2000 line could not pass
		// for port=20001.
		String initpar = pyra.test("s_initpar");
		for (String line : new String[] {"host=localhost", "port=" + pyra.wtsPort, "engine=1", "crypt=1", "homedir=0", "root=0",
				"trycount=3", "sockettimeout=30000", "loglevel=SDX", "defaultlang=sv", "pageinerror=true"})
			assertTrue(line, initpar.contains(line + "\n"));

		// After the login, the servlet's log names the page it sent, and s_curses lists this
		// browser's session id in a table cell.
		pyra.login("anna", "hemligt", "h_ix3.htm");
		assertTrue(pyra.test("s_log").contains("Send (h_ix3.htm)"));
		assertTrue(pyra.test("s_curses").contains("<td>" + pyra.sessionId() + "</td>"));

		// The page parameter comes back HTML-escaped, as text and not as markup.
		assertEquals("&lt;b&gt;echo&lt;/b&gt;", pyra.get("action=showerr&page=%3Cb%3Eecho%3C/b%3E"));
		// another machine: s_alive only
		assertEquals(200, pyra.fetch("us_pyra?action=test&test_type=s_alive", "X-Forwarded-For", "192.0.2.7").statusCode());
		assertEquals(403, pyra.fetch("us_pyra?action=test&test_type=s_curses", "X-Forwarded-For", "192.0.2.7").statusCode());
		// a request's wts.TIMEOUT is its own
		assertTrue(pyra.get("wts.PAGE=h_ix3.htm&wts.TIMEOUT=20000").contains("<TD>1004</TD>"));
		// Even the malformed 10s still yields the page, and the next check shows that the
		// configured timeout is unchanged.
		assertTrue(pyra.get("wts.PAGE=h_ix3.htm&wts.TIMEOUT=10s").contains("<TD>1004</TD>"));
		assertTrue(pyra.test("s_initpar").contains("sockettimeout=30000\n"));
		// A $DT_NR field in this GET gets the illegal-request text instead of the page.
		assertTrue(pyra.get("wts.PAGE=h_ix3.htm&$DT_NR=1").contains("Error:Illegal request"));
	}

	@Test
	public void latin1ReachesTheBackEndAndComesBack() throws Exception
	{
		pyra.newBrowser();
		pyra.login("anna", "hemligt", "h_login.usp");
		// Å travels as one Latin-1 byte, and the page must show Åsa and leave out customer 1002.
		String posted = pyra.post("wts.PAGE", "h_ix3.htm", "$SOK", "Åsa");
		assertTrue(posted.contains("<TD>Åsa</TD>"));
		assertFalse(posted.contains("<TD>1002</TD>"));
		String linked = pyra.get("wts.PAGE=h_ix3.htm&$SOK=%C5sa");
		assertTrue(linked.contains("<TD>Åsa</TD>"));
		assertFalse(linked.contains("<TD>1002</TD>"));
	}

	@Test
	public void passwordTool()
	{
		// main writes to standard error, so the stream is captured here and put back in finally,
		// even if main throws.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try
		{
			// First a wrong password, then the one that passwordMake derives; each run prints the
			// derived password and then its verdict.
			UniCrypt.main(new String[] {"anna", "x"});
			UniCrypt.main(new String[] {"anna", new UniCrypt().passwordMake("anna")});
		}
		finally
		{
			System.setErr(err);
		}
		assertEquals("Password for anna is ND_tTTXm\nnot ok\nPassword for anna is ND_tTTXm\nok\n", out.toString());
	}
}
