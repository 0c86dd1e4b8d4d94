package com.mibevo.ems.infra;

public interface DataRecord {

	/**
	 * Returns true if the record contains the attribute, otherwise false.
	 */
	public boolean containsAttribute(String attribute);
	
	/**
	 * Returns number of attributes in the record.
	 */
	public int size();
	
	/**
	 * Returns a list of attribute names stored in the record.
	 */
	public String[] getAttributes();
	
	/**
	 * Returns the specified attribute as int.
	 */
	public int getAttributeAsInt(String attribute);
	
	/**
	 * Returns the specified attribute as long.
	 */
	public long getAttributeAsLong(String attribute);
	
	/**
	 * Returns the specified attribute as float.
	 */
	public float getAttributeAsFloat(String attribute);
	
	/**
	 * Returns the specified attribute as double.
	 */
	public double getAttributeAsDouble(String attribute);
	
	/**
	 * Returns the specified attribute as boolean.
	 */
	public boolean getAttributeAsBoolean(String attribute);
	
	/**
	 * Returns the specified attribute as String.
	 */
	public String getAttribute(String attribute);
	
	/**
	 * Returns the specified attribute as Object.
	 */
	public Object getAttributeAsObject(String attribute);
	
	/**
	 * Set the specified attribute.
	 * 
	 * @param attribute the attribute name.
	 * @param value the attribute value.
	 */
	public void setAttribute(String attribute, int value);
	
	/**
	 * Set the specified attribute.
	 * 
	 * @param attribute the attribute name.
	 * @param value the attribute value.
	 */
	public void setAttribute(String attribute, long value);
	
	/**
	 * Set the specified attribute.
	 * 
	 * @param attribute the attribute name.
	 * @param value the attribute value.
	 */
	public void setAttribute(String attribute, float value);
	
	/**
	 * Set the specified attribute.
	 * 
	 * @param attribute the attribute name.
	 * @param value the attribute value.
	 */
	public void setAttribute(String attribute, double value);
	
	/**
	 * Set the specified attribute.
	 * 
	 * @param attribute the attribute name.
	 * @param value the attribute value.
	 */
	public void setAttribute(String attribute, boolean value);
	
	/**
	 * Set the specified attribute.
	 * 
	 * @param attribute the attribute name.
	 * @param value the attribute value.
	 */
	public void setAttribute(String attribute, Object value);
	
	public Object removeAttribute(String attribute);
	
	/**
	 * Returns a copy of the record.
	 */
	public DataRecord copy();
	
	public long getTimestamp();
}
