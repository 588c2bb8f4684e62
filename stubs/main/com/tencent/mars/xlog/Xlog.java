// Stand-in for Mars xlog's Xlog (native, not served): plain text lines in <nameprefix>_<yyyyMMdd>.xlog.
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance (by name prefix) appends its lines, with level, time, pid/tid and tag, to the day's
 * file of its log directory. Opening a prefix again replaces the instance of that prefix;
 * lines to a released or replaced one, or below the level, are dropped.
 */
public class Xlog implements Log.LogImp {

    private static final String LEVELS = "VDIWEF";
    private static final Map<String, Appender> APPENDERS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_PTR = new AtomicLong(1);

    private static final class Appender {
        final int level;
        final String logDir;
        final String prefix;
        final long ptr = NEXT_PTR.getAndIncrement();
        volatile boolean console;

        Appender(int level, String logDir, String prefix) {
            this.level = level;
            this.logDir = logDir;
            this.prefix = prefix;
        }

        /** Each line is appended to the day's file as it comes, making the file when it is gone. */
        synchronized void write(int lvl, String tag, int pid, long tid, String log) {
            if (lvl < level) return;
            Date now = new Date();
            String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
            new File(logDir).mkdirs();
            try (Writer out = new FileWriter(new File(logDir, prefix + "_" + today + ".xlog"), true)) {
                out.write("[" + LEVELS.charAt(lvl) + "][" + time + "][" + pid + ", " + tid + "][" + tag + "] " + log + "\n");
            } catch (IOException e) {
                android.util.Log.e("Xlog", "write " + prefix, e);
            }
            if (console) android.util.Log.println(android.util.Log.VERBOSE + lvl, tag, log);
        }
    }

    private static Appender of(long ptr) {
        for (Appender a : APPENDERS.values()) if (a.ptr == ptr) return a;
        return null;
    }

    private static void write(long ptr, int lvl, String tag, int pid, long tid, String log) {
        Appender a = of(ptr);
        if (a != null) a.write(lvl, tag, pid, tid, log);
    }

    @Override
    public long openLogInstance(int level, int mode, String cacheDir, String logDir, String nameprefix, int cacheDays) {
        Appender a = new Appender(level, logDir, nameprefix);
        APPENDERS.put(nameprefix, a);
        return a.ptr;
    }

    @Override
    public void releaseXlogInstance(String nameprefix) {
        APPENDERS.remove(nameprefix);
    }

    @Override
    public void appenderFlush(long logInstancePtr, boolean isSync) {
        // lines are already in their file
    }

    @Override
    public void setConsoleLogOpen(long logInstancePtr, boolean isOpen) {
        Appender a = of(logInstancePtr);
        if (a != null) a.console = isOpen;
    }

    @Override
    public void logV(long ptr, String tag, String filename, String funcname, int linuxTid, int pid, long tid, long maintid, String log) {
        write(ptr, 0, tag, pid, tid, log);
    }

    @Override
    public void logD(long ptr, String tag, String filename, String funcname, int linuxTid, int pid, long tid, long maintid, String log) {
        write(ptr, 1, tag, pid, tid, log);
    }

    @Override
    public void logI(long ptr, String tag, String filename, String funcname, int linuxTid, int pid, long tid, long maintid, String log) {
        write(ptr, 2, tag, pid, tid, log);
    }

    @Override
    public void logW(long ptr, String tag, String filename, String funcname, int linuxTid, int pid, long tid, long maintid, String log) {
        write(ptr, 3, tag, pid, tid, log);
    }

    @Override
    public void logE(long ptr, String tag, String filename, String funcname, int linuxTid, int pid, long tid, long maintid, String log) {
        write(ptr, 4, tag, pid, tid, log);
    }
}
