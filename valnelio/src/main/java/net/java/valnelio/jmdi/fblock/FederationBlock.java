/*
 * Keeps a table of federation peers keyed by URL: each pub/sub notification carrying a metaData
 * array upserts the row named by its url and refreshes that row's hostname, ip and last-update
 * time.
 */
package net.java.valnelio.jmdi.fblock;

import java.util.Random;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.Log;
import net.java.valnelio.jmdi.service.SubscriberCallback;

public class FederationBlock extends GenericArgArrayStoreBlock implements SubscriberCallback {

	public static final String ISADMIN = "isAdmin";
	public static final String LAST_TIME_ATTR = "lastUpdateTime";
	public static final String IP = "ip";
	public static final String HOSTNAME = "hostname";
	public static final String URL = "url";
	
	static Log log = Log.getLogger("net.java.valnelio.jmdi.fblock.FederationBlock");

	String defaultSecurityGroup = "";

	Random rand = new Random();
	/**
	 * subscriberCallback - notified by pub/sub listener
	 */
	public void notifySubscriber(short publication_id, String publicationTopic,
			ArgArray inArgs) throws OpException {
		long id = 0;
		ArgArray md = inArgs.getArgArray("metaData");
		String url = md.getString(URL);
		String ip = md.getString(IP);
		String hostname = md.getString(HOSTNAME);
		try {
			// Rows are named by URL, so a non-positive id means no row exists yet and one is
			// inserted under parent 0.
			id = getIdByName(url);
			if (id <= 0) {
				id = insert(0, url);
			}
			setAttr(id, HOSTNAME, hostname);
			setAttr(id, URL, url);
			setAttr(id, IP, ip);
			// Epoch milliseconds are stored as a decimal string, since attributes are strings.
			setAttr(id, LAST_TIME_ATTR, System.currentTimeMillis()+"");
		} catch (Exception s) {
			// Store failures are printed and swallowed rather than raised as OpException.
			s.printStackTrace();
		}
	}

	/**
	 * command topic polled.  Intentionally empty.
	 */
	public void poll() {

	}
	
	public void configure(ArgArray configuration) throws Exception {
		// This default is set before super.configure, which reads tableName when it builds the
		// store.
		if (configuration.get("tableName")==null)
			configuration.put("tableName", "federation");
		super.configure(configuration);
	}
}
