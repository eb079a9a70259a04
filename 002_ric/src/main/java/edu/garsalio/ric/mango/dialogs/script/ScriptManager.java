/*
 * Provides a Swing window for writing, recording, running and storing Jython scripts that drive
 * the application. Scripts live as ".py" files in the platform scripts directory: the editable
 * combo box lists them, parseScript loads one into the script area, and saveFile writes it back.
 * Recording works through recordAction, which turns a recorded method call into a line of Python
 * built from reflection data and inserts it into the script area. Every run builds a fresh
 * PythonInterpreter, defines the user-input functions, and binds the context, the volume managers
 * and the API class names before executing. The static isPlaying and isRecording flags are shared
 * by all instances and by the static runners, and updateEnabledItems reads them to enable or
 * disable controls. freezeUpdate mutes the listener callbacks while the code itself repopulates
 * combo boxes.
 */
package edu.garsalio.ric.mango.dialogs.script;

import edu.garsalio.ric.cli.ParameterNameAnnotation;
import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.components.MangoComboBox;
import edu.garsalio.ric.mango.components.MangoDropDownButton;
import edu.garsalio.ric.mango.dialogs.modal.file.OpenFileDialog;
import edu.garsalio.ric.mango.dialogs.modal.file.SaveFileDialog;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.mango.window.ToolboxAssociated;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.Point;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIData;
import edu.garsalio.ric.roi.mask.ROIMaskBuffer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.AnalysisPoint;
import edu.garsalio.ric.volume.Cluster;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.python.core.PyException;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * The user interface for recording, running and saving scripts.
 */
public class ScriptManager implements ActionListener, CaretListener, ComponentListener, ItemListener, PopupMenuListener, ToolboxAssociated, ViewerAssociated {
  private JButton addInputButton;
  private JButton addMethodButton;
  private JButton addVariableButton;
  private JButton deleteButton;
  
  private JButton exportButton;
  private JButton importButton;
  private JButton newScriptButton;
  private JButton recordButton;
  private JButton runButton;
  private JButton saveButton;
  /** The main frame of the dialog. */
  private JFrame frame;
  private JPanel bottomPanel;
  private JPanel fieldPanel;
  private JPanel managementPanel;
  private JPanel managementPanelBottom;
  private JPanel textPanel;
  private JPopupMenu popup;
  private JTextArea textOutputArea;
  private JTextArea textScriptArea;
  private JToggleButton editButton;
  private MangoComboBox<ScriptField> fieldBox;
  private MangoComboBox<ScriptClass> classBox;
  private MangoComboBox<String> inputBox;
  private MangoComboBox<ScriptMethod> methodsBox;
  private MangoComboBox<String> scriptSelectBox;
  /**
   * Interpreter for the console area and for scripts run from this window; resetInterpreter is the
   * only place it is assigned, so it stays null until a script is run or a console command is
   * executed.
   */
  private PythonInterpreter interp;
  private SliceViewer viewer;
  /**
   * Name of a variable the user selected in the script text and that caretUpdate could resolve to
   * a class. While it is set, it takes precedence over the default names in method and property
   * descriptions, and classSelected clears it.
   */
  private String selectedVariable;
  /**
   * While true, actionPerformed and itemStateChanged return at once, so combo box changes made by
   * the code itself do not trigger the handlers again.
   */
  private boolean freezeUpdate;
  /**
   * Lets recordAction collapse back-to-back pause calls into a single recorded line.
   */
  private boolean lastActionWasPause;
  /**
   * When true, only the control row is shown and the frame cannot be resized; updateMiniMode
   * applies the value.
   */
  private boolean miniMode;
  /**
   * Records which button opened the shared popup, so a choice in that popup either starts
   * recording or inserts the selected method.
   */
  private boolean recordButtonPressed;
  /**
   * Passed negated to UserInput.makeUserInputString, so it decides whether recorded lines prompt
   * the user when they are played back.
   */
  private boolean recordWithDialogs;
  /**
   * Time in milliseconds when the method popup was last cancelled; showPopup ignores clicks that
   * come within 250 ms of it.
   */
  private long popupTimeCanceled;
  /** So the run button can stop script playback */
  private Thread scriptThread;
  //Miscellaneous
  private final Mango mango;
  private JButton addFieldButton;
  private JSplitPane splitPane;
  private MangoComboBox<String> snippetBox;
  private JButton addSnippetButton;
  private JPopupMenu popupHelp;
  private long popupHelpTimeCanceled;
  private JButton helpButton;
  // Static fields
  private static boolean isPlaying;
  private static boolean isRecording;
  /**
   * Bean property names left out of the property box; "class" comes from getClass on every bean.
   */
  public static final List<String> EXCLUDED_FIELDS = CollectionUtilities.immutable(new String[] { "class" });
  public static final List<String> RECORD_ANIMATION_FRAME = CollectionUtilities.immutable(new String[] { "|", "/", "-", "\\" });
  // Action fields
  public static final String ACTION_ADD_FIELD = "ACTION_ADD_FIELD";
  public static final String ACTION_ADD_INPUT = "ACTION_ADD_INPUT";
  public static final String ACTION_ADD_SNIPPET = "ACTION_ADD_SNIPPET";
  public static final String ACTION_ADD_METHOD = "ACTION_ADD_METHOD";
  public static final String ACTION_ADD_VAR = "ACTION_ADD_VAR";
  public static final String ACTION_DELETE = "ACTION_DELETE";
  public static final String ACTION_EDIT = "ACTION_EDIT";
  public static final String ACTION_HELP = "ACTION_HELP";
  public static final String ACTION_EXEC = "ACTION_EXEC";
  public static final String ACTION_EXPORT = "ACTION_EXPORT";
  public static final String ACTION_IMPORT = "ACTION_IMPORT";
  public static final String ACTION_NEW = "ACTION_NEW";
  public static final String ACTION_RECORD = "ACTION_RECORD";
  public static final String ACTION_RUN = "ACTION_RUN";
  public static final String ACTION_SAVE = "ACTION_SAVE";
  public static final String ACTION_SAVEAS = "ACTION_SAVEAS";
  public static final String ACTION_SCRIPT_SELECTED = "ACTION_SCRIPT_SELECTED";
  public static final String ACTION_STOP = "ACTION_STOP";
  public static final String ACTION_UPDATE_METHODS = "ACTION_UPDATE_METHODS";
  /**
   * Used both as the popup item label and as its action command.
   */
  public static final String ACTION_WITHOUT_DIALOGS = "Without user input";
  public static final String ACTION_WITH_DIALOGS = "With user input";
  // Help menu option fields
  public static final String ACTION_HELP_API = "API";
  public static final String ACTION_HELP_EXAMPLES = "Examples";
  public static final String ACTION_HELP_TUTORIAL = "Tutorial";
  // Miscellaneous fields
  public static final String ARROW = "\u279e";
  public static final String DEFAULT_NAME = "My New Script";
  /**
   * Script variable bound to the manager that invoked the script; the other managers get this name
   * plus a number starting at 2.
   */
  public static final String DEFAULT_VOLMAN_MANAGER = "m_VolMan_manager";
  public static final String EXTENSION = ".py";
  public static final String FALSE = "False";
  public static final String FLIP_ORIENTATION = "flipOrientation";
  /**
   * M_CTX is the API key for the context class, while M_CTX_CONTEXT is the variable bound to the
   * context instance itself.
   */
  public static final String M_CTX = "m_Mango";
  public static final String M_CTX_CONTEXT = "m_Mango_mango";
  public static final String M_VOLMAN = "m_VolMan";
  // Field property methods fields
  public static final String PARAMETER_GET_AVAILABLE_MASK = ".roiData.availableMask";
  public static final String PARAMETER_GET_BASE_VOLUME = ".baseVolume";
  public static final String PARAMETER_GET_CURRENT_COORD = ".currentPosition";
  public static final String PARAMETER_GET_CURRENT_ROI = ".roiColor";
  public static final String PARAMETER_GET_CURRENT_VOLUME = ".currentVolume";
  public static final String PARAMETER_GET_HIST_ANALYSIS = ".histogramAnalysis";
  public static final String PARAMETER_GET_MAIN_SLICE_DIR = ".sliceDirection";
  public static final String PARAMETER_GET_MAIN_SLICE_NUM = ".sliceNumber";
  public static final String PARAMETER_GET_SELECTED_LINES = ".roiData.selectedLines";
  public static final String PARAMETER_GET_ALL_LINES = ".roiData.usedLines";
  public static final String PARAMETER_GET_SELECTED_MASK = ".roiData.selectedMask";
  public static final String PARAMETER_GET_SELECTED_ROIS = ".roiData.selectedROIs";
  public static final String PARAMETER_GET_ALL_ROIS = ".roiData.allROIs";
  public static final String PARAMETER_GET_USED_MASK = ".roiData.usedMask";
  public static final String PARAMETER_SURFACE_MANAGER = ".surfaceManager";
  // Interpreter-specific fields
  public static final String PROMPT = ">>> ";
  // Modifying method fields
  public static final String RECORD_CLOSE = "disposeVolumeManager";
  public static final String RECORD_PAUSE = "pauseScriptForUserInput";
  public static final String RUN_OPERATION = "runOperation";
  public static final String SELECT_MENU_OPTION = "selectMenuOption";
  public static final String SET_MENU_OPTION = "setMenuOption";
  // More fields
  public static final String TEXT_ADD = "Add";
  public static final String TITLE = "Script Manager";
  public static final String TRUE = "True";
  // Miscellaneous fields
  public static final int MAX_COMBOBOX_WIDTH = 400;
  public static final int MAX_NUM_FIELD_BOXES = 5;
  public static final int MINIMUM_HEIGHT = 300;
  public static final int MINIMUM_WIDTH = 350;
  /**
   * indent splits any generated line longer than this many characters.
   */
  public static final int SOURCE_LINE_MAX_SIZE = 80;
  /** To determine class type from string */
  private static final Map<String,Class<?>> API = new TreeMap<>();
  static {
    API.put(M_CTX,MangoContext.class);
    API.put("m_Stat",Analysis.class);
    API.put("m_StatPoint",AnalysisPoint.class);
    API.put("m_Coord",Coordinate.class);
    API.put("m_Coord4D",Coordinate4D.class);
    API.put("m_Bounds",ImageBounds.class);
    API.put("m_Des",ImageDescription.class);
    API.put("m_ImageDims",ImageDimensions.class);
    API.put("m_VoxelDims",VoxelDimensions.class);
    API.put("m_Range",ImageRange.class);
    API.put("m_ROIData",ROIData.class);
    API.put("m_Vol",ImageVolume.class);
    API.put("m_Hist",Histogram.class);
    API.put("m_Surf",Surface.class);
    API.put("m_SurfShape",Shape.class);
    API.put(M_VOLMAN,VolumeManager.class);
    API.put("m_SurfMan",SurfaceManager.class);
    API.put("m_ProjMan",ProjectionManager.class);
    API.put("m_ROI",ROI.class);
    API.put("m_Atlas",Atlas.class);
    API.put("m_Cluster",Cluster.class);
    API.put("m_Transform",ImageTransform.class);
    API.put("m_ImageType",ImageType.class);
    API.put("m_ROILine",Line.class);
    API.put("m_ROIPoint",Point.class);
    API.put("m_ROIMask",ROIMaskBuffer.class);
  }
  
