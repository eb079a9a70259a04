package edu.garsalio.ric.mango.viewerslice.core;

import edu.garsalio.ric.volume.Volume;

import java.net.URI;

/**
 * Mutable holder for an overlay volume with its source URI, lookup table name and parametric flag.
 * Every field can be replaced after construction.
 */
public class OverlayLoadItem
{
  private boolean isParametric;
  private String lutName;
  private URI uri;
  private Volume volume;

  /**
   * Constructor
   * 
   * @param volume the volume
   * @param isParametric if the volume is parametric
   * @param uri the URI where the volume came from
   * @param lutName the lookup table name
   */
  public OverlayLoadItem(Volume volume, boolean isParametric, URI uri, String lutName)
  {
    this.volume = volume;
    this.isParametric = isParametric;
    this.uri = uri;
    // The values are stored as given, with no checks for null.
    this.lutName = lutName;
  }

  /**
   * Gets the lookup table name
   * 
   * @return the lookup table name
   */
  public String getLutName()
  {
    return lutName;
  }

  /**
   * Gets the URI where the volume came from
   * 
   * @return the URI where the volume came from
   */
  public URI getUri()
  {
    return uri;
  }

  /**
   * Gets the volume
   * 
   * @return the volume
   */
  public Volume getVolume()
  {
    return volume;
  }

  /**
   * Gets if the volume is parametric
   * 
   * @return true if the volume is parametric
   */
  public boolean isParametric()
  {
    return isParametric;
  }
  
  /**
   * Set the lookup table name
   * 
   * @param lutName the lookup table name
   */
  public void setLutName(String lutName)
  {
    this.lutName = lutName;
  }
  
  /**
   * Sets if the volume is parametric
   * 
   * @param isParametric sets if the volume is parametric
   */
  public void setParametric(boolean isParametric)
  {
    this.isParametric = isParametric;
  }

  /**
   * Sets the URI of where the volume came from.
   * 
   * @param uri the URI of where the volume came from
   */
  public void setUri(URI uri)
  {
    this.uri = uri;
  }

  /**
   * Sets the volume
   * 
   * @param volume the volume
   */
  public void setVolume(Volume volume)
  {
    this.volume = volume;
  }
}
