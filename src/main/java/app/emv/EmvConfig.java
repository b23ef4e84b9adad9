/*
 * Parses TLV-encoded EMV parameter records and loads them into the payment core. addAid builds a
 * PosEmvAppList from one application record, and addCapk builds a PosEmvCapk from one public-key
 * record. Each hands its result to PosEmvCoreManager and sets a flag in TerminalSettings on
 * success. writeAids and writeCapks decode the hex-string tables in EmvParamTables into bytes and
 * feed them one at a time to those methods. The core manager is a static shared by all calls and
 * is set only inside getInstance, so getInstance must run before addAid or addCapk is used.
 */
package app.emv;

import app.log.Logger;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import java.math.BigInteger;

public class EmvConfig
{
	private static EmvConfig instance = null;
	private static PosEmvCoreManager coreManager = null;
	
	/**
	 * Creates the singleton on first use. Separately, the first time coreManager is null it
	 * fetches the default core manager and runs EmvEnvInit, so the environment is initialised once
	 * and not on every call.
	 */
	public static EmvConfig getInstance()
	{
		if (instance == null)
		{
			instance = new EmvConfig();
		}
		if (coreManager == null)
		{
			coreManager = PosEmvCoreManager.getDefault();
			coreManager.EmvEnvInit();
		}
		return instance;
	}
	
