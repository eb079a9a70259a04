package edu.garsalio.ric.volume;

import java.util.List;
import java.util.Map;

/**
 * A header format whose fields can be shown and edited in the header editor. Field values are
 * given as text, keyed by field name in display order, one entry per value of the field.
 */
public interface EditableHeader {

	/**
	 * One selectable value of a coded field: the code written to the header and the text shown
	 * for it. Options sort by code, numerically when both codes are integers.
	 */
	public static class CodeOption implements Comparable<CodeOption> {
		private final String code;
		private final String description;

		public CodeOption(String code, String description) {
			this.code = code;
			this.description = description;
		}

		public String getCode() {
			return code;
		}

		@Override
		public int compareTo(CodeOption other) {
			try {
				return Long.compare(Long.parseLong(code), Long.parseLong(other.code));
			} catch (NumberFormatException ex) {
				return code.compareTo(other.code);
			}
		}

		/** The description is the text a combo box shows. */
		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * Replaces the identifying fields in memory and returns the field values that result.
	 */
	public Map<String, List<String>> anonymize();

	/**
	 * Names of the fields that anonymize replaces.
	 */
	public List<String> getAnonymizableFields();

	public Map<String, List<String>> getEditableFieldValues();

	/**
	 * For each coded field, the options to choose its values from; null or a missing key means
	 * the field is edited as text.
	 */
	public Map<String, List<CodeOption>> getHumanReadableFieldOptions();

	public String getPluginName();

	/**
	 * Whether the header is edited as the raw text of its file rather than field by field.
	 */
	public boolean isTextEditableHeader();

	/**
	 * Sets the value at the given index of the named field, in memory only.
	 */
	public void setEditableFieldValue(String name, String value, int index);

	/**
	 * Writes the header, with the values set, back to the file it was read from.
	 */
	public void writeHeader();
}