  /**
   * Returns the script files currently in the scripts directory of the application data directory.
   * If no script directory exists in the application data directory then it creates it.
   * 
   * @return An array of files (possibly null).
   */
  public static File[] findScriptFiles() {
    // Creates the directory first so that the listing runs against a directory that exists.
    File dir = Platform.getScriptsDir();
    if(!dir.exists()) {
      FileUtilities.mkdirs(dir);
    }
    return dir.listFiles(new ScriptFilenameFilter());
  }
  
  /**
   * Returns a pretty type.
   * 
   * @param type The general type.
   * @return The pretty type.
   */
  public static String makeNiceType(Class<?> type) {
    // Reverse lookup in API first: ImageVolume becomes "m_Vol". An array gives its component
    // type's text plus "[]". void gives "", which makeMethodDescription treats as "no assignment".
    // Any other type has its "class " or "interface " prefix removed, so String becomes
    // "java.lang.String".
    String typeStr = null;
    String className = CollectionUtilities.getKeyByValue(API,type);
    if(StringUtils.isNotBlank(className)) {
      typeStr = className;
    } else if(type.isArray()) {
      typeStr = type.getComponentType()+"[]";
    } else {
      typeStr = type.toString();
      if(typeStr.equals("void")) {
        typeStr = "";
      } else {
        typeStr = typeStr.replace("class ","");
        typeStr = typeStr.replace("interface ","");
      }
    }
    return typeStr;
  }
  
  /**
   * Runs the specified script without a GUI.
   * 
   * @param name The name of the specified script.
   * @param ctx The application context.
   * @param manager The volume manager.
   */
  public static void runScriptSilently(String name,final MangoContext ctx,final VolumeManager manager) {
    // Matches on the file name without its extension and takes the first match. If nothing
    // matches, no thread is started and nothing is reported.
    File[] scriptFiles = findScriptFiles();
    File scriptFile = null;
    for(File file: scriptFiles) {
      String filename = FileUtilities.removeExtension(file.getName());
      if(filename.equals(name)) {
        scriptFile = file;
        break;
      }
    }
    final File scriptFileF = scriptFile;
    if(scriptFile != null) {
      // The worker sends script output and errors to the application console rather than to this
      // window. The finally block resets the progress meter and isPlaying whether the script
      // succeeds or fails.
      Thread workThread = new Thread() {
        @Override
        public void run() {
          ProgressMeter progress = ctx.makeProgressMeter();
          progress.start(0,0,100);
          progress.setIndeterminateMode(true);
          PythonInterpreter interp = makeInterpreter();
          interp.setOut(new TextAreaOutputStream(Mango.getInstance().getConsole().getTextArea(),""));
          interp.setErr(new TextAreaOutputStream(Mango.getInstance().getConsole().getTextArea(),""));
          try {
            addUserInputFunctions(interp);
            addVariables(interp,ctx,manager);
            isPlaying = true;
            interp.exec(FileUtils.readFileToString(scriptFileF));
            showDoneScriptMessage();
          } catch(PyException ex) {
            AppLogger.error(ex.toString());
            Mango.showErrorDialogStatic("The script did not run successfully.  Please\ncheck the console for more information.","Script Error");
          } catch(IOException ex) {
            AppLogger.error(ex);
            Mango.showErrorDialogStatic("The script did not run successfully.  Please\ncheck the console for more information.","Script Error");
          } finally {
            progress.setIndeterminateMode(false);
            progress.setValue(progress.getMax());
            isPlaying = false;
          }
        }
      };
      // Scripts run on their own thread
      workThread.start();
    }
  }
  
  /**
   * Runs the specified script within the AppConsole.
   * 
   * @param name The name of the specified script.
   * @param ctx The application context.
   * @param manager The volume manager.
   */
  public static void runScriptConsole(String name,MangoContext ctx,VolumeManager manager) {
    // Finds the file the same way runScriptSilently does. A name with no match passes null on, and
    // the File overload then logs that the script was not found.
    File[] scriptFiles = findScriptFiles();
    File scriptFile = null;
    for(File file: scriptFiles) {
      String filename = FileUtilities.removeExtension(file.getName());
      if(filename.equals(name)) {
        scriptFile = file;
        break;
      }
    }
    runScriptConsole(scriptFile,ctx,manager);
  }

  /**
   * Runs the specified script within the AppConsole.
   * 
   * @param scriptFile The script file.
   * @param ctx The application context.
   * @param manager The volume manager.
   */
  public static void runScriptConsole(File scriptFile,MangoContext ctx,VolumeManager manager) {
    // Runs synchronously on the caller's thread, with output left at the interpreter's defaults.
    if(scriptFile != null) {
      PythonInterpreter interp = makeInterpreter();
      try {
        addUserInputFunctions(interp);
        addVariables(interp,ctx,manager);
        isPlaying = true;
        interp.exec(FileUtils.readFileToString(scriptFile));
      } catch(PyException ex) {
        AppLogger.error(ex.toString());
      } catch(IOException ex) {
        AppLogger.error(ex);
      } finally {
        isPlaying = false;
      }
    } else {
      AppLogger.error("That script was not found!");
    }
  }
  
  /**
   * Runs the specified script expression within the AppConsole.
   * 
   * @param expression The script expression.
   * @param region The region.
   * @param ctx The application context.
   * @param manager The volume manager.
   * @param save Should the result be saved?
   */
  public static void runScriptConsoleExpression(String expression,int region,MangoContext ctx,VolumeManager manager,boolean save) {
    if(StringUtils.isNotBlank(expression)) {
      PythonInterpreter interp = makeInterpreter();
      try {
        addUserInputFunctions(interp);
        addVariables(interp,ctx,manager);
        isPlaying = true;
        // The expression is placed between double quotes exactly as given. For example, "a+b" with
        // region 2 gives m_VolMan_manager.runOperation("a+b",2,False,True,False). The command
        // relies on addVariables having bound m_VolMan_manager, which happens only when manager is
        // not null.
        String command = "m_VolMan_manager.selectAll()\nm_VolMan_result = m_VolMan_manager.runOperation(\""+expression+"\","+region+",False,True,False)";
        if(save) {
          command += "\nm_VolMan_result.save()";
        }
        interp.exec(command);
      } catch(PyException ex) {
        AppLogger.error(ex.toString());
      } finally {
        isPlaying = false;
      }
    } else {
      AppLogger.error("That script was not found!");
    }
  }
  
  /**
   * Executes the import before the function definitions so that those definitions can use what it
   * brings in.
   */
  private static void addUserInputFunctions(PythonInterpreter interp) {
    interp.exec(UserInput.IMPORT);
    for(String func: UserInput.INPUT_FUNCTIONS) {
      interp.exec(func);
    }
  }
  
  private static void addVariables(PythonInterpreter interp,MangoContext ctx,VolumeManager manager) {
    // The loop assumes the manager itself is at index 0 of this list. With three managers and a
    // non-null manager, the bindings are m_VolMan_manager, m_VolMan_manager2 and
    // m_VolMan_manager3. With a null manager, index 0 becomes m_VolMan_manager1. setVariablesNames
    // uses the same scheme, so recorded names match what is bound at run time.
    List<VolumeManager> viewers = ctx.getAllVolumeManagersFrom(manager);
    // Add variables
    interp.set(M_CTX_CONTEXT,ctx);
    int start = 0;
    if(manager != null) {
      interp.set(DEFAULT_VOLMAN_MANAGER,manager);
      start = 1;
    }
    for(int ctr = start; ctr < viewers.size(); ctr++) {
      interp.set(DEFAULT_VOLMAN_MANAGER+(ctr+1),viewers.get(ctr));
    }
    // Add classes
    for(Map.Entry<String,Class<?>> entry: API.entrySet()) {
      interp.set(entry.getKey(),entry.getValue());
    }
  }
  
