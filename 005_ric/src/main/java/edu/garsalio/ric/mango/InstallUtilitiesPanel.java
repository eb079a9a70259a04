/*
 * Provides a Swing panel that installs command-line launchers for a fixed set of utilities and
 * helps put them on the shell path. The constructor picks a platform-specific jar path and builds
 * a read-only log area above a directory row. The Show and Install buttons are built but not added
 * here; callers fetch them through getters. One actionPerformed routes every button and menu item
 * by action command to install, addToPath or showProgram. All of these report through print, which
 * appends to the log and flags the scroll listener to jump to the bottom. On Windows, directories
 * are resolved under a Cygwin home: a Windows-form path for file access and a POSIX-form path
 * inside the written shell lines.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.FileChooserOpen;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Listens to its own buttons and popup items as ActionListener, and to its popup as
 * PopupMenuListener so it can record when the menu was canceled.
 */
public class InstallUtilitiesPanel extends JPanel implements ActionListener, PopupMenuListener {
  private static final long serialVersionUID = 1L;
  
  private JTextField binDir;
  private JTextArea textArea;
  private JButton showButton, openFile, bashButton, installButton;
  private JPopupMenu popup;
  private JScrollBar scrollBar;
  /**
   * Classpath written into every launcher; set once in the constructor, and left null if none of
   * the platform flags is set.
   */
  private String jarLocation;
  /**
   * Time in milliseconds of the last popup cancel, compared in actionPerformed to keep Show from
   * reopening the menu within 250 ms.
   */
  private long popupTimeCanceled;
  /**
   * Set by print and cleared by the scroll listener, so the view jumps to the bottom once per
   * printed message.
   */
  private boolean addedNewLine;
  
  private static final Color BACKGROUND = Color.LIGHT_GRAY; 
  /**
   * Resolved relative to RawImageDialog's package, not this class's.
   */
  private static final ImageIcon OPEN_ICON = new ImageIcon(RawImageDialog.class.getResource("images/icon_open.gif"));
  
  private static final String JAR_MAC = "/Applications/Mango.app/Contents/Resources/Java/Mango.jar"; 
  private static final String JAR_WINDOWS = PlatformSpecific.WINDOWS_EXE_DIR + "Mango.jar";
  private static final String JAR_UNIX = PlatformSpecific.JAR_DIR + "/Mango.jar";
  
  /**
   * POSIX form of the Cygwin home, used only inside the MANGOBIN lines appendToFile writes; it
   * ends in "/home/" if user.name is unset.
   */
  private static final String CYGWIN_HOME = "/home/" + System.getProperty("user.name", "");
  /**
   * Windows form of the same home, used for actual file access (install target, chooser start,
   * startup-file location).
   */
  private static final String CYGWIN_WINDOWS_HOME = "C:\\cygwin\\home\\" + System.getProperty("user.name", "");
  
  /**
   * UTILITY_NAMES, MEM_ARGS and UTILITY_CLASSES are parallel: index i gives a launcher's file
   * name, its JVM flags and its main class. They must keep the same length and order, because
   * writeFile reads all three by one index and popup commands "show0".."show10" carry that index.
   * Example: index 9 writes vols2series with the larger heap flags and the GroupVolumes class.
   */
  protected static final String[] UTILITY_NAMES = {
    "applytransform",
    "convert2avw",
    "convert2des",
    "convert2nii",
    "genheader",
    "imageinfo",
    "mango",
    "resizer",
    "roi2nii",
    "vols2series",
    "makeroi"
  };
  
