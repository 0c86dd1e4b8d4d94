package com.mibevo.ems.infra;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Abstract implementatation class of the DataRecord interface.
*/
public abstract class EMSAbstractDataRecord implements DataRecord {
	// static members
	private static final Logger s_logger = Logger
			.getLogger(EMSAbstractDataRecord.class.getName());

	private static final String TYPE_BEGIN = "<";
	private static final String TYPE_END = ">";
	private static final String NULL = "nil";
	private static final String TYPE_INT = "<i>";
	private static final String TYPE_LONG = "<l>";
	private static final String TYPE_SHORT = "<short>";
	private static final String TYPE_BYTE = "<byte>";
	private static final String TYPE_FLOAT = "<f>";
	private static final String TYPE_DOUBLE = "<d>";
	private static final String TYPE_BOOLEAN = "<bool>";
	private static final String TYPE_STRING = "<s>";
	private static final String TYPE_DATE = "<date>";
	private static final String TYPE_BYTE_ARRAY = "<bytes>";
	private static final String TYPE_BIG_DECIMAL = "<bigd>";	
	private static final String TYPE_DATA_RECORD = "<rec>";
	private static final char   ESCAPE_CHAR = '/';
	private static final char   RECORD_BEGIN_CHAR = '{';
	private static final char   RECORD_END_CHAR = '}';
	private static final char   ATTRIBUTE_DELIMITOR_CHAR = ',';
	private static final String RECORD_BEGIN       = String.valueOf(RECORD_BEGIN_CHAR);
	private static final String RECORD_END         = String.valueOf(RECORD_END_CHAR);
	private static final String ATTRIBUTE_DELIMITOR = String.valueOf(ATTRIBUTE_DELIMITOR_CHAR);
	private static final String KEY_VALUE_DELIMITOR = "=";	
	private static final char[] HEX_TABLE = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                                             '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private static Map s_classToTagMap = null;
	private static Map s_tagToClassMap = null;
	private static ThreadSafeSimpleDateFormat s_dateFormat = null;
	
	// buffer pool to reduce new buffer malloc for better performance
	private static final int CHAR_BUF_MIN_SIZE         = 256;
	private static final int BIG_CHAR_BUF_THRESHOLD    = 8192;
	private static CharBufPool bigBufPool = new CharBufPool();
	/**
	 * Each thread gets its own unsynchronized pool for small buffers. All of them share bigBufPool
	 * for buffers of BIG_CHAR_BUF_THRESHOLD chars or more.
	 */
	private static ThreadLocal<CharBufPool> charBufPool = new ThreadLocal<CharBufPool>() {
		@Override
		protected CharBufPool initialValue() {return new CharBufPool(bigBufPool, BIG_CHAR_BUF_THRESHOLD);}
	};

	private static final String ARRAYLIST_ATTRIBUTE_DELIMITER_1 = "]}}";
	private static final String ARRAYLIST_ATTRIBUTE_DELIMITER_2 = "]},";
	private static final String ARRAYLIST_ATTRIBUTE_DELIMITER_3 = "}}";
	private static final String ARRAYLIST_ATTRIBUTE_DELIMITER_4 = "},";
	private static final String ARRAYLIST_TAG = "<ArrayList>";
	
	
	/**
	 * Return true if the record contains the attribute, return false otherwise.
	 *
	 * @param attribute attribute name
	 */
	public abstract boolean containsAttribute(String attribute);

	/**
	 * Return the total number of attributes in the record.
	 */
	public abstract int size();

	/**
	 * Return an array of all the attribute names.
	 */
	public abstract String[] getAttributes();

	/**
	 * Return the attribute value for the attribute name.
	 * Return null if no such attribute.
	 *
	 * @param attribute attribute name
	 */
	public abstract Object getAttributeAsObject(String attribute);

	/**
	 * Set the attribute value for the attribute name.
	 *
	 * @param attribute attribute name
	 * @param value     attribute value
	 */
	public abstract void setAttribute(String attribute, Object value);

	/**
	 * Remove the attribute from the recrod.
	 *
	 * @param attribute Attribute name.
	 */
	public abstract  Object removeAttribute(String attribute);

	/**
	 * Return a copy of the DataRecord.
	 */
	public abstract DataRecord copy();

	/**
	 * Return the attribute value for the attribute name as an int.
	 * Return 0 if no such attribute.
	 *
	 * @param attribute attribute name
	 */
	public int getAttributeAsInt(String attribute) {
		Object value = getAttributeAsObject(attribute);
		if (value != null && value instanceof Number) {
			return ((Number) value).intValue();
		}
		else {
			// A value that is not a Number is parsed from its string form, so a non-numeric value
			// throws NumberFormatException rather than returning 0.
			return (value == null ? 0 : Integer.parseInt(value.toString()));
		}
	}

	/**
	 * Return the attribute value for the attribute name as a long.
	 * Return 0 if no such attribute.
	 *
	 * @param attribute attribute name
	 */
	public long getAttributeAsLong(String attribute) {
		Object value = getAttributeAsObject(attribute);
		if (value != null && value instanceof Number) {
			return ((Number) value).longValue();
		}
		else {
			return (value == null ? 0L : Long.parseLong(value.toString()));
		}
	}

