package modeling.em;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * A description of an EM model, including atmosphere and substrate.
 */
public final class GrowthStructureModel extends AbstractModel {

   /** XML tag for the top-level tag for a growth-structure model. */
   public static final String TOP_XML_TAG = "growth-structure-model";

   /** XML tag for an additional layer in a growth structure model. */
   public static final String LAYER_TAG = "layer";

   /** XML tag for an index. */
   public static final String INDEX_TAG = "index";

   /** XML attribute for a layer name. */
   public static final String NAME_ATTR = "name";

   /** XML attribute for the index. */
   public static final String INDEX_ATTR = "index";

   /** XML attribute for which region is the active region. */
   public static final String ACTIVE_ATTR = "active";

   /** XML attribute for the "type" of an index. */
   public static final String TYPE_ATTR = "type";

   /** XML attribute for layer thickness. */
   public static final String THICKNESS_ATTR = "thickness-microns";

   /** The number of regions. */
   private final transient int numRegions;

   /** The real component of the area-averaged index of refraction. */
   private final transient double avgIndex;

   /** The ordered list of regions. */
   private final transient List<GrowthStructureRegion> regions;

   /** Index for the active region. */
   private final transient int whichIsActive;

   /** An array of all the regions' lower bounds. */
   private final transient double[] lowerBounds;

