/*
 * Narrows the store block to a GenericArgArrayStore: configure makes it the default storeClass,
 * and the three accessors cast gs to read or write the object kept under an id.
 */
package net.java.valnelio.jmdi.fblock;

import java.sql.SQLException;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.GenericArgArrayStore;

public class GenericArgArrayStoreBlock extends GenericStoreBlock {
	
	
	public String getArgArrayString(long id) throws SQLException {
		GenericArgArrayStore gaas = (GenericArgArrayStore)gs;
		return gaas.getObjectString(id);
	}
	
	public Object getArgArray(long id) throws SQLException {
		GenericArgArrayStore gaas = (GenericArgArrayStore)gs;
		return gaas.getObject(id);
	}


	public void setArgArray(long id, Object array) throws SQLException {
		GenericArgArrayStore gaas = (GenericArgArrayStore)gs;
		gaas.setObject(id, array);
	}
	
	public void configure(ArgArray configuration) throws Exception {

		// This is only a default, and a configured storeClass of another type makes the accessors'
		// casts fail.
		if(! configuration.contains("storeClass") ) {
			configuration.put("storeClass",
					GenericArgArrayStore.class.getName());	
		}
		
		super.configure(configuration);
		
	}

}
