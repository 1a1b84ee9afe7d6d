/*
 * Builds the ip2regionSearcher bean only when ip2region.enabled is true and the DbSearcher class
 * is on the classpath. The bound properties supply the db file path. That path is resolved against
 * the classpath and handed to a new DbSearcher, which is wrapped in an Ip2regionSearcher.
 */
package org.lionsoul.ip2region;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ResourceUtils;

/**
 * @description: ip2region 自动装配
 **/
@Configuration
@EnableConfigurationProperties({Ip2RegionProperties.class})
@ConditionalOnClass(DbSearcher.class)
public class Ip2RegionAutoConfiguration {
    private static final Log LOGGER = LogFactory.getLog(Ip2RegionAutoConfiguration.class);

    /**
     * Ip2region 默认查询对象
     */
    public static final String IP2REGION_DBSEARCHER_BEAN_NAME = "ip2regionSearcher";

    @Bean(name = IP2REGION_DBSEARCHER_BEAN_NAME)
    @ConditionalOnProperty(prefix = Ip2RegionProperties.PREFIX, name = "enabled", havingValue = "true")
    public Ip2regionSearcher autoIp2regionSearcher(@Autowired Ip2RegionProperties ip2RegionProperties) {
        try {
            // The configured dbfile is taken relative to the classpath. ResourceUtils.getFile
            // throws FileNotFoundException when it cannot resolve that location to a file on disk.
            File file = ResourceUtils.getFile("classpath:" + ip2RegionProperties.getDbfile());
            return new Ip2regionSearcher(new DbSearcher(new DbConfig(), file.getAbsolutePath()));
        } catch (DbMakerConfigException e) {

        } catch (FileNotFoundException e) {
            LOGGER.error("Ip2regionSearcher can not find db file in the path [" + ip2RegionProperties.getDbfile() + "]");
        }
        // Reached only after one of the catch blocks ran, so the factory method returns null
        // instead of a searcher.
        return null;
    }
}
