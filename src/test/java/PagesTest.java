/*
 * Drives the shipped templates and templates the tests write themselves through us_pyra, as a
 * browser would, and checks the HTML that comes back for records, template tags, logins, status
 * pages, languages, order checks, layouts, graphics and WML decks. Each test starts from a new
 * browser with no cookies. Most tests log in first, because the back end answers status 120 for a
 * session that is not logged in. Status pages are read by running sys_stat.js on the status
 * written into them. Images are checked by fetching them and by finding their files under the
 * server's web folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/** The shipped pages as a browser uses them, through us_pyra and the back-end stand-in. */
public class PagesTest
{
	@ClassRule
	public static PyraServer pyra = new PyraServer(1, 1);

	/**
	 * Runs before each test, so no session cookie or language cookie carries over between tests
	 * that share the class's server.
	 */
	@Before
	public void newBrowser()
	{
		pyra.newBrowser();
	}

	@Test
	public void recordsWithTheirTags() throws Exception
	{
		// Before any login, the login page is served with its submit button.
		assertTrue(pyra.get("wts.PAGE=h_login.usp").contains("<INPUT TYPE=\"submit\" VALUE=\"Logga in\">"));
		String page = pyra.login("anna", "hemligt", "h_ix3.htm");
		// BASE HREF is the server's own address, including its random port.
		assertTrue(page.contains("<BASE HREF=\"" + pyra.base() + "\">"));
		assertTrue(page.contains("<P>Språk: sv |"));
		// The first record's fields appear as cells in order; its inputs get the record number,
		// e.g. $NAMN(1), and its link carries the record's $KNR.
		assertTrue(page.contains("<TD>1001</TD>\n<TD>Åsa Berg</TD>\n<TD>Åsa</TD>\n<TD>STOCKHOLM</TD>\n<TD>Stor kund</TD>\n"
				+ "<TD><IMG SRC=\"images/system/o_check.gif\" WIDTH=\"13\" HEIGHT=\"13\"></TD>\n"
				+ "<TD><INPUT TYPE=\"text\" NAME=\"$NAMN(1)\" VALUE=\"Åsa Berg\" SIZE=\"20\"></TD>\n"
				+ "<TD><SELECT NAME=\"ort(1)\"><OPTION VALUE=\"Stockholm\">Stockholm</SELECT></TD>\n"
				+ "<TD><A HREF=\"us_pyra?wts.PAGE=h_kund.htm&$KNR=1001&p=\">Kundkort</A></TD>"));
		assertTrue(page.contains("<TD>1002</TD>\n<TD>Örjan Lind</TD>\n<TD>Örjan</TD>\n<TD>GÖTEBORG</TD>\n<TD>Kund</TD>"));
		assertTrue(page.contains("<TD>1004</TD>\n<TD>Per Holm</TD>\n<TD>Per</TD>\n<TD>UMEÅ</TD>\n<TD>Inget saldo</TD>"));
		// No template markup may survive: field references, SECTION tags and RECORD tags must all
		// be replaced.
		assertFalse(page.contains("[$") || page.contains("['") || page.contains("<SECTION") || page.contains("<RECORD"));
	}

