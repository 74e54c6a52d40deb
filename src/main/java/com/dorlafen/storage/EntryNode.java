/*
 * Describes one directory entry, using its SFTP attributes when present and otherwise locally held
 * content or the special flag.
 */
package com.dorlafen.storage;

import com.jcraft.jsch.SftpATTRS;

import java.sql.SQLException;

class EntryNode extends ParsedUrl {
	
    protected boolean special;
    protected SftpATTRS attrs;
    protected StorageFile content;
    
    protected EntryNode(String url) {
    	super(url);
    }
    /**
     * Deletes the content only when it is a DiskStorageFile or StreamPump, ignoring failures, then
     * drops the reference.
     */
    protected void finalize() {
    	if(content!=null) {
	    	if((content instanceof DiskStorageFile) ||
	    		(content instanceof StreamPump)) {
		    	try {
		    		content.doDelete();
		    	} catch(SQLException ex) {
		    	}	
	    	}
	    	content=null;
    	}
    }
    /**
     * Returns 2 for a directory and 1 for a file according to the attributes. Without attributes
     * it returns 1 when there is content, -1 when special, and 3 otherwise.
     */
    protected int getType() {
    	if(attrs!=null) {
    		if(attrs.isDir()) return 2;
    		else return 1;
    	} else if(content!=null) {
    		return 1;
    	} else if(special) {
    		return -1;
    	} else {
    		return 3;
    	}
    }
    protected long getSize() {
    	if((attrs!=null)&&( (attrs.getFlags()&SftpATTRS.SSH_FILEXFER_ATTR_SIZE)!=0))
    		return attrs.getSize();
    	else if(content==null) return 0;
    	else return content.getLength();
    }
    /**
     * SFTP mtime is in seconds, so it is scaled to milliseconds. Returns 0 when the attributes
     * lack times.
     */
    protected long getModifiedTime() {
    	if((attrs!=null)&&( (attrs.getFlags()&SftpATTRS.SSH_FILEXFER_ATTR_ACMODTIME)!=0))
    		return (long)(attrs.getMTime())*1000L;
    	else return 0;
    }
}
