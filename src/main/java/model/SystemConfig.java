package model;

/**
 * One SYSTEM_CONFIG row: a named setting (the initializer values) and when it was stored.
 */
public class SystemConfig {
    private String id;
    private String configName;
    private String configValue;
    private String createdDate;

    public SystemConfig(String id, String configName, String configValue, String createdDate) {
        this.id = id;
        this.configName = configName;
        this.configValue = configValue;
        this.createdDate = createdDate;
    }

    public String getConfigName() {
        return configName;
    }

    public String getConfigValue() {
        return configValue;
    }

    public String getCreatedDate() {
        return createdDate;
    }
}
