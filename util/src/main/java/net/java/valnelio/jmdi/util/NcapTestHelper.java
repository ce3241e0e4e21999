package net.java.valnelio.jmdi.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import net.java.valnelio.common.util.ArgStore;
import net.java.valnelio.common.util.StartupInit;
import net.java.valnelio.jmdi.fblock.NCAPBlock;

import org.apache.commons.io.IOUtils;

/**
 * Helper for running NCAP tests in a separate vm.
 */
public class NcapTestHelper
{

    public class ServerClassLoader extends URLClassLoader {
        public ServerClassLoader(URL[] u, ClassLoader p) {
            super(u, p);
        }
        @Override
        public synchronized Class loadClass(String name) throws ClassNotFoundException{
            System.out.println("loading " + name);
            // Classes of these urls are loaded here first; the others, platform classes
            // among them, come from the parent
            Class ret = findLoadedClass(name);
            if (ret == null) {
                try {
                    ret = findClass(name);
                } catch (ClassNotFoundException e) {
                    ret = super.loadClass(name);
                }
            }
            return ret;
        }
    }

    /**
     * Key values for configuration parms.
     */
    public static final String I1451ConfigFile   = "i1451ConfigFile";
    public static final String TestMethodName  = "testMethodName";
    public static final String TestClassName   = "testClassName";
    public static final String HelperClassName   = "helperClassName";

    /**
     * This method spawn a vm and starts a server test.
     */
    public void runServerTest( HashMap parms)
        throws Exception
    {
        int rc = 1;
        try {
            // Start up test vm
            Runtime rt = Runtime.getRuntime();
            StringBuffer cmd = new StringBuffer();

            // The runtime class is sent so the child vm instantiates the same subclass and runs
            // its startTest. That class needs a public no-arg constructor.
            parms.put( HelperClassName, this.getClass().getName());
            cmd.append( "java -cp " + System.getProperty("java.class.path"));
            cmd.append( " " + this.getClass().getName() + " \"");

            // Test parms are passed to the test vm as a single argument
            StringBuffer testArg = new StringBuffer();
            Iterator it = parms.keySet().iterator();
            while( it.hasNext() ) {
                String name = (String) it.next();
                String value = parms.get(name).toString();
                // Pairs are flattened as name=value=, so {a=1, b=2} becomes "a=1=b=2=" (order
                // follows the HashMap). Names and values must not contain "=", or main will pair
                // them up wrongly.
                testArg.append( name + "=" + value + "=");
            }
            cmd.append( testArg);
            cmd.append( "\"");
            System.err.println( "Starting: " + cmd);

            // Only this array form is run; the quoted cmd string exists for the log. Passing
            // testArg as a single array element keeps it one argument without shell quoting.
            Process rp = rt.exec( new String[] { "java", "-cp", System.getProperty("java.class.path"),
                this.getClass().getName(), testArg.toString()});
            // Reads the child's stderr until it closes, before waiting. The child redirects stdout
            // to stderr, so this one stream carries all of its output.
            IOUtils.copy(rp.getErrorStream(), System.err);
            rc = rp.waitFor();

        } catch( Throwable e) {
            System.err.println( "Error starting test");
            e.printStackTrace();
            throw new Exception(e);
        }
        if( rc != 0) {
            throw new Exception( "Error during test, see log");
        }
    }

    /**
     * Finds a file in resources and converts it to an absolute String filepath
     *
     * @param testClass Context class for resource
     * @param filepath File path (within resources)
     * @return String file path
     */
    public static String resourceToFilepath( Class testClass, String filepath)
        throws Exception
    {
        URL fileUrl = testClass.getResource( filepath);
        if( fileUrl == null) {
            throw new FileNotFoundException( "Resource " + filepath);
        }
        String extForm = fileUrl.toExternalForm();
        // new File(URI) accepts only file: URIs, so a resource packed inside a jar fails here.
        URI fileUri = new URI( extForm);
        File file = new File( fileUri);
        String fullFilepath = file.getAbsolutePath();
        return fullFilepath;
    }

