/*
 * Formats the current time as text with two patterns, one with dashes and colons and one of digits
 * only. Each static call builds a new instance, so no formatter is shared between calls.
 */
package edu.garsalio.ric.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtilities {

	private SimpleDateFormat sdf;
	private SimpleDateFormat sdfSimple;

	public static String today() {
		DateUtilities du = new DateUtilities();
		return du.sdf.format(new Date());
	}

	public static String todaySimple() {
		DateUtilities du = new DateUtilities();
		return du.sdfSimple.format(new Date());
	}

	public DateUtilities() {
		sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		sdfSimple = new SimpleDateFormat("yyyyMMddHHmmss");
	}

}
