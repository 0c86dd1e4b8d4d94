/*
 * Wraps one raw message whose fields are separated by US and that ends with SOH, and sorts it by
 * its second field when built. Only the type, the creation time and, for login messages, the user
 * id are parsed up front. fullyParse fills the security type, value date and venue on demand, and
 * getSessionId reads the last field. The text is kept whole for toString, and the key/value
 * DataRecord accessors are not supported.
 */
package com.mibevo.ems.infra;

import java.util.HashMap;
import java.util.Map;

public class MDEProtocolRecord implements DataRecord {

	public static final char SOH = 01;
	public static final char US  = 31;

	/**
	 * Maps each Type name to its constant for the constructor's lookup; it is sized at twice the
	 * eight constants so it holds them without resizing.
	 */
	private static Map<String, Type> msgTypeLookup = new HashMap<String, Type>(2*Type.values().length);

	// SS  -> Spot Stream
	// HB  -> Heartbeat
	// SN  -> Spot Snapshot
	// SU  -> Spot Status
	// LI  -> Login
	// LO  -> Logout
	// LR  -> Login Reject
	public enum Type {
		SS, HB, SN, SU, LI, LO, LR, UNTYPE;
	}

	static {
		for (Type t : Type.values()) 
			msgTypeLookup.put(t.name(), t);
	}

	private long timestamp;
	private String msg;

	private Type type;

	// extras
	private String userId;
	public String secType;
	public String valDate;
	public String tenor;
	public String execVenue;

	// fields are separated by US and the message ends with SOH; the message type is the second field.
	public MDEProtocolRecord(String msg) {

		this.msg = msg;

		// With no US at all, i1 becomes 0 and i2 stops before the last character, so the whole
		// message minus its final SOH is looked up as the type; if the second field is the last
		// one, i2 likewise stops before the trailing SOH.
		int i1 = msg.indexOf(US);
		i1 += 1;
		int i2 = msg.indexOf(US, i1);
		if (i2 < 0)
			i2 = msg.length() - 1;

		type = msgTypeLookup.get(msg.substring(i1, i2));
		if (type == null)
			type = Type.UNTYPE;
		else if (type == Type.LI) {
			// login message: the user id is the field after the one following the type
			i2++; i1 = msg.indexOf(US, i2);
			i1++; i2 = msg.indexOf(US, i1);
			// For "H<US>LI<US>x<US>bob<US>s<SOH>" this yields "bob"; a user id with no US after it
			// makes indexOf return -1, and substring then throws.
			userId= msg.substring(i1, i2);
		}
		// The time is taken when the object is built, not when the bytes arrived.
		timestamp = System.currentTimeMillis();
	}

	public Type getType() { return type; }

	public long getTimestamp() { return timestamp; }
	public int getLen() { return msg.length(); }

	public void setUserId(String userId) { this.userId = userId; }
	public String getUserId() { return userId; }

	public String getSessionId() {
		if (type != Type.LI)
			return null;
		// Takes the last field and drops its final character, the SOH, so "...<US>s1<SOH>" gives
		// "s1".
		int i = msg.lastIndexOf(US) + 1;
		// toss off trailing 0x1
		return msg.substring(i, msg.length() - 1);
	}

	public String toString() { return msg; }
	public String toStringTrim() { return msg.substring(0, msg.length() - 1); }

	/**
	 * Splitting on US leaves the SOH on the last token, and trim removes it because trim strips
	 * characters at or below a space. With 14 tokens only secType (token 13) is set, 15 also sets
	 * valDate, and 16 also sets execVenue; any other count leaves all three as they were. tenor is
	 * not assigned in this class.
	 */
	public void fullyParse() {
		if (msg != null) {
			String tokens[] = msg.split(String.valueOf(US));
			if (tokens != null && tokens.length == 14) { // some messages dont have a valDate or exec_ref.
				secType = tokens[13].trim();
			} else {
				if (tokens != null && tokens.length == 15) { 
					secType = tokens[13].trim();
					valDate =  tokens[14].trim();
				} else if (tokens != null && tokens.length == 16) { 
					secType = tokens[13].trim();
					valDate =  tokens[14].trim();
					execVenue = tokens[15].trim();
				}
			}
		}
	}

	//*********** UNSUPPORTED OPERATIONS  *********************************************************
	public boolean containsAttribute(String attribute) { throw new UnsupportedOperationException("Unsupported Method"); }
	/**
	 * Every DataRecord accessor except getTimestamp throws, so callers work with toString, getType
	 * and the parsed fields instead.
	 */
	public int size() { throw new UnsupportedOperationException("Unsupported Method"); }
	public DataRecord copy() { throw new UnsupportedOperationException("Unsupported Method"); }
	public String getAttribute(String attribute) { throw new UnsupportedOperationException("Unsupported Method"); }
	public boolean getAttributeAsBoolean(String attribute) { throw new UnsupportedOperationException("Unsupported Method"); }
	public double getAttributeAsDouble(String attribute) { throw new UnsupportedOperationException("Unsupported Method"); }
	public float getAttributeAsFloat(String attribute) { throw new UnsupportedOperationException("Unsupported Method"); }
	public int getAttributeAsInt(String attribute) { throw new UnsupportedOperationException("Unsupported Method"); }
	public long getAttributeAsLong(String attribute) { throw new UnsupportedOperationException("Unsupported Method"); }
	public Object getAttributeAsObject(String attribute) { throw new UnsupportedOperationException("Unsupported Method"); }
	public String[] getAttributes() { throw new UnsupportedOperationException("Unsupported Method"); }
	public Object removeAttribute(String attribute) { throw new UnsupportedOperationException("Unsupported Method"); }
	public void setAttribute(String attribute, int value) { throw new UnsupportedOperationException("Unsupported Method"); }
	public void setAttribute(String attribute, long value) { throw new UnsupportedOperationException("Unsupported Method"); }
	public void setAttribute(String attribute, float value) { throw new UnsupportedOperationException("Unsupported Method"); }
	public void setAttribute(String attribute, double value) { throw new UnsupportedOperationException("Unsupported Method"); }
	public void setAttribute(String attribute, boolean value) { throw new UnsupportedOperationException("Unsupported Method"); }
	public void setAttribute(String attribute, Object value) { throw new UnsupportedOperationException("Unsupported Method"); }
}
