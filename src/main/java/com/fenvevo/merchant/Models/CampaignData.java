/*
 * Holds one campaign value and a type telling whether it is an amount or a percentage; the type is
 * null and the value 0.0 until set.
 */
package com.fenvevo.merchant.Models;

public class CampaignData
{
    protected Type mType;

    protected double mValue;

    public CampaignData() {
    }

    public Type getType() {
        return mType;
    }

    public double getValue() {
        return mValue;
    }

    public void setType(Type type) {
        this.mType = type;
    }

    public void setValue(double value) {
        this.mValue = value;
    }

    public enum Type
    {
        AMOUNT,
        PERCENTAGE
    }
}
