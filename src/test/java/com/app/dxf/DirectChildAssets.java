package com.app.dxf;

import android.content.res.AssetManager;
import java.io.IOException;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric lists an APK's asset folder with every file path below it ("k21/catalog.json"), where a
 * device lists only its direct children ("k21"). This shadow keeps the device's form, so that
 * ComponentLibraryRepository finds its asset roots. Use with @Config(shadows = DirectChildAssets.class).
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class DirectChildAssets extends ShadowArscAssetManager14 {
    @Implementation(minSdk = 28)
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        return all == null ? null : Arrays.stream(all).map(p -> p.split("/")[0]).distinct().toArray(String[]::new);
    }
}
