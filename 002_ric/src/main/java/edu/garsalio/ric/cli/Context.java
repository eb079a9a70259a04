/*
 * Holds the shared state of a command-line session behind the MangoContext interface: a list of
 * volume managers with an index for the current one, analyses and analysis points, the chosen
 * atlas and display flags. getContext lazily builds a single instance; exit disposes every manager
 * and clearContext drops the instance, so the next getContext starts fresh. The atlas list is
 * static, so atlases added by plugin loading or by loadAtlases outlive a cleared context. Display
 * calls such as capture, setTool or updateViewers do nothing and createColorPickerButton returns
 * null, since no GUI exists here.
 */
package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.dialogs.modal.AddImageDialog;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.dialogs.script.ScriptManager;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.plugin.atlases.atlasfsl.AtlasFSL;
import edu.garsalio.ric.mango.plugin.atlases.atlasfsl.AtlasFormatException;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.AnalysisPoint;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;

public final class Context implements MangoContext {

    /**
     * Lazily created by getContext and reset to null by clearContext.
     */
    private static Context instance;

    private Atlas currentAtlas;
    private boolean multisliceMode = true;
    private boolean radiologicalMode;
    private boolean worldMode;
    /**
     * Index into volumeManagers, set by setCurrentVolumeManager or setCurrentVolumeManagerIndex
     * and read by getCurrentVolumeManager and runScript.
     */
    private int currentVolumeManager;
    private final List<Analysis> analyses;
    private final List<AnalysisPoint> analysisPoints;
    private final List<VolumeManager> volumeManagers = new ArrayList<>();
    /**
     * Set before the first directory is read, so loadAtlases scans the directories at most once
     * per run, even if a scan fails.
     */
    private static boolean loadedAtlases;
    /**
     * Static and synchronized, shared by every Context and filled both by plugin loading and by
     * loadAtlases.
     */
    private static final Vector<Atlas> ATLASES = new Vector<>();

    private Context() {
        analyses = new ArrayList<>();
        analysisPoints = new ArrayList<>();
    }

    public static synchronized Context getContext() {
        if (instance == null) {
            instance = new Context();
        }
        return instance;
    }

    public Analysis addAnalysis(Analysis analysis) {
        analyses.add(analysis);
        return analysis;
    }

    /**
     * Appends all given analyses and returns the same list that was passed in.
     */
    public List<Analysis> addAnalysis(List<Analysis> analysis) {
        analyses.addAll(analysis);
        return analysis;
    }

    public AnalysisPoint addAnalysisPoint(AnalysisPoint analysis) {
        analysisPoints.add(analysis);
        return analysis;
    }

    public void capture() {
    }

    public JButton createColorPickerButton(VolumeManager manager, MangoColorSelectedListener listener, boolean showUsedOnly) {
        return null;
    }

    @Override
    public List<VolumeManager> getAllVolumeManagers() {
        // Returns a copy, so callers can change it without altering the registered managers.
        List<VolumeManager> list = new ArrayList<>();
        list.addAll(volumeManagers);
        return list;
    }

    public void removeVolumeManager(VolumeManager manager) {
        volumeManagers.remove(manager);
    }

    @Override
    public List<VolumeManager> getAllVolumeManagersFrom(VolumeManager viewer) {
        List<VolumeManager> list = new ArrayList<>();

        // Rotates the list to start at viewer, e.g. managers [A, B, C] with viewer B give [B, C,
        // A]; an unregistered viewer gives the original order.
        int index = volumeManagers.indexOf(viewer);
        int num = volumeManagers.size();

        if (index == -1) {
            index = 0;
        }
        for (int ctr = index; ctr < num; ctr++) {
            list.add(volumeManagers.get(ctr));
        }

        for (int ctr = 0; ctr < index; ctr++) {
            list.add(volumeManagers.get(ctr));
        }

        return list;
    }

    public String getBuildNumber() {
        return Mango.getBuildNumberString();
    }

    public VolumeManager getCurrentVolumeManager() {
        // Throws IndexOutOfBoundsException when no manager is registered or the index is -1, which
        // setCurrentVolumeManager stores for an unregistered manager.
        return volumeManagers.get(currentVolumeManager);
    }

    public int getCurrentVolumeManagerIndex() {
        return currentVolumeManager;
    }

    public File getLibDir() {
        return Platform.getLibDir();
    }

    @Override
    public List<VolumeManager> getOtherVolumeManagers(VolumeManager manager) {
        List<VolumeManager> list = new ArrayList<>();
        list.addAll(volumeManagers);
        // Removes only the first occurrence of manager from the copy.
        list.remove(manager);
        return list;
    }

    public String getVersion() {
        return Mango.getVersionString();
    }

    public boolean isWorldMode() {
        return worldMode;
    }

    public ImageVolume makeNewVolume() {
        return new Volume();
    }

    /**
     * The manager is added to the list only after its volume loads, so a failed open leaves the
     * list unchanged.
     */
    public VolumeManager makeNewVolumeManager(String openLocation) throws InvalidHeaderException, IOException {
        Manager manager = new Manager();
        manager.addNewVolume(new File(openLocation).toURI());
        volumeManagers.add(manager);
        return manager;
    }

    public void addVolumeManager(VolumeManager manager) {
        volumeManagers.add(manager);
    }

