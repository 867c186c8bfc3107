package modeling.em;

import com.srbenoit.log.LoggedPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * This panel provides some generic visualization capabilities, with a popup menu to copy or export the image.
 * 
 */
public class Visualization extends LoggedPanel implements ActionListener, MouseListener {

	/** The serial version UID for object serialization. */
    private static final long serialVersionUID = 1L;
    
	/** Synchronizes data set access. */
    protected final transient Object synch = new Object();

    /** The domain. */
    protected transient double[] domain;
    
    /** Whether the visualization needs to be redrawn. */
    protected transient boolean needsRedraw;
    
    /** The popup menu. */
    private final transient JPopupMenu popup;    

    /**
     * Constructs a <code>Visualization</code>.
     * 
     * @param width
     *            the width of the visualization
     * @param height
     *            the height of the visualization
     */
    public Visualization(final int width, final int height) {

        super(new BorderLayout());

        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(width, height));
        setBorder(BorderFactory.createEtchedBorder());

        this.needsRedraw = false;
        this.domain = null; 

        // Create the popup menu offering copy-to-clipboard and export-to-file
        
        this.popup = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("Copy image to clipboard");
        menuItem.setActionCommand("popup:copy-to-clipboard");
        menuItem.addActionListener(this);
        this.popup.add(menuItem);
        menuItem = new JMenuItem("Export image to a file...");
        menuItem.setActionCommand("popup:export-to-file");
        menuItem.addActionListener(this);
        this.popup.add(menuItem);
        
        addMouseListener(this);
    }
    
    /**
     * Sets the domain from which the visualization should show values.
     * 
     * @param dom
     *            the domain from which the visualization should show values
     */
    public void setDomain(final double[] dom) {

    	// A copy is kept so that later changes to the caller's array cannot change the visible
    	// domain.
    	this.domain = dom.clone();
    }

    /**
     * Sets the value of data.
     * 
     * @param key
     *            a string identifying the type of value being sent
     * @param data
     *            the data value
     */
    public void setData(final String key, final Object data) {

    }

    /**
     * Overrides the <code>paintComponent</code> method.
     * 
     * @param g
     *            the <code>Graphics</code> object to paint on
     */
    public void paintComponent(final Graphics g) {

        super.paintComponent(g);

        // The cast holds for Swing's paint path and for BufferedImage graphics, which are both
        // Graphics2D.
        redraw((Graphics2D) g);
    }

    /**
     * Called to allow the visualization to draw itself on demand.
     * 
     * @param g2d
     *            the graphics context to use for drawing
     */
    protected void redraw(final Graphics2D g2d) {

    }

    /**
     * Flags the visualization as needing a redraw and requests a repaint.
     * 
     * @param param
     *            the update parameter (not used here)
     */
    public void update(final double param) {
        
    	// Only the flag is set under the lock; repaint just queues a paint on the event thread, so
    	// the lock is not held while drawing.
    	synchronized (this.synch) {
    		this.needsRedraw = true;
        }
        
        repaint();
    }

    /**
     * Called when processing has finished.
     */
    public void finished() {

        // Nothing to do here
    }

    /**
     * Invoked when a mouse button has been pressed on a component.
     * 
     * @param evt
     *            the mouse event
     */
    public void mousePressed(final MouseEvent evt) {

        // The popup trigger is checked on both press and release, because platforms differ in
        // which of the two events reports it.
        if (evt.isPopupTrigger()) {
            this.popup.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Invoked when a mouse button has been released on a component.
     * 
     * @param evt
     *            the mouse event
     */
    public void mouseReleased(final MouseEvent evt) {

        if (evt.isPopupTrigger()) {
            this.popup.show(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Invoked when a mouse button has been clicked on a component.
     * 
     * @param evt
     *            the mouse event
     */
    public void mouseClicked(final MouseEvent evt) {

        // Nothing to do here
    }

    /**
     * Invoked when the mouse enters a component.
     * 
     * @param evt
     *            the mouse event
     */
    public void mouseEntered(final MouseEvent evt) {

        // Nothing to do here
    }

    /**
     * Invoked when the mouse exits a component.
     * 
     * @param evt
     *            the mouse event
     */
    public void mouseExited(final MouseEvent evt) {

        // Nothing to do here
    }

    /**
     * Invoked when an action occurs.
     * 
     * @param evt
     *            the action event
     */
    public void actionPerformed(final ActionEvent evt) {

        final String cmd = evt.getActionCommand();

        if ("popup:copy-to-clipboard".equals(cmd)) {
            // A plain RGB image has no alpha channel, so exported images come out opaque against
            // the white background.
            final BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
            // Painting directly into an offscreen image captures the contents regardless of
            // whether the panel is covered on screen.
            paintComponent(img.getGraphics());

            ImageSelection.copyImageToClipboard(img);
        } else if ("popup:export-to-file".equals(cmd)) {
            final BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
            paintComponent(img.getGraphics());

            final JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);

            if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                File file = chooser.getSelectedFile();

                // The .png extension is added when missing, so the saved file always matches the
                // format ImageIO writes.
                if (!file.getName().toLowerCase().endsWith(".png")) {
                    file = new File(file.getParent(), file.getName() + ".png");
                }

                try {
                    ImageIO.write(img, "png", file);
                } catch (final IOException ex) {
                    // A failed write is both reported to the user and logged, and the image is
                    // then dropped.
                    JOptionPane.showMessageDialog(this, "Failed to export image to file.");
                    LOG.warning("Failed to export image to file", ex);
                }
            }
        }
    }

    /**
     * A transferable image, which can be used to place an image on the clipboard.
     */
    private static class ImageSelection implements Transferable {

        /** The image to transfer. */
    	private final transient BufferedImage image;

        /**
         * Copies the given image to the clipboard.
         * 
         * @param img
         *            the image
         */
        public static void copyImageToClipboard(final BufferedImage img) {

            final ImageSelection imageSelection = new ImageSelection(img);
            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            final Clipboard clip = toolkit.getSystemClipboard();
            // No owner is passed, so no notice comes back when another program replaces the
            // clipboard contents.
            clip.setContents(imageSelection, null);
        }

        /**
         * Creates a new <code>ImageSelection</code>.
         * 
         * @param img
         *            the image
         */
        private ImageSelection(final BufferedImage img) {

            this.image = img;
        }

        /**
         * Gets the transfer data.
         * 
         * @param flavor
         *            the desired transfer flavor
         * @return the transfer data
         * @exception UnsupportedFlavorException
         *                if the transfer flavor is not a supported flavor
         */
        public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException {

            // Only the image flavor is served; any other flavor throws, as the Transferable
            // contract requires.
            if (flavor.equals(DataFlavor.imageFlavor)) {
                return this.image;
            }

            throw new UnsupportedFlavorException(flavor);
        }

        /**
         * Returns whether the specified data flavor can be transferred.
         * 
         * @param flavor
         *            the data flavor
         * @return true if the flavor can be transferred
         */
        public boolean isDataFlavorSupported(final DataFlavor flavor) {

            return flavor.equals(DataFlavor.imageFlavor);
        }

        /**
         * Returns the set of data flavors supported for transfer.
         * 
         * @return the data flavors supported for transfer
         */
        public DataFlavor[] getTransferDataFlavors() {

            return new DataFlavor[] { DataFlavor.imageFlavor };
        }
    }
}
