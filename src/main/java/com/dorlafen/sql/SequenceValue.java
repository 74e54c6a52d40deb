/*
 * Represents a NEXTVAL or CURRVAL expression on a sequence, with function code 149 meaning
 * NEXTVAL. The constructor resolves the sequence argument to a storage file and a lookup key.
 * getValue then takes values from the shared SequenceGenerator that SequenceManager returns for
 * this expression, refilling it from the file when empty. The SQL type and display size follow
 * from the generator's blockSize.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.Constant;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.StorageFile;

import java.sql.SQLException;

public class SequenceValue implements Constant
{
  int connectionId;
  StorageFile sequence;
  String sequenceName;
  int function;

  protected SequenceValue(AbstractConnection paramAbstractConnection, int paramInt, Object paramObject)
    throws SQLException
  {
    this.function = paramInt;
    // An aliased argument is replaced by its name before resolution.
    if ((paramObject instanceof AliasedExpression))
      paramObject = ((AliasedExpression)paramObject).getName();

	ColumnRef localObject; 
	
    if ((paramObject instanceof ColumnRef)) {
      localObject = (ColumnRef)paramObject;
    } else if ((paramObject instanceof String)) {
      String str = (String)paramObject;
      // A string is split at its first dot only when the dot is not the first character; for
      // example "s1.seq" gives "s1" and "seq", while ".seq" stays whole.
      int i = str.indexOf(46);
      if ((i > 0) && (i < str.length())) {
        String str1 = str.substring(0, i);
        String str2 = str.substring(i + 1);
        localObject = new ColumnRef(str1, null, str2, null);
      } else {
        localObject = new ColumnRef(str);
      }
    } else {
      throw SQLState.SQLException((paramInt == 149 ? "NEXTVAL" : "CURRVAL") + " function expects a string parameter but you used " + paramObject + ".", 270336);
    }

    this.connectionId = paramAbstractConnection.getCacheSize();
    this.sequence = SequenceManager.getSequenceFile(paramAbstractConnection, localObject);
    // The resolved file must be a plain file, otherwise the expression cannot be built.
    if (!this.sequence.isPlainFile()) {
      throw SQLState.SQLException("Failed to get sequence " + this.sequence + " because it doesn't exist.", 212992);
    }

    // The key combines the sequence file with the value read from the connection's getCacheSize.
    this.sequenceName = AbstractTable.makeSimpleKey(this.sequence, this.connectionId);
  }

  public Object getValue(int paramInt, String paramString)
    throws SQLException
  {
    Number localObject;
    SequenceGenerator localSequenceGenerator = SequenceManager.getSequence(this);
    // The generator is shared, so the refill, the removal of the next value and the read of
    // cachedValue happen under its lock as one step.
    synchronized (localSequenceGenerator) {
      // NEXTVAL advances the sequence, refilling the buffered values when none are left
      if (this.function == 149) {
        if (localSequenceGenerator.results.size() == 0) {
          SequenceManager.readSequence(this, localSequenceGenerator);
        }
        localSequenceGenerator.cachedValue = ((Number)localSequenceGenerator.results.removeAt(0));
      }
      // For CURRVAL this is the value the last NEXTVAL handed out; before any, the next value
      // the sequence file held when the sequence was opened.
      localObject = localSequenceGenerator.cachedValue;
    }
    return localObject;
  }

  /**
   * Widths by SQL type: 1 for -6, 2 for 5, 4 for 4, and 8 for anything else, including the
   * fallback -5.
   */
  public int getDisplaySize(int paramInt) throws SQLException {
    switch (getSqlType()) {
    case -6:
      return 1;
    case 4:
      return 4;
    case 5:
      return 2;
    }
    return 8;
  }

  public int getSqlType() {
    try {
      // The generator's blockSize is used as the SQL type code; if the generator cannot be
      // obtained, -5 is returned.
      return SequenceManager.getSequence(this).blockSize;
    } catch (SQLException localSQLException) {
    }
    return -5;
  }

  /**
   * The SQL form, name.NEXTVAL or name.CURRVAL; it is also the label of a result column.
   */
  public StringBuffer appendTo(StringBuffer paramStringBuffer) {
    return paramStringBuffer.append(this.sequence.getStem()).append(this.function == 149 ? ".NEXTVAL" : ".CURRVAL");
  }

  public String toString() {
    return appendTo(new StringBuffer()).toString();
  }

  /**
   * Returns the same instance, so clones share the sequence and function.
   */
  public Object clone() {
    return this;
  }
}
