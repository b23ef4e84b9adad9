/*
 * Byte- and string-level helpers for the EMV layer: integer read and write in big-endian or
 * swapped order, tag-length-value encode and decode built on them, padding, and version-string
 * normalising. It also holds transaction hooks that set an Android system property and the POS
 * service state. startTransaction and endTransaction share TerminalSettings.retryCount as a 0/1
 * gate, so they are called in pairs.
 */
package app.emv;

import app.log.Logger;
import com.pos.sdk.security.PosSecurityManager;

import java.lang.reflect.Method;

public class DataUtil {
	/**
	 * Pads on the left because padString treats aPadRight=true as padding before the text; longer
	 * input keeps its rightmost digits, e.g. ("123",5) gives "00123" and ("123456",4) gives
	 * "3456".
	 */
	public static String padLeftZeros(String aSourceStr, int aStrLen) {
		return padString(aSourceStr, aStrLen, '0', true);
	}

	public static short readShort(byte[] aBuffer, int aOffset) {
		return (short) readUnsignedLong(aBuffer, aOffset, 2, false);
	}

	/**
	 * Reads aLen bytes from aOffset as one unsigned number, big-endian by default and
	 * little-endian when aSwapEndian is set, e.g. {0x12,0x34} gives 0x1234 or 0x3412.
	 */
	public static long readUnsignedLong(byte[] aBuffer, int aOffset, int aLen, boolean aSwapEndian) {
		//判断传入的参数是否合规
		if (aBuffer == null || aOffset < 0 || aLen < 1) {
			throw new NullPointerException("invalid byte array ");
		}

		if (aBuffer.length < (aLen + aOffset)) {
			throw new IndexOutOfBoundsException("invalid len: " + aBuffer.length);
		}

		long ret = 0x00L;
		int index;
		//如果大小端转换的标志被置位
		if (aSwapEndian) {
			//从buffer的最末尾字节开始读取
			index = aOffset + aLen - 1;
			//最后一个字节作为最高字节
			ret = aBuffer[index] & 0x000000FF;
			//每读取一个字节前，ret都左移一个字节的长度
			while(--index >= aOffset) {
				ret = ret << 8 | (aBuffer[index] & 0x000000FF);
			}
		}
		else {
			//不需要大小端转换，与上一步相反
			index = aOffset;
			ret = aBuffer[index] & 0x000000FF;
			while(++index < aOffset + aLen) {
				ret = ret << 8 | (aBuffer[index] & 0x000000FF);
			}
		}
		return ret;
	}

	/**
	 * Longer input is cut, not padded: aPadRight keeps the last aStrLen characters, otherwise the
	 * first; null counts as empty.
	 */
	public static String padString(String aSourceStr, int aStrLen, char aPadCh, boolean aPadRight) {
		if (aSourceStr == null) {
			aSourceStr = "";
		}

		int iSourceLen = aSourceStr.length();

		if (iSourceLen >= aStrLen) {
			if (aPadRight) {
				return aSourceStr.substring(iSourceLen - aStrLen, iSourceLen);
			}
			else {
				return aSourceStr.substring(0, aStrLen);
			}
		}
		StringBuffer tmpBuffer = new StringBuffer();

		//需要补齐的长度
		int iPadLen = aStrLen - aSourceStr.length();

		for (int i = 0; i < iPadLen; i++) {
			tmpBuffer.append(aPadCh);
		}

		//aPadRight为true时填充字符在左边，否则在右边
		if (aPadRight) {
			tmpBuffer.append(aSourceStr);
		}
		else {
			tmpBuffer.insert(0, aSourceStr);
		}
		return tmpBuffer.toString();
	}

	/**
	 * Takes the text before the first space, drops the dots and parses the digits after the last
	 * 'V', e.g. "V3.5.8 build" gives 358, below 359, so the result is true; non-numeric digits
	 * throw NumberFormatException.
	 */
	public static boolean isLegacySpVersion(String spversion) {
		if (spversion == null) return false;
		Logger.logError(DataUtil.class, "spversion = " + spversion);
		String code1 = spversion.split(" ")[0];
		Logger.logError(DataUtil.class, "code1 = " + code1);
		String code2 = code1.replace(".", "");
		Logger.logError(DataUtil.class, "code2 = " + code2);
		int V = 0;
		for (int i = 0; i < code2.length(); i++) {
			if (code2.charAt(i) == 'V') V = i;
		}
		String code3 = code2.substring(V + 1);
		Logger.logError(DataUtil.class, "code3 = " + code3);
		int numb = Integer.parseInt(code3);
		if (numb < 359) {
			Logger.logError(DataUtil.class, "spversion小于359");
			return true;
		}
		Logger.logError(DataUtil.class, "spversion大于等于359");
		return false;
	}

