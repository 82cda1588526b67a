/* Stand-in for the outside config registry client (not served by any registry): the base of publisher and subscriber registrations. */
package com.alipay.config.client.registration;

/**
 * What a publisher or subscriber registration holds, a name, the data id and group (DEFAULT_GROUP
 * when none is set).
 */
abstract class Registration {

    private final String name;

    private final String dataId;

    private String       group = "DEFAULT_GROUP";

    private String       appName;

    private String       instanceId;

    Registration(String name, String dataId) {
        this.name = name;
        this.dataId = dataId;
    }

    public String getDataId() {
        return dataId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