  /**
   * Each entry is pasted unquoted into the script, so the shell splits it into separate JVM
   * options.
   */
  protected static final String[] MEM_ARGS = {
    "-Xms8M -Xmx256M -XX:MaxDirectMemorySize=512M",
    "-Xms8M -Xmx256M -XX:MaxDirectMemorySize=512M",
    "-Xms8M -Xmx256M -XX:MaxDirectMemorySize=512M",
    "-Xms8M -Xmx256M -XX:MaxDirectMemorySize=512M",
    "-Xms8M -Xmx256M -XX:MaxDirectMemorySize=512M",
    "-Xms8M -Xmx256M -XX:MaxDirectMemorySize=512M",
    "-Xms8M -Xmx256M -XX:MaxDirectMemorySize=512M",
    "-Xms8M -Xmx256M -XX:MaxDirectMemorySize=512M",
    "-Xms8M -Xmx256M -XX:MaxDirectMemorySize=512M",
    "-Xms64M -Xmx512M -XX:MaxDirectMemorySize=1536M",
    "-Xms8M -Xmx256M -XX:MaxDirectMemorySize=512M"
  };
  
  protected static final String[] UTILITY_CLASSES = {
    "edu.garsalio.ric.cli.applytransform.ApplyTransform",
    "edu.garsalio.ric.cli.convert2avw.Convert2AVW",
    "edu.garsalio.ric.cli.convert2des.Convert2NEMA",
    "edu.garsalio.ric.cli.convert2nii.Convert2NIFTI",
    "edu.garsalio.ric.cli.genheader.GenerateHeader",
    "edu.garsalio.ric.cli.imageinfo.ImageInfo",
    "edu.garsalio.ric.mango.MangoClient",
    "edu.garsalio.ric.cli.newmat.Newmat",
    "edu.garsalio.ric.cli.roi2nii.ROI2Image",
    "edu.garsalio.ric.cli.groupvolumes.GroupVolumes",
    "edu.garsalio.ric.cli.makeroi.CreateROI"
  };
  
  /**
   * Both lines expand a MANGOBIN variable that appendToFile defines earlier on the same written
   * line. appendToFile recognises them by reference, so callers must pass these exact constants.
   */
  protected static final String BASH_PATH = "PATH=${MANGOBIN}:${PATH}; export PATH";
  protected static final String CSH_PATH = "setenv PATH ${MANGOBIN}:${PATH}";
  