	public static void startTransaction() {
		Logger.logError(DataUtil.class, "TransStart");
		// Only the first call while retryCount is 0 marks the terminal busy and raises the count
		// to 1, so repeated starts do nothing until endTransaction runs.
		if(TerminalSettings.getInstance().retryCount == 0){
			setSystemProperty("cuppos.isworking", "true");
			PosSecurityManager.getDefault().SysSetAppServiceState(true);
			TerminalSettings.getInstance().retryCount++;
			String key = getSystemProperty("persist.sys.pos_service_state", null);
			Logger.logError(DataUtil.class, "power键标志:" + key);
		}
	}

	public static void endTransaction() {
		Logger.logError(DataUtil.class, "TransEnd");
		// Acts only when exactly one start is outstanding, bringing retryCount back to 0.
		if(TerminalSettings.getInstance().retryCount == 1){
			setSystemProperty("cuppos.isworking", "false");
			PosSecurityManager.getDefault().SysSetAppServiceState(false);
			TerminalSettings.getInstance().retryCount--;
			String key = getSystemProperty("persist.sys.pos_service_state", null);
			Logger.logError(DataUtil.class, "power键标志:" + key);
		}
	}

	/**
	 * @param aValue 要写入的整数
	 * @param aBuffer 输出的Buffer
	 * @param aOffset 从第几个字节开始输出
	 * @param aLen 写入的字节长度
	 * @param aSwapEndian 对于多字节的整数，是否需要转换大小端
	 * @return 成功返回aOffset，参数不合法返回-1
	 */
	public static int writeUnsignedLong(long aValue, byte[] aBuffer, int aOffset, int aLen, boolean aSwapEndian) {
		// Returns -1 rather than throwing on bad arguments; bytes of aValue beyond aLen are
		// discarded.
		if (aBuffer == null || aOffset < 0 || aLen < 1 || aBuffer.length < (aLen + aOffset)) {
			return -1;
		}
		int index;
		if (aSwapEndian) {
			//如果需要大小端转换，则从第一个字节开始写低字节
			for (index = aOffset; index < aOffset + aLen; index++) {
				aBuffer[index] = (byte) (aValue & 0x00FF);
				//上面一步写入了aValue的低字节，接下来把更高的字节右移到低字节的位置准备下一步的写入
				aValue = aValue >> 8;
			}
		}
		else {
			//不需要大小端转换，从最后一个字节开始写低字节
			for (index = aOffset + aLen - 1; index >= aOffset; index--) {
				aBuffer[index] = (byte) (aValue & 0x00FF);
				aValue = aValue >> 8;
			}
		}
		return aOffset;
	}

	/**
	 * An amount in cents as the twelve digits the EMV kernel takes, e.g. "150" gives "000000000150".
	 */
	public static String toEmvAmount(String aAmount) {
		return padLeftZeros(aAmount == null ? "0" : aAmount, 12);
	}

