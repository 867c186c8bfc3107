package modeling.microscopy;

import static filter.items.ImagePoint.UNMATCHED;

import com.srbenoit.log.LoggedObject;
import com.srbenoit.log.LoggedPanel;

import filter.items.ImageArrayPipeItem;
import filter.items.ImagePoint;
import filter.items.PointSetArrayPipeItem;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * A modal window to edit points of maximal intensity over their images, both by time (x) and Z
 * plane (y). It shows the image of the chosen time and plane with its points: a click adds a
 * point, a drag moves one and a right click deletes one. The point sets are changed in place; a
 * new or moved point has no velocity (-99999). Points stay at least {@code MARGIN} pixels inside
 * the image, as the motion matching compares the area of that half-width around each point.
 */
public class MaximaEditor extends LoggedObject {

    /** The least distance from a point to each edge of the image, in pixels. */
    private static final int MARGIN = 8;

    /** The radius of a point's mark, within which a press hits the point, in screen pixels. */
    private static final int MARK = 6;

    /** The size the larger side of an image is enlarged toward, in screen pixels. */
    private static final int VIEW_SIZE = 512;

    /** The images, by time and plane. */
    private final ImageArrayPipeItem images;

    /** The points, by time and plane. */
    private final PointSetArrayPipeItem points;

    /** The view of the image shown with its points; made when the window opens. */
    private View view;

    /** The screen pixels per image pixel. */
    private int zoom;

    /** The time shown, from 0. */
    private int time;

    /** The plane shown, from 0. */
    private int plane;

    /** The index of the point being dragged among those shown; -1 if none. */
    private int dragged;

    /** Where the dragged point has been dragged to, in image pixels; null until it moves. */
    private Point dragTo;

    /**
     * Constructs a new {@code MaximaEditor}.
     *
     * @param theImages the images, by time and plane
     * @param thePoints the points to edit, by time and plane
     */
    public MaximaEditor(final ImageArrayPipeItem theImages,
                        final PointSetArrayPipeItem thePoints) {

        super();

        this.images = theImages;
        this.points = thePoints;
        // -1 means no point is being dragged.
        this.dragged = -1;
    }

    /**
     * Shows the window and returns when the user presses Done. Without a display there is no one
     * to edit, so the points stay as they are.
     */
    public void edit() {

        // Checked first because building a JDialog needs a display.
        if (GraphicsEnvironment.isHeadless()) {
            LOG.warning("No display to edit the maxima on; they stay as found");
        } else {
            try {
                // Blocks until show returns, which is when the modal dialog closes. invokeAndWait
                // throws an Error if called on the event thread, so edit must not be.
                SwingUtilities.invokeAndWait(this::show);
            } catch (final InterruptedException ex) {
                // The interrupt flag is restored so callers can still see the interrupt.
                Thread.currentThread().interrupt();
                LOG.warning("Interrupted while editing the maxima", ex);
            } catch (final InvocationTargetException ex) {
                // The cause is the exception thrown inside show.
                LOG.warning("The maxima editor failed", ex.getCause());
            }
        }
    }

