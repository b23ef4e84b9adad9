package security.keys;

import pkcs.KeyInputStream;
import params.KeyMaterial;
import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import encoding.KeyEncoder;
import encoding.KeyParser;
import asn1.AlgorithmParams;
import arrays.KeyUtil;

public class SerializedPrivateKey implements Key, PrivateKey {

    private transient AlgorithmParams keyParams;
    private transient KeyMaterial keyMaterial;

    public SerializedPrivateKey(KeyInputStream in) throws IOException {
        readFields(in);
    }

    private void readFields(KeyInputStream in) throws IOException {
        keyParams = in.getAlgorithmParams();
        keyMaterial = (KeyMaterial) KeyParser.parseKey(in);
    }


    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof SerializedPrivateKey)) {
            return false;
        }
        final SerializedPrivateKey other = (SerializedPrivateKey) o;
        return KeyUtil.areEqual(keyMaterial.getData(), other.keyMaterial.getData());
    }

    /**
     * Returns the standard algorithm name for this key.
     *
     * @return the name of the algorithm associated with this key.
     */
    @Override
    public final String getAlgorithm() {
        return "NH";
    }

    /**
     * Returns the encoded key, or null if it cannot be encoded.
     */
    @Override
    public byte[] getEncoded() {
        try {
            return KeyEncoder.encode(keyMaterial,keyParams).getEncoded();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the name of the encoding format of this key.
     *
     * @return the name of the encoding format.
     */
    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * Returns a hashcode value for this key.
     *
     * @return a hashcode value for this key.
     */
    @Override
    public int hashCode() {
        return KeyUtil.hashOf(keyMaterial.getData());
    }
}
