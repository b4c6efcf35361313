package oracle.jbo.domain;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;

import oracle.jbo.Transaction;

/**
 * A database DATE value: a date with a time of day, held as a java.sql.Timestamp. It is written as
 * <code>yyyy-mm-dd</code> when its time is midnight and as <code>yyyy-mm-dd hh:mm:ss.f</code>
 * otherwise; both forms are read back by the String constructor. The SQL builder compares
 * attributes of this type through <code>TO_DATE('yyyy-mm-dd')</code>.
 */
public class Date implements DomainInterface, Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    private final Timestamp mValue;

    /**
     * @param value a java.util.Date, java.sql.Date, Time or Timestamp.
     */
    public Date(java.util.Date value) {
        // Timestamp(long) takes only the milliseconds. A Timestamp argument's nanos are copied so
        // that finer precision is kept.
        Timestamp ts = new Timestamp(value.getTime());
        if (value instanceof Timestamp) {
            ts.setNanos(((Timestamp)value).getNanos());
        }
        mValue = ts;
    }

    /**
     * @param value <code>yyyy-mm-dd</code> or <code>yyyy-mm-dd hh:mm:ss[.f]</code>.
     */
    public Date(String value) {
        String s = value.trim();
        // A space marks the form with a time. The date-only form becomes midnight in the default
        // time zone.
        mValue = (s.indexOf(' ') < 0) ? new Timestamp(java.sql.Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
    }

    /**
     * @return the value as a java.sql.Timestamp, as it is bound.
     */
    public Object getData() {
        // Timestamp is mutable, so a copy is handed out and this value cannot be changed through
        // it.
        return mValue.clone();
    }

    public void setContext(DomainOwnerInterface owner, Transaction trans, Map ctx) {
    }

    public int compareTo(Object other) {
        // A value that is not a Date raises ClassCastException.
        return mValue.compareTo(((Date)other).mValue);
    }

    public boolean equals(Object other) {
        return (other instanceof Date) && mValue.equals(((Date)other).mValue);
    }

    public int hashCode() {
        return mValue.hashCode();
    }

    public String toString() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(mValue);
        // Midnight is judged in the default time zone, the same zone the String constructor reads
        // in.
        boolean midnight = cal.get(java.util.Calendar.HOUR_OF_DAY) == 0 && cal.get(java.util.Calendar.MINUTE) == 0
            && cal.get(java.util.Calendar.SECOND) == 0 && mValue.getNanos() == 0;
        return midnight ? new java.sql.Date(mValue.getTime()).toString() : mValue.toString();
    }
}