    /**
     * A URI syntax error or a malformed URL propagates as IOException.
     */
    public VolumeManager makeNewVolumeManagerURL(String url) throws InvalidHeaderException, IOException {
        Manager manager = new Manager();
        try {


            // The manager is added to the list only if the volume loads.
            manager.addNewVolume((new URL(url)).toURI());
            volumeManagers.add(manager);

        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
        return manager;
    }

    @Override
    public ProgressMeter makeProgressMeter() {
        return new Progress();
    }

    public void runScript(String scriptName) {
        // Runs against the current manager, so the same index rule as getCurrentVolumeManager
        // applies.
        ScriptManager.runScriptSilently(scriptName, this, volumeManagers.get(currentVolumeManager));
    }

    /**
     * Loads the atlas directories on first use, then picks the atlas whose plugin name equals name
     * and loads its data into the temp directory. Null, "None" or an unknown name clears the
     * current atlas; a match also turns world mode on, but a miss leaves world mode as it was.
     */
    public void setAtlas(String name) {
        loadAtlases();

        Atlas atlas = null;

        if (name != null && !name.equals("None")) {
            Enumeration<Atlas> en = ATLASES.elements();

            while (en.hasMoreElements()) {
                Atlas aAtlas = en.nextElement();

                if (name.equals(PluginManagerDialog.getPluginName(aAtlas))) {
                    atlas = aAtlas;
                    worldMode = true;
                    atlas.loadAtlas(Platform.getTempDir());
                    break;
                }
            }
        }
        currentAtlas = atlas;
    }

    private static void loadAtlases() {
        if (loadedAtlases) {
            return;
        }

        loadedAtlases = true;
        try {
            // The FSL directory and the application's atlas directory are read in separate try
            // blocks, so a format error in one is logged and the other is still read.
            File atlasDir = new File(Platform.getFslPath());
            Vector<Atlas> atlases = AtlasFSL.loadAtlasDirectory(atlasDir);

            for (int ctr = 0; ctr < atlases.size(); ctr++) {
                addAtlas(atlases.get(ctr));
            }
        } catch (AtlasFormatException ex) {
            AppLogger.error(ex);
        }

        try {
            Vector<Atlas> atlases = AtlasFSL.loadAtlasDirectory(Platform.getAtlasDir());

            for (int ctr = 0; ctr < atlases.size(); ctr++) {
                addAtlas(atlases.get(ctr));
            }
        } catch (AtlasFormatException ex) {
            AppLogger.error(ex);
        }
    }

    public static void addAtlas(Atlas atlas) {
        ATLASES.add(atlas);
    }

    public void setCurrentVolumeManager(VolumeManager manager) {
        // Stores -1 when manager is not registered.
        currentVolumeManager = volumeManagers.indexOf(manager);
    }

    public void setCurrentVolumeManagerIndex(int index) {
        currentVolumeManager = index;
    }

    public void setMultisliceMode(boolean multisliceMode) {
        this.multisliceMode = multisliceMode;
    }

    public void setTool(int code) {
    }

    public void setToolRange(boolean useRange, double min, double max, boolean onlyWhenShiftKeyPressed) {
    }

    public void setToolRelativeRange(double range) {
    }

    public void setWorldMode(boolean world) {
        worldMode = world;
    }

    public void updateViewers() {
    }

    public boolean isMultisliceMode() {
        return multisliceMode;
    }

    public int getTool() {
        return 0;
    }

    /**
     * Returns the live list, not a copy, unlike getAllVolumeManagers; the same holds for
     * getAllAnalysisPoints.
     */
    public List<Analysis> getAllAnalyses() {
        return analyses;
    }

    /**
     * Only the instance is dropped; the static atlas list and its loaded flag keep their values.
     */
    public static void clearContext() {
        instance = null;
        JVMUtilities.clearGarbage();
    }

    public void exit() {

        // Disposes the managers of the current singleton, then clears it, so later getContext
        // calls get an empty context.
        List<VolumeManager> allManagers = getContext().getAllVolumeManagers();

        for (VolumeManager manager : allManagers) {
            manager.disposeVolumeManager();
        }

        clearContext();

    }

    @Override
    public boolean isRadiologicalMode() {
        return radiologicalMode;
    }

    public void setRadiologicalMode(boolean radiologicalMode) {
        this.radiologicalMode = radiologicalMode;
    }

    public Atlas getCurrentAtlas() {
        return currentAtlas;
    }

    /**
     * Builds an in-memory volume from the given buffers. A null imageType takes the default from
     * AddImageDialog, and the header gets a fixed orientation and a temp-file URI named after
     * name.
     */
    public VolumeManager makeNewVolumeManager(ImageDimensions imageDims, VoxelDimensions voxelDims, ImageType imageType, ByteBuffer[] buffers, boolean readOnly, String name) {
        ImageType it = imageType;

        if (it == null) {
            it = AddImageDialog.getImageType();
        }

        URI loadingURI = null;

        try {
            loadingURI = File.createTempFile(name, null, Platform.getTempDir()).toURI();
        } catch (IOException ex) {
            AppLogger.error(ex);
        }

        Header header = new Header(it, imageDims, voxelDims, null);
        header.setOrientation("XYZ+--");
        header.setOrientationCertainty(2);
        header.setImageFile(loadingURI);

        Manager manager = new Manager();

        Volume volume = null;
        try {
            volume = new Volume(header, false, buffers);
            manager.addNewVolume(volume, loadingURI);

            volumeManagers.add(manager);

            volume.setReadOnly(readOnly);
        } catch (InvalidHeaderException ex) {
            // On an invalid header the error is logged and an empty manager is returned without
            // being added to the list.
            AppLogger.error(ex);
        }

        return manager;
    }

    public List<AnalysisPoint> getAllAnalysisPoints() {
        return analysisPoints;
    }
}
