/*
 * Holds one index-filter condition as an SqlExpression, with its mode, indexed column and index
 * flags. It also supplies static matchers that test key bytes against a sorted array of spec
 * entries. getValue evaluates the condition row by row, and toFilterString renders it as a text
 * key. The matchers compare bytes with ArrayUtil.compare and map the sign to a bit code through
 * ordinaryResult or descendingResult. matchRowAt reads bit 1 of that code as matched and bit 2 as
 * stop. widenDecimalRange rewrites op in place before matching.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.Constant;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnInfo;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * An optimized index expression.
 */

public class Bits extends SqlExpression {

	  public Object getValue(int sourcePacket,String sqlState) throws SQLException {
	    Object val;

	    // In the three list modes the left operand must be an Object[] of sub-conditions that must
	    // all hold: the first one that converts to false returns FALSE, and an empty array gives
	    // TRUE. MODE_LIKE converts its single left operand, and any other mode defers to
	    // SqlExpression.
	    switch (mode) {
	      case MODE_EQUAL:
	      case MODE_IN:
	      case MODE_ANY:

	        Object[] args = (Object[]) super.left;
	        for (int i = 0; i < args.length; i++) {
	          val = ExprFactory.evaluate(args[i], sourcePacket,sqlState);
	          if (!(ValueConverter.toBoolean(val))) {
	            return Boolean.FALSE;
	          }
	        }
	        return Boolean.TRUE;

	      case Bits.MODE_LIKE:
	        return ValueConverter.toBooleanObject(ExprFactory.evaluate(super.left, sourcePacket,
	            sqlState));
	    }

	    return super.getValue(sourcePacket,sqlState);
	  }

	  /// The mode to filter table.
	  public int mode;
	  public boolean negated = false;
	  public boolean resolved;
	  /// The indexed column in the table.
	  public String column;
	  public int sqlType = 94;

	  /**
	   * When nonzero, toFilterString writes this value as a char followed by '&' at the start of
	   * the key.
	   */
	  public int escapeChar = 0;
	  /// Do not cache the row set of this condition.
	  public boolean noCache;
	  /// Test each index hit against the row again.
	  public boolean recheck;
	  /// How the conditions of a chain combine: the optimize code given to the constructor.
	  public int linkType;
	  /// The index or row-id reference of the condition.
	  public Object keyRef;
	  public static final int MODE_NONE = 0;
	  public static final int MODE_EQUAL = 1;
	  public static final int MODE_IN = 2;
	  public static final int MODE_ANY = 3;
	  public static final int MODE_LIKE = 4;

	  // Index flag bits.
	  final static public int FLAG_INDEXED = 1;
	  final static public int FLAG_ORDERED = 1 << 1;
	  final static public int FLAG_NOT_NULL = 1 << 2;
	  final static public int FLAG_UNIQUE = 1 << 3;



	  public Bits( int mode,int opCode, Object left, Object right,String c,int optimizeCode) {
		super(opCode,left,right);
	    this.mode = mode;
	    this.column= c;
	    this.linkType = optimizeCode;
	    this.resolved = false;
	  }

	  /**
	   * Example: escapeChar 0, MODE_EQUAL and column "id" give "id" followed by what the
	   * ValueHolder appends. MODE_LIKE writes only the opcode char and the column, so expr is
	   * ignored.
	   */
	  public static String toFilterString(Bits op,Object expr) {
		  StringBuffer sb = new StringBuffer(64);
		  if (op.escapeChar != 0) {
			  sb.append((char) op.escapeChar);
			  sb.append('&');
		  }

		  switch (op.mode) {
		  case MODE_EQUAL:
		  case Bits.MODE_IN:
			  sb.append(op.column);
			  ((ValueHolder)expr).appendTo(sb);
			  break;
		  case Bits.MODE_ANY:

				sb.append((char) op.opCode);
				sb.append(op.column);
				sb.append('&');
				ExprFactory.append(sb, expr);

			  break;
		  case Bits.MODE_LIKE:
				sb.append((char) op.opCode);
				sb.append(op.column);

			  break;
		  // MODE_NONE and unknown modes are keyed by opCode. Opcode 38 appends the whole
		  // condition, 99 appends the opcode char and column, and others also add '&' and expr.
		  default:
		    switch (op.opCode) {
            case 38:
	            ExprFactory.append(sb, op);
	            break;
            case 99:
				sb.append((char) op.opCode);
			    ExprFactory.append(sb, op.column);
	            break;


		    default:
				sb.append((char) op.opCode);
			    ExprFactory.append(sb, op.column);
				sb.append('&');
				ExprFactory.append(sb, expr);
			}
		}
			return sb.toString();

		}