  /**
   * Finds the return value, if any, from the specified line.
   *
   * @param line The line.
   * @return The return value, or null if no return value.
   */
  private static String findReturnValue(String line) {
    String returnVal = null;
    int index = -1;
    // Matches an '=' that is followed by an even number of double quotes up to the end of the
    // line, meaning an '=' outside any string literal.
    Pattern pattern = Pattern.compile("=\\s*(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
    Matcher matcher = pattern.matcher(line);
    if(matcher.find()) {
      index = matcher.start();
    }
    if(index != -1) {
      // The name is cut at the first '=' in the line. For m_Vol_result = x.f("a=b"), this gives
      // "m_Vol_result".
      returnVal = line.substring(0,line.indexOf('=')).trim();
    }
    return returnVal;
  }
  
  private static PythonInterpreter makeInterpreter() {
    // A null namespace and a new PySystemState give each interpreter its own globals and sys
    // state, so separate runs do not share variables.
    return new PythonInterpreter(null,new PySystemState());
  }
  
  /**
   * Makes the proper method call and return value for this method.
   * 
   * @param method The method.
   * @param textArea The text area checked for existing result variable names.
   * @param userInput Should the signature with user input be used?
   * @return The proper call.
   */
  private static String makeMethodDescription(ScriptMethod method,JTextArea textArea,boolean userInput) {
    String sig = null;
    if(userInput) {
      sig = method.getSignatureWithUserInput();
    } else {
      sig = method.getSignature();
    }
    // Remove any return
    Pattern pattern = Pattern.compile("=\\s*(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
    Matcher matcher = pattern.matcher(sig);
    if(matcher.find()) {
      sig = sig.substring(matcher.start()+1).trim();
    }
    // Now make return type, if any
    String type = makeNiceType(method.getReturnType());
    String finalReturnType = "";
    if(StringUtils.isNotBlank(type)) {
      // The result name is the Python type prefix plus "_result". While that text appears anywhere
      // in the area, a counter starting at 2 is appended: if "m_Vol_result" is present, the name
      // becomes m_Vol_result2, and if that is present too, m_Vol_result3. Because the test is a
      // plain substring search, "m_Vol_result2" also counts as containing "m_Vol_result".
      String returnType = makePythonType(method.getReturnType())+"_result";
      finalReturnType = returnType;
      // If method variable already exists, add an increment
      String testText = textArea.getText();
      int index = 2;
      while(testText.indexOf(finalReturnType) != -1) {
        finalReturnType = returnType+index++;
      }
      // Add the assignment
      finalReturnType += " = ";
    }
    // Combine return value and method signature
    return finalReturnType+method.getVariableName()+'.'+sig;
  }
  
  /**
   * Builds the prefix for a result variable: the API key if the type is registered, "array_" plus
   * the component type's own prefix for arrays (such as "array_j_String"), the bare name for
   * primitives (such as "int"), and otherwise "j_" plus the simple class name (such as "j_String").
   */
  private static String makePythonType(Class<?> type) {
    String typeStr = null;
    String className = CollectionUtilities.getKeyByValue(API,type);
    if(StringUtils.isNotBlank(className)) {
      typeStr = className;
    } else if(type.isArray()) {
      typeStr = "array_"+makePythonType(type.getComponentType());
    } else if(type.isPrimitive()) {
      typeStr = type.toString();
      typeStr = typeStr.replace("class ","");
      typeStr = typeStr.replace("interface ","");
      typeStr = typeStr.substring(typeStr.lastIndexOf('.')+1);
    } else {
      typeStr = type.toString();
      typeStr = typeStr.replace("class ","");
      typeStr = typeStr.replace("interface ","");
      typeStr = "j_"+typeStr.substring(typeStr.lastIndexOf('.')+1);
    }
    return typeStr;
  }
  
  /**
   * Builds the "(a, b)" argument text. For each argument, a non-empty supplied value wins, then an
   * annotated parameter name (text after its first '/'), then the type's getName. Annotated names
   * are used only when there is one per argument. If the supplied values differ in count from the
   * parameters, every argument falls back to its type name. For f(int, String) with names
   * {"n","in/label"} and values {"5",""}, the result is "(5, label)". A method with no parameters
   * gives "()".
   */
  private static String makeSignature(Method method,String[] argValues) {
    Class<?>[] argTypes = method.getParameterTypes();
    String[] args = new String[0];
    if(ArrayUtils.isNotEmpty(argTypes)) {
      // Check if I can use defined parameter names with the annotation
      String[] parameterNames = null;
      args = new String[argTypes.length];
      if(method.isAnnotationPresent(ParameterNameAnnotation.class)) {
        Annotation annotation = method.getAnnotation(ParameterNameAnnotation.class);
        if(annotation != null) {
          ParameterNameAnnotation pna = (ParameterNameAnnotation)annotation;
          parameterNames = pna.names();
          // Only usable if there is a name for every argument
          if(argTypes.length != parameterNames.length) {
            AppLogger.warn("Number of args does not match number of parameter names:"+method.toGenericString());
            parameterNames = null;
          }
        }
      }
      // Can I use real values?  Some default values may be used and some defined parameter names
      if(CollectionUtilities.isNotEmpty(argValues)) {
        if(argValues.length == argTypes.length) {
          for(int ctr = 0; ctr < argTypes.length; ctr++) {
            if(StringUtils.isNotEmpty(argValues[ctr])) {
              // Use real values
              args[ctr] = argValues[ctr];
            } else if(parameterNames != null && StringUtils.isNotEmpty(parameterNames[ctr])) {
              // If not defined, use defined parameter names
              String name = parameterNames[ctr];
              if(name.indexOf('/') != -1) {
                name = name.substring(name.indexOf('/')+1);
              }
              args[ctr] = name;
            } else {
              // Only possibility left - use type information
              args[ctr] = argTypes[ctr].getName();
            }
          }
        } else {
          AppLogger.warn("Number of args does not match number of arg values:"+method.toGenericString());
          for(int ctr = 0; ctr < argTypes.length; ctr++) {
            // Only possibility left - use type information
            args[ctr] = argTypes[ctr].getName();
          }
        }
      } else {
        // No values given, make generic
        for(int ctr = 0; ctr < argTypes.length; ctr++) {
          // When no values are given, annotated names are used as they are, with no check for
          // empty entries.
          if(parameterNames != null) {
            // Use defined parameter names
            String name = parameterNames[ctr];
            if(name.indexOf('/') != -1) {
              name = name.substring(name.indexOf('/')+1);
            }
            args[ctr] = name;
          } else {
            // Only possibility left - use type information
            args[ctr] = argTypes[ctr].getName();
          }
        }
      }
    }
    return "("+StringUtils.join(args,", ")+")";
  }
  
  /**
   * Sets the script object names of the viewers.
   * 
   * @param manager The initial volume manager.
   */
  private static void setVariablesNames(SliceViewer manager) {
    // Assigns the same names that addVariables binds, so recorded lines refer to the variables
    // that exist when the script is played. Each manager in the list is cast to SliceViewer.
    List<VolumeManager> viewers = Mango.getInstance().getAllVolumeManagersFrom(manager);
    int start = 0;
    if(manager != null) {
      manager.setScriptObjectName(DEFAULT_VOLMAN_MANAGER);
      start = 1;
    }
    for(int ctr = start; ctr < viewers.size(); ctr++) {
      ((SliceViewer)viewers.get(ctr)).setScriptObjectName(DEFAULT_VOLMAN_MANAGER+(ctr+1));
    }
  }

  private static void showDoneScriptMessage() {
    // Posted to the event thread because it is called from the script worker thread.
    SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
      public void run() {
        Mango.getInstance().showInfoDialog("Done!","Script Message");
      }
    });
  }
  
  /**
   * Constructs <code>ScriptManager</code> for the specified application.
   * 
   * @param mango The application.
   */
  public ScriptManager(Mango mango) {
    this(mango,null);
  }
  
  /**
   * Constructs <code>ScriptManager</code> for the specified viewer.
   *
   * @param mango The application.
   * @param viewer The viewer that invoked this action.
   */
  public ScriptManager(Mango mango,SliceViewer viewer) {
    this.mango = mango;
    this.viewer = viewer;
    // Starts compact. createUI builds and shows the frame right away.
    miniMode = true;
    createUI();
  }
  
  public void actionPerformed(ActionEvent ae) {
    if(freezeUpdate) {
      return;
    }
    String command = ae.getActionCommand();
    // Help commands are compared ignoring case; every other command must match exactly.
    if(command.equalsIgnoreCase(ACTION_HELP_API)) {
      DesktopUtilities.openURL("http://scripting.example/help/scriptapi.html");
    } else if(command.equalsIgnoreCase(ACTION_HELP_EXAMPLES)) {
      DesktopUtilities.openURL("http://scripting.example/help/scriptexamples.html");
    } else if(command.equalsIgnoreCase(ACTION_HELP_TUTORIAL)) {
      DesktopUtilities.openURL("http://scripting.example/help/scripttutorial.html");
    } else if(command.equals(ACTION_ADD_VAR)) {
      // Inserts into whichever text area has keyboard focus, which may be the console area. The
      // Add buttons are mostly non-focusable, so a click on them leaves focus where the user was
      // typing.
      JTextArea textAreaFocused = findFocusedTextArea(textScriptArea);
      String line = classBox.getSelectedItem().toString();
      replaceSelection(textAreaFocused,line);
    } else if(command.equals(ACTION_ADD_FIELD)) {
      JTextArea textAreaFocused = findFocusedTextArea(textScriptArea);
      String line = makeCurrentFieldDescription();
      replaceSelection(textAreaFocused,line);
    } else if(command.equals(ACTION_ADD_METHOD)) {
      recordButtonPressed = false;
      showPopup();
    } else if(command.equals(ACTION_HELP)) {
      showHelpPopup();
    } else if(command.equals(ACTION_ADD_INPUT)) {
      JTextArea textAreaFocused = findFocusedTextArea(textScriptArea);
      String line = inputBox.getSelectedItem().toString();
      replaceSelection(textAreaFocused,line);
    } else if(command.equals(ACTION_ADD_SNIPPET)) {
      JTextArea textAreaFocused = findFocusedTextArea(textScriptArea);
      String line = snippetBox.getSelectedItem().toString();
      String[] snippet = Snippets.SNIPPETS.get(line);
      // Each snippet line goes through replaceSelection separately, so each one is indented and
      // ends with a newline.
      for(String str: snippet) {
        replaceSelection(textAreaFocused,str);
      }
    } else if(command.equals(ACTION_NEW)) {
      makeNewScript();
    } else if(command.equals(ACTION_SAVE)) {
      saveFile();
    } else if(command.equals(ACTION_DELETE)) {
      deleteFile();
    } else if(command.equals(ACTION_EDIT)) {
      miniMode = !miniMode;
      updateMiniMode();
    } else if(command.equals(ACTION_EXPORT)) {
      exportFile();
    } else if(command.equals(ACTION_IMPORT)) {
      importFile();
    } else if(command.equals(ACTION_RUN)) {
      // While a script plays, the run button acts as a stop button, and any recording is stopped
      // first in both cases.
      stopRecording();
      if(isPlaying) {
        // While a script plays, the run button acts as a stop button for the script thread. A
        // script started silently or from the console has no thread here to stop.
        if(scriptThread != null) {
          scriptThread.stop();
        }
      } else {
        runScript(Mango.getInstance(),viewer);
      }
    } else if(command.equals(ACTION_UPDATE_METHODS)){
      updateMethods();
    } else if(command.equals(ACTION_STOP)) {
      if(isRecording) {
        stopRecording();
      }
    } else if(command.equals(ACTION_RECORD)) {      
      // Ask how to record if not already recording
      if(isRecording) {
        stopRecording();
      } else {
        recordButtonPressed = true;
        showPopup();
      }
    } else if(command.equals(ACTION_WITHOUT_DIALOGS)) {
      // The popup is shared: its choice starts recording if the Record button opened it, or
      // inserts the selected method if the Add button opened it.
      if(recordButtonPressed) {
        recordWithoutDialogs();
      } else { // Button with method name
        addMethodWithoutDialogs();
      }
    } else if(command.equals(ACTION_WITH_DIALOGS)) {
      if(recordButtonPressed) {
        recordWithDialogs();
      } else { // Button with method name
        addMethodWithDialogs();
      }
    }
  }

