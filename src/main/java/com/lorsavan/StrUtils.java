package com.lorsavan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class StrUtils {
	
	public static String getScaledString(long value, int decimalDigits, int scaleFactor, String[] scaleUnits) {
        String unitStr = "";
		double scaledValue = value;
        // Divides while the value is at least scaleFactor and a larger unit is left. For example,
        // 1536 with units b, Kb gives 1.5 with unit Kb.
        for (String unit : scaleUnits) {
        	unitStr = unit;
            if (scaledValue < scaleFactor || unit == scaleUnits[scaleUnits.length - 1])
                break;
            scaledValue /= scaleFactor;
        }
        // Set format correctly for sized less then one with 0 values.
        if (value == 0) decimalDigits = 0;
        // "%%" yields a literal percent, so 2 digits gives the format "%.2f " with a space before
        // the unit.
        String format = String.format("%%.%df ", decimalDigits);
        // The unit is part of the format string, so a '%' in a unit would be read as a format
        // specifier.
        return String.format(format + unitStr, scaledValue);
	}
	
    /** Returns a string representation of sizeBytes in the most appropriate size. */
    public static String getScaledSizeStr(long sizeBytes, int decimalDigits) {
		String[] units = {"b", "Kb", "Mb", "Gb"};
		return getScaledString(sizeBytes, decimalDigits, 1024, units);
    }

	public static String getScaledSpeedStr(long bytesPerSec, int decimalDigits) {
		String[] units = {"b/s", "Kb/s", "Mb/s"};
		return getScaledString(bytesPerSec, decimalDigits, 1024, units);
	}

    /** Converts passed seconds count to [[H]H:]MM:SS format form. */
    public static String formatSeconds(int secs, boolean allowHours) {
    	// For example, 3725 seconds gives "1:02:05", or "62:05" without hours.
    	int s = secs % 60;
    	int mins = secs / 60;
		if (allowHours) {
    		int m = mins % 60;
    		int h = mins / 60;
			return String.format("%d:%02d:%02d", h, m, s);
		} else {
			return String.format("%02d:%02d", mins, s);
		}
    }
    
    /** Converts passed seconds count to [[H]H:]MM:SS format form. */
    public static String formatSeconds(int secs) {
    	return formatSeconds(secs, true);
    }
    
    /**
     * Formats date to string based on current locale.
     * @param dateStyle The date style of DateFormat#FULL, DateFormat#LONG, DateFormat#MEDIUM or DateFormat#SHORT.
     * @param timeStyle @see dateStyle.
     * @param date Date as milliseconds since January 1, 1970.
     * @return A date formatted as string for local context.
     */
    public static String formatDateLocal(int dateStyle, int timeStyle, long date) {
    	Date d = new Date(date);
    	DateFormat fmt = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
    	return fmt.format(d);
    }

    public static String loadFromStream(InputStream is) {
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line ends with "\n", so CRLF becomes LF and a final newline is always
                // added.
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed even when reading fails.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
    private static int getVersionPart(String[] versionArr, int aIndex) {
    	// Negative index is an error.
    	if (aIndex < 0) {
    		// -1 sorts below every valid part, so a bad part compares as older.
    		return -1;
    	}
    	// Missing parts count as 0, so 1 equals 1.0.
    	if (aIndex >= versionArr.length) {
    		return 0;
    	}
	  	// Empty part counts as 0.
	  	String value = versionArr[aIndex];
    	if (value.equals("")) {
    	  return 0;
    	}
    	// Non-numeric part is an error.
    	try {
    		return Integer.valueOf(value);
    	} catch (NumberFormatException ex) {
    		return -1;
    	}
    }
    
    /**
     * Compares two version strings.
     * Use this instead of String.compareTo() for a non-lexicographical 
     * comparison that works for version strings. e.g. "1.10".compareTo("1.6").
     * 
     */
    public static int compareVersionStr(String aStr1, String aStr2) {
    	// The pattern escapes the dot, which split otherwise reads as any character. Trailing
    	// empty parts are dropped, so "1." equals "1" and "1.0".
    	String[] verStr1 = aStr1.split("\\.");
    	String[] verStr2 = aStr2.split("\\.");
    	
    	int len = Math.max(verStr1.length, verStr2.length);
    	for (int i = 0; i < len; i++) {
    		int part1 = getVersionPart(verStr1, i);
    		int part2 = getVersionPart(verStr2, i);
    		// Parts compare as numbers, so "1.10" is greater than "1.6".
    		if (part1 < part2) {
    			return -1;
    		}
    		if (part1 > part2) {
    			return 1;
    		}
    	}
    	return 0;
    }
    
    /**
     * Replace values passed as dictionary into string values.
     * Keys first, values second.
     */
    public static String replace(String str, Map<String, String> values) {
    	Set<String> keys = values.keySet();
    	for (String key : keys) {
    		String value = values.get(key);
    		if (value == null) value = "";
    		// Keys are applied in map iteration order, and a later key can match text put in by an
    		// earlier value.
    		str = str.replace(key, value);
    	}
    	return str;
    }
    
    /**
     * Converts name in the form <package>.<className> to <package>/<className> 
     * suitable to use a path.
     */
    public static String nameToPath(String name) {
    	return name.replace('.', '/');
    }
    
    /**
     * Adds trailing slash if it is absent. Used mostly to compose filenames
     * in Unix format from segments to prevent double slash in case of usual
     * slash concatenation.
     */
    public static String trSlash(String path) {
    	// Throws on an empty string.
    	if (path.charAt(path.length() - 1) != '/') {
    		return path + '/';
    	}
    	return path;
    }
    
    /**
     * Normalize filename replacing '"/\*?<>|:' chars with safe analogs.
     */
    public static String normalizeFilename(String filename) {
    	String replaceFrom = "\"/\\*?<>|:";
    	// Characters map by index, so both strings must keep the same length: '"' to '\'', '/',
    	// '\\', '|', ':' to '-', and '*', '?', '<', '>' to '_'.
    	String replaceTo = "'--____--";
    	for (int i = 0; i < replaceFrom.length(); i++) {
    		filename = filename.replace(replaceFrom.charAt(i), replaceTo.charAt(i));
    	}

    	return filename;
    }
}
