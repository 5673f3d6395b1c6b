/*
 * Keeps a table from session id to start time, with each method synchronized on the register.
 * Adding an id that is already present replaces its stored time.
 */
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class SessionRegister {
	
	public Hashtable reg;

	public SessionRegister() {
		reg = new Hashtable();
	}
	
	public SessionRegister(int initialCapacity) {
		reg = new Hashtable(initialCapacity);
	}
	
	public synchronized void addSession(String id, Date starttime) {
		reg.put(id, starttime);
	}
	
	public synchronized void removeSession(String id) {
		reg.remove(id);
	}
	
	public synchronized boolean containsSession(String id) {
		return reg.containsKey(id);
	}
	
	public synchronized Date getCreationTime(String sessid) {
		return (Date)reg.get(sessid);
	}
	
	public synchronized Enumeration sessIds() {
		return reg.keys();
	}

}