	  /**
	   * Maps the comparison sign cNo for opCode to a bit code: 1 is matched, 2 means the key lies
	   * above, 4 means below, and 9 adds bit 8 to a match on equality. Example: opCode 34 gives 1
	   * for cNo 5, 9 for 0 and 4 for -3. Unknown opcodes give 0.
	   */
	  public final static int ordinaryResult(int cNo, int opCode) {
		    switch (opCode) {
		      case 30:
		        if (cNo != 0 && cNo != Integer.MAX_VALUE) {
		          return cNo > 0 ? 2 : 4;
		        }
		        return 1;
		      case 32:
		        return cNo > 0 ? 1 : 4;
		      case 33:
		        return cNo < 0 ? 1 : 2;
		      case 34:
		        return cNo > 0 ? 1 : cNo == 0 ? 9 : 4;
		      case 35:
		        return cNo < 0 ? 1 : cNo == 0 ? 9 : 2;
		      case 36:
		        return cNo != 0 ? 1 : 0;
		      case 37:
		      case 43:
		        return cNo == 0 ? 1 : cNo > 0 ? 2 : 4;
		    }
		    return 0;
		  }

		  /**
		   * Same as ordinaryResult with codes 2 and 4 swapped in every case. Example: opCode 30
		   * with cNo 3 gives 4 here but 2 there.
		   */
		  public final static int descendingResult(int cNo, int opCode) {
			    switch (opCode) {
			      case 30:
			        if (cNo != 0 && cNo != Integer.MAX_VALUE) {
			          return cNo > 0 ? 4 : 2;
			        }
			        return 1;
			      case 32:
			        return cNo > 0 ? 1 : 2;
			      case 33:
			        return cNo < 0 ? 1 : 4;
			      case 34:
			        return cNo > 0 ? 1 : cNo == 0 ? 9 : 2;
			      case 35:
			        return cNo < 0 ? 1 : cNo == 0 ? 9 : 4;
			      case 36:
			        return cNo != 0 ? 1 : 0;
			      case 37:
			      case 43:
			        return cNo == 0 ? 1 : cNo > 0 ? 4 : 2;
			    }
			    return 0;
			  }

	  /**
	   * Builds the decimal 0.0...digit with the digit at the given scale.
	   */
	  private static BigDecimal scaledDigit(int digit, int scale) {
		  // Example: digit 5 and scale 3 give "0.005": a zero, a point, two zeros from the loop,
		  // then the digit.
		  StringBuffer sb = new StringBuffer(scale + 2);
		  sb.append('0');
		  sb.append('.');
		  for (int k = 1; k < scale; k++) {
			  sb.append('0');
		  }
		  sb.append(digit + "");
		  return new BigDecimal(sb.toString());
	  }

	  /**
	   * For scaled columns of type 8, widens the compared value by half a unit
	   * of the last digit and adjusts the operator accordingly.
	   */
	  protected static final Object widenDecimalRange(Bits op, Object value, int sourcePacket, String sqlState)
	      throws SQLException {
		  // Only an AliasedExpression wrapping a ColumnInfo qualifies. Otherwise info stays null
		  // and value is returned unchanged.
		  ColumnInfo info = null;
		  if (op.left instanceof AliasedExpression
		      && ((AliasedExpression) op.left).getInner() instanceof ColumnInfo) {
			  info = (ColumnInfo) ((AliasedExpression) op.left).getInner();
		  }
		  if (info instanceof ColumnInfo && info.getType() == 8 && info.getScale() > 0) {
			  // Example: scale 2 gives delta 0.05. Opcodes 30, 37 and 43 become 41 with a
			  // two-element bound pair built with operators 23 and 22; 34 becomes 32 and 35
			  // becomes 33. The new opcodes match no case here, so a second call changes nothing.
			  switch (op.opCode) {
			  case 30:
			  case 37:
			  case 43: {
				  BigDecimal delta = scaledDigit(5, info.getScale());
				  value = new Object[]{ExprFactory.applyOperator(23, value, delta, sourcePacket, sqlState),
				      ExprFactory.applyOperator(22, value, delta, sourcePacket, sqlState)};
				  op.opCode = 41;
				  // A Constant right side becomes unevaluated SqlExpressions over the constant and
				  // delta; any other right side takes the values computed here.
				  if (op.right instanceof Constant) {
					  op.right = new Object[]{new SqlExpression(23, op.right, delta),
					      new SqlExpression(22, op.right, delta)};
					  break;
				  }
				  op.right = value;
				  break;
			  }
			  case 34: {
				  BigDecimal delta = scaledDigit(5, info.getScale());
				  value = ExprFactory.applyOperator(23, value, delta, sourcePacket, sqlState);
				  op.opCode = 32;
				  if (op.right instanceof Constant) {
					  op.right = new SqlExpression(23, op.right, delta);
					  break;
				  }
				  op.right = value;
				  break;
			  }
			  case 35: {
				  BigDecimal delta = scaledDigit(5, info.getScale());
				  value = ExprFactory.applyOperator(22, value, delta, sourcePacket, sqlState);
				  op.opCode = 33;
				  if (op.right instanceof Constant) {
					  op.right = new SqlExpression(22, op.right, delta);
					  break;
				  }
				  op.right = value;
				  break;
			  }
			  default:
				  break;
			  }
		  }
		  return value;
	  }

