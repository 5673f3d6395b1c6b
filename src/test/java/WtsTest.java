/*
 * Checks runTest's requests that reach the back end: the communication test over the main port,
 * and the w_ss requests that WtsStub.service answers on port+1. The class's server uses engine 1
 * and crypt 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/** runTest's back-end requests: the communication test and the service port, through the stand-in. */
public class WtsTest
{
	@ClassRule
	public static PyraServer pyra = new PyraServer(1, 1);

	@Test
	public void communicationTest() throws Exception
	{
		String rows = pyra.test("w_wtscom");
		// Exactly three rows must read OK; split with -1 counts them as the number of parts minus
		// one.
		assertEquals(rows, 3, rows.split("<td>OK</td>", -1).length - 1);
		assertTrue(rows.contains("<td>16000</td><td>OK</td>"));
	}

	@Test
	public void serviceRequests() throws Exception
	{
		pyra.newBrowser();
		pyra.login("anna", "hemligt", "h_login.usp");
		String id = pyra.sessionId();

		assertTrue(pyra.test("w_ssinfo").contains("port=" + pyra.wtsPort + "\n"));
		assertTrue(pyra.test("w_ssinfo").contains(id + " anna"));
		assertTrue(pyra.test("w_sslog").contains(id + " login status=0"));
		assertTrue(pyra.test("w_sspyr1").contains("table kund: 4 rows"));
		assertTrue(pyra.test("w_sspyr2").contains("user anna language sv, sessions 1"));

		// Each dump list line holds a number, a date, a time, the session and the action; that
		// number is then requested as a second test_type with 0 in front.
		Matcher m = Pattern.compile("(\\d+) \\S+ \\S+ " + id + " login").matcher(pyra.test("w_ssdumplist"));
		assertTrue(m.find());
		String dump = pyra.test("w_ssgetdump&test_type=0" + m.group(1));
		// The dump holds the decrypted query, so the login fields appear in plain text.
		assertTrue(dump, dump.contains("\nlogin_NAME=anna\nlogin_PASSWORD=hemligt\n"));
	}

	@Test
	public void backEndDown() throws Exception
	{
		pyra.stub.stop();
		try
		{
			// With the stub's ports closed, w_ssinfo reports the host as down, and a page request
			// gets status 1903.
			String info = pyra.test("w_ssinfo");
			assertTrue(info, info.contains("Could not attach to host - WTS down"));
			pyra.newBrowser();
			assertTrue(pyra.get("wts.PAGE=h_login.usp").contains("showSys_STAT('1903;h_login.usp'"));
		}
		finally
		{
			pyra.startStub();
		}
	}
}
