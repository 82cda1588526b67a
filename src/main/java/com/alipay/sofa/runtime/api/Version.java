/*
 * Holds a version as one string, full, and equals, hashCode, compareTo and toString all use only
 * that string. The deprecated numeric constructors build full by joining the parts with dots. The
 * string constructor stores its text unchanged and leaves major, minor and revision at 0 and build
 * null. parseVersion maps null or blank input to the shared emptyVersion.
 */
package com.alipay.sofa.runtime.api;

import com.google.common.base.Strings;

public class Version implements Comparable<Version> {

    @Deprecated
    private int          major;
    @Deprecated
    private int          minor;
    @Deprecated
    private int          revision;
    @Deprecated
    private String       build;
    private String       full;
    private static final String SEPARATOR       = ".";
    public static final Version emptyVersion     = new Version("1.0");

    public Version() {
        this("1.0.0.0");
    }

    @Deprecated
    public Version(int major, int minor, int revision) {
        this(major, minor, revision, null);
    }

    public Version(String version) {
        // No parsing happens here, so the deprecated numeric getters return 0 for string-built
        // versions.
        full = version;
    }

    @Deprecated
    public Version(int major, int minor, int revision, String build) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        // For example, (1, 2, 3, "beta") gives "1.2.3.beta", while a null or empty build gives
        // "1.2.3" and stores build as "".
        full = this.major + SEPARATOR + this.minor + SEPARATOR + this.revision;

        if (Strings.isNullOrEmpty(build)) {
            this.build = "";
        } else {
            this.build = build;
            full = full + SEPARATOR + this.build;
        }
    }

    @Deprecated
    public String getBuild() {
        return build;
    }

    public String getFull() {
        return full;
    }

    @Deprecated
    public int getMajor() {
        return major;
    }

    @Deprecated
    public int getMinor() {
        return minor;
    }

    @Deprecated
    public int getRevision() {
        return revision;
    }

    public static Version parseVersion(String version) {
        if (version == null)
            return emptyVersion;
        // Trimming turns " 2.0 " into "2.0", so whitespace-only input falls through to
        // emptyVersion.
        version = version.trim();
        if (version.length() == 0)
            return emptyVersion;
        return new Version(version);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Version)) {
            return false;
        }
        Version other = (Version) object;
        return full != null && full.equals(other.getFull());
    }

    @Override
    public int hashCode() {
        return full.hashCode();
    }

    @Override
    public int compareTo(Version other) {
        if (other == this) { // optimization
            return 0;
        }
        // This is plain String ordering, character by character, so "1.10" sorts before "1.9".
        return full.compareTo(other.full);
    }

    @Override
    public String toString() {
        return full;
    }
}
