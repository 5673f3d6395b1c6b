/*
 * Turns XML strings into absolutely positioned HTML fragments, driven by a layout that is
 * serialized to disk for each session. makeLayout parses layout XML through an XMLLayoutHandler
 * and saves the result as a file named "session.layoutname"; emptyLayout and filledLayout later
 * read that file back through getLayout. filledLayout and doXmlGraphic parse data XML with this
 * object as the SAX handler: the callbacks collect DATA texts into m_dataBuffer, write decoded hex
 * IMAGE payloads to the temp image directory, and append rendered output to m_htmlOutput. The
 * callbacks pass state through shared fields (m_layout, m_htmlOutput, m_charBuff, m_text, m_image,
 * m_xmltype), so calls on one instance must not overlap. cleanupSession removes the layout and
 * image files of ended or unregistered sessions.
 */
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler and renderer for one session; the session id is fixed at construction and prefixes
 * every layout and image file this class reads or writes.
 */
public class LDProcessor extends DefaultHandler {
	/**
	 * Shared by every parse this instance runs; it stays null if the factory could not create a
	 * parser.
	 */
	private SAXParser m_xmlParser;
	/**
	 * Loaded by emptyLayout or by a DATABLOCK start tag; it is null when loading fails, and the
	 * render helpers read it without a null check.
	 */
	private LayerLayout m_layout = null;
	
	private String m_xmlsource;
	/**
	 * Recreated by filledLayout and doXmlGraphic; the SAX callbacks append to it in document
	 * order.
	 */
	private StringBuffer m_htmlOutput;
	
	private BROWSERTag m_browsertag = null;
		
	private String m_sessionId;
	/**
	 * Set of font ids that have a CSS class; only the keys are used, and renderText falls back to
	 * defaultClass when an id is missing.
	 */
	private Hashtable m_fontClasses = null;
	
	/**
	 * Type codes that choose the image file path and the output form in renderImage and
	 * writeImgToDisk.
	 */
	public final static int LAYOUT = 0;
	public final static int DATABLOCK = 1;
	public final static int SINGLEGRAPHIC = 2;
	/**
	 * Changed only by DATABLOCK and SINGLEGRAPHIC start tags.
	 */
	private int m_xmltype = DATABLOCK;
		
	private boolean m_bSSL = false;
	
	private Text m_text;
	/**
	 * Receives character data from characters(); it is reset at each DATA and IMAGE start tag, so
	 * it holds the content of the latest such element.
	 */
	private StringBuffer m_charBuff = new StringBuffer();
	private Image m_image;
	private String m_errortext = "";
	
	/**
	 * Maps a DATA id to its Text; when a later DATA element has the same id, it replaces the
	 * earlier one.
	 */
	private Hashtable m_dataBuffer;
	
	private static final String defaultClass = "{ font-family: Arial; font-size: 12px; }";
	
	/**
	 * Parser creation failures are only logged, so the object is still built with a null parser.
	 */
	public LDProcessor(String sessionId, boolean bSSL){
		super();
		m_bSSL = bSSL;
		m_sessionId = sessionId;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			m_xmlParser = factory.newSAXParser();
		} catch (SAXException e) {
			us_pyra.uLog.Log("X", "SAXException i LDProcessor: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			us_pyra.uLog.Log("X", "ParserConfigurationException i LDProcessor: " + e.getMessage());
		} catch (Exception e) {
			us_pyra.uLog.Log("X", "Other Exception i LDProcessor: " + e.getMessage());			
		}
	}
	
	/**
	 * Renders the saved layout without data: the style block, all fixed fields, and then only
	 * those user-layout Text fields that have a background colour, so the empty boxes show.
	 * Returns an empty string when the layout cannot be loaded.
	 */
	public String emptyLayout(String layoutname, BROWSERTag browsertag){
		
		m_browsertag = browsertag;
		
		StringBuffer html = new StringBuffer();
		Text textobj;
		
		if((m_layout = getLayout(layoutname, m_sessionId)) == null){
			us_pyra.uLog.Log("X", "unable to retreive saved layout");
			return "";
		}
		
		html.append(renderStyles());
		html.append(renderAllStatic(m_browsertag));
		
		for (int i = 0; i < m_layout.userLayout.size(); i++) {
			Object field = m_layout.userLayout.elementAt(i);
			// The comparison is on the exact class name, so only the class named Text in the
			// default package matches; subclasses are skipped.
			if ("Text".equals(field.getClass().getName())) {
				textobj = (Text) field;
				
				if (textobj.bgcolor != null && !textobj.bgcolor.equals("")) {
					html.append(renderText(textobj, m_browsertag));
				}
			}
		}
		return html.toString();
	}
	