	@Test
	public void templateTags() throws Exception
	{
		pyra.login("anna", "hemligt", "h_login.usp");
		// The template tests an IF/ELSEIF on the session language, a record section with inputs
		// and a quote in the value, an even_div test with 0, and a section nested in an empty test
		// on $BEN.
		String page = pyra.page("t_tags.htm", "<IF NAME=\"sess.LANG\" OP=\"equal\" VALUE=\"sv\">SV<ELSEIF NAME=\"sess.LANG\" OP=\"equal\" VALUE=\"en\">EN</IF>\n"
				+ "<SECTION NAME=\"a\" DATABASE=\"artikel\" KEY=\"A400\" COUNT=\"1\"><RECORD TYPE=\"I\">\n"
				+ "<INPUT NAME=\"$BEN\" VALUE=\"$BEN\"><INPUT TYPE=\"image\" SRC=\"images/$BEN.gif\"><INPUT TYPE=\"submit\" VALUE=\"OK\">\n"
				+ "<IF NAME=\"$PRIS\" OP=\"even_div\" VALUE=\"0\">DIV0</IF>\n</RECORD></SECTION>\n"
				+ "<IF NAME=\"$BEN\" OP=\"empty\">\n"
				+ "<SECTION NAME=\"b\" DATABASE=\"kund\" KEY=\"1004\" COUNT=\"1\"><RECORD TYPE=\"I\"><TD>[$KNR]</TD></RECORD></SECTION>\n"
				+ "</IF>\n<P TITLE=\"['öppen\">slut</P>", "");
		// Session language sv selects the first branch.
		assertTrue(page, page.contains("SV\n"));
		// Inside a record, NAME="$BEN" becomes $BEN(1), while VALUE and SRC get the field's value
		// with its quote written &quot;.
		assertTrue(page.contains("<INPUT NAME=\"$BEN(1)\" VALUE=\"Hylla 30&quot; vit\"><INPUT TYPE=\"image\" SRC=\"images/Hylla 30&quot; vit.gif\"><INPUT TYPE=\"submit\" VALUE=\"OK\">"));
		// The even_div test with VALUE 0 leaves its content out.
		assertFalse(page.contains("DIV0"));
		assertTrue(page.contains("<TD>1004</TD>"));
		// A ['... text that never closes is copied unchanged.
		assertTrue(page.contains("<P TITLE=\"['öppen\">slut</P>"));
	}

	@Test
	public void login() throws Exception
	{
		// bo's password works, and the page lists customer 1003.
		assertTrue(pyra.login("bo", "bo123", "h_ix3.htm").contains("<TD>1003</TD>"));
		pyra.newBrowser();
		// A wrong password: the back end answers 110, which sys_stat.js shows with its Swedish
		// text and the requested page.
		assertEquals("110: Fel användare eller lösenord|Sida: h_ix3.htm", statusShown(pyra.login("anna", "fel", "h_ix3.htm")));
	}

	@Test
	public void statusPages() throws Exception
	{
		// Without a login, the requested page becomes status 802.
		assertEquals("802: Du är inte inloggad|Sida: h_ix3.htm", statusShown(pyra.get("wts.PAGE=h_ix3.htm")));
		pyra.login("bo", "bo123", "h_login.usp");
		// After a login, a template that does not exist gives 904, here shown in English.
		assertEquals("904: The page could not be shown|Page: h_nosuch.htm", statusShown(pyra.get("wts.PAGE=h_nosuch.htm")));
	}

	@Test
	public void languageSwitch() throws Exception
	{
		pyra.login("anna", "hemligt", "h_login.usp");
		// wts.LANGUAGE=en switches the charset, the title and the record texts, and stores en in
		// the PyElineLang cookie.
		String page = pyra.get("wts.PAGE=h_ix3.htm&wts.LANGUAGE=en");
		assertTrue(page.contains("CONTENT=\"text/html; charset=windows-1252\""));
		assertTrue(page.contains("<TITLE>Customers</TITLE>"));
		assertTrue(page.contains("<TD>Key account</TD>"));
		assertEquals("en", pyra.cookie("PyElineLang"));

		// Once only the session cookie is dropped, the new session still takes English from the
		// remaining language cookie, both on the login page and in the status page's script.
		pyra.dropSession();
		assertTrue(pyra.get("wts.PAGE=h_login.usp").contains("<H1>Log in</H1>"));
		pyra.dropSession();
		assertTrue(pyra.get("wts.PAGE=h_ix3.htm").contains("uj_ln_en.js"));

		// the pages and texts are read from this server, whatever name the browser reached it under
		page = pyra.getAs("localhost:1", "wts.PAGE=h_login.usp&wts.LANGUAGE=en");
		// getAs sends Host localhost:1 with no cookies; BASE HREF follows that Host, and the
		// English texts still come from this server.
		assertTrue(page, page.contains("<BASE HREF=\"http://localhost:1/\">") && page.contains("<H1>Log in</H1>"));
	}

