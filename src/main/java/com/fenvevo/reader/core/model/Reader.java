/*
 * Value object describing a card reader: its type, address, name, service UUID and main software
 * version. It also holds two flags derived from the service UUID through CardReaderHelper. The
 * main constructor computes the flags once, and with no setters they never change afterward. The
 * deprecated constructor takes both flags from the caller instead, without checking them against
 * the UUID. Type maps each reader kind to a fixed lowercase name.
 */
package com.fenvevo.reader.core.model;

import com.fenvevo.reader.core.CardReaderHelper;

import java.util.UUID;

public class Reader {
    private String mAddress;
    private boolean mIsGarneTecCSR;
    private boolean mIsGarneTecWuble;
    private String mMainSoftwareVersion;
    private String mName;
    private Type mReaderType;
    private UUID mServiceUUID;

    public Reader(Type readerType, String address, String name, UUID serviceUUID, String mainSoftwareVersion) {
        new StringBuilder("Constructing a Reader: readerType = [").append(readerType).append("], address = [").append(address).append("], name = [").append(name).append("], serviceUUID = [").append(serviceUUID).append("], mainSoftwareVersion = [").append(mainSoftwareVersion).append(']');
        this.mReaderType = readerType;
        this.mAddress = address;
        this.mName = name;
        this.mServiceUUID = serviceUUID;
        this.mMainSoftwareVersion = mainSoftwareVersion;
        // These calls read mServiceUUID through getServiceUUID, so they must stay after the field
        // assignments. If moved earlier, they would see a null UUID.
        this.mIsGarneTecWuble = isGarneTecWuble();
        this.mIsGarneTecCSR = isGarneTecCSR();
    }

    /**
     * Delegates to CardReaderHelper with the stored UUID. The constructor caches the result in
     * mIsGarneTecCSR, and the public getter returns that cached value.
     */
    private boolean isGarneTecCSR() {
        return CardReaderHelper.isGarneTecCSR(getServiceUUID());
    }

    private boolean isGarneTecWuble() {
        return CardReaderHelper.isGarneTecWuble(getServiceUUID());
    }

    public String getAddress() {
        return this.mAddress;
    }

    public boolean getIsGarneTecCSR() {
        return this.mIsGarneTecCSR;
    }

    public boolean getIsGarneTecWuble() {
        return this.mIsGarneTecWuble;
    }

    public String getMainSoftwareVersion() {
        return this.mMainSoftwareVersion;
    }

    public String getName() {
        return this.mName;
    }

    public Type getReaderType() {
        return this.mReaderType;
    }

    public UUID getServiceUUID() {
        return this.mServiceUUID;
    }

    /**
     * Each constant carries a fixed name string; for example, THREE_G maps to "3g" and
     * PIN_PLUS_LITE maps to "pin+ lite".
     */
    public enum Type {
        PIN_PLUS("pin+"),
        PIN_PLUS_LITE("pin+ lite"),
        AIR("air"),
        AIR_LITE("air lite"),
        THREE_G("3g"),
        SOLO("solo");
        
        private String mSumUpName;

        Type(String sumUpName) {
            this.mSumUpName = sumUpName;
        }

        @Deprecated
        public final String getSumUpName() {
            return this.mSumUpName;
        }
    }

    /**
     * Stores the caller's flags as given. A reader built here can therefore report flags that
     * differ from what CardReaderHelper would derive from the same UUID.
     */
    @Deprecated
    public Reader(Type readerType, String address, String name, UUID serviceUUID, String mainSoftwareVersion, boolean isGarneTecWuble, boolean isGarneTecCSR) {
        new StringBuilder("Constructing a Reader from migration or shadow object if no Reader previously set locally: readerType = [").append(readerType).append("], address = [").append(address).append("], name = [").append(name).append("], serviceUUID = [").append(serviceUUID).append("], mainSoftwareVersion = [").append(mainSoftwareVersion).append("], isGarneTecWuble = [").append(isGarneTecWuble).append("], isGarneTecCSR = [").append(isGarneTecCSR).append("]");
        this.mReaderType = readerType;
        this.mAddress = address;
        this.mName = name;
        this.mServiceUUID = serviceUUID;
        this.mMainSoftwareVersion = mainSoftwareVersion;
        this.mIsGarneTecWuble = isGarneTecWuble;
        this.mIsGarneTecCSR = isGarneTecCSR;
    }
}