	/**
	 * Finds the jetty Server installation
	 * @param serverName server directory name (null for jettyServer)
	 * @return File
	 */
	public static File findJettyServerDir( String serverName)
		throws FileNotFoundException
	{
		File curDir = new File( System.getProperty("user.dir"));
		File jsDir = null;
		if( serverName == null) {
			serverName = "jettyServer";
		}

		// Find jetty installation
		while( true) {
			// Walks up from the working directory until custom/apps/<serverName> exists, and
			// throws once it passes the filesystem root.
			jsDir = new File( curDir, "custom/apps/" + serverName);
			if( jsDir.exists()) {
				break;
			}
			curDir = curDir.getParentFile();
			if( curDir == null) {
				throw new FileNotFoundException( "Unable to find jettyServer directory");
			}
		}
		return jsDir;
	}

    /**
     * Startup test.
     * @param testClassName
     * @param testMethodName
     * @param i1451ConfigFile
     */
    public Throwable startTest( String testClassName,
        String testMethodName,
        String i1451ConfigFile) throws Exception
    {
        Throwable errMsg = null;
        try {
            // Find test method (public)
            //
            Class testClass = Class.forName(testClassName);
            // The test method must be public and take no arguments.
            Method testMethod = testClass.getMethod( testMethodName, (Class[]) null);

            // Load config file
            //
            String fullI1451Xml = resourceToFilepath( testClass, i1451ConfigFile);
            System.err.println( "Loading 1451 env. from " + fullI1451Xml);

            ArgStore as = ArgStore.getInstance();
            Vector config = as.loadVector(fullI1451Xml);
            System.err.println( "Config=\n" + config.get(0));
            // Clears any NCAP state left from earlier before loading this config. The finally
            // block clears it again even when the test throws.
            NCAPBlock.getNCAPBlock().destroy();
            StartupInit.load( config);
            System.err.println( "ncapId = " + NCAPBlock.getNCAPBlock().getNCAPNetworkId());

            // Invoke method
            //
            System.err.println( "Starting test " + testClassName + "." + testMethodName);
            Object testObj = testClass.newInstance();
            testMethod.invoke( testObj, (Object[]) null);

            System.out.flush();
        } finally {
            NCAPBlock.getNCAPBlock().destroy();
        }
        System.err.println( "Test finished without error");

        // Always null. Test failures reach the caller as exceptions instead.
        return errMsg;
    }

    /**
     * Startup a test.
     * @param parms HashMap of configuration parms.
     */
    public Throwable startTest( HashMap parms)
        throws Exception
    {
        // Get configuration parms.
        String testClassName = (String) parms.get( TestClassName);
        String testMethodName = (String) parms.get( TestMethodName);
        String i1451ConfigFile = (String) parms.get( I1451ConfigFile);

        return startTest( testClassName, testMethodName, i1451ConfigFile);
    }


    /**
     * Main method to startup test.
     * @param parms Array containing test configuration parms.
     */
    public static void main( String[] parms)
    {
        Throwable errMsg = null;

        // Make sure everything goes to stderr
        //
        System.setOut( System.err);

        // Collect configuration parms
        //
        StringTokenizer tok = new StringTokenizer( parms[0], "=");
        HashMap testParms = new HashMap();
        while( tok.hasMoreTokens()) {
            String name = tok.nextToken();
            // StringTokenizer drops empty tokens, so "==" never produces a blank name. An odd
            // token count makes the next nextToken throw before the try, ending the vm with a
            // nonzero status.
            if( name.trim().length() == 0) break;
            String value = tok.nextToken();
            testParms.put( name, value);
        }

        try {
            String helperName =  (String) testParms.get( HelperClassName);
            NcapTestHelper testHelper = (NcapTestHelper) Class.forName(helperName).newInstance();
            testHelper.startTest( testParms);
        } catch( Exception e) {
            System.err.println( "Test failed:\n" + e.getMessage());
            errMsg = e;
            e.printStackTrace();
        }
        // The parent's waitFor treats any nonzero status as a failed test.
        if( errMsg == null) {
            System.exit( 0);
        } else {
            System.exit( 1);
        }
    }

}
