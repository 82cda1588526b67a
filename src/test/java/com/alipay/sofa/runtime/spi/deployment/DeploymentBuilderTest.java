/*
 * Builds deployment descriptors from a classes folder and from a jar made with the same manifest.
 * For each, it checks the descriptor type, the Module-Name taken from the manifest, the Spring XML
 * found under META-INF/spring, and the packages that hold classes. An empty folder named other
 * must make build throw.
 */
package com.alipay.sofa.runtime.spi.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentBuilderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsAClassesFolderAndAJar() throws Exception {
        // This makes app/classes, and the builder is given the classes folder itself.
        File classes = temp.newFolder("app", "classes");
        new File(classes, "META-INF/spring").mkdirs();
        // No line end after the last header: it is read all the same.
        Files.write(new File(classes, "META-INF/MANIFEST.MF").toPath(),
            "Manifest-Version: 1.0\nModule-Name: demo".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(classes, "META-INF/spring/demo.xml").toPath(), "<beans/>".getBytes());
        new File(classes, "demo").mkdirs();
        // An empty class file under demo is enough for the folder descriptor to report one
        // package.
        new File(classes, "demo/A.class").createNewFile();

        DeploymentDescriptor folder = DeploymentBuilder.build(classes,
            DeploymentDescriptorConfiguration.getDefault());
        assertTrue(folder instanceof FileDeploymentDescriptor);
        assertEquals("demo", folder.getModuleName());
        // One Spring XML file was written, so the map of Spring contexts has exactly one entry.
        assertEquals(1, ((AbstractDeploymentDescriptor) folder).getSpringContextAsStream().size());
        assertEquals(1, folder.getPackages().size());

        File jar = temp.newFile("demo.jar");
        // The jar reuses the folder's manifest, so both descriptors report the module name demo.
        Manifest manifest = new Manifest(new File(classes, "META-INF/MANIFEST.MF").toURI().toURL()
            .openStream());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("META-INF/spring/demo.xml"));
            out.write("<beans/>".getBytes());
        }
        DeploymentDescriptor jarred = DeploymentBuilder.build(jar,
            DeploymentDescriptorConfiguration.getDefault());
        assertTrue(jarred instanceof JarDeploymentDescriptor);
        assertEquals("demo", jarred.getModuleName());
        // The jar's map key is the bare file name demo.xml, without the META-INF/spring path.
        assertEquals("[demo.xml]", ((AbstractDeploymentDescriptor) jarred)
            .getSpringContextAsStream().keySet().toString());
        // ordered by module name, not by file name
        assertEquals(0, folder.compareTo(jarred));
    }

    @Test(expected = RuntimeException.class)
    public void refusesAFolderThatIsNoClassesFolder() throws Exception {
        // A fresh folder named other, with no manifest, Spring files or classes, is refused with a
        // RuntimeException.
        DeploymentBuilder.build(temp.newFolder("other"),
            DeploymentDescriptorConfiguration.getDefault());
    }
}
