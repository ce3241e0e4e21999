/*
 * Exposes a store of named rows with parent ids and string attributes as a function block. Each
 * public DB method forwards straight to the GenericStore held in gs, which configure builds by
 * reflection from the storeClass setting, the "db" connection block and the table names. Until
 * configure has run, gs is null, so the forwarding methods can be used only afterward. perform
 * adds GetAll and GetAllAttrs as remote operations and passes every other operation id to
 * FunctionBlock.
 */
package net.java.valnelio.jmdi.fblock;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import net.java.valnelio.common.exception.OpException;
import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.common.util.GenericStore;

public class GenericStoreBlock extends FunctionBlock {
	
	protected DbConMgrBlock dbBlock;
	protected GenericStore gs;
	
	protected byte functionBlockState = 0;
	
	///////////
	// operations
	////////////
	public static final String OpIdGetAll = "GetAll";
	public static final String OpIdGetAllAttrs = "GetAllAttrs";
	
	////////////////////
	// subnumbers
	////////////////////
	private static final int OpIdGetAllNum = 1;
	private static final int OpIdGetAllAttrsNum = 2;

	/**
	 * Maps operation names to the case numbers that perform switches on; a name missing here goes
	 * straight to super.perform.
	 */
	private static Hashtable opLookup = new Hashtable();
	static {
		opLookup.put(OpIdGetAll, new Integer(OpIdGetAllNum));
		opLookup.put(OpIdGetAllAttrs, new Integer(OpIdGetAllAttrsNum));
	}
	
	//////////////
	// DB Functional Interface
	//////////////
	
	public void delete(long id) throws SQLException {
		gs.delete(id);
	}
	public void deleteAllAttrs(long id) throws SQLException {
		gs.deleteAllAttrs(id);
	}
	public void deleteAttr(long id, String name) throws SQLException {
		gs.deleteAttr(id, name);
	}
	public ArgArray getAll() throws SQLException {
		return gs.getAll();
	}
	public ArgArray getAllAttrs(long id) throws SQLException {
		return gs.getAllAttrs(id);
	}
	public ArgArray getAllByAttr(String attrName, String attrValue) throws SQLException {
		return gs.getAllByAttr(attrName, attrValue);
	}
	public ArgArray getAllByParent(long parentId) throws SQLException {
		return gs.getAllByParent(parentId);
	}
	public ArgArray getAllByParentAttr(String attrName, String attrValue) throws SQLException {
		return gs.getAllByParentAttr(attrName, attrValue);
	}
	public long getAllCount() throws SQLException {
		return gs.getAllCount();
	}
	public Map getAllMap() throws SQLException {
		return gs.getAllMap();
	}
	public String getAttr(long id, String attrName) throws SQLException {
		return gs.getAttr(id, attrName);
	}
	public long getIdByName(String name) throws SQLException {
		return gs.getIdByName(name);
	}
	public Vector getIdsByAttr(String attrName, String attrValue) throws SQLException {
		return gs.getIdsByAttr(attrName, attrValue);
	}
	public String getNameById(long id) throws SQLException {
		return gs.getNameById(id);
	}
	public long getParentId(long id) throws SQLException {
		return gs.getParentId(id);
	}
	public long insert(long id, long parentId, String name) throws SQLException {
		return gs.insert(id, parentId, name);
	}
	public long insert(long parentId, String name) throws SQLException {
		return gs.insert(parentId, name);
	}
	public void rename(long id, String name) throws SQLException {
		gs.rename(id, name);
	}
	public void setAllAttrs(long id, Map attrs) throws SQLException {
		gs.setAllAttrs(id, attrs);
	}
	public void setAttr(long id, String attrName, String value) throws SQLException {
		gs.setAttr(id, attrName, value);
	}
	public void setParentId(long id, long pid) throws SQLException {
		gs.setParentId(id, pid);
	}
	public void setParentIdByParentId(long oldPid, long newPid) throws SQLException {
		gs.setParentIdByParentId(oldPid, newPid);
	}
	
	
	public void configure(ArgArray configuration) throws Exception {
		
		super.configure(configuration);
		
		String dbName = configuration.getString("db");
		
		//
		// create store instance
		//
		NCAPBlock ncap = NCAPBlock.getNCAPBlock();
		// The "db" setting names a DbConMgrBlock registered with the NCAP block, and any other
		// object under that name fails the cast.
		dbBlock = (DbConMgrBlock)ncap.lookupObject(dbName);
		String tableName = configuration.getString("tableName");
		String parentTableName = configuration.getString("parentTableName");
		if (parentTableName==null)
			parentTableName="user";
		// The default is GenericStore itself; subclasses put another class in the configuration
		// before calling configure.
		String gsClass = configuration.getString("storeClass", GenericStore.class.getName());
		try {
			// getConstructor matches exact parameter types, so the store class needs a public
			// constructor whose first parameter is the runtime class of dbBlock, followed by the
			// table name and the parent table name.
			Class[] parmTypes = {dbBlock.getClass(), String.class, String.class};
			Object[] newParms = {dbBlock, tableName, parentTableName};
			Class storeClass = Class.forName(gsClass);
			Constructor storeCons = storeClass.getConstructor(parmTypes);
			gs = (GenericStore)storeCons.newInstance(newParms);
		} catch (Exception e) {
			// Any failure here, including the store's constructor throwing or the result not being
			// a GenericStore, is rethrown with the class name attached.
			throw new Exception("Unable to load GenericStore class: "+gsClass, e);
		}
		
	}
	
	public ArgArray perform(String server_operation_id, ArgArray server_input_arguments) throws Exception, OpException {

		ArgArray server_output_arguments=new ArgArray(); // to be constructed before each return
        Integer opNum = (Integer)opLookup.get(server_operation_id);
        if (opNum==null)
        	return super.perform(server_operation_id, server_input_arguments);
        try {
			// Each reply wraps its single ArgArray result in a one-element Vector under "result".
			Vector result = new Vector();
	        switch (opNum.intValue()){
				case OpIdGetAllNum:
				{
			        ArgArray retval= getAll();
			        result.addElement(retval);
			        server_output_arguments.put("result", result);
    				break;
				}
				case OpIdGetAllAttrsNum:
				{
					// arg1 must be a Vector whose first element is the id as a decimal string; for
					// example, arg1 = ["42"] reads the attributes of row 42. A bad or missing
					// value throws out of perform.
					Vector inputArgs = (Vector)server_input_arguments.get("arg1");
					String index = (String)inputArgs.get(0);
					long id = Long.parseLong(index);
			        ArgArray retval= getAllAttrs(id);
			        result.addElement(retval);
			        server_output_arguments.put("result", result);
    				break;
				}
				default:
					// This case is reached only if opLookup holds a number that has no case below.
					return super.perform(server_operation_id, server_input_arguments);
			}
        } catch (OpException e){
        	// on failure the empty result is returned
        }
		return server_output_arguments;
	}
	
}
