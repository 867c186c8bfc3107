package com.srbenoit.ui;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * Utilities for Swing user interfaces.
 */
public final class UIUtilities {

    /**
     * Private constructor to prevent instantiation.
     */
    private UIUtilities() {

        super();
    }

    /**
     * Packs a frame, places it on the screen and shows it. The fractions place the frame within
     * the screen space it leaves free: 0 puts it at the left or top, 0.5 centres it, 1 puts it at
     * the right or bottom. Call this on the AWT event dispatch thread.
     *
     * @param frame the frame
     * @param xFrac the fraction of the free horizontal space to the left of the frame
     * @param yFrac the fraction of the free vertical space above the frame
     */
    public static void packAndShow(final JFrame frame, final double xFrac, final double yFrac) {

        // Packed first, because the position below is worked out from the frame's packed size.
        frame.pack();

        final Rectangle screen =
                GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Example: a 1920-wide window area, an 800-wide frame and xFrac 0.5 give x = screen.x +
        // 560. A frame wider than the area gets negative free space.
        final int x = screen.x + (int) Math.round((screen.width - frame.getWidth()) * xFrac);
        final int y = screen.y + (int) Math.round((screen.height - frame.getHeight()) * yFrac);
        // Placed before it is shown, so it never appears at another spot first.
        frame.setLocation(x, y);

        frame.setVisible(true);
    }
}
