package edu.garsalio.ric.mango.dialogs.imagebrowser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

/**
 * The thumbnail of the image browser's preview panel. It draws the preview image through a
 * transform that the preview panel sets, or a black square with "No preview available." when there
 * is none. Dragging the thumbnail drags the previewed file, like dragging its tree row.
 */
public class ImagePreviewPanel extends JPanel {
	private BufferedImage imageToPreview;
	/**
	 * The press that may start a drag, cleared once the drag starts or the button is released.
	 */
	private MouseEvent pressEvent;
	private final AffineTransform previewTransform = new AffineTransform();
	private final PreviewPanel previewPanel;

	private static final long serialVersionUID = 1L;

	/**
	 * Pixels the mouse must move with the button down before a drag starts.
	 */
	private static final int DRAG_THRESHOLD = 5;

	public ImagePreviewPanel(PreviewPanel previewPanel) {
		this.previewPanel = previewPanel;

		setBackground(Color.BLACK);
		setTransferHandler(new TransferHandler() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getSourceActions(JComponent comp) {
				return COPY;
			}

			@Override
			protected Transferable createTransferable(JComponent comp) {
				FileNode node = ImagePreviewPanel.this.previewPanel.getCurrentPreviewNode();
				if (node != null) {
					return new NodesTransferable(new FileNode[] { node });
				}
				return null;
			}
		});

		MouseAdapter dragStarter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				pressEvent = me;
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				pressEvent = null;
			}

			@Override
			public void mouseDragged(MouseEvent me) {
				if (pressEvent != null) {
					int dx = Math.abs(me.getX() - pressEvent.getX());
					int dy = Math.abs(me.getY() - pressEvent.getY());

					// The drag starts once per press, from the point where the button went down.
					if (dx > DRAG_THRESHOLD || dy > DRAG_THRESHOLD) {
						getTransferHandler().exportAsDrag(ImagePreviewPanel.this, pressEvent, TransferHandler.COPY);
						pressEvent = null;
					}
				}
			}
		};
		addMouseListener(dragStarter);
		addMouseMotionListener(dragStarter);
	}

	/**
	 * The transform that maps image pixels to the panel. The preview panel changes it in place.
	 */
	public AffineTransform getPreviewTransform() {
		return previewTransform;
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;

		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		if (imageToPreview != null) {
			g2d.drawImage(imageToPreview, previewTransform, null);
		} else {
			// The message is centred in the black panel.
			String text = "No preview available.";
			g2d.setColor(Color.BLACK);
			g2d.fillRect(0, 0, getWidth(), getHeight());
			g2d.setColor(Color.LIGHT_GRAY);
			int textWidth = g2d.getFontMetrics().stringWidth(text);
			g2d.drawString(text, (getWidth() - textWidth) / 2, getHeight() / 2);
		}
	}

	/**
	 * Null shows the "No preview available." square.
	 */
	public void setImageToPreview(BufferedImage image) {
		imageToPreview = image;
		repaint();
	}

	public void setToolTip(String text) {
		setToolTipText(text);
	}
}
