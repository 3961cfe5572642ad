/*
 * Compile-time build constants: a debug switch, the build type and a common package name.
 */
package com.mellador.stat;

public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String COMMON_PACKAGE = "com.mellador.common";
    public static final String BUILD_TYPE = "release";
}
