/*
 * Orders ArchiveRecord objects by title so that runs of digits compare as numbers, putting "file9"
 * before "file10". readChunk splits each title into alternating digit and non-digit chunks, and
 * compareNames compares them pair by pair until one differs.
 */
package app.sorting;

import app.archive.model.ArchiveRecord;

import java.util.Comparator;

public final class NaturalOrderComparator implements Comparator {

	// Reads a run of either digits or non-digits starting at position i
	private String readChunk (String value, int maxLength, int i) {

		StringBuilder stringbuilder = new StringBuilder();

		char c = value.charAt(i);

		stringbuilder.append(c);
		i += 1;

		if (isDigit(c)) {

			while (i < maxLength) {

				c = value.charAt(i);

				if (!isDigit(c))
					break;

				stringbuilder.append(c);
				i += 1;

			}

		} else {

			while (i < maxLength) {

				c = value.charAt(i);

				if (isDigit(c))
					break;

				stringbuilder.append(c);
				i += 1;

			}

		}

		return stringbuilder.toString();

	}

	private boolean isDigit (char c) {
		return (c >= '0' && c <= '9');
	}

	public int compareNames (ArchiveRecord record1, ArchiveRecord record2) {

		String value1 = record1.getTitle();
		String value2 = record2.getTitle();

		// A null title on either side makes the two records compare as equal.
		if (value1 == null || value2 == null)
			return 0;

		int length1 = value1.length();
		int length2 = value2.length();
		int i = 0;
		int j = 0;

		while (i < length1 && j < length2) {

			String chunk1 = readChunk(value1, length1, i);
			i += chunk1.length();

			String chunk2 = readChunk(value2, length2, j);
			j += chunk2.length();

			int result;

			// A digit chunk against a text chunk falls to compareTo, which puts "1" before "a".
			if (isDigit(chunk1.charAt(0)) && isDigit(chunk2.charAt(0))) {

				// Shorter digit runs are smaller numbers; equal lengths compare digit by digit
				int chunkLength = chunk1.length();
				// Example: "10" against "9" gives 2 - 1 = 1, so "file10" follows "file9"; leading
				// zeros count too, so "007" follows "7".
				result = chunkLength - chunk2.length();

				if (result == 0) {

					for (int k = 0; k < chunkLength; ++k) {

						result = (chunk1.charAt(k) - chunk2.charAt(k));

						if (result != 0)
							break;

					}

				}

			} else {
				result = chunk1.compareTo(chunk2);
			}

			if (result != 0)
				return result;

		}

		// Every compared chunk matched, so the shorter title comes first: "a" against "a1" gives 1
		// - 2 = -1.
		return (length1 - length2);

	}

	@Override
	public int compare (Object object1, Object object2) {

		ArchiveRecord record1 = (ArchiveRecord) object1;
		ArchiveRecord record2 = (ArchiveRecord) object2;

		return compareNames(record1, record2);

	}

}