  public InstallUtilitiesPanel(Mango aMango) {
    if (PlatformSpecificSafe.isMac) jarLocation = JAR_MAC;
    else if (PlatformSpecificSafe.isWindows) {
      String jarWindows = JAR_WINDOWS;
      // Regex replace: the pattern matches one backslash, and the replacement writes two. For
      // example, C:\A\Mango.jar becomes C:\\A\\Mango.jar, and bash turns each unquoted pair back
      // into one backslash when the script runs.
      jarWindows = jarWindows.replaceAll("\\\\", "\\\\\\\\");
      jarLocation = jarWindows;
    }
    else if (PlatformSpecificSafe.isUnix) jarLocation = JAR_UNIX;
    
    textArea = new JTextArea(20, 40);
    textArea.setFont(Constants.FONT_REGULAR);
    // Caps the area at its 20-row by 40-column preferred size so the BoxLayout does not stretch
    // it.
    textArea.setMaximumSize(textArea.getPreferredSize());
    textArea.setEditable(false);
    textArea.setWrapStyleWord(true);
    textArea.setLineWrap(true);
    JScrollPane scroller = new JScrollPane(textArea);
    scrollBar = scroller.getVerticalScrollBar();
    // Fires on every scrollbar adjustment, including ones the user makes. Acting only while
    // addedNewLine is set, and clearing it right after, means a later manual scroll is not pulled
    // back to the bottom.
    scrollBar.addAdjustmentListener(new AdjustmentListener() {
      @Override
      public void adjustmentValueChanged(AdjustmentEvent ae) {
        if (addedNewLine == true) {
          // Scroll down to bottom
          scrollBar.setValue(scrollBar.getMaximum() - scrollBar.getVisibleAmount());
          addedNewLine = false;
        }
      }
    });
    
    // On Windows the field holds a path relative to the Cygwin home, so the label shows that home
    // as a prefix.
    JLabel binDirLabel = new JLabel("Location: " + (PlatformSpecificSafe.isWindows ? "/home/" + System.getProperty("user.name", "") + "/" : ""));
    binDirLabel.setFont(Constants.FONT_REGULAR);
    binDirLabel.setBackground(BACKGROUND);
    // Default target is ~/bin on Mac and Unix. On Windows it is the bare name "bin", later joined
    // to CYGWIN_WINDOWS_HOME.
    if (PlatformSpecificSafe.isMac || PlatformSpecificSafe.isUnix) binDir = new JTextField(new File(System.getProperty("user.home", ""), "bin").toString(), 30);
    else if (PlatformSpecificSafe.isWindows) binDir = new JTextField("bin", 30);
    binDir.setFont(Constants.FONT_REGULAR);
    binDir.setMaximumSize(binDir.getPreferredSize());
    openFile = new JButton(OPEN_ICON);
    openFile.setBackground(Constants.INSIDE_PANEL_COLOR);
    openFile.setActionCommand("file");
    openFile.addActionListener(this);
    openFile.setFocusable(false);
    openFile.setPreferredSize(new Dimension(25, 22));
    openFile.setBackground(Color.WHITE);
    openFile.setForeground(Color.LIGHT_GRAY);
    openFile.setContentAreaFilled(false);
    openFile.setBorder(BorderFactory.createRaisedBevelBorder());
    bashButton = new JButton("Add To Path");
    bashButton.setActionCommand("path");
    bashButton.addActionListener(this);
    bashButton.setFont(Constants.FONT_REGULAR);
    bashButton.setFocusable(false);
    bashButton.setBackground(BACKGROUND);
    
    JPanel binDirPanel = new JPanel();
    binDirPanel.setLayout(new BoxLayout(binDirPanel, BoxLayout.X_AXIS));
    binDirPanel.add(Box.createHorizontalStrut(4));
    binDirPanel.add(binDirLabel);
    binDirPanel.add(binDir);
    binDirPanel.add(Box.createHorizontalStrut(2));
    binDirPanel.add(openFile);
    binDirPanel.add(Box.createHorizontalStrut(4));
    binDirPanel.add(bashButton);
    binDirPanel.add(Box.createHorizontalStrut(4));
    binDirPanel.setBackground(BACKGROUND);
    
    JPanel textAreaPanel = new JPanel();
    textAreaPanel.setLayout(new BoxLayout(textAreaPanel, BoxLayout.X_AXIS));
    textAreaPanel.add(scroller);
    textAreaPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    textAreaPanel.setBackground(BACKGROUND);
    
    // Stacks the log area above the directory row, with a small strut at the bottom.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBackground(BACKGROUND);
    setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    add(textAreaPanel);
    add(binDirPanel);
    add(Box.createVerticalStrut(4));
    
    // Runs after binDir exists, because printInstructions reads its text. The buttons and popup
    // must exist before any action event reaches actionPerformed.
    makeShowButton();
    makeInstallButton();
    makePopupMenu();
    printInstructions();
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    String command = ae.getActionCommand();
    if (command.equals("show")) {
      // If the popup was canceled less than 250 ms ago, this click is the one that dismissed it,
      // so the menu is not reopened; clicking Show therefore toggles the menu. It opens 35 pixels
      // below the button's top.
      long timeSinceCancel = new Date().getTime() - popupTimeCanceled;
      if (timeSinceCancel > 250) popup.show(showButton, 2, 35); 
    }
    else if (command.equals("file")) {
      File selectedFile = null;
      // The chooser starts at the current field value on Mac and Unix, and at the Cygwin home on
      // Windows.
      if (PlatformSpecificSafe.isMac || PlatformSpecificSafe.isUnix) selectedFile = new File(binDir.getText());
      else if (PlatformSpecificSafe.isWindows) selectedFile = new File(CYGWIN_WINDOWS_HOME);
      
      if (PlatformSpecificSafe.isMac) selectedFile = FileChooserOpen.makeMacintoshOpenFolderChooser(Mango.getInstance().getToolBox(), selectedFile.toString());
      else if (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix) selectedFile = FileChooserOpen.makeWindowsOpenFolderChooser(null, selectedFile.toString());
      // A null result, such as a canceled chooser, leaves the field unchanged.
      if (selectedFile != null) {
        if (PlatformSpecificSafe.isMac || PlatformSpecificSafe.isUnix) binDir.setText(selectedFile.toString());
        else if (PlatformSpecificSafe.isWindows) binDir.setText(selectedFile.getName());
      }
    }
    else if (command.equals("install")) install();
    else if (command.indexOf("show") != -1) {
      File location = null;
      if (PlatformSpecificSafe.isMac || PlatformSpecificSafe.isUnix) location = new File(binDir.getText());
      else if (PlatformSpecificSafe.isWindows) location = new File(CYGWIN_WINDOWS_HOME + "\\" + new File(binDir.getText()).toString());
      // Strips the four-letter "show" prefix: "show10" gives index 10.
      int index = Integer.parseInt(command.substring(4));
      showProgram(location, index);
    }
    else if (command.equals("path")) addToPath();
  }
  
