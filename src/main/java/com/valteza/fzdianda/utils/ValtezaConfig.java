/*
 * Abstract configuration that lists the app's cache, home and download directories and its server
 * host, all supplied by a concrete subclass. getInstance returns the shared config inherited from
 * Config, cast to this type.
 */
package com.valteza.fzdianda.utils;

/**
 * 配置信息
 *
 */
public abstract class ValtezaConfig extends Config {


    public static ValtezaConfig getInstance() {
        // The cast throws ClassCastException if the stored config is some other Config subclass; a
        // null config is returned as null.
        return (ValtezaConfig) config;
    }

    /**
     * 缓存目录
     *
     * @return
     */
    public abstract String getCachePath();


    /**
     * 主目录
     *
     * @return
     */
    public abstract String getHomePath();


    /**
     * 下载目录
     *
     * @return
     */
    public abstract String getDownloadPath();

    /**
     * 书籍下载目录
     *
     * @return
     */
    public abstract String getBookDownloadPath();

    /**
     * 资源下载目录
     *
     * @return
     */
    public abstract String getResourceDownloadPath();

    /**
     * 课件下载目录
     *
     * @return
     */
    public abstract String getCoursewareDownloadPath();

    /**
     * 服务器地址
     * @return
     */
    public abstract String getHost();

}
