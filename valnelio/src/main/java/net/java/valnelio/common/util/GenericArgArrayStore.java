/*
 * Stores and loads an object as text in the argArray column of one table, keyed by row id or by
 * name. The constructor builds the three SQL statements once from the table name, and the other
 * methods reuse them. Reads fetch the column text and, except in getObjectString, decode it with
 * ArgXmlConverter. Writes encode a non-String value with the same converter first.
 */
package net.java.valnelio.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.java.valnelio.jmdi.fblock.DbConMgrBlock;

public class GenericArgArrayStore extends GenericStore
{
   /**
    * The table name is joined straight into these SQL strings, so it cannot be bound as a
    * parameter.
    */
   String updateTextSql;
   String getTextSql;
   String getTextByNameSql;

   public GenericArgArrayStore(DbConMgrBlock dbBlock, String
      tableName, String parentTableName) throws SQLException
   {
      super(dbBlock, tableName, parentTableName);

      updateTextSql = "update "+ tableName +
	 " set argArray = ? where id = ?";
      getTextSql = "select argArray from "+ tableName +
	 " where id = ?";
      getTextByNameSql = "select argArray from "+ tableName +
	 " where name = ?";
   }

   public String getObjectString(long id) throws SQLException
   {
      Connection dbCon = null;
      String text = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
	 dbCon = dbBlock.getConnection();
	 stmt = dbCon.prepareStatement(getTextSql);
	 stmt.setLong(1, id);
	 rs = stmt.executeQuery();
	 // Only the first row is read; a missing row or an SQL NULL column leaves text null.
	 if( rs.next() )
	 {
	    Object obj = rs.getObject(1);
	    if( obj != null )
	    {
	       text = rs.getString(1);
	    }
	 }

	 rs.close();
	 rs = null;
	 stmt.close();
	 stmt = null;

	 // Reaching this line means no exception occurred, so the connection goes back to dbBlock and
	 // dbCon is cleared so the finally block skips it.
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

	 // dbCon is still set only when an exception skipped the return above, so the connection is
	 // closed instead of reused.
	 if( dbCon != null )
	 {
	    dbBlock.closeConnection(dbCon);
	 }
      }

      return text;
   }

   public Object getObject(long id) throws SQLException
   {
      Object result = null;

      String text = this.getObjectString(id);
      if(text != null)
      {
	 // getBytes uses the platform default charset, which is the same one new String uses in
	 // setObject.
	 byte[] xmlBytes = text.getBytes();
	 result = ArgXmlConverter.decodeFromXml(xmlBytes, 0, 
	    xmlBytes.length);
      }

      return result;
   }

   public void setObject(long id, Object array) throws SQLException
   {
      Connection dbCon = null;
      PreparedStatement stmt = null;
      String text = null;

      // A String is stored unchanged, so the caller must supply text that decodeFromXml can read
      // later.
      if(array instanceof String)
      {
	 text = (String) array;
      }
      else
      {
	 byte[] xmlBytes = ArgXmlConverter.encodeToXml(array);
	 text = new String(xmlBytes);
      }

      try
      {
	 dbCon = dbBlock.getConnection();
	 stmt = dbCon.prepareStatement(updateTextSql);
	 stmt.setString(1, text);
	 stmt.setLong(2, id);
	 stmt.executeUpdate();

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
   }

   public Object getObjectByName(String name) throws SQLException
   {
      Connection dbCon = null;
      Object retObj = null;
      String text = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try
      {
	 dbCon = dbBlock.getConnection();
	 stmt = dbCon.prepareStatement(getTextByNameSql);
	 stmt.setString(1, name);
	 rs = stmt.executeQuery();
	 // If several rows share the name, only the first row returned is decoded.
	 if( rs.next() )
	 {
	    Object obj = rs.getObject(1);
	    if( obj != null )
	    {
	       text = rs.getString(1);
	    }
	 }

	 rs.close();
	 rs = null;
	 stmt.close();
	 stmt = null;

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

      // Decoding happens after the connection is released, so a decode failure cannot leak it.
      if(text == null)
      {
	 return null;
      } 

      byte[] xmlBytes = text.getBytes();
      retObj = ArgXmlConverter.decodeFromXml(xmlBytes, 0, 
	    xmlBytes.length);

      return retObj;
   }

}
