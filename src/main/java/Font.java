/*
 * Serializable font settings whose defaults describe 10-point Times without bold, italic or
 * underline.
 */
import java.io.Serializable;

public class Font implements Serializable
{
	public String id			= null;
	public String name		= "Times";
	public int	  size		= 10;
	public boolean bold		= false;
	public boolean italic	= false;
	public boolean underline= false;
}
