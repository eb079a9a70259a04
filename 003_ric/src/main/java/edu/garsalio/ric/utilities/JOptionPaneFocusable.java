/*
 * Wraps a JOptionPane in a modal JDialog and gives the caller the pane's answer as an int. The
 * constructors take either a parent Frame or a JOptionPaneUser; the user variants create a
 * temporary Frame to own the dialog and tell the user to update its focus state once the dialog
 * closes. buildDialog adds a property listener that hides and disposes the dialog when the pane's
 * value is set. show packs, positions and displays the dialog, blocks until it closes, then
 * converts the value.
 */
package edu.garsalio.ric.utilities;

import edu.garsalio.ric.mango.DisplayInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

//purpose: provide a generic focusable dialog built around a JOptionPane.
//  notes: JOptionPane is used internally.
public class JOptionPaneFocusable
{
	private JOptionPane jop;
	private JDialog jd;
	private Frame parent;
	/**
	 * Set only by the user constructors; the value listener disposes it and sets it to null, and
	 * that null check limits updateFocusState to one call.
	 */
	private Frame tempFrame;
	/**
	 * Null after a parent Frame constructor, so the centering fallbacks in showAndCenter never
	 * reach the user branch in that case.
	 */
	private JOptionPaneUser user;

	public JOptionPaneFocusable
	(
		JOptionPaneUser aUser,Object dialog,String title,int messageType
	)
	{
		this
		(
			aUser,dialog,title,messageType,null,JOptionPane.OK_CANCEL_OPTION,null,null
		);
	}
	public JOptionPaneFocusable
	(
		JOptionPaneUser aUser,Object dialog,String title,int messageType,Icon icon
	)
	{
		this
		(
			aUser,dialog,title,messageType,icon,JOptionPane.OK_CANCEL_OPTION,null,null
		);
	}
	public JOptionPaneFocusable
	(
		JOptionPaneUser aUser,Object dialog,String title,int messageType
	   ,Icon icon,int optionType
	)
	{
		this
		(
			aUser,dialog,title,messageType,icon,optionType,null,null
		);
	}
	public JOptionPaneFocusable
	(
		JOptionPaneUser aUser,Object dialog,String title,int messageType
	   ,Icon icon,int optionType,Object[] options,Object defaultOption
	)
	{
		user=aUser;
		// No parent Frame is available here, so a fresh Frame owns the modal dialog until the
		// pane's value is set.
		tempFrame=new Frame();
		jd=new JDialog(tempFrame,title,true);
		buildDialog(dialog,messageType,icon,optionType,options,defaultOption);
	}
	public JOptionPaneFocusable(Frame aParent,Object dialog,String title,int messageType)
	{
		this(aParent,dialog,title,messageType,null,JOptionPane.OK_CANCEL_OPTION,null,null);
	}
	public JOptionPaneFocusable(Frame aParent,Object dialog,String title,int messageType,Icon icon)
	{
		this(aParent,dialog,title,messageType,icon,JOptionPane.OK_CANCEL_OPTION,null,null);
	}
	public JOptionPaneFocusable
	(
		Frame aParent,Object dialog,String title,int messageType,Icon icon,int optionType
	)
	{
		this(aParent,dialog,title,messageType,icon,optionType,null,null);
	}
	public JOptionPaneFocusable
	(
		Frame aParent,Object dialog,String title,int messageType
	   ,Icon icon,int optionType,Object[] options,Object defaultOption
	)
	{
		parent=aParent;
		// The dialog is modal, so setVisible(true) in show blocks the calling thread until the
		// value listener hides the dialog.
		jd=new JDialog(parent,title,true);
		buildDialog(dialog,messageType,icon,optionType,options,defaultOption);
	}
	private void buildDialog
	(
		Object dialog,int messageType,Icon icon,int optionType,Object[] options,Object defaultOption
	)
	{
		jop=new JOptionPane(dialog,messageType,optionType,icon,options,defaultOption);
		jop.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));

		jd.setContentPane(jop);
		jd.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);//closing by window is like hitting cancel.
		// Closing the window sets CLOSED_OPTION as the pane's value; this fires the property
		// listener below, and show then returns -1.
		jd.addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent we) {jop.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));} });
		jop.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				String prop = e.getPropertyName();
				// Acts only while the dialog is visible and only on this pane's value property, so
				// other property changes, such as new options, leave the dialog open.
				if (jd.isVisible() && (e.getSource() == jop) && prop.equals(JOptionPane.VALUE_PROPERTY))
				{
					jd.setVisible(false);
					jd.dispose();
					// Only the user variants have a tempFrame, so only they get the
					// updateFocusState call, once.
					if (tempFrame != null) {
						tempFrame.dispose();
						tempFrame = null;
						user.updateFocusState();
					}
				}
			}
		});
	}
	public JOptionPane getJOptionPane(){return jop;}
	public JDialog getJDialog(){return jd;}
	public void setOptions(Object[] options)
	{
		if(jop!=null){jop.setOptions(options);}
	}
	public void setInitialValue(Object val)
	{
		if(jop!=null){jop.setInitialValue(val);}
	}
	public int show(){return show(false);}
	/**
	 * Blocks on the modal setVisible. Afterwards an Integer value is returned as it is, so
	 * clicking OK gives OK_OPTION, 0. Any other value, such as a custom option object or an unset
	 * value, maps to CANCEL_OPTION.
	 */
	public int show(boolean screenCenter)
	{
		showAndCenter(screenCenter);

		jd.setResizable(false);//default to not resizable.
		jd.setVisible(true);

		Object ob=jop.getValue();
		if(ob instanceof Integer){return((Integer)ob).intValue();}
		else{return JOptionPane.CANCEL_OPTION;}
	}
	public void showAndCenter(){showAndCenter(false);}
	public void repack(){jd.pack();}
	/**
	 * Packs first so that centering uses the final size. The order is: the whole screen when
	 * asked, then over the parent Frame, then over the user, then over the screen as a last
	 * fallback.
	 */
	public void showAndCenter(boolean screenCenter)
	{
		jd.pack();
		//the dialog is centered over the window it was called from:
		Dimension jdDim=jd.getSize();
		//if needed, the dialog can be centered over the whole screen:
		if(screenCenter){jd.setLocation(DisplayInfo.getCenterDialogLocation(parent,jdDim));}
		else if(parent!=null){jd.setLocation(DisplayInfo.getCenterDialogLocationRelative(parent,jdDim));}
		else if(user!=null)
		{
			// A user that is also a Component is centered on directly; otherwise only its bounds
			// rectangle is used.
			if(user instanceof Component){jd.setLocation(DisplayInfo.getCenterDialogLocationRelative((Component)user,jdDim));}
			else{jd.setLocation(DisplayInfo.getCenterDialogLocationRelative(user.getBounds(),jdDim));}
		}
		else{jd.setLocation(DisplayInfo.getCenterDialogLocation(parent,jdDim));}
	}
}
