/*
 * Shifts a Date forward or backward by a number of seconds through a Calendar, returning a new
 * Date and leaving the argument unchanged.
 */
package fr.ixvitix.securite.authapp.v3.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateUtils {
	
	public static Date ajouterDelai(Date pDate, int pDelai) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(pDate);
		calendar.add(Calendar.SECOND, pDelai);
		return new Date(calendar.getTimeInMillis());
	}

	public static Date retirerDelai(Date pDate, int pDelai) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(pDate);
		// Negating the delay makes retirerDelai(d, 90) equal ajouterDelai(d, -90).
		calendar.add(Calendar.SECOND, -pDelai);
		return new Date(calendar.getTimeInMillis());
	}
	
	private DateUtils() {
		/* pas d'instanciation */
	}
	
}
