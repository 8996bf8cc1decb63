/*
 * Extracts a zip archive on a background thread and reports progress to an optional Handler as
 * message codes. The source is either a file path read with ZipFile or an app asset streamed
 * through ZipInputStream. The constructor fixes the source and the output directory; a start
 * method then spawns the worker, and stop raises a shared flag that both loops check between
 * entries. Each entry name is checked with isInsideDir before anything is written, and dirChecker
 * creates missing folders. The static delete helpers do not use the instance and remove a single
 * file or a whole tree.
 */
package com.sa.tctap2018.util;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 압축을 푸는 클래스
 */
public class UnZipUtil {

    /**
     * Handler message codes: UNZIP_START carries the entry total in arg1 and UNZIP_COUNT the
     * entries handled so far in arg1, and only unZipStart sends these two; the asset variant sends
     * only UNZIP_FINISHED or UNZIP_FAILED.
     */
    public static final int UNZIP_START = 600;
    public static final int UNZIP_COUNT = 601;
    public static final int UNZIP_FINISHED = 602;
    public static final int UNZIP_FAILED = 603;

    /**
     * Each run allocates one 1 MiB copy buffer and reuses it for every entry.
     */
    protected final int BUFFERSIZE = 1024 * 1024;

    protected String FilePath;    // 타겟 파일의 경로
    protected String UnZipPath;    // 언집 할 곳의 경로

    private Thread UnzipThread = null;

    /**
     * Set by stop and never cleared, so once an instance is stopped a later start exits at the
     * first loop test without sending any message.
     */
    private boolean m_stop = false;

    /**
     * 생성자.
     *
     * @param filepath  - 압축을 풀 대상 파일의 경로
     * @param unZipPath - 압축을 풀 곳의 경로. 만일 null 이면 filepath 위치에서 압축을 품
     */
    public UnZipUtil(final String filepath, String unZipPath) {
        FilePath = filepath;

        // With null, output goes beside the archive, in its folder.
        if (unZipPath == null) {
            UnZipPath = new File(filepath).getParent();
        } else {
            UnZipPath = unZipPath;
        }
    }

    /**
     * 압축을 풀기 시작한다.
     *
     * @param ziplistener - unzip 과정중의 메세지를 받기위한 대상 핸들러
     */
    public void unZipStartFromAssets(final Context context, final Handler ziplistener) {
        UnzipThread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is;
                ZipInputStream zis;
                try {
                    is = context.getAssets().open(FilePath);
                    // FilePath is opened here as an asset name, not a file-system path, and the
                    // output root is created before any entry is read.
                    dirChecker(UnZipPath, "");

                    byte[] buffer = new byte[BUFFERSIZE];

                    try {
                        zis = new ZipInputStream(is);

                        ZipEntry ze;
                        while ((ze = zis.getNextEntry()) != null && !m_stop) {
                            // An entry whose name resolves outside UnZipPath, for example "../x",
                            // aborts the whole run through the catch below, which sends
                            // UNZIP_FAILED.
                            if (!isInsideDir(UnZipPath, ze.getName())) {
                                throw new IOException("Invalid zip entry: " + ze.getName());
                            }
                            if (ze.isDirectory()) {
                                dirChecker(UnZipPath, ze.getName());
                            } else {
                                // Output paths here are plain concatenation with no separator, so
                                // UnZipPath must end with one for entries to land inside it;
                                // unZipStart adds "/" itself.
                                File fmd = new File(UnZipPath + ze.getName());
                                String parent_str = fmd.getParent();
                                if (parent_str != null && parent_str.equals("null") == false) {
                                    dirChecker(parent_str, "");
                                }

                                FileOutputStream fout = new FileOutputStream(UnZipPath + ze.getName());
                                try {
                                    int count;
                                    while ((count = zis.read(buffer)) != -1) {
                                        fout.write(buffer, 0, count);
                                    }
                                    zis.closeEntry();
                                } finally {
                                    fout.close();
                                }
                            }

                        }
                        zis.close();

                        // A stop during extraction ends the loop early and suppresses
                        // UNZIP_FINISHED, whereas the catch below reports UNZIP_FAILED even after
                        // a stop.
                        if (!m_stop && ziplistener != null) {
                            ziplistener.sendEmptyMessage(UNZIP_FINISHED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (ziplistener != null) {
                            ziplistener.sendEmptyMessage(UNZIP_FAILED);
                        }
                    } finally {
                        // Closing the asset stream also covers a failure part way through.
                        try {
                            is.close();
                        } catch (IOException ignore) {
                        }
                    }

                } catch (IOException e1) {
                    // Reached when the asset cannot be opened, before any entry is read.
                    e1.printStackTrace();
                    if (ziplistener != null) {
                        ziplistener.sendEmptyMessage(UNZIP_FAILED);
                    }
                }


            }
        });
        UnzipThread.setDaemon(true);
        UnzipThread.start();
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links, so base "/a/out" with entry "../x"
     * gives "/a/x" and fails; the trailing separator on the prefix keeps "/a/outer" from passing
     * as a child of "/a/out", and an empty dirpath means the working directory.
     */
    private static boolean isInsideDir(String dirpath, String entryName) throws IOException {
        File base = new File(dirpath.length() == 0 ? "." : dirpath).getCanonicalFile();
        String basePath = base.getPath();
        String target = new File(base, entryName).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return target.equals(basePath) || target.startsWith(prefix);
    }

