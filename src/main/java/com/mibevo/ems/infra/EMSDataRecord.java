/*
 * Keeps a record's attributes in a HashMap keyed by attribute name, on top of
 * EMSAbstractDataRecord; copy builds an empty record and fills it through the inherited toRecord.
 */
package com.mibevo.ems.infra;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class EMSDataRecord extends EMSAbstractDataRecord implements Serializable {

    private static final long serialVersionUID = -3605398177760850454L;
    
    protected HashMap m_map = null;
    
    public EMSDataRecord() {
        super();
        m_map = new HashMap();
    }
    
    public boolean containsAttribute(String attribute) {
        return m_map.containsKey(attribute);
    }    
    
    public int size() {
        return m_map.size();
    }

    /**
     * Removes the receive timestamp while reading it, so only the first call returns it and later
     * calls return -1; a value of another type under that key throws ClassCastException.
     */
    public long getTimestamp() {
        Long ts = (Long) m_map.remove(EMSConnector.RECEIVE_TIMESTAMP);
        if (ts != null) {
            return ts.longValue();
        }
        return -1;
    }

    /**
     * Returns a new array, so later changes to the record do not alter it.
     */
    public String[] getAttributes() {
        Set set = m_map.keySet();
        String[] arr= new String[set.size()];
        set.toArray(arr);
        return arr;
    }

    public Object getAttributeAsObject(String attribute) {
        return m_map.get(attribute);
    }

    public void setAttribute(String attribute, Object value) {
        m_map.put(attribute, value);
    }
    
    public void setAttribute(String attribute, String value) {
        m_map.put(attribute, value);
    }
    
    public Object removeAttribute(String attribute) {
       return m_map.remove(attribute);        
    }

    public DataRecord copy() {
        EMSDataRecord rec= new EMSDataRecord();
        toRecord(rec);
        return rec;
    }
    
}
