/*
 * Identifies a contract by interface name, Version and Group, all final and set once in the
 * constructor. Equality, hash code and string form each combine all three parts.
 */
package com.alipay.sofa.runtime.model;

import com.alipay.sofa.runtime.api.Version;

public class ContractId {

    private final String     interfaceName;

    private final Version    version;

    private final Group      group;

    public ContractId(String interfaceName, Version version, Group group) {
        this.interfaceName = interfaceName;
        this.version = version;
        this.group = group;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public Version getVersion() {
        return version;
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ContractId)) {
            return false;
        }
        ContractId other = (ContractId) obj;
        // All three parts must match, and the version check compares full version strings.
        return this.interfaceName.equals(other.getInterfaceName())
               && this.version.equals(other.getVersion()) && this.group.equals(other.getGroup());
    }

    @Override
    public int hashCode() {
        // Equal parts give equal hashes, so this sum stays consistent with equals.
        return interfaceName.hashCode() + version.hashCode() + group.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, interface "a.B" with version "1.0" gives "a.B$1.0$" followed by the group's
        // string.
        sb.append(interfaceName).append("$").append(version.getFull()).append("$")
            .append(group.toString());
        return sb.toString();
    }

}