	  public final static int matchRangeSpec(boolean accessMode, byte[] page, IntPair value,
	                                  byte[][] spec, int opCode, Object referParams) throws
	      SQLException {
	    return matchRange(accessMode,page, value.offset, value.count, spec, opCode, referParams);
	  }
	  public final static int matchRange(boolean accessMode, byte[] page, int offset, int count,
                                  byte[][] spec, int opCode, Object referParams) throws
      SQLException {
		// The search starts at the middle entry; five entries give check 2, begin 0 and end 4.
		// spec must be non-empty unless opCode is 99, since spec[check] is read first.
		return binarySearchMatch(accessMode, page, offset, count,
                              spec, opCode, referParams,
                              (spec.length - 1) / 2, 0, spec.length - 1);
	}
		  
	  /**
	   * Binary search of the value in the sorted spec entries.
	   */
	private final static int binarySearchMatch(boolean accessMode, byte[] page, int offset, int count,
			                                byte[][] spec, 
			                                int opCode, Object referParams,
			                                int check, int begin, int end) throws
			              SQLException {
		  if (opCode == 99) return 1;

			int diff = ArrayUtil.compare(page, offset, count, spec[check]);

			    switch (opCode) {
			      // On an exact or MAX_VALUE comparison, the key bytes run through matchLike,
			      // after a one-element parameter array is unwrapped. Otherwise a side code is
			      // returned, flipped by accessMode.
			      case 38:
			        if (diff == 0 || diff == Integer.MAX_VALUE) {
			          referParams = ((Object[])referParams).length==1?((Object[])referParams)[0]:((Object[])referParams);
			          Boolean bl = (SqlExpression.matchLike(ArrayUtil.toKey(ArrayUtil.copyOfRange(page,offset,count),(byte)0),(Object[])referParams,32,null));
                      if (bl instanceof Boolean && bl.booleanValue()){
			            return 1;
			          }
			          else{
			            return 0;
			          }
			        }
			        else {
			          return diff > 0 ?
			              (accessMode ? 4 : 2) :
			              (accessMode ? 2 : 4);
			        }
			      // This is a binary search for an exact entry. Example with three entries and a
			      // key above all of them: check 1, then check 2; then begin becomes 3 and next
			      // equals check, so the search stops and returns 2, or 4 in accessMode. A miss
			      // that falls between entries gives 0.
			      case 40:
			        if (diff == 0) {
			          return 1;
			        }
			        if (diff > 0) {
			          begin = check + 1;
			        }
			        else {
			          end = check - 1;
			        }
			        int next = (begin + end) / 2;

			        if (begin <= end && next != check) {
			          return binarySearchMatch(accessMode, page, offset, count,
                                          spec, opCode, referParams,
                                          next, begin, end);
			        }
			        if (diff > 0) {
			          return check >= spec.length - 1 ? (accessMode ? 4 : 2) : 0;
			        }
			        return check <= 0 ? (accessMode ? 2 : 4) : 0;

			      // Tests a low/high pair. Example with two entries: a key below entry 0 gives 4,
			      // or 2 in accessMode. Otherwise entry 1 is tested, where diff <= 0 gives 1 and a
			      // greater key gives 2, or 4 in accessMode.
			      case 41:
			        if (diff == 0) {
			          return 1;
			        }
			        if (check < end) {
			          if (diff >= 0) {
			            return binarySearchMatch(accessMode, page, offset, count,
                                            spec, opCode, referParams,
                                            check + 1, begin, end);
			          }
			          return accessMode ? 2 : 4;
			        }
			        if (diff <= 0) {
			          return 1;
			        }
			        return accessMode ? 4 : 2;

			      default:
			        return accessMode ? descendingResult(diff, opCode) :
			            ordinaryResult(diff, opCode);
			    }

	}
	public static int matchRow(byte[] row, ResultMetaData indexDef, MarkedValues optimizeExpression,ColumnArrays columnSlots) throws
		              SQLException {
		    return matchRowAt(row, 0, indexDef, optimizeExpression.types, optimizeExpression.markers,
		                                   optimizeExpression.chunks, optimizeExpression.values,columnSlots);
		  }
		  public static int matchRowAt(byte[] row, int offset, ResultMetaData indexDef, int[] keys,
		                                              int[] opCodes, byte[][][] expression,Object[] refers,ColumnArrays columnSlots) throws
		              SQLException {
		    // i starts at 1, and codes are ORed into it only for the key equal to
		    // indexDef.getWidth(0). Example: that column gives 9, so i becomes 9; if the next
		    // column then gives 0, i drops to 8 and the loop ends. A code with bit 2 also ends the
		    // loop but keeps i.
		    int i = 1;
		    for (int start = 0; start < keys.length; start++) {
		      int match = matchRangeAt(row, offset,columnSlots,start,
		                       expression[start], opCodes[start], refers[start]);
		      if (keys[start] == indexDef.getWidth(0))
		        i = i | match;
		      if ( (match & 1) == 0) {
		        if ( (i & 1) != 0) i--;
		        break;
		      }
		      if ( (match & 2) != 0) { //stop
		        break;
		      }
		    }
		    return i;
		  }
		  public final static int matchRangeAt(byte[] page, int offset, ColumnArrays columnSlots,int columnIndex,
                                  byte[][] spec, int opCode, Object referParams) throws
      SQLException {
		// Each column reads its own slice, starting at positions[columnIndex] past offset and
		// sizes[columnIndex] bytes long, and its flags entry serves as accessMode.
		return binarySearchMatch(columnSlots.flags[columnIndex], page,offset+ columnSlots.positions[columnIndex], columnSlots.sizes[columnIndex],
                              spec, opCode, referParams,
                              (spec.length - 1) / 2, 0, spec.length - 1);
	}
	  