	@Test
	public void orderCheck() throws Exception
	{
		pyra.login("anna", "hemligt", "h_login.usp");
		// The order page carries a uccid number; put in front of article A200, it passes the order
		// check, and the back end logs $DT_NR as A200 alone.
		String page = pyra.post("wts.ACTION", "cart.ORDER", "wts.PAGE", "h_order.htm", "$DT_NR", uccid(pyra.get("wts.PAGE=h_order.htm")) + "A200", "$ANTAL", "2");
		assertTrue(page.contains("<TD>A200</TD><TD>Skrivbord</TD><TD>2990</TD>"));
		assertTrue(pyra.test("w_sslog").contains(pyra.sessionId() + " cart.ORDER $DT_NR=A200 status=0"));

		// Putting 1 in front of the new uccid makes the number wrong, so the order is refused with
		// status 1803.
		page = pyra.post("wts.ACTION", "cart.ORDER", "wts.PAGE", "h_order.htm", "$DT_NR", "1" + uccid(page) + "A300");
		assertTrue(page.contains("showSys_STAT('1803;h_order.htm'"));
		// a form's sess. fields set session values, not the order check's number
		page = pyra.post("wts.ACTION", "cart.ORDER", "wts.PAGE", "h_order.htm", "sess.uccid", "1", "$DT_NR", "1A300");
		// Even with sess.uccid set to 1, the number 1A300 is refused, and no A300 order ever
		// reaches the back end's log.
		assertTrue(page.contains("showSys_STAT('1803;h_order.htm'"));
		assertFalse(pyra.test("w_sslog").contains("$DT_NR=A300"));
	}

	@Test
	public void layoutBlock() throws Exception
	{
		pyra.login("anna", "hemligt", "h_login.usp");
		// h_kund.htm renders the back end's layout as a style class and absolutely placed DIVs;
		// the Ö in the customer name is written &Ouml;.
		String page = pyra.get("wts.PAGE=h_kund.htm&$KNR=1002");
		assertTrue(page.contains(".class_1 { font-family: Arial, Helvetica, sans-serif; font-size: 14px; font-weight: bold; }"));
		assertTrue(page.contains("<DIV class='class_1' STYLE='position:absolute; left: 10; top: 10; width: 300; height: 20; z-index: 6; color: #000080;'>\nKundkort</DIV>"));
		assertTrue(page.contains("<DIV STYLE='position:absolute; left: 10; top: 34; width: 380; height: 2; background-color: #000080; z-index:4;'>"));
		assertTrue(page.contains("left: 110; top: 72; width: 200; height: 18; z-index: 6;'>\n&Ouml;rjan Lind</DIV>"));
		assertTrue(page.contains("<img src='images/system/o_check.gif' width='13' height='13' border='0'>"));

		// The layout's image goes to images/tmp under a name made from the session id, kund.logo
		// and a number.
		Matcher m = Pattern.compile("<img src='(images/tmp/" + pyra.sessionId() + "\\.kund\\.logo\\d+\\.gif)' width='60' height='24'>").matcher(page);
		assertTrue(page, m.find());
		assertImageServed(m.group(1));
	}

