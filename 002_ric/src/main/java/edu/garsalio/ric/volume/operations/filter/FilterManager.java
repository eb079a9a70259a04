/*
 * Keeps the registry of available filters in one static set sorted by name, seeded with six
 * built-ins, and reads and writes user filters as .flt text files in the platform filters
 * directory. readFilter parses a file's key=value lines and passes the raw fields to makeFilter,
 * which builds a time, slice or volume filter from a kernel or a formula. saveUserFilter writes
 * the same keys back. Because the set is static, every FilterManager instance shares it, and
 * reloadFilters, deleteFilter and addFilter all change it in place.
 */
package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class FilterManager implements Filters {
	/**
	 * Ordered and de-duplicated by AbstractFilter.compareTo, that is by name, so add() keeps the
	 * existing entry when a same-named filter is already present.
	 */
	private static TreeSet<AbstractFilter> filters = new TreeSet<AbstractFilter>();
	public static final String EXTENSION = ".flt";
	
	static {
		// Built-ins go in before any user file is loaded, so a user filter with a built-in's name
		// is dropped by the set. They are also marked non-editable, so addFilter renames a
		// clashing filter rather than replacing them.
		filters.add(SOBEL_3V);
		filters.add(SOBEL_3H);
		filters.add(LAPLACE_4);
		filters.add(GAUSS5_11);
		filters.add(SLICE_AVERAGE_3);
		filters.add(CUBE_AVERAGE_3);
		
		SOBEL_3V.setAsNonEditable();
		SOBEL_3H.setAsNonEditable();
		LAPLACE_4.setAsNonEditable();
		GAUSS5_11.setAsNonEditable();
		SLICE_AVERAGE_3.setAsNonEditable();
		CUBE_AVERAGE_3.setAsNonEditable();
	}
	
	public void reloadFilters() {
		// The same built-in objects are re-added, so they keep their non-editable flag and still
		// win name clashes against user files loaded afterwards.
		filters.clear();
		
		filters.add(SOBEL_3V);
		filters.add(SOBEL_3H);
		filters.add(LAPLACE_4);
		filters.add(GAUSS5_11);
		filters.add(SLICE_AVERAGE_3);
		filters.add(CUBE_AVERAGE_3);
		
		loadUserFilters();
	}
	
	public void deleteFilter(final String name) {
		final File filterDir = Platform.getFiltersDir();
		File filterFiles[];
		
		// Each .flt file is parsed to learn its name, so an invalid file here still brings up
		// readFilter's error dialog. Every file whose name matches is deleted, then the set is
		// rebuilt from disk.
		if( (filterDir != null) && filterDir.exists() && ((filterFiles = filterDir.listFiles()) != null) && (filterFiles.length > 0) ) {
			for(final File filterFile: filterFiles) {
				if(filterFile.getName().endsWith(EXTENSION)) {
					final AbstractFilter filter = readFilter(filterFile);
					if(filter != null) {
						if(filter.getName().equals(name)) FileUtilities.delete(filterFile);
					}
				}
			}
		}
		
		reloadFilters();
	}
	
	/**
	 * Hands back clone() of the match rather than the stored instance; null when no name matches
	 * or cloning fails.
	 */
	public static AbstractFilter getFilter(final String name) {
		for(final AbstractFilter currentFilter: filters) {
			if(currentFilter.getName().equals(name)) {
				AbstractFilter aFilter = null;
				try {
					aFilter = (AbstractFilter) currentFilter.clone();
					return aFilter;
				} catch(final CloneNotSupportedException ex) {
					AppLogger.warn(ex);
					return null;
				}
			}
		}
		
		return null;
	}
	
	//make a filter with data
	public static AbstractFilter makeFilter(final String name, final String dimString, final String normalize, final String sizeString, final String kernel, final String formula) throws FilterException {
		int size = 0;
		boolean isNormalize = false;
		float[] filter1D = null;
		float[][] filter2D = null;
		float[][][] filter3D = null;
		float[][] filter1DMultiple = null;
		int numDims = 0;
		
		// TIME, SLICE and VOLUME map to 1, 2 and 3 dimensions. Any other type leaves 0, so a
		// single-token kernel or formula builds nothing and null is returned.
		if(dimString.equals("TIME")) {
			numDims = 1;
		} else if(dimString.equals("SLICE")) {
			numDims = 2;
		} else if(dimString.equals("VOLUME")) {
			numDims = 3;
		}
		
		// A missing or non-numeric size throws NumberFormatException, which readFilter reports as
		// an invalid filter.
		size = Integer.parseInt(sizeString);
		
		if(normalize.toLowerCase().indexOf("true") != -1) isNormalize = true;
		
		if(kernel != null) {
			final String lineSub = kernel;
			final StringTokenizer tokenizer = new StringTokenizer(lineSub, "|");
			
			final int numTokens = tokenizer.countTokens();
			
			// The kernel is either one parenthesised list for the whole kernel or one list per
			// dimension separated by '|', for example "(1 2 1)|(1 2 1)" for a separable slice
			// kernel of size 3.
			boolean valid = (numTokens == 1 || numTokens == numDims);
			if(!valid) throw new FilterException("Bad filter format!");
			
			if(numTokens > 1) {
				filter1DMultiple = new float[numTokens][size];
				String valuesSet;
				
				int indexOut = 0;
				while(tokenizer.hasMoreTokens()) {
					valuesSet = tokenizer.nextToken();
					// Text between the first '(' and the last ')' is read; with no ')' the
					// substring call throws, which readFilter reports as invalid.
					final int startIndex = valuesSet.indexOf('(') + 1;
					final int endIndex = valuesSet.lastIndexOf(')');
					final String values = valuesSet.substring(startIndex, endIndex);
					final StringTokenizer tokenizerIn = new StringTokenizer(values);
					
					int indexIn = 0;
					while(tokenizerIn.hasMoreTokens()) {
						// Each per-dimension list may hold at most size values; shorter lists
						// leave trailing zeros.
						if(indexIn >= size) throw new FilterException("Bad filter format!");
						filter1DMultiple[indexOut][indexIn++] = Float.parseFloat(tokenizerIn.nextToken());
					}
					indexOut++;
				}
				
			} else {
				final String line = lineSub;
				int index = 0;
				if(numDims == 1) {
					filter1D = new float[size];
					final int startIndex = line.indexOf('(') + 1;
					final int endIndex = line.lastIndexOf(')');
					final String values = line.substring(startIndex, endIndex);
					final StringTokenizer tokenizerIn = new StringTokenizer(values);
					
					while(tokenizerIn.hasMoreTokens()) {
						filter1D[index] = Float.parseFloat(tokenizerIn.nextToken());
						index++;
					}
					
				} else if(numDims == 2) {
					filter2D = new float[size][size];
					final int startIndex = line.indexOf('(') + 1;
					final int endIndex = line.lastIndexOf(')');
					final String values = line.substring(startIndex, endIndex);
					final StringTokenizer tokenizerIn = new StringTokenizer(values);
					
					while(tokenizerIn.hasMoreTokens()) {
						// Values fill the kernel row by row: with size 3, the value at index 5
						// lands at [1][2].
						filter2D[index / size][index % size] = Float.parseFloat(tokenizerIn.nextToken());
						index++;
					}
					
				} else if(numDims == 3){
					filter3D = new float[size][size][size];
					final int startIndex = line.indexOf('(') + 1;
					final int endIndex = line.lastIndexOf(')');
					final String values = line.substring(startIndex, endIndex);
					final StringTokenizer tokenizerIn = new StringTokenizer(values);
					
					while(tokenizerIn.hasMoreTokens()) {
						// Slice first, then row, then column: with size 3, index 14 goes to
						// [14/9=1][(14%9)/3=1][14%3=2].
						filter3D[index / (size * size)][(index % (size * size)) / size][index % size] = Float.parseFloat(tokenizerIn.nextToken());
						index++;
					}
				}
			}
		}
		
		String formula1D = null;
		String formula2D = null;
		String formula3D = null;
		String[] formula1DMultiple = null;
		
		// Formulas are split exactly like kernels, but each parenthesised part is kept as text and
		// the size field sets the kernel extent.
		if(formula != null) {
			final String lineSub = formula;
			final StringTokenizer tokenizer = new StringTokenizer(lineSub, "|");
			
			final int numTokens = tokenizer.countTokens();
			
			boolean valid = (numTokens == 1 || numTokens == numDims);
			if(!valid) throw new FilterException("Bad filter format!");
			
			if(numTokens > 1) {
				formula1DMultiple = new String[numTokens];
				String valuesSet;
				
				int indexOut = 0;
				while(tokenizer.hasMoreTokens()) {
					valuesSet = tokenizer.nextToken();
					final int startIndex = valuesSet.indexOf('(') + 1;
					final int endIndex = valuesSet.lastIndexOf(')');
					formula1DMultiple[indexOut] = valuesSet.substring(startIndex, endIndex);
					indexOut++;
				}
				
			} else {
				final String line = lineSub;
				if(numDims == 1) {
					final int startIndex = line.indexOf('(') + 1;
					final int endIndex = line.lastIndexOf(')');
					formula1D = line.substring(startIndex, endIndex);
					
				} else if(numDims == 2) {
					final int startIndex = line.indexOf('(') + 1;
					final int endIndex = line.lastIndexOf(')');
					formula2D = line.substring(startIndex, endIndex);
					
				} else if(numDims == 3){
					final int startIndex = line.indexOf('(') + 1;
					final int endIndex = line.lastIndexOf(')');
					formula3D = line.substring(startIndex, endIndex);
				}
			}
		}
		
		AbstractFilter filter = null;
		
		// A kernel wins over a formula when both are given. A single list picks the filter class
		// by dimension count, while two or three per-dimension lists build a separable slice or
		// volume filter.
		if(filter1D != null) {
			filter = new FilterTime(name, filter1D, isNormalize);
		} else if(filter2D != null) {
			filter = new FilterSlice(name, filter2D, isNormalize);
		} else if(filter3D != null) {
			filter = new FilterVolume(name, filter3D, isNormalize);
		} else if(filter1DMultiple != null) {
			if(filter1DMultiple.length == 1) {
				filter = new FilterTime(name, filter1DMultiple[0], isNormalize);
			} else if(filter1DMultiple.length == 2) {
				filter = new FilterSlice(name, filter1DMultiple[0], filter1DMultiple[1], isNormalize);
			} else if(filter1DMultiple.length == 3) {
				filter = new FilterVolume(name, filter1DMultiple[0], filter1DMultiple[1], filter1DMultiple[2], isNormalize);
			}
			
		} else if(formula1D != null) {
			filter = new FilterTime(name, formula1D, size, isNormalize);
		} else if(formula2D != null) {
			filter = new FilterSlice(name, formula2D, size, isNormalize);
		} else if(formula3D != null) {
			filter = new FilterVolume(name, formula3D, size, isNormalize);
		} else if(formula1DMultiple != null) {
			if(formula1DMultiple.length == 1) {
				filter = new FilterTime(name, formula1DMultiple[0], size, isNormalize);
			} else if(formula1DMultiple.length == 2) {
				filter = new FilterSlice(name, formula1DMultiple[0], formula1DMultiple[1], size, isNormalize);
			} else if(formula1DMultiple.length == 3) {
				filter = new FilterVolume(name, formula1DMultiple[0], formula1DMultiple[1], formula1DMultiple[2], size, isNormalize);
			}
		}
		
		return filter;
	}
	
	//Read in the filter
	public static AbstractFilter readFilter(final File file) {
		AbstractFilter filter = null;
		BufferedReader reader = null;
		
		String formulaString = null;
		String kernelString = null;
		String normalizeString = null;
		String sizeString = null;
		String dimString = null;
		String name = null;
		
		try {
			reader = new BufferedReader(new FileReader(file));
			
			// Lines are matched by key prefix and any other line is ignored; a repeated key keeps
			// its last value.
			for(String line = reader.readLine(); line != null; line = reader.readLine()) {
				if(line.startsWith("Name=")) {
					// The name is the text between the first and last double quote, as
					// saveUserFilter writes it.
					int startIndex = line.indexOf('"') + 1;
					final int endIndex = line.lastIndexOf('"');
					name = line.substring(startIndex, endIndex);
					
				} else if(line.startsWith("Type=")) {
					int startIndex = line.indexOf('=') + 1;
					dimString = line.substring(startIndex);
					
				} else if(line.startsWith("Size=")) {
					int startIndex = line.indexOf('=') + 1;
					sizeString = line.substring(startIndex);
					
				} else if(line.startsWith("Normalize=")) {
					// Any line containing "true", in any letter case, counts as true.
					if(line.toLowerCase().indexOf("true") != -1) {
						normalizeString = "true";
					} else {
						normalizeString = "false";
					}
					
				} else if(line.startsWith("Kernel=")) {
					kernelString = line.substring(line.indexOf('=') + 1);
					
				} else if(line.startsWith("Formula=")) {
					formulaString = line.substring(line.indexOf('=') + 1);
				}
			}
			
			// Absent keys arrive as null; a null type or normalize raises NullPointerException,
			// which the RuntimeException handler reports.
			filter = makeFilter(name, dimString, normalizeString, sizeString, kernelString, formulaString);
			
			// makeFilter returns null when nothing could be built; throwing here routes that case
			// to the same error dialog.
			if(filter == null) throw new FilterException("Filter not successful!");

			
		} catch(final FilterException ex) {
			AppLogger.error(ex);
			Mango.showErrorDialogStatic("Not a valid filter! (" + file.getName() + ")", "Load Filter Error");
		} catch(final IOException ex) {
			// A read failure is only logged, without a dialog; as in the other handlers, null is
			// returned.
			AppLogger.error(ex);
		} catch(final RuntimeException ex) {
			AppLogger.error(ex);
			Mango.showErrorDialogStatic("Not a valid filter! (" + file.getName() + ")", "Load Filter Error");
		} finally {
			try {
				if(reader != null) reader.close();
			} catch(final IOException ex) {
				AppLogger.warn(ex);
			}
		}
		
		return filter;
	}
	
	//Write out the filter
	public static void saveUserFilter(final AbstractFilter filter, final File file) {
		File filterFile = null;
		final File filterDir = Platform.getFiltersDir();
		
		if(!filterDir.exists()) FileUtilities.mkdirs(filterDir);
		
		// With no file given, the filter goes to <name>.flt in the filters directory, so saving
		// under an existing name overwrites that file.
		if(file != null) {
			filterFile = file;
		} else {
			filterFile = new File(filterDir, filter.getName() + EXTENSION);
		}
		
		PrintWriter writer = null;
		
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(filterFile)));
			
			// Keys match what readFilter parses; makeFilter expects the Type value to be TIME,
			// SLICE or VOLUME.
			writer.println("Name=\"" + filter.getName() + "\"");
			writer.println("Type=" + filter.getTypeAsString());
			writer.println("Normalize=" + filter.isNormalize());
			writer.println("Size=" + filter.getSize());
			
			if(filter.isFormula()) {
				String formula = filter.getStringFormattedFilter();
				// The Greek pi character in formula text is stored as "pi".
				formula = formula.replaceAll("\\u03C0", "pi");
				writer.println("Formula=" + formula);
				
			} else {
				writer.println("Kernel=" + filter.getStringFormattedFilter());
			}
			
			// PrintWriter does not throw on write errors, so checkError() catches failures after
			// opening; the IOException handler covers failure to open the file.
			if(writer.checkError()) Mango.showErrorDialogStatic("Filter could not be saved!", "Save Filter Error");
			
		} catch(final IOException ex) {
			AppLogger.error(ex);
			Mango.showErrorDialogStatic("Filter could not be saved!", "Save Filter Error");
			
		} finally {
			if(writer != null) writer.close();
		}
	}
	
	private static void saveUserFilter(final AbstractFilter filter) {
		saveUserFilter(filter, null);
	}
	
	//add a newly MADE FILTER
	public boolean addFilter(final AbstractFilter filter) {
		// Returns true when the name was new and false when an editable filter of that name was
		// replaced; either way the filter is saved to its default file.
		boolean addedNew;
		
		if(filters.contains(filter)) {//replace the filter
			final AbstractFilter originalFilter = getFilter(filter.getName());
			
			// A built-in is never overwritten. The newcomer gets " New" appended and is added
			// again, so a clash on "X" yields "X New", and another suffix is appended if that name
			// is non-editable too.
			if(originalFilter.isNonEditable()) {
				filter.setName(filter.getName() + " New");
				return addFilter(filter);
			}
			
			// remove() then add() is needed because add() alone would keep the old element that
			// compares equal.
			filters.remove(filter);
			filters.add(filter);
			saveUserFilter(filter);
			addedNew = false;
			
		} else {//add the filter
			filters.add(filter);
			saveUserFilter(filter);
			addedNew = true;
		}
		
		return addedNew;
	}
	
	public String[] getAllFilterNames() {
		final String[] filterArray = new String[filters.size()];
		int index = 0;
		
		// Names come out in the set's sorted order.
		for(final AbstractFilter filter: filters) {
			filterArray[index++] = filter.getName();
		}
		
		return filterArray;
	}
	
	//Load all the user saved filters
	public void loadUserFilters() {
		final File filterDir = Platform.getFiltersDir();
		
		File filterFiles[];
		// A null, missing or empty directory loads nothing. File.listFiles has no defined order,
		// so when two files share a name, which one is kept is not fixed.
		if( (filterDir != null) && filterDir.exists() && ((filterFiles = filterDir.listFiles()) != null) && (filterFiles.length > 0) ) {
			for(final File filterFile: filterFiles) {
				if(filterFile.getName().endsWith(EXTENSION)) {
					final AbstractFilter filter = readFilter(filterFile);
					// Invalid files yield null and are skipped after readFilter has reported them.
					if(filter != null) filters.add(filter);
				}
			}
		}
	}
}