	/**
	 * Parses data XML; its DATABLOCK tag loads the layout and emits styles and static parts. Each
	 * user-layout Text is then filled from m_dataBuffer by id and rendered. The result is the
	 * parse output followed by the user fields.
	 */
	public String filledLayout(String xmlsource, BROWSERTag browsertag){
		Text tmpDataText = null;
		
		m_browsertag = browsertag;
		
		// A fresh buffer and a fresh map for each call, so output and data from an earlier call
		// are not carried over.
		m_htmlOutput = new StringBuffer();
		
		m_dataBuffer = new Hashtable(100);
		
		xmlsource = restoreQuotes(xmlsource);
		
		try {
			// The string is converted to bytes with the platform default charset.
			m_xmlParser.parse(new ByteArrayInputStream(xmlsource.getBytes()), this);
		} catch (IOException e) {
			us_pyra.uLog.Log("X", "IOException i LDProcessor, filledLayout: " + e.getMessage());
		} catch (SAXException e) {
			us_pyra.uLog.Log("X", "SAXException i LDProcessor, filledLayout: " + e.getMessage());
		}	
			
		//Bygg upp sidan, om layouten fanns
		for (int i = 0; m_layout != null && i < m_layout.userLayout.size(); i++) {
			Object field = m_layout.userLayout.elementAt(i);
			if ("Text".equals(field.getClass().getName())) {
				m_text = (Text) field;
				
				// Writes the data text into the layout's own Text object. A data link replaces the
				// layout link only when it is non-empty; otherwise the layout link is kept.
				if((tmpDataText = (Text)m_dataBuffer.get(m_text.id)) != null){
					m_text.text = tmpDataText.text;
					if(tmpDataText.link != null && !tmpDataText.link.equals(""))
						m_text.link = tmpDataText.link;
				}
				m_htmlOutput.append(renderText(m_text, m_browsertag));
			}
		}
		
		return m_htmlOutput.toString();
	}
	
	/**
	 * Parses layout XML with a separate handler that builds a LayerLayout, then serializes
	 * whatever layout that handler ended up with.
	 */
	protected void makeLayout(String xmlsource){
		
		XMLLayoutHandler lhandler = new XMLLayoutHandler(m_sessionId,this);
		
		xmlsource = restoreQuotes(xmlsource);
		
		try {
			m_xmlParser.parse(new ByteArrayInputStream(xmlsource.getBytes()), lhandler);
		} catch (IOException e) {
			us_pyra.uLog.Log("X", "IOException i LDProcessor, makeLayout: " + e.getMessage());
		} catch (SAXException e) {
			us_pyra.uLog.Log("X", "SAXException i LDProcessor, makeLayout: " + e.getMessage());
		}	
		
		LayerLayout layout = lhandler.m_layout;
		
		saveLayout(layout, m_sessionId);
	}
	
	/**
	 * Used for SINGLEGRAPHIC XML; the result is JavaScript addGraph calls and error alerts, not
	 * positioned HTML.
	 */
	public String doXmlGraphic(String xmlsource){
		m_htmlOutput = new StringBuffer();
		
		xmlsource = restoreQuotes(xmlsource);
		
		try {
			m_xmlParser.parse(new ByteArrayInputStream(xmlsource.getBytes()), this);
		} catch (IOException e) {
			us_pyra.uLog.Log("X", "IOException i LDProcessor, doXmlGraphic: " + e.getMessage());
		} catch (SAXException e) {
			us_pyra.uLog.Log("X", "SAXException i LDProcessor, doXmlGraphic: " + e.getMessage());
		}
		
		return m_htmlOutput.toString();
	}
	
