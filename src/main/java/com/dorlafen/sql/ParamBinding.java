/*
 * Holds a nested callable statement prepared on the connection for the owning statement.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

class ParamBinding {

  CallableStatementImpl owner;
  CallableStatementImpl subPS;
  
  public ParamBinding(AbstractConnection conn,CallableStatementImpl owner,String sql)
      throws SQLException {
	    this.owner = owner;
	    // The sub-statement is scroll-insensitive, updatable and closed at commit.
	    subPS =(CallableStatementImpl)conn.prepareCall(sql,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  
  protected void release() {
    close();
  }

  protected void finalize() {
    close();
  }



  /**
   * Acts only once, since later calls see null. A close failure is ignored, and the field is
   * cleared anyway.
   */
  protected void close() {
    if (subPS != null ){
      try {
    	  subPS.close();
      }
      catch (SQLException ex) {}
      finally{
    	  subPS=null;
      }
    }


  }
}
