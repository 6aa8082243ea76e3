/*
 * Copies bundled model files from the app's assets into a FaceModels folder on external storage,
 * so they exist as files at fixed paths. copyFiles creates the folder, then copies each entry by
 * index, skipping files that already exist and writing each copy to a .tmp file before renaming
 * it. Copy failures are caught per file, so the remaining files are still attempted.
 */
package com.zenvoria.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 模型文件拷贝工具
 *
 */
public class FileUtils {

    public static final String MODEL_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FaceModels" + File.separator;

    public static final String[] MODEL_NAME_LIST = new String[]{
            "cdcn95_verify_EU2zo_iter_50000_noLargeedged.dat",
            "cdcn_iter_500000_v52017_edged.dat",
            "nocross_12_17w.dat",
            "model95_EU2ZO_noPre_1122_PP_D5_015_noAug.bin",
            "rfilter.png",
            "nrfilter.png",
            "base.pnt",
            "overstate0.pnt",
            "overstate1.pnt"
    };

    /**
     * Kept in the same order as MODEL_NAME_LIST, since index i names both the asset and its
     * destination, so both arrays must change together.
     */
    public static final String[] MODEL_PATH_LIST = new String[]{
            MODEL_ROOT + "cdcn95_verify_EU2zo_iter_50000_noLargeedged.dat",
            MODEL_ROOT + "cdcn_iter_500000_v52017_edged.dat",
            MODEL_ROOT + "nocross_12_17w.dat",
            MODEL_ROOT + "model95_EU2ZO_noPre_1122_PP_D5_015_noAug.bin",
            MODEL_ROOT + "rfilter.png",
            MODEL_ROOT + "nrfilter.png",
            MODEL_ROOT + "base.pnt",
            MODEL_ROOT + "overstate0.pnt",
            MODEL_ROOT + "overstate1.pnt",
    };


    /**
     * 将Assets目录下的模块文件拷贝到制定目录
     */
    public static void copyFiles(Context con){
        String dirPathSD = Environment.getExternalStorageDirectory().getAbsolutePath();// /sdcard
        File file = new File(dirPathSD + File.separator + "FaceModels");
        if (!file.exists()) {
            // mkdir creates one level only; if it fails, each copy fails with an IOException that
            // copyModelToSDCard catches.
            file.mkdir();
        }
        for (int i=0;i<MODEL_PATH_LIST.length;i++) {
            copyModelToSDCard(con, i);
        }
    }

    /**
     * 把assets文件中的模型文件拷贝到指定目录
     *
     * @param index
     */
    private static void copyModelToSDCard(Context con, int index) {
        // An existing file is kept as is; a new copy only takes the final name once complete.
        File f = new File(MODEL_PATH_LIST[index]);
        if (f.exists())
            return;

        try {
            String tmpPath = MODEL_PATH_LIST[index] + ".tmp";
            copyBigDataToSDCard(con, MODEL_NAME_LIST[index], tmpPath);
            // The boolean result of renameTo is ignored, so a failed rename leaves the .tmp file
            // behind and the next run copies again.
            new File(tmpPath).renameTo(f);
        } catch (IOException e) {
        }
    }

    /**
     * 拷贝assets中的二进制到指定路径
     */
    private static void copyBigDataToSDCard(Context con, String sourseName,String strOutFileName) throws IOException {
        InputStream myInput;
        myInput = con.getAssets().open(sourseName);
        OutputStream myOutput = new FileOutputStream(strOutFileName);
        byte[] buffer = new byte[1024];
        int length = myInput.read(buffer);
        // read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
        // actually read, at most 1024.
        while (length > 0) {
            myOutput.write(buffer, 0, length);
            length = myInput.read(buffer);
        }
        myOutput.flush();
        myInput.close();
        myOutput.close();
    }
}
