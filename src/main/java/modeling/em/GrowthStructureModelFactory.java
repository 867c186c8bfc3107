/*
 * Turns a growth-structure-model XML element into a GrowthStructureModel, and supplies its editor
 * panel through one shared instance. extractModel reads the name and active attributes from the
 * top element, then walks its children in order. An index child of type substrate or atmosphere
 * sets that bounding index, and a layer child adds a region. The collected values go to the model
 * constructor, which places the substrate below the layers and the atmosphere above them.
 */
package modeling.em;

import com.srbenoit.ParsingException;
import com.srbenoit.xml.AbstractElementBase;
import com.srbenoit.xml.EmptyElement;
import com.srbenoit.xml.INode;
import com.srbenoit.xml.NonemptyElement;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * A factory for a user-specified model with arbitrary layer thicknesses.
 */
public final class GrowthStructureModelFactory extends AbstractModelFactory {

   /** Singleton instance. */
   private static final GrowthStructureModelFactory INSTANCE = new GrowthStructureModelFactory();

   /** Private constructor prevents instantiation. */
   private GrowthStructureModelFactory() {
      // No action
   }

   /**
    * Gets an instance of this class.
    *
    * @return the singleton instance, which can safely be cast to this class
    */
   public static GrowthStructureModelFactory getInstance() {
      return INSTANCE;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public GrowthStructureModel newModel() {

      return null;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public AbstractModel extractModel(final AbstractElementBase top,
                                     final AbstractModel... referred)
         throws ParsingException {

      // Only a NonemptyElement can hold index and layer children, so any other element goes to the
      // else branch and is rejected.
      if (top instanceof NonemptyElement) {

         final NonemptyElement nonempty = (NonemptyElement) top;
         final String name = extractString(top, "name");
         final int active = extractInt(top, "active");
         boolean foundSubstrate = false;
         boolean foundAtmos = false;
         double substrateIndex = 0.0;
         double atmosIndex = 0.0;
         // The child count is an upper bound on the number of layers, since each child adds at
         // most one.
         final List<GrowthStructureRegion> layers = new ArrayList<GrowthStructureRegion>(nonempty
               .getNumChildren());

         for (int i = 0; i < nonempty.getNumChildren(); ++i) {
            final INode child = nonempty.getChild(i);

            // Only EmptyElement children are examined, so nested nonempty elements and other node
            // kinds are skipped.
            if (child instanceof EmptyElement) {
               final EmptyElement elem = (EmptyElement) child;
               if (GrowthStructureModel.INDEX_TAG.equals(elem.getTagName())) {
                  final String type = elem.getAttr(GrowthStructureModel.TYPE_ATTR);
                  if ("substrate".equals(type)) {
                     // A repeated substrate index is reported over the top element's tag span
                     // rather than over the duplicate child.
                     if (foundSubstrate) {
                        throw new ParsingException(top.getTagSpan().getStart(),
                              top.getTagSpan().getEnd(),
                              "Multiple indexes found with type 'substrate'");
                     }
                     substrateIndex = extractDouble(elem, "index");
                     foundSubstrate = true;
                  } else if ("atmosphere".equals(type)) {
                     if (foundAtmos) {
                        throw new ParsingException(top.getTagSpan().getStart(),
                              top.getTagSpan().getEnd(),
                              "Multiple indexes found with type 'atmosphere'");
                     }
                     atmosIndex = extractDouble(elem, "index");
                     foundAtmos = true;
                  }
               } else if (GrowthStructureModel.LAYER_TAG.equals(elem.getTagName())) {
                  final String layerName = extractString(elem, "name");
                  final double index = extractDouble(elem, "index");
                  final double thick = extractDouble(elem, "thickness-microns");
                  // Layers keep document order, which the model reads as bottom to top.
                  layers.add(new GrowthStructureRegion(layerName, index, thick));
               }
            }
         }

         // The model stores active as a region position counted from the substrate at 0, so the
         // first layer is 1.
         return new GrowthStructureModel(name, substrateIndex, atmosIndex, layers,
               active);

      } else {
         throw new ParsingException(top.getTagSpan().getStart(),
               top.getTagSpan().getEnd(),
               GrowthStructureModel.TOP_XML_TAG + " element may not be empty");
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public AbstractModelPanel getModelPanel(final ModelSet models,
                                           final ActionListener theListener,
                                           final String... buttons) {

      // Unlike GrowthStructureModel.getModelPanel, no model is set on this panel, the run button
      // is off, and the caller's button labels are passed through.
      return new GrowthStructureModelPanel(models, theListener, false, buttons);
   }
}