	/**
	 * An amount in cents shown with two decimals, e.g. "150" gives "1.50".
	 */
	public static String formatAmount(String aAmount) {
		long cents = (aAmount == null || aAmount.isEmpty()) ? 0 : Long.parseLong(aAmount);
		return String.format(java.util.Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
	}

	/**
	 * Strips trailing uppercase 'F' padding: "1234FF" gives "1234" and "FFF" gives the empty
	 * string.
	 */
	public static String trimTrailingF(String aStr) {
		if (aStr == null || aStr.length() < 0) {
			return "";
		}
		int endIdx = aStr.length();
		while (endIdx > 0 && aStr.charAt(endIdx - 1) == 'F') {
			endIdx--;
		}
		if (endIdx == aStr.length()) {
			return aStr;
		}
		return aStr.substring(0, endIdx);
	}

	/**
	 * Runs a setprop command through a static system(String) method looked up by reflection; any
	 * failure, including the class being absent, is swallowed, so the caller gets no signal.
	 */
	public static void setSystemProperty(String key, String value) {
		String cmd = "setprop " + key + " " + value;
		try {
			Class<?> cls = Class.forName("android.os.Tools");
			Method method = cls.getMethod("system", String.class);
			method.invoke(cls, cmd);
		} catch (Exception localException) {
		}
	}

	/**
	 * Calls SystemProperties.get(key, "unknown") by reflection, so an unset property yields
	 * "unknown"; the caller's defaultValue comes back only when the reflective call fails.
	 */
	public static String getSystemProperty(String key, String defaultValue) {
		String result = defaultValue;
		try {
			Class<?> clz = Class.forName("android.os.SystemProperties");
			Method get = clz.getMethod("get", String.class, String.class);
			result = (String) get.invoke(clz, key, "unknown");
		} catch (Exception localException) {
		}
		return result;
	}

	public static byte[] shortToBytes(short aValue){
		byte[] returnedBytes = new byte[2];
		writeUnsignedLong(aValue, returnedBytes, 0, 2, false);
		return returnedBytes;
	}

	/**
	 * Returns {tag, offset of the value, value length}, or null when fewer than three bytes
	 * remain. Example: 9F 02 06 at offset 0 gives tag 0x9F02 (first byte's low five bits are set),
	 * length 6 and value offset 3; 5A 81 90 gives tag 0x5A, length 0x90 and offset 3.
	 */
	public static short[] decodeTlv(byte[] aBuffer, int aOffset) {
		if (aBuffer == null || aOffset < 0 || aBuffer.length <= (aOffset + 2)) {
			return null;
		}
		int tempOffset = aOffset;
		short tag;
		//先判断Tag是否是两字节：第一个字节的低五位全为1时为两字节Tag
		if ((aBuffer[aOffset] & 0x1F) == 0x1F) {
			//如果发现tag是两字节，将buffer的前两个字节作为tag
			tag = readShort(aBuffer, aOffset);
			tempOffset++;
		} else {
			//单字节tag，手动将一个字节转换为一个Short
			tag = (short)(aBuffer[aOffset] & 0x00ff);
		}
		//tag读完了，向后移到长度字节
		tempOffset++;
		//临时变量表示长度所占的字节数
		int temp = 1;

		//长度字节最高位为1时，低7位表示后续长度所占的字节数
		if ((aBuffer[tempOffset] & 0x80) ==  0x80) {
			temp = aBuffer[tempOffset] & 0x7F;
			tempOffset++;
		}
		short tag1 = 0;
		//长度占两个字节
		if (temp== 2) {
			tag1 = readShort(aBuffer, tempOffset);
			tempOffset++;
		} else {
			tag1 = (short)(aBuffer[tempOffset] & 0x00ff);
		}
		//长度读完了，向后移过去
		tempOffset++;
		return new short[]{tag, (short)(tempOffset), tag1};
	}

	/**
	 * Returns the offset just past the value; aBuffer needs room for up to two tag bytes, three
	 * length bytes and the value. Example: tag 0x9F02 with 6 value bytes at offset 0 writes 9F 02
	 * 06, then the value, and returns 9.
	 */
	public static int encodeTlv(short aTag, byte[] aValue, int aValueOffset,
								byte[] aBuffer, int aBufOffset, int aValueLen) {
		int iOffset = aBufOffset;

		byte[] buffer = shortToBytes(aTag);
		//如果需要两个字节描述Tag值
		if ((buffer[0] & 0x0f) == 0x0f) {
			//则将buffer中的两个字节内容拷贝到aBuffer中，从iOffset开始
			System.arraycopy(buffer, 0, aBuffer, iOffset, 2);
			iOffset++;
		}
		else {
			//只用第二个字节表示Tag
			aBuffer[iOffset] = buffer[1];
		}

		iOffset++;
		//接下来需要把Length写入Buffer中
		//长度不超过0x7F时只用一个字节
		if (aValueLen <= 0x7F) {
			aBuffer[iOffset] = (byte) (aValueLen & 0xFF);
		}
		else if (aValueLen <= 0xFF) {
			aBuffer[iOffset] = (byte) (0x81 & 0xFF);
			iOffset++;
			aBuffer[iOffset] = (byte) (aValueLen & 0xFF);
		}
		else {
			aBuffer[iOffset] = (byte) (0x82 & 0xFF);
			iOffset++;
			aBuffer[iOffset] = (byte) ((aValueLen / 0x100) & 0xFF);
			iOffset++;
			aBuffer[iOffset] = (byte) ((aValueLen % 0x100) & 0xFF);
		}

		//长度写完之后，将Value复制进去
		iOffset++;
		System.arraycopy(aValue, aValueOffset, aBuffer, iOffset, aValueLen);
		//返回Value之后的下一个写入位置
		iOffset += aValueLen;
		return iOffset;
	}

	/**
	 * A dot after the first character passes the string through. Otherwise leading zeros are
	 * stripped, the digits are padded to at least three, and a dot goes before the last two:
	 * "0140" gives "1.40" and "5" gives "0.05".
	 */
	public static String formatVersionNumber(String str) {
		if (str.indexOf(".") > 0) {
			return str;
		}
		else {
			int iFirst = 0;
			while (iFirst < str.length() && (str.charAt(iFirst) == '0')) {
				iFirst++;
			}
			String digits = "";
			while (iFirst < str.length()) {
				digits += str.charAt(iFirst);
				iFirst++;
			}
			if (digits.length() < 3) {
				String padded = "000" + digits;
				digits = padded.substring(padded.length() - 3);
			}
			return digits.substring(0, digits.length() - 2) + "." + digits.substring(digits.length() - 2);
		}
	}

		/**
		 * Removes the first dot and, only for results of four or more characters, the leading
		 * zeros: "01.40" gives "140", "1.4" gives "14", and null or empty gives "0".
		 */
		public static String normalizeVersion(String aVerNum) {
		if (aVerNum == null || aVerNum.length() == 0) {
			return "0";
		}
		int iIndex = aVerNum.indexOf(".");
		int iPos = 0;

		if (iIndex > 0) {
			aVerNum = aVerNum.substring(0, iIndex) + aVerNum.substring(iIndex + 1);
		}

		if (aVerNum.length() < 4) {
			return aVerNum;
		}

		while (iPos < aVerNum.length()) {
			if (aVerNum.charAt(iPos) != '0') {
				break;
			}
			iPos++;
		}

		return aVerNum.substring(iPos);
	}
}
