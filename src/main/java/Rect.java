/*
 * Serializable holder for a rectangle's position, size, pen and colour.
 */
import java.io.Serializable;

public class Rect implements Serializable {
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public int pen = 1;
	public String fgcolor = null;
}
