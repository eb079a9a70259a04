/*
 * Contract for work split into indexed sections that are each processed on their own, after which
 * the results are combined.
 */
package edu.garsalio.ric.volume.operations;

import edu.garsalio.ric.volume.ImageBounds;

import java.util.List;

public interface Operation <T>
{
    public T process(ImageBounds bounds);
    public T accumulate(List<T> results);
    public boolean testProcessValidity();
    public ImageBounds getSectionBounds(int index);
}