	public void startElement(String uri, String elementName, String qName,
			Attributes attrs) {
		
		// Example: layout "xyrep1" is lower-cased, and characters 2 to 5 give "rep1". Names
		// shorter than 6 characters are used whole.
		if(qName.equals("DATABLOCK")){
			m_xmltype = DATABLOCK;
			//hämta layout namn
			String layoutname = attrs.getValue("layout").toLowerCase();
			if(layoutname.length() >= 6){
				layoutname = layoutname.substring(2, 6);
			}
			if((m_layout = getLayout(layoutname, m_sessionId)) == null)
				us_pyra.uLog.Log("X", "unable to retreive saved layout");
			else{
				// Styles and static fields are appended here, so they come before any IMAGE or
				// ERROR output that follows in the document.
				m_htmlOutput.append(renderStyles());
				m_htmlOutput.append(renderAllStatic(m_browsertag));
			}
			
		}else if(qName.equals("SINGLEGRAPHIC")){
			m_xmltype = SINGLEGRAPHIC;
			
		}else if(qName.equals("ERROR")){
			// Only the text attribute is kept; the alert itself is produced at the end tag.
			for (int i = 0; i < attrs.getLength(); i++) {
				String sAttName = attrs.getQName(i);
				if(sAttName.equals("text"))
					m_errortext = attrs.getValue(i);
			}  
			
		}else if(qName.equals("DATA")){
			// Starts a new Text for this DATA element. Its text is taken from m_charBuff at the
			// end tag.
			m_text = new Text();
			
			for (int i = 0; i < attrs.getLength(); i++) {
				String sAttName = attrs.getQName(i);
				if(sAttName.equals("link")){
					m_text.link = attrs.getValue(i);
				}
				if(sAttName.equals("id")){
					m_text.id = attrs.getValue(i);
				}
			}
			m_charBuff = new StringBuffer();
		}else if(qName.equals("IMAGE")){
			// The current time in milliseconds is added to the name. Example: "C:\pics\logo"
			// becomes "logo" followed by that number, so repeated uploads get distinct names.
			Date now = new Date();
			m_image = new Image();
			m_charBuff = new StringBuffer();
			
			for (int i = 0; i < attrs.getLength(); i++) {
				String sAttName = attrs.getQName(i);
				if(sAttName.equals("x")){
					 // A non-numeric value throws NumberFormatException, which propagates out of
					 // the parse.
					 m_image.x = Integer.parseInt(attrs.getValue(i));
				}else if(sAttName.equals("y")){
					m_image.y = Integer.parseInt(attrs.getValue(i));
				}else if(sAttName.equals("cx")){
					m_image.width = Integer.parseInt(attrs.getValue(i));
				}else if(sAttName.equals("cy")){
					m_image.height = Integer.parseInt(attrs.getValue(i));
				}else if(sAttName.equals("oy")){
					m_image.origheight = Integer.parseInt(attrs.getValue(i));
				}else if(sAttName.equals("ox")){
					m_image.origwidth = Integer.parseInt(attrs.getValue(i));
				}else if(sAttName.equals("name")){
					//stripa bort sökväg
					if(attrs.getValue(i).indexOf("\\") != -1)
						m_image.name = attrs.getValue(i).substring(attrs.getValue(i).lastIndexOf("\\") + 1) + now.getTime();
					else
						m_image.name = attrs.getValue(i) + now.getTime();
				}else if(sAttName.equals("type")){
					m_image.type = attrs.getValue(i);
				}
			}	
		}
	}
	
	public void endElement(String uri, String localName, String qName) {
		if("DATA".equals(qName)){
			// DATA without an id is dropped.
			if(m_text.id != null){
				m_text.text = m_charBuff.toString();
				m_dataBuffer.put(m_text.id, m_text);
			}
		}else if("IMAGE".equals(qName)){
			// DATABLOCK images are written and rendered only if the layout loaded, because the
			// file name and path include the layout name.
			if(m_xmltype == DATABLOCK && m_layout != null){
				writeImgToDisk(toImgBytes(m_charBuff.toString()), m_sessionId, m_xmltype, m_layout.name, m_image.name, m_image.type);
				m_htmlOutput.append(renderImage(m_image, m_xmltype, m_browsertag));			
			}else if(m_xmltype == SINGLEGRAPHIC){
				writeImgToDisk(toImgBytes(m_charBuff.toString()), m_sessionId, m_xmltype, null, m_image.name, m_image.type);
				m_htmlOutput.append(renderImage(m_image, m_xmltype, null));
			}
		}else if("ERROR".equals(qName)){
			// Uses the most recent text attribute, so an ERROR without one shows the previous
			// error's text.
			m_htmlOutput.append(renderError(m_errortext, m_browsertag));
		}
	}
	
	/**
	 * SAX may deliver one element's text in several calls, so the pieces are appended instead of
	 * assigned.
	 */
	public void characters(char[] ch, int start, int length) {
		m_charBuff.append(ch, start, length);
	}
	
	/**
	 * Needs m_layout to be non-null. With an empty font block it returns "" and leaves
	 * m_fontClasses unchanged. Example: font id 3, Arial, size 12, bold gives ".class_3 {
	 * font-family: Arial, Helvetica, sans-serif; font-size: 12px; font-weight: bold; }".
	 */
	private String renderStyles(){
		StringBuffer html = new StringBuffer();
		Font font;
		
		if(m_layout.fontblock != null && m_layout.fontblock.size() > 0){
			m_fontClasses = new Hashtable(m_layout.fontblock.size());
			
			html.append("\n<STYLE Type='text/css'>\n<!--\n");
			
			html.append(".defaultClass " + defaultClass + "\n");
			for (int i = 0; i < m_layout.fontblock.size(); i++) {
				font = (Font)m_layout.fontblock.elementAt(i);
				
				m_fontClasses.put(font.id, "");
				
				html.append(new StringBuffer(".class_").append(font.id).append(" { font-family: ").append(getHTMLFonts(font.name, "")).append("; font-size: ").append(font.size).append("px; "));
				if(font.bold)
					html.append("font-weight: bold; ");
				if(font.italic)
					html.append("font-style: italic; ");
				if(font.underline)
					html.append("text-decoration: underline; ");
				html.append("}\n");
			}
			html.append("-->\n</STYLE>\n");
		}
		return html.toString();
	}
	
