/*
 * The constructor receives reader settings but stores no fields, so instances carry no state.
 */
package config;

import java.util.HashMap;

import sdk.ReaderSettings;

public class ConfigHolder {

    public ConfigHolder(ReaderSettings readerSettings) {
        super();
        new HashMap<>();
    }

}
