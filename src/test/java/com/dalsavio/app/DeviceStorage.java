/*
 * mount builds a mounted StorageVolume for the folder, gives StatFs matching capacity figures,
 * then has DownloadUtils reread its volume paths, so the app sees the folder as it would internal
 * storage or a card.
 */
package com.dalsavio.app;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.dalsavio.da.util.DownloadUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * Test helper: mounts a folder as a storage volume, as a device would list it. StorageManager's
 * getVolumeState asks getStorageVolume(File) (shadowed: the registered volume holding the path)
 * for its state, so the volume is registered "mounted". Robolectric clears the list after each test.
 */
public final class DeviceStorage {
    private DeviceStorage() {
    }

    /** Registers dir (created if absent) and refreshes DownloadUtils' cached volume paths. */
    public static File mount(File dir, boolean removable) {
        // mkdirs does nothing when the folder exists, so mounting an existing folder keeps its
        // files.
        dir.mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Shadows.shadowOf(manager).addStorageVolume(new StorageVolumeBuilder(dir.getName(), dir,
                dir.getName(), Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsPrimary(!removable).setIsRemovable(removable).build());
        // Capacity as StatFs would give it for the folder's file system.
        int block = ShadowStatFs.BLOCK_SIZE;
        // Each byte count is divided by the shadow's block size and rounded down, so StatFs
        // multiplied back gives the folder's real sizes to within one block.
        ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / block),
                (int) (dir.getFreeSpace() / block), (int) (dir.getUsableSpace() / block));
        // Runs after registration so the refreshed cache can include the new volume.
        DownloadUtils.refreshStoragePaths(context);
        return dir;
    }
}
