package com.fenrato.metric.models;

/**
 * Software license entry: a library name and its license text. It is a plain object and is not
 * persisted.
 */
public class SoftwareLicenseItem {

    private String mName;
    private String mLicense;

    public SoftwareLicenseItem(String name, String license) {
        this.mName = name;
        this.mLicense = license;
    }

    public String getName() {
        return mName;
    }

    public String getLicense() {
        return mLicense;
    }
}
