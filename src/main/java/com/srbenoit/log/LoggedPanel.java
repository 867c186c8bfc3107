package com.srbenoit.log;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that logs through a shared static logger.
 */
public class LoggedPanel extends JPanel {

    /** The logger shared by all logged panels. */
    protected static final ObjLogger LOG = new ObjLogger();

    /** Version number for serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new {@code LoggedPanel} with a flow layout.
     */
    public LoggedPanel() {

        // JPanel's no-argument constructor gives a FlowLayout. This class's LOG is a separate
        // instance from LoggedObject's, though both write to standard error.
        super();
    }

    /**
     * Constructs a new {@code LoggedPanel}.
     *
     * @param layout the layout manager
     */
    public LoggedPanel(final LayoutManager layout) {

        // The layout is passed straight to JPanel, so null leaves the panel with no layout
        // manager.
        super(layout);
    }
}
