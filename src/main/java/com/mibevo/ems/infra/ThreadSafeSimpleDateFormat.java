package com.mibevo.ems.infra;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** 
 * A thread safe SimpleDateFormat.
 * 
 * Used to avoid synchronizing access by multiple threads.
 */
public class ThreadSafeSimpleDateFormat extends ThreadLocal {

    // SimpleDateFormat attributes, the state of the instance can be
    // set and the value retrieved within the initialValue() for a new thread.
    
    // The format string has to be persisted because we 
    // don't have a way of retrieving it from SimpleDateFormat.
    private String m_pattern= null;
    
    private DateFormatSymbols m_formatSymbols= null;
    
    private Locale m_locale= null;
    
    private String m_timeZone= null;
    
    // Constructors.
    public ThreadSafeSimpleDateFormat() {
        super();
        m_pattern= null;
        m_formatSymbols= null;
        m_locale= null;
    }
    
    
    public ThreadSafeSimpleDateFormat( String pattern ) {
        super();
        m_pattern= pattern;
        m_formatSymbols= null;
        m_locale= null;
    }

    public ThreadSafeSimpleDateFormat( String pattern, DateFormatSymbols formatSymbols ) {
        super();
        m_pattern= pattern;
        m_formatSymbols= formatSymbols;
        m_locale= null;
    }

    
    public ThreadSafeSimpleDateFormat( String pattern, Locale locale ) {
        super();
        m_pattern= pattern;
        m_formatSymbols= null;
        m_locale= locale;
    }
    
    
    /**
     * Formats a Date into a date/time string.
     */
    public String format( Date date ) {
        SimpleDateFormat dateFormat= (SimpleDateFormat) get();
        return dateFormat.format(date);
    }
    
    /**
     * Formats a time Object into a time string.
     */
    public String format( Object o ) {
        SimpleDateFormat dateFormat= (SimpleDateFormat) get();
        return dateFormat.format(o);
    }
    
    /**
     * Parses text from a string to produce a Date.
     */
    public Date parse( String source ) 
        throws ParseException
    {
        SimpleDateFormat dateFormat= (SimpleDateFormat) get();
        return dateFormat.parse(source);
    }
    
    public String getPattern() {
        return m_pattern;
    }
    
    public void setPattern( String pattern ) {
        m_pattern= pattern;
    }
    
    public DateFormatSymbols getDateFormatSymbols() {
        return m_formatSymbols;
    }
    
    public void setDateFormatSymbols( DateFormatSymbols formatSymbols ) {
        m_formatSymbols= formatSymbols;
    }
    
    public Locale getLocale() {
        return m_locale;
    }
    
    public void setLocale( Locale locale ) {
        m_locale= locale;
    }

    public String getTimeZone() {
        return m_timeZone;
    }
    
    public void setTimeZone( String timeZone ) {
        m_timeZone= timeZone;
    }
    
    
    // Override initialValue() to return a new SimpleDateFormat as required
    // the value is set and retrieved by each thread.
    @Override
    protected synchronized SimpleDateFormat initialValue() {
        SimpleDateFormat format= null;
        if ( m_pattern ==  null )
            format= new SimpleDateFormat();
        else {
            if ( m_formatSymbols != null )
                format= new SimpleDateFormat( m_pattern, m_formatSymbols );
            else if ( m_locale != null )
                format= new SimpleDateFormat( m_pattern, m_locale );
            else
                format= new SimpleDateFormat( m_pattern );
        }
        if( m_timeZone != null ) {
            format.setTimeZone( TimeZone.getTimeZone(m_timeZone) );
        } 
        return format;
    }

    
}
