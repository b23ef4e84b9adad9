/*
 * Holds input validation rules: a type (phone or Luhn), an optional phone spec, a full regex and a
 * while-typing regex, error texts and a matches string. Each regex string is compiled into a
 * Pattern on first request and cached in its own field. The setters should therefore run before
 * the first getRegexPattern or getRegexWhileTypingPattern call, because setting a regex afterwards
 * leaves the cached pattern in place.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Validation implements Serializable {
    private String mErrorDuringTyping;
    private String mErrorMessage;
    private String mMatches;
    /**
     * A Boolean, so isOptional returns null until setOptional has been called.
     */
    private Boolean mOptional;
    private PhoneSpec mPhoneSpec;
    private String mRegex;
    private String mRegexDuringTyping;
    private Pattern mRegexPattern;
    private Pattern mRegexTypingPattern;
    private Type mType;

    public enum Type {
        PHONE,
        LUHN
    }

    public String getErrorDuringTyping() {
        return this.mErrorDuringTyping;
    }

    public String getErrorMessage() {
        return this.mErrorMessage;
    }

    public String getMatches() {
        return this.mMatches;
    }

    public PhoneSpec getPhoneSpec() {
        return this.mPhoneSpec;
    }

    public String getRegex() {
        return this.mRegex;
    }

    public String getRegexDuringTyping() {
        return this.mRegexDuringTyping;
    }

    public Pattern getRegexPattern() {
        // Compiles only when a regex exists and no pattern is cached yet. With no regex it returns
        // null, and an invalid regex throws PatternSyntaxException on every call, since nothing
        // gets cached.
        if (!(this.mRegex == null || this.mRegexPattern != null)) {
            this.mRegexPattern = Pattern.compile(this.mRegex);
        }
        return this.mRegexPattern;
    }

    public Pattern getRegexWhileTypingPattern() {
        // Same caching rule as getRegexPattern, applied to the while-typing regex and its own
        // cache field.
        if (!(this.mRegexDuringTyping == null || this.mRegexTypingPattern != null)) {
            this.mRegexTypingPattern = Pattern.compile(this.mRegexDuringTyping);
        }
        return this.mRegexTypingPattern;
    }

    public Type getType() {
        return this.mType;
    }

    public Boolean isOptional() {
        return this.mOptional;
    }

    protected void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    protected void setMatches(String matches) {
        this.mMatches = matches;
    }

    protected void setOptional(boolean optional) {
        this.mOptional = Boolean.valueOf(optional);
    }

    protected void setRegex(String regex) {
        this.mRegex = regex;
    }

    protected void setRegexDuringTyping(String regexDuringTyping) {
        this.mRegexDuringTyping = regexDuringTyping;
    }

    protected void setType(Type type) {
        this.mType = type;
    }

    public String toString() {
        return new StringBuffer("Validation{").append("optional='").append(this.mOptional).append('\'').append(", type='").append(this.mType).append('\'').append(", regex='").append(this.mRegex).append('\'').append(", regexDuringTyping='").append(this.mRegexDuringTyping).append('\'').append(", errorMessage='").append(this.mErrorMessage).append('\'').append(", matches='").append(this.mMatches).append('\'').append('}').toString();
    }
}
