/*
 * Wraps a DbSearcher so that each lookup stores the found region string in a thread-local slot and
 * returns the wrapper. A caller can then chain search(ip) with getters that split that string on
 * '|' into country, region, province, city and ISP fields. Results are kept per thread, so the
 * getters see only the last search made on the calling thread. As a Spring DisposableBean, it
 * closes the DbSearcher when the container destroys it.
 */
package org.lionsoul.ip2region;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.StringUtils;

/**
 * @description: ip2region 查询
 **/
public class Ip2regionSearcher implements DisposableBean {

    /**
     * 查询算法
     */
    public enum ALGORITHM {
        BTREE_SEARCH,       // btree 算法
        BINARY_SEARCH,      // 二分查找算法
        MEMORY_SEARCH       // 内存查询算法
    }

    /**
     * Last region string found by search on each thread; when it is empty or absent, toString and
     * every getter return an empty string.
     */
    private ThreadLocal<String> threadLocal = new ThreadLocal<>();

    // db 查询器
    private DbSearcher dbSearcher;

    public Ip2regionSearcher(DbSearcher dbSearcher) {
        this.dbSearcher = dbSearcher;
    }

    /**
     * 查询（默认 btree 算法）
     */
    public synchronized Ip2regionSearcher search(String ip) throws IOException {
        return search(ip, ALGORITHM.BTREE_SEARCH);
    }

    /**
     * 按指定算法查询
     */
    public synchronized Ip2regionSearcher search(String ip, ALGORITHM algorithm) throws IOException {
        DataBlock dataBlock = null;
        // The three enum values each map to one DbSearcher method, which returns a DataBlock or
        // null.
        switch (algorithm) {
            case BTREE_SEARCH:
                dataBlock = dbSearcher.btreeSearch(ip);
                break;
            case BINARY_SEARCH:
                dataBlock = dbSearcher.binarySearch(ip);
                break;
            case MEMORY_SEARCH:
                dataBlock = dbSearcher.memorySearch(ip);
                break;
        }
        // A search that finds nothing clears the thread's previous region.
        if (dataBlock != null) {
            threadLocal.set(dataBlock.getRegion());
        } else {
            threadLocal.remove();
        }
        return this;
    }

    @Override
    public String toString() {
        String d = threadLocal.get();
        if (StringUtils.isEmpty(d)) {
            return "";
        }
        return d;
    }

    /**
     * 获取国家
     */
    public String getCountry() {
        return getByIdx(0);
    }

    /**
     * 获取区域
     */
    public String getRegion() {
        return getByIdx(1);
    }

    /**
     * 获取省
     */
    public String getProvince() {
        return getByIdx(2);
    }

    /**
     * 获取城市
     */
    public String getCity() {
        return getByIdx(3);
    }

    /**
     * 获取运营商
     */
    public String getISP() {
        return getByIdx(4);
    }

    private String getByIdx(int i) {
        String d = threadLocal.get();
        if (StringUtils.isEmpty(d)) {
            return "";
        }
        // For a region such as "A|0|B|C|D", index 2 yields "B". The string needs at least i+1
        // fields, or get throws IndexOutOfBoundsException.
        List<String> list = Arrays.asList(StringUtils.delimitedListToStringArray(d, "|"));
        return list.get(i);
    }

    @Override
    public void destroy() throws Exception {
        dbSearcher.close();
        dbSearcher = null;
    }

}
