/*
 * Turns numbers into text with java.text.DecimalFormat patterns, one overload each for double,
 * long and any Number. Every call builds its own formatter from the given pattern, so no formatter
 * is shared between calls or threads.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;

import java.text.DecimalFormat;

public final class UtilMethods 
{
	UtilMethods()
	{
		
	}
	
    @GloopParameter("The formatted string")
    @GloopComment("<p>Used to format a double to a string.</p>\n" +
    	    		"<p><b>Example:</b></p>\n" +
    	    		"<pre>\n" +
    	    		"    double d = 1.222222\n" +
    	    		"    println d.format('0.00')\n" +
    				"</pre>")
    public static String format(@GloopParameter("The number to format")double d,@GloopParameter("The format")String format)
    {
    	// A pattern DecimalFormat cannot parse throws IllegalArgumentException. Rounding uses the
    	// formatter's default HALF_EVEN mode, so 1.222222 with '0.00' gives "1.22".
    	return new DecimalFormat(format).format(d);
    } 
    
    @GloopParameter("The formatted string")
    @GloopComment("<p>Used to format a long to a string.</p>\n" +
    			  "<p><b>Example Usage:</b></p>\n" +
    			  "<pre>\n" +
    	    		"    long d = 1234567890L\n" +
    	    		"    println d.format('0,000,000.00')\n" +
    				"</pre>")
    public static String format(@GloopParameter("The number to format")long d,@GloopParameter("The format")String format)
    {
    	// Commas in the pattern set the grouping size, so 1234567890 with '0,000,000.00' gives
    	// "1,234,567,890.00".
    	return new DecimalFormat(format).format(d);
    } 
    
    @GloopParameter("The formatted string")
    @GloopComment("<p>Used to format a number to a string.</p>\n" +
    			  "<p><b>Example Usage:</b></p>\n" +
    			  "<pre>\n" +
    	    		"    Number d = new Long(1234567890L)\n" +
    	    		"    println d.format('0,000,000.00')\n" +
    				"</pre>")
    public static String format(@GloopParameter("The number to format")Number d,@GloopParameter("The format")String format)
    {
    	// Accepts any Number subclass; the formatter works from the value's runtime type.
    	return new DecimalFormat(format).format(d);
    } 
    
   

}
