/*
 * Static helpers that connect the download services and screens to the app's content provider.
 * They query and update task rows (DownloadUri), part rows (PartsUri), collected urls (IgnoredUri)
 * and the nearest-path record (PathUri), and they write the "params" table directly through a
 * SQLiteDatabase the caller passes in. Storage handling rests on shared static state:
 * refreshStoragePaths rebuilds storagePaths (fixed volume first, then removable) and
 * storageNameResMap, and the path, label and space helpers read that list, giving null, false or 0
 * until it is filled. fetchDownloadInfo probes a server with a ranged request to build a
 * DownloadInfo, while insertParams and insertDivide store per-task settings and part rows.
 * Preference getters read fixed keys with fixed defaults, and the count and speed helpers
 * summarise task rows by status.
 */
package com.dalsavio.da.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StatFs;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.widget.Toast;

import com.dalsavio.app.R;
import com.dalsavio.app.data.download.DownloadInfo;
import com.dalsavio.app.data.download.DownloadSpeedText;
import com.dalsavio.app.data.download.DownloadTransaction;
import com.dalsavio.da.data.file.FileTypes;
import com.dalsavio.da.data.provider.DownloadUri;
import com.dalsavio.da.data.provider.IgnoredUri;
import com.dalsavio.da.data.provider.PartsUri;
import com.dalsavio.da.data.provider.PathUri;
import com.dalsavio.da.service.DownloadProtectService;
import com.dalsavio.da.service.DownloadService;
import com.dalsavio.da.ui.activity.DownloadCenterActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state. Every member is static, so the storage fields are shared by all callers
 * in the process.
 */
public class DownloadUtils {
    public static final String SEPARATOR = String.valueOf((char) 0x1);

    /**
     * Maps a volume root to the string resource for its display name. refreshStoragePaths adds
     * entries but never clears the map, so roots seen earlier keep their entry. getStorageNameRes
     * unboxes the stored value, so a path missing from the map throws NullPointerException.
     */
    private static HashMap<String, Integer> storageNameResMap = new HashMap<String, Integer>();

    /**
     * Index 0 holds the mounted fixed volume and index 1 the mounted removable one. If no fixed
     * volume is found, the removable volume moves to index 0 and is labelled with the internal
     * name.
     */
    private static ArrayList<String> storagePaths = new ArrayList<String>();

    /**
     * Task-row projection. The inline numbers give column positions for readers that fetch values
     * by index.
     */
    public static final String[] ITEM_COLUMNS = {
            /*0*/"_id", "url", "file_name", "type",
            /*4*/"suffix", "begin", "end", "total",
            /*8*/"lm", "downloaded", "status"
    };

    /**
     * Columns of the params table. divided_count, rc, ep and path are the values insertParams
     * writes for each task.
     */
    public static final String[] DIVIDE_COLUMNS = {
            /*0*/"_id", "download_id", "divided_count",
            /*3*/"rc", "ep", "path"
    };

    /**
     * Projection for the task/params join. "_id" appears at both 0 and 12, so values must be read
     * by position. Because r_url sits at 1, every task column is one place later than in
     * ITEM_COLUMNS (file_name is 3 here, not 2).
     */
    public static final String[] JOIN_COLUMNS = {
            "_id", "r_url", "url",
            /*3*/"file_name", "type", "suffix",
            /*6*/"begin", "end", "total",
            /*9*/"lm", "downloaded", "status",
            /*12*/"_id", "download_id", "divided_count",
            /*15*/"rc", "ep", "path",
            "reget_support"
    };

    /**
     * Part-row projection returned by queryDivides. Each part carries its own begin, total and
     * downloaded values.
     */
    public static final String[] DIVIDE_PROJECTION = {
            /*0*/"_id", "download_id", "divide_index",
            /*3*/"begin", "end", "total",
            /*6*/"downloaded", "status"
    };

    /**
     * getDownloadDirectory reads position 1 ("path") of the first row.
     */
    public static final String NEAREST_COLUMNS[] = {
            /*0*/"_id", "path", "date"
    };

    /**
     * Each part's total is the integer share of totalSize, and the last part also takes the
     * remainder. Example: totalSize 1003 with divideCount 4 gives parts 0 to 2 a total of 250 each
     * and part 3 a total of 253, which sums to 1003. divideCount must be at least 1, or the
     * division throws ArithmeticException. begin is stored exactly as given. The new row id is
     * read from the first path segment of the returned URI, and -1 is returned when the provider
     * returns null.
     */
    public static int insertDivide(Context context,int downloadId,int divideIndex,int divideCount,long totalSize,long downloadedCount,long begin,int status){
        ContentValues values = new ContentValues();
        values.put("download_id", downloadId);
        values.put("divide_index", divideIndex);
        values.put("begin",begin);
        if (divideIndex != (divideCount - 1)) {//不是最后一个divide
            values.put("total", totalSize / divideCount);
        } else {
            values.put("total", totalSize / divideCount + totalSize % divideCount);//最后一个divide还需要加上总大小除以divide数得出的余数
        }
        values.put("downloaded", downloadedCount);
        values.put("status",status);
        Uri insertUri = context.getContentResolver().insert(Uri.withAppendedPath(PartsUri.uri, "all"), values);
        if(insertUri!=null)
            return Integer.parseInt(insertUri.getPathSegments().get(0));
        return -1;
    }

