/*
 * Walks the argument words one option letter at a time. It keeps the word index and the letter
 * position between calls, so callers loop on getNextOption until it returns null and read
 * getArgument right after each letter.
 */
package imagemed.util;

/**
 * POSIX-style option parser: single letters, "x:" takes an argument (attached, as in -xVAL, or the
 * next word), "--" ends the options. An unknown letter or a missing argument is returned as "?" and
 * counted in getError().
 */
public class GetOpt {
	private final String[] argv;
	private final String optString;
	/**
	 * index is the word being read; charIndex is the next letter in it, and 0 means a new word
	 * must be checked.
	 */
	private int index = 0;
	private int charIndex = 0;
	private String argument = null;
	private int error = 0;

	public GetOpt(String[] argv, String optString) {
		this.argv = argv;
		this.optString = optString;
	}

	/**
	 * Returns the next option letter, or null when the options end.
	 */
	public String getNextOption() {
		argument = null;
		if (charIndex == 0) {
			// A word that does not start with "-", or is "-" alone, ends the options without being
			// consumed.
			if (index >= argv.length || !argv[index].startsWith("-") || argv[index].length() < 2) {
				return null;
			}
			if ("--".equals(argv[index])) {
				index++;
				return null;
			}
			charIndex = 1;
		}
		String word = argv[index];
		char c = word.charAt(charIndex++);
		int pos = optString.indexOf(c);
		boolean atEnd = charIndex >= word.length();
		if (pos < 0 || c == ':') {
			error++;
			nextWordIf(atEnd);
			return "?";
		}
		// With optString "ab:", the words "-ab" and "x" give "a", then "b" with argument "x"; the
		// word "-bVAL" gives "b" with "VAL".
		if (pos + 1 < optString.length() && optString.charAt(pos + 1) == ':') {
			if (!atEnd) {
				argument = word.substring(charIndex);
			} else if (index + 1 < argv.length) {
				argument = argv[++index];
			} else {
				error++;
				nextWordIf(true);
				return "?";
			}
			// The argument used up the rest of this word or the whole next word, so reading goes
			// on at the following word.
			nextWordIf(true);
		} else {
			nextWordIf(atEnd);
		}
		return String.valueOf(c);
	}

	private void nextWordIf(boolean condition) {
		if (condition) {
			index++;
			charIndex = 0;
		}
	}

	public String getArgument() {
		return argument;
	}

	public int getError() {
		return error;
	}
}
