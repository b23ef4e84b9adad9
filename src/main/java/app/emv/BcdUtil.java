/*
 * Converts between raw bytes and hexadecimal digits, either as a String or as ASCII bytes. An odd
 * number of digits can be right-aligned, in which case the first high nibble is left as zero.
 */
package app.emv;

public class BcdUtil {
	/**
	 * Reads aLength bytes from index 0 and returns uppercase hex; null input gives null.
	 */
	public static String bytesToHex(byte[] aBuffer, int aLength) {
		if (aBuffer == null) {
			return null;
		}

		StringBuilder retString = new StringBuilder(aLength * 2);

		//一字节为两个16进制数字
		for (int i = 0; i < aLength; i++) {
			//把一个字节(byte类型)右移四位，变为高位的一个16进制数字。
			retString.append("0123456789abcdef".charAt((aBuffer[i] >> 4) & 0x0F));
			//把一个字节不移动，变为低位的一个16进制数字。
			retString.append("0123456789abcdef".charAt(aBuffer[i] & 0x0F));
		}
		return retString.toString().toUpperCase();
	}

	public static void hexToBytesInto(byte[] aHexBuffer, int aHexOffset, int aHexLen, byte[] aOutBuffer, int aOutOffset, boolean aRightAlign) {
		byte hByte;
		// 0x55 marks that no high nibble is pending, a value no digit from 0 to 15 can equal. An
		// odd count with right alignment starts with a pending zero, so "123" becomes 0x01 0x23;
		// otherwise it becomes 0x12 0x30.
		byte lByte = 0x55;
		if ((aHexLen & 0x01) == 1 && aRightAlign) {
			hByte = 0x00;
		} else {
			hByte = 0x55;
		}
		for (int i = 0; i < aHexLen; i++) {
			if (aHexBuffer[aHexOffset] >= 'a') {
				lByte = (byte)((aHexBuffer[aHexOffset] - 'a') + 10);
			}
			else if (aHexBuffer[aHexOffset] < 'A') {
				if (aHexBuffer[aHexOffset] >= '0') {
					lByte = (byte)(aHexBuffer[aHexOffset] - '0');
				}
				else {
					lByte = 0x00;
				}
			}
			else {
				lByte = (byte)((aHexBuffer[aHexOffset] - 'A') + 10);
			}
			if (hByte == 0x55) {
				hByte = lByte;
			}
			else {
				//将高低两个16进制位合并成了一个字节
				aOutBuffer[aOutOffset++] = (byte)(hByte << 4 | lByte);
				hByte = 0x55;
			}
			aHexOffset++;
		}
		if (hByte != 0x55)
			aOutBuffer[aOutOffset] = (byte)(hByte << 4);
	}

	public static byte[] hexToBytes(byte[] aHexBuffer, int aHexOffset, int aHexLen, boolean aRightAlign) {
		//一个字节可以容纳两个16进制数
		byte[] retData = new byte[(aHexLen + 1) / 2];
		hexToBytesInto(aHexBuffer, aHexOffset, aHexLen, retData, 0, aRightAlign);
		return retData;
	}

	public static void bytesToHexCharsInto(byte[] aInBuffer, int aInOffset, byte[] aOutBuffer, int aOutOffset, int aOutLen, boolean aRightAlign) {
		int i = 0;
		// Right alignment with an odd count starts at the low nibble of the first input byte and
		// raises the limit, so aOutLen characters are still written: bytes 0x01 0x23 with aOutLen
		// 3 give "123".
		if ((aOutLen & 0x01) == 1 && aRightAlign) {
			//右对齐的情况下，跳过第一个字节的高位
			i = 1;
			aOutLen++;
		}

		while (i < aOutLen) {
			if ((i & 0x01) == 1) {
				//16进制的低位
				aOutBuffer[aOutOffset] = (byte)(aInBuffer[aInOffset++] & 0x0F);
			}
			else {
				//16进制的高位
				aOutBuffer[aOutOffset] = (byte)((aInBuffer[aInOffset] >> 4) & 0x0F);
			}

			//转成16进制字符的ASCII码
			aOutBuffer[aOutOffset] += aOutBuffer[aOutOffset] > 9 ? 'A' - 10 : '0';
			i++;
			aOutOffset++;
		}
	}

	public static byte[] bytesToHexChars(byte[] aBuffer, int aOffset, int aLen, boolean aRightAlign) {
		byte[] retData = new byte[aLen];
		//输出的每个字节是一个16进制字符的ASCII码
		bytesToHexCharsInto(aBuffer, aOffset, retData, 0, aLen, aRightAlign);
		return retData;
	}
}
