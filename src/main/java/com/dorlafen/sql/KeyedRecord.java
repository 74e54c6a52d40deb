/*
 * A ByteRecord tied to a CachedQuery whose engine does all its work: activation, state checks,
 * locking the key and storing a value under it. The key bytes and type code set in the constructor
 * are what each engine call uses.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;

import java.sql.SQLException;

 public class KeyedRecord extends ByteRecord implements Switchable {
     public byte[] extraBytes;
     public CachedQuery owner;

     public KeyedRecord(CachedQuery owner, int kind, byte[] keyBytes, byte[] extraBytes, byte[] bytes, int flags, int typeCode, String label) {
         this.owner = owner;
         this.kind = kind;
         this.keyBytes = ArrayUtil.copyBytes(keyBytes);
         this.extraBytes = extraBytes;
         this.valueBytes = bytes;
         // The flags argument is stored in position.
         this.position = flags;
         // Stored offset by 2000, e.g. 5 becomes 2005, and checkValue passes this offset code to
         // lockEntry.
         this.typeCode =  2000 + typeCode;
         this.label = label;
     }

    public void setActive(boolean active) throws SQLException {
        this.owner.getEngine().setRowState(this, active);
    }

    public void activate() throws SQLException {
        owner.getEngine().insertRow(this);
    }

    public boolean isActive() throws SQLException {
        return owner.getEngine().checkRow(this);
    }

    /**
     * Only a positive key value is looked up; true only when lockEntry returns a non-null
     * result.
     */
    public boolean checkValue(Object connection) throws SQLException {
        TableBase r = owner.getEngine();
        if (r.bytesToInt(this.keyBytes)>0) {
            if (r.lockEntry(connection, this.keyBytes, false, typeCode) != null) return true;
        }
        return false;
    }

    public void setValue(Object value) throws SQLException {
        owner.getEngine().setBinary(value, this.keyBytes);
    }
}
