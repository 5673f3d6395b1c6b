/**
 * Supplies fixed string codes for Internet Explorer and Netscape versions and for Windows, Mac and
 * Linux, and carries a browser code, an OS code and x/y offsets in public fields that callers set
 * directly.
 */
public class BROWSERTag
{
	public final static String IE		= "IE";
	public final static String IE6	= "IE6";
	public final static String IE55	= "IE55";
	public final static String IE50	= "IE50";
	public final static String IE45	= "IE45";
	public final static String IE40	= "IE40";

	public final static String N		= "N";
	public final static String N6		= "N6";
	public final static String N5		= "N5";
	public final static String N4		= "N4";
	public final static String N47	= "N47";
	public final static String N45	= "N45";

	public final static String WIN	= "WIN";
	public final static String WIN95	= "WIN95";
	public final static String WIN98	= "WIN98";
	public final static String WIN2000= "WIN2000";
	public final static String WINME	= "WINME";
	public final static String WINXP	= "WINXP";

	public final static String MAC	= "MAC";
	public final static String LIN	= "LIN";


	public int		xOffset		= 0;
	public int		yOffset		= 0;

	public String	m_browser	= null;
	public String	m_OS			= null;

	/**
	 * The argument is not read, so the object ends up the same as with the no-argument
	 * constructor.
	 */
	public BROWSERTag(String s)
	{
	}

	public BROWSERTag()
	{
	}
}
