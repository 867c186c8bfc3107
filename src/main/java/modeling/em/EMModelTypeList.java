package modeling.em;

/**
 * The list of model types supported by the Electromagnetics module.
 */

public class EMModelTypeList extends ModelTypeList {

    /** The singleton instance. */
    private static final EMModelTypeList INSTANCE;

    /** Growth structure models. */
    public static final ModelType GROWTH_STRUCTURE = new ModelType(
            "Growth Structures", "Growth Structure Model", "growth-structure-model",
            GrowthStructureModelFactory.getInstance(),
            GrowthStructureModel.class, 1);

    /** Lens models. */
    public static final ModelType LENS = new ModelType("Lenses", "Lens Model",
            "lens-model", LensModelFactory.getInstance(), LensModel.class, 2);

    /** I.L. pattern models. */
    public static final ModelType IL_PATTERN = new ModelType("I.L. Patterns",
            "I.L. Pattern Model", "il-model", ILModelFactory.getInstance(),
            ILModel.class, 3);

    /** Laser device models. */
    public static final ModelType DEVICE = new ModelType("Devices",
            "Device Model", "laser-device", DeviceModelFactory.getInstance(),
            DeviceModel.class, 4);

    static {
        // Runs after the four type constants above are set, since static initializers run in
        // textual order; moving it earlier would add null types.
        INSTANCE = new EMModelTypeList();
    }

    /**
     * Gets the singleton instance.
     * 
     * @return the singleton instance
     */
    public static EMModelTypeList getInstance() {
        return EMModelTypeList.INSTANCE;
    }

    /**
     * Constructor. Creates a set of model types.
     */
    private EMModelTypeList() {

        super();

        // Types are added in the same order as their trailing ordinal arguments, 1 to 4.
        addType(GROWTH_STRUCTURE);
        addType(LENS);
        addType(IL_PATTERN);
        addType(DEVICE);
    }
}
