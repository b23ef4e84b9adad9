package app.emv;

/** The log tag of the SDK version check. */
public class DeviceContext {
}
