import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class IFTag {
	private String name;
	private String op;
	private String value;

	public boolean isOR = false;
	public boolean isAND = false;
	public Vector vName;
	public Vector vValue;

	private boolean bIfDo = false;
	private boolean bIfOk = false;
	private boolean	m_isScanPage = false;
	public boolean m_inQuery = false;
	private boolean m_isS_P = false;
	
	public final int EQUAL=0;
	public final int NOT_EQUAL=1;
	public final int GREATER=2;
	public final int LESS=3;
	public final int GREATER_OR_EQUAL=4;
	public final int LESS_OR_EQUAL=5;
	public final int	STARTSWITH = 6;
	public final int	ENDSWITH = 7;
	public final int	CONTAINS = 8;
	public final int	EMPTY = 9;
	public final int	NOT_EMPTY = 10;
	public final int	EVEN = 11;
	public final int	ODD = 12;
	public final int	CONTAINS_PLUS = 14;
	public final int	WILDCARD = 15;
	public final int	EVEN_DIV = 16;
	private final boolean bDEBUG = false;

/**
 * Evaluates an IF tag against a reply record. bIfDo says whether this section is output; bIfOk
 * says whether some branch of the chain has been taken, which stops later ELIF and ELSE branches.
 */
public IFTag(String sSec,UnikumReply Reply, int iSeq, int iCount,boolean bIfOkOneLevelUp, HttpSession session) throws IOException {
	super();
	// Only the text before the first '>' is parsed, so attributes must sit inside the opening tag;
	// sSec must contain a '>'.
	String at = sSec.substring(0,sSec.indexOf('>'));
	String sVal = "";
	int iOrPos,iAndPos,iEndPos,iStartPos,vIx;

	// As a simulation of pointer arrays, 2 Vectors containing the compare pairs are built
	iOrPos = at.indexOf("||");
	//-------- if there are OR op codes
	iStartPos = 0;  iEndPos = iOrPos;
	// The test is "> 0", so a "||" at position 0 does not start OR mode. OR takes precedence: a
	// tag holding both "||" and "&&" is evaluated only as OR.
	if (iOrPos > 0) {
		isOR = true;
		vName = new Vector(5);
		vValue = new Vector(5);
		vIx=0;
		// Each pass reads attributes starting at iStartPos, which is just past the previous "||".
		// The read is not bounded by iEndPos, so a term lacking an attribute can pick it up from a
		// later term.
		for (;iEndPos < at.length();vIx++,iStartPos = iOrPos+2,iOrPos = at.indexOf("||",iOrPos+2)) {
			if (iOrPos < 0) iEndPos = at.length();
			else iEndPos = iOrPos;

			// op may come back null here; value is read as given and only a trailing "_s&p" on op
			// is stripped.
			name = readParameterIx(at,"name",iStartPos);
			op = readParameterIx(at,"op",iStartPos);
			value = readParameterIx(at,"value",iStartPos);
			
			// _s&p special tag to indicate that we want compare
			//		two values stored in the server and the page itself.
			// This means the second value we will use is contained in the
			//		page itself.
			if (op != null && op.endsWith("_s&p")) {
				// Strips the suffix from the last '_', so "equal_s&p" becomes "equal".
				op = op.substring(0, op.lastIndexOf("_"));
				m_isS_P = true;
				}
			
			if (name.startsWith("sess.")) {
				// The session key is the name after "sess."; a missing attribute leaves sVal as it
				// was for the previous term, or "" for the first term.
				String sessObj = (String) session.getValue(name.substring(5, name.length()));
				if (sessObj != null) {
					sVal = sessObj;
				}
			} else if (name.toLowerCase().equals("index"))
				sVal = String.valueOf(iSeq);
			else if (name.toLowerCase().equals("count"))
				sVal = String.valueOf(iCount);
			else
				sVal = Reply.findinRecord(name,iSeq);

			vName.addElement(name);
			vValue.addElement(value);
			// When the enclosing block is false, nothing is evaluated. bIfOk is still set true so
			// that an ELIF or ELSE at this level cannot turn the section on either.
			if (!bIfOkOneLevelUp) {
				bIfDo = false;
				bIfOk = true;
				return;
			}
			// bIfDo starts false, so this only returns after a term has matched. OR short-circuits
			// at the first true term, and the Vectors then hold the terms only up to that point.
			if (bIfDo) return;
			bIfDo = Expression(sVal,op,value);
			bIfOk = bIfDo;
		}
		return;
	}
	// --------- end OR compare ops

	// --------- if there are AND op codes
	iAndPos = at.indexOf("&&");
	iStartPos = 0; iEndPos = iAndPos;
	if (iAndPos > 0) {
		isAND = true;
		vName = new Vector(5);
		vValue = new Vector(5);
		// AND starts from true and stops at the first false term, keeping false in both flags.
		bIfDo = true;
		for (vIx=0;iEndPos<at.length();vIx++,iStartPos = iAndPos+2,iAndPos = at.indexOf("&&",iAndPos+2)) {
			if (iAndPos < 0) {
				iEndPos = at.length();
			} else {
				iEndPos = iAndPos;
			}

			name = readParameterIx(at,"name",iStartPos);
			op = readParameterIx(at,"op",iStartPos);
			value = readParameterIx(at,"value",iStartPos);
			
			// _s&p special tag to indicate that we want compare
			//		two values stored in the server and the page itself.
			// This means the second value we will use is contained in the
			//		page itself.
			if (op != null && op.endsWith("_s&p")) {
				op = op.substring(0, op.lastIndexOf("_"));
				m_isS_P = true;
				}
			
			if (name.startsWith("sess.")) {
				String sessObj = (String) session.getValue(name.substring(5, name.length()));
				if (sessObj != null) {
					sVal = sessObj;
				}
			} else if (name.toLowerCase().equals("index"))
				sVal = String.valueOf(iSeq);
			else if (name.toLowerCase().equals("count"))
				sVal = String.valueOf(iCount);
			else
				sVal = Reply.findinRecord(name,iSeq);

			vName.addElement(name);
			vValue.addElement(value);
			if (!bIfOkOneLevelUp) {
				bIfDo = false;
				bIfOk = true;
				return;
			}
			bIfDo = Expression(sVal,op,value);
			bIfOk = bIfDo;
			if (!bIfDo) return;
		}
		return;
	}
	// ------------ end AND compare ops

	// make only one test
	name = readParameter(at,"name");
	op = readParameter(at,"op");

	// _s&p special tag to indicate that we want compare
	//		two values stored in the server and the page itself.
	// This means the second value we will use is contained in the
	//		page itself.
	if (op.endsWith("_s&p")) {
		op = op.substring(0, op.lastIndexOf("_"));
		m_isS_P = true;
		}
	
	value = readParameter(at,"value");
	if (name.startsWith("sess.")) {
		String sessObj = (String) session.getValue(name.substring(5, name.length()));
		if (sessObj != null) {
			sVal = sessObj;
		 }
	} else if (name.toLowerCase().equals("index"))
		sVal = String.valueOf(iSeq);
	else if (name.toLowerCase().equals("count"))
		sVal = String.valueOf(iCount);
	else
		sVal = Reply.findinRecord(name,iSeq);

	if (!bIfOkOneLevelUp) { // Ha az elozo is hamis volt
		bIfDo = false;
		bIfOk = true;
		} else {
			bIfDo = Expression(sVal,op,value);
			bIfOk = bIfDo;
			}
}

/**
 * Scan-page variant. Only tags whose op carries "_s&p" are decided here against Query or the
 * session. Other tags are passed through as taken (both flags true) so that they can be decided in
 * a later pass.
 */
public IFTag(String sSec,UnikumData Query,boolean bIfOkOneLevelUp, HttpSession session) throws IOException {
	super();
	String at = sSec.substring(0,sSec.indexOf('>'));
	String sVal = "";
	int iOrPos,iAndPos,iEndPos,iStartPos,vIx;
	m_isScanPage = true;
	// As a simulation of pointer arrays, 2 Vectors containing the compare pairs are built
	iOrPos = at.indexOf("||");
	//-------- if there are OR op codes
	iStartPos = 0;  iEndPos = iOrPos;
	if (iOrPos > 0) {
		isOR = true;
		vName = new Vector(5);
		vValue = new Vector(5);
		vIx=0;
		for (;iEndPos < at.length();vIx++,iStartPos = iOrPos+2,iOrPos = at.indexOf("||",iOrPos+2)) {
			if (iOrPos < 0) iEndPos = at.length();
			else iEndPos = iOrPos;

			name = readParameterIx(at,"name",iStartPos);
			op = readParameterIx(at,"op",iStartPos);

			// _s&p special tag to indicate that we want compare
			//		two values stored in the server and the page itself.
			// This means the second value we will use is contained in the
			//		page itself.
			if (op.endsWith("_s&p")) {
				op = op.substring(0, op.lastIndexOf("_"));
				m_isS_P = true;
				}

			// m_isS_P is never reset, so once any term is "_s&p", every following term is
			// evaluated here too.
			if (m_isS_P) {
				value = readParameterIx(at,"value",iStartPos);
				if (name.startsWith("sess.")) {
					String sessObj = (String) session.getValue(name.substring(5, name.length()));
					if (sessObj != null) {
						sVal = sessObj;
					}
				} else sVal = Query.find(name);

				vName.addElement(name);
				vValue.addElement(value);
				if (!bIfOkOneLevelUp) {
					bIfDo = false;
					bIfOk = true;
					return;
					}
				if (bIfDo) return;
				bIfDo = Expression(sVal,op,value);
				bIfOk = bIfDo;
			} else {
				// A term that is not "_s&p" ends the whole compound test as passed, and any
				// remaining terms are not read.
				bIfOk = true;
				bIfDo = true;
				return;
			}
			}
		return;
		}
	// --------- end OR compare ops

	// --------- if there are AND op codes
	iAndPos = at.indexOf("&&");
	iStartPos = 0; iEndPos = iAndPos;
	if (iAndPos > 0) {
		isAND = true;
		vName = new Vector(5);
		vValue = new Vector(5);
		bIfDo = true;
		for (vIx=0;iEndPos<at.length();vIx++,iStartPos = iAndPos+2,iAndPos = at.indexOf("&&",iAndPos+2)) {
			if (iAndPos < 0) iEndPos = at.length();
			else iEndPos = iAndPos;

			name = readParameterIx(at,"name",iStartPos);
			op = readParameterIx(at,"op",iStartPos);

			// _s&p special tag to indicate that we want compare
			//		two values stored in the server and the page itself.
			// This means the second value we will use is contained in the
			//		page itself.
			if (op.endsWith("_s&p")) {
				op = op.substring(0, op.lastIndexOf("_"));
				m_isS_P = true;
				}

			if (m_isS_P) {
				value = readParameterIx(at,"value",iStartPos);

				if (name.startsWith("sess.")) {
					String sessObj = (String) session.getValue(name.substring(5, name.length()));
					if (sessObj != null) {
						sVal = sessObj;
					}
				} else sVal = Query.find(name);

				vName.addElement(name);
				vValue.addElement(value);
				if (!bIfOkOneLevelUp) {
					bIfDo = false;
					bIfOk = true;
					return;
					}
				bIfDo = Expression(sVal,op,value);
				bIfOk = bIfDo;
				if (!bIfDo) return;
			} else {
				bIfOk = true;
				bIfDo = true;
				return;						
			}
			}
		return;
		}
	// ------------ end AND compare ops

	// make only one test
	name = readParameter(at,"name");
	op = readParameter(at,"op");

	// _s&p special tag to indicate that we want compare
	//		two values stored in the server and the page itself.
	// This means the second value we will use is contained in the
	//		page itself.
	if (op.endsWith("_s&p")) {
		op = op.substring(0, op.lastIndexOf("_"));
		m_isS_P = true;
		}

	if (m_isS_P) {
		value = readParameter(at,"value");
		if (name.startsWith("sess.")) {
			String sessObj = (String) session.getValue(name.substring(5, name.length()));
			if (sessObj != null) {
				sVal = sessObj;
			}
		} else sVal = Query.find(name);
		if (!bIfOkOneLevelUp) {
			bIfDo = false;
			bIfOk = true;
			} else {
				bIfDo = Expression(sVal,op,value);
				bIfOk = bIfDo;
				}
	} else {
		bIfOk = true;
		bIfDo = true;
	}
}

/**
 * Reads only the name attribute; all flags keep their defaults, so UseSection returns false.
 */
public IFTag(String sSec) throws IOException {
	super();
	String at = sSec.substring(0,sSec.indexOf('>'));

	name = readParameter(at,"name");
}
/**
 * ELIF is evaluated only while no earlier branch matched (bIfOk false); otherwise its section is
 * skipped. There is no outer-level parameter here.
 */
public void ELIFTag(String sSec,UnikumReply Reply,int iSeq, int iCount,HttpSession session) throws IOException {
	String at = sSec.substring(0,sSec.indexOf('>'));
	String sVal="";

	int iOrPos,iAndPos,iEndPos,iStartPos,vIx;
	if (!bIfOk) {
		iOrPos = at.indexOf("||");
		iAndPos = at.indexOf("&&");
		// As a simulation of pointer arrays, 2 Vectors containing the compare pairs are built
		//-------- if there are OR op codes
		iStartPos = 0;  iEndPos = iOrPos;
		if (iOrPos > 0) {
			isOR = true;
			vName = new Vector(5);
			vValue = new Vector(5);
			vIx=0;
			for (;iEndPos < at.length();vIx++,iStartPos = iOrPos+2,iOrPos = at.indexOf("||",iOrPos+2)) {
				if (iOrPos < 0) iEndPos = at.length();
				else iEndPos = iOrPos;

				name = readParameterIx(at,"name",iStartPos);
				op = readParameterIx(at,"op",iStartPos);
				value = readParameterIx(at,"value",iStartPos);
				// _s&p special tag to indicate that we want compare
				//		two values stored in the server and the page itself.
				// This means the second value we will use is contained in the
				//		page itself.
				if (op != null && op.endsWith("_s&p")) {
					op = op.substring(0, op.lastIndexOf("_"));
					m_isS_P = true;
					}

				if (name.startsWith("sess.")) {
					String sessObj = (String) session.getValue(name.substring(5, name.length()));
					if (sessObj != null) {
						sVal = sessObj;
					}
				} else if (name.toLowerCase().equals("index"))
					sVal = String.valueOf(iSeq);
				else if (name.toLowerCase().equals("count"))
					sVal = String.valueOf(iCount);
				else
					sVal = Reply.findinRecord(name,iSeq);

				vName.addElement(name);
				vValue.addElement(value);
				// With bIfOk false on entry, bIfDo is false from the IF before it, so the first
				// term is always evaluated.
				if (bIfDo) return;
				bIfDo = Expression(sVal,op,value);
				bIfOk = bIfDo;
			}
			return;
			}
		// --------- end OR compare ops
		// --------- if there are AND op codes
		else if (iAndPos > 0) {
			isAND = true;
			vName = new Vector(5);
			vValue = new Vector(5);
			// Reuses iEndPos as initialised from iOrPos; that value is -1 or 0 in this branch, so
			// the loop is entered.
			bIfDo = true;
			for (vIx=0;iEndPos<at.length();vIx++,iStartPos = iAndPos+2,iAndPos = at.indexOf("&&",iAndPos+2)) {
				if (iAndPos < 0) iEndPos = at.length();
				else iEndPos = iAndPos;

				name = readParameterIx(at,"name",iStartPos);
				op = readParameterIx(at,"op",iStartPos);
				value = readParameterIx(at,"value",iStartPos);
				// _s&p special tag to indicate that we want compare
				//		two values stored in the server and the page itself.
				// This means the second value we will use is contained in the
				//		page itself.
				if (op != null && op.endsWith("_s&p")) {
					op = op.substring(0, op.lastIndexOf("_"));
					m_isS_P = true;
					}

				if (name.startsWith("sess.")) {
					String sessObj = (String) session.getValue(name.substring(5, name.length()));
					if (sessObj != null) {
						sVal = sessObj;
					}
				} else if (name.toLowerCase().equals("index"))
					sVal = String.valueOf(iSeq);
				else if (name.toLowerCase().equals("count"))
					sVal = String.valueOf(iCount);
				else
					sVal = Reply.findinRecord(name,iSeq);

				vName.addElement(name);
				vValue.addElement(value);
				bIfDo = Expression(sVal,op,value);
				bIfOk = bIfDo;
				if (!bIfDo) return;
			}
			return;
			}
		// make only one test
		else
			{
			name = readParameter(at,"name");
			op = readParameter(at,"op");

			// _s&p special tag to indicate that we want compare
			//		two values stored in the server and the page itself.
			// This means the second value we will use is contained in the
			//		page itself.
			if (op.endsWith("_s&p")) {
				op = op.substring(0, op.lastIndexOf("_"));
				m_isS_P = true;
				}

			value = readParameter(at,"value");
			if (name.startsWith("sess.")) {
				String sessObj = (String) session.getValue(name.substring(5, name.length()));
				if (sessObj != null) {
					sVal = sessObj;
				}
			} else if (name.toLowerCase().equals("index"))
				sVal = String.valueOf(iSeq);
			else if (name.toLowerCase().equals("count"))
				sVal = String.valueOf(iCount);
			else
				sVal = Reply.findinRecord(name,iSeq);

			bIfDo = Expression(sVal,op,value);
		}
		bIfOk = bIfDo;
	} else
	    bIfDo = false;
}
/**
 * Scan-page ELIF. Without "_s&p" it passes the section through, just as the scan-page IF does.
 */
public void ELIFTag(String sSec,UnikumData Query, HttpSession session) throws IOException {
	String at = sSec.substring(0,sSec.indexOf('>'));
	String sVal="";
	m_isScanPage = true;

	int iOrPos,iAndPos,iEndPos,iStartPos,vIx;
	if (!bIfOk) {
		iOrPos = at.indexOf("||");
		iAndPos = at.indexOf("&&");
		// As a simulation of pointer arrays, 2 Vectors containing the compare pairs are built
		//-------- if there are OR op codes
		iStartPos = 0;  iEndPos = iOrPos;
		if (iOrPos > 0) {
			isOR = true;
			vName = new Vector(5);
			vValue = new Vector(5);
			vIx=0;
			for (;iEndPos < at.length();vIx++,iStartPos = iOrPos+2,iOrPos = at.indexOf("||",iOrPos+2)) {
				if (iOrPos < 0) iEndPos = at.length();
				else iEndPos = iOrPos;

				name = readParameterIx(at,"name",iStartPos);
				op = readParameterIx(at,"op",iStartPos);

				// _s&p special tag to indicate that we want compare
				//		two values stored in the server and the page itself.
				// This means the second value we will use is contained in the
				//		page itself.
				if (op.endsWith("_s&p")) {
					op = op.substring(0, op.lastIndexOf("_"));
					m_isS_P = true;
					}

				if (m_isS_P) {
					value = readParameterIx(at,"value",iStartPos);
					if (name.startsWith("sess.")) {
						String sessObj = (String) session.getValue(name.substring(5, name.length()));
						if (sessObj != null)
							sVal = sessObj;
					} else sVal = Query.find(name);

					vName.addElement(name);
					vValue.addElement(value);
					if (bIfDo) return;
					bIfDo = Expression(sVal,op,value);
					bIfOk = bIfDo;
				} else {
					bIfOk = true;
					bIfDo = true;
					return;
				}
			}
			return;
			}
		// --------- end OR compare ops
		// --------- if there are AND op codes
		else if (iAndPos > 0) {
			isAND = true;
			vName = new Vector(5);
			vValue = new Vector(5);
			bIfDo = true;
			for (vIx=0;iEndPos<at.length();vIx++,iStartPos = iAndPos+2,iAndPos = at.indexOf("&&",iAndPos+2)) {
				if (iAndPos < 0) iEndPos = at.length();
				else iEndPos = iAndPos;

				name = readParameterIx(at,"name",iStartPos);
				op = readParameterIx(at,"op",iStartPos);

				// _s&p special tag to indicate that we want compare
				//		two values stored in the server and the page itself.
				// This means the second value we will use is contained in the
				//		page itself.
				if (op.endsWith("_s&p")) {
					op = op.substring(0, op.lastIndexOf("_"));
					m_isS_P = true;
					}

				if (m_isS_P) {
					value = readParameterIx(at,"value",iStartPos);

					if (name.startsWith("sess.")) {
						String sessObj = (String) session.getValue(name.substring(5, name.length()));
						if (sessObj != null) {
							sVal = sessObj;
						}
					} else sVal = Query.find(name);

					vName.addElement(name);
					vValue.addElement(value);
					bIfDo = Expression(sVal,op,value);
					bIfOk = bIfDo;
					if (!bIfDo) return;
				} else {
					bIfOk = true;
					bIfDo = true;
					return;						
				}
			}
			return;
			}
		// make only one test
		else
			{
			name = readParameter(at,"name");
			op = readParameter(at,"op");

			// _s&p special tag to indicate that we want compare
			//		two values stored in the server and the page itself.
			// This means the second value we will use is contained in the
			//		page itself.
			if (op.endsWith("_s&p")) {
				op = op.substring(0, op.lastIndexOf("_"));
				m_isS_P = true;
				}

			if (m_isS_P) {
				value = readParameter(at,"value");
				if (name.startsWith("sess.")) {
					String sessObj = (String) session.getValue(name.substring(5, name.length()));
					if (sessObj != null) {
						sVal = sessObj;
					}
				} else sVal = Query.find(name);
				bIfDo = Expression(sVal,op,value);
			} else {
				bIfOk = true;
				bIfDo = true;
			}
		}
		bIfOk = bIfDo;
	} else {
		 // After a taken branch, a pass-through ELIF still keeps its section, because the real
		 // decision is left to the later pass. Only an "_s&p" ELIF is skipped.
		 if (m_isS_P)
			 bIfDo = false;
		 else
			 bIfDo = true;
	}
}
/**
 * In a scan pass without "_s&p", ELSE is kept for the later pass; otherwise it is taken only if no
 * earlier branch matched.
 */
public void ELSETag() {
	if (m_isScanPage && !m_isS_P)
		bIfDo = true;
	else
		bIfDo = !bIfOk;
}
/**
 * Returns null when the attribute is absent. Callers dereference name and op without checks, so
 * those attributes are required.
 */
String readParameter(String sTagLine,String param) {
	UniTag t = new UniTag();
	if (t.getPos(sTagLine,param))
		return sTagLine.substring(t.iStartData,t.iEndData);
	else
		return null;
}
String readParameterIx(String sTagLine,String param,int s_ix) {
	UniTag t = new UniTag();
	if (t.getPos(sTagLine,param,s_ix))
		return sTagLine.substring(t.iStartData,t.iEndData);
	else
		return null;
}
public boolean UseSection() {
	return bIfDo;
}
public boolean SkipSection() {
	return !bIfDo;
}
/**
 * Reports whether any compared name contains '$' anywhere.
 */
public boolean isSrcDatafield() {
	String sVal;
	int i,ili;

	if ((isOR || isAND) && vName != null) {
		ili = vName.size();
		for (i = 0; i < ili; i++) {
			sVal = (String) vName.elementAt(i);
			if (sVal != null && sVal.indexOf('$') >= 0) return true;
		}
		return false;
	} else {
		if (name == null) return false;
		return (name.indexOf('$') >= 0);
	}
}
/**
 * Unlike the name check, a value counts only when '$' is its first character.
 */
public boolean isValueDatafield() {
	String sVal;
	int i,ili;

	if ((isOR || isAND) && vValue != null) {
		ili = vValue.size();
		for (i = 0; i < ili; i++) {
			sVal = (String) vValue.elementAt(i);
			if (sVal != null && sVal.length() != 0 && sVal.charAt(0) == '$') return true;
		}
		return false;
	} else {
		if (value == null || value.length() == 0) return false;
		return (value.charAt(0) == '$');
	}
}
/**
 * Compound tests have no single field, so null is returned for them.
 */
public String valueDataField() {
	if (isOR || isAND) 	return null;
	else 				return value;
}
public String srcDataField() {
	if (isOR || isAND) 	return null;
	else 				return name;
}
/**
 * Matching ignores case; any unknown text, including "equal", maps to EQUAL.
 */
public int OpNum(String Op) {
	if (Op.toLowerCase().equals("not_equal"))
		return NOT_EQUAL;
	else if (Op.toLowerCase().equals("greater"))
		return GREATER;
	else if (Op.toLowerCase().equals("less"))
		return LESS;
	else if (Op.toLowerCase().equals("greater_or_equal"))
		return GREATER_OR_EQUAL;
	else if (Op.toLowerCase().equals("less_or_equal"))
		return LESS_OR_EQUAL;
	else if (Op.toLowerCase().equals("startswith"))
		return STARTSWITH;
	else if (Op.toLowerCase().equals("endswith"))
		return ENDSWITH;
	else if (Op.toLowerCase().equals("contains"))
		return CONTAINS;
	else if (Op.toLowerCase().equals("contains_plus"))
		return CONTAINS_PLUS;
	else if (Op.toLowerCase().equals("wildcard"))
		return WILDCARD;
	else if (Op.toLowerCase().equals("empty"))
		return EMPTY;
	else if (Op.toLowerCase().equals("not_empty"))
		return NOT_EMPTY;
	else if (Op.toLowerCase().equals("even"))
		return EVEN;
	else if (Op.toLowerCase().equals("odd"))
		return ODD;
	else if (Op.toLowerCase().equals("even_div"))
		return EVEN_DIV;
	else
		return EQUAL;
	}
/**
 * All comparisons except EMPTY and NOT_EMPTY ignore case. Null arguments are not handled.
 */
public boolean Expression(String Val1,String op,String ValCompareTo) {
	switch (OpNum(op)) {
		case EQUAL:
			return Val1.toLowerCase().equals(ValCompareTo.toLowerCase());
		case NOT_EQUAL:
			return !(Val1.toLowerCase().equals(ValCompareTo.toLowerCase()));
		case GREATER:
			// An empty or "0" limit forces a string comparison; for example "10" greater than "0"
			// is true because '1' sorts after '0'. A '.' in the limit selects Float, and otherwise
			// Integer is used. If parsing fails, the code falls back to lower-case string order,
			// where "10" is less than "9".
			if (ValCompareTo.equals("") || ValCompareTo.equals("0")) return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) > 0);
			else if (ValCompareTo.indexOf(".") != -1) {
				try {
					return (Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) > 0);
				} catch (Exception e) {
					return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) > 0);
				}
			} else {
				try {
					return (Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) > 0);
				} catch (Exception e) {
					return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) > 0);
				}
			}
		case LESS:
			if (ValCompareTo.equals("") || ValCompareTo.equals("0")) return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) < 0);
			else if (ValCompareTo.indexOf(".") != -1) {
				try {
					return (Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) < 0);
				} catch (Exception e) {
					return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) < 0);
				}
			} else {
				try {
					return (Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) < 0);
				} catch (Exception e) {
					return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) < 0);
				}
			}
		case GREATER_OR_EQUAL:
			if (ValCompareTo.equals("") || ValCompareTo.equals("0")) return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) >= 0);
			else if (ValCompareTo.indexOf(".") != -1) {
				try {
					return (Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) >= 0);
				} catch (Exception e) {
					return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) >= 0);
				}
			} else {
				try {
					return (Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) >= 0);
				} catch (Exception e) {
					return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) >= 0);
				}
			}
		case LESS_OR_EQUAL:
			if (ValCompareTo.equals("") || ValCompareTo.equals("0")) return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) <= 0);
			else if (ValCompareTo.indexOf(".") != -1) {
				try {
					return (Float.valueOf(Val1).compareTo(Float.valueOf(ValCompareTo)) <= 0);
				} catch (Exception e) {
					return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) <= 0);
				}
			} else {
				try {
					return (Integer.valueOf(Val1).compareTo(Integer.valueOf(ValCompareTo)) <= 0);
				} catch (Exception e) {
					return (Val1.toLowerCase().compareTo(ValCompareTo.toLowerCase()) <= 0);
				}
			}
		case STARTSWITH:
			return  (Val1.toLowerCase().startsWith(ValCompareTo.toLowerCase()));
		case ENDSWITH:
			return  (Val1.toLowerCase().endsWith(ValCompareTo.toLowerCase()));
		case CONTAINS:
			return  (Val1.toLowerCase().indexOf(ValCompareTo.toLowerCase()) >= 0);
		case CONTAINS_PLUS:
			return (advanced(Val1.toLowerCase(),ValCompareTo.toLowerCase()));
		case WILDCARD:
			return (wildcard(Val1.toLowerCase(),ValCompareTo.toLowerCase()));
		case EMPTY:
			return  (Val1.equals(""));
		case NOT_EMPTY:
			return !(Val1.equals(""));
		case EVEN:
			// A non-numeric value counts as 0, so EVEN is true and ODD is false for it.
			int iv;
			try {
				iv = Integer.parseInt(Val1);
			} catch (NumberFormatException ne) {
				iv = 0;
			}
			return ((iv % 2) == 0);
		case ODD:
			try {
				iv = Integer.parseInt(Val1);
			} catch (NumberFormatException ne) {
				iv = 0;
			}
			return ((iv % 2) != 0);
		case EVEN_DIV:
			try {
				// True when the value is a whole multiple of the limit, for example "12" and "4".
				// Any non-integer value, or a limit of 0, gives false.
				return ((Integer.parseInt(Val1) % Integer.parseInt(ValCompareTo)) == 0);
			} catch (NumberFormatException | ArithmeticException ne) {
				return false;
			}
		default:
			return false;
	}
}

