package com.easy.occlient;

import com.easy.occlient.net.Downloader;

import java.io.File;

public class LoaderLocalEZP {
    static private LoaderLocalEZP loaderLocalEZP;

    static synchronized public LoaderLocalEZP getInstent() {
        if (loaderLocalEZP == null) {
            loaderLocalEZP = new LoaderLocalEZP();
        }
        return loaderLocalEZP;
    }

    /**
     * The folder of the downloaded target images, ending with a separator.
     */
    public String getArTagetsFilePath() {
        return Downloader.targetsFullPath() + File.separator;
    }
}
