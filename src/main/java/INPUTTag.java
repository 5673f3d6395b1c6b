/*
 * Parses one HTML INPUT tag. It keeps the tag's text up to the first '>' and reads type, name,
 * src, size, maxlength and value through UniTag. Callers use the query methods to see which parts
 * hold "$" data-field references. They set replacement data with setvalue and setSrcDataValue,
 * then call toString to rebuild the tag text. When the row index is above zero, the rebuilt name
 * carries that index as a suffix.
 */
import java.io.IOException;

public class INPUTTag {
	private String at;
	
	private String type;
	public String name;
	private String src;
	private String srcValue;
	private String size;
	private String maxlength;
	private String value;
	
	private int index;

	private final boolean bDEBUG = false;

	public INPUTTag(String psAll, int pindex) throws IOException {
		// Keeps the text through the first '>', so anything after the tag is dropped. With no '>',
		// indexOf gives -1 and the kept text is empty.
		this.at = psAll.substring(0,psAll.indexOf('>')+1);
		this.index = pindex;

		type = readParameter(at,"type");
		if (type == null) type = "text";	// HTML's default type
	    name = readParameter(at,"name");
	    src = readParameter(at,"src");
	    // srcValue starts as the "$name" reference found in src, and is null when src is missing
	    // or has no '$'.
	    srcValue = subParameter(src);
	    
	    size = readParameter(at,"size");
	    maxlength = readParameter(at,"maxlength");
	    value = readParameter(at,"value");


	}
	public static void main (String argv []) throws IOException {
		// Manual test that parses a hidden field and prints the rebuilt tag to stderr.
		INPUTTag it = new INPUTTag("<INPUT TYPE=\"HIDDEN\" NAME=\"$1001\"	SIZE=-1>",0);
		System.err.println(it.toString());
	}


	/**
	 * Returns the attribute's data between UniTag's iStartData and iEndData, or null when getPos
	 * does not find the attribute.
	 */
	String readParameter(String input, String paramName) {
		UniTag t = new UniTag();
		if (t.getPos(input,paramName) )
			return input.substring(t.iStartData, t.iEndData);
		else return null;
	}

	// Extracts the "$name" data field reference from a src attribute
	String subParameter(String srctag) {
		if (srctag == null) return null;
		int iPos = srctag.indexOf('$');
		if (iPos < 0) return null;
		// The result always begins with '$' and then takes following characters only while
		// UniDnr.CharOK accepts them. If the character right after '$' is rejected, the result is
		// just "$".
		StringBuffer sBuf = new StringBuffer("$");
		iPos++;
		char c;
		while (iPos < srctag.length() && UniDnr.CharOK( c = srctag.charAt(iPos)  ) ) {
			sBuf.append(c);
			iPos++;
		}

		return sBuf.toString();
	}

	public boolean isSrcDatafield() {
		if (src == null) return false;
		return src.indexOf('$') >= 0;
	}


	public boolean isHidden() {
		return type.toLowerCase().equals("hidden");
	}
	public boolean isImage() {
		return type.toLowerCase().equals("image");
	}
	public boolean isDatafield() {
		return name != null && name.startsWith("$");
	}

	public boolean isValueDatafield() {
		boolean bReturn;
		if (value == null || value.length() == 0) return false;
		if( type.toLowerCase().equals("checkbox") ){
			// Checkbox values mark a data field with a leading "[$" instead of a bare "$".
			bReturn = value.charAt(0) == '[' && value.charAt(1) == '$';
		} else {
			bReturn= value.charAt(0) == '$';
		}
		return bReturn;
	}
	public String type() {
		return type;
	}
	public String name() {
		return name;
    }
    public void setvalue(String sValue) {
        value = HREFTag.escapeAttribute(sValue);	// data goes into the tag's attribute
    }
	public String srcDataField() {
		return srcValue;
	}
	public void setSrcDataValue(String sValue) {
	    srcValue = HREFTag.escapeAttribute(sValue);
	}
	// Rebuilds the tag with indexed name, current value and substituted src data field
	public String toString() {
		String s;
		UniTag t = new UniTag();
		s = at;
		if (t.getPos(s,"name") ) {
			// The name is rewritten only for an index above zero. Example: name "$1001" with index
			// 3 becomes "$1001(3)". At index 0 the original name attribute stays unchanged.
			if (index > 0) {
				StringBuffer sBuf2 = new StringBuffer(50);
				sBuf2.append( s.substring(0,t.iStart) );
				// Quotes are written around the new name only when UniTag reports bFnutt for this
				// attribute, matching how it was found.
				if (t.bFnutt) sBuf2.append("\"");
				sBuf2.append(name).append("(").append(index).append(")");

				if (t.bFnutt) sBuf2.append("\"");
				sBuf2.append( s.substring(t.iEnd) );
				s = sBuf2.toString();
			}
		}

		if (t.getPos(s,"value") ) {
			StringBuffer sBuf2 = new StringBuffer(50);
			// The value is always written double-quoted and replaces the whole span iStart..iEnd
			// that getPos reports for the attribute.
			sBuf2.append( s.substring(0,t.iStart) ).append("\"").append(value).append("\"");
			sBuf2.append( s.substring(t.iEnd) );
			s = sBuf2.toString(); 
			} 

		int iPos, iPosStart;
		if (t.getPos(s,"src") ) {
			// Positions come from the src field read at construction, not from s. The '$'
			// reference is cut out of src and srcValue is put in its place, keeping the text
			// before and after it.
			iPosStart = iPos = src.indexOf('$');
			if (iPos >= 0) {
				StringBuffer sBuf2 = new StringBuffer(50);
				sBuf2.append( s.substring(0,t.iStart) );
				if (t.bFnutt) sBuf2.append("\"");
				iPos++;
				while (iPos < src.length() && UniDnr.CharOK( src.charAt(iPos)  ) ) { iPos++; }
				sBuf2.append( src.substring(0,iPosStart) );
				sBuf2.append(srcValue);
				sBuf2.append( src.substring(iPos) );
				if (t.bFnutt) sBuf2.append("\"");
				sBuf2.append( s.substring(t.iEnd) );
				s = sBuf2.toString(); 
			} 
		}
		
		return s;
	}
}
