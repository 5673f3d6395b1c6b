/*
 * Builds a LayerLayout from SAX events for a layout document. startElement makes a Font, Text,
 * Rect or Image from the element's attributes. Fonts, rectangles, lines and DATA fields join their
 * vectors at once, while TEXT and IMAGE wait for endElement so the characters gathered in
 * m_charBuff can become text or image bytes. The LDProcessor decodes those bytes and writes them
 * under session, layout name and image name. The vectors are assigned here only on FONTBLOCK and
 * LAYOUTDATA, and the name only on LAYOUT, so later elements build on what those set.
 */
import java.util.Date;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLLayoutHandler extends DefaultHandler {

   /**
    * Filled in as parse events arrive.
    */
   public LayerLayout m_layout = new LayerLayout();

   private LDProcessor m_ldp;
   private String m_sessionId;
   /**
    * Element under construction; TEXT and IMAGE keep theirs in these fields until endElement adds
    * it.
    */
   private Font m_font;
   private Text m_text;
   private Rect m_rect;
   private Image m_image;
   /**
    * Character data gathered since the last TEXT or IMAGE start.
    */
   private StringBuffer m_charBuff = new StringBuffer();

   public XMLLayoutHandler(String sessionId, LDProcessor ldp) {
     m_sessionId = sessionId;
     m_ldp = ldp;
   }

   public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)
    {
        if (qName.equals("LAYOUT")) {
           // A LAYOUT with no name attribute gives null here and a NullPointerException.
           String layout = attrs.getValue("name").toLowerCase();
           // After lower-casing, names of six or more characters keep only positions 2 to 5, so
           // "ABCDEFGH" gives "cdef"; shorter names stay whole.
           if (layout.length() >= 6) {
             layout = layout.substring(2, 6);
           }
           m_layout.name = layout;

        } else if (qName.equals("FONTBLOCK")) {
          // A second FONTBLOCK replaces the vector, dropping fonts already read.
          m_layout.fontblock = new Vector<>(50);

        } else if (qName.equals("FONT")) {
           m_font = new Font();
           for (int i = 0; i < attrs.getLength(); i++) {
             String sAttName = attrs.getQName(i);

             if (sAttName.equals("id")) {
               m_font.id = attrs.getValue(i);
             } else if (sAttName.equals("name")) {
               m_font.name = attrs.getValue(i);
             } else if (sAttName.equals("size")) {
               // Non-numeric values make parseInt throw NumberFormatException out of the handler;
               // the same holds for every integer attribute below.
               m_font.size = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("bold")) {
               // A value starting with y or Y, such as "yes", sets the flag and any other value
               // clears it; an absent attribute leaves Font's default.
               if (attrs.getValue(i).startsWith("y") || attrs.getValue(i).startsWith("Y")) {
                 m_font.bold = true;
               } else {
                 m_font.bold = false;
               }
             } else if (sAttName.equals("italic")) {
               if (attrs.getValue(i).startsWith("y") || attrs.getValue(i).startsWith("Y")) {
                 us_pyra.uLog.Log("parseLayout, italic font, id:" + m_font.id);
                 m_font.italic = true;
               } else {
                 m_font.italic = false;
               }
             } else if (sAttName.equals("underline")) {
               if (attrs.getValue(i).startsWith("y") || attrs.getValue(i).startsWith("Y")) {

                 m_font.underline = true;
               } else {
                 m_font.underline = false;
               }
             }
           }
           // Added at its start tag, since FONT content is not read.
           m_layout.fontblock.addElement(m_font);

        } else if (qName.equals("LAYOUTDATA")) {
          // Both lists are replaced, so layout items read before this are dropped.
          m_layout.fixedLayout = new Vector<>(50);
          m_layout.userLayout = new Vector<>(50);

        } else if (qName.equals("TEXT")) {
          m_text = new Text();
          // Cleared so the text holds only this element's characters.
          m_charBuff = new StringBuffer();
          for (int i = 0; i < attrs.getLength(); i++) {
             String sAttName = attrs.getQName(i);

             if (sAttName.equals("x")) {
               m_text.x = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("y")) {
               m_text.y = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("cx")) {
               m_text.width = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("cy")) {
               m_text.height = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("font")) {
               m_text.font = attrs.getValue(i);
             } else if (sAttName.equals("align")) {
               m_text.align = attrs.getValue(i);
             } else if (sAttName.equals("fgcolor")) {
               m_text.fgcolor = attrs.getValue(i);
             } else if (sAttName.equals("bgcolor")) {
               m_text.bgcolor = attrs.getValue(i);
             } else if (sAttName.equals("link")) {
               m_text.link = attrs.getValue(i);
             }
           }

        } else if (qName.equals("RECT") || qName.equals("LINE")) {
           // RECT and LINE build the same Rect, so the element name is not kept.
           m_rect = new Rect();
           for (int i = 0; i < attrs.getLength(); i++) {
              String sAttName = attrs.getQName(i);

              if (sAttName.equals("x")) {
                m_rect.x = Integer.parseInt(attrs.getValue(i));
              } else if (sAttName.equals("y")) {
                m_rect.y = Integer.parseInt(attrs.getValue(i));
              } else if (sAttName.equals("cx")) {
                m_rect.width = Integer.parseInt(attrs.getValue(i));
              } else if (sAttName.equals("cy")) {
                m_rect.height = Integer.parseInt(attrs.getValue(i));
              } else if (sAttName.equals("fgcolor")) {
                m_rect.fgcolor = attrs.getValue(i);
              } else if (sAttName.equals("pen")) {
                m_rect.pen = Integer.parseInt(attrs.getValue(i));
              }
            }
           // Added at once; the element's content is not read.
           m_layout.fixedLayout.addElement(m_rect);

        } else if (qName.equals("IMAGE")) {
          // One timestamp per IMAGE, appended in milliseconds to the file name.
          Date now = new Date();
          m_image = new Image();
          m_charBuff = new StringBuffer();
          for (int i = 0; i < attrs.getLength(); i++) {
             String sAttName = attrs.getQName(i);

             if (sAttName.equals("x")) {
               m_image.x = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("y")) {
               m_image.y = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("cx")) {
               m_image.width = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("cy")) {
               m_image.height = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("ox")) {
               m_image.origwidth = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("oy")) {
               m_image.origheight = Integer.parseInt(attrs.getValue(i));
             } else if (sAttName.equals("name")) {
               // Only the part after the last backslash is kept before the time is added:
               // "dir\logo.gif" at 1234 ms gives "logo.gif1234".
               if (attrs.getValue(i).indexOf("\\") != -1) {
                 m_image.name = attrs.getValue(i).substring(attrs.getValue(i).lastIndexOf("\\") + 1) + now.getTime();
               } else {
                 m_image.name = attrs.getValue(i) + now.getTime();
               }
             } else if (sAttName.equals("type")) {
               m_image.type = attrs.getValue(i);
             }
           }

        } else if (qName.equals("DATA")) {
           // DATA reuses m_text but does not reset m_charBuff, and its character content is not
           // stored.
           m_text = new Text();
           for (int i = 0; i < attrs.getLength(); i++) {
              String sAttName = attrs.getQName(i);

              if (sAttName.equals("id")) {
                 m_text.id = attrs.getValue(i);
              } else if (sAttName.equals("x")) {
                 m_text.x = Integer.parseInt(attrs.getValue(i));
              } else if (sAttName.equals("y")) {
                 m_text.y = Integer.parseInt(attrs.getValue(i));
              } else if (sAttName.equals("cx")) {
                 m_text.width = Integer.parseInt(attrs.getValue(i));
              } else if (sAttName.equals("cy")) {
                 m_text.height = Integer.parseInt(attrs.getValue(i));
              } else if (sAttName.equals("font")) {
                 m_text.font = attrs.getValue(i);
              } else if (sAttName.equals("align")) {
                 m_text.align = attrs.getValue(i);
              } else if (sAttName.equals("fgcolor")) {
                 m_text.fgcolor = attrs.getValue(i);
              } else if (sAttName.equals("bgcolor")) {
                 m_text.bgcolor = attrs.getValue(i);
              } else if (sAttName.equals("link")) {
                 m_text.link = attrs.getValue(i);
              } else if (sAttName.equals("type")) {
                 // logic is set only for type "L" in either case; any other type leaves Text's
                 // default.
                 if (attrs.getValue(i) != null && attrs.getValue(i).toUpperCase().equals("L")) {
                   m_text.logic = true;
                 }
              }
           }
           // DATA goes to userLayout, while TEXT and shapes go to fixedLayout.
           m_layout.userLayout.addElement(m_text);
        }
    }

   public void endElement(String uri, String localName, String qName) {
     if ("TEXT".equals(qName)) {
       // The text is every character gathered since the TEXT start.
       m_text.text = m_charBuff.toString();
       m_layout.fixedLayout.addElement(m_text);
     } else if ("IMAGE".equals(qName)) {
       m_layout.fixedLayout.addElement(m_image);
       // The whole character content is decoded to bytes and written under the session, layout
       // name and timestamped image name, so LAYOUT must come before the image ends for the name
       // to be set.
       m_ldp.writeImgToDisk(m_ldp.toImgBytes(m_charBuff.toString()), m_sessionId, LDProcessor.LAYOUT, m_layout.name, m_image.name, m_image.type);
     }
   }

   /**
    * Whitespace between elements is added to the last buffer (or the first, before any TEXT or
    * IMAGE element), which is harmless once that element has ended.
    */
   public void characters(char ch[], int start, int length) {
     // SAX may split one element's text over several calls, so chunks are appended rather than
     // assigned.
     m_charBuff.append(ch, start, length);
   }

}
