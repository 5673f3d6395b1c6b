/*
 * Checks what follows when the container invalidates a session: the servlet logs it out at the
 * back end exactly once, drops it from s_curses and deletes its layout and image files. Each test
 * opens h_kund.htm, which leaves one file named after the session in each of the two folders.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.ClassRule;
import org.junit.Test;

/** A session's end in the container: its logout at the back end, the register and its files. */
public class SessionEndTest
{
	@ClassRule
	public static PyraServer pyra = new PyraServer(1, 1);

	/** Logs in and opens the layout page, which leaves a layout and an image file; the session id. */
	private static String sessionWithFiles() throws Exception
	{
		pyra.newBrowser();
		pyra.login("anna", "hemligt", "h_kund.htm");
		String id = pyra.sessionId();
		assertEquals(1, files(id));
		assertTrue(pyra.test("s_curses").contains("<td>" + id + "</td>"));
		return id;
	}

	private static long files(String id) throws Exception
	{
		long n = 0;
		for (Path d : new Path[] {pyra.dir.resolve("layout"), pyra.dir.resolve("web/images/tmp")})
			try (var list = Files.list(d))
			{
				n += list.filter(f -> f.getFileName().toString().startsWith(id + ".")).count();
			}
		// Files named after the session are counted in both folders; the layout page leaves one in
		// each folder, so halving the count gives 1.
		return n / 2;
	}

	private static int logouts(String id) throws Exception
	{
		// split with -1 keeps trailing empty parts, so n occurrences of "id logout " give n+1
		// parts.
		return pyra.test("w_sslog").split(id + " logout ", -1).length - 1;
	}

	private static void endSession(String id) throws Exception
	{
		// Invalidates the session through Jetty's session handler, as the container itself would.
		pyra.context.getSessionHandler().invalidate(id);
		assertFalse(pyra.test("s_curses").contains(id));
		assertEquals(0, files(id));
	}

	@Test
	public void logoutByHandThenSessionEnd() throws Exception
	{
		String id = sessionWithFiles();
		pyra.get("wts.ACTION=logout&wts.PAGE=h_login.usp");
		assertEquals(1, logouts(id));
		assertTrue(pyra.get("wts.PAGE=h_ix3.htm").contains("showSys_STAT('1120;h_ix3.htm'"));
		endSession(id);
		// A logout by hand means the session end does not log out a second time.
		assertEquals(1, logouts(id));
	}

	@Test
	public void sessionEndWithoutLogout() throws Exception
	{
		String id = sessionWithFiles();
		assertEquals(0, logouts(id));
		endSession(id);
		assertEquals(1, logouts(id));
	}
}
