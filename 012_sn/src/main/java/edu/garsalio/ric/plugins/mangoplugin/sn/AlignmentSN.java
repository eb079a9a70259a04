/*
 * Keeps one alignment record (reference file, operator, orientation, origin, target box, scale
 * factors, pixel sizes, four step flags and an ordered list of 4x4 matrices) and moves it to and
 * from a line-based text file. readFile scans each line for a known key prefix and fills the
 * matching field. writeFile prints those keys back in a fixed order, with the matrices numbered by
 * their place in the list. The orientation string feeds both makeOrientationDescription and
 * makeOrientationCode, so it must be set before writing.
 */
package edu.garsalio.ric.plugins.mangoplugin.sn;

import edu.garsalio.ric.utilities.AppLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class AlignmentSN {

	private String refFile;
	private String dateTime;
	private String user;
	private String orientation;
	private String version;
	/**
	 * Ordered list of 4x4 matrices; list position becomes the "Application #" number that
	 * writeFile prints.
	 */
	private final Vector<double[][]> transforms = new Vector<double[][]>();
	private double scaleX;
	private double scaleY;
	private double scaleZ;
	private double pixelX;
	private double pixelY;
	private double pixelZ;
	private double[] originVals;
	private double[] targetVals;
	private boolean midSag;
	private boolean acpc;
	private boolean origin;
	private boolean scaling;
	/**
	 * Only set by the boolean constructor; when false, writeFile leaves out the ORIGIN and TARGET
	 * BOUNDING BOX lines.
	 */
	private boolean optionsChanged;
	/**
	 * The US symbols force '.' as the decimal separator whatever the default locale is, which
	 * Double.parseDouble in readFile needs when the file is read back.
	 */
	public static final DecimalFormat FMT = new DecimalFormat("0.0000000", new DecimalFormatSymbols(Locale.US));
	public static final DecimalFormat FMT2 = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));
	public static final DecimalFormat FMT3 = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));

	static {
		AlignmentSN.FMT.setDecimalSeparatorAlwaysShown(true);
		AlignmentSN.FMT2.setDecimalSeparatorAlwaysShown(true);
		AlignmentSN.FMT3.setDecimalSeparatorAlwaysShown(true);
	}

	/**
	 * Starts with every field unset and orientation null, so setOrientation must be called before
	 * writeFile.
	 */
	public AlignmentSN(boolean optionsChanged) {
		this.optionsChanged = optionsChanged;
	}

	/**
	 * optionsChanged stays false here, so writing a loaded record drops its origin and target
	 * lines.
	 */
	public AlignmentSN(File file) {
		readFile(file);
	}

	public String getReferenceFile() {
		return refFile;
	}

	public void setReferenceFile(String reference) {
		refFile = reference;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Returns the stored array itself, so changes by the caller alter this record; null until set
	 * or read.
	 */
	public double[] getOrigin() {
		return originVals;
	}

	public void setOrigin(double x, double y, double z) {
		originVals = new double[3];
		originVals[0] = x;
		originVals[1] = y;
		originVals[2] = z;
	}

	public double[] getTargetBoundingBox() {
		return targetVals;
	}

	public void setTargetBoundingBox(double x, double y, double z) {
		targetVals = new double[3];
		targetVals[0] = x;
		targetVals[1] = y;
		targetVals[2] = z;
	}

	/**
	 * Unlike getOrigin, builds a new array on each call, so callers cannot change the stored
	 * scales through it.
	 */
	public double[] getScales() {
		return new double[] { scaleX, scaleY, scaleZ };
	}

	public void setScales(double x, double y, double z) {
		scaleX = x;
		scaleY = y;
		scaleZ = z;
	}

	public double[] getPixelSizes() {
		return new double[] { pixelX, pixelY, pixelZ };
	}

	public void setPixelSizes(double x, double y, double z) {
		pixelX = x;
		pixelY = y;
		pixelZ = z;
	}

	/**
	 * True only when all four steps are flagged done.
	 */
	public boolean isSN() {
		return midSag && acpc && origin && scaling;
	}

	public boolean[] getFlags() {
		return new boolean[] { midSag, acpc, origin, scaling };
	}

	public void setFlags(boolean midSag, boolean acpc, boolean origin,
			boolean scaling) {
		this.midSag = midSag;
		this.acpc = acpc;
		this.origin = origin;
		this.scaling = scaling;
	}

	/**
	 * Stores the caller's array reference, not a copy; call order fixes the numbering on output.
	 */
	public void addTransformStep(double[][] matrix) {
		transforms.add(matrix);
	}

	public int getNumTransformSteps() {
		return transforms.size();
	}

	/**
	 * Vector.elementAt throws for a step outside 0 to getNumTransformSteps() - 1.
	 */
	public double[][] getTransformStep(int step) {
		return transforms.elementAt(step);
	}

	/**
	 * Adds to the current fields rather than clearing them, so matrices are appended to any
	 * already in the list; on a parse error the error is logged and fields read so far are kept.
	 */
	public void readFile(File file) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String input = in.readLine();
			while (input != null) {
				// Each prefix test runs on every line; the key prefixes are distinct enough that
				// one line fills at most one field.
				if (input.startsWith("REFERENCE FILE")) {
					refFile = input.substring(input.indexOf("=") + 1).trim();
				}
				if (input.startsWith("SN VERSION")) {
					version = input.substring(input.indexOf("=") + 1).trim();
				}
				if (input.startsWith("DATE AND TIME")) {
					dateTime = input.substring(input.indexOf("=") + 1).trim();
				}
				if (input.startsWith("OPERATOR ID")) {
					user = input.substring(input.indexOf("=") + 1).trim();
				}
				// "ORIGIN FIXED" is the step flag line, so it is excluded from the coordinate
				// parse.
				if (input.startsWith("ORIGIN")
						&& !input.startsWith("ORIGIN FIXED")) {
					String temp = input.substring(input.indexOf(":") + 1)
							.trim();
					// Values lie between "(" and the first comma, the first and second comma, and
					// the second comma and ")"; "(1.5, 2.0, -3.25)" gives 1.5, 2.0 and -3.25.
					double x = Double.parseDouble(temp.substring(
							temp.indexOf("(") + 1, temp.indexOf(",")).trim());
					double y = Double.parseDouble(temp.substring(
							temp.indexOf(",") + 1,
							temp.indexOf(",", temp.indexOf(",") + 1)).trim());
					double z = Double.parseDouble(temp.substring(
							temp.indexOf(",", temp.indexOf(",") + 1) + 1,
							temp.indexOf(")")).trim());
					originVals = new double[] { x, y, z };
				}
				if (input.startsWith("TARGET BOUNDING BOX")) {
					String temp = input.substring(input.indexOf(":") + 1)
							.trim();
					double x = Double.parseDouble(temp.substring(
							temp.indexOf("(") + 1, temp.indexOf(",")).trim());
					double y = Double.parseDouble(temp.substring(
							temp.indexOf(",") + 1,
							temp.indexOf(",", temp.indexOf(",") + 1)).trim());
					double z = Double.parseDouble(temp.substring(
							temp.indexOf(",", temp.indexOf(",") + 1) + 1,
							temp.indexOf(")")).trim());
					targetVals = new double[] { x, y, z };
				}
				if (input.startsWith("MID-SAGITTAL ALIGNMENT")) {
					// Any text after the colon other than exactly "DONE", such as "NOT DONE",
					// leaves the flag false.
					midSag = input.substring(input.indexOf(":") + 1).trim()
							.equals("DONE");
				}
				if (input.startsWith("AC-PC ALIGNMENT")) {
					acpc = input.substring(input.indexOf(":") + 1).trim()
							.equals("DONE");
				}
				if (input.startsWith("ORIGIN FIXED")) {
					origin = input.substring(input.indexOf(":") + 1).trim()
							.equals("DONE");
				}
				if (input.startsWith("SCALING")) {
					scaling = input.substring(input.indexOf(":") + 1).trim()
							.equals("DONE");
				}
				if (input.startsWith("ORIG FILE DATA ORIENTATION")) {
					// Only the bracketed code is kept; the description text that follows it is
					// rebuilt on write.
					orientation = input
							.substring(input.indexOf("[") + 1,
									input.indexOf("]"));
				}
				if (input.startsWith("PIXEL SIZES:")) {
					// Each of X and Y ends at the next space; "PIXEL SIZES:  X=1.000000
					// Y=0.900000  Z=2.000000" yields 1.0, 0.9 and 2.0, with Z taking the rest of
					// the line.
					pixelX = Double.parseDouble(input.substring(
							input.indexOf("X=") + 2,
							input.indexOf(" ", input.indexOf("X="))));
					pixelY = Double.parseDouble(input.substring(
							input.indexOf("Y=") + 2,
							input.indexOf(" ", input.indexOf("Y="))));
					pixelZ = Double.parseDouble(input
							.substring(input.indexOf("Z=") + 2).trim());
				}
				if (input.startsWith("SCALE FACTORS X, Y, Z:")) {
					// The three factors are on the next three lines, one per line; afterwards
					// input holds the Z line, which matches no later prefix.
					input = in.readLine().trim();
					scaleX = Double.parseDouble(input);
					input = in.readLine().trim();
					scaleY = Double.parseDouble(input);
					input = in.readLine().trim();
					scaleZ = Double.parseDouble(input);
				}
				// Matched anywhere in the line because writeFile indents the header.
				if (input.indexOf("Application #") != -1) {
					int start = 0;
					int end = 0;
					double[][] matrix = new double[4][4];

					input = in.readLine().trim();
					for (int i = 0; i < 4; i++) {
						start = 0;
						end = input.indexOf(" ");
						matrix[i][0] = Double.parseDouble(input.substring(
								start, end));
						// Values are separated by two spaces, so start skips both; for "1.0000000
						// 0.0000000  ..." the first value ends at index 9 and the next starts at
						// 11.
						start = end + 2;
						end = input.indexOf(" ", start);
						matrix[i][1] = Double.parseDouble(input.substring(
								start, end));
						start = end + 2;
						end = input.indexOf(" ", start);
						matrix[i][2] = Double.parseDouble(input.substring(
								start, end));
						start = end + 2;
						matrix[i][3] = Double.parseDouble(input.substring(start)
								.trim());
						// After the fourth row this reads the blank line written after each
						// matrix, so the loop's own readLine moves to the next header.
						input = in.readLine().trim();
					}
					transforms.add(matrix);
				}
				input = in.readLine();
			}
			return;
		} catch (Exception ex) {
			AppLogger.error(ex);
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
				AppLogger.warn(ex);
			}
		}
	}

	public boolean writeFile(File file) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

			out.println("REFERENCE FILE= " + refFile);
			out.println("SN VERSION= " + version);
			out.println("DATE AND TIME= " + dateTime);
			out.println("OPERATOR ID= " + user);

			// Origin and target lines are only written for records made with optionsChanged true.
			if (optionsChanged) {
				if (originVals != null) {
					out.println("ORIGIN: (" + FMT.format(originVals[0])
							+ ", " + FMT.format(originVals[1])
							+ ", " + FMT.format(originVals[2]) + ")");
				}
				if (targetVals != null) {
					out.println("TARGET BOUNDING BOX: ("
							+ FMT.format(targetVals[0])
							+ ", " + FMT.format(targetVals[1])
							+ ", " + FMT.format(targetVals[2]) + ")");
				}
			}
			out.println("MID-SAGITTAL ALIGNMENT: "
					+ (midSag ? "DONE" : "NOT DONE"));
			out.println("AC-PC ALIGNMENT: " + (acpc ? "DONE" : "NOT DONE"));
			out.println("ORIGIN FIXED: " + (origin ? "DONE" : "NOT DONE"));
			out.println("SCALING: " + (scaling ? "DONE" : "NOT DONE"));
			// The flag digits, orientation code and TOTAL APPLICATIONS lines are written for other
			// readers; readFile ignores them.
			out.println("FLAG SET: ");
			out.println((midSag ? "1 " : "0 ") + (acpc ? "1 " : "0 ")
					+ (origin ? "1 " : "0 ") + (scaling ? "1" : "0"));
			out.println(makeOrientationDescription());
			out.println(makeOrientationCode());
			out.println("PIXEL SIZES:  X=" + FMT2.format(pixelX) + "  Y="
					+ FMT2.format(pixelY) + "  Z="
					+ FMT2.format(pixelZ));
			out.println("TOTAL APPLICATIONS= " + transforms.size());
			out.println("SCALE FACTORS X, Y, Z: ");
			out.println("   " + FMT3.format(scaleX));
			out.println("   " + FMT3.format(scaleY));
			out.println("   " + FMT3.format(scaleZ));
			out.println("TRANSFORMATION MATRICES: ");
			if (transforms != null) {
				Enumeration<double[][]> e = transforms.elements();
				int count = 0;
				while (e.hasMoreElements()) {
					double[][] temp = e.nextElement();
					// Numbers start at 0 and follow list order, matching the header that readFile
					// looks for.
					out.println("     Application #" + count);
					out.println("        " + FMT.format(temp[0][0])
							+ "  " + FMT.format(temp[0][1]) + "  "
							+ FMT.format(temp[0][2]) + "  "
							+ FMT.format(temp[0][3]));
					out.println("        " + FMT.format(temp[1][0])
							+ "  " + FMT.format(temp[1][1]) + "  "
							+ FMT.format(temp[1][2]) + "  "
							+ FMT.format(temp[1][3]));
					out.println("        " + FMT.format(temp[2][0])
							+ "  " + FMT.format(temp[2][1]) + "  "
							+ FMT.format(temp[2][2]) + "  "
							+ FMT.format(temp[2][3]));
					out.println("        " + FMT.format(temp[3][0])
							+ "  " + FMT.format(temp[3][1]) + "  "
							+ FMT.format(temp[3][2]) + "  "
							+ FMT.format(temp[3][3]));
					out.println();
					count++;
				}
			}
		} catch (Exception ex) {
			AppLogger.error(ex);
			return false;
		} finally {
			try {
				out.close();
			} catch (Exception ex) {
				AppLogger.warn(ex);
			}
		}
		// PrintWriter keeps write errors, such as a full disk, to itself until asked.
		return !out.checkError();
	}

	/**
	 * Assumes three axis letters followed by their three signs, each sign three places after its
	 * letter: in "XYZ+--" the Z sign is at index 5, '-', giving SUPERIOR.
	 */
	public String makeOrientationDescription() {
		String output = "";
		output += "ORIG FILE DATA ORIENTATION [" + orientation + "]: ";

		// Index 2 is the third axis letter, read as the slice plane; any other letter adds no
		// plane text.
		if (orientation.charAt(2) == 'Z') {
			output += "TRANSAXIAL, ";
		} else if (orientation.charAt(2) == 'Y') {
			output += "CORONAL, ";
		} else if (orientation.charAt(2) == 'X') {
			output += "SAGAITTAL, ";
		}

		if (orientation.charAt(orientation.indexOf("Z") + 3) == '-') {
			output += "SUPERIOR, ";
		} else {
			output += "INFERIOR, ";
		}

		if (orientation.charAt(orientation.indexOf("X") + 3) == '+') {
			output += "LEFT, ";
		} else {
			output += "RIGHT, ";
		}

		if (orientation.charAt(orientation.indexOf("Y") + 3) == '-') {
			output += "ANTERIOR";
		} else {
			output += "POSTERIOR";
		}

		return output;
	}

	/**
	 * Worked case "XYZ+--": plane Z sets 1, temp[0] is 'X', then '+' at 3 adds 8, '-' at 4 adds
	 * 0x10 and '-' at 5 adds 4, giving 29.
	 */
	public int makeOrientationCode() {
		// low bits give the slice plane, 0x04, 0x08 and 0x10 mark axis directions
		int output = 0;
		char[] temp = orientation.toCharArray();

		switch (temp[2]) {
		case 'X':
			// find X ROW
			output = 2;
			// Which sign position maps to which bit depends on the order of the first two letters,
			// so each plane has two branches.
			if (temp[0] == 'Y') {
				if (temp[3] == '-') {
					output |= 0x10;
				} if (temp[4] == '-') {
					output |= 4;
				} if (temp[5] == '+') {
					output |= 8;
				}
			} else {
				if (temp[3] == '-') {
					output = output | 4;
				} if (temp[4] == '-') {
					output |= 0x10;
				} if (temp[5] == '+') {
					output |= 8;
				}

			}
			break;
		case 'Y':
			// find Y ROW
			output = 3;
			if (temp[0] == 'X') {
				if (temp[3] == '+') {
					output |= 8;
				} if (temp[4] == '-') {
					output |= 4;
				} if (temp[5] == '-') {
					output |= 0x10;
				}
			} else {
				if (temp[3] == '-') {
					output |= 4;
				} if (temp[4] == '+') {
					output |= 8;
				} if (temp[5] == '-') {
					output |= 0x10;
				}
			}
			break;
		case ('Z'):
			// find Z ROW
			output = 1;
			if (temp[0] == 'X') {
				if (temp[3] == '+') {
					output |= 8;
				} if (temp[4] == '-') {
					output |= 0x10;
				} if (temp[5] == '-') {
					output |= 4;
				}
			} else {
				if (temp[3] == '-') {
					output |= 0x10;
				} if (temp[4] == '+') {
					output |= 8;
				} if (temp[5] == '-') {
					output |= 4;
				}
			}
			break;
		// An unknown plane letter returns 0.
		default:
			break;
		}
		return output;
	}

	/**
	 * Scales and pixel sizes use Double's own text form, while matrices use FMT, so the two differ
	 * in digits.
	 */
	@Override
	public String toString() {
		String temp = "";
		temp += refFile + "\n";
		temp += dateTime + "\n";
		temp += user + "\n";
		temp += orientation + "\n";
		temp += version + "\n";
		temp += "Scales: " + scaleX + " " + scaleY + " " + scaleZ + "\n";
		temp += "Pixels: " + pixelX + " " + pixelY + " " + pixelZ + "\n";
		temp += "Flags: " + midSag + " " + acpc + " " + origin + " " + scaling
				+ "\n";
		if (transforms != null) {
			Enumeration<double[][]> e = transforms.elements();
			int count = 0;
			while (e.hasMoreElements()) {
				double[][] temp2 = e.nextElement();
				temp += "Application# " + count + "\n";
				temp += FMT.format(temp2[0][0]) + " "
						+ FMT.format(temp2[0][1]) + " "
						+ FMT.format(temp2[0][2]) + " "
						+ FMT.format(temp2[0][3]) + "\n";
				temp += FMT.format(temp2[1][0]) + " "
						+ FMT.format(temp2[1][1]) + " "
						+ FMT.format(temp2[1][2]) + " "
						+ FMT.format(temp2[1][3]) + "\n";
				temp += FMT.format(temp2[2][0]) + " "
						+ FMT.format(temp2[2][1]) + " "
						+ FMT.format(temp2[2][2]) + " "
						+ FMT.format(temp2[2][3]) + "\n";
				temp += FMT.format(temp2[3][0]) + " "
						+ FMT.format(temp2[3][1]) + " "
						+ FMT.format(temp2[3][2]) + " "
						+ FMT.format(temp2[3][3]) + "\n";
				count++;
			}
		}
		return temp;
	}
}
