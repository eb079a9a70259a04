/*
 * A name with an optional id, flagged as either a category entry or a loadable image entry.
 */
package edu.garsalio.ric.mango;

public class LoadableImage
{
	private String id;
	private String name;
	private boolean isCategory;
	
	public LoadableImage(String imageName)
	{
		name = imageName;
		// The name-only constructor always marks the entry as a category.
		setCategory(true);
	}
	
	/**
	 * This constructor leaves isCategory at its default of false, marking the entry as an image.
	 */
	public LoadableImage(String imageId, String imageName)
	{
		id = imageId;
		name = imageName;
	}
	
	public boolean isCategory()
	{
		return isCategory;
	}
	
	public void setCategory(boolean bool)
	{
		isCategory = bool;
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String imageId)
	{
		id = imageId;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String imageName)
	{
		name = imageName;
	}
}
