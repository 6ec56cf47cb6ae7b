package com.lanvoza.listener;

import com.lanvoza.tools.CollectionViewer;

public interface UploadListener {
    /**
     * Called with the CollectionViewer that is to be reloaded.
     */
    public void reload(CollectionViewer cv);
}