  public void caretUpdate(CaretEvent ce) {
    // Selecting the class fires itemStateChanged, and through it classSelected, which clears
    // selectedVariable. selectedVariable is therefore set afterwards, and updateMethods then uses
    // it as the variable name for every method.
    String foundVariable = findSelectedVariable(ce.getDot(),ce.getMark());
    if(StringUtils.isNotBlank(foundVariable)) {
      Class<?> klass = getClassOfSelectedVariable(foundVariable);
      if(klass != null) {
        ScriptClass scriptClass = new ScriptClass(CollectionUtilities.getKeyByValue(API,klass),klass);
        classBox.setSelectedItem(scriptClass);
        selectedVariable = foundVariable;
        updateMethods();
      }
    }
  }

  public String getDescription() {
    return TITLE;
  }

  public Object getVariableByName(String name) {
    // Reads from this window's interpreter, which is replaced on every run from this window.
    return interp.get(name);
  }

  /**
   * Returns the viewer that invoked this dialog.
   *
   * @return The viewer or null if the dialog was invoked from the ToolBox.
   */
  public SliceViewer getViewer() {
    return viewer;
  }

  /**
   * Gets the frame being used by this tool.
   *
   * @return The frame.
   */
  public JFrame getWindow() {
    return frame;
  }
  
  /**
   * Checks if a script is currently being played.
   * 
   * @return True if the interpreter is busy.
   */
  public boolean isPlaying() {
    return isPlaying;
  }
  
  /**
   * Checks if the recorder is busy recording.
   * 
   * @return True if the recorder is busy.
   */
  public boolean isRecording() {
    return isRecording;
  }
  
  public void itemStateChanged(ItemEvent ie) {
    // Only SELECTED events dispatch to script or class loading, but deselect events still refresh
    // the methods and the enabled controls.
    if(freezeUpdate) {
      return;
    }
    // Check if change is for a field
    if(ie.getStateChange() == ItemEvent.SELECTED) {
      Object source = ie.getSource();
      if(source == scriptSelectBox) {
        scriptSelected();
      } else if(source == classBox) {
        classSelected();
      }
    }
    // Always update
    updateMethods();
    updateEnabledItems();
  }
  
  /**
   * Creates a script method object for the given method.
   * 
   * @param method The method itself.
   * @param argValues The argument values.
   * @param forceNeedsUserInput Should use of user input dialogs be forced?
   * @return The script method.
   */
  public ScriptMethod makeScriptMethod(Method method,String[] argValues,boolean forceNeedsUserInput) {
    // Produces two forms of the call: a plain signature and one whose arguments are user-input
    // calls. makeMethodDescription picks between them.
    ScriptMethod scriptMethod = new ScriptMethod(method.getName()+makeSignature(method,argValues),method.getReturnType());
    String methodWithUserInputs = method.getName()+makeUserInputSignature(method,argValues,forceNeedsUserInput);
    scriptMethod.setSignatureWithUserInput(methodWithUserInputs);
    return scriptMethod;
  }
  
  public void popupMenuCanceled(PopupMenuEvent pme) {
    // Stores the cancel time for each popup separately, so the 250 ms check in showPopup and
    // showHelpPopup applies only to the popup that was closed.
    if(pme.getSource() == popup) {
      popupTimeCanceled = new Date().getTime();
    } else if(pme.getSource() == popupHelp) {
      popupHelpTimeCanceled = new Date().getTime();
    }
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) { }

  public void popupMenuWillBecomeVisible(PopupMenuEvent pme) { }
  
