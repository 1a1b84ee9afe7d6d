/*
 * Checks that the Spring auto-configuration creates an Ip2regionSearcher bean only when ip2region
 * is enabled and its db file is found, and that the searcher's lookups and lifecycle behave as
 * expected. Before any test runs, writeDb builds a small db from ROWS and writes it to the test
 * classpath root, where the enabled runner's dbfile property points. Each test then starts its own
 * context from one of the two runners.
 */
package org.lionsoul.ip2region;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Configuration;

@ExtendWith(OutputCaptureExtension.class)
class Ip2RegionAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    /** Ranges of the test db, sorted; 1.0.1.0 - 1.0.1.255 lies in no range. */
    private static final String[][] ROWS = {
            {"1.0.0.0", "1.0.0.255", "中国|0|广东省|深圳市|电信"},
            {"1.0.2.0", "1.0.3.255", "中国|华东|浙江省|杭州市|移动"},
            {"8.8.8.0", "8.8.8.255", "美国|0|加利福尼亚|0|谷歌"},
    };

    /**
     * No ip2region.enabled property here, so this runner shows the default, disabled behaviour.
     */
    private final ApplicationContextRunner app = new ApplicationContextRunner().withUserConfiguration(App.class);

    private final ApplicationContextRunner enabled = app.withPropertyValues("ip2region.enabled=true",
            "ip2region.dbfile=test-ip2region.db");

    /** Writes an ip2region v1 db of ROWS at the test classpath root. */
    @BeforeAll
    static void writeDb() throws Exception {
        // The file opens with two 4-byte pointers (first and last index block), then the header
        // block, so record data begins after both.
        int dataStart = 8 + new DbConfig().getTotalHeaderSize();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each index block takes 12 bytes: start ip, end ip and data pointer.
        byte[] index = new byte[ROWS.length * 12];
        for (int i = 0; i < ROWS.length; i++) {
            byte[] region = ROWS[i][2].getBytes(UTF_8);
            Util.writeIntLong(index, i * 12, Util.ip2long(ROWS[i][0]));
            Util.writeIntLong(index, i * 12 + 4, Util.ip2long(ROWS[i][1]));
            // The pointer packs the record length into the top 8 bits and its file offset into the
            // low 24. For row 0 the region is 35 UTF-8 bytes, so the length is 39 (with the city
            // id) and the offset is dataStart.
            Util.writeIntLong(index, i * 12 + 8, ((4L + region.length) << 24) | (dataStart + data.size()));
            data.write(new byte[4]); // city id
            data.write(region);
        }
        // Index blocks follow the data, so their start is only known once every record is written.
        int indexStart = dataStart + data.size();
        byte[] file = new byte[indexStart + index.length];
        Util.writeIntLong(file, 0, indexStart);
        // Points at the start of the last 12-byte block, not past the end of the index.
        Util.writeIntLong(file, 4, indexStart + index.length - 12);
        for (int i = 0; i < ROWS.length; i++) {
            // Header block entries are 8 bytes each: a range's start ip and the offset of its
            // index block.
            Util.writeIntLong(file, 8 + i * 8, Util.ip2long(ROWS[i][0]));
            Util.writeIntLong(file, 12 + i * 8, indexStart + i * 12);
        }
        System.arraycopy(data.toByteArray(), 0, file, dataStart, data.size());
        System.arraycopy(index, 0, file, indexStart, index.length);
        Files.write(Paths.get(Ip2RegionAutoConfigurationTest.class.getResource("/").toURI())
                .resolve("test-ip2region.db"), file);
    }

    @Test
    void searcherBeanOnlyWhenEnabledAndDbFound(CapturedOutput output) {
        // Enabled with an existing file yields the searcher bean under the name ip2regionSearcher.
        enabled.run(ctx -> assertThat(ctx).getBean("ip2regionSearcher").isInstanceOf(Ip2regionSearcher.class));
        app.withPropertyValues("ip2region.dbfile=test-ip2region.db")
                .run(ctx -> assertThat(ctx).doesNotHaveBean(Ip2regionSearcher.class));
        // A missing db file must not fail startup; the bean is just left out and the reason is
        // logged.
        enabled.withPropertyValues("ip2region.dbfile=missing.db").run(ctx -> {
            assertThat(ctx).hasNotFailed();
            assertThat(ctx.getBeansOfType(Ip2regionSearcher.class)).isEmpty();
        });
        assertThat(output).contains("can not find db file in the path [missing.db]");
    }

    @Test
    void defaultSearchGivesTheFieldsOfTheRecord() {
        enabled.run(ctx -> {
            Ip2regionSearcher searcher = ctx.getBean(Ip2regionSearcher.class).search("1.0.2.7");
            assertThat(searcher.getCountry()).isEqualTo("中国");
            assertThat(searcher.getRegion()).isEqualTo("华东");
            assertThat(searcher.getProvince()).isEqualTo("浙江省");
            assertThat(searcher.getCity()).isEqualTo("杭州市");
            assertThat(searcher.getISP()).isEqualTo("移动");
            assertThat(searcher.toString()).isEqualTo(ROWS[1][2]);
        });
    }

    @Test
    void everyAlgorithmFindsEachRangeUpToItsEnds() {
        enabled.run(ctx -> {
            Ip2regionSearcher searcher = ctx.getBean(Ip2regionSearcher.class);
            for (Ip2regionSearcher.ALGORITHM algorithm : Ip2regionSearcher.ALGORITHM.values()) {
                for (String[] row : ROWS) {
                    // Both the first and the last ip of each range are looked up, so an off-by-one
                    // at a range end fails here.
                    assertThat(searcher.search(row[0], algorithm).toString()).as(algorithm + " " + row[0])
                            .isEqualTo(row[2]);
                    assertThat(searcher.search(row[1], algorithm).toString()).as(algorithm + " " + row[1])
                            .isEqualTo(row[2]);
                }
            }
        });
    }

    @Test
    void gettersAreEmptyBeforeSearchAndAfterAMiss() {
        enabled.run(ctx -> {
            Ip2regionSearcher searcher = ctx.getBean(Ip2regionSearcher.class);
            assertThat(searcher.toString()).isEmpty();
            assertThat(searcher.getCountry()).isEmpty();
            assertThat(searcher.getISP()).isEmpty();
            for (Ip2regionSearcher.ALGORITHM algorithm : Ip2regionSearcher.ALGORITHM.values()) {
                // A hit comes first so that the following miss, in the gap between the first two
                // rows, proves an earlier result is cleared.
                searcher.search("8.8.8.8", algorithm);
                assertThat(searcher.search("1.0.1.9", algorithm).getProvince()).as(algorithm.name()).isEmpty();
            }
        });
    }

    @Test
    void closingTheContextReleasesTheFile() {
        enabled.run(ctx -> {
            Ip2regionSearcher searcher = ctx.getBean(Ip2regionSearcher.class);
            ctx.close();
            // After close the db file is released, so a later search throws instead of returning
            // stale data.
            assertThatThrownBy(() -> searcher.search("1.0.0.1")).isInstanceOf(Exception.class);
        });
    }
}