	/**
	 * Renders the fixed layout fields in their stored order; objects of any other class produce
	 * nothing.
	 */
	private String renderAllStatic(BROWSERTag browser){
		
		StringBuffer html = new StringBuffer();

		for (int i = 0; i < m_layout.fixedLayout.size(); i++) {
			Object field = m_layout.fixedLayout.elementAt(i);
			if ("Text".equals(field.getClass().getName())) {
				html.append(renderText((Text) field, browser));
			} else if ("Rect".equals(field.getClass().getName())) {
				html.append(renderRect((Rect) field, browser));
			} else if ("Image".equals(field.getClass().getName())) {
				html.append(renderImage((Image) field, LAYOUT, browser));
			}
		}
		
		return html.toString();
	}
	
	/**
	 * Wraps one text field in an absolutely positioned DIV. Output is produced only when the
	 * browser string starts with "IE"; otherwise the result is empty.
	 */
	private String renderText(Text textobj, BROWSERTag browser){
		//Svaret skall läggas i ett DIV-tag
		
		StringBuffer html = new StringBuffer();
		boolean bLink = false;
		
		//kolla om texten skall vara en link
		if(textobj.link != null && !textobj.link.equals(""))
			bLink = true;
		
		if (browser.m_browser.startsWith("IE")) {
			html.append("<DIV ");
			
			// Uses the font's class only if renderStyles registered that font id.
			if(m_fontClasses == null || textobj.font == null || m_fontClasses.get(textobj.font) == null)
				html.append("class='defaultClass' ");
			else
				html.append(new StringBuffer("class='class_").append(textobj.font).append("' "));
			// The position and size numbers are written without units.
			html.append(new StringBuffer("STYLE='position:absolute; left: ")
					.append(textobj.x).append("; top: ").append(textobj.y).append(
							"; width: ").append(textobj.width).append(
							"; height: ").append(textobj.height).append(
							"; z-index: 6;"));

			if(textobj.align != null && !textobj.align.equals("")){
				html.append( new StringBuffer(" text-align: ").append(textobj.align).append(";"));
			}
			
			if(textobj.fgcolor != null && !textobj.fgcolor.equals("")){
				html.append( new StringBuffer(" color: ").append(textobj.fgcolor).append(";"));
			}
			
			if(textobj.bgcolor != null && !textobj.bgcolor.equals("")){
				html.append(new StringBuffer(" background-color: ").append(textobj.bgcolor).append(";"));
			}
			html.append("'>\n");

			//om det är en ja/nej kolumn
			if(textobj.logic){
				// For a yes/no field, "N" shows the unchecked image and "J" the checked one, in
				// any case; any other value leaves the DIV empty.
				if (textobj.text.toUpperCase().equals("N")){
					html.append("<img src='images/system/o_checku.gif' width='13' height='13' border='0'>\n");
				}else if (textobj.text.toUpperCase().equals("J")){
					html.append("<img src='images/system/o_check.gif' width='13' height='13' border='0'>\n");
				}
			}else{
				//lägg till ev mailto
				if(bLink){
					String link = HREFTag.escapeAttribute(textobj.link);
					if(textobj.link.indexOf("@") != -1){
						html.append(new StringBuffer("<A HREF='mailto:").append(link).append("'>"));
					}else if(textobj.link.length() >= 7){
						// The length check above makes substring(0,7) valid; regionMatches returns
						// false when the link has fewer than 8 characters.
						if(textobj.link.substring(0,7).equalsIgnoreCase("http://") || textobj.link.regionMatches(true, 0, "https://", 0, 8)){
							html.append(new StringBuffer("<A HREF='").append(link).append("' target='_blank'>"));
						}else{
							html.append(new StringBuffer("<A HREF='http://").append(link).append("' target='_blank'>"));
						}
					}else{
						html.append(new StringBuffer("<A HREF='http://").append(link).append("' target='_blank'>"));
					}
				}
				html.append(HTMLencode(textobj.text));
								
				if(bLink)
					html.append("</A>");
			}
			html.append("</DIV>\n");
		} else if (browser.m_browser.startsWith("N")) {

		}
		return html.toString();
	}
	
