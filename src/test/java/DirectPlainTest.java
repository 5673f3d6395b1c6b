/*
 * Logs in and shows a page, then stops the back end, on a server whose queries go straight to the
 * back end's port without encryption.
 */
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/** engine=0 and crypt=0: queries go straight to the back end's port, unencrypted. */
public class DirectPlainTest
{
	@ClassRule
	public static PyraServer pyra = new PyraServer(0, 0);

	@Test
	public void pageThroughDirectPlainQuery() throws Exception
	{
		String page = pyra.login("anna", "hemligt", "h_ix3.htm");
		assertTrue(page.contains("<TD>Åsa Berg</TD>"));
		assertTrue(page.contains("<TD>1004</TD>"));
	}

	@Test
	public void backEndDown() throws Exception
	{
		// Closes the back end's ports so that the servlet cannot connect; finally restarts it on
		// the same port for later tests.
		pyra.stub.stop();
		try
		{
			pyra.newBrowser();
			assertTrue(pyra.get("wts.PAGE=h_login.usp").contains("showSys_STAT('1903;h_login.usp'"));
		}
		finally
		{
			pyra.startStub();
		}
	}
}