	/**
	 * Return the attribute value for the attribute name as a float.
	 * Return 0.0f if no such attribute.
	 *
	 * @param attribute attribute name
	 */
	public float getAttributeAsFloat(String attribute) {
		Object value = getAttributeAsObject(attribute);
		if (value != null && value instanceof Number) {
			return ((Number) value).floatValue();
		}
		else {
			return (value == null ? 0.0f : Float.parseFloat(value.toString()));
		}
	}

	/**
	 * Return the attribute value for the attribute name as a double.
	 * Return 0.0 if no such attribute.
	 *
	 * @param attribute attribute name
	 */
	public double getAttributeAsDouble(String attribute) {
		Object value = getAttributeAsObject(attribute);
		if (value != null && value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		else {
			return (value == null ? 0.0 : Double.parseDouble(value.toString()));
		}
	}

	/**
	 * Return the attribute value for the attribute name as a boolean.
	 * Return false if no such attribute, or if the value in the record is not a boolean.
	 *
	 * @param attribute attribute name
	 */
	public boolean getAttributeAsBoolean(String attribute) {
		Object value = getAttributeAsObject(attribute);
		if (value != null && value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		else {
			// A non-Boolean value counts as true only when its text equals "true", ignoring case.
			return (value == null ? false : Boolean.parseBoolean(value.toString()));
		}
	}

	/**
	 * Return the string representation of the attribute value.
	 * Return null if no such attribute.
	 *
	 * @param attribute attribute name
	 */
	public String getAttribute(String attribute) {
		Object value = getAttributeAsObject(attribute);
		return (value != null ? value.toString() : null);
	}

	/**
	 * Set the attribute value for the attribute name to an int.
	 *
	 * @param attribute attribute name
	 * @param value     attribute value
	 */
	public void setAttribute(String attribute, int value) {
		setAttribute(attribute, new Integer(value));
	}

	/**
	 * Set the attribute value for the attribute name to a long.
	 *
	 * @param attribute attribute name
	 * @param value     attribute value
	 */
	public void setAttribute(String attribute, long value) {
		setAttribute(attribute, new Long(value));
	}

	/**
	 * Set the attribute value for the attribute name to a float.
	 *
	 * @param attribute attribute name
	 * @param value     attribute value
	 */
	public void setAttribute(String attribute, float value) {
		setAttribute(attribute, new Float(value));
	}

	/**
	 * Set the attribute value for the attribute name to a double.
	 *
	 * @param attribute attribute name
	 * @param value     attribute value
	 */
	public void setAttribute(String attribute, double value) {
		setAttribute(attribute, new Double(value));
	}

	/**
	 * Set the attribute value for the attribute name to a boolean.
	 *
	 * @param attribute attribute name
	 * @param value     attribute value
	 */
	public void setAttribute(String attribute, boolean value) {
		setAttribute(attribute, new Boolean(value));
	}

	/**
	 * Merge current record into the target record, current record is not changed,
	 * target record is changed.
	 *
	 * @param target target record
	 */
	public DataRecord toRecord(DataRecord target) {
		String[] attributes = getAttributes();
		Object   value = null;
		for (int i = 0; i < attributes.length; i++) {
        	value = getAttributeAsObject(attributes[i]);
        	if (value != null && value instanceof DataRecord) {
        		// Nested records are copied so later changes to the target's child do not reach
        		// this record. All other values, including null, are set as they are.
        		target.setAttribute(attributes[i], ((DataRecord) value).copy());
        	} else {
        		target.setAttribute(attributes[i], value);
        	}
		}
		return target;
    }

	/**
	 * Return DataRecord in string format.
	 */
	public String toString() {
		// try to avoid buffer overrun as much as possible, 
		// because copying old content into new buffer is costly.
		StringBuilder buffer = new StringBuilder(2000); 
		String[] attributes = getAttributes();
		Object   value = null;
		String   type = null;
		buffer.append(getClass().getName());
		buffer.append(RECORD_BEGIN);

		for (int i = 0; i < attributes.length; i++) {
			buffer.append(attributes[i]);
			buffer.append(KEY_VALUE_DELIMITOR);
			value = getAttributeAsObject(attributes[i]);
			if (value == null) {
				buffer.append(NULL);
			}
			else {
				// Lookup is by exact class, so DataRecord implementations never match the
				// DataRecord.class entry and fall through to the instanceof branch below.
				type = (String) s_classToTagMap.get(value.getClass());
				if (type != null) {
					buffer.append(type);
					if (TYPE_DATE.equals(type)) {
						buffer.append(encode(s_dateFormat.format(value)));
					} else if (TYPE_BYTE_ARRAY.equals(type)) {
						buffer.append(bytesToHex((byte[]) value));
					}
					else {
						buffer.append(encode(value.toString()));
					}
				}
				else if (value instanceof DataRecord) {
					buffer.append(TYPE_DATA_RECORD);
					// The child's own text is appended unescaped. Its braces stay balanced, which
					// is how valueOf finds its end with findRecordEnd.
					buffer.append(value.toString());
				}
				else {
					// Unlisted classes are written as "<fully.qualified.Name>". s_tagToClassMap
					// has no such key, so valueOf logs and skips these attributes.
					buffer.append(TYPE_BEGIN);
					buffer.append(value.getClass().getName());
					buffer.append(TYPE_END);
					buffer.append(encode(value.toString()));
				}
			}
			// No delimiter follows the last attribute, and an empty record prints as
			// "ClassName{}".
			if (i != attributes.length -1) { buffer.append(ATTRIBUTE_DELIMITOR); }
		}

		buffer.append(RECORD_END);

		return buffer.toString();
	}

	/**
	 * Return a hexadecimal string representation of the given byte array.
	 * The hexadecimal string contains even number of chars.
	 *
	 * @param bytes byte array
	 */
	protected static String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2 + 1);
		for (int i = 0; i < bytes.length; i++) {
			// Masking before the unsigned shift keeps negative bytes from sign-extending. Byte -1
			// (0xFF) gives "FF" and 10 gives "0A".
			builder.append(HEX_TABLE[(bytes[i] & 0xF0) >>> 4]);
			builder.append(HEX_TABLE[bytes[i] & 0xF]);
		}
		return builder.toString();
	}

