package com.srbenoit.math.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * A panel that paints the graph of a function inside its border.
 */
public class GraphPanel extends JPanel {

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /** The graph painted in the panel. */
    private final transient GraphAreaComponent component;

    /**
     * Constructs a new {@code GraphPanel}.
     *
     * @param prefWidth the preferred width
     * @param prefHeight the preferred height
     * @param function the function to graph
     */
    public GraphPanel(final int prefWidth, final int prefHeight, final MultiFunction function) {

        super();

        setPreferredSize(new Dimension(prefWidth, prefHeight));
        this.component = new GraphAreaComponent(function);
    }

    /**
     * Gets the graph painted in the panel.
     *
     * @return the graph
     */
    public GraphAreaComponent getComponent() {

        return this.component;
    }

    /**
     * Paints the panel, then the graph on white inside the border.
     *
     * @param g the graphics to paint on
     */
    @Override
    protected void paintComponent(final Graphics g) {

        // The panel's own background is painted first, so the white fill and the graph land on top
        // of it.
        super.paintComponent(g);

        final Insets insets = getInsets();
        // The area excludes the border insets, so neither the white fill nor the graph paints over
        // the border.
        final Rectangle2D inner = new Rectangle2D.Double(insets.left, insets.top,
            getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
        // Swing passes a Graphics2D to paintComponent, which the fill and render calls need.
        final Graphics2D g2d = (Graphics2D) g;

        g2d.setColor(Color.WHITE);
        g2d.fill(inner);
        // Rendered after the fill, so the graph appears on the white.
        this.component.render(g2d, inner);
    }
}
