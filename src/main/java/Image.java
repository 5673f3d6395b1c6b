/*
 * Serializable holder for a placed image: identity, type, position, size and original size.
 */
import java.io.Serializable;

public class Image implements Serializable {
	public String id = null;
	public String name = null;
	public String type = null;
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public int origwidth = 0;
	public int origheight = 0;
}