    /**
     * Rows come newest-first by begin. The result is null if the provider throws SQLException or
     * returns no cursor, and the caller must close a non-null cursor.
     */
    public static Cursor queryJoinedTasks(Context context,int statusFilter, int type) {
        Cursor c = null;
        String selection = buildSelection(statusFilter, type);
        try {
            // The filter is built only from the two ints, so no selection arguments are needed.
            c = context.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all/joinparams"),
                    JOIN_COLUMNS, selection, null, "begin DESC");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * The caller's selection is passed through as it is, and any '?' placeholders are bound from
     * selectionArgs. Null and closing rules match queryJoinedTasks.
     */
    public static Cursor queryJoinedTasksWhere(Context context,String selection,String[] selectionArgs) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all/joinparams"),
                    JOIN_COLUMNS, selection, selectionArgs, "begin DESC");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Inserts a task row that keeps the given address in r_url and puts the literal "tmp" in url,
     * with status 0 and the current time as begin. Status 0 is one of the values countWaiting
     * counts. A null uri inserts nothing and returns null.
     */
    public static Uri addImmediate(Context context, Uri uri) {
        ContentValues values = null;
        Uri insertUri = null;
        if (uri != null) {
            values = new ContentValues();
            values.put("r_url", uri.toString());
            values.put("url", "tmp");
            values.put("begin",System.currentTimeMillis());
            values.put("status", 0);
            insertUri = context.getContentResolver().insert(Uri.withAppendedPath(DownloadUri.uri, "add/immediate"), values);
        }
        return insertUri;
    }

    /**
     * Reads whatever the last refreshStoragePaths call stored. It is null before the first call or
     * when no volume was found.
     */
    public static String getPrimaryStoragePath() {
        return (storagePaths != null && storagePaths.size() > 0) ? storagePaths.get(0) : null;
    }

    /**
     * statusFilter 2 excludes statuses 7381 and 66430, 3 keeps only those, and any other value
     * adds no status filter. A type of 0 matches every type >= 0, and any other type matches
     * exactly. Example: (3, 2) gives "status IN (7381, 66430) AND type = 2".
     */
    private static String buildSelection(int statusFilter, int type) {
        String statusSelection = null;
        String typeSelection = null;
        switch (statusFilter) {
            case 1:

                break;
            case 2:
                statusSelection = "status NOT IN (7381, 66430)";
                break;
            case 3:
                statusSelection = "status IN (7381, 66430)";
                break;
            default:
                break;
        }
        if (type == 0) {
            typeSelection = "type >= " + type;
        } else {
            typeSelection = "type = " + type;
        }
        if (statusSelection != null && statusSelection.length() > 0) {
            return statusSelection + " " + "AND" + " " + typeSelection;
        } else {
            return typeSelection;
        }
    }

    /**
     * getDownloadDirectory runs refreshStoragePaths, so both lookups see a fresh volume list.
     * Example: directory "/mnt/sdcard/downloadbooster" under primary root "/mnt/sdcard" becomes
     * the current-storage text followed by the internal name and "/downloadbooster". The secondary
     * root is tried only when the primary prefix does not match.
     */
    public static String getCurrentStorageLabel(Context context) {
        String downloadDir = getDownloadDirectory(context);
        String name = getStorageDisplayName(context, downloadDir, 0);
        return context.getString(R.string.current_storage_current) + (name != null ? name : getStorageDisplayName(context, downloadDir, 1));
    }

