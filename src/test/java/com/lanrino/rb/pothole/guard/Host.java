/*
 * Registers the key store provider and a media store content provider under authority media, for
 * tests to call before building activities.
 */
package com.lanrino.rb.pothole.guard;

import org.robolectric.Robolectric;

import host.AndroidKeyStoreProvider;
import host.MediaStoreProvider;

/**
 * The host's part, as a phone provides it: the device's key store and media store stand-ins.
 */
public class Host {
    public static void register() {
        AndroidKeyStoreProvider.register();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }
}
