package modeling.em;

import com.srbenoit.ParsingException;
import com.srbenoit.log.LoggedObject;
import com.srbenoit.util.ResourceLoader;
import com.srbenoit.xml.AbstractElementBase;
import com.srbenoit.xml.INode;
import com.srbenoit.xml.NonemptyElement;
import com.srbenoit.xml.XmlContent;

import java.io.File;
import java.util.List;

/**
 * A factory that constructs model sets.
 */

public final class ModelSetFactory extends LoggedObject {

    /** The set of model types that can be parsed. */
    private final transient ModelTypeList permittedTypes;

    /**
     * Constructs a new {@code ModelSetFactory}.
     *
     * @param types the list of model types that can be parsed
     */

    public ModelSetFactory(final ModelTypeList types) {

        this.permittedTypes = types;
    }

    /**
     * Loads a model set from a file.
     *
     * @param file     the file to load
     * @return the model set; {@code null} if load failed
     */

    public ModelSet load(final File file) {

        ModelSet modelSet;

        final String xml = ResourceLoader.getFile(file);
        if (xml == null) {
            modelSet = null;
        } else {
            try {
                final XmlContent content = new XmlContent(xml.toCharArray(), true);

                final List<INode> nodes = content.getNodes();
                // The file must contain exactly one node, and it must be a non-empty element.
                if (nodes.size() == 1 && nodes.get(0) instanceof NonemptyElement) {
                    final NonemptyElement top = (NonemptyElement) nodes.get(0);

                    if (ModelSet.TOP_XML_TAG.equals(top.getTagName())) {
                        modelSet = new ModelSet(file);
                        extractModels(modelSet, top);
                        // addModel sets the dirty flag while loading, so it is cleared once all
                        // models are in.
                        modelSet.setDirty(false);
                    } else {
                        LOG.warning(new Object[]{"Model set XML file should have a " + "<", ModelSet.TOP_XML_TAG,
                                "> top-level element"});
                        modelSet = null;
                    }
                } else {
                    LOG.warning(new Object[]{"Model set XML file should have a single, " + "non-empty <",
                            ModelSet.TOP_XML_TAG, "> element"});
                    modelSet = null;
                }

            } catch (final ParsingException ex) {
                LOG.warning(new Object[]{"Unable to parse model set file", ex});
                modelSet = null;
            }
        }

        return modelSet;
    }

    /**
     * Extracts the models in a model set from an XML tree.
     *
     * @param modelSet the model set to populate
     * @param top      the top element of the XML tree
     */

    private void extractModels(final ModelSet modelSet, final NonemptyElement top) {

        for (int i = 0; i < top.getNumChildren(); ++i) {
            final INode node = top.getChild(i);

            if (node instanceof AbstractElementBase) {
                final AbstractElementBase elem = (AbstractElementBase) node;
                final ModelType type = this.permittedTypes.fromTag(elem.getTagName());

                // An unknown or unparseable child is logged and skipped, so loading goes on with
                // the remaining models.
                if (type == null) {
                    LOG.warning(new Object[]{"Unrecognized model element '" +
                            "", elem.getTagName(), "' within <", ModelSet.TOP_XML_TAG,
                            "> element in model set file (ignoring)"});
                } else {
                    try {
                        final AbstractModel model = type.getFactory().extractModel(elem, modelSet);

                        modelSet.addModel(type, model);
                    } catch (final ParsingException | IllegalArgumentException ex) {
                        LOG.warning(new Object[]{"Unable to parse model element '" +
                                "", elem.getTagName(), "' within <", ModelSet.TOP_XML_TAG,
                                "> element in model set file (ignoring)", ex});
                    }
                }
            } else {
                LOG.warning(new Object[]{"Invalid element within <", ModelSet.TOP_XML_TAG,
                        "> element in model set file (ignoring)"});
            }
        }
    }
}