	/**
	 * A rectangle with height 0 is drawn as a horizontal line pen pixels thick, and one with width
	 * 0 as a vertical line. Any other rectangle becomes a frame built from a table with pen-wide
	 * border cells.
	 */
	private String renderRect(Rect rectobj, BROWSERTag browser) {
		
		StringBuffer html = new StringBuffer();

		if (browser.m_browser.startsWith("IE")) {
			if(rectobj.height == 0){
				html.append(new StringBuffer("<DIV STYLE='position:absolute; left: ")
						.append(rectobj.x).append("; top: ").append(rectobj.y)
						.append("; width: ").append(rectobj.width).append(
								"; height: ").append(rectobj.pen)
						.append("; background-color: ").append(rectobj.fgcolor)
						.append("; z-index:4;'>\n"));
				html.append(new StringBuffer("<img src='images/system/1pixel.gif' width='").append(rectobj.width).append("' height='").append(rectobj.pen).append("'>"));
				html.append("</DIV>\n");
			}else if(rectobj.width == 0){
				html.append(new StringBuffer("<DIV STYLE='position:absolute; left: ")
						.append(rectobj.x).append("; top: ").append(rectobj.y)
						.append("; width: ").append(rectobj.pen).append(
								"; height: ").append(rectobj.height)
						.append("; background-color: ").append(rectobj.fgcolor)
						.append("; z-index:4;'>\n"));
				html.append(new StringBuffer("<img src='images/system/1pixel.gif' width='").append(rectobj.pen).append("' height='").append(rectobj.height).append("'>"));
				html.append("</DIV>\n");
			}else{
				html.append(new StringBuffer("<DIV STYLE='position:absolute; left: ")
						.append(rectobj.x).append("; top: ").append(rectobj.y)
						.append("; width: ").append(rectobj.width).append(
								"; height: ").append(rectobj.height)
						.append("; z-index:4;'>\n"));
				
				html.append(new StringBuffer("<table border='0' cellpadding='0' cellspacing='0' width='").append(rectobj.width).append("' height='").append(rectobj.height).append("'>\n"));
				
				html.append("<tr>\n");
				html.append(new StringBuffer("<td colspan='3' bgcolor=").append(rectobj.fgcolor).append("><img src='images/system/1pixel.gif' width='1' height='").append(rectobj.pen).append("' border='0'></td>\n"));
				html.append("</tr>\n");
				html.append("<tr>\n");
				html.append(new StringBuffer("<td rowspan='2' bgcolor=").append(rectobj.fgcolor).append("><img src='images/system/1pixel.gif' width='").append(rectobj.pen).append("' height='1' border='0'></td>\n"));
				// Inner cell size: the outer size minus two pens. Example: 100x50 with pen 2 gives
				// 96x46.
				html.append(new StringBuffer("<td width=").append(String.valueOf(rectobj.width - (2 * rectobj.pen))).append(" height=").append(String.valueOf(rectobj.height - (2 * rectobj.pen))).append(">"));
				html.append(new StringBuffer("<img src='images/system/1pixel.gif' width='").append(String.valueOf(rectobj.width - (2 * rectobj.pen))).append("' height=").append(String.valueOf(rectobj.height - (2 * rectobj.pen))).append(" border='0'></td>\n"));
				html.append(new StringBuffer("<td bgcolor=").append(rectobj.fgcolor).append("><img src='images/system/1pixel.gif' width='").append(rectobj.pen).append("' height='1' border='0'></td>\n"));
				html.append("</tr>\n");
				html.append("<tr>\n");
				// Spans two columns because the left border cell already covers this row through
				// its rowspan.
				html.append(new StringBuffer("<td colspan='2' bgcolor=").append(rectobj.fgcolor).append("><img src='images/system/1pixel.gif' width='1' height='").append(rectobj.pen).append("' border='0'></td>\n"));
				html.append("</tr>\n");
				html.append("</table>\n");			
				html.append("</DIV>\n");
			}
		} else if (browser.m_browser.startsWith("N")) {
			
		}
		return html.toString();
	}
	
	/**
	 * Builds the image URL from the temp image directory with backslashes turned into slashes. It
	 * returns a positioned DIV for layout and datablock images, and an addGraph JavaScript call
	 * for single graphics. The browser is read only for the first two types, so it may be null for
	 * SINGLEGRAPHIC.
	 */
	private String renderImage(Image imageobj, int type, BROWSERTag browser) {

		StringBuffer html = new StringBuffer();
		String sImgSrc = "";
		
		
		if(type == DATABLOCK || type == LAYOUT){
			sImgSrc = 	new StringBuffer().append(us_pyra.m_sTmpImgDir.replace('\\', '/'))
										.append("/")
										.append(m_sessionId)
										.append(".")
										.append(m_layout.name)
										.append(".")
										.append(imageobj.name)
										.append(".")
										.append(imageobj.type).toString();
											
		}else if(type == SINGLEGRAPHIC){
			sImgSrc = new StringBuffer()
				.append(us_pyra.m_sTmpImgDir.replace('\\', '/'))
				.append("/")
				.append(m_sessionId)
				.append(".")
				.append(imageobj.name)
				.append(".")
				.append(imageobj.type).toString();
		}
		
		//om origwidth och origheight är 0 skall bilden inte skalas
		
		double px = 1;
		double py = 1;
		int w = 0;
		int h = 0;
		
		boolean bOrigsize = false;
		
		// Scaling applies only when both original sizes are non-zero; otherwise the box size is
		// used as given.
		if(imageobj.origwidth != 0 && imageobj.origheight != 0){
			px = (double)imageobj.width/(double)imageobj.origwidth;
			py = (double)imageobj.height/(double)imageobj.origheight;
			bOrigsize = true;
		}else{
			w = imageobj.width;
			h = imageobj.height;
		}
		
		//behåll proportionerna, skala efter den minsta faktorn
		if(bOrigsize){
			// Takes the smaller factor, so the image keeps its aspect ratio inside the box.
			// Example: box 200x100, original 400x100 gives px 0.5 and py 1, so the image is drawn
			// at 200x50.
			if(px < py){
				w = imageobj.width;
				h = (int)Math.floor(px * imageobj.origheight);
			}else if(py < px){
				w = (int)Math.floor(py * imageobj.origwidth);
				h = imageobj.height;
			}else{
				w = imageobj.width;
				h = imageobj.height;
			}
		}
		
		if(type == DATABLOCK || type == LAYOUT){
			if (browser.m_browser.startsWith("IE")) {
				html.append(new StringBuffer("<DIV STYLE='position:absolute; left: ").append(imageobj.x).append("; top: ").append(imageobj.y).append("; width: ").append(w).append("; height: ").append(h).append("; z-index:2;'>\n"));
									
				html.append(new StringBuffer("<img src='").append(sImgSrc).append("'"));
				
				// Zero sizes are left out so the browser uses the image's own size.
				if(w > 0)html.append(new StringBuffer(" width='").append(w).append("'"));
				if(h > 0)html.append(new StringBuffer(" height='").append(h).append("'"));
				html.append(">\n</DIV>\n");
			} else if (browser.m_browser.startsWith("N")) {
				//inte klar
			}
		}else if(type == SINGLEGRAPHIC){
			html.append(new StringBuffer("result.addGraph('").append(imageobj.name).append("','").append(sImgSrc).append("');\n"));
		}
		return html.toString();
	}
	