	/**
	 * Walks the record tag by tag, copies each recognised value into aidParam and skips unknown
	 * tags. A malformed element aborts with -1 before anything reaches the core. Otherwise returns
	 * the core's result code, and a code of 0 also marks AIDs as initialised.
	 */
	public int addAid(byte[] aid, int aidLen)
	{
		String SN=BcdUtil.bytesToHex(aid,aidLen);
		Logger.logInfo(EmvConfig.class, "AID["+aidLen+"]"+SN);
		PosEmvAppList aidParam = new PosEmvAppList();
		byte[] TLV = aid;
		int TLVLen = aidLen;

		for(int i = 0; i < TLVLen;)
		{
			Logger.logInfo(EmvConfig.class,"TLVParse start i="+i);
			short[] tagInfo = DataUtil.decodeTlv(TLV, i);
			int tlvStrLen=tagInfo.length;
			Logger.logInfo(EmvConfig.class,"tagInfo.length="+tlvStrLen);
			// A decode result without exactly three entries (tag, value offset, value length)
			// rejects the whole record, as does a value that runs past the end of the array.
			if (tagInfo.length != 3 || TLV.length < tagInfo[1] + tagInfo[2])
			{
				return -1;
			}

			short length = tagInfo[2];
			String tag_=HexUtils.toHexString(DataUtil.shortToBytes(tagInfo[0]), false);
			Logger.logInfo(EmvConfig.class,"TLVParse tagInfo[0]="+tag_
					+" tagInfo[1]="+tagInfo[1]
					+" tagInfo[2]="+tagInfo[2]);
			byte[] buffer=new byte[length];
			System.arraycopy(TLV, tagInfo[1], buffer, 0, length);
            String tlv_str=HexUtils.toHexString(buffer);
			Logger.logInfo(EmvConfig.class,"TLVParse buffer["+tlv_str+"]");
			// Tags are compared as signed shorts, hence the (short) casts on two-byte constants
			// such as 0x9F06 that exceed Short.MAX_VALUE.
			switch (tagInfo[0])
			{
				case (short)0x9F06: // AID
					System.arraycopy(buffer, 0, aidParam.AID, 0, length);
					aidParam.AidLen =(byte) length;
					break;

				case (short)0x9F1B:
					// Reads the value as a signed big-endian integer and keeps only the low 32
					// bits, e.g. 00 00 27 10 gives 10000.
					aidParam.FloorLimit = new BigInteger(buffer).intValue();
					break;
				case (short)0xDF19: // 非接触脱机最大交易金额
					aidParam.IfContactlessOfflineTransMoneyLimitExist =1;
					// The amount is BCD: its hex digits are parsed as a decimal number, e.g. 00 00
					// 00 01 00 00 becomes "000000010000" and so 10000. The result is then clamped
					// to Integer.MAX_VALUE, and a nibble above 9 makes parseLong throw.
					long offlineLimit=Long.parseLong(HexUtil.toHexString(buffer,0,length),10);
					if(offlineLimit>Integer.MAX_VALUE){
						aidParam.ContactlessOfflineTransMoneyLimit =Integer.MAX_VALUE;
					}else{
						aidParam.ContactlessOfflineTransMoneyLimit =(int)offlineLimit;	
					}
					int ContactlessOfflineTransMoneyLimit =aidParam.ContactlessOfflineTransMoneyLimit;
					Logger.logInfo(EmvConfig.class,"[0xDF19]"+ContactlessOfflineTransMoneyLimit);
					break;
				case (short)0xDF20: //  非接触交易限制金额 
					aidParam.IfContactlessTransMoneyLimitExist =1;
					long limit=Long.parseLong(HexUtil.toHexString(buffer,0,length),10);
					if(limit>Integer.MAX_VALUE){
						aidParam.ContactlessTransMoneyLimit =Integer.MAX_VALUE;
					}else{
						aidParam.ContactlessTransMoneyLimit =(int)limit;	
					}
					int ContactlessTransMoneyLimit =aidParam.ContactlessTransMoneyLimit;
					Logger.logInfo(EmvConfig.class,"[0xDF20]"+ContactlessTransMoneyLimit);
					break;
				case (short)0xDF21:
					aidParam.IfTermDoCvmMoneyLimitExist =1;
					// BCD like DF19 and DF20, but only the first five bytes (ten digits) are
					// parsed, so a value shorter than five bytes makes substring throw.
					String temp=HexUtil.toHexString(buffer,0,length);
					//获取前10位
					temp = temp.substring(0, 10);
					long moneyLimit=Long.parseLong(temp,10);
					if(moneyLimit>Integer.MAX_VALUE){
						aidParam.TermDoCvmMoneyLimit =Integer.MAX_VALUE;
					}else{
						aidParam.TermDoCvmMoneyLimit =(int)moneyLimit;	
					}
					int TermDoCvmMoneyLimit =aidParam.TermDoCvmMoneyLimit;
					Logger.logInfo(EmvConfig.class,"[0xDF21]"+TermDoCvmMoneyLimit);
					break;
				case (short)0x9F7B: // 电子现金TTL   交易金额
	      		   String ett_str=HexUtil.toHexString(buffer,0,length);

	      		   // The presence of this tag sets all three EC fields to 1. Its BCD amount is
	      		   // parsed and clamped as for DF19.
	      		   aidParam.ucECTSIFlg = 1;
	               aidParam.ucECTSIVal = 1;
	               aidParam.ucECTTLFlg = 1;
	      		   long ect=Long.parseLong(ett_str,10);
	               if(ect>Integer.MAX_VALUE){
	           		aidParam.ulECTTLVal =Integer.MAX_VALUE;
	               }else{
	            	aidParam.ulECTTLVal =(int)ect;	
	               }
	               int ulECTTLVal =aidParam.ulECTTLVal;
	               Logger.logInfo(EmvConfig.class,"[0x9F7B]"+ulECTTLVal);
	               break;
					
				case (short)0x9F08: // 应用版本
				case (short)0x9F09: // 应用版本
					// Both version tags write into Version, so if both appear the later one
					// overwrites the earlier.
					System.arraycopy(buffer, 0, aidParam.Version, 0, length);
					break;

				case (short)0xDF01: // 0xDF01选择指示
					// Single-byte fields take only the first byte of the value, and an empty value
					// throws ArrayIndexOutOfBoundsException.
					aidParam.SelFlag = buffer[0];
					break;

				case (short)0xDF18: // 联机pin
					aidParam.OnlinePinSpt = buffer[0];
					break;
				case (short)0xDF13:
					System.arraycopy(buffer, 0, aidParam.TACDenial, 0, length);
					break;
				case (short)0xDF12:
					System.arraycopy(buffer, 0, aidParam.TACOnline, 0, length);
					break;
				case (short)0xDF11:
					System.arraycopy(buffer, 0, aidParam.TACDefault, 0, length);
					break;
				case (short)0xDF14:
					System.arraycopy(buffer, 0, aidParam.dDOL, 0, length);
					break;
				case (short)0xDF16: // 偏差最大值
					// Percentages are stored as BCD, e.g. 0x20 reads as "20" and gives 20. Values
					// above 127 overflow Byte.parseByte and throw.
					aidParam.MaxTargetPer = Byte.parseByte(HexUtil.toHexString(buffer,0,length), 10);
					break;
				case (short)0xDF15:
					aidParam.Threshold = new BigInteger(buffer).intValue();
					break;
				case (short)0xDF17: // 目标比例
					aidParam.TargetPer = Byte.parseByte(HexUtil.toHexString(buffer,0,length), 10);
					break;
			}

			// tagInfo[1]为值的起始位置，tagInfo[2]为值的长度
			i = tagInfo[1] + tagInfo[2];
			Logger.logInfo(EmvConfig.class,"TLVParse end i="+i);
		}
		Logger.logWarn(EmvConfig.class,"save aidParam");
		// No tag maps to these four settings, so every AID gets the same fixed values whatever its
		// record contained.
		aidParam.RandTransSel = 1;//随机选择
		aidParam.VelocityCheck =1;//终端频度检测
		aidParam.FloorLimitCheck =1;//终端下限检查
		aidParam.TermLeastTransLimit = 10000;//终端最低限额
		// A non-zero return leaves the AID-initialised flag as it was rather than clearing it.
		int ret = coreManager.EmvAddTermSptApp(aidParam);
		if (ret == 0)
		{
			TerminalSettings.getInstance().setAidInit(true);
		}
		return ret;
	}

