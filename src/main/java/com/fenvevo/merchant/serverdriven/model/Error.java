/*
 * Holds an error returned with a server response: a numeric code, a message and an optional Data
 * payload. Data can carry a title, a field ref, per-field validation entries and a Proposal, which
 * pairs a Directive with a Confirmation. Every member is set through plain setters with no checks,
 * so any of them may be null. hasProposal is the only null-safe shortcut down to the nested
 * Proposal. All three types are Serializable, so the whole tree travels as one object.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class Error implements Serializable {
    private int     mCode;
    private Data    mData;
    private String  mMessage;

    public int getCode() {
        return mCode;
    }

    public Data getData() {
        return mData;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Returns false when Data is missing or has no Proposal, so callers can test first and then
     * call getData().getProposal() without null checks of their own.
     */
    public boolean hasProposal() {
        if (getData() == null) {
            return false;
        }
        return getData().getProposal() != null;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public void setData(Data data) {
        mData = data;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    @Override
    public String toString() {
        return new StringBuffer("Error{").append("code=").append(mCode).append(", data=").append(mData)
                .append(", message='").append(mMessage).append('\'').append('}').toString();
    }

    public static class Data implements Serializable {
        private String                  mFieldRef;
        /**
         * One entry per failing field; each FieldValidation names its field by ref string, and the
         * list itself may be null.
         */
        private List<FieldValidation>   mFieldValidations;
        private String                  mMessage;
        private Proposal                mProposal;
        private String                  mTitle;

        public String getFieldRef() {
            return mFieldRef;
        }

        public List<FieldValidation> getFieldValidations() {
            return mFieldValidations;
        }

        public String getMessage() {
            return mMessage;
        }

        public Proposal getProposal() {
            return mProposal;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setFieldRef(String mFieldRef) {
            this.mFieldRef = mFieldRef;
        }

        public void setFieldValidations(List<FieldValidation> mFieldValidations) {
            this.mFieldValidations = mFieldValidations;
        }

        public void setMessage(String mMessage) {
            this.mMessage = mMessage;
        }

        public void setProposal(Proposal mProposal) {
            this.mProposal = mProposal;
        }

        public void setTitle(String mTitle) {
            this.mTitle = mTitle;
        }

        @Override
        public String toString() {
            return "Data{" + "fieldRef='" + mFieldRef + '\'' + ", fieldValidations=" + mFieldValidations
                    + ", message='" + mMessage + '\'' + ", title='" + mTitle + '\'' + ", proposal=" + mProposal + '}';
        }
    }

    public static class Proposal implements Serializable {
        /**
         * Package-private, so same-package code can assign these directly as well as through the
         * setters.
         */
        Confirmation    mConfirmation;
        Directive       mDirective;

        public Confirmation getConfirmation() {
            return mConfirmation;
        }

        public Directive getDirective() {
            return mDirective;
        }

        public void setConfirmation(Confirmation mConfirmation) {
            this.mConfirmation = mConfirmation;
        }

        public void setDirective(Directive mDirective) {
            this.mDirective = mDirective;
        }

        @Override
        public String toString() {
            return "Proposal{" + "directive=" + mDirective + ", confirmation=" + mConfirmation + '}';
        }
    }
}
