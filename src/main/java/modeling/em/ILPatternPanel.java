package modeling.em;

import com.srbenoit.log.LoggedPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Panel that shows a pattern image with options controlling what is drawn.
 */
public class ILPatternPanel //
      extends LoggedPanel //
      implements ActionListener {

   /** The serial version UID. */
   private static final long serialVersionUID = 1L;

   /** The grating image panel. */
   private final transient ILPatternPicturePanel pic;

   /** Check box to determine whether pattern is drawn. */
   private final transient JCheckBox patternChk;

   /** Check box to determine whether grid is drawn. */
   private final transient JCheckBox gridChk;

   /** Check box to determine whether iso-period contours are drawn. */
   private final transient JCheckBox isoChk;

   /** Check box to determine whether outline is drawn. */
   private final transient JCheckBox outlineChk;

   /** Check box to determine whether text is drawn. */
   private final transient JCheckBox textChk;

   /**
    * Constructs a new pattern panel.
    * @param theModel the model
    */
   public ILPatternPanel(final ILModel theModel) {

      super(new BorderLayout());

      // The model may be null, as ILModelPanel passes; a model is set later through getPicPanel.
      this.pic = new ILPatternPicturePanel(theModel);

      final JPanel inner = new JPanel(new FlowLayout(FlowLayout.CENTER));

      this.patternChk = new JCheckBox("Pattern Lines");
      this.gridChk = new JCheckBox("Grid");
      this.isoChk = new JCheckBox("Iso-Period Contours");
      this.outlineChk = new JCheckBox("Lens Outline");
      this.textChk = new JCheckBox("Text");

      // All drawing options start on; setPainted is not called here, so the picture panel's own
      // defaults must agree.
      patternChk.setSelected(true);
      this.gridChk.setSelected(true);
      this.isoChk.setSelected(true);
      this.outlineChk.setSelected(true);
      this.textChk.setSelected(true);

      this.patternChk.addActionListener(this);
      this.gridChk.addActionListener(this);
      this.isoChk.addActionListener(this);
      this.outlineChk.addActionListener(this);
      this.textChk.addActionListener(this);

      inner.add(this.patternChk);
      inner.add(this.gridChk);
      inner.add(this.isoChk);
      inner.add(this.outlineChk);
      inner.add(this.textChk);

      add(this.pic, BorderLayout.CENTER);
      add(inner, BorderLayout.SOUTH);
   }

   /**
    * Gets the picture panel managed by this panel.
    * @return the picture panel
    */
   public ILPatternPicturePanel getPicPanel() {
      return this.pic;
   }

   /**
    * Called when a check box on the panel is toggled by the user.
    * @param evt the action event
    */
   @Override
   public void actionPerformed(final ActionEvent evt) {

      // Every toggle passes all five flags together, so the picture always matches the current
      // state of every check box.
      this.pic.setPainted(this.patternChk.isSelected(),
            this.gridChk.isSelected(), this.isoChk.isSelected(),
            this.outlineChk.isSelected(), this.textChk.isSelected());
   }
}