	/**
	 * Parses one CAPK record the same way addAid parses an AID. Returns -1 for malformed TLV or an
	 * over-long modulus; otherwise returns the EmvAddCapk result, and a result of 0 marks CAPKs as
	 * initialised.
	 */
	public int addCapk(byte[] capk, int capkLen)
	{
		String SN=BcdUtil.bytesToHex(capk,capkLen);
		Logger.logInfo(EmvConfig.class, "CAPK["+capkLen+"]"+SN);
		PosEmvCapk capkParam = new PosEmvCapk();
		PosEmvCapk icardParam = new PosEmvCapk();
		byte[] TLV = capk;
		int TLVLen = capkLen;
		for (int i = 0; i < TLVLen;)
		{
			short[] tagInfo = DataUtil.decodeTlv(TLV, i);
			int tlvStrLen=tagInfo.length;
			Logger.logInfo(EmvConfig.class,"tagInfo.length="+tlvStrLen);
			if (tagInfo.length != 3 || TLV.length < tagInfo[1] + tagInfo[2])
			{
				return -1;
			}

			short length = tagInfo[2];
			String tag_=HexUtils.toHexString(DataUtil.shortToBytes(tagInfo[0]), false);
			Logger.logInfo(EmvConfig.class,"TLVParse tagInfo[0]="+tag_
					+" tagInfo[1]="+tagInfo[1]
					+" tagInfo[2]="+tagInfo[2]);
			byte[] buffer=new byte[length];
			System.arraycopy(TLV, tagInfo[1], buffer, 0, length);
            String tlv_str=HexUtils.toHexString(buffer);
			Logger.logInfo(EmvConfig.class,"TLVParse buffer["+tlv_str+"]");
			switch (tagInfo[0])
			{
				case (short)0x9F06: // RID
					System.arraycopy(buffer, 0, capkParam.RID, 0, length);
					break;

				case (short)0xDF06: // 哈希标识
					capkParam.HashInd = buffer[0];
					break;

				case (short)0xDF07: // 算法标识
					capkParam.ArithInd = buffer[0];
					break;

				case (short)0x9F22: // 公钥索引
					capkParam.KeyID = buffer[0];
					break;

				case (short)0xDF05: // 有效期
					// Two expiry layouts are accepted. An 8-byte value drops its first two bytes
					// and converts the remaining six through BcdUtil.hexToBytes. A 4-byte value
					// drops its first byte and copies the last three as they are. Any other length
					// leaves ExpDate unset.
					if(tagInfo[2]==8){
						byte[] expBuf=new byte[6];
						System.arraycopy(buffer, 2, expBuf, 0, 6);
						byte[] exp=BcdUtil.hexToBytes(expBuf,0,6,false);
						System.arraycopy(exp, 0, capkParam.ExpDate, 0, exp.length);
					}else if(tagInfo[2]==4){
						byte[] expBuf=new byte[3];
						System.arraycopy(buffer, 1, expBuf, 0, 3);
						System.arraycopy(expBuf, 0, capkParam.ExpDate, 0, 3);
					}
					break;

				case (short)0xDF02: // 模
					// A modulus longer than 248 bytes is refused before it is copied into Modul,
					// which rejects the whole key.
					if (length > 248)
					{
						return -1;
					}
					capkParam.ModulLen = length;
					System.arraycopy(buffer, 0, capkParam.Modul, 0, length);
					break;

				case (short)0xDF04: // 指数
					capkParam.ExponentLen = length;
					System.arraycopy(buffer, 0, capkParam.Exponent, 0, length);
					break;

				case (short)0xDF03: // 校验和
					System.arraycopy(buffer, 0, capkParam.CheckSum, 0, length);
					break;
			}
			// tagInfo[1]为值的起始位置，tagInfo[2]为值的长度
			i = tagInfo[1] + tagInfo[2];
			Logger.logInfo(EmvConfig.class,"TLVParse end i="+i);
			
		}
		
		int ret = coreManager.EmvAddCapk(capkParam);
		if (ret == 0)
		{
			TerminalSettings.getInstance().setCapkInit(true);
		}
		return ret;
	}

