/*
 * Writes keys into the device security module through PosSecurityManager.PedWriteKey. It also
 * offers random bytes, DES and MAC calculation, erase, interval setting and card removal. Each
 * write builds a PedKeyInfo and a PedKcvInfo. The PedKeyInfo arguments come in the order
 * writeKeyWithMode logs them: source type, source index, destination type, destination index,
 * algorithm flag, length and data. The PedKcvInfo holds a check flag and a check buffer. Several
 * writers first make an auxiliary type 5 write and return its code if it is nonzero, so their main
 * write runs only after that write succeeds.
 */
package app.emv;

import android.os.Bundle;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import app.log.Logger;

public class PedKeyWriter {
    /**
     * Both managers are fetched once in the constructor and shared by every method. cardManager
     * serves only closeCardManager and removeContactlessCard.
     */
    private PosCardManager cardManager;
    private PosSecurityManager securityManager;

    public PedKeyWriter() {
        securityManager = PosSecurityManager.getDefault();
        cardManager = PosCardManager.getDefault();
        PosAccessoryManager.getDefault();
    }

    /**
     * 写入 TRK 密钥，并通过 writeKeyByIndex 写入索引 12
     */
    public int writeTrackKey(int keyIdx, byte[] keyData, int keyIdx2, byte[] pedCheck) {
        int pedKcvInfoFlag;
        // A null pedCheck turns the check off (flag 0) and is replaced by a fresh 5-byte array, so
        // PedKcvInfo still gets a buffer. A supplied pedCheck sets flag 1. Every writer below with
        // this branch follows the same rule.
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTRK 不校验 kcv");
            pedKcvInfoFlag = 0;
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTRK 校验 kcv");
            pedKcvInfoFlag = 1;
        }
        // The source is type 2 at index keyIdx and the destination is type 6 at fixed index 6,
        // with flag 0. keyIdx2 fills the length slot and is also the length given to the index-12
        // write.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                keyIdx,
                6,
                6,
                0,
                keyIdx2,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(pedKcvInfoFlag, pedCheck);
        // The type 5 write to index 12 runs first. A nonzero code from it is returned and the main
        // write is skipped. Nothing here undoes the index-12 write if the main write later fails.
        int extraRet = writeKeyByIndex(12, keyData, keyIdx2);
        if (extraRet != 0) {
            return extraRet;
        }
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /**
     * 写入 TRK 密钥（算法标志 32），并通过 writeKeyByIndexWithFlag 写入下一个索引
     */
    public int writeTrackKeyAtIndex(int keyIdx, int useFlag, byte[] keyData, int keyIdx2, byte[] pedCheck) {
        int pedKcvInfoFlag;
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTRK 不校验 kcv");
            pedKcvInfoFlag = 0;
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTRK 校验 kcv");
            pedKcvInfoFlag = 1;
        }
        // useFlag is the destination index and keyIdx the source index. With useFlag 3, the main
        // type 6 key goes to index 3, and the auxiliary flag-32 type 5 key from the same source
        // goes to index 4.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                keyIdx,
                6,
                useFlag,
                32,
                keyIdx2,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(pedKcvInfoFlag, pedCheck);
        int extraRet = writeKeyByIndexWithFlag(keyIdx, useFlag + 1, keyData, keyIdx2);
        if (extraRet != 0) {
            return extraRet;
        }
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeLoadKeyDefault(byte[] key, int kcvLen) {
        byte[] pedCheck = new byte[5];
        // The source is type 0, index 0, and the destination is type 5 at fixed index 12, with
        // flag 0 and no check. kcvLen fills the length slot.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(
                0,
                0,
                5,
                12,
                0,
                kcvLen,
                key);

        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, pedCheck);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int closeCardManager() {
        // Returns the close code of the card manager shared with removeContactlessCard.
        return this.cardManager.close();
    }

    /**
     * 生成随机数
     */
    public PosByteArray generateRandom(int randomLen) {
        PosByteArray pucOut = new PosByteArray();
        // PedGetRandom writes its output into pucOut, which is returned. The status code of the
        // call is not passed on.
        securityManager.PedGetRandom(randomLen, pucOut);
        return pucOut;
    }

    //非接卡移卡
    public int removeContactlessCard() {
        int retCode;
        Bundle extras = new Bundle();
        // The mode value 82 goes under the "picccard-mode" key of the Bundle handed to removeCard,
        // and the card manager's code is returned unchanged.
        extras.putInt("picccard-mode", 82);
        retCode = this.cardManager.removeCard(extras);
        return retCode;
    }

    /**
     * DES/3DES 算法加密或者加解密功能，失败时最多重试 3 次
     */
    public int calculateDes(int desIdx, int desFlag, byte[] key, byte[] outData, int mode) {
        // outData both seeds the working buffer and receives the result.
        PosByteArray posByteArray = new PosByteArray(outData, outData.length);
        int retCode = securityManager.PedCalDes(desIdx, mode, key, posByteArray);
        int index2 = 0;
        // After each negative result the thread sleeps 100 ms, then stops once three retries have
        // run. That allows at most four PedCalDes calls, at about 0, 100, 200 and 300 ms, and a
        // fourth failure costs one more sleep before giving up. A positive code ends the loop at
        // once without a copy.
        while (retCode < 0) {
            try {
                Thread.currentThread();
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (index2 >= 3) {
                break;
            }
            retCode = securityManager.PedCalDes(desIdx, mode, key, posByteArray);
            index2 = index2 + 1;
        }
        // Only a 0 code copies the result back. The copy length is the returned buffer's length,
        // so outData must be at least that long or arraycopy throws.
        if (retCode == 0) {
            System.arraycopy(posByteArray.buffer, 0, outData, 0, posByteArray.buffer.length);
        }
        return retCode;
    }

    /**
     * 清空密钥相关的内容
     */
    public int eraseKeys() {
        return securityManager.PedErase();
    }

    /**
     * 求mac的功能
     */
    public int calculateMac(int desIdx, int desFlag, byte[] key, byte[] outData, int mode) {
        PosByteArray posByteArray = new PosByteArray(outData, outData.length);
        // There is no retry here, unlike calculateDes: one PedGetMac call, and outData is
        // overwritten only on 0, under the same length rule.
        int retCode = securityManager.PedGetMac(desIdx, mode, key, posByteArray);
        if (retCode == 0) {
            System.arraycopy(posByteArray.buffer, 0, outData, 0, posByteArray.buffer.length);
        }
        return retCode;
    }

    /**
     * 设置间隔时间
     */
    public int setRetryInterval(int interval) {
        // The same interval goes into both arguments of PedSetIntervalTime.
        return securityManager.PedSetIntervalTime(interval, interval);
    }

    /**
     * 带行为模式的写密钥的功能，mode 为 0 时不传校验数据
     */
    public int writeKeyWithMode(int keySrc, int srcKeyNo, int keyType, int keyIdx, int flag, int keyLen, byte[] inData, int mode, byte[] check) {
        PedKcvInfo pedKcvInfo;
        byte[] pedCheck = check;
        Logger.logInfo(PedKeyWriter.class, "PedWriteKey:");
        Logger.logInfo(PedKeyWriter.class, "srcKeyType:"+keySrc+" srcKeyIdx:"+srcKeyNo+" dstKeyType:"+keyType+" dstKeyIdx:"+keyIdx+" algthflag:"
                +flag+" dstKeyLen:"+keyLen);
        Logger.logInfo(PedKeyWriter.class, "mode:"+mode);
        // The check bytes are logged in hex only when they are present.
        if (check != null) {
            String str = BcdUtil.bytesToHex(check, check.length);
            Logger.logInfo(PedKeyWriter.class, "aucCheckBufIn:"+str);
        }
        // mode doubles as the PedKcvInfo flag. With mode 0, any check passed in is swapped for a
        // fresh 5-byte array. A nonzero mode passes check unchanged, even when it is null.
        if (mode == 0) {
            pedCheck = new byte[5];
        }
        PedKeyInfo pedKeyInfo = new PedKeyInfo(keySrc, srcKeyNo, keyType, keyIdx, flag, keyLen, inData);
        pedKcvInfo = new PedKcvInfo(mode, pedCheck);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /**
     * 写密钥，密钥长度取 keyData 的长度
     */
    public int writeKeyWithOptionalKcv(int pedKeyType, int keyIdx, int keySrc, byte[] keyData, int kcvFlag, byte[] pedCheck) {
        // The argument order differs from the parameter list: keySrc becomes the source index,
        // pedKeyType the destination type and keyIdx the destination index. The length comes from
        // keyData.length, so a null keyData throws before any write.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                keySrc,
                pedKeyType,
                keyIdx,
                0,
                keyData.length,
                keyData);
        // kcvFlag is used as given. A null pedCheck only gets a 5-byte buffer and does not force
        // the flag to 0.
        if (pedCheck == null) {
            pedCheck = new byte[5];
        }
        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcvFlag, pedCheck);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeLoadKeyAlt(byte[] keyData, int keyIdx) {
        byte[] pedCheckIn = new byte[5];
        // The source is type 0, index 0, and the destination is type 5 at fixed index 9. keyIdx
        // fills the length slot.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0,
                0,
                5,
                9,
                0,
                keyIdx,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, pedCheckIn);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeDesKeyWithIndex(int desIdx, byte[] keyData, int keyIdx) {
        byte[] pedCheckIn = new byte[5];
        // This matches writeLoadKeyAlt except that the destination index is desIdx and the
        // algorithm flag is 32. keyIdx again fills the length slot.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(
                0,
                0,
                5,
                desIdx,
                32,
                keyIdx,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, pedCheckIn);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /**
     * 写入 TAK 密钥，并通过 writeTakKeyDirect 写入下一个索引
     */
    public int writeTakKey(int dstKeyIdx, int keyIdx, byte[] keyData, int keyLen, byte[] pedCheck) {
        int pedKcvInfoFlag;
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTAK 不校验 kcv");
            pedKcvInfoFlag = 0;
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTAK 校验 kcv");
            pedKcvInfoFlag = 1;
        }
        // The source is type 2 at dstKeyIdx and the destination is type 4 at keyIdx. With keyIdx
        // 2, the auxiliary writeTakKeyDirect call puts a type 5 key at index 3 from the same
        // source.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                dstKeyIdx,
                4,
                keyIdx,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(pedKcvInfoFlag, pedCheck);
        // Both descriptors are logged before either write, so they appear in the log even when the
        // auxiliary write fails.
        Logger.logInfo(PedKeyWriter.class, "[pedKeyInfo] = "+pedKeyInfo.toString());
        Logger.logInfo(PedKeyWriter.class, "[pedKcvInfo] = "+pedKcvInfo.toString());
        int extraRet = writeTakKeyDirect(dstKeyIdx, keyIdx+1, keyData, keyLen);
        if (extraRet != 0) {
            return extraRet;
        }
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    //写入 TAK 密钥，并通过 writeKeyByIndex 写入索引 11
    public int writeTakKeyWithKcv(int keyIdx, byte[] keyData, int keyLen, byte[] pedCheck) {
        int pedKcvInfoFlag;
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTAK 不校验 kcv");
            pedKcvInfoFlag = 0;
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTAK 校验 kcv");
            pedKcvInfoFlag = 1;
        }
        // The destination is fixed at type 4, index 2, read from source index keyIdx. The
        // auxiliary write below targets index 11 and takes its source from writeKeyByIndex, not
        // from keyIdx.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                keyIdx,
                4,
                2,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(pedKcvInfoFlag, pedCheck);
        int extraRet = writeKeyByIndex(11, keyData, keyLen);
        if (extraRet != 0) {
            return extraRet;
        }
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeTakKeyDefault(byte[] keyData, int keyLen) {
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0,
                0,
                4,
                2,
                0,
                keyLen,
                keyData);
        // The check buffer here is null rather than a fresh 5-byte array, and the flag is 0.
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, null);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /**
     * 写入 TAK 密钥（算法标志 32），并通过 writeKeyByIndexWithFlag 写入下一个索引
     */
    public int writeTakKeyIndexed(int useFlag, int dstKeyIdx, byte[] keyData, int keyLen, byte[] pedCheck) {
        int pedKcvInfoFlag;
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTAK 不校验 kcv");
            pedKcvInfoFlag = 0;
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTAK 校验 kcv");
            pedKcvInfoFlag = 1;
        }
        // useFlag is the source index and dstKeyIdx the destination. With dstKeyIdx 5, the type 4
        // key goes to 5 and the flag-32 type 5 key from writeKeyByIndexWithFlag goes to 6.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                useFlag,
                4,
                dstKeyIdx,
                32,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(pedKcvInfoFlag, pedCheck);
        int extraRet = writeKeyByIndexWithFlag(useFlag, dstKeyIdx + 1, keyData, keyLen);
        if (extraRet != 0) {
            return extraRet;
        }
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeTakKeyByIndex(int takKeyIdx, byte[] keyData, int keyLen) {
        byte[] pedCheck = new byte[5];
        // The source is type 0, index 0, and the destination is type 5 at takKeyIdx, with flag 0
        // and no check.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(
                0,
                0,
                5,
                takKeyIdx,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, pedCheck);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeTakKeyDirect(int tpkKeyIdx, int tpkKeyIdx2, byte[] keyData, int keyLen) {
        byte[] pedCheck = new byte[5];
        // Writes a type 5 key at tpkKeyIdx2 from source type 2, index tpkKeyIdx, with flag 0 and
        // no check. writeTakKey, writeTpkKeyLogged and writeTrkKeyLogged call it with their own
        // source index and their destination index plus one.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                tpkKeyIdx,
                5,
                tpkKeyIdx2,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, pedCheck);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    //源密钥索引固定为 1
    public int writeKeyByIndex(int dstKeyIdx, byte[] keyData, int keyLen) {
        byte[] pedCheck = new byte[5];
        // Writes a type 5 key at dstKeyIdx from source type 2 with flag 0 and no check.
        // writeTrackKey, writeTakKeyWithKcv and writeTpkKey use it for indexes 12, 11 and 10.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(
                0x02,
                1,
                5,
                dstKeyIdx,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, pedCheck);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeKeyByIndexWithFlag(int useFlag, int dstKeyIdx, byte[] keyData, int keyLen) {
        byte[] pedCheck = new byte[5];
        // This matches writeKeyByIndex except that the source index is useFlag and the algorithm
        // flag is 32. The three writers that call it pass their source index and their destination
        // index plus one.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(
                0x02,
                useFlag,
                5,
                dstKeyIdx,
                32,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, pedCheck);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeTmkKey(byte[] keyData, int takKeyIdx, int keyLen) {
        byte[] pedCheck = new byte[5];

        // The source is type 0, index 0, and the destination is type 2 at takKeyIdx, with flag 0
        // and no check. Both descriptors are logged before the write.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(
                0,
                0,
                2,
                takKeyIdx,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, pedCheck);
        Logger.logInfo(PedKeyWriter.class, "PedWriteTMK PedKeyInfo = "+pedKeyInfo.toString());
        Logger.logInfo(PedKeyWriter.class, "PedWriteTMK PedKcvInfo = "+pedKcvInfo.toString());
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /**
     * 写入 TMK 密钥（源密钥索引 64），并记录写入结果
     */
    public int writeTmkKeyLogged(byte[] keyData, int tmkKeyIdx, int keyLen, byte[] pedCheckIn) {
        int pedKcvInfoFlag;
        if (pedCheckIn == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTMK 不校验 kcv");
            pedKcvInfoFlag = 0;
            pedCheckIn = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTMK 校验 kcv");
            pedKcvInfoFlag = 1;
        }
        // The source type and the destination type are both 2, with the destination at tmkKeyIdx
        // and flag 0.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                64,
                2,
                tmkKeyIdx,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(pedKcvInfoFlag, pedCheckIn);
        Logger.logInfo(PedKeyWriter.class, "[pedKeyInfo] = "+pedKeyInfo.toString());
        Logger.logInfo(PedKeyWriter.class, "[pedKcvInfo] = "+pedKcvInfo.toString());
        int retCode = securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
        Logger.logInfo(PedKeyWriter.class, "[PedWriteTMK] = "+retCode);
        return retCode;
    }

    //带校验写主密钥
    public int writeTmkKeyWithKcv(byte[] keyData, int keyIdx, int keyLen, byte[] pedCheck) {
        int pedKcvInfoFlag;
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTMK 不校验 kcv");
            pedKcvInfoFlag = 0;
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTMK 校验 kcv");
            pedKcvInfoFlag = 1;
        }
        // The source is type 1, index 1, and the destination is type 2 at keyIdx, with flag 0. The
        // check flag follows whether pedCheck was given.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(
                1,
                1,
                2,
                keyIdx,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(pedKcvInfoFlag, pedCheck);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    public int writeTmkKeyDefault(byte[] keyData, int keyIdx, int keyLen) {
        byte[] pedCheckIn = new byte[5];
        // The source is type 0, index 0, and the destination is type 2 at keyIdx, with algorithm
        // flag 32 and no check.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(
                0,
                0,
                2,
                keyIdx,
                32,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, pedCheckIn);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    //写入主密钥，校验标志固定为 0
    public int writeTmkKeyNoLog(byte[] keyData, int keyIdx, int keyLen, byte[] pedCheck) {
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTMK 不校验 kcv");
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTMK 校验 kcv");
        }
        // The source is type 1, index 1, and the destination is type 2 with algorithm flag 32. A
        // supplied pedCheck still reaches PedKcvInfo.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(
                1,
                1,
                2,
                keyIdx,
                32,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, pedCheck);
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    //写入 TPK 密钥，并通过 writeTakKeyDirect 写入下一个索引
    public int writeTpkKeyLogged(int keyIdx, int tpkKeyIdx, byte[] keyData, int keyLen, byte[] pedCheck) {
        int kcvFlag;
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTPK 不校验 kcv");
            kcvFlag = 0;
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTPK 校验 kcv");
            kcvFlag = 1;
        }
        // The source is type 2 at keyIdx and the destination is type 3 at tpkKeyIdx. With
        // tpkKeyIdx 4, the auxiliary type 5 key lands at 5.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                keyIdx,
                3,
                tpkKeyIdx,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(kcvFlag, pedCheck);
        Logger.logInfo(PedKeyWriter.class, "[pedKeyInfo] = "+pedKeyInfo.toString());
        Logger.logInfo(PedKeyWriter.class, "[pedKcvInfo] = "+pedKcvInfo.toString());
        int extraRet = writeTakKeyDirect(keyIdx, tpkKeyIdx+1, keyData, keyLen);
        if (extraRet != 0) {
            return extraRet;
        }
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /**
     * 写入 TPK 密钥，并通过 writeKeyByIndex 写入索引 10
     */
    public int writeTpkKey(int tpkKeyIdx, byte[] keyData, int keyLen, byte[] pedCheck) {
        int pedKcvInfoFlag;
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTPK 不校验 kcv");
            pedKcvInfoFlag = 0;
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTPK 校验 kcv");
            pedKcvInfoFlag = 1;
        }
        // The destination is fixed at type 3, index 1, from source index tpkKeyIdx. The auxiliary
        // type 5 key always goes to index 10.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                tpkKeyIdx,
                3,
                1,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(pedKcvInfoFlag, pedCheck);
        int extraRet = writeKeyByIndex(10, keyData, keyLen);
        if (extraRet != 0) {
            return extraRet;
        }
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    /**
     * 写入 TPK 密钥（算法标志 32），并通过 writeKeyByIndexWithFlag 写入下一个索引
     */
    public int writeTpkKeyIndexed(int useFlag, int keyIdx, byte[] keyData, int keyLen, byte[] pedCheck) {
        int pedKcvInfoFlag;
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTPK 不校验 kcv");
            pedKcvInfoFlag = 0;
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTPK 校验 kcv");
            pedKcvInfoFlag = 1;
        }
        // This works like writeTakKeyIndexed with destination type 3: useFlag is the source index,
        // keyIdx the destination, and the flag-32 auxiliary key goes to keyIdx + 1.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                useFlag,
                3,
                keyIdx,
                32,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(pedKcvInfoFlag, pedCheck);
        int extraRet = writeKeyByIndexWithFlag(useFlag, keyIdx + 1, keyData, keyLen);
        if (extraRet != 0) {
            return extraRet;
        }
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }

    //写入 TRK 密钥，并通过 writeTakKeyDirect 写入下一个索引
    public int writeTrkKeyLogged(int dstKeyIdx, int keyIdx, byte[] keyData, int keyLen, byte[] pedCheck) {
        int pedKcvInfoFlag;
        if (pedCheck == null) {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTRK 不校验 kcv");
            pedKcvInfoFlag = 0;
            pedCheck = new byte[5];
        } else {
            Logger.logInfo(PedKeyWriter.class, "PedWriteTRK 校验 kcv");
            pedKcvInfoFlag = 1;
        }
        // The source is type 2 at dstKeyIdx and the destination is type 6 at keyIdx. The auxiliary
        // type 5 key goes to keyIdx + 1 and must succeed before this write runs.
        PedKeyInfo pedKeyInfo = new PedKeyInfo(0x02,
                dstKeyIdx,
                6,
                keyIdx,
                0,
                keyLen,
                keyData);
        PedKcvInfo pedKcvInfo = new PedKcvInfo(pedKcvInfoFlag, pedCheck);
        Logger.logInfo(PedKeyWriter.class, "[pedKeyInfo] = "+pedKeyInfo.toString());
        Logger.logInfo(PedKeyWriter.class, "[pedKcvInfo] = "+pedKcvInfo.toString());
        int extraRet = writeTakKeyDirect(dstKeyIdx, keyIdx + 1, keyData, keyLen);
        if (extraRet != 0) {
            return extraRet;
        }
        return securityManager.PedWriteKey(pedKeyInfo, pedKcvInfo);
    }
}