  private void makeShowButton() {
    showButton = new JButton("Show");
    showButton.setActionCommand("show");
    showButton.addActionListener(this);
    showButton.setFocusable(false);
  }
  
  public JButton getShowButton() {
    return showButton;
  }
  
  private void makeInstallButton() {
    installButton = new JButton("Install");
    installButton.setActionCommand("install");
    installButton.addActionListener(this);
    installButton.setFocusable(false);
  }
  
  public JButton getInstallButton() {
    return installButton;
  }
  
  public void makePopupMenu() {
    popup = new JPopupMenu();
    for (int ctr = 0; ctr < UTILITY_NAMES.length; ctr++) {
      JMenuItem mi = new JMenuItem(UTILITY_NAMES[ctr]);
      mi.setActionCommand("show" + ctr);
      mi.addActionListener(this);
      popup.add(mi);
    } 
    popup.addPopupMenuListener(this);
  }

  @Override
  public void popupMenuCanceled(PopupMenuEvent pme) {
    if (pme.getSource() == popup) popupTimeCanceled = new Date().getTime();
  }
  
  @Override
  public void popupMenuWillBecomeVisible(PopupMenuEvent pme) { }

  @Override
  public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) { }
  
  /**
   * Creates the target directory if needed, deletes any earlier launchers, then writes all of
   * them. A failed mkdirs returns early, and a declined Cygwin prompt skips the trailing blank
   * line. writeFile catches its own errors, so one failed script does not stop the rest.
   */
  private void install() {
    if (PlatformSpecificSafe.isWindows) {
      if (!hasCygwin()) {
        int response = JOptionPane.showConfirmDialog(this, "Cygwin was not found at C:\\cygwin.  Do you wish to continue?", "Cygwin not found", JOptionPane.YES_NO_OPTION);
        if (response != JOptionPane.YES_OPTION) return;
      }
    }
    
    try {
      File location = null;
      if (PlatformSpecificSafe.isMac || PlatformSpecificSafe.isUnix) location = new File(binDir.getText());
      else if (PlatformSpecificSafe.isWindows) location = new File(CYGWIN_WINDOWS_HOME + "\\" + new File(binDir.getText()).toString());
      // mkdirs also creates missing parents; if it fails, nothing is written.
      if (!location.exists()) {
        boolean success = location.mkdirs();
        if (!success) {
          print("Error: Could not create directory at " + location.toString());
          return;
        }
        else print("Created directory at " + location.toString());
      }
      // A delete that fails only warns; writeFile still opens the same file with a plain
      // FileWriter, which overwrites its contents.
      removeOldFiles(location);
      for (int ctr = 0; ctr < UTILITY_NAMES.length; ctr++) writeFile(location, ctr);
    }
    catch (Exception ex) {
      System.err.println(ex.getMessage());
      print("Error: " + ex.getMessage());
    }

    print("");
  }
  
  /**
   * Touches only files named in UTILITY_NAMES, so other files in the directory survive.
   */
  private void removeOldFiles(File location) {
    for (int ctr = 0; ctr < UTILITY_NAMES.length; ctr++) {
      File file = new File(location.toString(), UTILITY_NAMES[ctr]);
      if (file.exists()) {
        boolean success = file.delete();
        if (success) print("Removed file " + file.toString());
        else print("Warning: Could not remove file " + file.toString());
      }
    } 
  }

  /**
   * The flag is set before the append so the scrollbar adjustment the append triggers scrolls to
   * the bottom.
   */
  private void print(String string) {
    addedNewLine = true;
    textArea.append(string + "\n");
  }
  
  /**
   * Writes a two-line bash script, for example "java -Xms8M ... -cp <jar> <class> "$@"". It then
   * marks the script executable on Mac and Unix. Line ends are written as explicit '\n' rather
   * than println, so the script has Unix line endings on every platform, Windows included.
   */
  private void writeFile(File dir, int index) {
    PrintWriter writer = null;
    File file = new File(dir.toString(), UTILITY_NAMES[index]);
    try {
      final char linefeed = '\n';
      writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
      // Each script is a bash launcher: java with that utility's memory flags, Mango.jar on the
      // classpath, and the main class. "$@" forwards the script's arguments.
      writer.print("#!/bin/bash");
      writer.print(linefeed);
      writer.print("java " + MEM_ARGS[index] + " -cp " + jarLocation + " " + UTILITY_CLASSES[index] + " \"$@\"");
      writer.print(linefeed);
      print("Wrote file " + file.toString());
    }
    catch (Exception ex) {
      System.err.println(ex.getMessage());
      print("Error: " + ex.getMessage());
    }
    finally {
      // writer is still null if FileWriter threw; the resulting exception is swallowed here.
      try { writer.close(); }
      catch (Exception ex) { }
    }
    
    // Mode 755 gives the owner read, write and execute, and everyone else read and execute. The
    // process is started but not waited for.
    try { if (PlatformSpecificSafe.isMac || PlatformSpecificSafe.isUnix) Runtime.getRuntime().exec(new String[] {"chmod", "755", file.toString()}); }
    catch (Exception ex) { 
      System.err.println(ex.getMessage());
      print("Error: (Permissions error) " + ex.getMessage());
    }
  }
  
  /**
   * Runs the installed launcher with no arguments and copies its standard error, line by line,
   * into the log; standard output is not read. readLine blocks until the process closes that
   * stream, and this runs from actionPerformed, so the panel does not repaint until then.
   */
  private void showProgram(File dir, int index) {
    String processName = UTILITY_NAMES[index];
    File processFile = new File(dir, processName);
    BufferedReader br = null;
    if (!processFile.exists()) print("Error: This file was not found: " + processFile);
    else {
      print(processFile.toString());
      try {
        ProcessBuilder pb = new ProcessBuilder(processFile.toString());
        Process process = pb.start();
        br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String line;
        while ((line = br.readLine()) != null) print(line);
        print("");
      }
      catch (Exception ex) {
        System.err.println(ex.getMessage());
        print("Error: " + ex.getMessage());
      }
      finally {
        try { br.close(); }
        catch (Exception ex) { }
      }
    }
  }
  
  /**
   * Appends a MANGOBIN/PATH line to one login file per shell family, backing it up first. For bash
   * the first existing of .bash_profile, .bash_login and .profile is chosen, matching bash's login
   * lookup order. For csh the first of .tcshrc, .cshrc and .login is used. If none exists,
   * .bash_profile or .cshrc is created. .bashrc is always appended to as well. Each click appends
   * again and makes a new backup.
   */
  private void addToPath() {
    if (PlatformSpecificSafe.isWindows) {
      if (!hasCygwin()) {
        int response = JOptionPane.showConfirmDialog(this, "Cygwin was not found at C:\\cygwin.  Do you wish to continue?", "Cygwin not found", JOptionPane.YES_NO_OPTION);
        if (response != JOptionPane.YES_OPTION) return;
      }
    }
    
    File userHome = null;
    if (PlatformSpecificSafe.isMac || PlatformSpecificSafe.isUnix) userHome = new File(System.getProperty("user.home", ""));
    else if (PlatformSpecificSafe.isWindows) userHome = new File(CYGWIN_WINDOWS_HOME);
    
    // Used as-is only on Mac and Unix. On Windows, appendToFile ignores it and builds the path
    // from CYGWIN_HOME and the field text.
    File location = new File(binDir.getText());
    File bashProfile = new File(userHome.toString(), ".bash_profile");
    File bashrc = new File(userHome.toString(), ".bashrc");
    File bashLogin = new File(userHome.toString(), ".bash_login");
    File profile = new File(userHome.toString(), ".profile");
    File cshrc = new File(userHome.toString(), ".cshrc");
    File tcshrc = new File(userHome.toString(), ".tcshrc");
    File login = new File(userHome.toString(), ".login");
    
    // Existence is recorded before any writing, because the fallback branches create files by
    // appending to them.
    boolean has_bashProfile = bashProfile.exists();
    boolean has_bashrc = bashrc.exists();
    boolean has_bashLogin = bashLogin.exists();
    boolean has_profile = profile.exists();
    boolean has_cshrc = cshrc.exists();
    boolean has_tcshrc = tcshrc.exists();
    boolean has_login = login.exists();
    
    print("Updating BASH initialization files...");
    if (has_bashProfile) {
      // The backup is taken before the append so it holds the content from before the edit.
      File file = backupFile(bashProfile);
      appendToFile(bashProfile, location, BASH_PATH);
      print("Backing up " + bashProfile.toString() + " to " + file.toString());
      print("Editing " + bashProfile.toString());
    }
    else if (has_bashLogin) {
      File file = backupFile(bashLogin);
      appendToFile(bashLogin, location, BASH_PATH);
      print("Backing up " + bashLogin.toString() + " to " + file.toString());
      print("Editing " + bashLogin.toString());
    }
    else if (has_profile) {
      File file = backupFile(profile);
      appendToFile(profile, location, BASH_PATH);
      print("Backing up " + profile.toString() + " to " + file.toString());
      print("Editing " + profile.toString());
    }
    else {
      appendToFile(bashProfile, location, BASH_PATH);
      print("Initialization files were not found: " + bashProfile.toString() + " " + bashLogin.toString() +  " " + profile.toString());
      print("Writing " + bashProfile.toString());
    }
    // .bashrc is edited in addition to the login file, independent of which login file was chosen
    // above.
    if (has_bashrc) {
      File file = backupFile(bashrc);
      appendToFile(bashrc, location, BASH_PATH);
      print("Backing up " + bashrc.toString() + " to " + file.toString());
      print("Editing " + bashrc.toString());
    }
    else {
      appendToFile(bashrc, location, BASH_PATH);
      print("Writing " + bashrc.toString());
    }
    print("");
    print("Updating C-shell initialization files...");
    if (has_tcshrc) {
      File file = backupFile(tcshrc);
      appendToFile(tcshrc, location, CSH_PATH);
      print("Backing up " + tcshrc.toString() + " to " + file.toString());
      print("Editing " + tcshrc.toString());
    }
    else if (has_cshrc) {
      File file = backupFile(cshrc);
      appendToFile(cshrc, location, CSH_PATH);
      print("Backing up " + cshrc.toString() + " to " + file.toString());
      print("Editing " + cshrc.toString());
    }
    else if (has_login) {
      File file = backupFile(login);
      appendToFile(login, location, CSH_PATH);
      print("Backing up " + login.toString() + " to " + file.toString());
      print("Editing " + login.toString());
    }
    else {
      appendToFile(cshrc, location, CSH_PATH);
      print("Initialization files were not found: " + tcshrc.toString() + " " + cshrc.toString() +  " " + login.toString());
      print("Writing " + cshrc.toString());
    }
    print("");
  }
  
  /**
   * Checks only the fixed C:\cygwin location; Cygwin installed anywhere else counts as missing.
   */
  private boolean hasCygwin() {
    File cygwinDir = new File("C:\\cygwin");
    return cygwinDir.exists();
  }
  
  /**
   * Picks the first free backup name: name.backup, then name.backup2, name.backup3 and so on. It
   * copies the file line by line with println, so the copy's line endings follow the platform
   * separator rather than the source. The chosen File is returned even when the copy failed.
   */
  private File backupFile(File file) {
    BufferedReader reader = null;
    PrintWriter writer = null;
    File backupFile = new File(file.getParent(), file.getName() + ".backup");
    int ctr = 2;
    while (backupFile.exists()) {
      backupFile = new File(file.getParent(), file.getName() + ".backup" + ctr);
      ctr++;
    }
    try {
      reader = new BufferedReader(new FileReader(file));
      writer = new PrintWriter(new BufferedWriter(new FileWriter(backupFile)));
      String line = reader.readLine();
      while (line != null) {
        writer.println(line);
        line = reader.readLine();
      }
    }
    catch (Exception ex) {
      System.err.println(ex.getMessage());
      print("Error: " + ex.getMessage());
    }
    finally {
      try { reader.close(); }
      catch (Exception ex) { }
      try { writer.close(); }
      catch (Exception ex) { }
    }
    return backupFile;
  }
  
  /**
   * The constants are compared with == on purpose. An equal string that is not the same object is
   * written unchanged, without the MANGOBIN prefix. Example on Unix with dir /home/u/bin:
   * "MANGOBIN=/home/u/bin; PATH=${MANGOBIN}:${PATH}; export PATH".
   */
  private void appendToFile(File file, File dir, String line) {
    PrintWriter writer = null;
    try {
      // The true flag opens the file in append mode, creating it if it does not exist.
      writer = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
      
      if (line == BASH_PATH) {
        if (PlatformSpecificSafe.isMac || PlatformSpecificSafe.isUnix) line = "MANGOBIN=" + dir.toString() + "; " + line;
        else if (PlatformSpecificSafe.isWindows) line = "MANGOBIN=" + CYGWIN_HOME + "/" + binDir.getText() + "; " + line;
      }
      else if (line == CSH_PATH) {
        if (PlatformSpecificSafe.isMac || PlatformSpecificSafe.isUnix) line = "setenv MANGOBIN " + dir.toString() + "; " + line;
        else if (PlatformSpecificSafe.isWindows) line = "setenv MANGOBIN " + CYGWIN_HOME + "/" + binDir.getText() + "; " + line;
      }
      
      final char linefeed = '\n';
      // The leading linefeed starts the added line on a fresh line even when the file lacks a
      // trailing newline.
      writer.print(linefeed);
      writer.print(line);
      writer.print(linefeed);
    }
    catch (Exception ex) {
      System.err.println(ex.getMessage());
      print("Error: " + ex.getMessage());
    }
    finally {
      try { writer.close(); }
      catch (Exception ex) { }
    }
  }
  
  /**
   * Quotes the current field value as the default directory, so it must run after binDir is filled
   * in.
   */
  private void printInstructions() {
    print("This tool can be used to install and update utilities for use at the command-line. " +
          " The command-line utilities can be used regardless if the application is running.\n");
    print("1) In the text box below, enter an appropriate directory path location.  This directory" +
          " should have read and write access and may or may not already exist.  By default, " + binDir.getText() + " is used.\n");
    print("2) If this location is not already in your path (or if you are not sure)," +
          " click the 'Add to Path' button.\n");
    print("3) Click the 'Install' button to write the utility files to the directory path location.\n");
    print("4) Select items from the 'Show' button drop-down list to see if the utilities are" +
          " installed and to learn their usage.\n");
    print("5) Invoke a new shell or open a new terminal window.  The utilities should now be" +
          " accessible to you at the command-line.\n");
  }
}
