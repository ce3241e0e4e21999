/*
 * Tests NcapTestHelper. runServerTest takes a map naming a test class, a method and a
 * configuration file, and runs that method in a second VM; queueLoaded and failing are the methods
 * run there. The other tests cover ServerClassLoader, resourceToFilepath and findJettyServerDir.
 */
package net.java.valnelio.jmdi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;

import net.java.valnelio.jmdi.fblock.MessageQueueBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;

import org.junit.jupiter.api.Test;

public class NcapTestHelperTest {

    /** Run in the second VM: the configuration must have been loaded. */
    public void queueLoaded() {
        // instanceof is false for null too, so a missing block and a block of the wrong class both
        // throw.
        if (!(NCAPBlock.getNCAPBlock().lookupObject("MessageQueueBlock") instanceof MessageQueueBlock))
            throw new IllegalStateException("configuration not loaded");
    }

    /** Run in the second VM: fails. */
    public void failing() {
        throw new IllegalStateException("failing on purpose");
    }

    static HashMap parms(String method) {
        HashMap parms = new HashMap();
        parms.put(NcapTestHelper.TestClassName, NcapTestHelperTest.class.getName());
        parms.put(NcapTestHelper.TestMethodName, method);
        parms.put(NcapTestHelper.I1451ConfigFile, "ncapTest.xml");
        return parms;
    }

    @Test
    void runServerTestInSecondVm() throws Exception {
        new NcapTestHelper().runServerTest(parms("queueLoaded"));
        // A failure in the second VM comes back as an Exception with a fixed message, not as the
        // IllegalStateException thrown there.
        Exception e = assertThrows(Exception.class, () -> new NcapTestHelper().runServerTest(parms("failing")));
        assertEquals("Error during test, see log", e.getMessage());
    }

    @Test
    void serverClassLoaderFindsOwnAndParentClasses() throws Exception {
        URL[] urls = { NcapTestHelperTest.class.getProtectionDomain().getCodeSource().getLocation() };
        // ServerClassLoader is an inner class, so it needs an enclosing NcapTestHelper instance.
        ClassLoader loader = new NcapTestHelper().new ServerClassLoader(urls, getClass().getClassLoader());
        Class own = loader.loadClass(NcapTestHelperTest.class.getName());
        // The test class is found at the loader's URL, so the loader defines it itself rather than
        // passing it to its parent.
        assertSame(loader, own.getClassLoader());
        // A second load returns the same Class, so the loader does not define a class twice.
        assertSame(own, loader.loadClass(NcapTestHelperTest.class.getName()));
        assertSame(String.class, loader.loadClass("java.lang.String"));
        // NCAPBlock resolves to the test's own Class object, so it comes from the parent.
        assertSame(NCAPBlock.class, loader.loadClass(NCAPBlock.class.getName()));
    }

    @Test
    void resourcesAndServerDir() throws Exception {
        String path = NcapTestHelper.resourceToFilepath(getClass(), "ncapTest.xml");
        assertTrue(new File(path).isAbsolute() && new File(path).isFile());
        // A resource that is not on the class path gives FileNotFoundException, not null.
        assertThrows(FileNotFoundException.class, () -> NcapTestHelper.resourceToFilepath(getClass(), "none.xml"));

        File top = Files.createTempDirectory("ncap").toFile();
        File apps = new File(top, "custom/apps/myServer");
        apps.mkdirs();
        File below = new File(top, "a/b");
        below.mkdirs();
        String userDir = System.getProperty("user.dir");
        try {
            System.setProperty("user.dir", below.getPath());
            // The search walks up from user.dir: from top/a/b it reaches top and finds
            // top/custom/apps/myServer.
            assertEquals(apps, NcapTestHelper.findJettyServerDir("myServer"));
            assertThrows(FileNotFoundException.class, () -> NcapTestHelper.findJettyServerDir(null));
        } finally {
            // user.dir is a process-wide property, so it is restored for the tests that follow.
            System.setProperty("user.dir", userDir);
        }
    }
}
