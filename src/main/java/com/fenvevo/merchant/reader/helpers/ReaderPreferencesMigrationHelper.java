/*
 * Moves a reader saved under legacy preference keys into the single Reader record kept by
 * ReaderPreferencesManager. Callers first check shouldDoMigration, which is true while a legacy
 * address is stored. They then call doMigration, which builds a Reader from the legacy type,
 * address, name and two flags, saves it, and clears the legacy keys.
 */
package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;

import javax.inject.Inject;

import m3.Reader;

public class ReaderPreferencesMigrationHelper {

    private ReaderPreferencesManager mReaderPreferencesManager;

    @Inject
    public ReaderPreferencesMigrationHelper() {
        mReaderPreferencesManager = new ReaderPreferencesManager();
    }

    /**
     * Lets a caller supply the manager instead of the default one that the injected constructor
     * creates.
     */
    public ReaderPreferencesMigrationHelper(ReaderPreferencesManager readerPreferencesManager) {
        mReaderPreferencesManager = readerPreferencesManager;
    }

    public boolean shouldDoMigration() {
        return mReaderPreferencesManager.getReaderAddressLegacy() != null;
    }

    public void doMigration() {
        Reader.Type type = mReaderPreferencesManager.getReaderTypeLegacy();
        String address = mReaderPreferencesManager.getReaderAddressLegacy();
        String name = mReaderPreferencesManager.getReaderNameLegacy();
        boolean wubleReader = mReaderPreferencesManager.getGarneTecIsWubleReader();
        boolean pinCsrReader = mReaderPreferencesManager.getGarneTecIsPinCSRReader();

        Reader reader = new Reader(type, address, name, null, null, wubleReader, pinCsrReader);
        mReaderPreferencesManager.setReader(reader);

        // Legacy keys are cleared only after setReader returns, so if saving throws, the keys stay
        // in place for another attempt.
        clearLegacyPreferences();
    }

    private void clearLegacyPreferences() {
        mReaderPreferencesManager.clearReaderLegacyPreferences();
    }
}
