package com.valteza.fzdianda;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String fzdianda = "com.valteza.fzdianda";
    /**
     * The JPush message permission name is prefixed with the application id.
     */
    public static final String JPUSH_MESSAGE = "com.valteza.fzdianda.permission.JPUSH_MESSAGE";
  }
}
