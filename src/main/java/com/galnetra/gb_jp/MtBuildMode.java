/*
 * Keeps two process-wide build flags, master defaulting to true and develop to false, each
 * replaced by its setter.
 */
package com.galnetra.gb_jp;

public final class MtBuildMode {
    public static void setBuildDevelop(boolean develop) {
        developBuild = develop;
    }

    public static void setBuildMaster(boolean master) {
        masterBuild = master;
    }

    public static boolean masterBuild = true;
    public static boolean developBuild = false;
}
