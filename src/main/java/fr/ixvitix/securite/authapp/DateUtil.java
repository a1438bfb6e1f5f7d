package fr.ixvitix.securite.authapp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * The quoted 'Z' is a literal, not a zone: the format is set to UTC so that the text matches it.
	 */
	public static final String PATTERN_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
	 */
	private static ThreadLocal<SimpleDateFormat> format = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATE_FORMAT);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sdf;
		}
	};

	private static SimpleDateFormat getSimpleDateFormat() {
		return format.get();
	}

	public static final Date parse(String date) throws ParseException {
		return getSimpleDateFormat().parse(date);
	}

	public static final String format(Date date) throws ParseException {
		return getSimpleDateFormat().format(date);
	}
}
