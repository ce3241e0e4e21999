package net.java.valnelio.servlets;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.ArgXmlConverter;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.common.util.StartupInit;
import net.java.valnelio.jmdi.fblock.BasicNCAPBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;

/**
 * Invoke the NCAPBlock announceNCAP method on start up of container.
 */
public class Start1451Servlet extends HttpServlet {
    // Logging
    static Log log = Log.getLogger(
        "net.java.valnelio.util.Start1451Servlet");
        
    /**
     * Start the NCAPBlock.
     * First load the objects described in the startup configuration
     * and then announce the NCAP.
     */
    public void init(ServletConfig sConf) 
            throws ServletException {
        // Create some structures to initialize
        Vector confV = null;
        
        String confFile = sConf.getInitParameter("startupConfigFile");
       
        super.init(sConf);

        // Try to load and XML configuration file
        try {
            if (confFile != null) {
                confV = getXmlConfigFile(confFile);
            }
        } catch (Throwable e) {
            System.err.println("Error loading startup file: " + confFile);
            e.printStackTrace();
        }

        // If the XML file could not be read, then try
        // loading the default configuration.
        if ((confV == null) || (confV.size() == 0)) {
            try {
                confV = getXmlConfigFile("defaultConfig.xml");
            } catch (Exception e) {
                log.log(1,
                    "Unable to load default xml config", e);
                    throw new IllegalStateException(
                       "Unable to load default xml config");
            }
        }

        // If the a configuration file exists, then load the
        // objects described therein.
        if (confV != null) {
            try {            
                // Load objects into the NCAP BLock
                StartupInit.load(confV);
            } catch (Throwable e) {
                log.log(1,
                   "Unable to load objects from configuration file.", e);
            }
        }

        // Issue an announcement.
        BasicNCAPBlock ncap = (BasicNCAPBlock)NCAPBlock.getNCAPBlock();
        ncap.announceNCAP(null);
    }
    
    /**
     * Obtain an XML configuration file.
     * If the passed in name is a readable file, it is opened as a file;
     * otherwise it is fetched as a resource relative to this class.
     * Include entries are replaced by the contents of the included files.
     * @return a vector of arrays each line of the file
     *    corresponding to an array, or null if the
     *    configuration file could not be found.
     */
    public static Vector getXmlConfigFile(String file) throws Exception {
        Vector confV = null;
  
        // Open the input file
        File f = new File(file);
        URL u = null;        
        if (f.canRead()) {
	    try {
	        u = f.toURL();
	    } catch (MalformedURLException e1) {
	      log.log(2,
		      "Invalid startup.xml file spec:" + file);
	      
	    }
	} else {
	  // Try to get the configuration files differently.
	  u = Start1451Servlet.class.getResource(file);
	}

        if (u == null)
          return null;

        confV = ArgXmlConverter.loadVector(u.openStream());
        
        // See if there are includes and if so, process them.
        // Since included data should be the result of a vector contatenation.
        // this makes consolodation simple.
        for (int i = 0; i < confV.size(); i++) {
            ArgArray conf = (ArgArray)confV.elementAt(i);
            String includeFilename = conf.getString("includeFile");
            if (includeFilename != null) {
                try {
                    log.log(3, "Including configuration from " + 
              		     "file " + includeFilename);
                    Vector iConfig = getXmlConfigFile(includeFilename);
                    confV.remove(i);
                    confV.addAll(i, iConfig);
                } catch (Exception e) {
                    System.err.println("Error loading include file " + includeFilename);
                    e.printStackTrace();
                }
            }
        }
        return confV;
    }
}
