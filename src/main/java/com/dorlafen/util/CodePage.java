/*
 * Converts between the integer code-page ids stored in database files and Java charset names, and
 * recodes bytes in place through lookup tables. codePageName turns an id into a name and throws an
 * SQLException with vendor code 786688 for unmapped ids. codePageId goes back from a name to an
 * id. For every name codePageName returns, codePageId gives the same id back: codePageName(936) is
 * "GBK", and codePageId("GBK") is 936.
 */
package com.dorlafen.util;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

/**
 * 数据库文件中存的CodePageId是一个整数,而java中则是一个有意义的字符串,用codePageName 和codePageId可转换两种
 */
public class CodePage {

	/**
	 * Selects CharTables.WINDOWS_TABLE in applyCharTable.
	 */
	public final static int WINDOWS_CODEPAGE = 1252;

	/**
	 * Selects WINDOWS_TABLE in applyCharTable and DOS_TABLE in applyDosCharTable.
	 */
	public final static int DOS_CODEPAGE = 850;

	public static final String codePageName(int codePageID) throws SQLException {
		switch (codePageID) {
			// Id 0 means no code page and returns null, which codePageId maps back to 0.
			case 0 :
				return null;
			case 37 :
				return "Cp037";
			case 277 :
			case 278 :
			case 280 :
			case 284 :
			case 285 :
			case 297 :
			case 420 :
			case 424 :
			case 500 :
			case 775 :
			case 838 :
			case 852 :
			case 855 :
			case 856 :
			case 857 :
			case 858 :
			case 860 :
			case 861 :
			case 862 :
			case 863 :
			case 864 :
			case 865 :
			case 866 :
			case 868 :
			case 869 :
			case 870 :
			case 871 :
			case 875 :
			case 895 :
			case 918 :
			case 921 :
			case 922 :
			case 930 :
			case 933 :
			case 935 :
			case 937 :
			case 939 :
			case 942 :
			case 943 :
			case 948 :
			case 964 :
			case 970 :
			case 1006 :
			case 1025 :
			case 1026 :
			case 1046 :
			case 1097 :
			case 1098 :
			case 1112 :
			case 1122 :
			case 1123 :
			case 1124 :
			case 1140 :
			case 1141 :
			case 1142 :
			case 1143 :
			case 1144 :
			case 1145 :
			case 1146 :
			case 1147 :
			case 1148 :
			case 1149 :
			case 1258 :
			case 1381 :
			case 1383 :
			case 33722 :
				// The name is built from the number itself, so 1140 gives "Cp1140".
				return "Cp" + codePageID;
			case 437 :
				return "Cp437";
			case 737 :
				return "Cp737";
			case 620 :
				return "Cp620";
			case 1250 :
				return "Cp1250";
			case 1251 :
				return "Cp1251"; //windows cyrillic	
			case 1256 :
				return "Cp1256"; //windows arabic
			case 1253 :
				return "Cp1253"; //windows greek
			case 1254 :
				return "Cp1254"; //windows turkish
			case 1255 :
				return "Cp1255"; //windows hebrew
			case 874 :
				return "Cp874"; //windows Thai
			case 1257 :
				return "Cp1257"; //windows baltic
			case 10029 :
				return "MacCentralEurope";
			case 10007 :
				return "KOI8_R";
			case 10006 :
				return "MacGreek";
			case 932 :
				return "MS932"; //Windows-31J
			case 936 :
				return "GBK";
			case 950 :
				return "Big5_HKSCS"; //BIG5-HKSCS
			case 592 :
				return "ISO8859-2"; //ISO Latin-2
			case 10000 :
				return "MacSymbol";
			case 1252 :
				return "Cp1252";
			case 850 :
				return "Cp850";
			case 949 :
				return "Cp949"; //UHC
			// Any id not listed fails here rather than falling back to a default charset.
			default :
				throw (SQLState.SQLException(
					"Paradox driver doesn't know what's the meaning of codePageID "
						+ codePageID+". Please email support@driver.example a paradox sample file and tell him what's your local charset for support.",
					786688));
		}
	}

	public static final int codePageId(String name) throws SQLException {
		// Null maps to 0, matching codePageName(0).
		if (name == null)
			return 0;

		// Three names share 936, so the reverse of codePageName(936) gives "GBK", not the name
		// passed in.
		if (name.equals("GBK") || name.equals("MS936") || name.equals("GB18030")) {
			return 936;
		} else if (
			name.equals("Cp950")
				|| name.equals("BIG5")
				|| name.equals("Big5_HKSCS")) {
			return 950;
		} else if (name.equals("MS932")) {
			return 932;
		} else if (name.equals("MacSymbol")) {
			return 10000;
		} else if (name.equals("MacGreek")) {
			return 10006;
		} else if (name.equals("KOI8_R")) {
			return 10007;
		} else if (name.equals("MacCentralEurope")) {
			return 10029;
		} else if (name.equals("ISO8859-2")) {
			return 592;
		} else if (name.startsWith("Cp") || name.startsWith("MS")) {
			// Drops the two-letter prefix, so "Cp1252" leaves "1252" and "MS949" leaves "949".
			String number = name.substring(2);
			// A trailing "C" is dropped too, so "Cp1140C" is parsed as 1140.
			if (number.endsWith("C")) {
				number = number.substring(0, number.length() - 1);
			}
			return ValueConverter.toInt(number, name);
		} else {
			// Names not recognised, such as "UTF-8", give 0 rather than an error.
			return 0;
		}
	}

	/**
	 * Despite the name, src is rewritten in place from destOff for len bytes; a len of 0 changes
	 * nothing.
	 */
	public static final void applyCharTable(
		int codePageId,
		byte[] src,
		int destOff,
		int len) {
		byte table[] = null;
		int i;
		// Only ids 1252 and 850 choose a table; any other id leaves the bytes as they are.
		switch (codePageId) {
			case WINDOWS_CODEPAGE :
			case DOS_CODEPAGE :
				table = CharTables.WINDOWS_TABLE;
				break;
		}
		// The & 0xFF makes the signed byte an index from 0 to 255, so byte -1 reads entry 255.
		if (table != null)
			for (i = 0; i < len; i++)
				src[destOff + i] = table[src[destOff + i] & 0xFF];
	}

	public static final void applyDosCharTable(
		int codePageId,
		byte[] src,
		int destOff,
		int len) {
		byte table[] = null;
		int i;
		// Unlike applyCharTable, only id 850 chooses a table here.
		switch (codePageId) {
			case CodePage.DOS_CODEPAGE :
				table = CharTables.DOS_TABLE;
				break;
		}
		if (table != null)
			for (i = 0; i < len; i++)
				src[destOff + i] = table[src[destOff + i] & 0xFF];
	}
}
