/*
 * Serializable holder for one placed text item: content, font, alignment, box, colours, link and a
 * logic flag.
 */
import java.io.Serializable;

public class Text implements Serializable {
	public String id = null;
	public String text = "";
	public String font = null;
	public String align = "";
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public String fgcolor = null;
	public String bgcolor = null;
	public String link = null;
	public boolean logic = false;
}
