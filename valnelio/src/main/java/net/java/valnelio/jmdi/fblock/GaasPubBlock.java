/*
 * Wraps the store mutations it overrides so that each change is published on the "update"
 * publication: dbCmd says insert, update, delete or init, dbId and dbName identify the row, and
 * dbArray, dbParentId or dbAttr carry the new content. Each publish happens only when the
 * looked-up publication id is non-negative. A failed publish is rethrown as SQLException, so store
 * callers see one exception type. goActive replays the whole store as init messages, so
 * subscribers can build their view from the start.
 */
package net.java.valnelio.jmdi.fblock;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.GenericArgArrayStore;

public class GaasPubBlock extends GenericArgArrayStoreBlock {
	
	public static final String DeleteCmd = "delete";
	public static final String UpdateCmd = "update";
	public static final String InsertCmd = "insert";
	public static final String InitCmd = "init";
	
	public static final String CmdParm = "dbCmd";
	public static final String DbIdParm = "dbId";
	public static final String NameParm = "dbName";
	public static final String ParentParm = "dbParentId";
	public static final String ArrayParm = "dbArray";
	public static final String AttrParm = "dbAttr";
	
	private short probeUpdatePubId;
	
	public void configure(ArgArray configuration) throws Exception {

		if(! configuration.contains("storeClass") ) {
			configuration.put("storeClass",
					GenericArgArrayStore.class.getName());	
		}
		
		super.configure(configuration);
		// The id is resolved after super.configure has processed the configuration, and a negative
		// id turns every change publish off.
		probeUpdatePubId = getPubIDFromName("update");
	}
	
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
		if (probeUpdatePubId>=0){
			// A string payload is read back from the store, so the message carries the object form
			// that getObject returns rather than the raw string.
			if (array instanceof String)
				array = gaas.getObject(id);
			ArgArray pubVal = new ArgArray();
			pubVal.put(DbIdParm, new Long(id));
			pubVal.put(CmdParm,UpdateCmd);
			String name = getNameById(id);
			pubVal.put(NameParm, name);
			pubVal.put(ArrayParm, array);
			try {
				publish(probeUpdatePubId, pubVal);
			} catch (OpException e) {
				throw new SQLException("Error sending update message");
			}
		}
	}
	
	public void setAllAttrs(long id, Map attrs) throws SQLException {
		super.setAllAttrs(id, attrs);
		if (probeUpdatePubId>=0)
			pubAttrs(id, attrs);
	}
	
	private void pubAttrs(long id, Map attrs) throws SQLException {
		ArgArray pubVal = new ArgArray();
		pubVal.put(DbIdParm, new Long(id));
		pubVal.put(CmdParm,UpdateCmd);
		pubVal.put(AttrParm, attrs);
		pubVal.put(NameParm, getNameById(id));
		// The whole stored array is attached as well, so one message gives subscribers both the
		// attributes and the current content.
		pubVal.put(ArrayParm, getArgArray(id));
		try {
			publish(probeUpdatePubId, pubVal);
		} catch (OpException e) {
			throw new SQLException("Error sending update message");
		}
	}
	
	public void setAttr(long id, String attrName, String value) throws SQLException {
		super.setAttr(id, attrName, value);
		if (probeUpdatePubId>=0)
			pubAttrs(id, super.getAllAttrs(id).getHashtable());
	}
	
	public void delete(long deletePid) throws SQLException {
		// This publishes before super.delete because the name and the stored array must be read
		// while the row still exists.
		if (probeUpdatePubId>=0){
			ArgArray pubVal = new ArgArray();
			pubVal.put(DbIdParm, new Long(deletePid));
			pubVal.put(CmdParm,DeleteCmd);
			pubVal.put(NameParm, getNameById(deletePid));
			ArgArray arr = (ArgArray)getArgArray(deletePid);
			if (arr==null)
				arr=new ArgArray();
			pubVal.put(ArrayParm, arr);
			try {
				publish(probeUpdatePubId, pubVal);
			} catch (OpException e) {
				throw new SQLException("Error sending update message");
			}
		}
		super.delete(deletePid);
	}
	
	public long insert(long parentId, String name) throws SQLException {
		long id = super.insert(parentId, name);
		if(probeUpdatePubId >=0){
			ArgArray aArr = new ArgArray();
			aArr.put(DbIdParm, new Long(id));
			aArr.put(CmdParm, InsertCmd);
			aArr.put(NameParm, name);
			aArr.put(ParentParm, parentId);
			// The new row is announced with an empty array rather than a read of the store.
			aArr.put(ArrayParm, new ArgArray());
			try {
				publish(probeUpdatePubId, aArr);
			} catch (OpException e) {
				throw new SQLException("Error sending update message");
			}
		}
		return id;
	}
	
	public void rename(long id, String name) throws SQLException {
		super.rename(id, name);
		if(probeUpdatePubId >=0){
			ArgArray aArr = new ArgArray();
			aArr.put(DbIdParm, new Long(id));
			aArr.put(CmdParm, UpdateCmd);
			aArr.put(NameParm, name);
			// Only the name changes here, so dbArray is an empty placeholder rather than the
			// stored content.
			aArr.put(ArrayParm, new ArgArray());
			try {
				publish(probeUpdatePubId, aArr);
			} catch (OpException e) {
				throw new SQLException("Error sending update message");
			}
		}
	}
	
	public void setParentId(long id, long pid) throws SQLException {
		super.setParentId(id, pid);
		if(probeUpdatePubId >=0){
			ArgArray aArr = new ArgArray();
			aArr.put(DbIdParm, new Long(id));
			aArr.put(CmdParm, UpdateCmd);
			aArr.put(ParentParm, pid);
			aArr.put(NameParm, getNameById(id));
			aArr.put(ArrayParm, new ArgArray());
			try {
				publish(probeUpdatePubId, aArr);
			} catch (OpException e) {
				throw new SQLException("Error sending update message");
			}
		}
	}
	
	public void setParentIdByParentId(long oldPid, long newPid) throws SQLException {
		super.setParentIdByParentId(oldPid, newPid);
		if(probeUpdatePubId >=0){
			// This lists every child of newPid after the move, including rows that were already
			// under newPid before the call. Each row gets its own publish of the same message with
			// only dbId changed, and dbName and dbArray are left out.
			ArgArray list = getAllByParent(newPid);
			ArgArray aArr = new ArgArray();
			aArr.put(CmdParm, UpdateCmd);
			aArr.put(ParentParm, newPid);
			Enumeration e = list.elements();
			while(e.hasMoreElements()) { // every child now under newPid
				long id = ((Long)e.nextElement()).longValue();
				aArr.put(DbIdParm, new Long(id));
				try {
					publish(probeUpdatePubId, aArr);
				} catch (OpException ex) {
					throw new SQLException("Error sending update message");
				}
			}
		}
	}

	public void goActive() throws OpException {
		if (blockMajorState==2) return; // already active: avoid publishing twice
		super.goActive();
		if (probeUpdatePubId<0) return;
		ArgArray all = null;
		try {
			all = getAll();
			Enumeration e = all.elements();
			// All is all the probe ids in the store
			while(e.hasMoreElements()){ // this is a number
				long id = ((Number)e.nextElement()).longValue();
				String name = getNameById(id);
				long pid = getParentId(id);
				ArgArray props  = (ArgArray)getArgArray(id);
				ArgArray parm = new ArgArray();
				// A row with no stored array is sent with an empty one.
				if(props == null) {
					props = new ArgArray();
				}
				parm.put(CmdParm,InitCmd);
				parm.put(DbIdParm, new Long(id));
				parm.put(NameParm, name);
				parm.put(ParentParm, new Long(pid));
				parm.put(ArrayParm, props);
				publish(probeUpdatePubId, parm);
			}
		} catch (SQLException e) {
			// Only store read failures are wrapped here. An OpException from publish propagates as
			// it is, and the rows after it are not announced.
			e.printStackTrace();
			throw new OpException("Exception getting and pub.ing all probes");
		}
	}
}
