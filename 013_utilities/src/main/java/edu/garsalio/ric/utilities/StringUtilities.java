package edu.garsalio.ric.utilities;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

public final class StringUtilities {

	private static final long BYTES_PER_KB = 1024L;
	private static final long BYTES_PER_MB = BYTES_PER_KB * 1024L;
	private static final long BYTES_PER_GB = BYTES_PER_MB * 1024L;

	private StringUtilities() {
	}

	/**
	 * For DICOM text values: bytes are read as ISO-8859-1, control characters (NUL padding, line
	 * breaks) become spaces and the ends are trimmed. Backslashes, the multi-value separator, stay.
	 */
	public static String convertBytesToNiceString(byte[] bytes) {
		char[] chars = new String(bytes, StandardCharsets.ISO_8859_1).toCharArray();
		for (int ctr = 0; ctr < chars.length; ctr++)
			if (Character.isISOControl(chars[ctr]))
				chars[ctr] = ' ';
		return new String(chars).trim();
	}

	/**
	 * Fills buffer with the string's UTF-8 bytes, truncated to the buffer's length, and returns it.
	 * The rest of the buffer is zeroed, so a fixed-size name field reads back with convertToString.
	 */
	public static byte[] convertToBytes(String string, byte[] buffer) {
		byte[] stringBytes = string.getBytes(StandardCharsets.UTF_8);
		for (int ctr = 0; ctr < buffer.length; ctr++)
			buffer[ctr] = (ctr < stringBytes.length) ? stringBytes[ctr] : 0;
		return buffer;
	}

	/**
	 * Uses the platform default charset both ways. Replaced characters become spaces and the ends
	 * are trimmed, so "a-b!" gives "a b".
	 */
	public static String convertToLetterDigitOnly(String input) {
		byte[] orig = input.getBytes();
		byte[] result = new byte[orig.length];
		for (int i = 0; i < orig.length; i++)
			result[i] = (Character.isLetter((char) orig[i]) || Character.isDigit((char) orig[i])) ? orig[i] : 32;
		return new String(result).trim();
	}

	/**
	 * Keeps bytes 32 to 126 and turns every other byte into a space. Bytes of 128 and up are
	 * negative here, so they also become spaces. The input is not changed.
	 */
	public static byte[] convertToPrintableASCII(byte[] input) {
		byte[] result = new byte[input.length];
		for (int i = 0; i < input.length; i++)
			result[i] = (input[i] >= 32 && input[i] <= 126) ? input[i] : 32;
		return result;
	}

	/**
	 * convertToPrintableASCII as a string, with the padding at both ends trimmed.
	 */
	public static String convertToPrintableASCIIString(byte[] input) {
		return new String(convertToPrintableASCII(input), StandardCharsets.US_ASCII).trim();
	}