	private String renderError(String errortext, BROWSERTag browser){
		StringBuffer html = new StringBuffer();
		
		// texten läggs i en JavaScript-sträng, så \ och ' måste escapas
		String jsText = (errortext == null) ? "null" : errortext.replace("\\", "\\\\").replace("'", "\\'");
		
		html.append("<script language='JavaScript'><!--\n");
		html.append(new StringBuffer("alert('").append(jsText).append("')\n"));
		html.append("//-->\n");
		html.append("</script>\n");		
		
		return html.toString();
	}
	
	/**
	 * Matches four font names, ignoring case, to CSS font lists; any other name is placed first,
	 * followed by a generic sans-serif chain.
	 */
	public static String getHTMLFonts(String name, String browser){
		//följande använder vi oss av
		
		String HTMLfont;

		if (name.toLowerCase().equals("arial")) {
			HTMLfont = "Arial, Helvetica, sans-serif";
		} else if (name.toLowerCase().equals("times new roman")) {
			HTMLfont = "Times New Roman, Times, serif";
		} else if (name.toLowerCase().equals("courier new")) {
			HTMLfont = "Courier New, Courier, mono";
		} else if (name.toLowerCase().equals("garamond")) {
			HTMLfont = "Garamond, Times New Roman, Times, serif";
		} else{
			HTMLfont = name + ", Arial, Helvetica, sans-serif";
		}
		
		return HTMLfont;
	}
	
	/**
	 * Writes the layout to "session.layoutname" in the layout temp path, the same name getLayout
	 * reads, and replaces any file already there. deleteOnExit also removes it when the JVM exits.
	 */
	private void saveLayout(LayerLayout layout, String sessionId){
		File fLayoutFile = new File(new StringBuffer().append(us_pyra.m_sTmpLayoutPath).append(us_pyra.m_fileSep).append(sessionId).append(".").append(layout.name).toString());
		
		ObjectOutputStream oosLayoutobj;
		
		try {
			fLayoutFile.deleteOnExit();
			oosLayoutobj = new ObjectOutputStream (new FileOutputStream(fLayoutFile));
			oosLayoutobj.writeObject(layout);
			oosLayoutobj.flush();
			oosLayoutobj.close();
		}catch (SecurityException se){
			us_pyra.uLog.Log("X", "SecurityException i LDProcessor, saveLayout: " + se.getMessage());
		}catch (FileNotFoundException fnf){
			us_pyra.uLog.Log("X", "FileNotFoundException i LDProcessor, saveLayout: " + fnf.getMessage());
		}catch (IOException ioe){
			us_pyra.uLog.Log("X", "IOException i LDProcessor, saveLayout: " + ioe.getMessage());
		}
	}
	