    /**
     * Builds the window and shows it, returning when it closes. Runs on the event thread.
     */
    private void show() {

        // Modal, so setVisible blocks until Done is pressed or the window is closed.
        final JDialog dialog = new JDialog((Frame) null, "Edit maxima", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Set before the View is built, because its preferred size uses it. A 100-pixel-wide image
        // gets 512 / 100 = 5. Any side over 512 gives 0, raised to 1.
        this.zoom = Math.max(1, VIEW_SIZE
                / Math.max(this.images.getImageWidth(), this.images.getImageHeight()));
        this.view = new View();

        // The spinners count from 1; the listeners store the index from 0.
        final JSpinner timeSpinner = new JSpinner(new SpinnerNumberModel(1, 1,
                this.images.getXSize(), 1));
        timeSpinner.addChangeListener(evt -> {
            this.time = ((Integer) timeSpinner.getValue()).intValue() - 1;
            this.view.repaint();
        });
        final JSpinner planeSpinner = new JSpinner(new SpinnerNumberModel(1, 1,
                this.images.getYSize(), 1));
        planeSpinner.addChangeListener(evt -> {
            this.plane = ((Integer) planeSpinner.getValue()).intValue() - 1;
            this.view.repaint();
        });
        final JPanel choice = new JPanel(new FlowLayout(FlowLayout.LEADING));
        choice.add(new JLabel("Time:"));
        choice.add(timeSpinner);
        choice.add(new JLabel("Plane:"));
        choice.add(planeSpinner);
        choice.add(new JLabel("Click: add a point. Drag a point: move it. Right-click a point: "
                + "delete it."));

        final JButton done = new JButton("Done");
        done.addActionListener(evt -> dialog.dispose());
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(done);

        dialog.add(choice, BorderLayout.NORTH);
        dialog.add(new JScrollPane(this.view), BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    /**
     * Finds the point shown whose mark holds a screen position.
     *
     * @param evt the mouse event at the position
     * @return the index of the nearest such point; -1 if none
     */
    private int hit(final MouseEvent evt) {

        // Starting at MARK lets only points within MARK screen pixels count. The <= lets a later
        // point win a tie.
        int index = -1;
        double best = MARK;
        for (int i = 0; i < this.points.getNumPoints(this.time, this.plane); i++) {
            final ImagePoint point = this.points.getPoint(this.time, this.plane, i);
            // The mark's centre is the centre of the zoomed pixel: with zoom 5, pixel 10 is at 52.
            final double dist = Point.distance(evt.getX(), evt.getY(),
                    point.getXPos() * this.zoom + this.zoom / 2,
                    point.getYPos() * this.zoom + this.zoom / 2);
            if (dist <= best) {
                best = dist;
                index = i;
            }
        }

        return index;
    }

    /**
     * Finds the image pixel at a screen position, moved to at least {@code MARGIN} inside.
     *
     * @param evt the mouse event at the position
     * @return the pixel
     */
    private Point pixel(final MouseEvent evt) {

        final BufferedImage image = this.images.getImage(this.time, this.plane);

        // Integer division floors the screen position to a pixel, then it is clamped. For a width
        // of 100, x stays within 8..91.
        return new Point(
                Math.max(MARGIN, Math.min(evt.getX() / this.zoom, image.getWidth() - 1 - MARGIN)),
                Math.max(MARGIN, Math.min(evt.getY() / this.zoom,
                        image.getHeight() - 1 - MARGIN)));
    }

    /**
     * The image shown, with its points, taking the mouse presses and drags.
     */
    private final class View extends LoggedPanel {

        /** Version number for serialization. */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a new {@code View}.
         */
        View() {

            super();

            setPreferredSize(new Dimension(
                    MaximaEditor.this.images.getImageWidth() * MaximaEditor.this.zoom,
                    MaximaEditor.this.images.getImageHeight() * MaximaEditor.this.zoom));
            // Needed so processMouseEvent and processMouseMotionEvent receive events with no
            // listener added.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        /**
         * Draws the image, enlarged, and a ring on each point; the dragged one where it is
         * dragged to.
         *
         * @param grx the graphics to draw with
         */
        @Override
        protected void paintComponent(final Graphics grx) {

            super.paintComponent(grx);

            final MaximaEditor ed = MaximaEditor.this;
            final BufferedImage image = ed.images.getImage(ed.time, ed.plane);
            grx.drawImage(image, 0, 0, image.getWidth() * ed.zoom, image.getHeight() * ed.zoom,
                    null);
            for (int i = 0; i < ed.points.getNumPoints(ed.time, ed.plane); i++) {
                final ImagePoint point = ed.points.getPoint(ed.time, ed.plane, i);
                // The dragged point moves on screen only once dragTo is set by a drag.
                final boolean moving = i == ed.dragged && ed.dragTo != null;
                final int x = moving ? ed.dragTo.x : point.getXPos();
                final int y = moving ? ed.dragTo.y : point.getYPos();
                grx.setColor(moving ? Color.RED : Color.YELLOW);
                // A ring of radius MARK around the pixel centre, matching the area hit tests.
                grx.drawOval(x * ed.zoom + ed.zoom / 2 - MARK, y * ed.zoom + ed.zoom / 2 - MARK,
                        2 * MARK, 2 * MARK);
            }
        }

        /**
         * Adds a point on a press where there is none, deletes one on a right press and starts
         * dragging one on a left press; a release ends the drag, moving the point.
         *
         * @param evt the mouse event
         */
        @Override
        protected void processMouseEvent(final MouseEvent evt) {

            // Called first, so any listeners added later still receive the event.
            super.processMouseEvent(evt);

            final MaximaEditor ed = MaximaEditor.this;
            if (evt.getID() == MouseEvent.MOUSE_PRESSED) {
                final int index = ed.hit(evt);
                // A right press only deletes; it never adds a point or starts a drag.
                if (SwingUtilities.isRightMouseButton(evt)) {
                    if (index >= 0) {
                        ed.points.removePoint(ed.time, ed.plane, index);
                    }
                } else if (index >= 0) {
                    ed.dragged = index;
                } else {
                    // Clamped by pixel, so a click near an edge adds the point MARGIN inside.
                    final Point at = ed.pixel(evt);
                    ed.points.addPoint(ed.time, ed.plane,
                            new ImagePoint(at.x, at.y, UNMATCHED, UNMATCHED));
                }
            } else if (evt.getID() == MouseEvent.MOUSE_RELEASED && ed.dragged >= 0) {
                // A press and release with no drag leaves the point as it was, velocity included.
                if (ed.dragTo != null) {
                    // Moving means removing the point and adding a new one, so the old velocity is
                    // lost.
                    ed.points.removePoint(ed.time, ed.plane, ed.dragged);
                    ed.points.addPoint(ed.time, ed.plane,
                            new ImagePoint(ed.dragTo.x, ed.dragTo.y, UNMATCHED, UNMATCHED));
                }
                // Reset on every release, so the next press starts from no drag.
                ed.dragged = -1;
                ed.dragTo = null;
            }
            repaint();
        }

        /**
         * Follows the drag of a point.
         *
         * @param evt the mouse event
         */
        @Override
        protected void processMouseMotionEvent(final MouseEvent evt) {

            super.processMouseMotionEvent(evt);

            final MaximaEditor ed = MaximaEditor.this;
            // Only a press on a point starts a drag; a drag from empty space added a point on the
            // press and moves nothing.
            if (evt.getID() == MouseEvent.MOUSE_DRAGGED && ed.dragged >= 0) {
                ed.dragTo = ed.pixel(evt);
                repaint();
            }
        }
    }
}
