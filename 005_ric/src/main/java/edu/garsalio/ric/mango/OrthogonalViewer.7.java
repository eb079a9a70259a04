package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;

import java.awt.BorderLayout;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class OrthogonalViewer extends BasicViewer
    implements   ImageStatsUser, KeyListener, VolumeUser, VolumeListener,
                 ROIClipboardUser, ViewerController, LOIShapeUser, POIUser,
                 Capturable, MangoSurfaceViewer, SurfaceIOListener {
  
  private ViewerFrame frame;
  private Mango mango;

  private ToolBox toolBox;
  private ToolBoxState toolBoxState;

  private boolean imageSaved, volumeWillBeSaved, roiManagerWillBeSaved, loadNextAfterRevert;
  protected boolean volumeWillBeReloaded, revertingToSaved;
 
  public boolean saveImage(){
    try{
      // && binds tighter than ||, so there are two ways to write the volume: a dirty image that is
      // writable, not ASCII and may be overwritten; or a header-only change to a writable file,
      // where the ASCII and overwrite checks do not apply.
      volumeWillBeSaved=volume.isDirty()&&
          volume.isWritable(getLoadedFile())&&!volume.isASCII()&&
          !volume.cannotBeOverwritten() ||
          volume.hasDirtyHeader()&&!volume.hasDirtyImage()&&
          volume.isWritable(getLoadedFile());
      roiManagerWillBeSaved=roiCanBeSaved(false);
      // The current screen range is copied into the volume before any write, so a written file
      // carries it. Note the argument order: max, then min.
      volume.setDisplayValues(screenVol.getScreenMax(),
                                          screenVol.getScreenMin());
      // The ROI is written alone only when the volume itself is not written.
      if(volumeWillBeSaved) volume.writeFiles(getLoadedFile());
      else if(roiManagerWillBeSaved) writeROI(null);
    }catch(FileNotFoundException ex){
      System.err.println("Problem saving image!");
      System.err.println("saveImage(): "+ex.getMessage());
      showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
      volumeSaved(false, false, null, null, false);
    }catch(Exception ex){
      System.err.println("Problem saving image!");
      System.err.println("saveImage(): "+ex.getMessage());
      showErrorDialog("Problem saving image file!", "Image Save Failed");
      volumeSaved(false, false, null, null, false);
    }
    if(frame!=null) frame.updateMenu();
    // imageSaved is never assigned in this method, so the return value is whatever the field holds
    // after the calls above.
    return imageSaved;
  }

  public void revertToSaved(final boolean loadNext){
    // Reverting runs off the calling thread. Navigation is disabled and revertingToSaved is set
    // before the volume is reread.
    Thread workThread=new Thread(new Runnable(){
      public void run(){
        // Stored for later use; this method does not read it.
        loadNextAfterRevert=loadNext;
        try{
          setNavigationDisabled(true);
          revertingToSaved=true;
          startIndeterminateProgressBar();
          if(frame!=null) frame.updateMenu(true);
          volume.revertToSaved(getLoadedFile());
        }catch(Exception ex){
          System.err.println("Problem reverting to saved!");
          System.err.println("revertToSaved(): "+ex.getMessage());
          endIndeterminateProgressBar();
          showErrorDialog("Problem reverting to saved!", "Image Load Failed");
          // On failure, listeners are told the revert did not succeed.
          volumeRevertedToSaved(false);
        }
        if(frame!=null) frame.updateMenu(true);
      }
    });
    workThread.start();
  }

  public void editNotes(){
    String currentNotes="";
    // Notes belong to the current slice in the slice direction; a null description starts the
    // editor empty.
    String temp=volume.getImageDescription(getSliceNumberInSliceDirection());
    if(temp!=null) currentNotes+=temp;
    currentNotes=currentNotes.trim();
    JTextArea text=new JTextArea(4, 40);
    text.setText(currentNotes);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    JScrollPane scroller = new JScrollPane(text);
    JPanel textPanel=new JPanel(new BorderLayout());
    textPanel.add(scroller, BorderLayout.CENTER);
    JOptionPaneFocusable jopf=new JOptionPaneFocusable(getViewerFrame(), textPanel, "Edit Notes", -1);
    int selection=jopf.show();
    if(selection==JOptionPane.OK_OPTION){
      try{
        volume.setImageDescription(text.getText());
        updateViewer();
        frame.updateMenu();
      }catch(Exception ex){
        System.err.println("editNotes(): "+ex.getMessage());
      }
    }
  }

  public void editPixel(){
    Coordinate currentCoor=getCurrentCoordinate(screenVol, null, null, false, true);
    int tVal=volume.getCurrentTimepoint();
    double currentVal=volume.getRawVoxelValueAtIndex(currentCoor.xInt, currentCoor.yInt, currentCoor.zInt, tVal);
    double newVal=currentVal;
    // The dialog opens with the current raw value; cancelling returns null and leaves the voxel
    // untouched.
    String answer=(String)JOptionPane.showInputDialog(this, "Value of voxel = ", "Edit Voxel", JOptionPane.PLAIN_MESSAGE, null, null, currentVal+"");
    if(answer!=null){
      try{
        // Parsing happens before the write, so bad input leaves the volume unchanged.
        newVal=Double.parseDouble(answer);
        volume.putVoxelValueAtIndex(currentCoor.xInt, currentCoor.yInt, currentCoor.zInt, tVal, newVal);
        // Marking the image dirty is what lets saveImage write it.
        volume.setImageAsDirty();
        volume.notifyAllListeners();
        updateViewer();
        frame.updateMenu();
      }catch(Exception ex){
        System.err.println("editPixel(): "+ex.getMessage());
      }
    }
  }

  @Override
  public void editOrigin(){
    super.editOrigin();
    if(frame!=null) frame.updateMenu();
  }

  @Override
  public void reloadImage(final URI file, final ProgressBar pb){
    try{
      if(pb!=null) pb.setIndeterminateMode(true);
      setLoadedURI(file);
      volume.preload(getLoadedURI());
      volume.reload();
      volume.setUser(this);
      volume.setImageStatsUser(this);
      volume.setProgressBarListener(toolBox);
      if(pb!=null){
        pb.setIndeterminateMode(false);
        pb.setValue(pb.getMax());
      }
      // Cleared only on a successful reload.
      volumeWillBeReloaded=false;
      screenVol.setURI(file);
    }catch(Exception ex){
      System.err.println("Problem loading image!");
      System.err.println("reloadImage(): "+ex.getMessage());
      if(pb!=null){
        pb.setIndeterminateMode(false);
        pb.setValue(pb.getMax());
      }
      // Failures are classified by message text: a message containing "memory" or "storage" in any
      // case shows the out-of-memory notice. A null message gets the generic dialog.
      if(ex.getMessage()==null)
        showErrorDialog("Problem loading image file!", "Image Load Failed");
      else if(ex.getMessage().toLowerCase().indexOf("memory")==-1 && ex.getMessage().toLowerCase().indexOf("storage")==-1)
          showErrorDialog("Problem loading image file!", "Image Load Failed");
        else mango.showOutOfMemoryMessage();
      volumeReloaded(false);
    }catch(OutOfMemoryError memErr){
      System.err.println("reloadImage(): Out of memory!");
      if(pb!=null){
        pb.setIndeterminateMode(false);
        pb.setValue(pb.getMax());
      }
      mango.showOutOfMemoryMessage();
      volumeReloaded(false);
    }
  }

  protected void setCurrentOverlay(int index){
    toolBoxState.overlay=index;
    toolBox.updateOverlayButton();
    // Overlay 0 is the base volume; overlay n maps to overlayManager entry n-1. For example,
    // overlay 2 uses getOverlay(1).
    if(toolBoxState.overlay>0) toolBoxState.screenVol=overlayManager.getOverlay(toolBoxState.overlay-1);
    else toolBoxState.screenVol=screenVol;
  }

  public int getMMmodeTransformIndex(){
    // Reads from the selected overlay's ScreenVolume, not always the base one.
    return toolBoxState.screenVol.getMMmodeTransformIndex();
  }

  public void loadOverlay(final URI file){
    try{
      String lutName=overlayManager.getNextLUTType();
      Volume overlayVolume=new Volume();
      overlayVolume.setUser(this);
      overlayVolume.addListener(this);
      URI readFile=overlayVolume.readHeader(file);
      int numTimepoints=overlayVolume.getNumTimepoints();
      // Only a multi-timepoint file of these header types asks which timepoints to load. This must
      // happen before doReadFiles reads the data.
      if(numTimepoints>1 && 
        (overlayVolume.getHeaderType()==3 ||
        overlayVolume.getHeaderType()==1))
        showTimeseriesSelectionDialog(getFrame(), overlayVolume, numTimepoints);
      
      overlayVolume.doReadFiles(readFile);
      overlayVolume.setImageStatsUser(this);
      ScreenVolume overlay=new ScreenVolume(overlayVolume, file, lutName, false, mango);
      // An overlay whose image or voxel dimensions differ from the base volume is switched to MM
      // mode.
      if(!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) ||
          !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions()))
          overlay.setMMmode(true);
      overlayVolume.setProgressBarListener(toolBox);
      initializeOverlay(overlay);
    }catch(FileNotFoundException ex){
      showErrorDialog("Overlay image file could not be found!\n\nPath: "+
                                Utilities.getParent(file)+"  \nFile: "+
                                Utilities.getName(file)+"  ", "Overlay Load Failed");
    }catch(Exception ex){
      System.err.println("Problem loading image!");
      System.err.println("loadOverlay(): "+ex.getMessage());
      ex.printStackTrace();
      if(ex.getMessage()==null)
        showErrorDialog("Problem loading image file!", "Image Load Failed");
      else if(ex.getMessage().toLowerCase().indexOf("memory")==-1 &&
                ex.getMessage().toLowerCase().indexOf("storage")==-1)
          showErrorDialog("Problem loading image file!", "Image Load Failed");
        else mango.showOutOfMemoryMessage();
    }catch(OutOfMemoryError memErr){
      System.err.println("loadOverlay(): Out of memory!");
      mango.showOutOfMemoryMessage();
    }
  }

  public void loadOverlay(final URI file, final String lutName, final boolean isParametric, final boolean isPublic){
    // Navigation is re-enabled on every path, success or failure.
    Thread workThread=new Thread(new Runnable(){
      public void run(){
        try{
          setNavigationDisabled(true);
          startIndeterminateProgressBar();
          Volume overlayVolume=new Volume();
          overlayVolume.setUser(OrthogonalViewer.this);
          overlayVolume.addListener(OrthogonalViewer.this);
          URI readFile=overlayVolume.readHeader(file);
          int numTimepoints=overlayVolume.getNumTimepoints();
          if(numTimepoints>1 && 
            (overlayVolume.getHeaderType()==3 ||
            overlayVolume.getHeaderType()==1))
            showTimeseriesSelectionDialog(getFrame(), overlayVolume, numTimepoints);
          
          overlayVolume.doReadFiles(readFile);
          overlayVolume.setImageStatsUser(OrthogonalViewer.this);
          // A null viewer and a transformIndex of -1 attach the overlay without any transform.
          loadOverlay(overlayVolume, file, lutName, null, isWorldMode(), -1, isParametric);
          endIndeterminateProgressBar();
          setNavigationDisabled(false);
        }catch(Exception ex){
          System.err.println("Problem loading image!");
          System.err.println("loadOverlay(): "+ex.getMessage());
          ex.printStackTrace();
          endIndeterminateProgressBar();
          if(ex.getMessage()==null)
            showErrorDialog("Problem loading image file!", "Image Load Failed");
          else if(ex.getMessage().toLowerCase().indexOf("memory")==-1 &&
                ex.getMessage().toLowerCase().indexOf("storage")==-1)
                    showErrorDialog("Problem loading image file!", "Image Load Failed");
                  else mango.showOutOfMemoryMessage();
          setNavigationDisabled(false);
        }catch(OutOfMemoryError memErr){
          System.err.println("loadOverlay(): Out of memory!");
          endIndeterminateProgressBar();
          mango.showOutOfMemoryMessage();
          setNavigationDisabled(false);
        }
        if(frame!=null) frame.updateMenu();
      }
    });
    workThread.start();
  }

  public void loadOverlay(Volume overlayVolume, URI file, String lutName,
          OrthogonalViewer aViewer, boolean overlayIsWorldMode,
          int transformIndex, boolean isParametric){
    overlayVolume.addListener(this);
    overlayVolume.setProgressBarListener(toolBox);
    // A parametric overlay ignores the given LUT. It becomes two ScreenVolumes over the same
    // Volume: this one with negative state on, and a second one below in Red-to-Yellow.
    if(isParametric) lutName="Blue-to-Green";
    ScreenVolume overlay=new ScreenVolume(overlayVolume, file, lutName, false, mango);
    if(isParametric){
      overlay.setNegativeState(true);
      overlay.setParametricState(true);
    }
    if(overlayIsWorldMode){
      // transformIndex is 1-based and -1 means no transform. For example, 2 selects transform 1.
      if(transformIndex!=-1){
        overlay.setIndex(transformIndex);
        overlayVolume.getWorldTransform(transformIndex-1).addUser(overlay);
      }
    }else{//index view
      if(transformIndex!=-1){
        overlay.setIndex(transformIndex);
        overlay.setMMmodeTransformIndex(transformIndex-1);
        overlayVolume.getIndexTransform(transformIndex-1).addUser(overlay);
      }
    }
    if(!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) ||
          !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions()))
          overlay.setMMmode(true);
    overlay.setViewerToClose(aViewer);
    double gMin=overlayVolume.getImageMin();
    double gMax=overlayVolume.getImageMax();
    double dMin=overlayVolume.getDisplayMin();
    double dMax=overlayVolume.getDisplayMax();
    // The range is recomputed before display when the stored display range is empty or inverted,
    // equals the full image range, or straddles zero. Otherwise the stored range is used as is.
    if(dMax<=dMin || (dMin==gMin && dMax==gMax) || (dMin<0.0 && dMax>0.0)){
      overlayVolume.findMaxMinFast();
      initializeOverlay(overlay);
    }else initializeOverlay(overlay);
    ScreenVolume[] addedVols=new ScreenVolume[2];
    addedVols[0]=overlay;
    if(isParametric){
      lutName="Red-to-Yellow";
      overlay=new ScreenVolume(overlayVolume, file, lutName, false, mango);
      overlay.setParametricState(true);
      if(overlayIsWorldMode){
        if(transformIndex!=-1){
          overlay.setIndex(transformIndex);
          overlayVolume.getWorldTransform(transformIndex-1).addUser(overlay);
        }
      }else{//index view
        if(transformIndex!=-1){
          overlay.setIndex(transformIndex);
          overlay.setMMmodeTransformIndex(transformIndex-1);
          overlayVolume.getIndexTransform(transformIndex-1).addUser(overlay);
        }
      }
      if(!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) ||
            !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions()))
            overlay.setMMmode(true);
      initializeOverlay(overlay);
      addedVols[1]=overlay;
    }
  }
  
  private void showTimeseriesSelectionDialog(JFrame viewerFrame, Volume vol, int numTimepoints){
    TimepointSelectionPanel dialog=new TimepointSelectionPanel(numTimepoints);
    JOptionPane.showOptionDialog(viewerFrame, dialog, "Multiple Volumes Found",
      JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
      new String[]{"OK"}, "OK");
    if(dialog.isSingleSelection()){
      int timepointToLoad=dialog.getSingleTimepoint();
      vol.setTimeseriesToSingleVolume(timepointToLoad, numTimepoints);
    }else if(dialog.isMultipleSelection()){
        int minTimepoint=dialog.getTimepointMin();
        int maxTimepoint=dialog.getTimepointMax();
        // A range is applied only when it leaves something out. For example, min 2 and max 5 of 10
        // keeps 4 timepoints, while min 1 and max 10 of 10 changes nothing.
        int rangeTimepoints=maxTimepoint-minTimepoint+1;
        if(rangeTimepoints<numTimepoints){
          vol.setTimeseriesToMultipleVolumes(minTimepoint, maxTimepoint, numTimepoints);
        }
      }
    // The force-display flags are applied whatever the timepoint choice.
    vol.setForceDisplayIndex(dialog.isForceDisplayIndex());
    vol.setForceDisplayWorld(dialog.isForceDisplayWorld());
  }
  
  public void loadImage(final File file){
    // Gives the anonymous Runnable a reference to this viewer.
    final OrthogonalViewer viewer=this;
    Thread workThread=new Thread(new Runnable(){
      public void run(){
        try{
          startIndeterminateProgressBar();
          setLoadedURI(file.toURI());
          makeROIGZIPFile();
          volume=new Volume();
          volume.setUser(viewer);
          volume.addListener(viewer);
          URI readFile=volume.readHeader(getLoadedURI());
          // The URI returned by readHeader replaces the requested one, and it is the one
          // doReadFiles reads.
          setLoadedURI(readFile);
          int numTimepoints=volume.getNumTimepoints();
          if(numTimepoints>1 && 
            (volume.getHeaderType()==3 ||
            volume.getHeaderType()==1))
            showTimeseriesSelectionDialog(null, volume, numTimepoints);
          volume.doReadFiles(readFile);
          volume.setImageStatsUser(viewer);
          volume.setProgressBarListener(toolBox);
          setOrientationCertainty(volume.getOrientationCertainty());
          screenVol=new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, mango);
          setLongestDim();
          // The viewer is initialized here only when loading runs in the background or the image
          // already has a non-flat range. Otherwise findMaxMin runs on the screen volume instead.
          if(volume.isBackgroundLoading() ||
                  volume.getImageMax()>volume.getImageMin()) initializeViewer();
          else{
            volume.findMaxMin(screenVol);
          }
        }catch(InvalidHeaderException ex){
          System.err.println("Problem loading image!");
          System.err.println("loadImage(): "+ex.getMessage());
          endIndeterminateProgressBar();
          showErrorDialog("Problem loading image file!\n"+ex.getMessage(), "Image Load Failed");
          volumeLoaded(false);
        }catch(FileNotFoundException ex){
          System.err.println("Problem loading image!");
          System.err.println("loadImage(): "+ex.getMessage());
          ex.printStackTrace();
          endIndeterminateProgressBar();
          showErrorDialog("Problem loading image file!\nCheck permissions!", "Image Load Failed");
          volumeLoaded(false);
        }catch(Exception ex){
          System.err.println("Problem loading image!");
          System.err.println("loadImage(): "+ex.getMessage());
          ex.printStackTrace();
          endIndeterminateProgressBar();
          if(ex.getMessage()==null)
            showErrorDialog("Problem loading image file!", "Image Load Failed");
          else if(ex.getMessage().toLowerCase().indexOf("memory")==-1 && ex.getMessage().toLowerCase().indexOf("storage")==-1)
                    showErrorDialog("Problem loading image file!", "Image Load Failed");
                  else mango.showOutOfMemoryMessage();
          volumeLoaded(false);
        }catch(OutOfMemoryError memErr){
          System.err.println("loadImage(): Out of memory!");
          endIndeterminateProgressBar();
          mango.showOutOfMemoryMessage();
          volumeLoaded(false);
        }
      }
    });
    workThread.start();
  }
  
  
}//end class OrthogonalViewer
