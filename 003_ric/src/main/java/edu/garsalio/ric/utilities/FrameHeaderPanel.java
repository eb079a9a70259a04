package edu.garsalio.ric.utilities;

import edu.garsalio.ric.mango.DisplayInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

//purpose: used to provide a header panel for frames
//         that are not using the standard window
//         manager header.
public class FrameHeaderPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private FrameHeaderPanelUser user;
	private Dimension parentCurrentSize;
	private Dimension[] screenSizes;
	private Rectangle[] screenBounds;
	private Insets[] screenInsets;
	private Point parentCurrentLocation;
	private MouseEvent pressed;
	private int size;
	private int farthestLeftDisplay;
	private int farthestRightDisplay;

	/**
	 * Display bounds, insets and sizes are read once here, so drag clamping does not see displays
	 * added or moved later. aSize becomes the preferred height, and a width of 0 leaves the width
	 * to the layout.
	 */
	public FrameHeaderPanel(FrameHeaderPanelUser aUser,int aSize)
	{
		user=aUser;
		size=aSize;
		screenBounds=DisplayInfo.getAllDisplayBounds();
		screenInsets=DisplayInfo.getAllDisplayInsets();
		screenSizes=DisplayInfo.getAllDisplaySizes();
		// If no display reports itself as farthest left or right, that index stays 0.
		for(int ctr=0;ctr<screenBounds.length;ctr++)
		{
			if(DisplayInfo.isFarthestLeftDisplay(ctr)){farthestLeftDisplay=ctr;}
			if(DisplayInfo.isFarthestRightDisplay(ctr)){farthestRightDisplay=ctr;}
		}

		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent me)
			{
				pressed=me;
				user.headerPanelClicked();

				// Any even click count fires a double click (2, 4, 6...). headerPanelClicked has
				// already run for the same press.
				if(me.getClickCount()%2==0){user.headerPanelDoubleClicked();}
				if(me.isShiftDown()){user.headerPanelShiftClicked();}
			}
		});
		addMouseMotionListener(new MouseMotionAdapter()
		{
			public void mouseDragged(MouseEvent me)
			{
				parentCurrentSize=user.getSize();
				parentCurrentLocation=user.getLocation(parentCurrentLocation);
				// This keeps the grab offset: the window origin, minus the press point, plus the
				// drag point. For example, a window at x=100 pressed at 20 and dragged to 35 moves
				// to 115.
				int x=(parentCurrentLocation.x-pressed.getX())+me.getX();
				int y=(parentCurrentLocation.y-pressed.getY())+me.getY();
				//protects the window from being moved past the left edge of the leftmost screen:
				if(x<screenBounds[farthestLeftDisplay].x+screenInsets[farthestLeftDisplay].left){x=screenBounds[farthestLeftDisplay].x+screenInsets[farthestLeftDisplay].left;}
				//protects the window from being moved past the right edge of the rightmost screen:
				else if(x>(screenBounds[farthestRightDisplay].x+screenSizes[farthestRightDisplay].width)-parentCurrentSize.width-screenInsets[farthestRightDisplay].right){x=(screenBounds[farthestRightDisplay].x+screenSizes[farthestRightDisplay].width)-parentCurrentSize.width-screenInsets[farthestRightDisplay].right;}
				// The vertical clamp uses the first display whose horizontal span holds x. Display
				// 0 is used when there is one display or none matches.
				int displayIndex=0;
				if(screenBounds.length>1)
				{
					for(int ctr=0;ctr<screenBounds.length;ctr++)
					{
						//find the screen whose horizontal range contains the new location:
						if((screenBounds[ctr].outcode(x,y) & (Rectangle.OUT_LEFT|Rectangle.OUT_RIGHT))==0)
						{
							displayIndex=ctr;
							break;
						}
					}
				}
				//protects the window from being moved past the top edge of the screen that the window currently occupies:
				if(y<screenBounds[displayIndex].y+screenInsets[displayIndex].top){y=screenBounds[displayIndex].y+screenInsets[displayIndex].top;}
				//protects the window from being moved past the bottom edge of the screen that the window currently occupies:
				else if(y>screenBounds[displayIndex].y+screenSizes[displayIndex].height-parentCurrentSize.height-screenInsets[displayIndex].bottom){y=(screenBounds[displayIndex].y+screenSizes[displayIndex].height)-parentCurrentSize.height-screenInsets[displayIndex].bottom;}
				user.setLocation(x,y);
			}
		});

		setPreferredSize(new Dimension(0,size));
		setBackground(Color.LIGHT_GRAY);
		setBorder(BorderFactory.createRaisedBevelBorder());
	}
}
