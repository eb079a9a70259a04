/*
 * Draws a light gray bevelled strip that drags its owning window. A mouse press records the event
 * and forwards click, double-click and shift-click notices to the ToolboxWindowHeaderUser. Each
 * later drag moves the user's window by the pointer's offset from that press. Display bounds,
 * insets and sizes are read once at construction, along with which displays are leftmost and
 * rightmost, and every drag clamps the new position to the usable area of those displays.
 */
package edu.garsalio.ric.mango.window;

import edu.garsalio.ric.mango.platform.DisplayUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ToolboxWindowHeader extends JPanel {
	private Dimension parentCurrentSize;
	private MouseEvent pressed;
	private Point parentCurrentLocation;

	//dealing with two screens
	private int farthestLeftDisplay;
	private int farthestRightDisplay;
	private final Dimension[] screenSizes;
	private final ToolboxWindowHeaderUser user;
	private final Insets[] screenInsets;
	private final Rectangle[] screenBounds;
	private static final long serialVersionUID = 1L;

	protected ToolboxWindowHeader(ToolboxWindowHeaderUser user, int size) {
		this.user = user;

		screenBounds = DisplayUtils.getAllDisplayBounds();
		screenInsets = DisplayUtils.getAllDisplayInsets();
		screenSizes = DisplayUtils.getAllDisplaySizes();

		for (int ctr = 0; ctr < screenBounds.length; ctr++) {
			if (DisplayUtils.isFarthestLeftDisplay(ctr)) {
				farthestLeftDisplay = ctr;
			}

			if (DisplayUtils.isFarthestRightDisplay(ctr)) {
				farthestRightDisplay = ctr;
			}
		}

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				pressed = me;
				ToolboxWindowHeader.this.user.headerPanelClicked();

				// getClickCount counts rapid successive presses, so the second, fourth and later
				// presses count as double clicks; this notice always comes after the plain click
				// notice.
				if (me.getClickCount() % 2 == 0) {
					ToolboxWindowHeader.this.user.headerPanelDoubleClicked();
				}

				if (me.isShiftDown()) {
					ToolboxWindowHeader.this.user.headerPanelShiftClicked();
				}
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent me) {
				parentCurrentSize = ToolboxWindowHeader.this.user.getSize();
				// The previous Point is passed back in so the user may fill it instead of
				// allocating a new one; on the first drag it is still null.
				parentCurrentLocation = ToolboxWindowHeader.this.user.getLocation(parentCurrentLocation);

				// The header moves with the window, so the press offset inside the header stays
				// under the pointer; e.g. window at x 500, pressed at 40, pointer now at 70 gives
				// x 530.
				int x = parentCurrentLocation.x - pressed.getX() + me.getX();
				int y = parentCurrentLocation.y - pressed.getY() + me.getY();

				/*
				 * Stop the window from disappearing off the edge of the screen.
				 */
				if (x < screenBounds[farthestLeftDisplay].x + screenInsets[farthestLeftDisplay].left) {
					x = screenBounds[farthestLeftDisplay].x + screenInsets[farthestLeftDisplay].left;
				} else if (x > screenBounds[farthestRightDisplay].x + screenSizes[farthestRightDisplay].width - parentCurrentSize.width - screenInsets[farthestRightDisplay].right) {
					x = screenBounds[farthestRightDisplay].x + screenSizes[farthestRightDisplay].width - parentCurrentSize.width - screenInsets[farthestRightDisplay].right;
				}

				// Only horizontal overlap is tested, so the vertical limits come from the first
				// display whose x span contains x, or from display 0 if none does.
				int displayIndex = 0;

				if (screenBounds.length > 1) {
					for (int ctr = 0; ctr < screenBounds.length; ctr++) {
						if ((screenBounds[ctr].outcode(x, y) & (Rectangle2D.OUT_LEFT | Rectangle2D.OUT_RIGHT)) == 0) {
							displayIndex = ctr;

							break;
						}
					}
				}

				if (y < screenBounds[displayIndex].y + screenInsets[displayIndex].top) {
					y = screenBounds[displayIndex].y + screenInsets[displayIndex].top;
				} else if (y > screenBounds[displayIndex].y + screenSizes[displayIndex].height - parentCurrentSize.height - screenInsets[displayIndex].bottom) {
					y = screenBounds[displayIndex].y + screenSizes[displayIndex].height - parentCurrentSize.height - screenInsets[displayIndex].bottom;
				}

				ToolboxWindowHeader.this.user.setLocation(x, y);
			}
		});

		// A width of 0 leaves the width to the layout; only the height is fixed.
		setPreferredSize(new Dimension(0, size));
		setBackground(Color.LIGHT_GRAY);
		setBorder(BorderFactory.createRaisedBevelBorder());
	}
}
