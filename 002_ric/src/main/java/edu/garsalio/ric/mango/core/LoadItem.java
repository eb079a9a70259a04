/*
 * Holds one load target (a File, a URI or a list of URIs) with flags for overlay, refresh, ROI,
 * surface and parametric loading, and an optional base image. For a URI that FileUtilities does
 * not count as a file, the constructor reads the base image name and params from the query, then
 * strips the query from the stored URI. getBaseImage resolves the base image through Mango on each
 * call. equals and hashCode use only file and uri; ordering uses lowercased toString text.
 */
package edu.garsalio.ric.mango.core;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.URLUtilities;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A way to queue files to load and to keep track of extra information for each file.
 * An object is constructed with a file object, a URI object or a list of URIs.
 * The 'uris' property is meant to be used only when every file in the list is part
 * of the same series (i.e. dynamic/parametric).
 */
public final class LoadItem implements Comparable<LoadItem>
{
	private File file;
	
	private SliceViewer baseImage;
	
	private String baseImageName;
	
	private URI baseImageUri;
	
	private URI uri;
	
	/**
	 * Set only by the list constructor or setUris; equals, hashCode and toString ignore it.
	 */
	private List<URI> uris;
	
	private boolean overlay;
	
	private boolean refresh;
	
	private boolean roi;
	
	private boolean surface;
	
	private boolean parametric;
	
	public static final String KEY_BASE_IMAGE_REF = "baseimage";
	
	public static final String KEY_PARAMETERS = "params";
	
	public static final String PARAM_OVERLAY = "o";
	
	public static final String PARAM_REFRESH = "r";
	
	public LoadItem(File file)
	{
		this.file = file;
	}

	/**
	 * file and uri stay null, so every list item prints as No Name, equals every other list item
	 * and hashes to 961.
	 */
	public LoadItem(List<URI> uris)
	{
		setUris(uris);
	}

	public LoadItem(URI uri)
	{
		this.uri = uri;
		
		// The query is parsed before it is removed, since parseQueryString reads it from uri.
		if(FileUtilities.uriIsFile(uri) == false)
		{
			parseQueryString();
			removeQueryString();
		}
	}
	
	public SliceViewer getBaseImage()
	{
		// An explicit viewer wins, then a lookup by URI, then one by name; the lookups are not
		// cached.
		if(baseImage != null)
			return baseImage;
		else if(baseImageUri != null)
			return Mango.findViewerByFile(baseImageUri);
		else if(baseImageName != null)
			return Mango.findViewerByName(baseImageName);
		else
			return null;
	}
	
	public String getBaseImageName()
	{
		return baseImageName;
	}
	
	public File getFile()
	{
		return file;
	}

	public URI getURI()
	{
		return uri;
	}
	
	public boolean isOverlay()
	{
		return overlay;
	}
	
	public boolean isRefresh()
	{
		return refresh;
	}
	
	public boolean isRoi()
	{
		return roi;
	}
	
	public boolean isSurface()
	{
		return surface;
	}
	
	public void setBaseImage(SliceViewer aViewer)
	{
		baseImage = aViewer;
	}
	
	public void setBaseImageName(String aBaseImageName)
	{
		baseImageName = aBaseImageName;
	}
	
	public void setBaseImageUri(URI aURI)
	{
		baseImageUri = aURI;
	}
	
	public void setOverlay(boolean bool)
	{
		overlay = bool;
	}
	
	public void setRefresh(boolean bool)
	{
		refresh = bool;
	}
	
	public void setRoi(boolean bool)
	{
		roi = bool;
	}
	
	public void setSurface(boolean bool)
	{
		surface = bool;
	}
	
	public String toString()
	{
		if(file != null)
			return file.toString();
		else if(uri != null)
			return uri.toString();
		else
			return "No Name";
	}
	
	/**
	 * Uses the same two fields as equals, so equal items hash alike; a file-only item hashes to
	 * 961 + 31 * file.hashCode().
	 */
	public int hashCode()
	{
		final int prime = 31;
		
		int result = 1;
		
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		
		result = prime * result + ((uri == null) ? 0 : uri.hashCode());
		
		return result;
	}
	
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		
		if(obj == null)
			return false;
		
		if(getClass() != obj.getClass())
			return false;
		
		LoadItem other = (LoadItem) obj;
		
		if(file == null)
		{
			if(other.file != null)
				return false;
		}
		else if(!file.equals(other.file))
			return false;
		
		if(uri == null)
		{
			if(other.uri != null)
				return false;
		}
		else if(!uri.equals(other.uri))
			return false;
		
		return true;
	}
	
	private void parseQueryString()
	{
		Map<String, String> fields;
		
		try
		{
			String query = uri.getQuery();
			
			// A blank or missing query leaves every flag and the base name unchanged.
			if(StringUtils.isNotBlank(query))
			{
				if(AppLogger.isDebugEnabled())
					AppLogger.debug(query);
			
				fields = URLUtilities.splitQuery(uri.getQuery());
				
				if(AppLogger.isDebugEnabled())
					AppLogger.debug(fields.toString());
				
				// Example: "?baseimage=brain&params=or" sets the base name "brain" and turns on
				// overlay and refresh.
				if(fields.containsKey(KEY_BASE_IMAGE_REF))
					baseImageName = fields.get(KEY_BASE_IMAGE_REF);
				
				// params is matched by letter anywhere in the value, so params=no also turns on
				// overlay because it contains o.
				if(fields.containsKey(KEY_PARAMETERS))
				{
					String params = fields.get(KEY_PARAMETERS);
					
					if(params.indexOf(PARAM_OVERLAY) != -1)
						overlay = true;
					
					if(params.indexOf(PARAM_REFRESH) != -1)
						refresh = true;
				}
				
				if(AppLogger.isDebugEnabled())
					AppLogger.debug(baseImageName + " " + overlay + " " + refresh);
			}
		}
		catch (UnsupportedEncodingException ex)
		{
			// If splitQuery fails, the failure is only logged and no field is set.
			AppLogger.error(ex);
		}
	}
	
	/**
	 * Keeps everything before the first '?', so scan.nii?params=o becomes scan.nii; if the
	 * shortened text is not a valid URI, the old one stays, query included.
	 */
	private void removeQueryString()
	{
		String uriStr = uri.toString();
		
		int queryIndex = uriStr.indexOf('?');
		
		if(queryIndex != -1)
		{
			uriStr = uriStr.substring(0, queryIndex);
			
			try
			{
				uri = new URI(uriStr);
			}
			catch (URISyntaxException ex)
			{
				AppLogger.error(ex);
			}
		}
	}
	
	public int compareTo(LoadItem that)
	{
		// Case-insensitive: Scan.nii and scan.NII compare as 0 even though equals treats them as
		// different.
		String stringA = this.toString().toLowerCase();
		
		String stringB = that.toString().toLowerCase();
		
		return stringA.compareTo(stringB);
	}

	public List<URI> getUris() {
		return uris;
	}

	public void setUris(List<URI> uris) {
		this.uris = uris;
	}

	public boolean isParametric() {
		return parametric;
	}

	public void setParametric(boolean parametric) {
		this.parametric = parametric;
	}
}