	/**
	 * Return a new string after escaping all special chars in the given string so that
	 * the string can be passed around as a single token.
	 *
	 * @param value string value
	 */
	protected static String encode(String value) {
		if (value == null) return null;

		int len = value.length();
		// Each char gains at most one escape slash, so twice the length always suffices. For
		// example, "a,b" becomes "a/,b".
		int size = len << 1;
		int iPos = 0;
		char[] srcBuf = new char[len];
		char[] outBuf = new char[size];
		value.getChars(0, len, srcBuf, 0);

		char c;
		for (int i = 0; i < len; i++) {
			c = srcBuf[i];
			if (c == ESCAPE_CHAR || c == ATTRIBUTE_DELIMITOR_CHAR || 
			    c == RECORD_BEGIN_CHAR || c == RECORD_END_CHAR) {
				outBuf[iPos++] = ESCAPE_CHAR;
			}
			outBuf[iPos++] = c;
		}
		return new String(outBuf, 0, iPos);
	}

	/**
	 * Return a new string after removing the escaping slashes.
	 *
	 * @param value string value
	 */
	protected static String decode(String value) {
		if (value == null) return null;

		int len = value.length();
		int size = len << 1;
		int iPos = 0;
		char[] srcBuf = new char[len];
		char[] outBuf = new char[size];
		value.getChars(0, len, srcBuf, 0);

		char c;
		int i = 0;
		while (i < len) {
			c = srcBuf[i];
			// A slash at the very end has nothing to escape and is copied as is.
			if (c != ESCAPE_CHAR || i == len - 1) {
				outBuf[iPos++] = c;
				i++;
				continue;
			}

			// found escape char
			c = srcBuf[i + 1];
			if (c == ESCAPE_CHAR || c == ATTRIBUTE_DELIMITOR_CHAR ||
				    c == RECORD_BEGIN_CHAR || c == RECORD_END_CHAR) {
				i++;
				outBuf[iPos++] = c;
			} else {
				// A slash before an ordinary char is kept, and that char is copied on the next
				// pass. So "a/b" decodes to "a/b" and "a//b" to "a/b".
				outBuf[iPos++] = ESCAPE_CHAR;
			}
			i++;
		}

		return new String(outBuf, 0, iPos);
	}

	/**
	 * Return true if the character, located at the given index, is escaped,
	 * return false otherwise.  This is specialized logic to see if the matching
	 * chars, '{' and '}', are used as delimitor chars or real data chars in the string.
	 *
	 * @param value    string value
	 * @param startIndex  the index to start searching slashes
	 * @param charPos  index of the char to be checked
	 */
	protected static boolean isCharEscaped(String value, int startIndex, int charPos) {
		int index = 0;

		// Walks left from the char before charPos over consecutive slashes, stopping at
		// startIndex, so slashes before startIndex are not counted. The char is escaped only when
		// that run is odd. In "a/}" the '}' follows one slash and is escaped. In "a//}" the two
		// slashes are an escaped slash, so the '}' is a real delimiter.
		for (index = charPos - 1; index >= startIndex; index--) {
			if (value.charAt(index) != ESCAPE_CHAR) break;
		}
		// if total number of slashes is even, it is not escaped
		return (( charPos - index - 1 ) % 2 != 0);
	}

    /**
     * Return index of the end char of the sub-string which starts from the
     * startIndex.  Return -1 if there is no such end char.
     * This is specialized logic to find matching chars, '{' and '}'.
     * But it may not be able to handle all cases.
     *
     * @param value source string value to search for the end bracket
     * @param startIndex  index to start the search 
     * @param endIndex  index to end the search 
     */
	protected static int findRecordEnd(String value, int startIndex, int endIndex) {
		int count = 0;
		char c;

        // Depth counter over unescaped braces that returns at the '}' bringing the depth back to
        // zero. For "x{a=<i>1}}" searched from 0 it returns 8, the brace closing the first '{',
        // not the last one.
        for (int i = startIndex; i < endIndex; i++) {
			c = value.charAt(i);
			if (c == RECORD_BEGIN_CHAR && !isCharEscaped(value, startIndex, i)) {
				count++;
			}
			else if (c == RECORD_END_CHAR && !isCharEscaped(value, startIndex, i)) {
				if (--count == 0) { return i; }
			}
		}
		return -1;
	}

