/*
 * Extends JComboBox so that every constructor routes through one shared setup hook, and adds
 * static flags for the operating system family that the JVM reports and a public way to fire the
 * box's action event.
 */
package edu.garsalio.ric.utilities;

import java.awt.Color;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

//purpose: Provides a way to deal with OS differences
//         when utilising JComboBox(es).
public class JComboBoxSpecial extends JComboBox
{
	private static final long serialVersionUID = 1L;

	//gets the os of the user:
	public static final boolean isMac=System.getProperty("os.name","").toUpperCase().indexOf("MAC OS")!=-1;
	/**
	 * Each flag uppercases the os.name property, falling back to an empty string when it is unset,
	 * and tests whether it contains a marker, so case does not matter; "Windows 10" becomes
	 * "WINDOWS 10" and sets this flag.
	 */
	public static final boolean isWindows=System.getProperty("os.name","").toUpperCase().indexOf("WINDOWS")!=-1;
	/**
	 * True when any one of the seven listed family names appears in the uppercased name.
	 */
	public static final boolean isUnix=System.getProperty("os.name","").toUpperCase().indexOf("LINUX")!=-1||System.getProperty("os.name","").toUpperCase().indexOf("SUNOS")!=-1||System.getProperty("os.name","").toUpperCase().indexOf("SOLARIS")!=-1||System.getProperty("os.name","").toUpperCase().indexOf("AIX")!=-1||System.getProperty("os.name","").toUpperCase().indexOf("UNIX")!=-1||System.getProperty("os.name","").toUpperCase().indexOf("FREEBSD")!=-1||System.getProperty("os.name","").toUpperCase().indexOf("IRIX")!=-1;

	public JComboBoxSpecial(){doSpecialStuff();}
	public JComboBoxSpecial(ComboBoxModel aModel)
	{
		super(aModel);
		doSpecialStuff();
	}
	public JComboBoxSpecial(Object[] items)
	{
		super(items);
		doSpecialStuff();
	}
	public JComboBoxSpecial(Object[] items,Color aColor)
	{
		super(items);
		doSpecialStuff(aColor);
	}
	public JComboBoxSpecial(Vector<?> items)
	{
		super(items);
		doSpecialStuff();
	}
	/**
	 * The constructors without a color reach the setup through this overload, with light gray as
	 * the default; only the array-and-color constructor passes its own color.
	 */
	private void doSpecialStuff(){doSpecialStuff(Color.LIGHT_GRAY);}
	@SuppressWarnings("unused") private void doSpecialStuff(Color aColor)
	{
	}
	/**
	 * Makes the protected fireActionEvent callable from other classes, so the box's action
	 * listeners can be notified on demand.
	 */
	public void fireAction(){super.fireActionEvent();}
}
