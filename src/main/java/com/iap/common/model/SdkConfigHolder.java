/*
 * Shares connection facts across the process through one instance held by the nested Holder class.
 * Its fields are mutable and are read and written directly; CommonUtils.createServiceIntent reads
 * connectPackage, for example.
 */
package com.iap.common.model;

/**
 * @description: Process-wide connection facts: how the client connected, to which provider app,
 * for which host package, and the remote config the service answered.
 */
public final class SdkConfigHolder {
    /**
     * "native" after an accepted bind, "h5" in web mode, "" before connecting or after the
     * service died.
     */
    public volatile String connectMode = "";
    /**
     * The provider package the bind intent targets.
     */
    public String connectPackage = "";
    /**
     * The host app's package name.
     */
    public String packageName = "";
    /**
     * The raw config JSON from the service's loadConfig answer.
     */
    public String originalJson;

    /**
     * Holder idiom: INSTANCE is created the first time Holder is used, and class initialisation
     * makes that happen once.
     */
    public static final class Holder {
        public static final SdkConfigHolder INSTANCE = new SdkConfigHolder();
    }
}
