package com.valteza.fzdianda.utils;

/**
 * The app's configuration: the instance made last registers itself and is returned by the
 * subclasses' getInstance().
 */
public abstract class Config {
    protected static Config config;

    public Config() {
        config = this;
    }

    public abstract String getString(int id);

    public abstract String getDatabaseDir();
}
