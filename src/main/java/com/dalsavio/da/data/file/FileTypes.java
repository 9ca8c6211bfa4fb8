/*
 * Looks up extensions in a fixed table of six groups. It returns either the group number (1 to 6,
 * else 7) or the running position of the extension across all groups (from 1, else 0).
 * getTypeDirectory turns a group number into a folder name. Every lookup trims and lower-cases the
 * suffix first, and null is treated as an unknown extension.
 */
package com.dalsavio.da.data.file;

import java.util.Locale;

/**
 * Maps a file extension to its type code (1 archive, 2 program, 3 video, 4 music, 5 image,
 * 6 document, 7 other) and to a sub-type code (0 for an unknown extension). The type code picks
 * the folder a download is saved in, so the folder names must not change.
 */
public class FileTypes {
    /**
     * Groups are searched in order, so an extension listed in two groups gets the first one.
     * Adding an entry to a group shifts the suffix codes of every later group.
     */
    private static final String[][] SUFFIXES = {
            /*1*/{"zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "xz", "iso", "cab", "jar"},
            /*2*/{"apk", "exe", "msi", "deb", "rpm", "dmg", "ipa", "bat", "sis", "sisx", "jad"},
            /*3*/{"mp4", "3gp", "avi", "mkv", "flv", "f4v", "rm", "rmvb", "wmv", "mov", "mpg", "mpeg", "m4v", "webm", "ts"},
            /*4*/{"mp3", "wav", "wma", "aac", "flac", "ogg", "m4a", "amr", "ape", "mid", "midi"},
            /*5*/{"jpg", "jpeg", "png", "gif", "bmp", "webp", "ico", "svg", "tif", "tiff"},
            /*6*/{"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "epub", "chm", "umd", "csv"}
    };

    private static final String[] DIRECTORIES = {
            "Archives", "Programs", "Videos", "Music", "Images", "Documents", "Others"
    };

    public static int getCategory(String suffix) {
        String key = normalize(suffix);
        for (int i = 0; i < SUFFIXES.length; i++) {
            for (String candidate : SUFFIXES[i]) {
                if (candidate.equals(key)) {
                    // Array index 0 is type 1, so png, in the group at index 4, gives 5.
                    return i + 1;
                }
            }
        }
        return 7;
    }

    public static int getTypeCode(String suffix) {
        return getCategory(suffix);
    }

    public static int getSuffixCode(String suffix) {
        String key = normalize(suffix);
        int code = 0;
        for (String[] group : SUFFIXES) {
            for (String candidate : group) {
                // code counts every entry up to the match across groups: zip gives 1, and apk
                // gives 12 because the archive group has 11 entries before it.
                code++;
                if (candidate.equals(key)) {
                    return code;
                }
            }
        }
        return 0;
    }

    public static int getSubTypeCode(String suffix) {
        return getSuffixCode(suffix);
    }

    public static String getTypeDirectory(int type) {
        // Types 1 to 7 map to their own name, so 3 gives Videos and 7 gives Others; 0, negative
        // values or anything above 7 also give Others.
        return type >= 1 && type <= DIRECTORIES.length ? DIRECTORIES[type - 1] : DIRECTORIES[DIRECTORIES.length - 1];
    }

    private static String normalize(String suffix) {
        // E.g. " MP3 " becomes mp3; null never reaches trim.
        return suffix == null ? "" : suffix.trim().toLowerCase(Locale.US);
    }
}
