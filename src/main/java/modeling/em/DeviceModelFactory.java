/*
 * Singleton factory that rebuilds a DeviceModel from its XML element. The IL pattern and growth
 * structures are stored only by name, so extractModel resolves them against the ModelSet passed as
 * the first referred model. A ParsingException spanning the element's tag is thrown for any name
 * that matches no model. The panel it supplies always has analysis turned off.
 */
package modeling.em;

import com.srbenoit.ParsingException;
import com.srbenoit.xml.AbstractElementBase;

import java.awt.event.ActionListener;

public final class DeviceModelFactory extends AbstractModelFactory {

	/** The singleton factory instance. */
	private static final DeviceModelFactory INSTANCE = new DeviceModelFactory();

	
	/**
	 * Constructs the <code>DeviceModelFactory</code>.
	 */
	private DeviceModelFactory() {
		
		// Nothing to do
	}
	
	
	public static DeviceModelFactory getInstance() {
		
		return INSTANCE;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public DeviceModel newModel() {
		
		return null;
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractModel extractModel(AbstractElementBase top, AbstractModel... referred)
			throws ParsingException {
		
		AbstractModel[] ilModels, gsModels;
		ILModel ilModel;
		GrowthStructureModel peakModel, valleyModel;
		
		// Callers must pass the ModelSet as the first referred argument; nothing else in referred
		// is read.
		final ModelSet modelSet = (ModelSet) referred[0];
		final String name = extractString(top, "name");
		final String ilName = extractString(top, "il-model-name");
		final String peakGsName = extractString(top, "peak-gs-name");
		final String valleyGsName = extractString(top, "valley-gs-name");
		final double dutyCycle = extractDouble(top, "duty-cycle");
		final double angle = extractDouble(top, "stripe-angle-deg");
		final double width = extractDouble(top, "stripe-width-u");
		final double pos = extractDouble(top, "stripe-pos");

		ilModels = modelSet.getModels(EMModelTypeList.IL_PATTERN);
		ilModel = null;
		// The search does not stop at the first match, so if names are duplicated the last
		// matching model wins.
		for (int i = 0; i < ilModels.length; ++i) {
			if (ilModels[i].getName().equals(ilName)) {
				ilModel = (ILModel) ilModels[i];
			}
		}
		
		if (ilModel == null) {
			throw new ParsingException(top.getTagSpan().getStart(), top.getTagSpan().getEnd(),
					"No IL Pattern Model found with name " + ilName);
		}
		
		
		gsModels = modelSet.getModels(EMModelTypeList.GROWTH_STRUCTURE);
		peakModel = null;
		valleyModel = null;
		// Peak and valley names are matched independently in one pass, so a single growth
		// structure can serve as both when the names are equal.
		for (int i = 0; i < gsModels.length; ++i) {
			if (gsModels[i].getName().equals(peakGsName)) {
				peakModel = (GrowthStructureModel) gsModels[i];
			}
			if (gsModels[i].getName().equals(valleyGsName)) {
				valleyModel = (GrowthStructureModel) gsModels[i];
			}
		}
		
		if (peakModel == null) {
			throw new ParsingException(top.getTagSpan().getStart(), top.getTagSpan().getEnd(),
					"No Growth Structure Model found with name " + peakGsName);
		}
		if (valleyModel == null) {
			throw new ParsingException(top.getTagSpan().getStart(), top.getTagSpan().getEnd(),
					"No Growth Structure Model found with name " + valleyGsName);
		}
		
		// The parsed numbers go to the DeviceModel constructor unchanged, so its range checks
		// decide whether values such as a duty cycle above 1 are rejected.
		return new DeviceModel(name, ilModel, peakModel, valleyModel, dutyCycle, angle, width, pos);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractModelPanel getModelPanel(ModelSet models, ActionListener theListener, String... buttons) {
		
		// Passes false for includeAnalysis, unlike DeviceModel.getModelPanel, which forwards its
		// own flag.
		return new DeviceModelPanel(models, theListener, false, buttons);
	}
}
