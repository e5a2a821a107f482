package com.torvaza.dsm.tools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtil {
	/**
	 * Provide a database connection and a valid query. This returns the first String result
	 * retrieved from the executed query.
	 * @param query
	 * @param conn
	 * @return alias
	 * @throws SQLException
	 */
    public static String getAlias(String query, Connection conn) throws SQLException {

    	String alias = null;
    	ResultSet rs = null;
    	Statement stmt = null;
        
    	try {
	    	if (conn == null || query == null ) return null;
		        stmt = conn.createStatement();
		        rs = stmt.executeQuery(query);
		        
		        if (rs.next()) { 
		        	alias = rs.getString(1);
		        } // if
	    }
	    catch (SQLException e) {
	    	throw e;
	    } // try/catch
	    
	    finally {
	    	if (rs != null) {
	    		rs.close();
	    	} // if
	    	if (stmt != null) {
	    		stmt.close();
	    	}  // if
	    } // finally
        
        return alias;
    }

}
