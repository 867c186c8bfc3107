package modeling.em;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of writing model-set files with {@code ModelSet.save} and reading them with
 * {@code ModelSetFactory.load}, and of the panels that show the set's models.
 */
public class TestModelSet {

    /** A folder for the model-set files, deleted after each test. */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds and saves a model set holding one model of each type.
     *
     * @param file the file to save to
     * @return the saved model set
     */
    private static ModelSet saveFullSet(final File file) {

        final List<GrowthStructureRegion> layers = new ArrayList<>(1);
        // The markup characters in this layer name check that the saved XML is escaped and reads
        // back intact.
        layers.add(new GrowthStructureRegion("Core <QW> & 'gain'", 3.45, 0.25));
        final GrowthStructureModel gs = new GrowthStructureModel("GS", 3.2, 1.0, layers, 1);
        final LensModel lens = new LensModel("Lens", LensType.spherical_plano_convex_round, 25.4,
                38.6, Double.POSITIVE_INFINITY, 6.0, 1.5);
        final ILModel il = new ILModel("IL", lens, 0.325, 35.0, 100.0, 5.0,
                new OrientedRectangle(1.0, 2.0, 0.5, -0.5, 10.0));

        final ModelSet set = new ModelSet(file);
        set.addModel(EMModelTypeList.GROWTH_STRUCTURE, gs);
        set.addModel(EMModelTypeList.LENS, lens);
        set.addModel(EMModelTypeList.IL_PATTERN, il);
        // The device refers to the growth structure twice and to the I.L. model. On reload these
        // references must resolve to the loaded objects.
        set.addModel(EMModelTypeList.DEVICE,
                new DeviceModel("Device", il, gs, gs, 0.4, 2.0, 12.0, 0.25));
        // save reports success with its result.
        Assert.assertTrue(set.save());

        return set;
    }

    /**
     * Tests that a saved set reloads with equal values and linked models, and that saving the
     * reloaded set gives the same file.
     */
    @Test
    public void testSaveLoadRoundTrip() throws IOException {

        final File file = this.folder.newFile("laser.model-set");
        final ModelSet set = saveFullSet(file);

        final ModelSet loaded = new ModelSetFactory(EMModelTypeList.getInstance()).load(file);
        for (final ModelType type : EMModelTypeList.getInstance().getTypes()) {
            Assert.assertEquals(1, loaded.getModels(type).length);
            Assert.assertEquals(set.getModels(type)[0].toXml(), loaded.getModels(type)[0].toXml());
        }
        final DeviceModel device = (DeviceModel) loaded.getModels(EMModelTypeList.DEVICE)[0];
        // assertSame checks that links resolve to the very objects in the loaded set, not to equal
        // copies.
        Assert.assertSame(loaded.getModels(EMModelTypeList.IL_PATTERN)[0], device.getILModel());
        Assert.assertSame(loaded.getModels(EMModelTypeList.LENS)[0], device.getILModel().getLens());

        final File copy = new File(this.folder.getRoot(), "copy.model-set");
        // Saving under a new file must give the same bytes, and the set's name follows the file
        // name.
        loaded.setFile(copy);
        Assert.assertTrue(loaded.save());
        Assert.assertEquals("copy.model-set", loaded.getName());
        Assert.assertArrayEquals(Files.readAllBytes(file.toPath()),
                Files.readAllBytes(copy.toPath()));
    }

    /**
     * Tests that a file whose I.L. model names a missing lens loads with the other models.
     */
    @Test
    public void testLoadSkipsILModelWithMissingLens() throws IOException {

        final File file = this.folder.newFile("laser.model-set");
        saveFullSet(file);
        // This edit relies on the writer's exact single-quoted form. If the text does not match,
        // nothing changes and the I.L. count below stays 1.
        Files.writeString(file.toPath(), Files.readString(file.toPath())
                .replace("lens-name='Lens'", "lens-name='None'"));

        final ModelSet loaded = new ModelSetFactory(EMModelTypeList.getInstance()).load(file);
        Assert.assertEquals(1, loaded.getModels(EMModelTypeList.GROWTH_STRUCTURE).length);
        Assert.assertEquals(1, loaded.getModels(EMModelTypeList.LENS).length);
        Assert.assertEquals(0, loaded.getModels(EMModelTypeList.IL_PATTERN).length);
        // Skipping a model while loading must not mark the set dirty.
        Assert.assertFalse(loaded.isDirty());
    }

