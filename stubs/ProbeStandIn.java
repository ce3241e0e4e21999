/*
 * STAND-IN FOR A MEASUREMENT PROBE. A probe is a device; it is not rebuilt here.
 *
 * This program plays a probe that belongs to the user "admin" (the user the
 * pages show): it loads the server's configuration and database, registers
 * the user and the probe when they are not there yet, and publishes the
 * Records of an XML file (ArgXmlConverter form, see measurements.xml) one
 * after the other onto the measurement topic, as a probe's messages arrive.
 * Each measurement's id gets the user's registration code as its identity,
 * and a timestamp of the moment it is published.
 *
 * The file database serves one process at a time: run this while the server
 * is stopped, from valnelio (see stubs/run-probe.sh).
 */

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Vector;

import net.java.valnelio.common.meas.Measurement;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.TimeRepresentation;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.common.util.ArgXmlConverter;
import net.java.valnelio.common.util.StartupInit;
import net.java.valnelio.jmdi.fblock.DbConMgrBlock;
import net.java.valnelio.jmdi.fblock.NCAPBlock;
import net.java.valnelio.jmdi.fblock.ProbeBlock;
import net.java.valnelio.jmdi.fblock.UserBlock;
import net.java.valnelio.jmdi.service.CommFabric;
import net.java.valnelio.servlets.Start1451Servlet;

public class ProbeStandIn {

    public static void main(String[] args) throws Exception {
        String file = (args.length > 0) ? args[0] : "../stubs/measurements.xml";
        String topic = (args.length > 1) ? args[1] : "measurements";

        StartupInit.load(Start1451Servlet.getXmlConfigFile("defaultConfig.xml"));
        NCAPBlock ncap = NCAPBlock.getNCAPBlock();
        UserBlock users = (UserBlock)ncap.lookupObject("User");
        ProbeBlock probes = (ProbeBlock)ncap.lookupObject("ProbeBlock");

        if (users.getUserId("admin") < 0) {
            ArgArray attrs = new ArgArray();
            attrs.put(UserBlock.SECURITY_GROUP, UserBlock.ADMIN_ROLE);
            users.addUser("admin", "admin", attrs);
        }
        long uid = users.getUserId("admin");
        String regCode = users.getUserRegCode(uid);

        byte[] xml = Files.readAllBytes(Paths.get(file));
        Vector records = (Vector)ArgXmlConverter.decodeFromXml(xml, 0, xml.length);
        for (int i = 0; i < records.size(); i++) {
            ArgArray record = (ArgArray)records.elementAt(i);
            for (Enumeration e = record.elements(); e.hasMoreElements();) {
                Measurement meas = (Measurement)e.nextElement();
                ValnelioId id = (ValnelioId)meas.get("id");
                id.setIdentity(regCode);
                String probeUrl = ProbeBlock.getProbeNameFromUrl(id);
                if (probes.getIdByName(probeUrl) < 0)
                    probes.insert(uid, probeUrl);
                meas.put("timestamp", new TimeRepresentation());
            }
            System.out.println("Publishing " + record.size() + " measurements on " + topic);
            CommFabric.getCommFabric().publish(topic, record);
            Thread.sleep(1000);
        }

        // write the database files before leaving
        Connection con = ((DbConMgrBlock)ncap.lookupObject("DbConMgr")).getConnection();
        con.createStatement().execute("SHUTDOWN");
        System.exit(0);
    }
}
