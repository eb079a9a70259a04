package edu.garsalio.ric.visualization;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Class that displays information about the rendered surface and its added shapes.
 */
public class SurfaceInfo extends JFrame {
	
	/** Compulsory attribute should be automatically generated if needed in future. */
    private static final long serialVersionUID = 1L;

    /** The SurfaceRender render. */
	private SurfaceRender render;
	
	/** Text area. */
	private JTextArea text;
	
	/** Starting width and height of the frame. */
	public static final int START_SIZE = 400;
	
	/** The Constant FONT. */
	public static final Font FONT = new Font("SansSerif",          //The basic Java logical font family 
											 Font.PLAIN,           //Non-styled text 
											 12);                  //The size of the text in number of points 
	
	/** The Constant FMT. */
	public static final DecimalFormat FMT = new DecimalFormat("0.##");
	
	/** The Constant FMT2. */
	public static final DecimalFormat FMT2 = new DecimalFormat("0.0000");
	
	/**
	 * Instantiates a new surface info frame.
	 * 
	 * @param aRender the SurfaceRender object
	 */
	public SurfaceInfo( SurfaceRender aRender ) {
		
		//Set the GUI input
		render = aRender;
				
		//Position the frame just offset from the render frame
		setLocation( new Point( render.getFrame().getLocation().x + 8, render.getFrame().getLocation().y + 8 ) );
		// One constant serves as both width and height, so the frame opens square.
		setSize( START_SIZE, START_SIZE );
		
		//Add the contents
	    getContentPane().add( createMe( ), BorderLayout.CENTER );
	    
	    //Forward key events from this frame to the surface viewer frame
		addKeyListener( render.getSurfaceViewerFrame() );
		
		// Hiding rather than disposing keeps the frame and its text area, so it can be shown again
		// and refreshed with updateInfo.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
	    
	    setResizable(true);
	    
	    setTitle("Info: " + render.getViewer().getLoadedFile().getName() );

	    // Shown only after size, content and listeners are in place.
	    setVisible(true);
	}
	
    /**
     * Creates the sub-panel.
     * 
     * @return the j panel
     */
    private JPanel createMe( ) {
		JPanel panel = new JPanel();
	    panel.setLayout( new BorderLayout( ) );
	    
	    // The text area must exist before updateInfo runs below, because updateInfo writes into
	    // it.
	    text = new JTextArea("\n",200,200);
	    
	    text.setFont( FONT );
	    
	    text.setEditable(false);
	    
	    updateInfo( );
	    
	    panel.add( text, BorderLayout.CENTER );
	    
	    panel.setBorder( BorderFactory.createEmptyBorder(4, 4, 4, 4) );
	    
	    //Add the panel and return it
	    JPanel panelOut = new JPanel();
	    panelOut.setLayout( new BorderLayout( ) );
	    panelOut.add( panel, BorderLayout.CENTER );
	    
	    panel.setBackground( Color.WHITE);
	    
	    panelOut.setBorder( BorderFactory.createEmptyBorder(8, 8, 8, 8) );
	    
	    return panelOut;
	}
    
    /**
     * Update information text area.
     */
    public void updateInfo( ) {
    	
    	// Cleared first so each refresh replaces the text instead of appending to it.
    	text.setText( "" );
    	
    	// A frame time is shown only once the renderer reports enough frames.
    	text.append( "Frame Render Time (ms): " + ( render.isFPSInitialized( ) ? "" + render.getFrameTime( ) : "(Not enough data)" ) + "\n\n" );
    	
    	text.append( "Surface: " + render.getViewer( ).getLoadedFile( ).getName( ) + "\n" );
    	
    	if( render.getBuildString( ) != null && render.getBuildString( ).length( ) > 0 )
    		text.append( render.getBuildString( ) + "\n" );
    	
    	String formatString = render.getFormatString( ) != null ? 
        		"(Surface file format " + render.getFormatString( ) + ")" : "(Loaded from file)";
        // A build time above zero means the surface was built, not loaded. Only then are seconds
        // and decimation shown. Otherwise the file format, or "(Loaded from file)", is shown.
        String buildString = render.getBuildTime( ) > 0 ? "Seconds=" + FMT.format( render.getBuildTime( ) ) : formatString;
        // The decimation percent is truncated, not rounded: 0.755 shows as 75%.
        text.append( "  Build: " + buildString + " Triangles=" + render.getNumTriangles( ) + " " +
        		( render.getBuildTime( ) > 0 ? "Decimation=" + ( (int)( render.getDecimationPercent( ) * 100.0 ) ) + "%" : "" ) + "\n\n" );
    	
    	//Add info about the added shapes
        TreeMap<?,?> addedShapes = render.getAddedShapesMap( );
    	if( addedShapes.size( ) > 0 ) {
    		
    		Collection<?> shapes = addedShapes.values( );
    		Iterator<?> it  = shapes.iterator( );
    		
    		while( it.hasNext( ) ) {
        		
        		// Every value in the map must be a SurfaceShape, or this cast throws
        		// ClassCastException.
        		SurfaceShape shape = (SurfaceShape)it.next( );
        		
        		text.append( "Shape: " + shape.getName( ) + "\n" );

            	if( shape.getBuildString( ) != null && shape.getBuildString( ).length( ) > 0 )
            		text.append( shape.getBuildString( ) + "\n" );
        		
        		text.append( "  Build: " + ( shape.getBuildTime( ) > 0 ? "Seconds=" + FMT.format( shape.getBuildTime( ) ) : "(Loaded from file)" ) +
        				" Triangles=" + shape.getNumTriangles( ) + " " + ( shape.getBuildTime( ) > 0 ? "Decimation=" +
        				( (int)( shape.getDecimationPercent( ) * 100.0 ) ) + "%" : "" ) + "\n\n" );
        		
        	}
    	}
    	
    }
	
}
