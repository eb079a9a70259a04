/*
 * Keeps one static sorted set of filters, shared by every instance and seeded with built-in
 * entries marked non-editable, and stores user filters as .flt text files in a per-platform
 * directory. addFilter inserts or replaces an entry and writes it out through saveUserFilter.
 * loadUserFilters scans that directory and parses each file with readFilter, which gathers its
 * key=value lines and passes them to makeFilter to build a time, slice or volume filter from a
 * kernel or a formula. getFilter returns clones rather than the shared entries.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterSlice;
import edu.garsalio.ric.filter.FilterTime;
import edu.garsalio.ric.filter.FilterVolume;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class FilterManager implements Filters
{
	//member vars
	private static TreeSet<Filter> filters;
	
	//member constants
	public static final String EXTENSION = ".flt";
	
	/**
	 * Runs once when the class loads, so the built-in entries are in the set before any instance
	 * method runs.
	 */
	static
	{
		filters = new TreeSet<Filter>();
		
		filters.add(sobel3V);
		filters.add(sobel3H);
		filters.add(laplace4);
		filters.add(gauss5_11);
		filters.add(sliceAverage3);
		filters.add(cubeAverage3);
		
		sobel3V.setAsNonEditable();
		sobel3H.setAsNonEditable();
		laplace4.setAsNonEditable();
		gauss5_11.setAsNonEditable();
		sliceAverage3.setAsNonEditable();
		cubeAverage3.setAsNonEditable();
	}
	
	//public methods
	public String[] getAllFilterNames()
	{
		// The array is sized to the set and filled in the set's sorted order.
		String filterArray[] = new String[filters.size()];
		
		Iterator<Filter> it = filters.iterator();
		
		Filter currentFilter;
		int index = 0;
		
		while(it.hasNext())
		{
			currentFilter = it.next();
			filterArray[index++] = currentFilter.getName();
		}
		
		return filterArray;
	}
	
	/**
	 * Scans for an exact, case-sensitive name match and returns a clone of it. The result is null
	 * when no name matches or when cloning throws.
	 */
	public static Filter getFilter(String name)
	{
		Iterator<Filter> it = filters.iterator();
		
		Filter currentFilter;
		Filter aFilter;
		
		while(it.hasNext())
		{
			currentFilter = it.next();
			
			if(currentFilter.getName().equals(name))
			{
				aFilter = null;
				
				try
				{
					aFilter = (Filter)currentFilter.clone();
				}
				catch(Exception ex)
				{
					return null;
				}
				
				return aFilter;
			}
		}
		
		return null;
	}
	
	//return true if new entry in tree set, otherwise false if replaced
	public boolean addFilter(Filter filter)
	{
		boolean addedNew;
		
		// The match here uses the set's ordering, and getFilter below then looks the entry up by
		// name.
		if(filters.contains(filter))
		{
			Filter originalFilter = getFilter(filter.getName());
			
			// A clash with a non-editable entry renames the incoming filter and retries. For
			// example, a filter named X becomes "X New", and if that also clashes with a
			// non-editable entry it becomes "X New New".
			if(originalFilter.isNonEditable()) //duplicate, non-editable filter in set, create duplicate with ending ' New' and return result of add
			{
				filter.setName(filter.getName()+" New");
				return addFilter(filter);
			}
			
			// TreeSet.add leaves an existing equal element in place, so the old entry must be
			// removed first or the new version would never be stored.
			filters.remove(filter);
			filters.add(filter);
			//write to file
			saveUserFilter(filter);
			
			addedNew = false;
		}
		else
		{
			filters.add(filter);
			//write to file
			saveUserFilter(filter);
			
			addedNew = true;
		}
		
		return addedNew;
	}
	
	//writes the filter to the user's filter dir
	public static void saveUserFilter(Filter filter)
	{
		saveUserFilter(filter, null);
	}
	
	//writes the filter to the given file, or to the user's filter dir if no file is given
	public static void saveUserFilter(Filter filter, File file)
	{
		File filterFile = null;
		File filterDir = null;
		
		// These are the same directories loadUserFilters reads, so a filter saved here is picked
		// up on the next load.
		if (PlatformSpecificSafe.isMac)
		{
			filterDir = new File(System.getProperty("user.home", "") +
					"/Library/Application Support/Mango/Filters",
					"");
		}
		else if (PlatformSpecificSafe.isWindows)
		{
			filterDir = new File(System.getProperty("user.home", "") +
					"\\Application Data\\Mango\\Filters",
					"");
		}
		else if (PlatformSpecificSafe.isUnix)
		{
			filterDir = new File(System.getProperty("user.home", "") + "/Mango/Filters", "");
		}
		
		if(!filterDir.exists())
		{
			// Creates any missing parent directories, so the first save works on a fresh account.
			filterDir.mkdirs();
		}
		
		if(file != null) //user-specified file
		{
			filterFile = file;
		}
		else //default filter dir
		{
			// The file name comes from the filter name plus EXTENSION, so a filter saved under a
			// new name goes to a new file.
			filterFile = new File(filterDir, filter.getName()+EXTENSION);
		}
		
		PrintWriter writer = null;
		
		try
		{
			writer = new PrintWriter(new BufferedWriter(new FileWriter(filterFile)));
			
			//print header
			writer.println("Name=\""+filter.getName()+"\"");
			// Writes one key=value per line, with the name in double quotes. readFilter matches
			// these same prefixes and reads the name between the quotes.
			writer.println("Type="+filter.getTypeAsString());
			writer.println("Normalize="+filter.isNormalize());
			writer.println("Size="+filter.getSize());
			
			if(filter.isFormula()) //save formula
			{
				String formula = filter.getStringFormattedFilter();
				// The regex escape matches the Greek letter pi and writes the plain word pi, so
				// the formula line is stored as ASCII.
				formula = formula.replaceAll("\\u03C0", "pi");
				
				writer.println("Formula="+formula);
			}
			else //save kernel
			{
				writer.println("Kernel="+filter.getStringFormattedFilter());
			}
			
			// PrintWriter never throws IOException, so checkError, which also flushes, is the only
			// way to detect a failed write.
			if(writer.checkError())
				Mango.showErrorDialogStatic("Filter could not be saved!", "Save Filter Error");
		}
		catch(Exception ex)
		{
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			
			Mango.showErrorDialogStatic("Filter could not be saved!", "Save Filter Error");
		}
		finally
		{	
			try
			{
				// If opening the file failed, writer is still null, and the resulting exception is
				// swallowed by the empty catch.
				writer.close();
			}
			catch(Exception ex)
			{}
		}
	}
	
	//used by readFilter
	public static Filter makeFilter(String name, String dimString, String normalize, String sizeString, String kernel, String formula) throws Exception
	{
		// Takes the raw strings collected by readFilter and returns null when no branch below
		// fills a kernel or formula, for example when the type is unrecognised.
		int size = 0;
		boolean isNormalize = false;
		
		float[] filter1D = null;
		float[][] filter2D = null;
		float[][][] filter3D = null;
		float[][] filter1DMultiple = null;
		
		String formula1D = null;
		String formula2D = null;
		String formula3D = null;
		String formula1DMultiple[] = null;
		
		//numDims
		int numDims = 0;
		
		// Any other type string leaves numDims at 0. Then only a single token passes the check
		// below, and it matches no dimension branch.
		if(dimString.equals("TIME"))
			numDims = 1;
		else if(dimString.equals("SLICE"))
			numDims = 2;
		else if(dimString.equals("VOLUME"))
			numDims = 3;
		
		//size
		size = Integer.parseInt(sizeString);
		
		//normalize
		if(normalize.toLowerCase().indexOf("true") != -1)
			isNormalize = true;
		
		//kernel, either a single kernel or one 1D kernel per dimension, separated by '|'
		if(kernel != null)
		{
			String lineSub = kernel;
			
			StringTokenizer tokenizer = new StringTokenizer(lineSub, "|");
			int numTokens = tokenizer.countTokens();
			// Accepts either one combined kernel or one 1D kernel per dimension. For example,
			// SLICE with "(1 2 1)|(1 0 -1)" gives two tokens and so two separate 1D rows.
			boolean valid = numTokens == 1 || numTokens == numDims;
			
			if(!valid)
				throw new Exception("Bad filter format!");
			
			if(numTokens > 1) //multiple kernels
			{
				// Each row has room for size values. More values than that throw
				// ArrayIndexOutOfBoundsException, which readFilter reports, and fewer values leave
				// trailing zeros.
				filter1DMultiple = new float[numTokens][size];
				String valuesSet;
				String values;
				StringTokenizer tokenizerIn;
				int startIndex;
				int endIndex;
				
				int indexOut = 0;
				
				while(tokenizer.hasMoreTokens())
				{
					valuesSet = tokenizer.nextToken();
					
					// Values lie between the first '(' and the last ')'. With no '(' present,
					// indexOf returns -1 and the start becomes 0.
					startIndex = valuesSet.indexOf("(") + 1;
					endIndex = valuesSet.lastIndexOf(")");
					
					values = valuesSet.substring(startIndex, endIndex);
					
					tokenizerIn = new StringTokenizer(values);
					int indexIn = 0;
					
					while(tokenizerIn.hasMoreTokens())
					{
						filter1DMultiple[indexOut][indexIn++] = Float.parseFloat(tokenizerIn.nextToken());
					}
					
					indexOut++;
				}
			}
			else //single kernel
			{
				String line = lineSub;
				
				if(numDims == 1)
				{
					filter1D = new float[size];
					
					int startIndex = line.indexOf("(") + 1;
					int endIndex = line.lastIndexOf(")");
					
					String values = line.substring(startIndex, endIndex);
					
					StringTokenizer tokenizerIn = new StringTokenizer(values);
					int index = 0;
					
					while(tokenizerIn.hasMoreTokens())
					{
						filter1D[index] = Float.parseFloat(tokenizerIn.nextToken());
						index++;
					}
				}
				else if(numDims == 2)
				{
					filter2D = new float[size][size];
					
					int startIndex = line.indexOf("(") + 1;
					int endIndex = line.lastIndexOf(")");
					
					String values = line.substring(startIndex, endIndex);
					
					StringTokenizer tokenizerIn = new StringTokenizer(values);
					int index = 0;
					
					while(tokenizerIn.hasMoreTokens())
					{
						// Values fill the grid row by row. With size 3, value number 5 goes to row
						// 1, column 2.
						filter2D[index/size][index%size] = Float.parseFloat(tokenizerIn.nextToken());
						index++;
					}
				}
				else if(numDims == 3)
				{
					filter3D = new float[size][size][size];
					
					int startIndex = line.indexOf("(") + 1;
					int endIndex = line.lastIndexOf(")");
					
					String values = line.substring(startIndex, endIndex);
					
					StringTokenizer tokenizerIn = new StringTokenizer(values);
					int index = 0;
					
					while(tokenizerIn.hasMoreTokens())
					{
						// Values fill the cube in row-major order. With size 3, value number 13
						// goes to [13/9=1][(13%9=4)/3=1][13%3=1].
						filter3D[index/(size*size)][(index%(size*size))/size][index%size] = Float.parseFloat(tokenizerIn.nextToken());
						index++;
					}
				}
			}
		}
		
		//formula, either a single formula or one 1D formula per dimension, separated by '|'
		if(formula != null)
		{
			String lineSub = formula;
			
			StringTokenizer tokenizer = new StringTokenizer(lineSub, "|");
			int numTokens = tokenizer.countTokens();
			boolean valid = numTokens == 1 || numTokens == numDims;
			
			if(!valid)
				throw new Exception("Bad filter format!");
			
			// Formulas follow the same token rules as kernels, but each piece is kept as text and
			// size is passed to the constructor instead.
			if(numTokens > 1) //multiple formulas
			{
				formula1DMultiple = new String[numTokens];
				String valuesSet;
				int startIndex;
				int endIndex;
				
				int indexOut = 0;
				
				while(tokenizer.hasMoreTokens())
				{
					valuesSet = tokenizer.nextToken();
					
					startIndex = valuesSet.indexOf("(") + 1;
					endIndex = valuesSet.lastIndexOf(")");
					
					formula1DMultiple[indexOut] = valuesSet.substring(startIndex, endIndex);
					
					indexOut++;
				}
			}
			else //single formula
			{
				String line = lineSub;
				
				if(numDims == 1)
				{
					int startIndex = line.indexOf("(") + 1;
					int endIndex = line.lastIndexOf(")");
					
					formula1D = line.substring(startIndex, endIndex);
				}
				else if(numDims == 2)
				{
					int startIndex = line.indexOf("(") + 1;
					int endIndex = line.lastIndexOf(")");
					
					formula2D = line.substring(startIndex, endIndex);
				}
				else if(numDims == 3)
				{
					int startIndex = line.indexOf("(") + 1;
					int endIndex = line.lastIndexOf(")");
					
					formula3D = line.substring(startIndex, endIndex);
				}
			}
		}
		
		//build filter
		Filter filter = null;
		
		// Kernel arrays are checked before formulas, so a file holding both a Kernel and a Formula
		// line builds from the kernel.
		if(filter1D != null)
		{
			filter = new FilterTime(name, filter1D, isNormalize);
		}
		else if(filter2D != null)
		{
			filter = new FilterSlice(name, filter2D, isNormalize);
		}
		else if(filter3D != null)
		{
			filter = new FilterVolume(name, filter3D, isNormalize);
		}
		else if(filter1DMultiple != null)
		{
			if(filter1DMultiple.length == 1)
			{
				filter = new FilterTime(name, filter1DMultiple[0], isNormalize);
			}
			else if(filter1DMultiple.length == 2)
			{
				filter = new FilterSlice(name, filter1DMultiple[0], filter1DMultiple[1], isNormalize);
			}
			else if(filter1DMultiple.length == 3)
			{
				filter = new FilterVolume(name, filter1DMultiple[0], filter1DMultiple[1], filter1DMultiple[2], isNormalize);
			}
		}
		else if(formula1D != null)
		{
			filter = new FilterTime(name, formula1D, size, isNormalize);
		}
		else if(formula2D != null)
		{
			filter = new FilterSlice(name, formula2D, size, isNormalize);
		}
		else if(formula3D != null)
		{
			filter = new FilterVolume(name, formula3D, size, isNormalize);
		}
		else if(formula1DMultiple != null)
		{
			if(formula1DMultiple.length == 1)
			{
				filter = new FilterTime(name, formula1DMultiple[0], size, isNormalize);
			}
			else if(formula1DMultiple.length == 2)
			{
				filter = new FilterSlice(name, formula1DMultiple[0], formula1DMultiple[1], size, isNormalize);
			}
			else if(formula1DMultiple.length == 3)
			{
				filter = new FilterVolume(name, formula1DMultiple[0], formula1DMultiple[1], formula1DMultiple[2], size, isNormalize);
			}
		}
		
		return filter;
	}
	
	/**
	 * Returns null when the file can't be opened or parsed, after showing an error dialog that
	 * names the file.
	 */
	public static Filter readFilter(File file)
	{
		Filter filter = null;
		BufferedReader reader = null;
		
		String formulaString = null;
		String kernelString = null;
		String normalizeString = null;
		String sizeString = null;
		String dimString = null;
		String name = null;
		
		try
		{
			reader = new BufferedReader(new FileReader(file));
			
			int startIndex;
			int endIndex;
			
			// Lines are matched by prefix and unknown lines are skipped. A repeated key overwrites
			// its earlier value.
			for(String line = reader.readLine(); line != null; line = reader.readLine())
			{
				if(line.startsWith("Name="))
				{
					startIndex = line.indexOf("\"") + 1;
					endIndex = line.lastIndexOf("\"");
					
					name = line.substring(startIndex, endIndex);
				}
				else if(line.startsWith("Type="))
				{
					startIndex = line.indexOf("=") + 1;
					
					dimString = line.substring(startIndex);
				}
				else if(line.startsWith("Size="))
				{
					startIndex = line.indexOf("=") + 1;
					
					sizeString = line.substring(startIndex);
				}
				else if(line.startsWith("Normalize="))
				{
					// Reduces the value to exactly "true" or "false" before makeFilter applies its
					// own check.
					if(line.toLowerCase().indexOf("true") != -1)
						normalizeString = "true";
					else
						normalizeString = "false";
				}
				else if(line.startsWith("Kernel="))
				{
					kernelString = line.substring(line.indexOf("=") + 1);
				}
				else if(line.startsWith("Formula="))
				{
					formulaString = line.substring(line.indexOf("=") + 1);
				}
			}
			
			// A missing Type, Size or Normalize line reaches makeFilter as null and makes it
			// throw, which lands in the catch below.
			filter = makeFilter(name, dimString, normalizeString, sizeString, kernelString, formulaString);
			
			// Turns a null result into an exception, so it produces the same error dialog as a
			// parse failure.
			if(filter == null)
				throw new Exception("Filter not successful!");
		}
		catch(Exception ex)
		{
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			
			Mango.showErrorDialogStatic("Not a valid filter! ("+file.getName()+")", "Load Filter Error");
		}
		finally
		{
			try
			{
				// reader is null if the file couldn't be opened, and that exception is swallowed
				// here.
				reader.close();
			}
			catch(Exception ex)
			{}
		}
		
		return filter;
	}
	
	/**
	 * Reads from the same per-platform directory that saveUserFilter writes to. Nothing happens if
	 * the directory is absent or empty.
	 */
	public void loadUserFilters()
	{
		File[] filterFiles;
		File filterDir = null;
		
		if (PlatformSpecificSafe.isMac)
		{
			filterDir = new File(System.getProperty("user.home", "") +
					"/Library/Application Support/Mango/Filters",
					"");
		}
		else if (PlatformSpecificSafe.isWindows)
		{
			filterDir = new File(System.getProperty("user.home", "") +
					"\\Application Data\\Mango\\Filters",
					"");
		}
		else if (PlatformSpecificSafe.isUnix)
		{
			filterDir = new File(System.getProperty("user.home", "") + "/Mango/Filters", "");
		}
		
		if(filterDir != null && filterDir.exists())
		{
			filterFiles = filterDir.listFiles();
			
			if(filterFiles != null && filterFiles.length > 0)
			{
				Filter filter;
				
				for(int ctr = 0; ctr < filterFiles.length; ctr++)
				{
					// Only names ending in EXTENSION are parsed, so other files in the directory
					// are ignored.
					if(filterFiles[ctr].getName().endsWith(EXTENSION))
					{
						//read file and make filter
						filter = readFilter(filterFiles[ctr]);
						
						// A file that fails to parse is skipped. A filter that compares equal to
						// an existing entry leaves that entry unchanged, because TreeSet.add
						// doesn't replace it.
						if(filter != null)
							filters.add(filter);
					}
				}
			}
		}
	}
}
