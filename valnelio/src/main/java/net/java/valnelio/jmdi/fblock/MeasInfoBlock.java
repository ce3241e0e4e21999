package net.java.valnelio.jmdi.fblock;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.meas.Measurement;
import net.java.valnelio.common.meas.collection.Record;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.type.ValnelioId;
import net.java.valnelio.common.util.Log;

/**
    The MeasInfoBlock block contains meas table meta-data; it also provides extra functionality
    for walking through the retrieved ArgArray to get the measurement display names.
*/
public class MeasInfoBlock extends GenericStoreBlock {
    final public static String LastMdId = "lastMetadataDbId";
    final public static String METADATAID = "metadataId";
    final public static String MID = "mid";
    ProbeBlock probeBlock;
    MeasStoreBlock measBlock;
    short storeMeasSub,resendMeasPub;
    static Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.MeasInfoBlock");

    /**
	@see GenericStoreBlock#configure( ArgArray )
    */
    public void configure (ArgArray configuration) throws Exception {
	// The default table must be set before super.configure reads the configuration.
	if (configuration.get("tableName") == null) {
	    configuration.put("tableName", "meas");
	}

	super.configure(configuration);
	// Resolved after super.configure, which sets up the named subscriptions and publications.
	storeMeasSub = getSubIDFromName("receiveMeasSub");
	resendMeasPub = getPubIDFromName("resendMeasPub");
    }

    /**
	Get a measurement's database ID by its URL/name.
    */
    public long getIdByName (ValnelioId measId) throws SQLException {
	return getIdByName(measId.toString());
    }

    /**
	Take measurements in inArgs, look up (or create) their database IDs, make sure
	their parent probe ID is set, and republish them with the database ID added.
	Errors during lookup are logged and do not stop processing.
    */
    public void notifySubscriber(short subId,
	        String topic, ArgArray inArgs) throws OpException
    {
	// Only receiveMeasSub is handled; other publications are ignored.
	if (subId == storeMeasSub) {
	    Record outArgs = new Record();
	    if (probeBlock == null) {
		// lookup probeBlock only when needed, to avoid creation/configuration order problems.
		probeBlock = (ProbeBlock)NCAPBlock.getNCAPBlock().lookupObject("ProbeBlock");
	    }
	    Enumeration it = inArgs.keys();
	    while (it.hasMoreElements()) {
	        String name = (String)it.nextElement();
	        Measurement meas = new Measurement((Measurement)inArgs.get(name));
	        ValnelioId measJid = (ValnelioId)meas.get("id");
	        // A negative id means the measurement is unknown; -1 is kept if the lookup throws.
	        long mid = -1;
	        try {
	    	    mid = getIdByName(measJid);
	    	    // A measurement seen for the first time is inserted under the probe named in its
	    	    // URL.
	    	    if (mid < 0) {
	    		// measurement is new to the system; insert it under its probe.
			long pid = probeBlock.getIdByName(ProbeBlock.getProbeNameFromUrl(measJid));
			mid = insert(pid, measJid.toString());
	    	    }
	    	    // the measurement may not have its parent ID set yet.
	    	    long pid = getParentId(mid);
	    	    // Existing rows may lack a parent. If the probe is still unknown, the parent stays
	    	    // unset and is retried on the next notification.
	    	    if (pid < 0) {
	    		// get its parent id
			pid = probeBlock.getIdByName(ProbeBlock.getProbeNameFromUrl(measJid));
			if (pid >= 0) {
			    // now set the value of the parent id.
			    setParentId(mid, pid);
			}
		    }
	        } catch (Exception e) {
		    log.log(1, "Error looking up measurement: "+measJid, e);
		}

	        // Measurements whose lookup failed are still republished, only without middb.
	        if (mid >= 0)  meas.put("middb", new Long(mid));

		outArgs.put(name, meas);
	    }
	    publish(resendMeasPub, outArgs);
	}


    }

    /**
	Returns an ArgArray mapping the display name of each measurement
	of the given probe to its database id.

	@param pid   the database id of a probe
	@return   an ArgArray of display name to measurement id
    */
    public ArgArray getAllByParentShortName (long pid) throws SQLException {
	// Each entry costs a further id and parent lookup. Display names that collide keep only one
	// id.
	ArgArray longNameAA = getAllByParent(pid);
	ArgArray shortNameAA = new ArgArray();
	Enumeration longEnum = longNameAA.keys();
	while (longEnum.hasMoreElements()) {
	    String longName = (String)longEnum.nextElement();
	    long id = longNameAA.getLong(longName);
	    shortNameAA.put(getMeasDisplayName(longName), id);
	}
	return shortNameAA;
    }

    public String getMeasDisplayName(String measUrl) throws SQLException {
	long mid = getIdByName(measUrl);
	if (mid < 0) {
	    // An unknown URL yields this literal text rather than an exception.
	    return "invalid mid";
	}
	return getMeasDisplayName(measUrl, mid);
    }
    
    /**
       Return the display name of a measurement given its database ID.

       @param mid - The value of the "mid" field from a measurement table 
	   for the desired measurement
       @return - The display name of the measurement in the form,
		 <code> probeName:sensorName </code>
    */
    public String getMeasDisplayName(long mid) throws SQLException {
	String mName=getNameById(mid);
	return getMeasDisplayName(mName, mid);
    }