/**
 * Matches the whole string: '?' matches exactly one character and '*' matches any run, including
 * an empty one. For example, "a*c" matches "abbc" but not "abcd".
 */
private boolean wildcard(String sp, String wc) {
    int spl = 0, wcl = 0;
    int splength = sp.length(), wclength = wc.length();

    while (wcl < wclength && spl < splength) {
        switch (wc.charAt(wcl)) {
            case '?':
                // wildcard means: char doesn't matter: go to the next
                break;
            case '*':    // find matching subsequent
                wcl++;
				while (spl < splength) {
					// Tries the rest of the pattern at each later position of sp, backtracking
					// through recursion.
					if (wildcard(sp.substring(spl++),wc.substring(wcl))) return true;
				}
                continue;
            default:    // compare next char
                if (wc.charAt(wcl) != sp.charAt(spl)) return false;
                break;
        }
        spl++;
        wcl++;
    }

    // go to end of wildcard string - maybe there's only star after that
    while (wcl < wclength && wc.charAt(wcl) == '*') wcl++;
    return (wcl == wclength && spl == splength);
}

/**
 * Result codes: 0 means a '+' term was missing, 1 means a '+' term was found, 2 means a '-' term
 * was absent, 3 means a plain term was found, and 4 means a plain term was missing. A '-' term
 * that is present also yields 0, which fails the whole query.
 */
