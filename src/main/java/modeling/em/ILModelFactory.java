package modeling.em;

import com.srbenoit.ParsingException;
import com.srbenoit.xml.AbstractElementBase;

import java.awt.event.ActionListener;

/**
 * A factory that creates interference lithography patterning system models.
 */

public final class ILModelFactory extends AbstractModelFactory {

  /**
   * The singleton instance of the model factory.
   */

  private final static ILModelFactory INSTANCE = new ILModelFactory();

  /**
   * Private constructor prevents direct creation of instances.
   */

  private ILModelFactory() {

  }

  /**
   * Accesses the singleton instance of the model factory.
   *
   * @return the singleton
   */

  public static ILModelFactory getInstance() {

    return INSTANCE;
  }

  /**
   * Creates a new, empty model. This type of model requires referred models,
   * so none is created.
   *
   * @return {@code null} (this type of model requires referred models)
   */

  @Override
  public ILModel newModel() {

    // Callers must handle null, because this model cannot exist without a lens taken from a model
    // set.
    return null;
  }

  /**
   * Creates a new model from the data in an XML element.
   *
   * @param top the element from which to extract the model
   * @param referred models referred to in the top element (the first is the
   *          set of all models, used to look up the lens)
   * @return the extracted model
   * @throws ParsingException if an error occurs trying to extract the model
   */

  @Override
  public AbstractModel extractModel(final AbstractElementBase top,
                                    final AbstractModel... referred)
      throws ParsingException {

    // The first referred model must be the ModelSet; a different type fails the cast.
    final ModelSet modelSet = (ModelSet) referred[0];

    final String name = extractString(top, "name");
    final String lensName = extractString(top, "lens-name");
    final double wlen = extractDouble(top, "wavelength-microns");
    final double psi = extractDouble(top, "psi-deg");
    final double centerZ = extractDouble(top, "z-center-mm");
    final double theta = extractDouble(top, "theta-deg");
    final double testWidth = extractDouble(top, "test-width-mm");
    final double testLength = extractDouble(top, "test-length-mm");
    final double testU = extractDouble(top, "test-center-u-mm");
    final double testV = extractDouble(top, "test-center-v-mm");
    final double testAngle = extractDouble(top, "test-angle-deg");

    final OrientedRectangle test = new OrientedRectangle(testWidth, testLength,
      testU, testV, testAngle);

    final AbstractModel[] lenses = modelSet.getModels(EMModelTypeList.LENS);

    LensModel lens = null;

    // When several lenses share the name, the last match wins. When none matches, lens stays null
    // and goes to the constructor, which checks it.
    for (int i = 0; i < lenses.length; ++i) {
      if (lenses[i].getName().equals(lensName)) {
        lens = (LensModel) lenses[i];
      }
    }

    // The constructor recomputes all cached periods and chirps, so they are never read from the
    // XML.
    return new ILModel(name, lens, wlen, psi, centerZ, theta, test);
  }

  /**
   * Extracts the panel from which this model was edited. This method should
   * only be called on the Swing Event Dispatch Thread.
   *
   * @param models the set of all models
   * @param theListener the listener for user actions in the panel
   * @param buttons the buttons to add to the panel
   * @return the panel
   */

  @Override
  public AbstractModelPanel getModelPanel(final ModelSet models,
                                          final ActionListener theListener,
                                          final String... buttons) {

    // The analysis button is never included for panels created through the factory.
    return new ILModelPanel(models, theListener, false, buttons);
  }
}
