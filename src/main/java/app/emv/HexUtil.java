/*
 * Hex text helpers: byte ranges to uppercase hex, spaced hex dumps, byte search and fill, and
 * parsing an even-length hex string back to bytes.
 */
package app.emv;

/**
 * Hex编码(解码)相关的工具类
 *
 */
public class HexUtil {
	/**
	 * 将byte[]数据转换成Hex字符串
	 * @param aData 要转换的BYTE[]
	 * @param aOffset 从第几个字节开始转换
	 * @param aLen 从起始位置开始，转换多长的长度
	 * @return 大写的Hex字符串
	 */
	public static String toHexString(byte[] aData, int aOffset, int aLen) {
		// Two uppercase digits per byte from aData[aOffset] for aLen bytes, e.g. {0x0A, 0xFF}
		// gives "0AFF".
		StringBuffer buff = new StringBuffer();
		for (int index = 0; index < aLen; index++) {
			//取高四位，转换成字符
			buff.append(Integer.toHexString((aData[index + aOffset] & 0xf0) >> 4));
			//取低四位，转换成字符
			buff.append(Integer.toHexString(aData[index + aOffset] & 0x0f));

		}
		return buff.toString().toUpperCase();
	}

	/**
	 * Left-pads each byte to two digits and appends a space after every byte, the last included:
	 * {0x0A, 0xFF} gives "0A FF ".
	 */
	public static String toSpacedHex(byte[] aData, int aLen) {
		int[] values = new int[aLen];
		String[] hexStrings = new String[aLen];
		int i = 0;
		StringBuilder builder = new StringBuilder();
		while (i < aLen) {
			//按字节转换为无符号int
			values[i] = (aData[i] & 0xFF);
			//转成16进制字符串
			hexStrings[i] = Integer.toHexString(values[i]);
			while (hexStrings[i].length() < 2)
			{
				hexStrings[i] = ("0" + hexStrings[i]);
			}
			builder.append(hexStrings[i]);
			builder.append(" ");
			i++;
		}
		return new String(builder).toUpperCase();
	}

	/**
	 * Linear scan that stops at the first match; a null array throws NullPointerException when its
	 * length is read.
	 */
	public static boolean containsByte(byte[] aBuffer, byte aValue) {
		int len = aBuffer.length;
		boolean isContained = false;
		int i = 0;
		//找到了即true，遍历结束了还没找到即false。
		while (i < len) {
			if (aBuffer[i] == aValue) {
				isContained = true;
				break;
			}
			i++;
		}
		return isContained;
	}

	/**
	 * 将一个BYTE数组填充成同一个Value的值
	 * @param aData 要填充的数组
	 * @param aValue 填充的Value
	 * @param aLen 这个参数没用
	 */
	public static void fillBytes(byte[] aData, byte aValue, int aLen) {
		for (int i = 0; i < aData.length; i++) {
			aData[i] = aValue;
		}
	}

	/**
	 * 将十六进制字符串转换成byte数组
	 *
	 * @param hexString 输入的字符串
	 * @param len 字符串的长度
	 * @return 转完以后的byte数组
	 */
	public static byte[] hexStringToBytes(String hexString, int len){

		// Only len characters are read, so len must not exceed the string's length; an odd len
		// returns null. Example: "9F02" with len 4 gives {0x9F, 0x02}.
		if (len % 2 > 0) return null;

		byte[] result = new byte[len / 2];

		for (int i = 0, j = 0; i < len; i += 2, j += 1) {
			int high = hexDigitValue(hexString.charAt(i)) * 16;
			int low = hexDigitValue(hexString.charAt(i+1));
			result[j] = (byte) (high + low);
		}
		return result;
	}

	private static char hexDigitValue(char c) {
		if (c >= '0' && c <= '9') return (char) (c - '0');
		if (c >= 'A' && c <= 'F') return (char) (c - 'A' + 10);
		if (c >= 'a' && c <= 'f') return (char) (c - 'a' + 10);
		return 0xFFFF; // 非法
	}
}
