/*
 * Serializable holder for a named layout's font blocks and its fixed and user layouts.
 */
import java.io.Serializable;
import java.util.Vector;

public class LayerLayout implements Serializable {
	public String name = null;
	public Vector fontblock = null;
	public Vector fixedLayout = null;
	public Vector userLayout = null;
}
