package edu.garsalio.ric.visualization.surface.io.formats.gifti;

import java.util.Map;

/**
 * Interface to put the metadata element to a holder
 * 
 */
public interface MetadataHolder
{
    /**
     * Add metadata to the holder
     * 
     * @param metadata
     *            metadata map
     */
    public void addMetadata(Map<String, String> metadata);
}