  /**
   * Records a method action.
   * 
   * @param name The action name.
   * @param recordable The recordable class.
   * @param argValues The argument values.
   * @param forceNeedsUserInput Should use of user input dialogs be forced?
   */
  public void recordAction(String name,Recordable recordable,String[] argValues,boolean forceNeedsUserInput) {
    // The method is looked up by name and argument count. The script object name is read before
    // the work is posted to the event thread, which writes the line.
    int numArgs = (argValues == null) ? 0 : argValues.length;
    final Method method = recordable.findRecordableMethod(name,numArgs);
    final String varName = recordable.getScriptObjectName();
    if(method != null) {
      SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
        public void run() {
          boolean closing = false;
          // Closing a volume manager while a viewer is set writes the line and then ends recording
          // with a save. A pause is written only if the previous recorded action was not a pause,
          // and any other action resets that state.
          if(method.getName().equals(RECORD_CLOSE) && viewer != null) {
            closing = true;
          } else if(method.getName().equals(RECORD_PAUSE)) {
            if(!lastActionWasPause) {
              lastActionWasPause = true;
            } else {
              return;
            }
          } else {
            lastActionWasPause = false;
          }
          ScriptMethod scriptMethod = makeScriptMethod(method,argValues,forceNeedsUserInput);
          scriptMethod.setVariableName(varName);
          // Create the proper line
          String scriptLine = makeMethodDescription(scriptMethod,textScriptArea,true);
          String returnVal = findReturnValue(scriptLine);
          // A call that returns a volume manager gets a variable such as m_VolMan_result. That
          // name is given to the newest viewer, so actions later recorded on it refer to this
          // variable.
          if(returnVal != null && returnVal.startsWith(M_VOLMAN)) {
            Mango.getInstance().getAllViewers().lastElement().setScriptObjectName(returnVal);
          }
          // All good, write the line
          replaceSelection(textScriptArea,scriptLine);
          if(closing) {
            // Stop recording and save the script
            stopRecording();
            saveFile();
          }
        }
      });
    } else {
      AppLogger.error("Method not found");
    }
  }
  
  /**
   * Indents the specified source lines in order to prevent exceeding the maximum line size.  This
   * makes the code more readable.
   * 
   * @param strings The source lines.
   * @param level The recursion level.
   * @return The new source lines.
   */
  private String[] indent(String[] strings,int level) {
    // Each line over 80 characters is split once per pass. The first line at the top level splits
    // after its opening parenthesis; any other line splits after the last comma within the limit.
    // The second piece is left-padded by four spaces, and a blank second piece is dropped. For
    // example, a 120-character call is first cut into "x = mgr.f(" and "    a, b, ...)", and if
    // the second piece is still too long, the next pass cuts it at a comma.
    List<String> indentedLines = new ArrayList<>();
    for(int ctr = 0; ctr < strings.length; ctr++) {
      String str = strings[ctr];
      if(str.length() <= SOURCE_LINE_MAX_SIZE) {
        indentedLines.add(str);
      } else {
        // Find the open parenthesis
        int index = StringUtilities.findIndexOfCharacter(str,'(',0,true);
        // Break at the last comma within the line limit, except for the first line at the top level
        if(level > 0 || ctr > 0 || index == -1) {
          index = StringUtilities.findLastIndexOfCharacter(str,',',0,SOURCE_LINE_MAX_SIZE,false);
        }
        if(index == -1) {
          indentedLines.add(str);
        } else {
          String[] lines = new String[2];
          lines[0] = str.substring(0,index+1);
          lines[1] = str.substring(index+1);
          lines[1] = StringUtils.leftPad(lines[1],lines[1].length()+4);
          indentedLines.add(lines[0]);
          if(StringUtils.isNotBlank(lines[1])) {
            indentedLines.add(lines[1]);
          }
        }
      }
    }
    String[] indented = indentedLines.toArray(new String[indentedLines.size()]);
    // Do I need to recurse?
    boolean more = false;
    for(String str: indented) {
      if(str.length() > SOURCE_LINE_MAX_SIZE) {
        // A trailing comma cannot be split again, so a line ending in ',' needs a second comma to
        // be worth another pass, and a pass splits only at a comma within the line limit. This
        // keeps the recursion from looping on lines it cannot shorten.
        if((str.trim().endsWith(",") && StringUtilities.findNumberOfCharacters(str,',',false) > 1 ||
            !str.trim().endsWith(",") && StringUtilities.findNumberOfCharacters(str,',',false) > 0) &&
            StringUtilities.findLastIndexOfCharacter(str,',',0,SOURCE_LINE_MAX_SIZE,false) != -1) {
          more = true;
          break;
        }
      }
    }
    if(more) {
      indented = indent(indented,level+1);
    }
    return indented;
  }
  
  /**
   * The click that closes a popup would otherwise reopen it at once, so clicks within 250 ms of a
   * cancel are ignored. The popup appears 35 pixels below the button that opened it.
   */
  public void showPopup() {
    // Did this event happen too soon (due to hiding menu)?
    long timeSinceCancel = new Date().getTime()-popupTimeCanceled;
    if(timeSinceCancel > 250) {
      if(recordButtonPressed) {
        popup.show(recordButton,2,35);
      } else {
        popup.show(addMethodButton,2,35);
      }
    }
  }
  
  public void showHelpPopup() {
    // Did this event happen too soon (due to hiding menu)?
    long timeSinceCancel = new Date().getTime()-popupHelpTimeCanceled;
    if(timeSinceCancel > 250) {
      popupHelp.show(helpButton,2,35);
    }
  }
  
  /**
   * Removes the association of this dialog from all viewers and the toolbox.
   */
  private void deassociateWindow() {
    // Removes this window from every viewer and from the toolbox, so that showTool can then attach
    // it to exactly one owner.
    for(SliceViewer viewer: mango.getAllViewers()) {
      viewer.deassociateWindow(this);
    }
    mango.getToolBox().deassociateWindow(this);
  }
  
  /**
   * Shows this tool.
   * 
   * @param startRecording Should this tool start in new script recording mode?
   * @param withDialogs When recording, should actions be recorded with or without user input options?
   * @param viewer The viewer that invoked this action.  Can be null.
   */
  public void showTool(boolean startRecording,boolean withDialogs,SliceViewer viewer) {
    // Stops any recording in progress. Starting in recording mode also means starting in the
    // compact view, while otherwise the full editor is shown.
    if(isRecording()) {
      stopRecording();
    }
    recordWithDialogs = withDialogs;
    miniMode = startRecording;
    this.viewer = viewer;
    // Script names are assigned before updateMethods, so the method list uses the names of the
    // current viewer.
    setVariablesNames(viewer);
    updateMethods();
    updateMiniMode();
    deassociateWindow();
    if(viewer != null) {
      viewer.associateWindow(this);
    } else {
      mango.getToolBox().associateWindow(this);
    }
    if(viewer != null) {
      frame.setLocation(DisplayUtils.getNextWindowLocation(viewer.getViewerContainer(),frame.getSize(),null,Platform.isApplet()));
    } else {
      frame.setLocation(DisplayUtils.getCenterDialogLocation(mango.getToolBox(),frame.getSize()));
    }
    frame.setVisible(true);
    if(startRecording) {
      // startRecording posts its change to the event thread, so isRecording becomes true only
      // after this call returns.
      makeNewScript();
      startRecording();
    }
  }
  
  private void addAllClasses() {
    ScriptClass contextClass = null;
    // Classes are added in API key order, and m_VolMan is then preselected.
    for(Map.Entry<String,Class<?>> entry: API.entrySet()) {
      ScriptClass scriptClass = new ScriptClass(entry.getKey(),entry.getValue());
      if(scriptClass.getShortName().equals(M_VOLMAN)) {
        contextClass = scriptClass;
      }
      classBox.addItem(scriptClass);
    }
    classBox.setSelectedItem(contextClass);
  }
  
  private void updateField(Class<?> beanType) {
    // Collects bean properties other than "class" that have a type (an indexed-only property
    // reports none), then public fields not marked @Deprecated. The two groups are merged and
    // sorted.
    BeanInfo beanInfo = BeanHelper.getBeanInfo(beanType);
    PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
    List<ScriptField> fieldList = new ArrayList<>();
    fieldBox.removeAllItems();
    for(PropertyDescriptor pd : descriptors) {
      String name = pd.getName();
      if(!EXCLUDED_FIELDS.contains(name)) {
        Class<?> type = pd.getPropertyType();
        if(type != null) {
          ScriptField field = new ScriptField(name,type);
          fieldList.add(field);
        }
      }
    }
    Field[] fields = beanType.getFields();
    for(Field fld : fields) {
      Annotation annotation = fld.getAnnotation(Deprecated.class);
      if(annotation == null) {
        ScriptField field = new ScriptField(fld.getName(),fld.getType());
        fieldList.add(field);
      }
    }
    Collections.sort(fieldList);
    for(ScriptField scriptField: fieldList) {
      fieldBox.addItem(scriptField);
    }
    updateMethods();
    updateFieldBoxSizes();
    fieldPanel.revalidate();
  }
  
  private void addMethodWithDialogs() {
    // Inserts the call with user-input arguments; the next method inserts the plain signature.
    ScriptMethod method = (ScriptMethod)methodsBox.getSelectedItem();
    JTextArea textAreaFocused = findFocusedTextArea(textScriptArea);
    String line = makeMethodDescription(method,textAreaFocused,true);
    replaceSelection(textAreaFocused,line);
  }
  
  private void addMethodWithoutDialogs() {
    ScriptMethod method = (ScriptMethod)methodsBox.getSelectedItem();
    JTextArea textAreaFocused = findFocusedTextArea(textScriptArea);
    String line = makeMethodDescription(method,textAreaFocused,false);
    replaceSelection(textAreaFocused,line);
  }
  
  /**
   * Replaces the current text selection with the given line, indented and followed by a newline.
   * @param textArea The text area in which to replace selected text.
   * @param line The text with which to replace the text selection.
   */
  private void replaceSelection(JTextArea textArea,String line) {
    StringBuffer sb = new StringBuffer();
    // Starts at recursion level 0 so the first line may split after its parenthesis. With no
    // selection, the text is inserted at the caret.
    String[] indented = indent(new String[] { line },0);
    for(String str: indented) {
      sb.append(str).append('\n');
    }
    textArea.replaceSelection(sb.toString());
  }
  
  private void classSelected() {
    freezeUpdate = true;
    selectedVariable = null;
    updateField(((ScriptClass)classBox.getSelectedItem()).getType());
    freezeUpdate = false;
  }
  
  private void clearOutputArea() {
    ((AbstractDocument)textOutputArea.getDocument()).setDocumentFilter(null);
    textOutputArea.setText("");
    ((AbstractDocument)textOutputArea.getDocument()).setDocumentFilter(new CommandFilter(PROMPT));
  }
  
  private void createUI() {
    recordButton = new JButton("Record",MangoStyle.ICON_RECORD_DISABLED);
    recordButton.addActionListener(this);
    recordButton.setActionCommand(ACTION_RECORD);
    recordButton.setFocusable(false);
    recordButton.setHorizontalAlignment(SwingConstants.LEFT);
    
    runButton = new JButton(MangoStyle.ICON_PLAY);
    runButton.addActionListener(this);
    runButton.setActionCommand(ACTION_RUN);
    runButton.setFocusable(false);
    // Squares the run button to its own height; the edit button is sized the same way below.
    runButton.setPreferredSize(new Dimension(runButton.getPreferredSize().height,runButton.getPreferredSize().height));

    editButton = new JToggleButton(MangoStyle.ICON_EDIT);
    editButton.addActionListener(this);
    editButton.setActionCommand(ACTION_EDIT);
    editButton.setPreferredSize(runButton.getPreferredSize());
    editButton.setFocusable(false);
    editButton.setPreferredSize(new Dimension(editButton.getPreferredSize().height,editButton.getPreferredSize().height));

    helpButton = new JButton("Help",MangoStyle.ICON_HELP);
    helpButton.addActionListener(this);
    helpButton.setActionCommand(ACTION_HELP);
    helpButton.setFocusable(false);

    scriptSelectBox = new MangoComboBox<>();
    // Editable, so the typed name becomes the name used by save, delete and export. The width is
    // fixed at 150.
    scriptSelectBox.setEditable(true);
    scriptSelectBox.setPreferredSize(new Dimension(150,scriptSelectBox.getPreferredSize().height));
    scriptSelectBox.setMinimumSize(new Dimension(150,scriptSelectBox.getPreferredSize().height));
    scriptSelectBox.setMaximumSize(new Dimension(150,scriptSelectBox.getPreferredSize().height));
    scriptSelectBox.addItemListener(this);
    scriptSelectBox.setFont(scriptSelectBox.getFont().deriveFont(12.0F));
    saveButton = new JButton("Save");
    saveButton.addActionListener(this);
    saveButton.setActionCommand(ACTION_SAVE);
    saveButton.setPreferredSize(new Dimension(saveButton.getPreferredSize().width,runButton.getPreferredSize().height));

    JPanel controlPanel = new JPanel();
    controlPanel.setLayout(new BoxLayout(controlPanel,BoxLayout.X_AXIS));
    controlPanel.add(scriptSelectBox);
    controlPanel.add(saveButton);
    controlPanel.add(Box.createHorizontalGlue());
    controlPanel.add(Box.createHorizontalStrut(4));
    controlPanel.add(runButton);
    controlPanel.add(recordButton);
    controlPanel.add(Box.createHorizontalGlue());
    controlPanel.add(Box.createHorizontalStrut(8));
    controlPanel.add(helpButton);
    controlPanel.add(editButton);

    newScriptButton = new JButton("New Script");
    newScriptButton.addActionListener(this);
    newScriptButton.setActionCommand(ACTION_NEW);
    exportButton = new JButton("Export...");
    exportButton.addActionListener(this);
    exportButton.setActionCommand(ACTION_EXPORT);
    importButton = new JButton("Import...");
    importButton.addActionListener(this);
    importButton.setActionCommand(ACTION_IMPORT);
    deleteButton = new JButton("Delete...");
    deleteButton.addActionListener(this);
    deleteButton.setActionCommand(ACTION_DELETE);

    managementPanelBottom = new JPanel();
    managementPanelBottom.setLayout(new BoxLayout(managementPanelBottom,BoxLayout.X_AXIS));
    managementPanelBottom.add(newScriptButton);
    managementPanelBottom.add(Box.createHorizontalStrut(2));
    managementPanelBottom.add(deleteButton);
    managementPanelBottom.add(Box.createHorizontalStrut(2));
    managementPanelBottom.add(importButton);
    managementPanelBottom.add(Box.createHorizontalStrut(2));
    managementPanelBottom.add(exportButton);
    managementPanelBottom.add(Box.createHorizontalGlue());

    managementPanel = new JPanel();
    managementPanel.setLayout(new BoxLayout(managementPanel,BoxLayout.Y_AXIS));
    managementPanel.add(controlPanel);
    managementPanel.add(managementPanelBottom);
    managementPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,managementPanel.getPreferredSize().height));
    
    textScriptArea = new JTextArea(10,35);
    textScriptArea.addCaretListener(this);
    textScriptArea.setMaximumSize(textScriptArea.getPreferredSize());
    textScriptArea.setEditable(true);
    textScriptArea.setLineWrap(false);
    textScriptArea.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
    JScrollPane textScriptAreaScroller = new JScrollPane(textScriptArea);
    textScriptAreaScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    textScriptAreaScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    textScriptAreaScroller.setBorder(null);
    
    textOutputArea = new JTextArea(5,20);
    ((AbstractDocument)textOutputArea.getDocument()).setDocumentFilter(new CommandFilter(PROMPT));
    textOutputArea.setMaximumSize(textOutputArea.getPreferredSize());
    textOutputArea.setEditable(true);
    textOutputArea.setBackground(Color.LIGHT_GRAY);
    textOutputArea.setLineWrap(false);
    textOutputArea.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
    textOutputArea.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"),ACTION_EXEC);
    textOutputArea.getActionMap().put(ACTION_EXEC,new AbstractAction() {
      private static final long serialVersionUID = 1L;
      public void actionPerformed(ActionEvent ae) {
        executeCommand();
      }
    });
    JScrollPane textOutputAreaScroller = new JScrollPane(textOutputArea);
    textOutputAreaScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    textOutputAreaScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    textOutputAreaScroller.setBorder(null);
    
    splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,textScriptAreaScroller,textOutputAreaScroller);
    // The script area gets three quarters of any extra height.
    splitPane.setResizeWeight(0.75);
    textPanel = new JPanel();
    textPanel.setLayout(new BoxLayout(textPanel,BoxLayout.X_AXIS));
    textPanel.add(splitPane);
    textPanel.setPreferredSize(new Dimension(600,splitPane.getPreferredSize().height));

    classBox = new MangoComboBox<>();
    classBox.addItemListener(this);
    classBox.setPrototypeDisplayValue(ScriptClass.PROTOTYPE);
    
    JPanel classPanel = new JPanel();
    classPanel.setLayout(new BoxLayout(classPanel,BoxLayout.X_AXIS));
    classPanel.add(new JLabel("Classes:"));
    classPanel.add(Box.createHorizontalStrut(2));
    classPanel.add(classBox);
    
    fieldBox = new MangoComboBox<>();
    fieldBox.setRenderer(new FieldListRenderer(true));
    addFieldButton = new JButton("Add");
    addFieldButton.addActionListener(this);
    addFieldButton.setActionCommand(ACTION_ADD_FIELD);
    fieldPanel = new JPanel();
    fieldPanel.setLayout(new BoxLayout(fieldPanel,BoxLayout.X_AXIS));
    fieldPanel.add(new JLabel("Properties:"));
    fieldPanel.add(fieldBox);
    fieldPanel.add(addFieldButton);
    
    addVariableButton = new JButton(TEXT_ADD);
    addVariableButton.addActionListener(this);
    addVariableButton.setActionCommand(ACTION_ADD_VAR);
    // Being non-focusable keeps keyboard focus in the text area, so findFocusedTextArea inserts
    // where the user was typing.
    addVariableButton.setFocusable(false);
    classPanel.add(Box.createHorizontalStrut(2));
    classPanel.add(addVariableButton);

    methodsBox = new MangoComboBox<>();
    methodsBox.setPrototypeDisplayValue(ScriptMethod.PROTOTYPE);
    addMethodButton = new MangoDropDownButton(TEXT_ADD);
    addMethodButton.addActionListener(this);
    addMethodButton.setActionCommand(ACTION_ADD_METHOD);
    addMethodButton.setFocusable(false);
    JPanel methodsPanel = new JPanel();
    methodsPanel.setLayout(new BoxLayout(methodsPanel,BoxLayout.X_AXIS));
    methodsPanel.add(new JLabel("Methods:"));
    methodsPanel.add(Box.createHorizontalStrut(4));
    methodsPanel.add(methodsBox);
    methodsPanel.add(Box.createHorizontalStrut(2));
    methodsPanel.add(addMethodButton);
    
    inputBox = new MangoComboBox<>();
    // Short prototype keeps the preferred width of the box small
    inputBox.setPrototypeDisplayValue("       ");
    addInputButton = new JButton(TEXT_ADD);
    addInputButton.addActionListener(this);
    addInputButton.setActionCommand(ACTION_ADD_INPUT);
    addInputButton.setFocusable(false);
    JPanel inputPanel = new JPanel();
    inputPanel.setLayout(new BoxLayout(inputPanel,BoxLayout.X_AXIS));
    inputPanel.add(new JLabel("Inputs:"));
    inputPanel.add(Box.createHorizontalStrut(4));
    inputPanel.add(inputBox);
    inputPanel.add(Box.createHorizontalStrut(2));
    inputPanel.add(addInputButton);
    initializeInputs();
    
    // This is like the add input field
    snippetBox = new MangoComboBox<>();
    // Short prototype keeps the preferred width of the box small
    snippetBox.setPrototypeDisplayValue("       ");
    addSnippetButton = new JButton(TEXT_ADD);
    addSnippetButton.addActionListener(this);
    addSnippetButton.setActionCommand(ACTION_ADD_SNIPPET);
    addSnippetButton.setFocusable(false);
    JPanel snippetPanel = new JPanel();
    snippetPanel.setLayout(new BoxLayout(snippetPanel,BoxLayout.X_AXIS));
    snippetPanel.add(new JLabel("Snippets:"));
    snippetPanel.add(Box.createHorizontalStrut(4));
    snippetPanel.add(snippetBox);
    snippetPanel.add(Box.createHorizontalStrut(2));
    snippetPanel.add(addSnippetButton);
    initializeSnippets();

    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.Y_AXIS));
    bottomPanel.add(classPanel);
    bottomPanel.add(Box.createVerticalStrut(2));
    bottomPanel.add(fieldPanel);
    bottomPanel.add(Box.createVerticalStrut(2));
    bottomPanel.add(methodsPanel);
    bottomPanel.add(Box.createVerticalStrut(2));
    bottomPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
    bottomPanel.add(Box.createVerticalStrut(2));
    JPanel examplePanel = new JPanel();
    examplePanel.setLayout(new BoxLayout(examplePanel,BoxLayout.X_AXIS));
    examplePanel.add(inputPanel);
    examplePanel.add(Box.createHorizontalStrut(8));
    examplePanel.add(snippetPanel);
    bottomPanel.add(examplePanel);
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
    mainPanel.add(managementPanel);
    mainPanel.add(textPanel);
    mainPanel.add(bottomPanel);

    frame = new JFrame();
    frame.setTitle(ScriptManager.TITLE);
    // Closing only hides the frame, and componentHidden then detaches it from its owners.
    frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    frame.setIconImage(MangoStyle.ICON_APP.getImage());
    frame.setContentPane(mainPanel);
    frame.addComponentListener(this);
    SwingWidgetUtilities.setFontOfAllComponents(frame,MangoStyle.FONT_REGULAR,null);
    textScriptArea.setFont(new Font("Monospaced",Font.PLAIN,12));
    textOutputArea.setFont(new Font("Monospaced",Font.PLAIN,12));
    mango.getToolBox().associateWindow(this);
    updateMiniMode();
    if(viewer != null) {
      frame.setLocation(DisplayUtils.getNextWindowLocation(viewer.getViewerContainer(),frame.getSize(),null,Platform.isApplet()));
    } else {
      frame.setLocation(DisplayUtils.getCenterDialogLocation(mango.getToolBox(),frame.getSize()));
    }
    frame.setVisible(true);
    // Fixes the Record button's sizes to what they are now, so its width stays the same when its
    // text switches between "Record" and " Stop".
    recordButton.setPreferredSize(new Dimension(recordButton.getPreferredSize().width,recordButton.getPreferredSize().height));
    recordButton.setMinimumSize(new Dimension(recordButton.getPreferredSize().width,recordButton.getPreferredSize().height));
    recordButton.setMaximumSize(new Dimension(recordButton.getPreferredSize().width,recordButton.getPreferredSize().height));
    scriptSelectBox.requestFocusInWindow();
    textScriptArea.requestFocusInWindow();
    // Runs after the frame is shown. The first script on disk is loaded if there is one; otherwise
    // a new script is started.
    addAllClasses();
    if(findScripts(false)) {
      scriptSelected();
    } else {
      makeNewScript();
    }
    // The popups are built only here, so showPopup and showHelpPopup work only after createUI has
    // finished.
    makeHelpPopupMenu();
    makeMethodPopupMenu();
    updateEnabledItems();
    // Prepare output area for scripting
    writeToOutputArea(PROMPT);
  }
  
  private void deleteFile() {
    // Warning dialog
    int result = JOptionPane.showConfirmDialog(frame,"Are you sure you wish to delete this script?","Delete Confirmation",JOptionPane.OK_CANCEL_OPTION);
    if(result == JOptionPane.OK_OPTION) {
      // Delete file
      File currentScriptFile = makeCurrentScriptFile(scriptSelectBox.getEditor().getItem().toString());
      FileUtilities.delete(currentScriptFile);
      if(findScripts(true)) {
        scriptSelected();
      } else {
        makeNewScript();
      }
      scriptSelected();
      Mango.getInstance().updateScripts();
    }
  }
  
  private void executeCommand() {
    try {
      // A newline is written first so that output starts below the command. The interpreter
      // persists between commands, so variables carry over. It is created without addVariables, so
      // the application variables exist only after a script has been run.
      String command = getLastLine();
      writeToOutputArea("\n");
      if(StringUtils.isNotBlank(command)) {
        if(interp == null) {
          resetInterpreter();
        }
        interp.exec(command);
      }
      writeToOutputArea(PROMPT);
    } catch(BadLocationException ex) {
      AppLogger.error(ex);
    } catch(PyException ex) {
      // The error and a new prompt go on the same appended text.
      writeToOutputArea("Error: "+ex.toString()+PROMPT);
    }
  }
  
  private void exportFile() {
    // Writes the current text of the script area, including unsaved edits, not the file on disk.
    // The saved file's name is only offered as the default name.
    File fileSrc = makeCurrentScriptFile(scriptSelectBox.getEditor().getItem().toString());
    File fileDest = SaveFileDialog.showSaveFileChooser(frame,Platform.getHomeDirectory(),fileSrc.getName());
    if(fileDest != null) {
      try {
        FileUtils.writeStringToFile(fileDest,textScriptArea.getText());
      } catch(IOException ex) {
        AppLogger.error(ex);
      }
    }
  }
  
  /**
   * Finds the focused text area. If none found, returns the default text area.
   * 
   * @param defaultTextArea The default text area if none found.
   * @return The focused text area.
   */
  private JTextArea findFocusedTextArea(JTextArea defaultTextArea) {
    Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if(comp instanceof JTextArea) {
      return (JTextArea)comp;
    } else {
      return defaultTextArea;
    }
  }
  
  private boolean findScripts(boolean deleting) {
    freezeUpdate = true;
    // Keeps the name the user typed unless deleting or the name is blank. Otherwise it selects the
    // first script, or sets the editor to null when the list is empty. Returns true when at least
    // one script exists.
    Object currentSelection = scriptSelectBox.getEditor().getItem();
    scriptSelectBox.removeAllItems();
    File[] scriptFiles = findScriptFiles();
    for(File file: scriptFiles) {
      scriptSelectBox.addItem(FileUtilities.removeExtension(file.getName()));
    }
    if(!deleting && currentSelection != null && StringUtils.isNotBlank(currentSelection.toString())) {
      scriptSelectBox.getEditor().setItem(currentSelection);
    } else {
      scriptSelectBox.getEditor().setItem(scriptSelectBox.getItemAt(0));
    }
    freezeUpdate = false;
    return scriptSelectBox.getItemCount() > 0;
  }
  
  /**
   * Finds the selected variable of the text. When a user selects an existing variable in the text,
   * then the variable box should show that variable of the selected type if recognized.
   * 
   * @param dot The caret position marking the selection.
   * @param mark The caret position marking the selection.
   * @return The found variable (can be null).
   */
  private String findSelectedVariable(int dot,int mark) {
    // A selection containing whitespace is rejected. The start moves left over letters, digits,
    // '_' and '.', and the end moves right over letters, digits and '_'. The result begins one
    // character after the start position. With the caret in "getMax" in "x =
    // m_Vol_result.getMax()", the left walk stops at the space and the right walk at '(', giving
    // "m_Vol_result.getMax".
    String source = textScriptArea.getText();
    int length = source.length();
    int start = Math.min(dot,mark);
    int end = Math.max(dot,mark);
    if(start < length) {
      String testString = source.substring(start,end);
      for(int ctr = 0; ctr < testString.length(); ctr++) {
        if(Character.isWhitespace(testString.charAt(ctr))) {
          return null; // Found whitespace, not valid selection for a variable
        }
      }
      for(; start > 0; start--) { // Find beginning of variable
        char character = source.charAt(start);
        if(!Character.isLetterOrDigit(character) && character != '_' && character != '.') {
          break;
        }
      }
      // Note finds end of variable, not necessarily end of string passed in (might include more)
      for(; end < length; end++) {
        char character = source.charAt(end);
        if(!Character.isLetterOrDigit(character) && character != '_') {
          break;
        }
      }
      if(start < end) {
        return source.substring(start+1,end).trim();
      } else {
        return null;
      }
    }
    return null;
  }
  
  /**
   * The text of the first part before its last '_' is looked up in API: "m_Vol_result" gives
   * "m_Vol", which is ImageVolume. Each later part that matches a property name replaces the class
   * with that property's type. A part with no match, such as "getMax", leaves the class unchanged,
   * and a property with no type makes every later lookup stop.
   */
  private Class<?> getClassOfSelectedVariable(String var) {
    Class<?> klass = null;
    String[] parts = StringUtils.split(var,'.');
    if(CollectionUtilities.isNotEmpty(parts)) {
      String baseClass = null; // Does part of first name explain class
      int index = parts[0].lastIndexOf('_');
      if(index != -1) {
        baseClass = parts[0].substring(0,index);
        if(StringUtils.isNotBlank(baseClass)) {
          klass = API.get(baseClass);
          if(klass != null && parts.length > 1) { // Resolve the property types of the remaining parts
            for(int ctr = 1; ctr < parts.length; ctr++) {
              if(klass != null) { // Need a class each iteration, otherwise lookup is no longer possible
                BeanInfo beanInfo = BeanHelper.getBeanInfo(klass);
                PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
                for(PropertyDescriptor pd: descriptors) {
                  String name = pd.getName();
                  if(parts[ctr].equals(name)) {
                    klass = pd.getPropertyType();
                  }
                }
              }
            }
          }
        }
      }
    }
    return klass;
  }
  
  /**
   * Gets the last line in the output area.
   * @return The last line.
   * @throws BadLocationException
   */
  private String getLastLine() throws BadLocationException {
    // Reads the last line of the output area and removes the prompt, so the typed text can be
    // executed.
    int last = textOutputArea.getLineCount()-1;
    int start = textOutputArea.getLineStartOffset(last);
    int end = textOutputArea.getLineEndOffset(last);
    String str = textOutputArea.getText().substring(start,end);
    if(str.startsWith(PROMPT)) {
      return str.substring(PROMPT.length()).trim();
    } else {
      return str.trim();
    }
  }
  
  private void importFile() {
    File fileSrc = OpenFileDialog.showOpenFileChooser(frame,Platform.getHomeDirectory(),new String[] { EXTENSION },"Script Files");
    if(fileSrc != null) {
      File fileDest = new File(Platform.getScriptsDir(),fileSrc.getName());
      try {
        // Check for already existing file
        int index = 2;
        while(fileDest.exists()) {
          fileDest = new File(Platform.getScriptsDir(),FileUtilities.removeExtension(fileSrc.getName())+" ("+(index++)+")"+EXTENSION);
        }
        // Import file
        FileUtils.copyFile(fileSrc,fileDest);
        findScripts(true);
        String scriptName = FileUtilities.removeExtension(fileDest.getName());
        scriptSelectBox.setSelectedItem(scriptName);
        scriptSelected();
      } catch(IOException ex) {
        AppLogger.error(ex);
      }
    }
  }
  
  private void initializeSnippets() {
    Set<String> snippets = Snippets.SNIPPETS.keySet();
    for(String snippet: snippets) {
      snippetBox.addItem(snippet);
    }
  }
  
  private void initializeInputs() {
    for(String sig: UserInput.INPUTS_SIGNATURES) {
      inputBox.addItem(sig);
    }
  }
  
  private String makeCurrentFieldDescription() {
    StringBuffer sb = new StringBuffer();
    String fieldName = null;
    // The variable name comes from the selected variable, then the viewer's script name for
    // m_VolMan, then the context name for m_Mango, and otherwise "?". An example result is
    // "m_Mango_mango.someProperty".
    if(StringUtils.isNotBlank(selectedVariable)) {
      fieldName = selectedVariable;
    } else if(classBox.getSelectedItem().toString().equals(M_VOLMAN) && viewer != null) {
      fieldName = viewer.getScriptObjectName();
    } else if(classBox.getSelectedItem().toString().equals(M_CTX)) {
      fieldName = M_CTX_CONTEXT;
    } else {
      fieldName = "?";
    }
    sb.append(fieldName).append('.').append(fieldBox.getSelectedItem().toString());
    return sb.toString();
  }
  
  /**
   * Returns a File object for the current script file.
   * 
   * @param name The name of the script.
   * @return The File object.
   */
  private File makeCurrentScriptFile(String name) {
    return new File(Platform.getScriptsDir(),name+EXTENSION);
  }
  
  private void makeMethodPopupMenu() {
    popup = new JPopupMenu();
    JMenuItem withDialogMenuItem = new JMenuItem(ACTION_WITH_DIALOGS);
    withDialogMenuItem.setActionCommand(ACTION_WITH_DIALOGS);
    withDialogMenuItem.addActionListener(this);
    popup.add(withDialogMenuItem);
    JMenuItem withoutDialogMenuItem = new JMenuItem(ACTION_WITHOUT_DIALOGS);
    withoutDialogMenuItem.setActionCommand(ACTION_WITHOUT_DIALOGS);
    withoutDialogMenuItem.addActionListener(this);
    popup.add(withoutDialogMenuItem);
    popup.addPopupMenuListener(this);
  }
  
  private void makeHelpPopupMenu() {
    popupHelp = new JPopupMenu();
    JMenuItem helpTutorial = new JMenuItem(ACTION_HELP_TUTORIAL);
    helpTutorial.setActionCommand(ACTION_HELP_TUTORIAL);
    helpTutorial.addActionListener(this);
    popupHelp.add(helpTutorial);
    JMenuItem helpExamples = new JMenuItem(ACTION_HELP_EXAMPLES);
    helpExamples.setActionCommand(ACTION_HELP_EXAMPLES);
    helpExamples.addActionListener(this);
    popupHelp.add(helpExamples);
    JMenuItem helpAPI = new JMenuItem(ACTION_HELP_API);
    helpAPI.setActionCommand(ACTION_HELP_API);
    helpAPI.addActionListener(this);
    popupHelp.add(helpAPI);
    popupHelp.addPopupMenuListener(this);
  }
  
  private void makeNewScript() {
    // Sets both the editor text and the selection to the default name. The header is only placed
    // in the text area; nothing is written until the script is saved.
    scriptSelectBox.getEditor().setItem(DEFAULT_NAME);
    scriptSelectBox.setSelectedItem(DEFAULT_NAME);
    textScriptArea.setText("# This script is written in Python (Jython implementation 2.5.3)\n");
    textScriptArea.append("# See the Help menu for tutorials, example scripts and API\n");
    textScriptArea.append("#   "+M_CTX_CONTEXT+" (class "+M_CTX+") represents the application\n");
    if(viewer != null) {
      textScriptArea.append("#   "+DEFAULT_VOLMAN_MANAGER+" (class "+M_VOLMAN+") represents this viewer\n");
    }
    textScriptArea.append("# Select a class in the API guide below to view its properties and methods\n");
    textScriptArea.append("\n");
    resetVariables();
    classSelected();
    updateMethods();
    updateEnabledItems();
  }
  
  /**
   * Makes the method signature that uses user input calls.
   * 
   * @param method The method.
   * @param args The arguments of the method.
   * @param forceNeedsUserInput Should use of user input dialogs be forced?
   * @return The method signature.
   */
  private String makeUserInputSignature(Method method,String[] args,boolean forceNeedsUserInput) {
    // Negating recordWithDialogs lets the helper know when dialogs should be left out.
    return "("+UserInput.makeUserInputString(viewer,method,args,forceNeedsUserInput,!recordWithDialogs)+")";
  }
  
  /**
   * Loads the specified script file into the script area.
   * 
   * @param file The script file.
   */
  private void parseScript(File file) throws IOException,ClassNotFoundException,InstantiationException,IllegalAccessException {
    // Read in the lines of the file
    List<String> scriptLines = FileUtils.readLines(file);
    // Combine the lines in a buffer
    StringBuffer scriptTextBuffer = new StringBuffer();
    freezeUpdate = true;
    for(String line: scriptLines) {
      scriptTextBuffer.append(line);
      scriptTextBuffer.append('\n');
    }
    textScriptArea.setText(scriptTextBuffer.toString());
    clearOutputArea(); // New script, new output
    updateVariableOptions();
  }
  
  private void record() {
    // Names the viewers first, so each recordable reports the variable name that will be bound at
    // play time.
    setVariablesNames(viewer);
    startRecording();
  }
  
  private void recordWithDialogs() {
    recordWithDialogs = true;
    record();
  }
  
  private void recordWithoutDialogs() {
    recordWithDialogs = false;
    record();
  }
  
  private void resetInterpreter() {
    interp = makeInterpreter();
    interp.setOut(new TextAreaOutputStream(textOutputArea,PROMPT));
    // Output and errors both go to the console area, prefixed by the prompt.
    interp.setErr(new TextAreaOutputStream(textOutputArea,PROMPT));
  }
  
  /**
   * Resets any variables that may be used.
   */
  private void resetVariables() {
    // Only shows or hides the class box and its Add button.
    updateVariableOptions();
  }
  
  private void runScript(final MangoContext ctx,final VolumeManager manager) {
    // The script runs from the current text area, unsaved edits included, on a thread kept in
    // scriptThread so the run button can stop it. resetInterpreter replaces the console
    // interpreter, so after a run the console sees the script's variables. updateEnabledItems
    // posts its updates to the event thread.
    clearOutputArea(); // New script, new output
    writeToOutputArea(PROMPT+"Running "+scriptSelectBox.getEditor().getItem().toString()+"...\n");
    scriptThread = new Thread() {
      @Override
      public void run() {
        ProgressMeter progress = ctx.makeProgressMeter();
        progress.start(0,0,100);
        progress.setIndeterminateMode(true);
        try {
          resetInterpreter();
          addUserInputFunctions(interp);
          addVariables(interp,ctx,manager);
          isPlaying = true;
          updateEnabledItems();
          interp.exec(textScriptArea.getText());
          showDoneScriptMessage();
        } catch(PyException ex) {
          AppLogger.error(ex.toString());
          writeToOutputArea("Error: "+ex+'\n');
        } finally {
          writeToOutputArea(PROMPT);
          progress.setIndeterminateMode(false);
          progress.setValue(progress.getMax());
          isPlaying = false;
          updateEnabledItems();
        }
      }
    };
    scriptThread.start();
  }
  
  /**
   * Saves the current script.
   */
  private void saveFile() {
    try {
      // Everything from ".py" on is removed, and a blank name becomes the default. After writing,
      // the list is refreshed while the typed name is kept, and the file is reloaded into the
      // area.
      String name = validateSaveName(scriptSelectBox.getEditor().getItem().toString());
      File currentScriptFile = makeCurrentScriptFile(name);
      FileUtils.write(currentScriptFile,textScriptArea.getText());
      findScripts(false); // Just in case someone changed file names
      scriptSelected(); // In case someone changed file names
    } catch(IOException ex) {
      AppLogger.error(ex);
    }
    Mango.getInstance().updateScripts();
  }
  
  private void scriptSelected() {
    freezeUpdate = true;
    resetVariables();
    try {
      // The file is loaded only if it exists, so a typed name with no file leaves the current text
      // in place.
      File currentScriptFile = makeCurrentScriptFile(scriptSelectBox.getEditor().getItem().toString());
      if(currentScriptFile.exists()) {
        scriptSelectBox.setSelectedItem(scriptSelectBox.getEditor().getItem().toString());
        parseScript(currentScriptFile);
      }
    } catch(IOException ex) {
      AppLogger.error(ex);
    } catch(ClassNotFoundException ex) {
      AppLogger.error(ex);
    } catch(InstantiationException ex) {
      AppLogger.error(ex);
    } catch(IllegalAccessException ex) {
      AppLogger.error(ex);
    }
    freezeUpdate = false;
    classSelected();
    updateMethods();
    updateEnabledItems();
  }
  
  private void startRecording() {
    // Both recording flag changes run on the event thread, so they take effect after the current
    // event finishes and in the order they were posted.
    SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
      public void run() {
        isRecording = true;
        updateEnabledItems();
      }
    });
  }
  
  private void stopRecording() {
    SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
      public void run() {
        isRecording = false;
        updateEnabledItems();
      }
    });
  }
  
  /**
   * Updates enabled items, icons and the frame title based on the current recording and playing state.
   */
  private void updateEnabledItems() {
    // Reads the static flags when it runs on the event thread. Playing and recording each disable
    // the other's button and all script management. The script area stays editable while playing
    // but not while recording.
    SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
      public void run() {
        // Defined script state
        File currentScriptFile = makeCurrentScriptFile(scriptSelectBox.getEditor().getItem().toString());
        deleteButton.setEnabled(currentScriptFile.exists());
        // Recording
        recordButton.setEnabled(!isPlaying);
        recordButton.setIcon(isRecording ? MangoStyle.ICON_RECORD : MangoStyle.ICON_RECORD_DISABLED);
        recordButton.setText(isRecording ? " Stop" : "Record");
        // Playing
        runButton.setEnabled(!isRecording);
        runButton.setIcon(isPlaying ? MangoStyle.ICON_STOP : MangoStyle.ICON_PLAY);
        // Do not allow script management while recording or playing
        exportButton.setEnabled(!isRecording && !isPlaying);
        importButton.setEnabled(!isRecording && !isPlaying);
        saveButton.setEnabled(!isRecording && !isPlaying);
        deleteButton.setEnabled(!isRecording && !isPlaying);
        newScriptButton.setEnabled(!isRecording && !isPlaying);
        scriptSelectBox.setEnabled(!isRecording && !isPlaying);
        classBox.setEnabled(!isRecording && !isPlaying);
        methodsBox.setEnabled(!isRecording && !isPlaying);
        fieldBox.setEnabled(!isRecording && !isPlaying);
        inputBox.setEnabled(!isRecording && !isPlaying);
        snippetBox.setEnabled(!isRecording && !isPlaying);
        // Output area should not be editable when running a script
        textOutputArea.setEnabled(!isRecording && !isPlaying);
        textScriptArea.setEnabled(!isRecording);
        addMethodButton.setEnabled(!isRecording && !isPlaying);
        addVariableButton.setEnabled(!isRecording && !isPlaying);
        addFieldButton.setEnabled(!isRecording && !isPlaying);
        addInputButton.setEnabled(!isRecording && !isPlaying);
        addSnippetButton.setEnabled(!isRecording && !isPlaying);
        // Change title of frame
        if(isPlaying) {
          frame.setTitle(TITLE+" (Playing)");
        } else if(isRecording) {
          frame.setTitle(TITLE+" (Recording)");
        } else {
          frame.setTitle(TITLE);
        }
      }
    });
  }
  
  private void updateFieldBoxSizes() {
  }
  
  /**
   * Updates focused variable and its available methods.
   */
  private void updateMethods() {
    // Lists only methods declared by the selected class itself, without @Deprecated. Each method
    // carries the variable name chosen from the selected variable, the context name, the viewer's
    // script name or "?". Repopulating the box is done with updates frozen.
    freezeUpdate = true;
    methodsBox.removeAllItems();
    methodsBox.setEnabled(true);
    List<ScriptMethod> methodList = new ArrayList<>();
    Class<?> fieldType = ((ScriptClass)classBox.getSelectedItem()).getType();
    Method[] methods = fieldType.getDeclaredMethods();
    for(Method method: methods) {
      Annotation annotation = method.getAnnotation(Deprecated.class);
      if(annotation == null) {
        ScriptMethod scriptMethod = makeScriptMethod(method,null,false);
        String fieldName = null;
        if(StringUtils.isNotBlank(selectedVariable)) {
          fieldName = selectedVariable;
        } else if(classBox.getSelectedItem().toString().equals(M_CTX)) {
          fieldName = M_CTX_CONTEXT;
        } else if(classBox.getSelectedItem().toString().equals(M_VOLMAN) && viewer != null) {
          fieldName = viewer.getScriptObjectName();
        } else {
          fieldName = "?";
        }
        scriptMethod.setVariableName(fieldName);
        methodList.add(scriptMethod);
      }
    }
    Collections.sort(methodList);
    for(ScriptMethod scriptMethod: methodList) {
      methodsBox.addItem(scriptMethod);
    }
    freezeUpdate = false;
  }
  
  private void updateMiniMode() {
    // Hides or shows the editing panels, and pack then sizes the frame to the parts that are
    // visible.
    managementPanelBottom.setVisible(!miniMode);
    textPanel.setVisible(!miniMode);
    bottomPanel.setVisible(!miniMode);
    helpButton.setVisible(!miniMode);
    if(miniMode) {
      frame.setResizable(false);
      managementPanel.setBorder(BorderFactory.createEmptyBorder(2,4,2,4));
    } else {
      frame.setResizable(true);
      managementPanel.setBorder(BorderFactory.createEmptyBorder(2,4,2,4));
    }
    editButton.setSelected(!miniMode);
    splitPane.setDividerLocation(0.75);
    frame.validate();
    frame.pack();
  }
  
  private void updateVariableOptions() {
    // With no classes loaded, the class box and its Add button are hidden.
    boolean foundVariables = classBox.getItemCount() > 0;
    classBox.setVisible(foundVariables);
    addVariableButton.setVisible(foundVariables);
  }
  
  /**
   * Validates and returns the actual name to save as. Anything from ".py" onwards is removed, and a
   * blank name is replaced with the default name.
   * 
   * @param name The user-defined script name.
   * @return The name that will be used for the saved script.
   */
  private String validateSaveName(String name) {
    // "scan.py.bak" becomes "scan", and a name made only of spaces becomes "My New Script".
    String nameValidated = name;
    // Check for bad extension
    if(nameValidated.indexOf(EXTENSION) != -1) {
      nameValidated = nameValidated.substring(0,nameValidated.indexOf(EXTENSION));
    }
    // Must choose a name if was blank
    if(StringUtils.isBlank(nameValidated)) {
      nameValidated = DEFAULT_NAME;
    }
    return nameValidated;
  }
  
  private void writeToOutputArea(final String str) {
    // Posted to the event thread because script threads call it. The filter is detached while
    // program output is appended and then restored.
    SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
      public void run() {
        ((AbstractDocument)textOutputArea.getDocument()).setDocumentFilter(null);
        textOutputArea.append(str);
        ((AbstractDocument)textOutputArea.getDocument()).setDocumentFilter(new CommandFilter(PROMPT));
      }
    });
  }
  
  public void componentHidden(ComponentEvent event) {
    // Hiding the frame, including by its close button, detaches this window from all viewers and
    // the toolbox.
    deassociateWindow();
  }

  public void componentMoved(ComponentEvent event) { }

  public void componentResized(ComponentEvent event) { }

  public void componentShown(ComponentEvent event) { }
}
