/*
 * Checks that the SDK version reported by ServiceManager is new enough for an operation, and
 * throws a translated message when it is not. Both strings take a form like "1.2_21", and only the
 * integer after the underscore decides the outcome. Every exception, checked or not, leaves
 * through sneakyThrow, so callers need no throws clause.
 */
package app.emv;

import app.i18n.I18n;
import app.log.Logger;
import app.pinpad.ServiceManager;

public class SdkInit {
    /**
     * @param version 要求的SDK版本
     */
    public static void requireVersion(String version) {
        try {
            Logger.logInfo(DeviceContext.class, "validateSdkVersion");
            String[] versionT;
            String[] versionS;
            String[] codesT;
            String[] codesS;
            int l1;
            int l2;
            // A required version without both "." and "_" skips the check entirely, so null or
            // free-form input always passes.
            if (version != null && version.contains(".") && version.contains("_")) {
                if (ServiceManager.getInstence().sdkVersion == null || !ServiceManager.getInstence().sdkVersion.contains(".") || !ServiceManager.getInstence().sdkVersion.contains("_")) {
                    throw new Exception(I18n.getInstance().localize("不允许在低于" + version + "版本上执行此操作", "Not allowed to be below" + version + "this operation is performed on the version"));
                }
                versionT = version.split("_");
                versionS = ServiceManager.getInstence().sdkVersion.split("_");
                Logger.logInfo(DeviceContext.class, "versionT[0] " + versionT[0]);
                Logger.logInfo(DeviceContext.class, "versionS[0] " + versionS[0]);
                Logger.logInfo(DeviceContext.class, "versionT[1] " + versionT[1]);
                Logger.logInfo(DeviceContext.class, "versionS[1] " + versionS[1]);

                codesT = versionT[0].split(".");
                codesS = versionS[0].split(".");
                // A non-numeric part after the underscore throws NumberFormatException, which the
                // catch below rethrows unchanged.
                int versiondataT = Integer.parseInt(versionT[1]);
                int versiondataS = Integer.parseInt(versionS[1]);
                Logger.logInfo(DeviceContext.class, "versiondataT " + versiondataT);
                Logger.logInfo(DeviceContext.class, "versiondataS " + versiondataS);
                l1 = codesT.length;
                Logger.logInfo(DeviceContext.class, "versioncodesT.length " + l1);
                l2 = codesS.length;
                Logger.logInfo(DeviceContext.class, "versioncodesS.length " + l2);
                // Example: required "1.0_20" with device "1.2_20" or "1.2_21" passes, while
                // device "1.2_19" throws.
                if (versiondataS < versiondataT) {
                    throw new Exception(I18n.getInstance().localize("不允许在低于" + version + "版本上执行此操作", "Not allowed to be below" + version + "this operation is performed on the version"));
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    //以未检查的方式重新抛出原异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is erased, so this cast does nothing at run time and the original Throwable
        // propagates; the RuntimeException return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) t;
    }
}