	@Test
	public void layoutsAndFormats() throws Exception
	{
		pyra.login("anna", "hemligt", "h_login.usp");
		// The test template asks layout kort for customer 1003 through [$KNR], with format ZX3 on
		// two fields.
		String page = pyra.page("t_kort.htm", "<SECTION NAME=\"k\" DATABASE=\"kund\" XMLNAME=\"kort\" KEY=\"[$KNR]\" COUNT=\"1\"><RECORD TYPE=\"I\">"
				+ "<XMLBLOCK><P>[$SALDO:ZX3]|[$ORT:ZX3]</P></RECORD></SECTION>", "&$KNR=1003");
		// The single quote in the link is written &#39; inside the single-quoted attribute.
		assertTrue(page, page.contains("<DIV class='defaultClass' STYLE='position:absolute; left: 10; top: 10; width: 200; height: 20; z-index: 6;'>\n"
				+ "<A HREF='HTTPS://www.example.se/kund?namn=O&#39;Hara' target='_blank'>Hemsida</A></DIV>"));
		assertTrue(page.contains("height: 18; z-index: 6;'>\nKarin Ek</DIV>"));
		assertTrue(page.contains(".kort.foto"));
		// After ZX3, the expected <P>|Malmö</P> has an empty first field.
		assertTrue(page.contains("<P>|Malmö</P>"));
		// a layout that the back end does not have: its data, and the empty layout
		for (String key : new String[] {"&$KNR=1003", ""})
			assertTrue(pyra.page("t_saknas.htm", "<SECTION NAME=\"s\" DATABASE=\"kund\" XMLNAME=\"saknas\" KEY=\"[$KNR]\" COUNT=\"1\">"
					+ "<RECORD TYPE=\"I\"><XMLBLOCK></RECORD></SECTION><P>slut</P>", key).contains("<P>slut</P>"));
	}

	@Test
	public void graphic() throws Exception
	{
		pyra.login("anna", "hemligt", "h_login.usp");
		// h_graf.htm's graphic shows up as a script call with a GIF under images/tmp named from
		// the session id.
		Matcher m = Pattern.compile("result.addGraph\\('saldo\\d+','(images/tmp/" + pyra.sessionId() + "\\.saldo\\d+\\.gif)'\\);")
				.matcher(pyra.get("wts.PAGE=h_graf.htm"));
		assertTrue(m.find());
		assertImageServed(m.group(1));
	}

	@Test
	public void wmlPage() throws Exception
	{
		pyra.login("anna", "hemligt", "h_login.usp");
		// The WML deck is fetched raw, so that its content type can be read and its body decoded
		// as Latin-1.
		HttpResponse<byte[]> res = pyra.fetch("us_pyra?wts.PAGE=w_kund.wml");
		assertTrue(res.headers().firstValue("Content-Type").get().startsWith("text/vnd.wap.wml"));
		String deck = new String(res.body(), "ISO-8859-1");
		assertTrue(deck.contains("<card id=\"kunder\" title=\"Kunder\">"));
		assertTrue(deck.contains("1001 Åsa Berg, Stockholm<br/>\n1002 Örjan Lind, Göteborg<br/>"));
	}

	/** What sys_stat.htm shows a browser: its scripts run on the status that us_pyra wrote into it. */
	private static String statusShown(String page) throws Exception
	{
		// Captures the language script the page includes and the showSys_STAT argument, e.g.
		// 1803;h_order.htm.
		Matcher m = Pattern.compile("<script src=\"\\.\\./script/(uj_ln_\\w+\\.js)\"></script>[\\s\\S]*<script>showSys_STAT\\('([^']*)'").matcher(page);
		assertTrue(page, m.find());
		// A minimal document object makes elements on demand, so the script's writes to sys_text
		// and sys_page can be read back, joined by |.
		return (String) PyraServer.js("var document = {el: {}, getElementById: function (id) { return this.el[id] = this.el[id] || {innerHTML: ''}; }};"
				+ "showSys_STAT(arg, '', '', ''); document.el.sys_text.innerHTML + '|' + document.el.sys_page.innerHTML", m.group(2), m.group(1), "sys_stat.js");
	}

	private static String uccid(String orderPage)
	{
		// The order page declares the number in a script variable named uccid.
		Matcher m = Pattern.compile("var uccid=\"(\\d+)\";").matcher(orderPage);
		assertTrue(m.find());
		return m.group(1);
	}

	private static void assertImageServed(String src) throws Exception
	{
		// The image must be served with status 200, begin with the GIF89a header and exist as a
		// file under the server's web folder.
		HttpResponse<byte[]> img = pyra.fetch(src);
		assertEquals(200, img.statusCode());
		assertEquals("GIF89a", new String(img.body(), 0, 6, "ISO-8859-1"));
		assertTrue(Files.exists(pyra.dir.resolve("web").resolve(src)));
	}
}
