/*
 * Stand-in for the Google Drive API's com.google.api.services.drive.model.File: a file's or
 * folder's metadata, as sent with create/update and returned by the stand-in Drive.
 */
package com.google.api.services.drive.model;

import java.util.List;
import java.util.Map;

/**
 * Unlike the real class, which extends GenericJson, this is a plain bean with no JSON keys, and no
 * fields beyond these seven can be set or read.
 */
public final class File {

    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;
    private String md5Checksum;
    private Long size;
    private Map<String, String> appProperties;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public List<String> getParents() {
        return parents;
    }

    public File setParents(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    public File setMd5Checksum(String md5Checksum) {
        this.md5Checksum = md5Checksum;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public File setSize(Long size) {
        this.size = size;
        return this;
    }

    public Map<String, String> getAppProperties() {
        return appProperties;
    }

    public File setAppProperties(Map<String, String> appProperties) {
        this.appProperties = appProperties;
        return this;
    }
}