	/**
	 * Loads every AID table entry through addAid, calling getInstance first so that the core
	 * manager exists. A failing entry is only logged and loading moves on to the next, so a
	 * partial load is possible.
	 */
	public void writeAids()
	{
		Logger.logInfo(EmvConfig.class,"writeAid() >> ");
		EmvConfig emvconfig = EmvConfig.getInstance();
		for (int idx=0;idx<EmvParamTables.aidEntries.length;idx++)
		{
			String aidStringHex=EmvParamTables.aidEntries[idx];
			byte[] aidStringByte=aidStringHex.getBytes();
			// Rounds up for odd-length strings, e.g. 7 characters give 3 + 1 = 4 bytes.
			int aidLen=aidStringHex.length()/2+aidStringHex.length()%2;
			byte[] aidArray=new byte[aidLen];
			BcdUtil.hexToBytesInto(aidStringByte,0,aidStringHex.length(),aidArray,0,false);
			String SN=BcdUtil.bytesToHex(aidArray,aidLen);
			Logger.logInfo(EmvConfig.class, "AID["+idx+"]"+SN);
			int ret = emvconfig.addAid(aidArray,aidLen);
			if (ret != 0)
			{
				Logger.logWarn(EmvConfig.class, "AID["+idx+"] load failed, ret="+ret);
			}
		}
		
		Logger.logInfo(EmvConfig.class," END writeAid() %%%%%");
	}

	/**
	 * Same flow as writeAids but over the CAPK table; the locals named after AIDs here hold CAPK
	 * data.
	 */
	public void writeCapks()
	{
		Logger.logInfo(EmvConfig.class,"writeCapk() >> ");
		EmvConfig emvConfig = EmvConfig.getInstance();
		for (int idx=0;idx<EmvParamTables.capkEntries.length;idx++)
		{
			String aidStringHex=EmvParamTables.capkEntries[idx];
			byte[] aidStringByte=aidStringHex.getBytes();
			int aidLen=aidStringHex.length()/2+aidStringHex.length()%2;
			byte[] aidArray=new byte[aidLen];
			BcdUtil.hexToBytesInto(aidStringByte,0,aidStringHex.length(),aidArray,0,false);
			String SN=BcdUtil.bytesToHex(aidArray,aidLen);
			Logger.logInfo(EmvConfig.class, "CAPK["+idx+"]"+SN);
			int ret = emvConfig.addCapk(aidArray, aidLen);
			if (ret != 0)
			{
				Logger.logWarn(EmvConfig.class, "CAPK["+idx+"] load failed, ret="+ret);
			}
		}		
		
		Logger.logInfo(EmvConfig.class," END writeCapk() %%%%%");
	}

}
