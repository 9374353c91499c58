/*
 * Formats the current moment as text for a given time zone ID: getTimeStamp gives hours and
 * minutes as "HH:mm", and getDate gives "yyyy-MM-dd". Each method sets the zone on both the
 * calendar and the formatter, so the output follows that zone and not the JVM default.
 */
package org.renraren.sothink.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateUtil {
	public static String getTimeStamp(String t){
		 TimeZone timezone = null;
		 // TimeZone.getTimeZone falls back to GMT for an unknown ID, so a bad ID silently yields
		 // GMT text.
		 timezone=TimeZone.getTimeZone(t);
		 
         Calendar cal = Calendar.getInstance(timezone);		
		 String DATE_FORMAT = "HH:mm";
		 SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
       
         sdf.setTimeZone(timezone);
         String timeStr = sdf.format(cal.getTime());
         return timeStr;		
	}
	
	public static String getDate(String t){
		 TimeZone timezone = null;
		 timezone=TimeZone.getTimeZone(t);
		 
		 
         Calendar cal = Calendar.getInstance(timezone);		
		 String DATE_FORMAT = "yyyy-MM-dd";
		 SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
       
         sdf.setTimeZone(timezone);
         String timeStr = sdf.format(cal.getTime());
         return timeStr;		
	}
}