private int compareAdvanced(String Val1, int iOp, String sMulti) {
	switch (iOp) {
		case '+':
			boolean bComp = Val1.indexOf(sMulti) >= 0;			// and searches
			return (bComp ? 1 : 0);
		case '-':
			bComp = Val1.indexOf(sMulti) >= 0;			// not searches
			return (bComp ? 0 : 2);
		default:
			bComp = Val1.indexOf(sMulti) >= 0;			// or searches
			return (bComp ? 3 : 4);
		}
	}

/**
 * Search syntax: '+' marks a required term, '-' marks a term that must not appear, and a bare term
 * is optional; double quotes keep spaces, '+' and '-' literal. For example, '+red -blue green' on
 * "red green" gives true.
 */
private boolean advanced(String sVal, String sMulti) {
	StringBuffer sBuf = new StringBuffer(40);
	boolean bNextIsString = false,bSpace = false, bCompAND = false, bCompNOT = false,bCompOR = false,bCompOrFound = false;
	char ch;
	int iComp = 0,ix,il,iOp = 0;

	il = sMulti.length();
	ix = 0;
	while (ix < il) {
		ch = sMulti.charAt(ix);
		if (ch == ' ' && !bNextIsString) {
			// A space only marks the end of a word; the word is flushed when the next non-space
			// character arrives.
			if (sBuf.length() > 0) bSpace = true;
			ix++;
			continue;
			}
		// space terminates a compare string
		if (!bNextIsString && (ch == '+' || ch == '-' || bSpace) && sBuf.length() > 0) {			// new operator or space found and there was a string before
			iComp = compareAdvanced(sVal,iOp,sBuf.toString());
			switch (iComp) {
				case 0:
					return false;								// and op was not satisfied
				case 1:
					bCompAND = true;							// and op was satisfied....continue w/o change of status
					break;
				case 2:
					bCompNOT = true;
					break;
				case 3:
					// Falls through on purpose, so that a hit also records that an optional term
					// existed.
					bCompOR = true;
				case 4:
					bCompOrFound = true;
					break;
				}
			sBuf.setLength(0);									// reset the string
			bSpace = false;
			iOp = 0;
			}
		switch (ch) {
			case '"':
				if (bNextIsString) {					// if a preceding '"' was found
					iComp = compareAdvanced(sVal,iOp,sBuf.toString());
					switch (iComp) {
						case 0:
							return false;								// and op was not satisfied
						case 1:
							bCompAND = true;							// and op was satisfied....continue w/o change of status
							break;
						case 2:
							bCompNOT = true;
							break;
						case 3:
							bCompOR = true;
						case 4:
							bCompOrFound = true;
							break;
						}

					sBuf.setLength(0);
					bSpace = false;
					iOp = 0;
					bNextIsString = false;
					}
				else  {
					bNextIsString = true;
					}
				break;
			case '+':
				if (bNextIsString) sBuf.append('+');
				else iOp = '+';
				break;
			case '-':
				if (bNextIsString) sBuf.append('-');
				else {
					iOp = '-';
					}
				break;
			case ' ':
				if (bNextIsString) sBuf.append(' ');
				break;
			default:
				sBuf.append(ch);
				break;
			}
		ix++;
		}

	// if there's something left, then it should be checked against the value.
	if (sBuf.length() > 0) {
		iComp = compareAdvanced(sVal,iOp,sBuf.toString());
		switch (iComp) {
			case 0:
				return false;
			case 1:
				bCompAND = true;
				break;
			case 2:
				bCompNOT = true;
				break;
			case 3:
				bCompOR = true;
				bCompOrFound = true;
				break;
			case 4:
				bCompOrFound = true;
				break;
			}
		}

	// If there were optional terms, at least one of them must have matched. Otherwise, passing all
	// required and excluded terms is enough, and an empty query gives true.
	if (bCompOrFound) return bCompOR;
	else return true;
	}
}
