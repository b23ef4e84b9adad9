package app.emv;

/**
 * The default EMV tables EmvConfig loads into the kernel, each entry a hex TLV string.
 * aidEntries: the UnionPay applications (debit, credit, quasi-credit, electronic cash) with the
 * usual terminal action codes, limits and online PIN support. capkEntries: none are shipped here;
 * the CA public keys are loaded with Pboc.updateRID.
 */
public class EmvParamTables {

    private static final String AID_PARAMS = "DF010100" + "9F08020020" + "DF1105D84000A800" + "DF1205D84004F800"
            + "DF13050010000000" + "9F1B0400000000" + "DF150400000000" + "DF160199" + "DF170199"
            + "DF14039F3704" + "DF180101" + "DF1906000000100000" + "DF2006000000100000" + "DF2106000000100000";

    public static final String[] aidEntries = {
            "9F0608A000000333010101" + AID_PARAMS,
            "9F0608A000000333010102" + AID_PARAMS,
            "9F0608A000000333010103" + AID_PARAMS,
            "9F0608A000000333010106" + AID_PARAMS,
    };

    public static final String[] capkEntries = {};
}
