package net.java.valnelio.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.java.valnelio.common.type.ArgArray;
import net.java.valnelio.jmdi.fblock.DbConMgrBlock;

/**
 * A store of named rows in a database.  Each row has an id, a parent id
 * (pid, -1 for none) and a unique name; the table tableName holds the rows
 * (id, pid, name, argArray) and the table tableName + "_attr" their named
 * text attributes (id, name, value).  The parent of a row is a row of
 * parentTableName, whose attributes getAllByParentAttr looks at.
 */
public class GenericStore
{
   protected DbConMgrBlock dbBlock;
   protected String tableName;
   protected String attrTableName;
   protected String parentTableName;

   public GenericStore(DbConMgrBlock dbBlock, String tableName,
      String parentTableName) throws SQLException
   {
      // The table names come from the configuration and go straight into the SQL text.
      this.dbBlock = dbBlock;
      this.tableName = tableName;
      this.attrTableName = tableName + "_attr";
      this.parentTableName = parentTableName;
   }

   public long getIdByName(String name) throws SQLException
   {
      return firstLong(query("select id from " + tableName + " where name = ?",
	 new Object[] {name}));
   }

   public String getNameById(long id) throws SQLException
   {
      return firstString(query("select name from " + tableName + " where id = ?",
	 new Object[] {new Long(id)}));
   }

   /** The parent id, -1 when the row or its parent is not there. */
   public long getParentId(long id) throws SQLException
   {
      return firstLong(query("select pid from " + tableName + " where id = ?",
	 new Object[] {new Long(id)}));
   }

   /**
    * Insert a row under a parent.
    * @return the new id, or -1 when the name is already there
    */
   public long insert(long parentId, String name) throws SQLException
   {
      if (getIdByName(name) >= 0)
	 return -1;
      update("insert into " + tableName + " (pid, name) values (?, ?)",
	 new Object[] {new Long(parentId), name});
      return getIdByName(name);
   }

   /** Insert a row with a given id; -1 when the name is already there. */
   public long insert(long id, long parentId, String name) throws SQLException
   {
      if (getIdByName(name) >= 0)
	 return -1;
      update("insert into " + tableName + " (id, pid, name) values (?, ?, ?)",
	 new Object[] {new Long(id), new Long(parentId), name});
      return id;
   }

   public void rename(long id, String name) throws SQLException
   {
      update("update " + tableName + " set name = ? where id = ?",
	 new Object[] {name, new Long(id)});
   }

   public void setParentId(long id, long pid) throws SQLException
   {
      update("update " + tableName + " set pid = ? where id = ?",
	 new Object[] {new Long(pid), new Long(id)});
   }

   /** Move every row of one parent to another. */
   public void setParentIdByParentId(long oldPid, long newPid) throws SQLException
   {
      update("update " + tableName + " set pid = ? where pid = ?",
	 new Object[] {new Long(newPid), new Long(oldPid)});
   }

   /** Delete a row and its attributes. */
   public void delete(long id) throws SQLException
   {
      deleteAllAttrs(id);
      update("delete from " + tableName + " where id = ?",
	 new Object[] {new Long(id)});
   }

   /** All rows as name -> Long id. */
   public ArgArray getAll() throws SQLException
   {
      return nameToId(query("select name, id from " + tableName, new Object[0]));
   }

   public Map getAllMap() throws SQLException
   {
      return getAll().getHashtable();
   }

   public ArgArray getAllByParent(long parentId) throws SQLException
   {
      return nameToId(query("select name, id from " + tableName + " where pid = ?",
	 new Object[] {new Long(parentId)}));
   }

   /** The rows that have an attribute of that value. */
   public ArgArray getAllByAttr(String attrName, String attrValue) throws SQLException
   {
      return nameToId(query("select t.name, t.id from " + tableName + " t, " +
	 attrTableName + " a where a.id = t.id and a.name = ? and a.value = ?",
	 new Object[] {attrName, attrValue}));
   }

   /** The rows whose parent has an attribute of that value. */
   public ArgArray getAllByParentAttr(String attrName, String attrValue) throws SQLException
   {
      return nameToId(query("select t.name, t.id from " + tableName + " t, " +
	 parentTableName + "_attr a where a.id = t.pid and a.name = ? and a.value = ?",
	 new Object[] {attrName, attrValue}));
   }

   /** The ids (Long) of the rows that have an attribute of that value. */
   public Vector getIdsByAttr(String attrName, String attrValue) throws SQLException
   {
      Vector rows = query("select id from " + attrTableName +
	 " where name = ? and value = ?", new Object[] {attrName, attrValue});
      Vector ids = new Vector();
      for (int i = 0; i < rows.size(); i++)
	 ids.addElement(new Long(((Number)((Object[])rows.get(i))[0]).longValue()));
      return ids;
   }

   public long getAllCount() throws SQLException
   {
      return firstLong(query("select count(*) from " + tableName, new Object[0]));
   }

   public String getAttr(long id, String attrName) throws SQLException
   {
      return firstString(query("select value from " + attrTableName +
	 " where id = ? and name = ?", new Object[] {new Long(id), attrName}));
   }