	  /**
	   * This is the search of matchRange over a key slice, with no accessMode, so side codes are
	   * always in the ordinary orientation.
	   */
	  public final static int matchKey(byte[] primaryKey,int offset, int length,
              byte[][] spec,int opCode) throws
      SQLException {
			return binarySearchKey( primaryKey,offset,length,
                     spec, opCode,
                     (spec.length - 1) / 2, 0, spec.length - 1);
	}
			  
	private final static int binarySearchKey( byte[] primaryKey,int offset, 
					                                int length,
			                                byte[][] spec, 
			                                int opCode, 
			                                int check, int begin, int end) throws
			              SQLException {
			  if (opCode == 99)return 1;

			int diff = ArrayUtil.compare(primaryKey, offset, length, spec[check]);

			    switch (opCode) {

			      // Here opcode 38 runs no LIKE test: an exact or MAX_VALUE comparison alone gives
			      // 1.
			      case 38:
			        if (diff != 0 && diff != Integer.MAX_VALUE) {
			          return diff > 0 ? 2 : 4;
			        }
			        return 1;

			      case 40:
			        if (diff == 0) {
			          return 1;
			        }
			        if (diff > 0) {
			          begin = check + 1;
			        }
			        else {
			          end = check - 1;
			        }
			        int next = (begin + end) / 2;

			        if (begin <= end && next != check) {
			          return binarySearchKey( primaryKey,offset,length,
                                    spec, opCode,
                                    next, begin, end);
			        }
			        if (diff > 0) {
			          return check >= spec.length - 1 ? 2 : 0;
			        }
			        return check <= 0 ? 4 : 0;

			      case 41:
			        if (diff == 0) {
			          return 1;
			        }
			        if (check < end) {
			          if (diff >= 0) {
			            return binarySearchKey( primaryKey,offset,length,
                                      spec, opCode,
                                      check + 1, begin, end);
			          }
			          return 4;
			        }
			        if (diff <= 0) {
			          return 1;
			        }
			        return 2;
			      default:
			            return ordinaryResult(diff,opCode);
			    }
	}
}
