/*
 * Records uncaught exceptions as crash reports and reads them back later. init stores a Context
 * and installs this object as the default uncaught-exception handler. On a crash, a text report
 * (time, package, version, device and stack traces) goes into the logInfo of a CarshReportEntity,
 * which is Java-serialized, URL-encoded and written to a single file in the external cache's Crash
 * directory. deSerialization later restores that entity and deletes the file. gameId is static, so
 * it is shared by every caller and overwritten on each getInstance call.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 闪退收集类
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "jokeCrashHandler";
    public static final String FILE_SUFFIX = ".txt";

    public static MyCrashHandler instance;
    public static int gameId = 0;

    public Thread.UncaughtExceptionHandler previousHandler;
    public Context context;

    /**
     * Builds the cache path with a trailing slash and creates the directory if needed; any
     * exception, such as a null context, is printed and null is returned.
     */
    public static String getCrashDir(Context context) {
        String path = null;
        try {
            path = context.getExternalCacheDir().getAbsolutePath() + "/Crash/";
            File crashDir = new File(path);
            if (!crashDir.exists()) {
                crashDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Double-checked creation of the single instance; gameId is set on every call, even when the
     * instance already exists, so reports carry the id from the latest call.
     */
    public static MyCrashHandler getInstance(int id) {
        if (instance == null) {
            synchronized (MyCrashHandler.class) {
                if (instance == null) {
                    instance = new MyCrashHandler();
                }
            }
        }
        gameId = id;
        return instance;
    }


    /* 获取apk程序版本名称 */
    public final String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Fixed version name used when the package lookup fails.
            return "2.9.0";
        }
    }

    /**
     * 序列化闪退报告实体对象
     *
     * @param carshReportEntity 实体对象
     * @return 序列化并URL编码后的字符串
     * @throws IOException
     */
    public final String serializeEntity(CarshReportEntity carshReportEntity) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(carshReportEntity);
        // ISO-8859-1 maps each byte to exactly one char, so the binary stream fits in a String
        // without loss. URL encoding then makes the text safe for readFile, which drops line
        // breaks. For example, byte 0xAC becomes char U+00AC, is encoded as "%C2%AC", and decodes
        // back to 0xAC.
        String strObject = byteArrayOutputStream.toString("ISO-8859-1");
        strObject = URLEncoder.encode(strObject, "UTF-8");

        objectOutputStream.close();
        byteArrayOutputStream.close();
        return strObject;
    }

    /**
     * Returns the file's lines joined with no separators, or an empty string if the file is
     * missing; a read error is printed and whatever was read so far is returned.
     */
    public final String readFile(String path) {
        StringBuffer sb = new StringBuffer();
        File file = new File(path);
        try {
            if (file.exists()) {
                Log.e("文件", "存在");
                try (InputStreamReader read = new InputStreamReader(
                        new FileInputStream(file), "utf-8")) {
                    BufferedReader bufferedReader = new BufferedReader(read);
                    String lineTxt = null;
                    while ((lineTxt = bufferedReader.readLine()) != null) {
                        sb.append(lineTxt);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }


    /**
     * A null throwable is logged and ignored, so nothing is written.
     */
    public final void handleException(Throwable ex) {
        if (ex == null) {
            Log.w(TAG, "handleException--- ex==null");
            return;
        }
        writeCrashLog(ex);
    }

    public final void writeCrashLog(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        // 循环着把所有的异常信息写入writer中
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        String result = sw.toString();
        pw.close();
        StringBuilder sb = new StringBuilder();
        // Uses the device's default time zone; Locale.CHINA only affects formatting.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        sb.append("TIME:").append(time);
        // A fixed package name stands in when init was never called.
        sb.append("\nAPPLICATION_ID:").append(context != null ? context.getPackageName() : "com.torvenix.bamenshenqi.hostandpluginnews");
        sb.append("\nVERSION_CODE:").append(290000);
        sb.append("\nVERSION_NAME:");
        if (context != null) {
            sb.append(getVersionName(context));
        } else {
            sb.append("2.9.0");
        }
        sb.append("\nBUILD_TYPE:").append("debug");
        sb.append("\nMODEL:").append(android.os.Build.MODEL);
        sb.append("\nRELEASE:").append(Build.VERSION.RELEASE);
        sb.append("\nSDK:").append(Build.VERSION.SDK_INT);
        sb.append("\nEXCEPTION:").append(ex.getLocalizedMessage());
        sb.append("\nSTACK_TRACE:").append(result);

        // Most entity fields are constants; only the game id, the device fields and logInfo vary
        // between reports.
        CarshReportEntity carshReportEntity = new CarshReportEntity();
        carshReportEntity.setDeviceModel(Build.BRAND + "_" + android.os.Build.MODEL);
        carshReportEntity.setDeviceSystem(android.os.Build.VERSION.RELEASE);
        carshReportEntity.setEdition(0);
        carshReportEntity.setErrorCode(4);
        carshReportEntity.setGameId(gameId);
        carshReportEntity.setPlatformId(1);
        carshReportEntity.setProductId(4);
        carshReportEntity.setSource("sdk");
        carshReportEntity.setStatisticsNo("35");
        carshReportEntity.setTerminal("android");
        carshReportEntity.setTerminalType(1);
        carshReportEntity.setUserId(-1L);
        carshReportEntity.setVersion("2.9.0");
        carshReportEntity.setVersionCode(String.valueOf(290000));
        carshReportEntity.setLogInfo(sb.toString());
        try {
            String resultObj = serializeEntity(carshReportEntity);
            // FileWriter truncates the file, so only the most recent crash is kept; write failures
            // are printed and swallowed.
            FileWriter fw = new FileWriter(getCrashDir(context) + "bmlogparent" + FILE_SUFFIX);
            fw.write(resultObj);
            fw.flush();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no context, no saved file, a sibling bmlog.txt exists, or the
     * file is empty; decoding and class errors are thrown to the caller.
     */
    public CarshReportEntity deSerialization() throws IOException, ClassNotFoundException {
        CarshReportEntity carshReportEntity;
        if (context == null) return null;
        File filelog = new File(getCrashDir(context) + "bmlogparent" + FILE_SUFFIX);
        if (!filelog.exists()) return null;
        String nativeLogPath = context.getExternalCacheDir().getAbsolutePath() + "/Crash/bmlog" + FILE_SUFFIX;
        File nativeLog = new File(nativeLogPath);
        if (nativeLog.exists()) {// bmlog.txt存在时丢弃bmlogparent.txt
            filelog.delete();
            return null;
        }

        String strObject = readFile(filelog.getAbsolutePath());
        if (TextUtils.isEmpty(strObject)) return null;
        // Reverses serializeEntity: URL-decode, then turn each char back into one byte with
        // ISO-8859-1.
        strObject = URLDecoder.decode(strObject, "UTF-8");
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(strObject.getBytes("ISO-8859-1"));
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Only descriptors naming the report entity class may be resolved; any other class
                // in the stream stops reading with InvalidClassException.
                if (!CarshReportEntity.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "not a crash report");
                }
                return super.resolveClass(desc);
            }
        };
        carshReportEntity = (CarshReportEntity) objectInputStream.readObject();
        objectInputStream.close();
        byteArrayInputStream.close();
        // The file is deleted only after a successful read; if an exception is thrown earlier, the
        // file stays for the next attempt.
        filelog.delete();
        return carshReportEntity;
    }

    /**
     * 调用该方法来初始化
     *
     * @param context
     */
    public void init(Context context) {
        // Must run before a crash. Without it, context is null, so the report cannot use the
        // package name or the cache directory.
        this.context = context;
        //获取系统默认的UncaughtException处理器
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        //将当前实例设为系统默认的异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //如果程序有异常则将异常信息写入本地
        handleException(ex);

        //如果之前存在异常处理器则交给该处理器继续处理
        if (previousHandler != null) {
            // Forwarding sends the crash on to the handler that was in place before init, after
            // the report has been written.
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
