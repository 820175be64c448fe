package com.renrivio.xg.ui.misc;

import com.renrivio.xg.ui.i18n.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps error strings to AvConnect I18N message keys.  Error strings are pattern
 * matched to determine whether their text contains a particular pre-defined
 * error text.  The key of a matching error is then used to retrieve an I18N
 * message.
 */
public class ErrorLookup {
	private static final String MAPPING_PATH =
		"com/renrivio/xg/ui/misc/errormappings.cnf";

	private static List mappings = null;

	/**
	 * Mappings are loaded once, under this lock. The first matching mapping in file order wins.
	 * With no match, the untrimmed input is returned.
	 */
	public static synchronized String lookupError(String desc) {
		if (mappings == null) {
			initializeMappings();
		}

		String originaldesc = desc;
		// Patterns match the trimmed text, so an empty pattern also matches a description made
		// only of whitespace.
		desc = desc.trim();
		ErrorMapping mapp;

		int size = mappings.size();
		for (int i = 0; i < size; i++) {
			mapp = (ErrorMapping)mappings.get(i);
			if (mapp.matches(desc)) {
				return Messages.getString(mapp.resourcekey);
			}
		}

		return originaldesc;
	}

	private static void parseMappings(InputStream is) throws IOException {
		if (is == null) return;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line=br.readLine()) != null) {
				ErrorMapping map = ErrorMapping.getMapping(line);
				if (map!=null) {
					mappings.add(map);
				}
			}
		} finally {
			try {
				if (br!=null) br.close();
			} catch (Exception ignored) {}
		}
	}

	private static void initializeMappings() {
		if (mappings != null) return;
		mappings = new ArrayList();
		try {
			// A missing resource gives null. Then no mappings load, and every lookup returns its
			// input unchanged.
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(MAPPING_PATH);
			parseMappings(is);
		} catch (Exception e) {
		}
	}

	private static class ErrorMapping {
		public String pattern;		/** Pattern to match error desc */
		public String resourcekey;	/** Key of AvConnect resource */

		public ErrorMapping(String key, String value) {
			pattern = key;
			resourcekey = value;
		}

		public boolean matches(String errordesc) {
			if (pattern.length() == 0) {
				return errordesc.length() == 0;
			}

			return (errordesc.indexOf(pattern) != -1);
		}

		/**
		 * Format is "pattern: resourcekey", split at the first colon. The pattern cannot contain
		 * ':' but the key can. Lines starting with '#', lines without ':' and lines with an empty
		 * key are skipped.
		 */
		public static ErrorMapping getMapping(String inputline) {
			if (inputline==null) return null;
			inputline = inputline.trim();
			if (inputline.startsWith("#")) return null; // Comment line
			int delim = inputline.indexOf(':');
			if (delim == -1) return null; // Malformed line
			String key = inputline.substring(0, delim).trim();
			String value = inputline.substring(delim+1).trim();
			return (value.length()>0) ? new ErrorMapping(key,value) : null;
		}
	}
}
