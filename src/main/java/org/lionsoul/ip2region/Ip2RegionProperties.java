/*
 * Holds the ip2region.* settings that Spring Boot binds through the setters. The
 * auto-configuration checks enabled through its property condition and reads dbfile as a
 * classpath-relative path to the database.
 */
package org.lionsoul.ip2region;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @description: ip2region属性
 **/
@ConfigurationProperties(prefix = Ip2RegionProperties.PREFIX)
public class Ip2RegionProperties {
    /**
     * 配置前缀
     */
    public static final String PREFIX = "ip2region";
    /**
     * 是否开启ip2region
     */
    private boolean enabled = false;
    /**
     * ip2region db 位置
     */
    private String dbfile;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDbfile() {
        return dbfile;
    }

    public void setDbfile(String dbfile) {
        this.dbfile = dbfile;
    }
}