    /**
	For a specified measurement, retrieve the display name of
	the measurement, using the stored probe's display name.
	@param measUrl  URL of the measurement
	@param mid  numeric data store identifier.
	@return the display name of the measurement in the form,
	    <code> probeName:sensorName </code>
    */
    String getMeasDisplayName(String measUrl, long mid) throws SQLException {
	long pid = getParentId(mid);
	if (probeBlock == null) {
	    // lookup probeBlock only when needed, to avoid creation/configuration order problems.
	    probeBlock = (ProbeBlock)NCAPBlock.getNCAPBlock().lookupObject("ProbeBlock");
	}
	String prbName = probeBlock.getProbeDisplayName(pid, null);
	return getMeasDisplayName(prbName, measUrl, null);
    }

    public long insert(long pid, String measName) throws SQLException {
	long mid = super.insert(pid, measName);

	if (probeBlock == null) {
	    probeBlock = (ProbeBlock)NCAPBlock.getNCAPBlock().lookupObject("ProbeBlock");
	}
	// A new measurement takes the orgGroup of its probe.
	String orgGroup = probeBlock.getAttr(pid, "orgGroup");
	setAttr(mid, "orgGroup", orgGroup);    
	return mid;
    }

    /**
	Retrieve a TreeMap, sorted by display name, which maps the display name of each
	measurement of the given probe to its database id.
	@param pid  ID of the probe for which the information is requested.
     */
    public TreeMap getMeasList(long pid) throws Exception {

	if (probeBlock == null) {
	    // lookup probeBlock only when needed, to avoid creation/configuration order problems.
	    probeBlock = (ProbeBlock)NCAPBlock.getNCAPBlock().lookupObject("ProbeBlock");
	}

	// The TreeMap orders entries by display name. An entry whose display name repeats replaces the
	// earlier one.
	ArgArray measList = getAllByParent(pid);
	String probeName = probeBlock.getProbeDisplayName(pid, null);

	TreeMap sortedMeasList = new TreeMap();
	Enumeration it = measList.keys();
	while (it.hasMoreElements()) {
	    String name = (String)it.nextElement();
	    // Values from getAllByParent are expected to be Long.
	    long mid = ((Long)measList.get(name)).longValue();
	    String shortName = getMeasDisplayName(probeName, name, null);
	    sortedMeasList.put( shortName, new Long( mid ) );
	}
	return sortedMeasList;
    }

    /**
     * delete the meas data from Meas Table and all information from Meas_Info Table by probe
     * (pid).
     *
     * @param pid
     */
    public void deleteAllByProbe(long pid) throws SQLException {
	if (measBlock == null) {
	    // lookup measBlock only when needed, to avoid creation/configuration order problems.
	    measBlock = (MeasStoreBlock)NCAPBlock.getNCAPBlock().lookupObject("MeasStoreBlock");
	}

	ArgArray measList = getAllByParent(pid);
	Enumeration e =measList.getHashtable().keys();
	while (e.hasMoreElements()) {
	    String measId=(String)e.nextElement();
	    long mid = measList.getLong(measId);		
	    // Removes the row from this table, then the stored data rows for the same id.
	    delete(mid);
	    measBlock.delete(mid);
	}
    }

    /**
	Retrieve and update the orgGroup corresponding to the specified measurement.
	@param mid	database id of the measurement.
	@return		the orgGroup retrieved from the owner of the measurement.
    */
    public String updateOrgGroup(long mid) throws Exception {
	NCAPBlock ncap = NCAPBlock.getNCAPBlock();
	UserBlock userBlk = (UserBlock)ncap.lookupObject("User");
	String orgGroup = null;
	// If the measurement already has an orgGroup, nothing is written and null is returned.
	if (getAttr(mid, "orgGroup")==null) {
	    // --- Lookup the orgGroup from the user table.
	    if (probeBlock == null) {
		probeBlock = (ProbeBlock)ncap.lookupObject("ProbeBlock");
	    }
	    long pid = getParentId(mid);
	    long uid = probeBlock.getParentId(pid);
	    orgGroup = userBlk.getAttr(uid, "orgGroup");
	    if (orgGroup == null) {
		// A user without an orgGroup falls back to the user's name.
		orgGroup = userBlk.getNameById(uid);
	    }
	    // The probe is updated too, so measurements inserted later inherit the value.
	    probeBlock.setAttr(pid, "orgGroup", orgGroup);
	    // set the orgGroup value on this measurement as well
	    setAttr(mid, "orgGroup", orgGroup);	
	}
	return orgGroup;
    }

    /**
	Returns the display name for the measurement given by its full URL in text form,
	using the channel display name from ptConfig when a matching channel is found.
     */
    public String getMeasDisplayName(String probeName, String measJidStr,
				     ArgArray ptConfig)
	throws SQLException 
    {
        // Example: probe "p1", object name "t" and item ch "2", with no matching channel, give
        // "p1:t:2". A missing object name or channel becomes "unknown".
        ValnelioId measJid = new ValnelioId(measJidStr);
        String timName = measJid.getObjectName();
        String chName = measJid.getItem("ch", "unknown");
	String chDispName = null;
	if (timName == null) timName = "unknown";
	if (ptConfig != null) {
	    Vector chList = ptConfig.getVector("channelList");
	    if (chList == null) {
		chList = new Vector();
	    }
	    Iterator it = chList.iterator();
	    while(it.hasNext()) {
		ArgArray chDef = (ArgArray)it.next();
		// A channel matches on timName plus timChName, or plus tblockChName when timChName is
		// absent.
		String curTimName = chDef.getString("timName", null);
		String curChName = chDef.getString("timChName", null);
		if (curChName==null) {
		    curChName = chDef.getString("tblockChName", null);
		}
		if (timName.equals(curTimName) && chName.equals(curChName)) {
		    chDispName = chDef.getString("displayName", null);
		    break;
		}
	    }
	}

	if (chDispName == null) {
	    chDispName = timName + ":" + chName;
	}
	return probeName + ":" + chDispName;
    }
}