   /**
    * Initializes a new model.
    *
    * @param modelName   the model name
    * @param substrateN  the index of refraction of the substrate (that is, the layer at the bottom)
    * @param atmosN      the index of refraction of the atmosphere (that is, the layer above the top
    *                    region)
    * @param layers      a list of the internal layers, ordered from the bottom to the top
    * @param whichActive the index of the active region
    */
   public GrowthStructureModel(final String modelName,
                               final double substrateN,
                               final double atmosN,
                               final List<GrowthStructureRegion> layers,
                               final int whichActive) {

      super(modelName);

      checkNotNull(layers, "layers list");

      checkInRange(substrateN, "substrate index", 1.0, Double.MAX_VALUE);
      checkInRange(atmosN, "atmosphere index", 1.0, Double.MAX_VALUE);
      // Two extra regions wrap the given layers: index 0 is the substrate and the last index is
      // the atmosphere. An empty layers list gives exactly 2 regions.
      numRegions = 2 + layers.size();
      regions = new ArrayList<GrowthStructureRegion>(numRegions);

      // whichActive is stored without a range check, so getRegion or getRegionLowerBound can throw
      // if it is later used as an index outside 0 to numRegions-1.
      whichIsActive = whichActive;
      lowerBounds = new double[numRegions];
      // The substrate and atmosphere take an infinite thickness. That is why the thickness sums in
      // computeLowerBounds and computeAvgIndex skip both ends.
      GrowthStructureRegion region = new GrowthStructureRegion("Substrate", substrateN,
            Double.POSITIVE_INFINITY);
      regions.add(region);

      // The caller's layers go in bottom-to-top order right after the substrate, so layer k of the
      // list becomes region k+1.
      regions.addAll(layers);

      region = new GrowthStructureRegion("Atmosphere", atmosN, Double.POSITIVE_INFINITY);
      regions.add(region);

      // Both derived values depend on regions being fully filled, so these calls must stay after
      // the atmosphere is added.
      avgIndex = computeAvgIndex();
      computeLowerBounds();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public AbstractModelPanel getModelPanel(final ModelSet models,
                                           final ActionListener theListener,
                                           final boolean showRunButton) {

      final GrowthStructureModelPanel panel = new GrowthStructureModelPanel(models, theListener,
            showRunButton, "Apply");
      panel.setModel(this);
      return panel;
   }

   /**
    * Gets the total number of regions, including the substrate and atmosphere.
    *
    * @return the number of regions
    */
   public int getNumRegions() {
      return numRegions;
   }

   /**
    * Gets the index of the active region (the substrate is 0, etc.).
    *
    * @return Returns the whichIsActive.
    */
   public int getWhichIsActive() {
      return whichIsActive;
   }

   /**
    * Gets the description of the specified region.
    *
    * @param which which region (from 0 to (numRegions-1)).
    * @return the region
    */
   public GrowthStructureRegion getRegion(final int which) {
      return regions.get(which);
   }

   /**
    * Gets the lower bound of a particular region. Note that the lower bound for the substrate is
    * negative (so that it has a non-zero length).
    *
    * @param which which region (from 0 to (numRegions-1)).
    * @return the lower bound of the region
    */
   public double getRegionLowerBound(final int which) {
      return lowerBounds[which];
   }


   /**
    * Computes the lower bounds to be used for each of the regions. Note that the substrate is given
    * an artificial bound of: -(num microns total thickness of the internal layers / 100), so that
    * it has a non-zero length.
    */
   private void computeLowerBounds() {

      // We start out with only the lowest layer: the substrate
      double total = 0.0;

      // Compute the total thickness of the entire stack, except atmos
      // and substrate.
      for (int i = 1; i < numRegions - 1; i++) {
         GrowthStructureRegion region = regions.get(i);
         total += region.getThicknessU();
      }

      // The substrate gets a small negative bound so it has non-zero length. For layers of 2 and 3
      // microns the total is 5, so the bound is -0.05. With no layers it is 0.0, and the substrate
      // then has zero length.
      lowerBounds[0] = -(total / 100.0);
      // The first internal layer starts at 0. With no layers, index 1 is the atmosphere, which
      // also starts at 0.
      lowerBounds[1] = 0.0;

      double pos = 0.0;

      for (int i = 1; i < numRegions - 1; i++) {
         GrowthStructureRegion region = regions.get(i);
         pos += region.getThicknessU();
         // Each slot i+1 gets the running top of region i. For layers of 2 and 3 microns the
         // bounds are [-0.05, 0, 2, 5], and the atmosphere's lower bound is the top of the stack.
         lowerBounds[i + 1] = pos;
      }
   }


   /**
    * Gets the smallest index of refraction greater than 1.0 (excluding the atmosphere); if there is
    * none, returns Double.MAX_VALUE.
    *
    * @return the smallest real index of refraction
    */
   public double getMinReal() {

      double min = Double.MAX_VALUE;

      // The loop starts at 0 so the substrate is included, and stops before numRegions-1 so the
      // atmosphere is left out.
      for (int i = 0; i < numRegions - 1; i++) {
         final double index = regions.get(i).getIndex();
         // Indexes of 1.0 or less never count. If every such index is 1.0 or less,
         // Double.MAX_VALUE is returned.
         if (index > 1.0) {
            if (index < min) {
               min = index;
            }
         }
      }

      return min;
   }

   /**
    * Gets the largest index of refraction (excluding the atmosphere); if none is positive, returns
    * 0.0.
    *
    * @return the largest real index of refraction
    */
   public double getMaxReal() {

      // Starting at 0.0 means the result is 0.0 when no included index is positive. The substrate
      // is included and the atmosphere is not.
      double max = 0.0;

      for (int i = 0; i < numRegions - 1; i++) {
         final double index = regions.get(i).getIndex();
         if (index > max) {
            max = index;
         }
      }

      return max;
   }

   /**
    * Computes the area-averaged index of refraction.
    *
    * @return the area-averaged index of refraction
    */
   private double computeAvgIndex() {

      double thickness = 0.0;
      double total = 0.0;

      for (int i = 1; i < numRegions - 1; i++) {
         final GrowthStructureRegion region = regions.get(i);
         thickness += region.getThicknessU();
         total += region.getThicknessU() * region.getIndex();
      }

      final GrowthStructureRegion region = regions.get(0); // substrate
      // The substrate is weighted as if it were as thick as the whole layer stack. For example, a
      // single 1-micron layer with n=3 on a substrate with n=1.5 gives (3 + 1.5) / 2 = 2.25.
      total += region.getIndex() * thickness;
      // The doubled thickness accounts for both the layers and the equal-thickness substrate
      // slice. With no layers, thickness is 0 and the result is 0/0 = NaN.
      thickness *= 2.0;

      return total / thickness;
   }

   /**
    * Gets the area-averaged index of refraction.
    *
    * @return the area-averaged index of refraction
    */
   public double getAvgIndex() {
      return avgIndex;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toXml() {

      final StringBuilder xml = new StringBuilder(500);
      openTag(xml, TOP_XML_TAG);
      appendAttribute(xml, NAME_ATTR, getName(), 0);
      appendAttribute(xml, ACTIVE_ATTR, Integer.toString(whichIsActive), 0);
      closeTag(xml, false);

      // The substrate and atmosphere are written as typed index elements ahead of the layers.
      // Layer order is kept, so parsing the XML rebuilds the same region order.
      GrowthStructureRegion region = regions.get(0);
      indent(xml, 2);
      openTag(xml, INDEX_TAG);
      appendAttribute(xml, TYPE_ATTR, "substrate", 0);
      appendAttribute(xml, INDEX_ATTR, Double.toString(region.getIndex()), 0);
      closeTag(xml, true);

      region = regions.get(numRegions - 1);
      indent(xml, 2);
      openTag(xml, INDEX_TAG);
      appendAttribute(xml, TYPE_ATTR, "atmosphere", 0);
      appendAttribute(xml, INDEX_ATTR, Double.toString(region.getIndex()), 0);
      closeTag(xml, true);

      for (int i = 1; i < numRegions - 1; i++) {
         region = regions.get(i);
         indent(xml, 2);
         openTag(xml, LAYER_TAG);
         appendAttribute(xml, NAME_ATTR, region.getName(), 0);
         appendAttribute(xml, INDEX_ATTR, Double.toString(region.getIndex()), 0);
         // Thickness is written under THICKNESS_ATTR. The factory reads this back using the
         // literal "thickness-microns", so the two must stay equal.
         appendAttribute(xml, THICKNESS_ATTR, Double.toString(region.getThicknessU()), 0);
         closeTag(xml, true);
      }

      endTag(xml, TOP_XML_TAG);

      return xml.toString();
   }
}
