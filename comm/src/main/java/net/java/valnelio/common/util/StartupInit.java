package net.java.valnelio.common.util;

import java.util.Vector;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.jmdi.fblock.FunctionBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;

/**
 * Creates the objects of a configuration.
 */
public class StartupInit {

    private static Log log = Log.getLogger("net.java.valnelio.common.util.StartupInit");

    /**
     * Each ArgArray of the configuration names a class ("class") and an
     * instance name ("name"): the object is created, registered with the NCAP
     * and configured with its ArgArray, in order; then every block goes active.
     * A block that fails is logged and the others go on.
     */
    public static void load(Vector config) throws Exception {
        NCAPBlock ncap = NCAPBlock.getNCAPBlock();
        Vector blocks = new Vector();
        for (int i = 0; i < config.size(); i++) {
            ArgArray conf = (ArgArray)config.elementAt(i);
            String cls = conf.getString("class");
            String name = conf.getString("name");
            if (cls == null)
                continue;
            try {
                Object obj = Class.forName(cls).newInstance();
                ncap.registerObject(name, obj);
                if (obj instanceof FunctionBlock) {
                    ((FunctionBlock)obj).configure(conf);
                    blocks.addElement(obj);
                }
            } catch (Throwable e) {
                log.log(1, "Unable to create " + name + " (" + cls + ")", e);
            }
        }
        for (int i = 0; i < blocks.size(); i++) {
            FunctionBlock block = (FunctionBlock)blocks.elementAt(i);
            try {
                block.goActive();
            } catch (Throwable e) {
                log.log(1, "Unable to activate " + block.getInstanceName(), e);
            }
        }
    }
}
