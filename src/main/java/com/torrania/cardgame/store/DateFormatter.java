/*
 * Reformats a date string from one SimpleDateFormat pattern to another, returning the input
 * unchanged when it cannot be parsed with the source pattern.
 */
package com.torrania.cardgame.store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatter {

	public static String convertDate(String in, String fromFormat, String toFormat) {
		SimpleDateFormat fromDate = new SimpleDateFormat(fromFormat);
		SimpleDateFormat toDate = new SimpleDateFormat(toFormat);
		String string = in;
		try {
			Date d = fromDate.parse(in);
			string = toDate.format(d);
		} catch (ParseException e) {
		}
		
		return string;
	}
}
