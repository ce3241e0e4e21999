package net.java.valnelio.jmdi.fblock;

import java.sql.SQLException;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.ValnelioId;

/**
 * The store of the probes.  A probe is named by its URL (scheme, identity
 * and authority, e.g. valnelio://regcode@probe1/), and its parent is the
 * user who owns it.
 */
public class ProbeBlock extends GenericStoreBlock {

    public void configure(ArgArray configuration) throws Exception {
	if (configuration.get("tableName") == null)
	    configuration.put("tableName", "probe");
	super.configure(configuration);
    }

    /**
     * The URL of the probe of a measurement.
     * @param measUrl a measurement URL, e.g. valnelio://rc@probe1/m/temp?ch=1
     * @return the probe's URL, e.g. valnelio://rc@probe1/
     */
    public static String getProbeNameFromUrl(String measUrl) {
	return getProbeNameFromUrl(new ValnelioId(measUrl));
    }

    public static String getProbeNameFromUrl(ValnelioId measId) {
	ValnelioId probeId = new ValnelioId();
	probeId.setIdentity(measId.getIdentity());
	probeId.setAuthority(measId.getAuthority());
	return probeId.toString();
    }

    /**
     * A short name for a probe: the "displayName" of its configuration when
     * given, else the authority of its URL.
     * @param pid the probe's database id
     * @param ptConfig the probe's configuration, or null
     * @return the name, "unknown" for an unknown probe
     */
    public String getProbeDisplayName(long pid, ArgArray ptConfig) throws SQLException {
	if (ptConfig != null && ptConfig.getString("displayName") != null)
	    return ptConfig.getString("displayName");
	String probeUrl = getNameById(pid);
	if (probeUrl == null)
	    return "unknown";
	String auth = new ValnelioId(probeUrl).getAuthority();
	return (auth == null) ? probeUrl : auth;
    }
}
