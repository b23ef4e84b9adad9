/*
 * Stores keys and their owner data as named entries in the PosSecurityManager key store. Entry
 * names come from gid and keyType, with key entries and owner entries using separate naming
 * schemes. Key bytes pass through wrap and unwrap on the way in and out. Owner lists are
 * serialised with ObjectStringCodec and stored as GBK text. ensureEncKey creates a 16-byte
 * ENCKEY.key entry when none is present and no key entries exist, while deleteAllPersistFiles
 * removes the key entries.
 */
package app.emv;

import app.i18n.I18n;
import app.log.Logger;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class KeyManager
{
	private static PedKeyWriter securityHelper = new PedKeyWriter();
	/**
	 * Key-store handle obtained once in the static initialiser and shared by every method.
	 */
	private static PosSecurityManager securityManager; 
	static
	{
		securityManager = PosSecurityManager.getDefault();
	}

	/**
	 * Reads the key entry named by getFileName and returns it through unwrap, or returns null when
	 * the store gives a non-zero code.
	 */
	public static byte[] loadKey(int gid, int keyType)
	{
		SdkInit.requireVersion("2.0.17_20161222");

		String fileName = getFileName(gid, keyType);
		PosByteArray pba = new PosByteArray();
		int ret = securityManager.PedGetKeyEntry(fileName, pba);
		Logger.logInfo(KeyManager.class, "SNK密钥获取成功");
		if (ret == 0)
		{
			return unwrap(pba.buffer);
		}
		return null;
	}

	/**
	 * Reads the owner entry named by getOwnerFileName, not the key entry. Returns the raw bytes,
	 * or null on a non-zero result; readKeyString and readOwnerList build on this method.
	 */
	public static byte[] readKeyBytes(int gid, int keyType)
	{
		SdkInit.requireVersion("2.0.17_20161222");

		String fileName = getOwnerFileName(gid, keyType);
		PosByteArray pba = new PosByteArray();
		int ret = securityManager.PedGetKeyEntry(fileName, pba);
		if (ret == 0)
		{
			return pba.buffer;
		}
		return null;
	}

	public static String readKeyString(int gid, int keyType)
	{
		byte[] keyBytes = readKeyBytes(gid, keyType);
		if (null == keyBytes)
		{
			return null;
		}
		try
		{
			// GBK matches the encoding that saveOwnerString writes with, so stored text reads back
			// unchanged.
			return new String(keyBytes, "GBK");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null when no owner entry can be read. Otherwise ObjectStringCodec turns the stored
	 * string back into the list that saveOwnerList wrote.
	 */
	public static List<Object> readOwnerList(int gid, int keyType)
	{
		String dataList = readKeyString(gid, keyType);
		Logger.logInfo(KeyManager.class, "data列表为 "+dataList);

		if (dataList == null)
		{
			return null;
		}

		return ObjectStringCodec.deserializeList(dataList);
	}

	public static String loadKeyString(int gid, int keyType)
	{
		byte[] keyBytes = loadKey(gid, keyType);
		if (null == keyBytes)
		{
			return null;
		}
		try
		{
			return new String(keyBytes, "GBK");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rejects null or strings shorter than 16 characters, then stores the GBK bytes through
	 * saveKey, which applies its own 16-byte minimum.
	 */
	public static boolean saveKeyString(int gid, int keyType, String key)
	{
		if (null == key || key.length() < 16)
		{
			Logger.logInfo(KeyManager.class, "SaveKey[密钥数据异常，为null或者不为8的倍数]");
			return false;
		}
		try
		{
			return saveKey(gid, keyType, key.getBytes("GBK"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes to the key entry named by getFileName after passing the bytes through wrap. Returns
	 * true only when the store returns 0; null or short input returns false without touching the
	 * store.
	 */
	public static boolean saveKey(int gid, int keyType, byte[] key)
	{
		SdkInit.requireVersion("2.0.17_20161222");
		Logger.logInfo(KeyManager.class, "SaveKey>>>>>>>");

		String fileName = getFileName(gid, keyType);

		if (null == key)
		{
			Logger.logInfo(KeyManager.class, "SaveKey[key == null]");
		}
		else
		{
			int tdlen=key.length;
			Logger.logInfo(KeyManager.class, "SaveKey[key.length] "+tdlen);
		}
		Logger.logInfo(KeyManager.class, "key ");

		if (null == key || key.length < 16)
		{
			Logger.logInfo(KeyManager.class, "SaveKey[密钥数据异常，为null或者小于16]");
			return false;
		}
		Logger.logInfo(KeyManager.class, "SaveKey[准备加密数据]");
		byte[] destData = wrap(key);
		int ret = securityManager.PedSetKeyEntry(fileName, destData);
		return ret == 0;
	}

	public static boolean saveOwnerString(int gid, int keyType, String owner)
	{
		if (null == owner)
		{
			Logger.logInfo(KeyManager.class, "SaveKeyOwner[密钥owner数据异常，为null]");
			return false;
		}
		try
		{
			return saveOwner(gid, keyType, owner.getBytes("GBK"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The list is logged through toString but stored in ObjectStringCodec form, so readOwnerList
	 * can rebuild it.
	 */
	public static boolean saveOwnerList(int gid, int keyType, List<Object> list)
	{
		if (list == null)
		{
			Logger.logInfo(KeyManager.class,"SaveKeyOwner[密钥owner数据异常，为null]");
			return false;
		}
		else
		{
			String listStr=list.toString();					
			Logger.logInfo(KeyManager.class, "owner列表为 "+listStr);
			return saveOwnerString(gid, keyType, ObjectStringCodec.serializeList(list));
		}		

	}

	/**
	 * Owner bytes are written as given, without wrap and with no check beyond null.
	 */
	public static boolean saveOwner(int gid, int keyType, byte[] owner)
	{
		SdkInit.requireVersion("2.0.17_20161222");

		String fileName = getOwnerFileName(gid, keyType);

		if (null == owner)
		{
			Logger.logInfo(KeyManager.class, "SaveKeyOwner[密钥owner数据异常，为null]");
			return false;
		}
		else
		{
			return securityManager.PedSetKeyEntry(fileName, owner) == 0;
		}

	}

	/**
	 * Keeps an existing ENCKEY.key only if it reads back with code 0 and exactly 16 bytes.
	 * Otherwise a new one is created only when no entry name contains a TLK, TMK, TAK, TDK, TEK or
	 * TPK suffix. Owner entries such as owner1TMK.key also match and block creation, but SNK
	 * entries do not.
	 */
	public static void ensureEncKey()
	{
		Logger.logInfo(KeyManager.class, "createEncFile");
		SdkInit.requireVersion("2.0.17_20161222");

		PosByteArray pba = new PosByteArray();
		int ret = securityManager.PedGetKeyEntry("ENCKEY.key", pba);
		if (ret == 0 && pba.len == 16)
		{
			Logger.logInfo(KeyManager.class, "已经存在ENCKEY文件");
			return;
		}
		boolean flag = true;
		String[] allFiles = securityManager.PedListKeyEntry("");
		if (allFiles != null)
		{
			int entries = allFiles.length;
			Logger.logInfo(KeyManager.class, "allFiles.length" + entries);
			// The loop keeps running after a match only to log names; a single match is enough to
			// block creation.
			for (String filename : allFiles)
			{
				Logger.logInfo(KeyManager.class,"deleteAllPersistFiles["+filename+"]");
				if (!isKeyFile(filename))
				{
					continue;
				}
				Logger.logInfo(KeyManager.class,"存在使用中的密钥文件,终端在format之前不创建安全保护密钥");
								
				flag = false;				
			}
			
		}
		if(flag)
			createEncKey();
	}

	/**
	 * SneakyThrows lets the checked Exception below leave without a throws clause, so callers of
	 * ensureEncKey receive it unchecked.
	 */
	@SneakyThrows
	private static void createEncKey()
	{
		SdkInit.requireVersion("2.0.17_20161222");
		Logger.logInfo(KeyManager.class, "createEncKey");

		// A result that is not exactly 16 bytes long counts as a failure, and nothing is stored.
		PosByteArray pba = securityHelper.generateRandom(16);
		Logger.logInfo(KeyManager.class,"保护密钥成功生成");
		if (pba.len != 16)
		{
			Logger.logInfo(KeyManager.class,"保护密钥生成失败");
			throw new Exception(I18n.getInstance().localize("保护密钥生成失败", "Failed to protect key generation"));
		}
		else
		{
			
			int ret = securityManager.PedSetKeyEntry("ENCKEY.key", pba.buffer);
			if (ret != 0)
			{
				Logger.logInfo(KeyManager.class,"保护密钥载入失败");
				throw new Exception(I18n.getInstance().localize("保护密钥载入失败", "Failed to protect key load"));
			}
			else
			{
				Logger.logInfo(KeyManager.class,"保护密钥载入成功!!!");
			}
		}
		

	}

	/**
	 * Deletes every entry that isKeyFile accepts, including the owner entries for those key types.
	 * SNK entries and ENCKEY.key stay in place.
	 */
	public static void deleteAllPersistFiles()
	{
		SdkInit.requireVersion("2.0.17_20161222");
		Logger.logInfo(KeyManager.class,"----deleteAllPersistFiles----");
		String[] needDeleteFiles = securityManager.PedListKeyEntry("");
		if (needDeleteFiles != null)
		{
			int entries = needDeleteFiles.length;
			Logger.logInfo(KeyManager.class, "needDeleteFiles.length" + entries);
			for (String filename : needDeleteFiles)
			{
				Logger.logInfo(KeyManager.class,"deleteAllPersistFiles["+filename+"]");
				if (!isKeyFile(filename))
				{
					continue;
				}
				Logger.logInfo(KeyManager.class,"执行删除");
				securityManager.PedDeleteKeyEntry(filename);
			}
		}
		else
		{
			Logger.logInfo(KeyManager.class,"needDeleteFiles为null");
		}
	}

	/**
	 * Builds the entry name as gid followed by a type suffix, e.g. gid 1 and keyType 2 give
	 * "1TMK.key". An unknown type gives "1.key", so all unknown types under one gid share a single
	 * entry.
	 */
	public static String getFileName(int gid, int keyType)
	{
		String fileName = gid+"";
		switch (keyType)
		{
			case 16:
				fileName += "SNK.key";
				break;
			case 1:
				fileName += "TLK.key";
				break;
			case 2:
				fileName += "TMK.key";
				break;
			case 3:
				fileName += "TPK.key";
				break;
			case 4:
				fileName += "TAK.key";
				break;
			case 5:
				fileName += "TDK.key";
				break;
			case 6:
				fileName += "TEK.key";
				break;
			default:
				Logger.logInfo(KeyManager.class, "getFileName[传入异常KeyType]");
				fileName += ".key";
				break;
		}
		Logger.logInfo(KeyManager.class,"getFileName >>>>>"+fileName);
		return fileName;
	}
	
	/**
	 * Uses the same suffixes as getFileName with an "owner" prefix, e.g. gid 1 and keyType 2 give
	 * "owner1TMK.key".
	 */
	public static String getOwnerFileName(int gid, int keyType)
	{
		String fileName = "owner"+gid;
		switch (keyType)
		{
			case 16:
				fileName += "SNK.key";
				break;
			case 1:
				fileName += "TLK.key";
				break;
			case 2:
				fileName += "TMK.key";
				break;
			case 3:
				fileName += "TPK.key";
				break;
			case 4:
				fileName += "TAK.key";
				break;
			case 5:
				fileName += "TDK.key";
				break;
			case 6:
				fileName += "TEK.key";
				break;
			default:
				Logger.logInfo(KeyManager.class, "getOwnerFileName[传入异常KeyType]");
				fileName += ".key";
				break;
		}
		Logger.logInfo(KeyManager.class, "getOwnerFileName >>>>>"+fileName);
		return fileName;
	}


    /**
     * Matches by substring, so any name containing one of these suffixes counts, whatever its
     * prefix.
     */
    private static boolean isKeyFile(String filename)
    {
        if (filename.contains("TLK.key")) {
			return true;
		}
        if (filename.contains("TMK.key")) {
			return true;
		}
        if (filename.contains("TAK.key")) {
			return true;
		}
        if (filename.contains("TDK.key")) {
			return true;
		}
        if (filename.contains("TEK.key")) {
			return true;
		}
        if (filename.contains("TPK.key")) {
			return true;
		}
        return false;
    }

	/**
	 * Returns the same array unchanged, as unwrap does, so keys are stored in the form they are
	 * given.
	 */
	private static byte[] wrap(byte[] key)
	{
		return key;
	}

	private static byte[] unwrap(byte[] encKey)
	{
		return encKey;
	}
}