    /**
     * Bytes below 1000 are printed raw, and each higher tier divides by a power of 1024 and
     * formats with one decimal place. Example: 1500 gives 1500/1024 = 1.46, shown as "1.5" with
     * the k unit, and 1000 gives 0.977, shown as "1.0". The tier limits differ from the divisors,
     * so 1,030,000 bytes falls in the M tier and shows "1.0". Negative sizes and sizes of
     * 1.125899906842624E18 or more give the size_unknown text.
     */
    public static String formatSize(Context context, long size) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        if (size >= 0 && size < 1000L) {
            return size + context.getString(R.string.b_unit);
        } else if (size >= 1000L && size < 1.024E06) {
            return decimalFormat.format(size / 1024.0) + context.getString(R.string.k_unit);
        } else if (size >= 1.024E06 && size < 1.048576E09) {
            return decimalFormat.format(size / 1.048576E06) + context.getString(R.string.m_unit);
        } else if (size >= 1.048576E09 && size < 1.073741824E12) {
            return decimalFormat.format(size / 1.073741824E09) + context.getString(R.string.g_unit);
        } else if (size >= 1.073741824E12 && size < 1.099511627776E15) {
            return decimalFormat.format(size / 1.099511627776E12) + context.getString(R.string.t_unit);
        } else if (size >= 1.099511627776E15 && size < 1.125899906842624E18) {
            return decimalFormat.format(size / 1.125899906842624E15) + context.getString(R.string.p_unit);
        }
        return context.getString(R.string.size_unknown);
    }

    /**
     * relation 0 uses the primary root and 1 uses the secondary, and any other value returns null.
     * indexOf == 0 works as a prefix test, and the matched root is swapped for its display name.
     * After refreshStoragePaths, every listed root has a map entry, so the name lookup succeeds. A
     * null path throws NullPointerException.
     */
    public static String getStorageDisplayName(Context context, String path, int relation) {
        if (relation == 0) {
            if (storagePaths != null && storagePaths.size() > 0 && path.indexOf(storagePaths.get(0)) == 0) {
                return path.replaceFirst(storagePaths.get(0), context.getString(getStorageNameRes(storagePaths.get(0))));
            }
        } else if (1 == relation) {
            if (storagePaths != null && storagePaths.size() > 1 && path.indexOf(storagePaths.get(1)) == 0) {
                return path.replaceFirst(storagePaths.get(1), context.getString(getStorageNameRes(storagePaths.get(1))));
            }
        }
        return null;
    }

    /**
     * Uses reflection to call StorageManager.getVolumeList, StorageVolume.getPath and isRemovable,
     * and StorageManager.getVolumeState. It returns the first volume whose removability equals the
     * flag and whose state is "mounted". Reflection failures of the four caught kinds are printed
     * and give null.
     */
    private static String findMountedVolume(Context context, boolean isRemoveable) {
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Class<?> storageVolumeClass = null;
        Method getVolumeList = null;
        Method getPath = null;
        Method isRemovable = null;
        Method getVolumeState = null;
        Object volumeList = null;
        try {
            storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
            getVolumeList = manager.getClass().getMethod("getVolumeList");
            getPath = storageVolumeClass.getMethod("getPath");
            isRemovable = storageVolumeClass.getMethod("isRemovable");
            getVolumeState = manager.getClass().getMethod("getVolumeState", String.class);
            volumeList = getVolumeList.invoke(manager);
            final int length = Array.getLength(volumeList);
            for (int i = 0; i < length; i++) {
                final Object storageVolumeElement = Array.get(volumeList, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                String state = (String) getVolumeState.invoke(manager, path);
                // "mounted" is the string value of Environment.MEDIA_MOUNTED.
                if (isRemoveable == removable && state.equals("mounted")) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins the task's base path with the subdirectory FileTypes picks for the task's type.
     */
    public static String getDownloadDir(DownloadInfo info) {
        return info.getPath() + File.separator
                + FileTypes.getTypeDirectory(info.getType());
    }

    /**
     * The byte count is part of the name, so each downloaded size gives a different temp path.
     * Example: file "a.mp4" with 2048 bytes gives "<dir>/a.mp4_2048_TMP", where dir comes from
     * getDownloadDir.
     */
    public static String getTempFilePath(DownloadInfo info, long downloadedSize) {
        return getDownloadDir(info) + File.separator
                + info.getFileName() + "_"
                + downloadedSize + "_"
                + "TMP";
    }

    /**
     * 从字符串中提取下载路径
     * 
     * @param text
     *            要提取的字符串
     * @return 提取出的下载路径
     */
    public static String extractUrl(String text) {
        // 提取url的正则表达式
        String regexStr = "(http(s)?://)+((?:[A-Za-z0-9]+-[A-Za-z0-9]+|[A-Za-z0-9]+)\\.)+([A-Za-z]+)[/\\?\\:]?[^ ]*";
        if (text != null) {
            Pattern pattern = Pattern.compile(regexStr);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                return matcher.group();
            }
        }
        return null;
    }

    /**
     * An unknown id does nothing. Only state 7381 combined with deleteFile == false keeps the file
     * on disk. In every other case the file from getFilePath(getFileKey()) is deleted recursively
     * before the transaction is removed, even when deleteFile is false.
     */
    public static void cancelTask(int id,boolean deleteFile) {
        final DownloadTransaction trans = DownloadTransaction.findById(id);
        if (trans != null) {
            if (trans.getState().getStateId()==7381&&!deleteFile) {
                trans.remove();
            }else{
                String filePath = trans.getFilePath(trans.getFileKey());
                if (filePath != null) {
                    deleteRecursively(new File(filePath));
                }
                trans.remove();
            }
        }
    }

    /**
     * The int id is concatenated into the selection, so only the row with that _id is deleted.
     */
    public static void deleteTask(Context context, int id) {
        context.getContentResolver().delete(Uri.withAppendedPath(DownloadUri.uri, "all"), "_id = " + id,
                null);
    }

    /**
     * Rows are matched on the divideId argument, which also forms the URI path; taskId is written
     * into download_id.
     */
    public static void updateDownloaded(Context context, int taskId, int divideId, long downloaded) {
        ContentValues values = new ContentValues();
        values.put("download_id", taskId);
        values.put("downloaded",downloaded);
        context.getContentResolver().update(Uri.withAppendedPath(PartsUri.uri, "downloaded/" + divideId), values, "_id=?", new String[]{divideId+""});
    }

    /**
     * Rewrites only divided_count and reget_support of an existing params row, leaving rc, ep and
     * path as they were. The divide count comes from the current preference when splitting is
     * supported, otherwise 1. The write goes straight to the given database, not through the
     * content provider.
     */
    public static void updateParams(Context context, SQLiteDatabase db, long id, boolean divideSupport,boolean regetSupport) {
        ContentValues values = new ContentValues();
        if (divideSupport) {
            values.put("divided_count", getTaskDivideCount(context));
        } else {
            values.put("divided_count", 1);
        }
        if (!regetSupport) {
            values.put("reget_support", 0);
        } else {
            values.put("reget_support", 1);
        }
        db.update("params", values, "download_id = " + id, null);
    }

    /**
     * Either player or vibrator may be null, which skips that signal. The vibration lasts 200 ms.
     */
    public static void notifyComplete(Context context, MediaPlayer player, Vibrator vibrator) {
        if (isVoiceEnabled(context) && player != null) {
            player.start();
        }
        if (isVibrateEnabled(context) && vibrator != null) {
            vibrator.vibrate(200);
        }
    }

    /**
     * The category comes from the file suffix. Categories 1, 6 and 7, and category 2 with any
     * suffix other than "apk", show the opened_failed toast and return without starting anything.
     * Categories 3 and 4 add the two zero extras and set a video or audio type, and 5 sets an
     * image type. Any other category starts the bare ACTION_VIEW intent with no data.
     * startActivity throws ActivityNotFoundException when nothing handles the intent, and that
     * exception is not caught here.
     */
    public static void openDownloadedFile(Context context, DownloadTransaction trans) {
        DownloadInfo info = trans.getInfo();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = Uri.fromFile(new File(trans.getSavePath()));
        int type = FileTypes.getCategory(info.getSuffix());
        switch (type) {
            case 1:
                Toast.makeText(context, R.string.opened_failed, Toast.LENGTH_SHORT).show();
                return;
            case 2:
                if (trans != null && trans.getInfo().getSuffix().equals("apk")) {
                    // The package-installer MIME type is what lets an installer handle the apk.
                    intent.setDataAndType(Uri.parse("file://" +trans.getSavePath()), "application/vnd.android.package-archive");
                } else {
                    Toast.makeText(context, R.string.opened_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case 3:
                intent.putExtra("oneshot", 0);
                intent.putExtra("configchange", 0);
                intent.setDataAndType(data, "video/*");
                break;
            case 4:
                intent.putExtra("oneshot", 0);
                intent.putExtra("configchange", 0);
                intent.setDataAndType(data, "audio/*");
                break;
            case 5:
                intent.setDataAndType(data, "image/*");
                break;
            case 6:
                Toast.makeText(context, R.string.opened_failed, Toast.LENGTH_SHORT).show();
                return;
            case 7:
                Toast.makeText(context, R.string.opened_failed, Toast.LENGTH_SHORT).show();
                return;
            default:
                break;
        }
        context.startActivity(intent);
    }

    /**
     * Writes every column of the task row matched by _id. isFlexible selects the provider path
     * "add/multi" instead of "add/single". The suffix is stored as the code FileTypes assigns, and
     * the status comes from the transaction's current state, so trans must be non-null whenever
     * info is. A null info writes nothing, and an SQLException is printed rather than thrown.
     */
    public static void updateTaskRecord(Context context, DownloadInfo info, boolean isFlexible, DownloadTransaction trans, int id, long currentDownloaded,long begin) {
        if (info != null) {
            ContentValues values = new ContentValues();
            values.put("_id", id);
            Logger.log("_id: " + id);
            values.put("url", info.getUrl().toString());
            Logger.log("url: " + info.getUrl().toString());
            values.put("file_name", info.getFileName());
            Logger.log("file_name: " + info.getFileName());
            values.put("type", info.getType());
            Logger.log("type: " + info.getType());
            values.put("suffix", FileTypes.getSuffixCode(info.getSuffix()));
            Logger.log("suffix: " + FileTypes.getSuffixCode(info.getSuffix()));
            values.put("begin",begin);
            Logger.log("begin: " + System.currentTimeMillis());
            values.put("total", info.getTotal());
            Logger.log("total: " + info.getTotal());
            values.put("lm",info.getLastModified());
            Logger.log("lm: " + info.getLastModified());
            values.put("downloaded",currentDownloaded);
            Logger.log("downloaded: " + currentDownloaded);
            values.put("status", trans.getState().getStateId());
            Logger.log("status: " + trans.getState().getStateId());
            values.put("reget_support", (info.isRegetSupport() ? 1 : 0));
            Logger.log("reget_support: " + (info.isRegetSupport() ? 1 : 0));
            Uri uri = null;
            if (isFlexible) {
                uri = Uri.withAppendedPath(DownloadUri.uri, "add/multi");
            } else {
                uri = Uri.withAppendedPath(DownloadUri.uri, "add/single");
            }
            try {
                context.getContentResolver().update(uri, values, "_id=" + id, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The selection text is passed raw, and a null selection deletes every row the "all" path
     * covers.
     */
    public static void deleteTasksWhere(Context context, String selection) {
        context.getContentResolver().delete(Uri.withAppendedPath(DownloadUri.uri, "all"), selection, null);
    }

    /**
     * Null or nonexistent targets do nothing. Files and empty directories are deleted, and for a
     * directory with entries the recursion descends into each entry before the directory itself.
     */
    public static void deleteRecursively(File targetFile) {
        if (targetFile == null)
            return;
        if (targetFile.exists()) {
            File[] subFiles = targetFile.listFiles();
            if (subFiles != null && subFiles.length > 0) {
                for (File sub : subFiles) {
                    deleteRecursively(sub);
                }
                targetFile.delete();
            } else {
                targetFile.delete();
            }
        }
    }

    /**
     * Delegates to isValidUrl on the full string form. A null uri throws NullPointerException
     * here.
     */
    public static boolean isHttpUri(Uri uri) {
        return isValidUrl(uri.toString());
    }

    /**
     * Index 1 exists only when both a fixed and a removable mounted volume were found.
     */
    public static String getSecondaryStoragePath() {
        return (storagePaths != null && storagePaths.size() > 1) ? storagePaths.get(1) : null;
    }

    /**
     * The directory of the nearest record (column 1, "path") is preferred. refreshStoragePaths
     * must run before the fallback, because getPrimaryStoragePath reads the list it builds. The
     * fallback is the primary volume plus "downloadbooster", or the secondary volume's when there is
     * no primary. The directory is created if absent, and the mkdirs result is not checked.
     */
    public static String getDownloadDirectory(Context context) {
        String downloadDir = null;
        Cursor cursor = queryNearestDownload(context);
        if (cursor != null && cursor.moveToFirst()) {
            // Taken from the first row of queryNearestDownload.
            downloadDir = cursor.getString(1);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        refreshStoragePaths(context);
        if (downloadDir == null && getPrimaryStoragePath() != null) {
            downloadDir = getPrimaryStoragePath() + File.separator + "downloadbooster";
        }
        if (downloadDir == null) {
            downloadDir = getSecondaryStoragePath() + File.separator + "downloadbooster";
        }
        File file = new File(downloadDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return downloadDir;
    }

    /**
     * This is the finished file's path, which is getTempFilePath without the "_<bytes>_TMP"
     * suffix.
     */
    public static String getTargetFilePath(DownloadInfo info) {
        return getDownloadDir(info) + File.separator + info.getFileName();
    }

    /**
     * Sets downloaded to 0 for the task row matched by _id through the "downloadedsingle" path.
     * Part rows are not touched here.
     */
    public static void resetDownloaded(Context context, int id) {
        ContentValues values = new ContentValues(1);
        values.put("downloaded", 0);
        context.getContentResolver().update(Uri.withAppendedPath(DownloadUri.uri, "downloadedsingle"), values,
                "_id=?", new String[] { id+"" });
    }

    /**
     * Updates a part row, where id is the part's _id, used both in the URI path and in the
     * selection. updateTaskStatus does the same for task rows.
     */
    public static void updateStatus(Context context, int id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        context.getContentResolver().update(Uri.withAppendedPath(PartsUri.uri, "status/"+id), values,
                "_id=?", new String[] { id+"" });
    }

    /**
     * Stores one params row per task and records the settings in force at insert time: divide
     * count (1 without split support), retry count, error pause and download directory.
     * getDownloadDirectory also refreshes the storage list and may create the directory. The
     * insert goes straight to the given database, not through the provider.
     */
    public static void insertParams(Context context, SQLiteDatabase db, long id, boolean divideSupport,boolean regetSupport) {
        ContentValues values = new ContentValues();
        values.put("download_id", id);
        if (divideSupport) {
            values.put("divided_count", getTaskDivideCount(context));
        } else {
            values.put("divided_count", 1);
        }
        values.put("rc", getConnectRetryCount(context));
        values.put("ep", getErrorPauseSeconds(context));
        values.put("path", getDownloadDirectory(context));
        if (!regetSupport) {
            values.put("reget_support", 0);
        } else {
            values.put("reget_support", 1);
        }
        db.insert("params", null, values);
    }

    /**
     * Only addresses that isValidUrl accepts are stored, with spaces removed. Duplicates are not
     * checked here, though isUrlCollected can check for one.
     */
    public static void addCollectedUrl(Context context, Uri uri) {
        if (uri != null && uri.toString().length() > 0 && isHttpUri(uri)) {
            String nospaceUrl = uri.toString().replace(" ", "");
            ContentValues values = new ContentValues();
            values.put("url", nospaceUrl);
            context.getContentResolver().insert(Uri.withAppendedPath(IgnoredUri.uri, "all"), values);
        }
    }

    public static boolean startDownloadUrl(Context context, String uri) {
        if (uri != null) {
            uri = uri.replace(" ", "");
            if (!uri.startsWith("http")) {
                uri = "http://" + uri;
            }
            try {
                new URL(uri.toString());
            } catch (MalformedURLException e) {
                Toast.makeText(context, R.string.invalide_link_result, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return false;
            }
            Intent intent = new Intent(context, DownloadService.class);
            intent.setData(Uri.parse(uri));
            context.startService(intent);
            Intent protectServiceIntent = new Intent(context, DownloadProtectService.class);
            context.startService(protectServiceIntent);
            return true;
        }
        return false;
    }

    /**
     * Requires exact equality with the volume root, unlike the prefix test in
     * getStorageDisplayName. Example: "/mnt/sdcard/x" is not the storage path "/mnt/sdcard".
     */
    public static boolean isStoragePath(Context context, String path, int relation) {
        if (relation == 0) {
            if (storagePaths != null && storagePaths.size() > 0)
                return storagePaths.get(0).equals(path);
        } else if (1 == relation) {
            if (storagePaths != null && storagePaths.size() > 1)
                return storagePaths.get(1).equals(path);
        }
        return false;
    }

    public static boolean isValidUrl(String url) {
        if (url != null) {
            url = url.replace(" ", "").toLowerCase();
            String regex = "^(http(s)?://)+((?:[A-Za-z0-9]+-[A-Za-z0-9]+|[A-Za-z0-9]+)\\.)+([A-Za-z]+)[/\\?\\:]?.*$";
            return Pattern.matches(regex, url);
        } else {
            return false;
        }
    }

    /**
     * Unboxing throws NullPointerException for a path that refreshStoragePaths never stored.
     */
    public static int getStorageNameRes(String path) {
        return storageNameResMap.get(path);
    }

    /**
     * Null on SQLException or when the provider returns no cursor. Otherwise the caller must close
     * the cursor.
     */
    public static Cursor queryNearestDownload(Context context) {
        Cursor cursor = null;
        try {
	        cursor = context.getContentResolver().query(Uri.withAppendedPath(PathUri.uri, "nearest"), NEAREST_COLUMNS, null, null, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns all parts of one task in ascending divide_index order, with null on SQLException.
     * The caller closes the cursor.
     */
    public static Cursor queryDivides(final Context context, int id) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(PartsUri.uri, "all"), DIVIDE_PROJECTION,
                    "download_id = ?", new String[] { id +"" },
                    "divide_index ASC ");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public static void updateTaskStatus(Context context, int id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        context.getContentResolver().update(Uri.withAppendedPath(DownloadUri.uri, "status/"+id), values,
                "_id=?", new String[] { id +"" });
    }

    public static boolean isUrlCollected(Context context, Uri uri) {
        Cursor c = null;
        String nospaceUrl;
        if (uri != null && uri.toString().length() > 0&&isHttpUri(uri)) {
            nospaceUrl = uri.toString().replace(" ", "");
            int startIndex = 0;
            if (nospaceUrl.contains("//")) {
                startIndex = nospaceUrl.indexOf("//") + "//".length();
            }
            String selection = "url LIKE ?";
            String[] selectionArgs = new String[] { "%" + nospaceUrl.substring(startIndex) };
            try {
                c = context.getContentResolver().query(Uri.withAppendedPath(IgnoredUri.uri, "all"),
                        new String[] { "url" }, selection, selectionArgs, null);
                if (c != null && c.getCount() > 0) {
                    return true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return false;
    }

    /**
     * True when a task has this address as its fetched url or as the one the user gave (r_url).
     */
    public static boolean isInDownloads(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        String nospaceUrl = uri.toString().replace(" ", "");
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all"),
                new String[] { "_id" }, "url = ? OR r_url = ?", new String[] { nospaceUrl, nospaceUrl }, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    public static boolean openDownloadCenter(Context context, String text) {
        if (text == null)
            return false;
        text = text.replace(" ", "");
        if (text != null && !text.startsWith("http")) {
            text = "http://" + text;
        }
        Intent intent = new Intent(context, DownloadCenterActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
        return true;
    }

    /**
     * Removes at most one quote at each end. Example: "\"a.zip\"" gives "a.zip", and a lone "\""
     * gives "" because the trailing check runs on the already shortened string.
     */
    public static String stripQuotes(String result) {
        if (result != null) {
            if (result.startsWith("\"")) {
                result = result.substring(1);
            }
            if (result.endsWith("\"")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Returns the shared static list itself, not a copy, so a caller holding it sees later
     * refreshes and clears.
     */
    public static ArrayList<String> refreshStoragePaths(Context context) {
        storagePaths.clear();
        String innerVolume = findFixedVolume(context);
        if (innerVolume != null)
            storagePaths.add(innerVolume);
        String outerVolume = findRemovableVolume(context);
        if (outerVolume != null)
            storagePaths.add(outerVolume);
        if (storagePaths.size() > 0)
            storageNameResMap.put(storagePaths.get(0), R.string.internal_sdcard_name);
        if (storagePaths.size() > 1)
            storageNameResMap.put(storagePaths.get(1), R.string.external_sdcard_name);
        return storagePaths;
    }

    /**
     * Sets _id to the same value the selection matches, so the row's key does not change. Any
     * other effect comes from how the provider handles the "downloaded/<id>" path.
     */
    public static void updateDownloadId(Context context, int id) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        context.getContentResolver().update(Uri.withAppendedPath(DownloadUri.uri, "downloaded/" + id), values,
                "_id=?", new String[] {id+""});
    }

    /**
     * Returns false for every input, and neither argument is read.
     */
    public static boolean canHandleUri(final Context context, Uri url) {
        boolean should = false;
        return should;
    }

    /**
     * Used bytes are (total blocks minus available blocks) times block size. Example: 1000 blocks,
     * 400 available and 4096-byte blocks give 600 * 4096 = 2,457,600. The result is 0 when no
     * primary volume is listed.
     */
    public static long getUsedInternalSpace(Context context) {
        long usedSpace = 0;
        if ((storagePaths != null && storagePaths.size() > 0)) {
            StatFs fs = new StatFs(storagePaths.get(0));
            long blockCount = fs.getBlockCount();
            long blockSize = fs.getBlockSize();
            // blockSize is a long, so the product is computed in long arithmetic.
            usedSpace = (blockCount - fs.getAvailableBlocks()) * blockSize;
        }
        return usedSpace;
    }

    /**
     * Returns 0 when the provider gives no cursor or no row matches the id.
     */
    public static long getDownloadedBytes(Context context, int id) {
        long downloaded = 0;
        String[] projection = new String[] { "downloaded" };
        String selection = "_id=" + id;
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all"), projection, selection,
                null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                downloaded = c.getLong(0);
            }
            if (!c.isClosed()) {
                c.close();
            }
        }
        return downloaded;
    }

    /**
     * Returns false for every input, and neither argument is read.
     */
    public static boolean canHandleUriAlt(Context context, Uri url) {
        boolean should = false;
        return should;
    }

    /**
     * A null savePath makes the File constructor throw NullPointerException.
     */
    public static boolean fileExists(String savePath) {
        return new File(savePath).exists();
    }

    /**
     * Available blocks times block size on the primary volume, or 0 when none is listed.
     */
    public static long getAvailableInternalSpace(Context context) {
        long availableSpace = 0;
        if ((storagePaths != null && storagePaths.size() > 0)) {
            StatFs fs = new StatFs(storagePaths.get(0));
            long blockSize = fs.getBlockSize();
            availableSpace = fs.getAvailableBlocks() * blockSize;
        }
        return availableSpace;
    }

    /**
     * 
     *            从http头Content-Range中提取整个文件的总大小，即"/"后面的数字<br>
     *            例如：<br>
     *            "bytes 0 - 49/4419" 提取出 4419
     */
    private static long parseContentRangeTotal(String headerStringValue) {
        long total = -1;
        if (headerStringValue != null) {
            int startIndex = headerStringValue.indexOf("/");
            // Requiring an index above 0 means a header that starts with "/" also keeps -1.
            // Example: "bytes 0-49/ 4419" has its spaces removed and gives 4419.
            if (startIndex > 0) {
                String totalStr = headerStringValue.substring(startIndex + 1);
                totalStr = totalStr.replace(" ", "");
                try {
                    total = Long.parseLong(totalStr);
                } catch (NumberFormatException e) {
                    // An unknown total ("bytes 0-49/*") leaves -1.
                }
            }
        }
        return total;
    }

    /**
     * Returns false for every input, and neither argument is read.
     */
    public static boolean canHandleUriOther(Context context, Uri url) {
        boolean should = false;
        return should;
    }

    /**
     * Same calculation as getUsedInternalSpace, applied to the secondary volume at index 1.
     */
    public static long getUsedExternalSpace(Context context) {
        long usedSpace = 0;
        if ((storagePaths != null && storagePaths.size() > 1)) {
            StatFs fs = new StatFs(storagePaths.get(1));
            long blockCount = fs.getBlockCount();
            long blockSize = fs.getBlockSize();
            usedSpace = (blockCount - fs.getAvailableBlocks()) * blockSize;
        }
        return usedSpace;
    }

    /**
     * 
     * 若返回值为301或302则解析header Location为新的url地址，否则返回原地址；连接失败时返回null
     */
    public static Uri resolveRedirect(Context context, Uri url) {
        // Makes only one request, so a chain of redirects resolves just one hop. Codes other than
        // 301 and 302 return the input address unchanged, and the Location value is parsed exactly
        // as sent.
        HttpURLConnection conn;
        Uri currentUrl = url;
        int responseCode = -1;
        Uri redirectTarget = null;
        if (url != null) {
            try {
                URL targetUrl = new URL(currentUrl.toString());
                conn = (HttpURLConnection) targetUrl.openConnection();
                // Without this, the connection would follow the redirect itself, and
                // getResponseCode would report the final page instead of the 301 or 302.
                conn.setInstanceFollowRedirects(false);
                responseCode = conn.getResponseCode();
                switch (responseCode) {
                case 301:
                case 302:
                    currentUrl = Uri.parse(conn.getHeaderField("Location"));
                    break;
                default:
                    break;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (responseCode != -1) {
                redirectTarget = currentUrl;
            }
        }
        return redirectTarget;
    }

    /**
     * Available bytes on the secondary volume, or 0 when fewer than two volumes are listed.
     */
    public static long getAvailableExternalSpace(Context context) {
        if ((storagePaths != null && storagePaths.size() > 1)) {
            String path = storagePaths.get(1);
            StatFs fs = new StatFs(path);
            long blockSize = fs.getBlockSize();
            return fs.getAvailableBlocks() * blockSize;
        }
        return 0;
    }

    /**
     *            响应码为206：服务器支持分块下载<br>
     *            总大小取自Content-Length，缺失时从Content-Range中解析<br>
     *            文件名取自http头中的filename，缺失时从url路径中截取<br>
     *            内容类型为text/html时只设置url、类型和修改时间<br>
     * 
     * 
     */
    public static DownloadInfo fetchDownloadInfo(Context context, Uri url) {
        // Only MalformedURLException and IOException are caught, and both make the result null. A
        // non-numeric Content-Range total leaves the total at -1.
        // The url must be non-null because toString() is called before the try.
        String nameKey = "filename";
        String URLString = url.toString();
        DownloadInfo info = new DownloadInfo();
        HttpURLConnection fetchConn = null;
        try {
            URL targetUrl = new URL(URLString);
            info.setUrl(url);
            fetchConn = (HttpURLConnection) targetUrl.openConnection();
            // Asking for uncompressed content keeps Content-Length equal to the file's real byte
            // count.
            fetchConn.setRequestProperty("Accept-Encoding", "identity");
            // Asking for the open range from byte 0 is what makes a server with range support
            // answer 206, and that answer sets reget support.
            fetchConn.setRequestProperty("Range", "bytes=0-");
            fetchConn.connect();
            String mimeType = fetchConn.getContentType();
            info.setMimeType(mimeType);
            info.setLastModified(fetchConn.getLastModified());
            if (mimeType != null && mimeType.contains("text/html")) {
                return info;
            }
            if (206 == fetchConn.getResponseCode()) {
                info.setRegetSupport(true);
            } else {
                info.setRegetSupport(false);
            }
            // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE.
            // Example: a 3,221,225,472-byte file falls back to Content-Range "bytes
            // 0-3221225471/3221225472" and gets that total.
            long responseTotal = fetchConn.getContentLength();
            if (responseTotal < 0) {
                responseTotal = parseContentRangeTotal(fetchConn.getHeaderField("content-range"));
            }
            info.setTotal(responseTotal);
            Map<String, List<String>> headerMap = fetchConn.getHeaderFields();
            if (headerMap != null) {
                String filename = "";
                boolean findFilename = false;
                // Scans the values of every header, not only one header, for the substring
                // "filename". The text after "filename" and then after the first "=" is taken.
                // Example: 'attachment; filename="a.zip"' gives '"a.zip"', and stripQuotes later
                // reduces that to 'a.zip'. The scan stops after the header that matched.
                Set<String> keySet = headerMap.keySet(); // 取得所有的HTTP头字段名称
                if (keySet != null) {
                    Iterator<String> it = keySet.iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        List<String> values = headerMap.get(key); // 根据key来区分
                        for (String string : values) {
                            if (string != null) {
                                int startIndex = string.indexOf(nameKey);
                                if (startIndex >= 0) {
                                    filename = string.substring(startIndex + nameKey.length());
                                    filename = filename.substring(filename.indexOf("=") + 1);
                                    findFilename = true;
                                }
                            }
                        }
                        if (findFilename)
                            break;
                    }
                }
                if (filename == null || filename.length() <= 0) { // 如果http头中没有文件名则直接从URl路径中截取文件名
                    if (URLString.lastIndexOf("?") > 0) {
                        URLString = URLString.substring(0, URLString.lastIndexOf("?"));
                    }
                    filename = URLString.substring(URLString.lastIndexOf("/") + 1);
                    if (filename == null || filename.length() <= 0) {
                        filename = context.getResources().getString(R.string.unknown);
                    }
                }
                // Keeps only the part after the last '/' or '\\', so a name such as "dir/x.zip" is
                // stored as "x.zip". A result of "." or ".." becomes empty and is replaced with
                // the unknown text.
                String baseName = lastPathSegment(DownloadUtils.stripQuotes(filename));
                if (baseName.length() <= 0) {
                    baseName = context.getResources().getString(R.string.unknown);
                }
                info.setFileName(baseName);
            }
            // Path and per-task settings are captured from storage and preferences at probe time.
            // getDownloadDirectory also refreshes the storage list.
            info.setPath(DownloadUtils.getDownloadDirectory(context));
            info.setDivideCount(getTaskDivideCount(context));
            info.setRetryCount(getConnectRetryCount(context));
            info.setErrorPause(getErrorPauseSeconds(context));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            info = null;
        } catch (IOException e) {
            e.printStackTrace();
            info = null;
        } finally {
            // Closes the socket too: the body that "bytes=0-" asked for is never read here.
            if (fetchConn != null) {
                fetchConn.disconnect();
            }
        }
        return info;
    }

    /**
     * Each getter reads the package's default preference file name ("<package>_preferences") with
     * a fixed default. This one falls back to 3.
     */
    public static int getConcurrentTaskCount(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getInt(
                "concurrent_task", 3);
    }

    /**
     * Defaults to 5 parts. insertParams, updateParams and fetchDownloadInfo use this value when
     * splitting is supported.
     */
    public static int getTaskDivideCount(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getInt("task_divide",
                5);
    }

    /**
     * Defaults to 3 and is stored as rc in params.
     */
    public static int getConnectRetryCount(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getInt("connect_retry",
                3);
    }

    /**
     * Defaults to 10 and is stored as ep in params.
     */
    public static int getErrorPauseSeconds(final Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getInt("error_pause",
                10);
    }

    public static boolean isDownloadInEnvironment(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("download_in_environment",
                true);
    }

    public static boolean isPopMessageEnabled(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("pop_message", true);
    }

    /**
     * Sound plays only with the normal ringer mode, so silent or vibrate mode suppresses it
     * whatever the preference says.
     */
    public static boolean isVoiceEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && prefs.getBoolean("voice", true);
    }

    public static boolean isVibrateEnabled(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("vibrate", true);
    }

    /**
     * Checks only that an active network exists and that its type is Wi-Fi.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Counts task rows whose status is 10 or 1.
     */
    public static int countDownloading(Context context){
        String[] projection = new String[]{"_id"};
        String selection="status IN (10, 1)";
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all"), projection, selection,
                null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Counts task rows with status 820, 0 or 91. Status 0 is the one addImmediate writes.
     */
    public static int countWaiting(Context context){
        String[] projection = new String[]{"_id"};
        String selection="status IN (820, 0,91)";
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all"), projection, selection,
                null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * The filter complements countCompleted, so for rows with a non-null status the two counts add
     * up to the total row count.
     */
    public static int countUnfinished(Context context) {
        String[] projection = new String[]{"_id"};
        String selection="status NOT IN (7381, 66430)";
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all"), projection, selection,
                null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }


    /**
     * Counts rows with status 7381 or 66430, the same set that buildSelection keeps for filter 3.
     */
    public static int countCompleted(Context context){
        String[] projection = new String[]{"_id"};
        String selection="status IN (7381, 66430)";
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all"), projection, selection,
                null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Adds up consumeProgress for each status-10 row that still has a live transaction. When there
     * are no such rows, the placeholder speed and byte unit set first are returned. When the sum
     * is 0, a fresh DownloadSpeedText with no texts set is returned instead.
     */
    public static DownloadSpeedText getTotalSpeedText(Context context) {
        DownloadSpeedText speedText = new DownloadSpeedText(context).setSpeedText(context.getString(R.string.no_download_speed))
                .setUnitText(context.getString(R.string.speed_b_unit));
        String[] projection = new String[]{"_id"};
        String selection="status=10";
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(DownloadUri.uri, "all"), projection, selection,
                null, null);
        int id=-1;
        DownloadTransaction trans;
        double speed = 0;
        if (cursor != null) {
            if(cursor.moveToFirst()){
                do {
                    id=cursor.getInt(0);
                    trans=DownloadTransaction.findById(id);
                    if (trans!=null) {
                        speed+=trans.consumeProgress();
                    }
                } while (cursor.moveToNext());
                speedText = new DownloadSpeedText(context);
                // The format pattern is taken from the no_download_speed string.
                DecimalFormat decimalFormat = new DecimalFormat(context.getString(R.string.no_download_speed));
                if (speed == 0) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    return speedText;
                }
                // Values under 1000 are printed as the raw double, for example "512.0". Example:
                // 1536 becomes 1536/1024 = 1.5 with the k unit.
                if (speed > 0 && speed < 1000.0) {
                    speedText.setSpeedText(speed + "").setUnitText(context.getString(R.string.speed_b_unit));
                } else if (speed >= 1000.0 && speed < 1.024E06) {
                    speedText.setSpeedText(decimalFormat.format(speed / 1024.0)).setUnitText(context.getString(R.string.speed_k_unit));
                } else if (speed >= 1.024E06 && speed < 1.048576E09) {
                    speedText.setSpeedText(decimalFormat.format(speed / 1.048576E06)).setUnitText(context.getString(R.string.speed_m_unit));
                } else if (speed >= 1.048576E09 && speed < 1.073741824E12) {
                    speedText.setSpeedText(decimalFormat.format(speed / 1.073741824E09)).setUnitText(context.getString(R.string.speed_g_unit));
                } else if (speed >= 1.073741824E12 && speed < 0.0) {
                    speedText.setSpeedText(decimalFormat.format(speed / 0.0)).setUnitText(context.getString(R.string.speed_t_unit));
                } else if (speed >= 0.0 && speed < 0.0) {
                    speedText.setSpeedText(decimalFormat.format(speed / 0.0)).setUnitText(context.getString(R.string.speed_p_unit));
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return speedText;
    }

    /**
     * Example: "a/b\\c.txt" gives "c.txt", and "dir/" gives "". Both separator kinds are checked,
     * and the larger index wins.
     */
    private static String lastPathSegment(String name) {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String segment = name.substring(cut + 1);
        if (segment.equals(".") || segment.equals("..")) {
            return "";
        }
        return segment;
    }

    /**
     * Looks for the first mounted volume that reports itself removable.
     */
    private static String findRemovableVolume(Context context) {
        return findMountedVolume(context, true);
    }

    /**
     * Looks for the first mounted volume that reports itself not removable. refreshStoragePaths
     * puts it at index 0.
     */
    private static String findFixedVolume(Context context) {
        return findMountedVolume(context, false);
    }
}