	/**
	 * Return a byte array by deserializing the hexadecimal string.
	 * The hexadecimal string must be composed of even number of chars.
	 *
	 * @param	hex	hexadecimal string
	 * @exception ParseException the string is not proper encoding of
	 *         a byte array
	 */
	protected static byte []  hexToBytes(String hex) throws ParseException {
		int len = hex.length();
		byte b = 0;
		char c;
		boolean highBits = true;

		// Odd lengths are rejected before allocation, since each byte takes exactly two chars. An
		// empty string yields an empty array.
		if ((len & 0x01) != 0) {
			throw new ParseException("hexadecimal string must contain even number of chars", 0);
		}

		// even number of chars
		byte[] bytes = new byte[len >>> 1];

		for (int i = 0, count = 0; i < len; i++) {
			c = hex.charAt(i);
			if (c >= '0' && c <= '9') {
				b = (byte)(c - '0');
			} else if (c >= 'a' && c <= 'f') {
				b = (byte)(c - 'a' + 10);
			} else if (c >= 'A' && c <= 'F') {
				b = (byte)(c - 'A' + 10);
			} else {
				throw new ParseException("invalid hexadecimal character: " + c, i);
			}

			// The first char of a pair sets the high nibble and the second ORs in the low one, so
			// "1f" gives 0x1F. Upper and lower case hex digits are both accepted.
			if (highBits) {
				bytes[count] = (byte)(b << 4);
				highBits = false;
			} else {
				bytes[count] |= b;
				highBits = true;
				count++;
			}
		}

		return bytes;
	}

	/**
	 * Return DataRecord by parsing the string.
	 *
	 * @param s string representation of DataRecord
	 * @exception ParseException the string is not proper string representation of
	 *         DataRecord
	 */
	public static DataRecord valueOf(String s) throws ParseException
	{
		s_logger.log(Level.FINE, "AbstractDataRecord::valueOf(String), string={0}", s);
		DataRecord rec = null;
		int index = 0;

		try {
			int begin = s.indexOf(RECORD_BEGIN);
			int end   = s.lastIndexOf(RECORD_END);
			if (begin < 0 || end <= begin) {
				throw new ParseException("failed to find matching record delimitors, '" + 
				    RECORD_BEGIN + "' and/or '" + 
					RECORD_END + "', rec=" + s, index);
			}

    		// get the class name from the string and create empty record
			String className = s.substring(0, begin);
			// Loads the class without running its static initialisers. The assignability check
			// below runs before newInstance, so only DataRecord classes get instantiated. The
			// class needs an accessible no-arg constructor.
			Class  c = Class.forName(className.trim(), false, EMSAbstractDataRecord.class.getClassLoader());
			if (!DataRecord.class.isAssignableFrom(c)) {
				throw new ParseException("class is not a DataRecord, class=" + className + ", rec=" + s, index);
			}
			rec = (DataRecord) c.newInstance();

			// check each name-value pair
			index = begin + 1;
			int len = end;
			int pos = 0;
			String key = null;
			Object value = null;
			String type  = null;
    		// len is the index of the last '}', so the record's own closing brace is never read as
    		// attribute text.
    		while (index < len) {

    			// find the string to parse
    			begin = index;
    			// A delimiter found by getEndIndex may be an escaped ',' inside an encoded value.
    			// In that case the search resumes just after it, so "s=<s>a/,b" is read as the
    			// single value "a,b".
    			while ((end = getEndIndex(begin, s)) >= 0 && isCharEscaped(s, begin, end)) {
    				begin = end + 1;
    			}

    			// No delimiter left means this is the last attribute, which runs up to the closing
    			// '}' at len.
    			if (end < 0) end = len;

    			// name-value pair
				pos = s.indexOf(KEY_VALUE_DELIMITOR, index);
				if (pos < 0) {
					throw new ParseException("failed to find key-value pair delimitor, '" + 
        				KEY_VALUE_DELIMITOR +"', rec=" + s, index);
				}
    			key = s.substring(index, pos);
				index = pos + 1;
    			// A null is written as bare "nil" with no tag. Any non-null value starts with '<',
    			// so the string "nil" (written "<s>nil") is not confused with it.
    			if (s.startsWith(NULL, index)) {
    				rec.setAttribute(key, null);
    				index = end + 1;
    				continue;
    			}

    			// value
				pos = s.indexOf(TYPE_END, index);
				if (pos < 0) {
					throw new ParseException("failed to find type delimitor, '" + 
        				TYPE_END +"', rec=" + s, index);
				}
				// The tag keeps both angle brackets, e.g. "<i>", to match the keys of
				// s_tagToClassMap.
				type = s.substring(index, pos + 1);
				index = pos + 1;
				c = (Class) s_tagToClassMap.get(type);
				if (c == null) {
					// unsupported data type
				    s_logger.severe("unsupported data type ignored, type=" + type + ", rec=" + s);
					index = end + 1;
					continue;
				}
				if (c == DataRecord.class) { // attribute is DataRecord
					// A child record's text is not escaped, so its end comes from brace matching
					// rather than from the delimiter found above.
					pos = findRecordEnd(s, index, len);
					if (pos < 0) {
						throw new ParseException("failed to find child record end delimitor, '" +
	        				RECORD_END +"', rec=" + s, index);
					}
					value = valueOf(s.substring(index, pos + 1));
					// Skips the child's closing '}' and the ',' that follows it.
					index = pos + 2;
				}
				else {
					value = s.substring(index, end);
					if (c == Integer.class) {
						value = Integer.valueOf((String) value);
					}
					else if (c == Long.class) {
						value = Long.valueOf((String) value);
					}
					else if (c == Short.class) {
						value = Short.valueOf((String) value);
					}
					else if (c == Byte.class) {
						value = Byte.valueOf((String) value);
					}
					else if (c == Double.class) {
						value = Double.valueOf((String) value);
					}
					else if (c == Float.class) {
						value = Float.valueOf((String) value);
					}
					else if (c == Boolean.class) {
						value = Boolean.valueOf((String) value);
					}
					else if (c == String.class) {
						value = decode((String) value);
					}
					else if (c == Date.class) {
						value = s_dateFormat.parse(decode((String) value));
					}
					else if (c == BigDecimal.class) {
						value = new BigDecimal((String) value);
					}
					else if (c == byte[].class) {
						value = hexToBytes((String) value);
					}
					else if (c == ArrayList.class) {
						value = getArrayListFromString((String)value);
					}
					else {
						s_logger.severe("unhandled data type ignored, type=" + type + ", rec=" + s);
					}
					index = end + 1;
				}
				rec.setAttribute(key, value);
    		} // end while

		} catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a bad number, an unknown class or an index error, becomes
			// a ParseException at the position parsing had reached. The cause is not attached.
			throw new ParseException("failed to parse rec due to a nested exception, rec=" + s, index);
		} 
		s_logger.log(Level.FINE, "AbstractDataRecord::valueOf(String), parsed rec={0}", rec);