	/**
	 * Returns null after logging any listed failure; every caller in this class checks for null.
	 */
	private LayerLayout getLayout(String layoutName, String sessionId){
		String sFilename;
		
  		try {
  			sFilename = new StringBuffer().append(us_pyra.m_sTmpLayoutPath).append(us_pyra.m_fileSep).append(sessionId).append(".").append(layoutName).toString();

	  		ObjectInputStream oisLayoutobj = new ObjectInputStream(new FileInputStream(sFilename));
	  		
	  		LayerLayout layout = (LayerLayout)oisLayoutobj.readObject();
	  		oisLayoutobj.close();
	  		
	  		return layout;
  		}catch (FileNotFoundException fnfE){
  			us_pyra.uLog.Log("X", "FileNotFoundException i LDProcessor, getLayout: " + fnfE.getMessage());	
		}catch (StreamCorruptedException scE){
			us_pyra.uLog.Log("X", "StreamCorruptedException i LDProcessor, getLayout: " + scE.getMessage());
		}catch (ClassNotFoundException cnfE){
			us_pyra.uLog.Log("X", "ClassNotFoundException i LDProcessor, getLayout: " + cnfE.getMessage());
		}catch (OptionalDataException odE){
			us_pyra.uLog.Log("X", "OptionalDataException i LDProcessor, getLayout: " + odE.getMessage());
		}catch (IOException ioE){
			us_pyra.uLog.Log("X", "IOException i LDProcessor, getLayout: " + ioE.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Writes decoded image bytes. Empty names default to "img" and empty types to "jpg". Datablock
	 * and layout images are not rewritten if their file already exists; single graphics are
	 * overwritten.
	 */
	public void writeImgToDisk(byte[] imgbytes, String sessionId, int type, String layoutName, String imgName, String imgType){

		File fImgFile;
		
		if(imgName == null || "".equals(imgName))
			imgName = "img";
		if(imgType == null || "".equals(imgType))
			imgType = "jpg";
		

		// Ta bort sökvägen fram till sista \
		if(imgName.indexOf("\\") != -1)
			imgName = imgName.substring(imgName.lastIndexOf("\\") + 1);
		
		// Ta bort en eventuell stjärna i imgName
		int ix = 0;
		// Only the first '*' is removed. Example: "a*b*c" becomes "ab*c".
		if((ix = imgName.indexOf("*")) != -1)
			imgName = imgName.substring(0, ix) + imgName.substring(ix + 1);
		
		if(type == DATABLOCK || type == LAYOUT){
			fImgFile = new File(new StringBuffer().append(us_pyra.m_sTmpImgPath).append(us_pyra.m_fileSep)
										.append(sessionId)
										.append(".")
										.append(layoutName)
										.append(".")
										.append(imgName)
										.append(".")
										.append(imgType).toString());
			if (fImgFile.exists())
			{
				return;
			}
		}else if(type == SINGLEGRAPHIC){
			fImgFile = new File(new StringBuffer().append(us_pyra.m_sTmpImgPath).append(us_pyra.m_fileSep)
					.append(sessionId)
					.append(".")
					.append(imgName)
					.append(".")
					.append(imgType).toString());
		}else{
			fImgFile = null;
		}
		
  		try {
  			// Refuses any name that, once resolved, would place the file outside the image
  			// directory, for example one containing "../".
  			if (fImgFile != null && !isInImgDir(fImgFile)) {
  				us_pyra.uLog.Log("X", "Invalid image file name i LDProcessor, writeImgToDisk: " + imgName + "." + imgType);
  				return;
  			}
  			// BufferedOutputStream rejects a buffer size of 0, so an empty image still gets a
  			// buffer of 1.
  			BufferedOutputStream bosImg = new BufferedOutputStream(new FileOutputStream(fImgFile), Math.max(imgbytes.length, 1));
  			bosImg.write(imgbytes, 0, imgbytes.length);
  			bosImg.flush();
  			bosImg.close();
  		}catch (SecurityException se){
  			us_pyra.uLog.Log("X", "SecurityException i LDProcessor, writeImgToDisk: " + se.getMessage());
		}catch (FileNotFoundException fnfE){
  			us_pyra.uLog.Log("X", "FileNotFoundException i LDProcessor, writeImgToDisk: " + fnfE.getMessage());
		}catch (IOException ioE){
  			us_pyra.uLog.Log("X", "IOException i LDProcessor, writeImgToDisk: " + ioE.getMessage());
		}
	}	
	
	/**
	 * Compares canonical paths, which resolve ".." and links. Example: with base /tmp/img, the
	 * file /tmp/img/../x.jpg has the parent /tmp and is refused.
	 */
	private static boolean isInImgDir(File f) throws IOException {
		File base = new File(new StringBuffer().append(us_pyra.m_sTmpImgPath).append(us_pyra.m_fileSep).toString()).getCanonicalFile();
		File parent = f.getCanonicalFile().getParentFile();
		return base.equals(parent);
	}
	
	/**
	 * Decodes two hex digits per byte; a trailing odd digit is dropped. Example: "4A7f" gives
	 * {0x4A, 0x7F}, and "FF" gives -1 through byteValue. On a bad digit the error is logged and
	 * the array is returned with the bytes decoded so far, followed by zeros.
	 */
	public byte[] toImgBytes(String sCodedImg){
		byte[] img = null;
		int j = 0;
		
		if(sCodedImg.length() % 2 == 1){
			sCodedImg = sCodedImg.substring(0, sCodedImg.length() - 1);	
		}
		
		try{
			img = new byte[sCodedImg.length() / 2];
			
			for (int i = 0; i < img.length; i++) {
				j = i*2;
				String hex = sCodedImg.substring(j, j+2);
				img[i] = Integer.valueOf(hex, 16).byteValue();
			}		
		}catch(Exception e){
			us_pyra.uLog.Log("X", "Image conversion error. " + e.getMessage());	
		}

		return img;
	}

	
	/**
	 * Synchronized on the class, so two cleanups never run at once. The session id of each file is
	 * the part of its name before the first '.'. Files of the given session, and of any session
	 * the register does not contain, are deleted. If the layout directory is missing, the method
	 * returns before handling images.
	 */
	public synchronized static void cleanupSession(String sessionId, SessionRegister sessreg){
	     
		us_pyra.uLog.Log("S", "Inne i cleanup session, sessid=" + sessionId);
		
		String sessid = "";
	    
		try{
			File TmpLayoutDir = new File(us_pyra.m_sTmpLayoutPath);
			if(!TmpLayoutDir.exists()){
				us_pyra.uLog.Log("S", "TmpLayoutDir does not exists");
				return;
			}
						
	        File[] layouts = TmpLayoutDir.listFiles();
			for(int i = 0; i < layouts.length; i++){
	            sessid = layouts[i].getName().substring(0, layouts[i].getName().indexOf("."));
	            if(sessid.equals(sessionId) || !sessreg.containsSession(sessid)){
		            boolean bDel = layouts[i].delete();		            
		            if(bDel)
		            	us_pyra.uLog.Log("S", "deleting layout succeded!");
		            else 
		            	us_pyra.uLog.Log("S", "deleting layout failed!");
	            }
	        }
	                 
		}catch(SecurityException se){
			us_pyra.uLog.Log("X", "SecurityException deleting layout: " + se.getMessage());
		}catch(Exception e){
			us_pyra.uLog.Log("X", "Exception deleting layout: " + e.getMessage());
		}
	    
		try{
			File TmpImgDir = new File(us_pyra.m_sTmpImgPath);
	        
	        File[] images = TmpImgDir.listFiles();
	        for(int i = 0; i < images.length; i++){
	            sessid = images[i].getName().substring(0, images[i].getName().indexOf("."));
	            if(sessid.equals(sessionId) || !sessreg.containsSession(sessid)){
		            boolean bDel = images[i].delete();
		            
		            if(bDel)
		            	us_pyra.uLog.Log("S", "deleting images succeded!");
		            else 
		            	us_pyra.uLog.Log("S", "deleting images failed!");
	            }
	        }
	        
		}catch(SecurityException se){
			us_pyra.uLog.Log("X", "SecurityException deleting image: " + se.getMessage());
		}catch(Exception e){
			us_pyra.uLog.Log("X", "SecurityException deleting image: " + e.getMessage());
		}
	}
	
	/**
	 * Replaces '-', '<', '>' and the letters å, ä, ö and their capitals with entities; all other
	 * characters are copied unchanged. Example: "a-b" becomes "a&#045;b".
	 */
	public String HTMLencode(String in)
	{
		StringBuffer ut = new StringBuffer(in.length()+24);
		for (int i=0; i<in.length(); i++) {
			char c = in.charAt(i);
			if (c == '-') ut.append("&#045;");
			else if (c == '<') ut.append("&lt;");
			else if (c == '>') ut.append("&gt;");
			else if (c == 'å') ut.append("&aring;");
			else if (c == 'ä') ut.append("&auml;");
			else if (c == 'ö') ut.append("&ouml;");
			else if (c == 'Å') ut.append("&Aring;");
			else if (c == 'Ä') ut.append("&Auml;");
			else if (c == 'Ö') ut.append("&Ouml;");
			else ut.append(c);
		}
		return ut.toString();
	}
	
	/**
	 * First keeps only characters from the space up to code 264, which drops control characters
	 * such as newlines and tabs. It then turns each "&quot;" back into a double quote. Example:
	 * a&quot;b becomes a"b.
	 */
	private String restoreQuotes(String encoded) {
		int ix1 = 0;
		int ix2 = 0;
		char c = 0;
		StringBuffer sbuff = new StringBuffer();
		
		// Ta bort alla men tillåtna tecken
		for (int ix3=0; ix3<encoded.length(); ix3++) {
			c = encoded.charAt(ix3);
			if ((c >= ' ') && (c < 265)) sbuff.append(c);
		}
		
		encoded = sbuff.toString();
		sbuff = new StringBuffer();
		
		// Each match moves ix1 past the six-character entity. When no match is left, the rest of
		// the text is appended and ix2 = -1 ends the loop.
		while (ix2 != -1) {
			ix2 = encoded.indexOf("&quot;",ix1);
			if (ix2 != -1) {
				sbuff.append(encoded.substring(ix1,ix2));
				sbuff.append("\"");
				ix1 = ix2 + 6;
			}
			else {
				sbuff.append(encoded.substring(ix1));
			}
		}
		return sbuff.toString();
	}
	
}