    /**
     * Tests that a save whose buffered text cannot be flushed to the disk ("/dev/full" reports
     * the disk full) fails and leaves the set unsaved.
     */
    @Test
    public void testSaveToFullDiskFails() {

        final File full = new File("/dev/full");
        // The test is skipped where /dev/full is missing or not writable. Writes there fail as if
        // the disk were full.
        Assume.assumeTrue(full.canWrite());
        final ModelSet set = new ModelSet(full);
        set.addModel(EMModelTypeList.LENS, new LensModel("Lens", LensType.none, 25.0,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0, 1.0));

        Assert.assertFalse(set.save());
        // A failed save must leave the set dirty so the changes are not lost.
        Assert.assertTrue(set.isDirty());
    }

    /**
     * Tests that a growth structure panel without the analysis area, as an edit dialog makes it,
     * loads a model and gives it back, and that a reset leaves its first "New Layer" button.
     */
    @Test
    public void testGrowthStructurePanel() {

        final GrowthStructureModel gs = new GrowthStructureModel("GS", 3.17, 1.0,
                List.of(new GrowthStructureRegion("Cladding", 3.2, 1.5),
                        new GrowthStructureRegion("Core", 3.45, 0.25)), 2);
        final GrowthStructureModelPanel panel = new GrowthStructureModelPanel(
                new ModelSet(new File(this.folder.getRoot(), "laser.model-set")), null, false);

        panel.setModel(gs);
        // The fields are validated before the model is read back.
        Assert.assertTrue(panel.validateFields());
        Assert.assertEquals(gs.toXml(), panel.getModel().toXml());

        panel.reset();
        final List<String> shown = new ArrayList<>(2);
        addVisibleButtonTexts(panel, shown);
        // After a reset, only these buttons are visible, in this order.
        Assert.assertEquals(List.of("New Layer", "Transverse Mode Analysis..."), shown);
    }

    /**
     * Adds the texts of the visible buttons in a container and its children, in order.
     *
     * @param parent the container
     * @param texts the list to which to add the texts
     */
    private static void addVisibleButtonTexts(final Container parent, final List<String> texts) {

        for (final Component comp : parent.getComponents()) {
            // Only a button's own visibility is checked, not that of its enclosing containers.
            // JButton is itself a Container, so an invisible one is walked as a container.
            if (comp instanceof JButton && comp.isVisible()) {
                texts.add(((JButton) comp).getText());
            } else if (comp instanceof Container) {
                addVisibleButtonTexts((Container) comp, texts);
            }
        }
    }

    /**
     * Tests that a device's grating picture paints a stack so much taller than the grating period
     * that the period scales to under a pixel.
     */
    @Test(timeout = 10000)
    public void testGratingPictureOfTallStack() {

        final GrowthStructureModel tall = new GrowthStructureModel("Tall", 3.17, 1.0,
                List.of(new GrowthStructureRegion("Thick", 3.2, 300.0)), -1);
        final GratingPicturePanel panel = new GratingPicturePanel();
        // The panel is never shown, so its size must be set for painting to have an area.
        panel.setSize(300, 220);
        panel.setStructures(tall, tall, 0.4, 0.6);

        final BufferedImage img = new BufferedImage(300, 220, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2d = img.createGraphics();
        // Painting goes straight into the image, with no window involved.
        panel.paintComponent(g2d);
        g2d.dispose();
        // The substrate fills the bottom of the picture.
        Assert.assertEquals(new Color(200, 200, 200).getRGB(), img.getRGB(150, 210));
    }
}
