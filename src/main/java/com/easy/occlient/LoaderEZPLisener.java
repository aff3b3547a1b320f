package com.easy.occlient;

/**
 * Result of copying an EZP package out of the assets: its absolute path, or fail.
 */
public interface LoaderEZPLisener {
    void onSucess(String ezpPathAbsolute);

    void fail();
}
