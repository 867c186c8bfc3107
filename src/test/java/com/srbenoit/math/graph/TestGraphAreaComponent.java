package com.srbenoit.math.graph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests of the "GraphAreaComponent" class.
 */
public class TestGraphAreaComponent {

    /**
     * Renders a graph into a white 400 by 300 image.
     *
     * @param area the graph
     * @return the image
     */
    private static BufferedImage render(final GraphAreaComponent area) {

        final BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2d = img.createGraphics();
        g2d.setColor(Color.WHITE);
        // Everything the graph leaves unpainted stays white. White has red 255, so the curve test
        // below never counts it.
        g2d.fillRect(0, 0, 400, 300);
        area.render(g2d, new Rectangle2D.Double(0.0, 0.0, 400.0, 300.0));
        g2d.dispose();

        return img;
    }

    /**
     * Tests that graphs with no data, as painted before any data exists, render.
     */
    @Test
    public void testNoData() {

        // Nothing is asserted here. The test passes as long as rendering with no points, and with
        // two or zero labels, throws nothing.
        render(new GraphAreaComponent(new DiscreteFunction("x", "y", 5, new String[] {"a", "b"})));
        render(new GraphAreaComponent(new DiscreteFunction("x", "y", 5, new String[0])));
    }

    /**
     * Tests that the y range comes from the data, not from a band decoration reaching y = 10: a
     * curve rising from 0 to 1 reaches the top of the plot.
     */
    @Test
    public void testAutoscaleIgnoresDecorations() {

        final MultiFunction function = new MultiFunction("x", "y");
        function.addFunction("line", true);
        for (final double x : EnumPointScale.linear.generatePoints(0.0, 1.0, 11)) {
            function.addPoint("line", x, x);
        }
        final GraphAreaComponent area = new GraphAreaComponent(function);
        area.addDecoration(new Decoration(null, Color.LIGHT_GRAY,
            new Rectangle2D.Double(0.0, 0.0, 0.5, 10.0), "band", 0.5f, 0.0f));

        final BufferedImage img = render(area);
        // Starting at the image height makes the assertion fail when no curve pixel is found at
        // all.
        int top = img.getHeight();
        // Rows are scanned bottom to top and every match overwrites, so top ends at the smallest
        // row holding a curve pixel.
        for (int y = img.getHeight() - 1; y >= 0; --y) {
            for (int x = 0; x < img.getWidth(); ++x) {
                final Color color = new Color(img.getRGB(x, y));
                // A curve pixel needs blue above 120 and red under 100. The light gray band has
                // red 192, so it never counts.
                if (color.getBlue() > 120 && color.getRed() < 100) {
                    top = y;
                }
            }
        }
        // Row 30 is a tenth of the 300-row height. If the band's y = 10 set the range, the curve's
        // top at y = 1 would sit near the bottom.
        Assert.assertTrue("curve top at row " + top, top < 30);
    }
}
