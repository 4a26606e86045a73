package com.bralatro.mcc.api.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * One log file under the logger's external files directory. Entries are buffered in memory and
 * appended to the file in batches; append returns true when a batch has been written.
 */
public class LogFile {

    /**
     * Level codes used by BralatroLogger: 0 log, 1 error, 2 info, 3 warning. Any other level
     * writes the message alone.
     */
    private static final String[] LEVELS = {"D", "E", "I", "W"};

    /**
     * A batch is written once this many entries are waiting, or once the oldest waiting entry is
     * older than MAXIMUM_BUFFER_AGE ms.
     */
    private static final int MAXIMUM_BUFFERED_ENTRIES = 50;
    private static final long MAXIMUM_BUFFER_AGE = 10000;

    private final String mFullFilename;
    private final long mCreationTime;
    private final StringBuilder mBuffer = new StringBuilder();
    private int mBufferedEntries = 0;
    private long mBufferStartTime = 0;

    public LogFile(String directory, String fileName, long creationTime) {
        // The directory is relative to the logger's external files directory, as in
        // BralatroLogger.checkLogTimeStamp.
        if (directory == null) directory = "";
        mFullFilename = new File(BralatroLogger.getInstance().getExternalFilesDir() + "/" + directory, fileName).getAbsolutePath();
        mCreationTime = creationTime;
    }

    public String getFullFilename() {
        return mFullFilename;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public synchronized boolean append(String tag, String msg, int level) {
        addEntry(tag, msg, level);
        return writeIfDue();
    }

    public synchronized boolean append(String tag, List<String> msgs, int level) {
        for (String msg : msgs) {
            addEntry(tag, msg, level);
        }
        return writeIfDue();
    }

    /**
     * Writes any buffered entries to the file.
     */
    public synchronized void flush() {
        if (mBufferedEntries == 0) return;

        FileOutputStream fos = null;
        try {
            File file = new File(mFullFilename);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            fos = new FileOutputStream(file, true);
            fos.write(mBuffer.toString().getBytes("UTF-8"));
            fos.flush();
            mBuffer.setLength(0);
            mBufferedEntries = 0;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the whole file, buffered entries included. A file that cannot be read gives "".
     */
    public synchronized String load() {
        flush();

        FileInputStream fis = null;
        try {
            File file = new File(mFullFilename);
            if (!file.exists()) return "";
            byte[] data = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            int read = 0;
            while (read < data.length) {
                int n = fis.read(data, read, data.length - read);
                if (n == -1) break;
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Exception e) {
            }
        }
    }

    private void addEntry(String tag, String msg, int level) {
        long now = BralatroTools.currentTimeMillis();
        if (mBufferedEntries == 0) mBufferStartTime = now;

        if (level >= 0 && level < LEVELS.length) {
            mBuffer.append(BralatroTools.utcToTimestamp(now)).append(' ')
                    .append(LEVELS[level]).append('/').append(tag).append(": ");
        }
        mBuffer.append(msg).append('\n');
        mBufferedEntries++;
    }

    private boolean writeIfDue() {
        if (mBufferedEntries >= MAXIMUM_BUFFERED_ENTRIES
                || BralatroTools.currentTimeMillis() - mBufferStartTime > MAXIMUM_BUFFER_AGE) {
            flush();
            return mBufferedEntries == 0;
        }
        return false;
    }
}
