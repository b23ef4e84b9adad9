package app.emv;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** DES (8-byte key) or 3DES (16-byte key) ECB on hex text; mode 1 decrypts, 0 encrypts. */
public class DesUtil {

    public static String crypt(String data, String key, int mode) {
        try {
            byte[] k = HexUtil.hexStringToBytes(key, key.length());
            byte[] d = HexUtil.hexStringToBytes(data, data.length());
            Cipher c;
            if (k.length == 8) {
                c = Cipher.getInstance("DES/ECB/NoPadding");
                c.init(mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
            } else {
                byte[] k24 = new byte[24];
                System.arraycopy(k, 0, k24, 0, 16);
                System.arraycopy(k, 0, k24, 16, 8);
                c = Cipher.getInstance("DESede/ECB/NoPadding");
                c.init(mode == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            }
            byte[] r = c.doFinal(d);
            return HexUtil.toHexString(r, 0, r.length);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
