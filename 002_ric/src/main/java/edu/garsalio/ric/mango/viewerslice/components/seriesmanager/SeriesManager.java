package edu.garsalio.ric.mango.viewerslice.components.seriesmanager;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.volume.Volume;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Slider over the timepoints of the viewer's current volume. Moving it sets the viewer's current
 * timepoint.
 */
public class SeriesManager extends JPanel implements ChangeListener
{
  private final SliceViewer viewer;
  private ScreenVolume currentScreenVolume;
  private JSlider slider;
  private boolean initialized;
  private boolean freezeState;
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Constructor.
   * 
   * @param viewer slice viewer
   */
  public SeriesManager(SliceViewer viewer)
  {
    this.viewer = viewer;
    createUI();
  }

  /** Creates the UI.*/
  private void createUI()
  {
    slider = new JSlider();
    slider.setPaintTicks(true);
    slider.setSnapToTicks(true);
    slider.addChangeListener(this);
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    add(slider);
  }

  /** Updates the series manager to the current volume. */
  public void updateSeriesManager()
  {    
    // setMaximum and setValue fire change events. This flag keeps stateChanged from pushing those
    // values back into the viewer.
    freezeState = true;
    currentScreenVolume = viewer.getCurrentScreenVolume();
    
    // Get key properties
    Volume volume = currentScreenVolume.getVolume();
    int num = volume.getNumTimepoints();
    
    // Set range and major/minor tick size
    slider.setMaximum(num - 1); // Subtract since using an index
    
    // Above 25 timepoints, ticks are labeled every 5 with a minor tick at every point. Otherwise
    // there is a major tick at every point.
    if(num > 25)
    {
      slider.setMajorTickSpacing(5);
      slider.setMinorTickSpacing(1);
    }
    else
    {
      slider.setMajorTickSpacing(1);
    }
    
    // Initialize or update value
    if(initialized)
    {
      slider.setValue(volume.getCurrentSeriesPoint());
    }
    else
    {
      initialized = true;
      slider.setValue(0);
    }
    
    freezeState = false;
  }
  
  @Override
  public void stateChanged(ChangeEvent ce)
  {
    // This relies on updateSeriesManager having already set currentScreenVolume. The viewer is
    // only told when the slider disagrees with the volume's timepoint.
    if(!freezeState && currentScreenVolume.getVolume().getCurrentTimepoint() != slider.getValue())
    {
      viewer.setCurrentTimepoint(slider.getValue(), currentScreenVolume.getImageVolume());
    }
  }
  
  /**
   * Gets <code>initialized</code> property.
   * 
   * @return <code>initialized</code> property
   */
  public boolean isInitialized()
  {
    return initialized;
  }
  
  /**
   * Sets <code>initialized</code> property.
   * 
   * @param initialized <code>initialized</code> property
   */
  public void setInitialized(boolean initialized)
  {
    // Setting this to false makes the next update reset the slider to 0.
    this.initialized = initialized;
  }
 
}