		return rec;
	}

	/**
	 * Create DataRecord from name value pair
	 * 
	 * @param s string name value pair
	 */
	public static DataRecord ValueFromNVP(String s) throws ParseException
	{
		DataRecord rec = null;
		int index = 0;

		try {
			int begin = s.indexOf(RECORD_BEGIN);
			int end   = s.lastIndexOf(RECORD_END);
			if (begin < 0 || end <= begin) {
				throw new ParseException("failed to find matching record delimitors, '" + 
				    RECORD_BEGIN + "' and/or '" + 
					RECORD_END + "', rec=" + s, index);
			}

			// Expected input looks like "{...DR_CLASS_NAME=name][key=value][key=value]...}". Every
			// value is stored as a String, with no type tag and no unescaping.
			s = s.substring(begin, end);
			begin = s.indexOf("DR_CLASS_NAME=");
			s=s.substring(begin);
			end = s.indexOf("]");

			// TODO - validate the value
			String className = s.substring("DR_CLASS_NAME=".length(),end);
			Class  c = Class.forName(className.trim(), false, EMSAbstractDataRecord.class.getClassLoader());
			if (!DataRecord.class.isAssignableFrom(c)) {
				throw new ParseException("class is not a DataRecord, class=" + className + ", rec=" + s, index);
			}
			rec = (DataRecord) c.newInstance();

			s = s.substring(end+1);

			// check each name-value pair
			index = begin + 1;
			String key = null;
			Object value = null;
    		while (begin >= 0) {

    			begin = s.indexOf("[");
				if (begin < 0) {
					break;
				}
				end = s.indexOf("]");

				String kv = s.substring(begin+1, end);
				s=s.substring(end+1);
				// The key ends at the first '=' in the pair, so values may contain '=' but keys
				// may not.
				begin = kv.indexOf("=");
    			key = kv.substring(0,begin);
    			value = kv.substring(begin+1);
				rec.setAttribute(key, value);
    		} // end while

		} catch (ParseException e) {
			throw e;
		} catch (Exception e) {
			throw new ParseException("failed to parse rec due to a nested exception, rec=" + s, index);
		} 

		return rec;
	}

	/**
	 * Return index of the end of the attribute value that starts at fromIdx,
	 * with special handling for ArrayList attributes.
	 *
	 * @param fromIdx	index to start the search
	 * @param str		source string to search
	 */
	private static int getEndIndex(int fromIdx, String str) {
		int endIdx=0;
		String delimiter = ATTRIBUTE_DELIMITOR;
		int toIdx = -1;

		// The text up to the next ',' decides which rule applies. The list delimiters below are
		// used only when that text holds an "<ArrayList>" tag.
		toIdx = str.indexOf(ATTRIBUTE_DELIMITOR, fromIdx);
		if (toIdx == -1) toIdx = str.length();
		log ("getEndIndex - index["+fromIdx+"] toIdx["+toIdx+"]  s.substring(fromIdx, toIdx):"+ str.substring(fromIdx, toIdx));
		if (str.substring(fromIdx, toIdx).indexOf("NOP=") != -1 && str.substring(fromIdx, toIdx).indexOf(ARRAYLIST_TAG) != -1) {
			log ("getEndIndex - NOP");
			delimiter = ARRAYLIST_ATTRIBUTE_DELIMITER_1;
			endIdx = str.indexOf(delimiter, fromIdx);
			log ("getEndIndex - delimiter: "+delimiter);
			if ( endIdx == -1 ) {
				delimiter = ARRAYLIST_ATTRIBUTE_DELIMITER_2;
				endIdx = str.indexOf(delimiter, fromIdx);
				log ("getEndIndex - delimiter: "+delimiter);
			}
			// The index lands just past "]}", on the ',' or '}' that follows the list.
			endIdx = endIdx + 2;
		}
		else if (str.substring(fromIdx, toIdx).indexOf("SPOT=") != -1 && str.substring(fromIdx, toIdx).indexOf(ARRAYLIST_TAG) != -1) {
			log ("getEndIndex - SPOT");
 			delimiter = ARRAYLIST_ATTRIBUTE_DELIMITER_1;
			endIdx = str.indexOf(delimiter, fromIdx);
			log ("getEndIndex - delimiter: "+delimiter);
			if ( endIdx != -1 ) {
				endIdx = endIdx + 2;
			}
			else {
 				delimiter = ARRAYLIST_ATTRIBUTE_DELIMITER_2;
				endIdx = str.indexOf(delimiter, fromIdx);
				log ("getEndIndex - delimiter: "+delimiter);
				if ( endIdx != -1 ) {
					endIdx = endIdx + 2;
				}
				else {
 		 			delimiter = ARRAYLIST_ATTRIBUTE_DELIMITER_3;
		 			endIdx = str.indexOf(delimiter, fromIdx);
		 			log ("getEndIndex - delimiter: "+delimiter);
		 			if ( endIdx != -1 ) {
		 				// For "}}" and "}," the end is just past the first '}'.
		 				endIdx = endIdx + 1;
		 			}
		 			else {
	 		 			delimiter = ARRAYLIST_ATTRIBUTE_DELIMITER_4;
			 			endIdx = str.indexOf(delimiter, fromIdx);
			 			log ("getEndIndex - delimiter: "+delimiter);
			 			if ( endIdx != -1 ) {
			 				endIdx = endIdx + 1;
			 			}
		 			}
				}
			}
		}		
		else if( (str.startsWith(EMSDataRecord.class.getName()+"{ROWS="+ARRAYLIST_TAG)) || (str.substring(fromIdx,toIdx).startsWith("ROWS="+ARRAYLIST_TAG))){
			log("getEndIndex - arrayList, str: "+ str);
			log("getEndIndex - arrayList - fromIdx["+fromIdx+"], str.fromIdx: "+ str.substring(fromIdx));
			
			int firstIdx = str.indexOf(ARRAYLIST_TAG, fromIdx);
			log("getEndIndex - arrayList - firstIdx["+firstIdx+"], str.indexOf(ARRAYLIST_TAG, ["+(firstIdx+1)+"])["+str.indexOf(ARRAYLIST_TAG, firstIdx+1)+"]");
			if ( firstIdx == -1 ) {
				endIdx = str.indexOf(ATTRIBUTE_DELIMITOR, fromIdx);
				log("getEndIndex - arrayList - firstIdx[-1], endIdx["+endIdx+"]");
				if( endIdx == -1 ) {
					log("getEndIndex - arrayList - firstIdx[-1], no delimiter, end of str ");
					endIdx = str.length() - 1;
				}
				else {
					log("getEndIndex - arrayList - firstIdx[-1], delimiter: , ");
				}
					
				if ( str.substring(fromIdx, endIdx).endsWith(RECORD_END) ) {
					endIdx--;
					log("getEndIndex - arrayList - endsWith } ");
				}
			} else if ( str.indexOf(ARRAYLIST_TAG, firstIdx+1) != -1 ) {
				log("getEndIndex - arrayList - more than 1 <ArrayList>");
				// With more than one "<ArrayList>" tag, the value runs to the end of the string.
				endIdx = str.length();
			}	
			else {
				endIdx = str.indexOf("],", firstIdx);
				
				if ( endIdx == -1 ) {
					endIdx = str.indexOf("]", firstIdx);
					if( endIdx == -1 ) {
						log("getEndIndex - arrayList - no delimiter, end of str ");
						endIdx = str.length() - 1;
					} else {
						log("getEndIndex - arrayList - delimiter: ] ");
					}
				} else {
					log("getEndIndex - arrayList - delimiter: ], ");
					// The end is the ',' just after the list's closing ']'.
					endIdx = endIdx + 1;	
				}
			}
		}
		else {
			endIdx = str.indexOf(delimiter, fromIdx);
			log("*getEndIndex - fromIdx[" + fromIdx + "] endIdx[" + endIdx +"]");
		}
		
		if (fromIdx > endIdx && endIdx > 0) {
			log("getEndIndex - fromIdx["+fromIdx+"] endIdx["+endIdx+"], subStr: "+ str.substring(fromIdx, endIdx));
		}

		return endIdx;
	}
	
	private static ArrayList<DataRecord> getArrayListFromString(String value) throws Exception {
		ArrayList<DataRecord> list = new ArrayList<DataRecord>();
		// An empty list is written "[]"; as the last attribute under ROWS it arrives without its ']'.
		if ("[]".equals(value) || "[".equals(value)) {
			return list;
		}
		// Drops the first and last chars, then every slash in the remaining text.
		value = value.substring(1, value.length() - 1);	//remove "[" and "]"
		value = value.replaceAll("/", "");
		log("getArrayListFromString - value: "+value);

		int arrayListStartIdx = value.indexOf("ArrayList");
		if(arrayListStartIdx != -1) {
			String token = EMSDataRecord.class.getName() + "{ROWS=" + ARRAYLIST_TAG;
			int fromIdx = value.indexOf(token);
			log("getArrayListFromString - fromIdx: "+fromIdx);
			String dataRecordStr;
			
			while(value.length() > 0) {
				int arrayListEndIdx = value.indexOf("]", arrayListStartIdx);
				// Each nested record ends at the first "}," after its inner list closes. The last
				// record has no following "}," and ends before the final ']'.
				int dataRecordEndIdx = value.indexOf("},", arrayListEndIdx);
				
				if(dataRecordEndIdx != -1) {
					dataRecordStr = value.substring(0, dataRecordEndIdx + 1);
					if(dataRecordStr.startsWith("["))
						dataRecordStr = dataRecordStr.substring(1);
					log("getArrayListFromString - dataRecordStr: "+dataRecordStr);
					list.add(valueOf(dataRecordStr));
					value = value.substring(dataRecordEndIdx + "},".length());
					log("getArrayListFromString - value: "+value);
				} else {
					dataRecordStr = value.substring(0, value.length() - "]".length());
					log("getArrayListFromString - last dataRecordStr: "+dataRecordStr);
					list.add(valueOf(dataRecordStr.trim()));
					value = "";
					log("getArrayListFromString - (last) value: "+value);
				}
			}
		}
		else {
			list = convertStringIntoList(value);
		}

		log("getArrayListFromString - list: "+list);
		return list;
	}
	
	private static ArrayList<DataRecord> convertStringIntoList(String value) throws Exception {
		ArrayList<DataRecord> list = new ArrayList<DataRecord>();
		log ("convertStringIntoList - value: "+value );
		// split consumes the '}' of each separator, so it is put back. "a{x=<i>1},b{y=<i>2}" gives
		// "a{x=<i>1}" and "b{y=<i>2}".
		String[] arr = value.split("},");
		for (String row : arr) {
			if (!"}".equals(String.valueOf(row.charAt(row.length() - 1)))) {
				row = row + "}";
			}
			log("== row ==\n "+row);
			DataRecord dataRecord = valueOf(row.trim());
			log("DataRecord: \n"+dataRecord);
			list.add(dataRecord);
			log("");
		}
		
		return list;
	}

	/**
	 * Discards its argument, but callers still build their message strings.
	 */
	private static void log(String str) {
	}

	static { // init maps
		// This block must stay below the field declarations above. Static initialisers run in text
		// order, so placing it earlier would let the "= null" initialisers wipe the maps.
		s_classToTagMap = new HashMap();
		s_classToTagMap.put(Integer.class,          TYPE_INT);
		s_classToTagMap.put(Long.class,             TYPE_LONG);
		s_classToTagMap.put(Short.class,            TYPE_SHORT);
		s_classToTagMap.put(Byte.class,             TYPE_BYTE);
		s_classToTagMap.put(Float.class,            TYPE_FLOAT);
		s_classToTagMap.put(Double.class,           TYPE_DOUBLE);
		s_classToTagMap.put(Boolean.class,          TYPE_BOOLEAN);
		s_classToTagMap.put(String.class,           TYPE_STRING);
		s_classToTagMap.put(Date.class,             TYPE_DATE);
		s_classToTagMap.put(BigDecimal.class,       TYPE_BIG_DECIMAL);
		s_classToTagMap.put(byte[].class,           TYPE_BYTE_ARRAY);
		s_classToTagMap.put(DataRecord.class,       TYPE_DATA_RECORD);
		s_classToTagMap.put(ArrayList.class,         ARRAYLIST_TAG);

		s_tagToClassMap = new HashMap();
		s_tagToClassMap.put(TYPE_INT,          Integer.class);
		s_tagToClassMap.put(TYPE_LONG,         Long.class);
		s_tagToClassMap.put(TYPE_SHORT,        Short.class);
		s_tagToClassMap.put(TYPE_BYTE,         Byte.class);
		s_tagToClassMap.put(TYPE_FLOAT,        Float.class);
		s_tagToClassMap.put(TYPE_DOUBLE,       Double.class);
		s_tagToClassMap.put(TYPE_BOOLEAN,      Boolean.class);
		s_tagToClassMap.put(TYPE_STRING,       String.class);
		s_tagToClassMap.put(TYPE_DATE,         Date.class);
		s_tagToClassMap.put(TYPE_BIG_DECIMAL,  BigDecimal.class);
		s_tagToClassMap.put(TYPE_BYTE_ARRAY,   byte[].class);
		s_tagToClassMap.put(TYPE_DATA_RECORD,  DataRecord.class);
		s_tagToClassMap.put(ARRAYLIST_TAG,  ArrayList.class);

		// init date format
		s_dateFormat = new ThreadSafeSimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS");
		// Fixed to GMT so the text written by toString and read by valueOf does not depend on the
		// JVM's default time zone.
		s_dateFormat.setTimeZone("GMT");
	}

    /**
     * Class for pooling free char buffers for reuse.
     */
	private static class CharBufPool {
		// field members
		private int  m_iBigBufThreshold = 0; // max buffer size for Buffer Pools
		private CharBufPool m_BigBufPool = null; // pool of buffers greater than max buf size
		private ArrayList<char[]>    m_aCharBuffers = null; // pool of free character buffers

		/**
		 * CharBufPool constructor
		 */
		public CharBufPool() {
			// With no big pool and an unreachable threshold, every buffer stays in this pool.
			this(null, Integer.MAX_VALUE);
		}

		/**
		 * CharBufPool constructor
		 *
		 * @param bigBufPool        pool used for buffers at or above the threshold
		 * @param iBigBufThreshold  size from which buffers go to the big buffer pool
		 */
		public CharBufPool(CharBufPool bigBufPool, int iBigBufThreshold) {
			m_iBigBufThreshold = iBigBufThreshold;
			m_BigBufPool = bigBufPool;
			m_aCharBuffers = new ArrayList<char[]>();
		}

		/**
		 * Return a free buffer of at least size iSize, or more.
		 * Caller is responsible for returning char buffers back to the pool
		 * using releaseCharBuffer() method after the buffer is used.
		 *
		 * This method is not synchronized.
		 *
		 * @param iSize  needed capacity
		 * @return        a free buffer of at least size iSize, or more
		 */
		public char[] getCharBuffer(int iSize) {
			// Large requests go to the shared pool and lock on it, because every thread's pool
			// reaches it.
			if (iSize >= m_iBigBufThreshold && m_BigBufPool != null) {
				synchronized (m_BigBufPool) {
					return m_BigBufPool.getCharBuffer(iSize);
				}
			}

			// first check if pool already has the buffer
			char[] charBuf = null;
			int iNormalizedSize = 1;
			if (iSize < CHAR_BUF_MIN_SIZE) {
				iNormalizedSize = CHAR_BUF_MIN_SIZE;
			}
			else {
				// For sizes of at least CHAR_BUF_MIN_SIZE this yields 2 to the power of the bit
				// length of iSize, which is always greater than iSize. So 256 becomes 512, 300
				// becomes 512 and 1000 becomes 1024. All smaller requests get 256.
				for (int n = iSize; n != 0; n >>= 1) {
					iNormalizedSize <<= 1;
				}
			}

			int iBufCount = m_aCharBuffers.size();
			int iBufIndex = -1;
			int iBufSize = 0;
			// Takes a buffer of exactly the normalized size if one exists, otherwise the smallest
			// larger one. Scanning from the end reuses recently released buffers first.
			for (int i = iBufCount - 1; i >= 0; i--) {
				char[] buf = m_aCharBuffers.get(i);
				int len = buf.length;
				if (len >= iNormalizedSize) {
					if (len == iNormalizedSize) {
						iBufIndex = i;
						iBufSize = len;
						break;
					}
					else if (iBufSize > 0) {
						if (len < iBufSize) {
							iBufIndex = i;
							iBufSize = len;
						}
					}
					else {
						iBufIndex = i;
						iBufSize = len;
					}
				}
			}
			if (iBufIndex >= 0) { // found
				charBuf = m_aCharBuffers.remove(iBufIndex);
			}
			else { // no buffer was found: allocate a new buffer
				charBuf = new char[iNormalizedSize];
			}
			return charBuf;
		}   // end of getCharBuffer

		/**
		 * Release buffer back to pool for later reuse. Caller will lose
		 * the reference to the released buffer. Our pool manager is not
		 * synchronized, calling method is responsible for synchronization.
		 *
		 * @param  buf character buffer to be released back to pool
		 */
		public void releaseCharBuffer(char[] buf) {
			if (buf == null) return;
			int len = buf.length;
			// Routing by length mirrors getCharBuffer, so a big buffer goes back to the shared
			// pool it came from.
			if (len >= m_iBigBufThreshold && m_BigBufPool != null) {
				synchronized (m_BigBufPool) {
					m_BigBufPool.releaseCharBuffer(buf);
				}
				return;
			}
			m_aCharBuffers.add(buf);
		}  // end of releaseCharBuffer
	}   // end of CharBufPool
}
