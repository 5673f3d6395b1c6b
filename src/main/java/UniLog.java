/*
 * Writes timestamped lines to an appended log file, to stderr, or both, filtered by a string of
 * one-character type codes. m_iLog picks the outputs, and zero turns everything off. m_bLog is the
 * on/off switch, cleared by Off and by a failed Open. Each file write reopens the file in append
 * mode and closes it afterwards, so no writer is held between messages.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UniLog {
	protected String m_sLogDir;
	protected String m_sLogName;
	protected String m_sTypes;

	protected int m_iLog;

	protected boolean m_bOpen = false;
	protected boolean m_bLog = false;

	protected PrintWriter m_pwFile;


	public UniLog() {
		m_sLogDir = "c:\\tmp";
		m_sLogName = "unilog";
		m_iLog = 1;
		m_sTypes = "";
		// The default setup logs to the file only (m_iLog 1) and has no type filter.
		if (m_iLog  > 0) {
			m_bLog = true;
			Open();
		}
	}

	public UniLog (String sDir, String sFilename, int iLog, String sTypes) {
		m_sLogDir = sDir;
		m_sLogName = sFilename;
		m_sTypes = sTypes;
		m_iLog = iLog;
		if (m_iLog  > 0) {
			m_bLog = true;
			Open();
		}
	}

	public static void main (String argv []){
			UniLog u = new UniLog();
			u.Open();
			u.SetTypes("DA");

			u.Log("test 1test 2");
			u.Log("A","ett A");
			u.Log("B","ett B");
			u.Log("D","ett D");
			u.Log("C","ett C");
			u.Close();
	}

	public void Open() {

		if (m_iLog == 0) return;


		if (m_bOpen) return;
		// Logging stays off unless the writer below opens without reporting an error.
		m_bLog 	= false;
		m_bOpen = false;


		try {
			FileWriter resultsFile=

					new FileWriter(
						m_sLogDir + System.getProperty("file.separator") +
						m_sLogName + ".log", true );

			m_pwFile = new PrintWriter( resultsFile, true );

			// The assignment inside the condition sets m_bLog from the writer's error state;
			// m_bOpen is set only when no error is reported.
			if (m_bLog = ! m_pwFile.checkError()) m_bOpen = true;

		} catch (IOException e) {
			System.err.println("UniLog Open failure: " + e.getMessage());
		}

	}

	
	public void Close() {
	if (m_bOpen) {
		m_bOpen = false;
		m_pwFile.close();
		}
	}

	public void On() {
		if (m_iLog > 0) {
			m_bLog = true;
			if (! m_bOpen) Open();
		}
	}

	public void Off() {
		m_bLog = false;
	}


	// An empty type filter logs every type
	public void Log(String sType, String sText) {
		if (!m_bLog || m_iLog == 0) return;
		// Types are matched with indexOf. With filter "DA", types "D" and "A" are written and "B"
		// is dropped.
		if (m_sTypes.length() > 0)
			if (m_sTypes.indexOf(sType) < 0)
				return;
		Log(sText);
	}

	// Bit 1 of m_iLog writes to the log file, bit 2 to stderr
   	public void Log(String sText)
	{
		if (!m_bLog || m_iLog == 0) return;

		Date CurrentDate = new Date();

		SimpleDateFormat dateFormat = new SimpleDateFormat ( "yyyy-MM-dd");
		// Milliseconds print at least two digits, so 5 ms shows as 05 and 123 ms as 123.
		SimpleDateFormat timeFormat = new SimpleDateFormat ( "HH:mm:ss:SS");

		// Example: m_iLog 3 writes each line to both the file and stderr.
		if ((m_iLog & 0x01) != 0) {
			// The file is reopened for each line and closed right after, so the line is flushed
			// before Log returns.
			Open();
			m_pwFile.println(
				dateFormat.format(CurrentDate) + " " +
				timeFormat.format(CurrentDate) + " " +
				">" + sText +"<"
			);
			Close();
		}
		if ((m_iLog & 0x02) != 0) {
			System.err.println(
				dateFormat.format(CurrentDate) + " " +
				timeFormat.format(CurrentDate) + " " +
				">" + sText +"<"
			);
		}
	}

	public void AddType(String sType) {
		m_sTypes = m_sTypes + sType;
	}

	public void DelType(String sType) {
		// Removes one character at the first match. Types "DAB" minus "A" gives "DB".
		int ix = m_sTypes.indexOf(sType);
		if (ix >= 0) {
			int len = m_sTypes.length();
			m_sTypes =
				m_sTypes.substring(0,ix) +
				m_sTypes.substring(ix+1,len);
		}

	}
	public void ClearTypes() {
		m_sTypes = "";
	}
	public void SetTypes(String sType) {
		m_sTypes = sType;
	}

}
