/*
 * Checks that Start1451Servlet boots the NCAP from the file named by its startupConfigFile init
 * parameter, following an includeFile entry into a second file. The shipped configuration is
 * pointed at an in-memory database and written to a temporary file. A one-entry startup file
 * includes it. After init, the measurement store block must be registered and the federation table
 * must hold the NCAP's network id, which shows that startup announced the NCAP.
 */
package net.java.valnelio.servlets;

import static net.java.valnelio.jmdi.fblock.TestNcap.aa;
import static net.java.valnelio.jmdi.fblock.TestNcap.get;
import static net.java.valnelio.jmdi.fblock.TestNcap.query;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import javax.servlet.ServletConfig;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.ArgXmlConverter;
import net.java.valnelio.jmdi.fblock.DbConMgrBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;
import net.java.valnelio.jmdi.fblock.TestNcap;

import org.junit.jupiter.api.Test;

public class Start1451ServletTest {

    @Test
    void loadsStartupFileWithIncludesAndAnnounces() throws Exception {
        // the shipped configuration on an in-memory database, included from the startup file
        Vector conf = Start1451Servlet.getXmlConfigFile("defaultConfig.xml");
        // The tables are created in this database before any block starts on it.
        String url = "jdbc:hsqldb:mem:startTest";
        for (int i = 0; i < conf.size(); i++)
            if (DbConMgrBlock.class.getName().equals(((ArgArray)conf.get(i)).getString("class")))
                ((ArgArray)conf.get(i)).put("DbConMgrBlock.url", url);
        TestNcap.createTables(url);
        File included = File.createTempFile("included", ".xml");
        Files.write(included.toPath(), ArgXmlConverter.encodeToXml(conf));
        Vector top = new Vector();
        top.add(aa("includeFile", included.getPath()));
        File main = File.createTempFile("startup", ".xml");
        Files.write(main.toPath(), ArgXmlConverter.encodeToXml(top));

        // Removes the NCAP left by earlier tests so that init builds a new one.
        NCAPBlock.getNCAPBlock().destroy();
        // The proxy config answers only getInitParameter("startupConfigFile"), with the startup
        // file's path; every other call returns null.
        new Start1451Servlet().init((ServletConfig)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {ServletConfig.class}, (p, m, a) ->
                "getInitParameter".equals(m.getName()) && "startupConfigFile".equals(a[0]) ? main.getPath() : null));
        assertNotNull(get("MeasStoreBlock"));
        assertEquals(NCAPBlock.getNCAPBlock().getNCAPNetworkId().toString(), query("select name from federation"));
    }
}
