/*
 * Gathers the conditions that fall on one index's columns before its filter is built. Each
 * condition marks a slot in the parallel used, opCodes and operands arrays, is added to collector,
 * and adds its node ids to buffer. mergeFrom folds in another collector's slots, shifted past this
 * index's columns. addCondition then turns the gathered state into a Bits condition and a
 * QueryNode, so it comes after the other calls.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * 负责处理一个表达式的优化索引。
 * 用于暂存表达式及索引信息,待优化时再生成索引。
 */

public class DbfCursor {
	  protected ResultMetaData getIndexDef() {
		    return indexDef;
		  }

		  private ResultMetaData indexDef; //索引描述
		  protected ObjectList collector; /// 表达式的容器
		  protected int[] opCodes = null;         /// optimized opCode
		  protected Object[] operands = null;         /// optimized right Param
		  protected boolean[] used;

		  /**
		   * 暂存的索引描述。
		   * @param indexDef IndexDefine
		   */
		  public DbfCursor(ResultMetaData indexDef,int totalLength) {
			  // All three slot arrays have totalLength entries, so every slot index from getWidth
			  // or from mergeFrom must be below it.
			  this.indexDef = indexDef;
			  collector = new ObjectList();
			  used = new boolean[totalLength];
			  opCodes = new int[used.length];
			  operands = new Object[used.length];

			  buffer =new IntList(5);
		  }

		  protected IntList buffer;


		  protected void optimizeExpression(int i, Object c, QueryNode node) throws
		      SQLException {
		    if (c instanceof SqlExpression) {
		    	collector.add(c);
		    	SqlExpression e = (SqlExpression) c;

			      // A multi-column comparison other than opcode 40 fills one slot per element of
			      // the right-hand array, for columns i, i+1 and so on. Other expressions fill the
			      // single slot of column i.
			      if (e.left instanceof Object[] && e.opCode != 40) {
			        Object[] lefts = (Object[]) e.right;
			        for (int k = 0; k < lefts.length; k++) {
			          int start = getIndexDef().getWidth(i + k);
			          used[start] = true;
			          opCodes[start] = e.opCode;
			          operands[start] = lefts[k];
			        }
			      }
			      else {
			        int start = getIndexDef().getWidth(i);
			        used[start] = true;
			        opCodes[start] = e.opCode;
			        operands[start] = e.right;
			      }
			  }
			  else if (c instanceof Object[]) {
			    // A bare column list, like a single aliased column below, is recorded with opcode
			    // 37 and operand TRUE in each slot.
			    Object[] La = (Object[]) c;
			    for (int j = 0; j < La.length; j++) {
			    	collector.add(La[j]);

			        int start = getIndexDef().getWidth(i + j);
			        used[start] = true;
			        opCodes[start] = 37;
			        operands[start] = Boolean.TRUE;
			    }
			  }
			  else if (c instanceof AliasedExpression) {
			        collector.add(c);

			        int start = getIndexDef().getWidth(i);
			        used[start] = true;
			        opCodes[start] = 37;
			        operands[start] = Boolean.TRUE;
			  }
			  else {
			    throw SQLState.SQLException("Inner error on optimize expression " + c,
			                                             393216);
			  }
		    	// Only adjacent duplicates are dropped, so an id repeated later in buffer stays.
		    	buffer.addArray(node.ids);
		    	buffer.removeAdjacentDuplicates();
		  }

		  protected void mergeFrom(DbfCursor indexExpr) throws SQLException {
		    int This = getIndexDef().getColumnCount();
		    for (int that = 0; that < indexExpr.getIndexDef().getColumnCount();
		         that++) {
		      if (indexExpr.used[that]) {
		        // Each slot may be filled once; a slot already set here raises an SQLException.
		        if (this.used[This + that]) {
		          throw  SQLState.SQLException(
		              "Inner error on optimize index expression ",
		              393216);
		        }
		        used[This + that] = true;
		        opCodes[This + that] = indexExpr.opCodes[that];
		        operands[This + that] = indexExpr.operands[that];
		      }
		    }

	    	buffer.addAll(indexExpr.buffer);
	    	buffer.removeAdjacentDuplicates();

		    collector.addAll(indexExpr.collector);
		  }

		  
		  protected void addCondition(int ikey, ValueHolder value,int virtualKey , ObjectList condition,
			                              ObjectList indexes, int optimizeCode) {

     	  // The condition takes ikey as its mode, opcode 37, the gathered expressions as its left
     	  // side and value as its right.
     	  condition.add(new Bits(ikey, 37,
				                           collector.toArray(), value, getIndexDef().getName(),optimizeCode));

		  QueryNode node = new QueryNode();
		  // ids is copied before virtualKey is removed, so it still holds that key. pairs then
		  // holds virtualKey alone, followed by the other ids, or a fixed marker when no other id
		  // remains.
		  node.ids = ArrayUtil.toIntArray(buffer);
		  node.values =new Object[]{getIndexDef().getName(),value};
		
		  buffer.removeValue(virtualKey);
		  if(buffer.size()==0)
			  buffer.add(-2147483545);

		  node.pairs = new int[][]{new int[]{virtualKey},buffer.toArray()};
		  node.names = new String[]{getIndexDef().getName(),null};
		  node.sizes = new int[]{indexDef.getFlags(),0};

		  indexes.add(node);
		}
	}