   /** All attributes of a row as name -> text. */
   public ArgArray getAllAttrs(long id) throws SQLException
   {
      Vector rows = query("select name, value from " + attrTableName + " where id = ?",
	 new Object[] {new Long(id)});
      ArgArray attrs = new ArgArray();
      for (int i = 0; i < rows.size(); i++)
      {
	 Object[] row = (Object[])rows.get(i);
	 attrs.put(row[0], row[1]);
      }
      return attrs;
   }

   /** Set an attribute, inserting it when new; a null value removes it. */
   public void setAttr(long id, String attrName, String value) throws SQLException
   {
      if (value == null)
      {
	 deleteAttr(id, attrName);
	 return;
      }
      Object[] parms = new Object[] {value, new Long(id), attrName};
      if (update("update " + attrTableName + " set value = ? where id = ? and name = ?",
	    parms) == 0)
	 update("insert into " + attrTableName + " (value, id, name) values (?, ?, ?)",
	    parms);
   }

   /** Replace all attributes of a row by those of the map (values as text). */
   public void setAllAttrs(long id, Map attrs) throws SQLException
   {
      deleteAllAttrs(id);
      Iterator it = attrs.entrySet().iterator();
      while (it.hasNext())
      {
	 Map.Entry e = (Map.Entry)it.next();
	 if (e.getValue() != null)
	    update("insert into " + attrTableName + " (id, name, value) values (?, ?, ?)",
	       new Object[] {new Long(id), e.getKey().toString(), e.getValue().toString()});
      }
   }

   public void deleteAttr(long id, String attrName) throws SQLException
   {
      update("delete from " + attrTableName + " where id = ? and name = ?",
	 new Object[] {new Long(id), attrName});
   }

   public void deleteAllAttrs(long id) throws SQLException
   {
      update("delete from " + attrTableName + " where id = ?",
	 new Object[] {new Long(id)});
   }

   private static ArgArray nameToId(Vector rows)
   {
      ArgArray all = new ArgArray();
      for (int i = 0; i < rows.size(); i++)
      {
	 Object[] row = (Object[])rows.get(i);
	 all.put(row[0], new Long(((Number)row[1]).longValue()));
      }
      return all;
   }

   private static long firstLong(Vector rows)
   {
      if (rows.size() == 0 || ((Object[])rows.get(0))[0] == null)
	 return -1;
      return ((Number)((Object[])rows.get(0))[0]).longValue();
   }

   private static String firstString(Vector rows)
   {
      if (rows.size() == 0 || ((Object[])rows.get(0))[0] == null)
	 return null;
      return ((Object[])rows.get(0))[0].toString();
   }

   /**
    * Run a query with its parameters.
    * @return the rows, each an Object[] of its columns
    */
   protected Vector query(String sql, Object[] parms) throws SQLException
   {
      Connection dbCon = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      Vector rows = new Vector();
      try
      {
	 dbCon = dbBlock.getConnection();
	 stmt = prepare(dbCon, sql, parms);
	 rs = stmt.executeQuery();
	 int cols = rs.getMetaData().getColumnCount();
	 while (rs.next())
	 {
	    Object[] row = new Object[cols];
	    for (int i = 0; i < cols; i++)
	       row[i] = rs.getObject(i + 1);
	    rows.addElement(row);
	 }
	 rs.close();
	 rs = null;
	 stmt.close();
	 stmt = null;

	 // Returned only after a clean run; the finally block closes it otherwise.
	 dbBlock.returnConnection(dbCon);
	 dbCon = null;
      }
      finally
      {
	 try
	 {
	    if( rs != null ) rs.close();
	    if( stmt != null ) stmt.close();
	 }
	 catch(Exception e1){}

	 if( dbCon != null )
	 {
	    dbBlock.closeConnection(dbCon);
	 }
      }
      return rows;
   }

   /**
    * Run an insert, update or delete with its parameters.
    * @return the number of rows changed
    */
   protected int update(String sql, Object[] parms) throws SQLException
   {
      Connection dbCon = null;
      PreparedStatement stmt = null;
      int count;
      try
      {
	 dbCon = dbBlock.getConnection();
	 stmt = prepare(dbCon, sql, parms);
	 count = stmt.executeUpdate();
	 stmt.close();
	 stmt = null;

	 dbBlock.returnConnection(dbCon);
	 dbCon = null;
      }
      finally
      {
	 try
	 {
	    if( stmt != null ) stmt.close();
	 }
	 catch(Exception e1){}

	 if( dbCon != null )
	 {
	    dbBlock.closeConnection(dbCon);
	 }
      }
      return count;
   }

   private static PreparedStatement prepare(Connection dbCon, String sql,
      Object[] parms) throws SQLException
   {
      PreparedStatement stmt = dbCon.prepareStatement(sql);
      try
      {
	 for (int i = 0; i < parms.length; i++)
	    stmt.setObject(i + 1, parms[i]);
      }
      catch (SQLException e)
      {
	 stmt.close();
	 throw e;
      }
      return stmt;
   }
}