    /**
     * Joins both parts as given and creates every missing folder along the resulting path.
     */
    private void dirChecker(String dirpath, String subpath) {
        File file = new File(dirpath + subpath);

        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 압축을 풀기 시작한다.
     *
     * @param ziplistener - unzip 과정중의 메세지를 받기위한 대상 핸들러
     */
    public void unZipStart(final Handler ziplistener) {
        UnzipThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // try-with-resources closes the archive on success, failure or stop.
                try (ZipFile zipFile = new ZipFile(FilePath)) {
                    Enumeration<? extends ZipEntry> e = zipFile.entries();
                    final byte[] buffer = new byte[BUFFERSIZE];
                    int len = 0;

                    // arg1 of UNZIP_START is zipFile.size(), so the receiver can compare it with
                    // the running count.
                    if (!m_stop && ziplistener != null)
                        ziplistener.sendMessage(ziplistener.obtainMessage(UNZIP_START, zipFile.size(), 0));

                    int count = 0;
                    while (e.hasMoreElements() && !m_stop) {
                        // The count is raised before each entry is handled, directories included,
                        // so UNZIP_COUNT arg1 runs from 1 up to the entry total.
                        ++count;
                        ZipEntry zipEntry = e.nextElement();

                        if (!isInsideDir(UnZipPath, zipEntry.getName())) {
                            throw new IOException("Invalid zip entry: " + zipEntry.getName());
                        }

                        if (zipEntry.isDirectory()) {
                            dirChecker(UnZipPath, zipEntry.getName());
                        } else {

                            // Unlike the asset variant, this joins the paths with "/"; an existing
                            // file whose length equals the entry's declared size is kept as is,
                            // while an unknown size of -1 never matches, so such an entry is
                            // always rewritten.
                            File f = new File(UnZipPath + "/" + zipEntry.getName());
                            String path = f.getParent();
                            // 같은 크기의 파일이 이미 있으면 건너뛴다
                            if (!f.exists() || f.length() != zipEntry.getSize()) {
                                if (path != null && path.equals("null") == false) {
                                    dirChecker(path, "");
                                }

                                InputStream in = zipFile.getInputStream(zipEntry);
                                String fPath = UnZipPath + "/" + zipEntry.getName();
                                FileOutputStream out = new FileOutputStream(fPath);
                                try {
                                    while ((len = in.read(buffer, 0, BUFFERSIZE)) > 0) {
                                        out.write(buffer, 0, len); //읽은 바이트 수만큼 기록한다.
                                    }

                                    out.flush();
                                } finally {
                                    // Both streams are closed even when a read or write fails,
                                    // before the exception reaches the outer catch.
                                    out.close();
                                    in.close();
                                }
                            }
                        }

                        if (!m_stop && ziplistener != null) {
                            ziplistener.sendMessage(ziplistener.obtainMessage(UNZIP_COUNT, count, 0));
                        }
                    }

                    if (!m_stop && ziplistener != null) {
                        ziplistener.sendEmptyMessage(UNZIP_FINISHED);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // After a stop, errors are swallowed silently, so the receiver gets no message
                    // at all.
                    if (!m_stop && ziplistener != null) {
                        ziplistener.sendEmptyMessage(UNZIP_FAILED);
                    }
                }
            }
        });
        UnzipThread.setDaemon(true);
        UnzipThread.start();
    }

    /**
     * Loops see the flag only between entries, so the entry in progress is finished first;
     * clearing the thread reference lets a later start create a new thread, though m_stop stays
     * set.
     */
    public void stop() {
        m_stop = true;
        if (UnzipThread != null) {
            UnzipThread.interrupt();
        }
        UnzipThread = null;
    }

    /**
     * 파일 삭제
     *
     * @param strFile
     */
    public static void deleteFile(String strFile) {
        File file = new File(strFile);
        // Only regular files are removed; a directory or a missing path is left alone.
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * 폴더 통삭제
     *
     * @param strFolder
     */
    public static void deleteFolder(String strFolder) {
        File folder = new File(strFolder);
        if (!folder.exists())
            return;
        // Children are deleted depth-first before the folder itself, because File.delete cannot
        // remove a non-empty directory; a path naming a plain file is left untouched.
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteFolder(files[i].getPath());
                } else {
                    files[i].delete();
                }
            }
            folder.delete();
        }
    }
}
