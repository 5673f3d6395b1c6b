/*
 * Opens a socket connection to a host, retrying on failure. With engine mode 1, it first connects
 * to the configured port, reads a port number sent back as text, then connects to that port. In
 * any other mode it connects to the configured port directly. The open socket and its data streams
 * are kept in package-visible fields for callers, and disconnectHost closes the socket.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;

class UniAttach {

	private int m_Port;
	private String m_Host;

	private int m_Engine;
	private int m_iTryCount;
	private int m_iTryWait;
	private int m_iSocketTimeout;

	Socket m_Socket;
	DataInputStream m_InStream;
	DataOutputStream m_OutStream;

	public UniAttach(int Port, String Host, int Engine, int TryCount, int TryWait, int SocketTimeout) {
		m_Port = Port;
		m_Host = Host;
		m_Engine = Engine;
		m_iTryCount = TryCount;
		m_iTryWait = TryWait;
		m_iSocketTimeout = SocketTimeout;
	}



	// Retries the connection; failures are only logged on the last attempts
	public boolean attachToHost() {
	int iTriesLeft = m_iTryCount;
	boolean bReturn = false;
		boolean bDoWriteToLog = false;
		try {
			do {
				bReturn = attachHost(bDoWriteToLog);
				if (bReturn) break;
				try {
					// Waits m_iTryWait milliseconds after every failed attempt, including the
					// last. An interrupt ends the retries with false.
					Thread.sleep(m_iTryWait);
				} catch (InterruptedException ex) {
					us_pyra.uLog.Log("X","attachToHost: Server no longer responding, shutting down"+ex.getMessage());
					return bReturn;
				}

				// Example with TryCount 4: after failures one and two the count drops to 3 and
				// then 2, so logging stays off; after failure three it is 1, so attempt four logs;
				// then it reaches 0 and the loop ends. A TryCount of 0 or 1 still makes one
				// attempt.
				if (--iTriesLeft >= 2) bDoWriteToLog = false; else bDoWriteToLog =true;
			} while (iTriesLeft > 0);
		} catch (Exception ex) {
			us_pyra.uLog.Log("X","attachToHost: Other exception"+ex.getMessage());
			return false;
		}
	return bReturn;
	}



	private int GetNewPort(boolean bDoWriteToLog)
	{
		Socket sSocket = null;
		int iNewPort = 0;
		DataInputStream InStream;
		
		try {
			// This short connection only delivers the engine's port and is closed once read. A
			// read that passes m_iSocketTimeout ends in the IOException branch with port 0.
			sSocket = new Socket(m_Host, m_Port);
			sSocket.setSoTimeout(m_iSocketTimeout);

			InStream = new DataInputStream(sSocket.getInputStream());
			iNewPort = receiveNewPort(InStream);
			InStream.close();
			
			sSocket.close();
			if (iNewPort == 0) us_pyra.uLog.Log("S","Multiengine: WTS returned a zero Port");
			
		}catch(IOException ex){
			if (bDoWriteToLog)us_pyra.uLog.Log("X","Could not attach to host, shutting down: (Host="+ m_Host + " Port=" + iNewPort +") "+ex.getMessage());
			iNewPort = 0;
		}
		us_pyra.uLog.Log("D", "engin port nr: " + iNewPort);
		return iNewPort;
	}

	private boolean attachHost(boolean bDoWriteToLog) {

		int iNewPort = m_Port;
		try {
			if (m_Engine == 1) iNewPort = GetNewPort(bDoWriteToLog);
			// A zero port from the engine lookup counts as a failed attempt, so attachToHost
			// retries.
			if (iNewPort == 0) return false;

			m_Socket = new Socket(m_Host, iNewPort);
			m_Socket.setSoTimeout(m_iSocketTimeout);

			m_InStream = new DataInputStream(m_Socket.getInputStream());
			m_OutStream = new DataOutputStream(m_Socket.getOutputStream());
			m_OutStream.flush();

		} catch(IOException ex) {
			if (bDoWriteToLog)us_pyra.uLog.Log("X","Could not attach to host within trycount, shutting down: (Host="+ m_Host + " Port=" + iNewPort +") "+ex.getMessage());

			return false;
		} catch(Exception ex) {
			us_pyra.uLog.Log("X","Other exception in attachHost: (Host="+ m_Host + " Port=" + iNewPort +") "+ex.getMessage());
			return false;
		}

		return true;
	}

    public int receiveNewPort(FilterInputStream InStream) {

		int iNewPort = 0;
		try{
			byte[] Stream = new byte[100];
			int iLen = InStream.read(Stream, 0, Stream.length);
			// Takes whatever one read returns, up to 100 bytes, as the port text. "5012" gives
			// 5012, while any extra character such as a trailing newline makes parseInt fail and
			// returns 0.
			if (iLen <= 0) return 0;	// closed without a port
			String sNewPort = new String(Stream, 0, iLen);
			iNewPort = Integer.parseInt(sNewPort);
		} catch(IOException ex) {
			us_pyra.uLog.Log("X","receiveNewPort: IOException " + ex.getMessage());
			return 0;
		} catch(NumberFormatException ex) {
			us_pyra.uLog.Log("X","receiveNewPort: NumberFormatException <"+ ex.getMessage() +">");
			return 0;
		}

		return iNewPort;
	}



	public boolean disconnectHost() {

		try {
			// Closing the socket also closes the input and output streams opened on it in
			// attachHost.
			m_Socket.close();
			m_Socket = null;
		} catch(IOException ex) {
			us_pyra.uLog.Log("X","disconnectHost: IOException " + ex.getMessage());
			return false;
		}
		return true;
	}
}
