/*
 * Converts between Date values and display or server strings. Each call builds a fresh
 * SimpleDateFormat in the device's default locale and time zone, and null input gives null.
 */
package com.torvevia.fmconwayrl.Core;

import android.util.Log;

import com.torvevia.fmconwayrl.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatters {

	/** Returns time formatted as "HH:mm" **/
	public static String getTime(Date date) {
		if (date == null) {
			return null;
		}

		SimpleDateFormat format = new SimpleDateFormat("HH:mm",Locale.getDefault());
		return date != null ? format.format(date) : "";
	}

	public static String getDate(Date date) {
		if (date == null) {
			return null;
		}

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
		return date != null ? format.format(date) : "";
	}

	public static Date getServerTime(String sTimestamp) {
		if (sTimestamp == null || sTimestamp.isEmpty()) {
			return null;
		}

		// Parses the server form, which has no zone or fractional seconds, so the result is read
		// as local time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.getDefault());
		try {
			return format.parse(sTimestamp);
		}
		catch (ParseException ex) {
			// Parse failures are logged, not rethrown, so callers get null and must handle it.
			Log.e(Constants.APP_TAG, ex.toString());
		}

		return null;
	}

}