	/**
	 * Reads a name written by convertToBytes; trim() drops the zero padding, since NUL is below
	 * U+0020.
	 */
	public static String convertToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8).trim();
	}

	/**
	 * The first index at or after start that holds ch, or -1. Unless countQuoted is set, a ch inside
	 * a quoted Python string ('...' or "...", with backslash escapes) is skipped; quotes are followed
	 * from the beginning of str.
	 */
	public static int findIndexOfCharacter(String str, char ch, int start, boolean countQuoted) {
		char quote = 0;
		for (int ctr = 0; ctr < str.length(); ctr++) {
			char current = str.charAt(ctr);
			if (quote == 0 || countQuoted)
				if (current == ch && ctr >= start)
					return ctr;
			if (quote != 0) {
				if (current == '\\')
					ctr++;
				else if (current == quote)
					quote = 0;
			} else if (current == '\'' || current == '"')
				quote = current;
		}
		return -1;
	}

	/**
	 * The last index from start up to, but not including, end that holds ch, or -1. Quoted
	 * characters are treated as in findIndexOfCharacter. An end past the string means its length.
	 */
	public static int findLastIndexOfCharacter(String str, char ch, int start, int end, boolean countQuoted) {
		int last = -1;
		int index = findIndexOfCharacter(str, ch, start, countQuoted);
		while (index != -1 && index < end) {
			last = index;
			index = findIndexOfCharacter(str, ch, index + 1, countQuoted);
		}
		return last;
	}

	/**
	 * How many times ch appears in str; quoted characters are treated as in findIndexOfCharacter.
	 */
	public static int findNumberOfCharacters(String str, char ch, boolean countQuoted) {
		int count = 0;
		int index = findIndexOfCharacter(str, ch, 0, countQuoted);
		while (index != -1) {
			count++;
			index = findIndexOfCharacter(str, ch, index + 1, countQuoted);
		}
		return count;
	}

	/**
	 * Splits a method or parameter name into capitalized words: "sliceNumber" gives "Slice
	 * Number", "useROIMask" gives "Use ROI Mask" and "overlay2" gives "Overlay 2".
	 */
	public static String makeHumanReadableDescriptionFromCamelCase(String camelCase) {
		StringBuilder sb = new StringBuilder(camelCase.length() + 8);
		for (int ctr = 0; ctr < camelCase.length(); ctr++) {
			char current = camelCase.charAt(ctr);
			if (ctr > 0) {
				char previous = camelCase.charAt(ctr - 1);
				boolean nextIsLower = (ctr + 1 < camelCase.length()) && Character.isLowerCase(camelCase.charAt(ctr + 1));
				if (Character.isUpperCase(current)
						&& (Character.isLowerCase(previous) || (Character.isUpperCase(previous) && nextIsLower)))
					sb.append(' ');
				else if (Character.isDigit(current) && Character.isLetter(previous))
					sb.append(' ');
			} else
				current = Character.toUpperCase(current);
			sb.append(current);
		}
		return sb.toString();
	}

	/**
	 * Binary digits in groups of four, with leading zeros to fill the first group: 5 gives "0101"
	 * and 31 gives "0001 1111". Long.parseLong(str, 2) reads it back once the spaces are removed.
	 */
	public static String makeNiceBinaryString(long value) {
		String binary = Long.toBinaryString(value);
		while (binary.length() % 4 != 0)
			binary = "0" + binary;
		StringBuilder sb = new StringBuilder(binary.length() + binary.length() / 4);
		for (int ctr = 0; ctr < binary.length(); ctr += 4) {
			if (ctr > 0)
				sb.append(' ');
			sb.append(binary, ctr, ctr + 4);
		}
		return sb.toString();
	}

	/**
	 * The limits are strict and binary, with at most one decimal: 1024 gives "1024 Bytes", 1536
	 * gives "1.5 Kb", 1048576 gives "1024 Kb", 3221225472 gives "3 Gb".
	 */
	public static String makeNiceFileSizeString(long size) {
		DecimalFormat formatter = new DecimalFormat("0.#");
		if (size > BYTES_PER_GB)
			return formatter.format((double) size / BYTES_PER_GB) + " Gb";
		else if (size > BYTES_PER_MB)
			return formatter.format((double) size / BYTES_PER_MB) + " Mb";
		else if (size > BYTES_PER_KB)
			return formatter.format((double) size / BYTES_PER_KB) + " Kb";
		else
			return size + " Bytes";
	}

	/**
	 * Four upper-case hex digits, as DICOM tags are written: 8 gives "0008", (short) 0x7FE0 gives
	 * "7FE0".
	 */
	public static String makeNiceHexString(short value) {
		return String.format("%04X", value & 0xFFFF);
	}

	/**
	 * The file name without its extension, and without a compression suffix before that: "brain.nii.gz"
	 * and "brain.nii" both give "brain", "T1_1.5mm.hdr" gives "T1_1.5mm". A name without a dot is
	 * returned as it is.
	 */
	public static String makeNiceImageName(String filename) {
		String name = filename;
		String lower = name.toLowerCase();
		for (String ext : CompressionUtilities.COMMON_GZIP_EXTENSIONS)
			if (lower.endsWith(ext) && lower.length() > ext.length()) {
				name = name.substring(0, name.length() - ext.length());
				break;
			}
		int index = name.lastIndexOf('.');
		if (index > 0)
			name = name.substring(0, index);
		return name;
	}

	/**
	 * The whitespace-separated tokens of line, without empty ones.
	 */
	public static Vector<String> makeStringTokens(String line) {
		Vector<String> tokens = new Vector<String>();
		StringTokenizer tokenizer = new StringTokenizer(line);
		while (tokenizer.hasMoreTokens())
			tokens.add(tokenizer.nextToken());
		return tokens;
	}

	/**
	 * Each line break (CR LF, CR or LF) becomes one space, so a value fits on one header line. A
	 * null string gives null.
	 */
	public static String removeLineBreaks(String string) {
		if (string == null)
			return null;
		return string.replaceAll("\r\n|\r|\n", " ");
	}

}
