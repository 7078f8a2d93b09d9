package com.sollania.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Expiry texts ("MM / YY") and the date text of results.
 */
public final class CardUtils {

    private CardUtils() {
    }

    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
    }

    public static String formatExpiry(int month, int year) {
        return String.format(Locale.US, "%02d / %02d", month, year % 100);
    }

    /** An expiry before the current month, or one without a valid month, is expired. */
    public static boolean isExpired(String expiry) {
        int month = toInt(monthPart(expiry));
        int year = 2000 + toInt(yearPart(digitsOnly(expiry)));
        if (month < 1 || month > 12) return true;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year < thisYear || (year == thisYear && month < now.get(Calendar.MONTH) + 1);
    }

    public static String monthPart(String expiry) {
        return expiry.substring(0, Math.min(2, expiry.length()));
    }

    /** The digits after the month's two. */
    public static String yearPart(String expiryDigits) {
        return expiryDigits.length() > 2 ? expiryDigits.substring(2) : "";
    }

    public static String digitsOnly(String text) {
        return text.replaceAll("\\D", "");
    }

    public static int toInt(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
