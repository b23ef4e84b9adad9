/*
 * The reader settings that a ConfigHolder is made from.
 */
package sdk;

public class ReaderSettings {
}
