/*
 * Static helpers for local files and paths. They cover path arithmetic, file metadata checks,
 * whole-file reads and writes, and recursive directory scans. Paths have "." and ".." removed in
 * one of two ways: by text alone in convertFullPath, or by the file system's canonical form in
 * marge through getFullPath. The metadata checks (getLength, getLastTime, setLastTime,
 * isFileExists, moveFile and others) catch exceptions and return -1, 0 or false instead of
 * throwing. Each read or write opens its own stream and closes it in finally; string I/O defaults
 * to CHARSET, which is "UTF8", the Java alias for UTF-8. Directory paths are joined with
 * FILE_SPACE, the platform separator.
 */
package org.seltanex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * ファイルユーティル.
 */
public class FileUtil {

    /** 文字コード. **/
    private static final String CHARSET = "UTF8";

    /** ファイル区切り文字. **/
    public static final String FILE_SPACE = System.getProperty("file.separator");

    /**
     * フルパス(階層付き)名を生成.
     * <p>
     * 本メソッドは実在するパスなのか判断せず、フルパスで生成します。<br>
     * フルパスなのでディレクトリ名＋ファイル名になります.<br>
     * なお、ファイルにかぎらず、GETパスの取り出しなどでも使用できます.<br>
     * <br>
     * <code>
     * org.xx.abcde/../hoge.txt → org.xx/hoge.txt
     * <br>
     * /var/data.000/../../hoge.txt → /hoge.txt
     * <br>
     * </code>
     * </p>
     *
     * @param ctx
     *            基準となるファイルといえるコンテキストパスを設定します.
     *            [A/B/C/file.txt][A\B\C\file.txt]など、絶対パスではないと解釈されます.
     * @param path
     *            パスを設定します. 実在するファイルでなくても正常に名前は変換されます.
     *            [../../../tmp.txt][.\..\..\tmp.txt]は A\tmp.txt
     *            わかりやすくいえば、./と../をを変換したパスを生成します.
     * @return String ファイルパスが返されます.
     */
    public static String convertFullPath(String ctx, String path) {
        // Both arguments are trimmed in place while they are checked, so later steps see the
        // trimmed text; a null, empty or blank argument is rejected before anything is split.
        if (ctx == null || (ctx = ctx.trim()).length() <= 0 || path == null ||
                (path = path.trim()).length() <= 0) {
            throw new IllegalArgumentException("\u5f15\u6570\u304c\u4e0d\u6b63\u3067\u3059");
        }
        // 待避パスが[/]開始の場合は、そこで一旦リセット.
        if (path.startsWith("/") || path.startsWith("\\")) {
            // A path that starts with either separator counts as absolute, so the context is
            // replaced by "/" and none of its original segments can reach the result.
            ctx = "/";
        }
        // コンテキストパスを分割.
        ArrayList<String> ctxList = StringUtil.cutString(ctx, "/\\");
        // チェックするパスを分割.
        ArrayList<String> pathList = StringUtil.cutString(path, "/\\");
        {
            // パスのチェックし、コンテキストパスに埋め込むか、または削除.
            if (pathList != null) {
                // Path segments are applied to ctxList in order: "." is skipped, ".." drops the
                // last entry, and anything else is appended. For example, if the lists are [A, B,
                // C] and [.., .., x.txt], ctxList goes from [A, B] to [A] to [A, x.txt]. If
                // pathList is null, the result is the context alone.
                String c;
                int len = pathList.size();
                for (int i = 0; i < len; i++) {
                    c = pathList.get(i);
                    if (!".".equals(c)) {
                        if ("..".equals(c)) {
                            // ".." removes the last segment collected so far. If there are more
                            // ".." than collected segments, the argument is rejected. The path is
                            // never clamped at the root.
                            if (ctxList.size() <= 0) {
                                throw new IllegalArgumentException("\u5f15\u6570\u304c\u4e0d\u6b63\u3067\u3059");
                            }
                            ctxList.remove(ctxList.size() - 1);
                        } else {
                            ctxList.add(c);
                        }
                    }
                }
                // The segment list is released once consumed; nothing reads pathList after this
                // point.
                pathList = null;
            }
        }
        // 解釈されたコンテキストパスが取得された場合.
        {
            // The result is rebuilt with "/" before each remaining segment, so it always uses
            // forward slashes and starts with "/" whatever separators the inputs used. [A, x.txt]
            // becomes "/A/x.txt", and an empty list gives an empty string.
            StringBuilder buf = new StringBuilder();
            int len = ctxList.size();
            for (int i = 0; i < len; i++) {
                buf.append("/").append(ctxList.get(i));
            }
            return buf.toString();
        }
    }

    /**
     * 基準パスに対して任意パスをマージした実のパスを取得.
     *
     * @param real
     *            [A/B/C/D]のように基準ディレクトリ名でなるべくフルパスを設定します.
     * @param path
     *            [test/path.png]のように基準パスに対して任意なパスを取得します.
     * @return String 該当のパスが返されます.
     * @exception Exception
     *                例外.
     */
    public static final String marge(String real, String path) throws Exception {
        // Unlike convertFullPath, this method resolves the joined path through the file system via
        // getFullPath. A relative real is therefore taken against the working directory, and the
        // result uses platform separators. Both arguments are trimmed while being checked.
        if (real == null || (real = real.trim()).length() <= 0 ||
                path == null || (path = path.trim()).length() <= 0) {
            throw new IllegalArgumentException("\u5f15\u6570\u304c\u4e0d\u6b63\u3067\u3059");
        }
        // Only one trailing separator is removed, so the join below does not double it; real
        // "A/B/" with path "test/p.png" becomes "A/B" + FILE_SPACE + "test/p.png".
        if (real.endsWith("/") || real.endsWith("\\")) {
            real = real.substring(0, real.length() - 1);
        }
        // A path that begins with a separator is appended directly rather than treated as
        // absolute, so "/x.png" under "A/B" gives "A/B/x.png".
        if (path.startsWith("/") || path.startsWith("\\")) {
            path = real + path;
        } else {
            path = real + FILE_SPACE + path;
        }
        return getFullPath(path);
    }

    /**
     * ディレクトリ作成.
     *
     * @param dirName
     *            作成するディレクトリ名を設定します.
     * @return String ディレクトリ成功時、フルパスと[/] または [\\]が返されます.
     * @throws IOException
     *             例外.
     */
    public static final String mkdirs(String dirName) throws IOException {
        // The return value is the canonical path with FILE_SPACE appended, so callers can
        // concatenate file names to it. It is built before any directory is created and has the
        // same form whether the directory existed already or was just made.
        File file = null;
        String path = null;
        String ret = null;
        try {
            // Exceptionのトラップ
            if (dirName == null) {
                // Null is rejected with an unchecked exception, which passes straight through the
                // IOException catch below.
                throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
            }

            // 指定されたディレクトリ名がすでに存在する場合.
            if (isDirExists(dirName)) {
                // An existing directory is left untouched; only its canonical name is built.
                file = new File(dirName);
                path = file.getCanonicalPath();
                StringBuffer sb = new StringBuffer();
                sb.append(path);
                sb.append(FILE_SPACE);
                ret = sb.toString();
            } else {
                // ディレクトリ作成
                file = new File(dirName);
                path = file.getCanonicalPath();
                StringBuffer sb = new StringBuffer();
                sb.append(path);
                sb.append(FILE_SPACE);
                ret = sb.toString();
                // File.mkdirs also creates missing parent directories. It returns false when
                // nothing was created, for example when a plain file already has that name, and
                // that case is reported as an IOException naming dirName.
                if (!file.mkdirs()) {
                    throw new IOException("\u30c7\u30a3\u30ec\u30af\u30c8\u30ea(" + dirName
                            + ")\u306e\u4f5c\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
                }
            }
        } catch (IOException e) {
            // The catch only rethrows, so a canonical-path or creation failure reaches the caller
            // unchanged.
            throw e;
        } finally {
            file = null;
            path = null;
        }
        return ret;
    }

    /**
     * 指定ファイル等のフルパス名を取得.
     *
     * @param path
     *            フルパス名を設定します.
     * @return String フルパス名が返されます.
     * @throws IOException
     *             例外.
     */
    public static final String getFullPath(String path) throws IOException {
        // getCanonicalPath makes the path absolute and removes "." and ".." by the file system's
        // rules. It may also resolve symbolic links, and it can throw IOException.
        File file = new File(path);
        return file.getCanonicalPath();
    }

    /**
     * パスからファイル名を取得します.
     *
     * @param path
     *            sample [A/B/C/D/E.txt] or [A/B/C/D/E.txt]
     * @return String [E.txt] が取得されます.
     */
    public static final String getFileName(String path) {
        // Both separator styles are searched, and the later position wins. For "A\\B/E.txt", "\\"
        // is at 1 and "/" at 3, so the text after index 3, "E.txt", is returned. Input with no
        // separator is returned as is, and a trailing separator gives an empty string.
        int p = path.lastIndexOf("\\");
        int p2 = path.lastIndexOf("/");
        if (p == -1) {
            if (p2 != -1) {
                p = p2;
            }
        } else if (p2 != -1) {
            if (p < p2) {
                p = p2;
            }
        }
        if (p == -1) {
            return path;
        }
        return path.substring(p + 1);
    }

    /**
     * デリミタを削除する.
     *
     * @param mode
     *            [true]の場合は先頭部分の [/] or [\] を削除. 無い場合は処理されません.
     *            [false]の場合は末尾の [/] or [\] を削除. 無い場合は処理されません.
     * @param name
     *            対象の文字列を設定します.
     * @return String 変換された文字列が返されます.
     */
    public static final String cutSeparator(boolean mode, String name) {
        // The input is trimmed in both modes, and at most one separator is removed from the chosen
        // end. With mode true, "//a" gives "/a"; text without a separator still comes back
        // trimmed.
        if (mode) {
            name = name.trim();
            if (name.startsWith("/") || name.startsWith("\\")) {
                return name.substring(1);
            }
        } else {
            name = name.trim();
            if (name.endsWith("/") || name.endsWith("\\")) {
                return name.substring(0, name.length() - 1);
            }
        }
        return name;
    }

    /**
     * ファイル削除.
     *
     * @param name
     *            削除するファイル名を設定します.
     */
    public static final void removeFile(String name) {
        // The boolean from delete is discarded and exceptions are swallowed, so the caller cannot
        // tell whether anything was removed. File.delete also does not remove a non-empty
        // directory.
        try {
            File file = new File(name);
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * ファイル移動.
     *
     * @param src
     *            移動元のファイル名を設定します.
     * @param dest
     *            移動先のファイル名を設定します.
     * @return boolean [true]の場合、移動できました.
     */
    public static final boolean moveFile(String src, String dest) {
        // The result of renameTo is returned as is, and an exception, including one from a null
        // name, also yields false.
        try {
            File fileSrc = new File(src);
            File fileDest = new File(dest);
            // 移動結果を返す.
            return fileSrc.renameTo(fileDest);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * サイズ取得.
     *
     * @param name
     *            ファイル名を設定します.
     * @return long [マイナスの場合]はエラーです.
     */
    public static final long getLength(String name) {
        // A missing file or any exception gives -1, which keeps "absent" apart from an existing
        // empty file of length 0.
        long ret = -1;
        try {
            File file = new File(name);
            ret = file.exists() ? file.length() : -1;
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * ファイルの最終更新時刻を取得.
     *
     * @param name
     *            ファイル名を設定します.
     * @return long [0]の場合は取得時にエラーが発生しました.
     *         数値をDate()型インスタンスにセットすれば変換可能です.
     */
    public static final long getLastTime(String name) {
        // The value is in milliseconds since the epoch, as given by File.lastModified; 0 stands
        // for a missing file or an exception.
        long ret = 0;
        try {
            File file = new File(name);
            ret = file.exists() ? file.lastModified() : 0;
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * ファイルの最終更新時刻を設定します.
     *
     * @param name
     *            ファイル名を設定します.
     * @param lastTime
     *            最終日付時刻を設定します.
     * @return boolean [true]の場合、ファイルの更新時刻を設定しました.
     */
    public static final boolean setLastTime(String name, long lastTime) {
        // A missing file returns false and nothing is changed.
        boolean ret = false;
        try {
            File file = new File(name);
            if (file.exists()) {
                // setLastModified throws IllegalArgumentException for a negative lastTime; the
                // catch below turns that into false.
                ret = file.setLastModified(lastTime);
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * ファイル存在チェック.
     *
     * @param name
     *            ファイル名を設定します.
     * @return boolean [true]の場合、ファイルが存在して、かつ読み込みが可能.
     */
    public static final boolean isFileExists(String name) {
        // This returns true only when the path exists, is not a directory and is readable. A null
        // or empty name, a directory or an exception all give false.
        if (name == null || name.length() <= 0) {
            return false;
        }

        boolean ret;
        try {
            File file = new File(name);
            ret = (file.exists()) ?
                !file.isDirectory() ? file.canRead() : false
                : false;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * ディレクトリ存在チェック.
     *
     * @param dirName
     *            ディレクトリ名を設定します.
     * @return boolean [true]の場合.存在します.
     */
    public static final boolean isDirExists(String dirName) {
        // Null gives false; otherwise the answer is File.isDirectory, which is false for missing
        // paths and plain files. mkdirs and both directory scans rely on this check.
        File check = null;
        if (dirName == null) {
            return false;
        }
        check = new File(dirName);
        boolean ret = check.isDirectory();
        check = null;
        return ret;
    }

    /**
     * ファイルが読み込み可能か判別.
     *
     * @param name
     *            ファイル名を設定します.
     * @return boolean [true]の場合、読み込み可能です.
     */
    public static final boolean isRead(String name) {
        // Unlike isFileExists, this does not exclude directories: a readable directory also
        // returns true.
        File file = null;
        if (name == null || name.length() <= 0) {
            return false;
        }
        boolean ret;
        try {
            file = new File(name);
            ret = file.canRead();
        } catch (Exception e) {
            ret = false;
        } finally {
            file = null;
        }
        return ret;
    }

    /**
     * ファイルが書き込み可能か判別.
     *
     * @param name
     *            ファイル名を設定します.
     * @return boolean [true]の場合、書き込み可能です.
     */
    public static final boolean isWrite(String name) {
        // Only null is screened here; File.canWrite returns false for a path that does not exist.
        File check = null;
        if (name == null) {
            return false;
        }
        check = new File(name);
        boolean ret = check.canWrite();
        check = null;
        return ret;
    }

    /**
     * 指定ディレクトリ名の物理ファイル一覧を取得.
     *
     * @param dir 指定するディレクトリを設定します.
     * @return String [] ファイル一覧が返されます。ディレクトリはnullとして
     *         含まれます. また、エラー時はnullが返されます.
     */
    public static final String[] getFileList(String dir) {
        // A null or empty dir returns null, the same value used for a failed listing.
        if (dir == null || dir.length() <= 0) {
            return null;
        }

        // ディレクトリの整形.
        if(dir.endsWith("/") || dir.endsWith("\\")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        // After one trailing separator has been cut, FILE_SPACE is appended so each listed name
        // can be added directly to build a full path.
        dir += FILE_SPACE;

        try {
            // ファイル一覧取得.
            File fp = new File(dir);
            // list returns bare names, or null when dir is not a readable directory. That null is
            // passed back unchanged, and an empty directory gives an empty array.
            String[] ans = fp.list();
            int len;

            // ディレクトリと存在しないものはnullにする.
            File f;
            // Entries are set to null rather than removed, so the array keeps its length and
            // callers must skip null slots. A listing of [a.txt, sub, b.txt], where sub is a
            // directory, returns [a.txt, null, b.txt].
            if (ans != null && (len = ans.length) > 0) {
                for (int i = 0; i < len; i++) {
                    f = new File(dir + ans[i]);
                    if (!f.exists() || f.isDirectory()) {
                        ans[i] = null;
                    }
                }
            }
            return ans;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ディレクトリ配下のファイルの最新登録時間を取得する.
     *
     * @param name 指定するディレクトリを設定します.
     * @return long 最新更新日時を取得します。最新日時が見つからない場合は「-1」が返されます.
     */
    public static final long getDirectoryToLastTime(String name) {
        // ディレクトリが存在しない場合はエラー.
        if(!isDirExists(name)) {
            // The walk starts at -1, so a tree holding no files, only empty subdirectories, also
            // returns -1.
            return -1;
        }

        // ファイル一覧を取得して、タイム日時を取得.
        return lastUpdateByDirectory(name, -1L);
    }

    /**
     * ディレクトリ配下のファイル一覧と任意時間(最終更新時時刻)以降のフルパス名一覧を取得.
     *
     * @param out
     *            抽出されたファイル一覧を受け取るArrayList配列を設定します.
     * @param name
     *            対象ディレクトリを設定します.
     * @param targetTime
     *            任意時間(最終更新時時刻)を設定します.
     */
    public static final void getDirectoryToTargetNextTime(ArrayList<String> out,
            String name, long targetTime) {
        // ディレクトリが存在しない場合はエラー.
        if(!isDirExists(name)) {
            // Matches are appended to out, which is never cleared here, so repeated calls
            // accumulate results; a missing directory leaves out untouched.
            return;
        }
        // ファイル一覧を抽出処理.
        targetNextUpdateByDirectory(out, name, targetTime);
    }

    /**
     * ファイル取得.
     *
     * @param name
     *            ファイル名を設定します.
     * @return byte[] ファイルデータ一覧が返されます.
     * @throws Exception
     *             例外.
     */
    public static final byte[] getFile(String name) throws Exception {
        // The whole file is read into one array sized from getLength, taken after the stream is
        // opened.
        BufferedInputStream in = null;
        byte[] ret = null;
        try {
            in = new BufferedInputStream(new FileInputStream(name));
            long l = getLength(name);
            // 0x7fffffff is Integer.MAX_VALUE, the largest length an int-indexed array can have,
            // so larger files are rejected before allocation.
            if (l > (long) 0x7fffffff) {
                throw new Exception("\u6307\u5b9a\u3055\u308c\u305f\u30d5\u30a1\u30a4\u30eb\u540d(" + name
                        + ")\u306f\u30d5\u30a1\u30a4\u30eb\u30b5\u30a4\u30ba\u304c\u5927\u304d\u3044\u305f\u3081\u53d6\u5f97\u3067\u304d\u307e\u305b\u3093");
            }
            // After the check above, the mask leaves a non-negative length unchanged; the cast to
            // int then fits.
            ret = new byte[(int) (l & 0x7fffffff)];
            // 読み込めたバイト数で返す.
            int n = in.readNBytes(ret, 0, ret.length);
            // readNBytes keeps reading until the array is full or the stream ends, so n is short
            // only if the file shrank after its size was taken. The array is then trimmed: a size
            // of 100 with 60 bytes read returns 60 bytes. Bytes added after the size was taken are
            // not read.
            if (n < ret.length) {
                ret = Arrays.copyOf(ret, n);
            }
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            in = null;
        }
        return ret;
    }

    /**
     * ファイルから文字列として取得.
     *
     * @param name
     *            ファイル名を設定します.
     * @return String ファイルデータ一覧が返されます.
     * @throws Exception
     *             例外.
     */
    public static final String getFileByString(String name) throws Exception {
        // The default charset is CHARSET, "UTF8".
        return getFileByString(name, CHARSET);
    }

    /**
     * ファイルから文字列として取得.
     *
     * @param name
     *            ファイル名を設定します.
     * @param charset
     *            読み込む文字コードを設定します.
     * @return String ファイルデータ一覧が返されます.
     * @throws Exception
     *             例外.
     */
    public static final String getFileByString(String name, String charset)
            throws Exception {
        char[] chars = null;
        CharArrayWriter writer = null;
        BufferedReader reader = null;
        String ret = null;
        try {
            chars = new char[0x2000];
            writer = new CharArrayWriter();
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(name), charset));
            int len;
            // Text is copied in chunks of 0x2000 (8192) chars. read returns at least one char or
            // -1, so the loop ends only at end of file.
            while ((len = reader.read(chars, 0, 0x2000)) > 0) {
                writer.write(chars, 0, len);
            }
            // The text is captured before the writer is closed; CharArrayWriter keeps its content
            // in memory, so no flushing is involved.
            ret = writer.toString();
            writer.close();
            writer = null;
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
            try {
                writer.close();
            } catch (Exception e) {
            }
            reader = null;
            writer = null;
            chars = null;
        }
        return ret;
    }

    /**
     * ファイルを生成.
     *
     * @param name
     *            処理対象のファイル名を設定します.
     * @param binary
     *            書き込むバイナリデータを設定します.
     * @throws Exception
     *             例外.
     */
    public static final void setFile(String name, byte[] binary)
            throws Exception {
        // This defaults to overwrite mode, replacing any existing content.
        setFile(name, true, binary);
    }

    /**
     * ファイルを生成.
     *
     * @param name
     *            処理対象のファイル名を設定します.
     * @param mode
     *            [true]の場合、上書きで処理されます. [false]の場合、追記で処理されます.
     * @param binary
     *            書き込むバイナリデータを設定します.
     * @throws Exception
     *             例外.
     */
    public static final void setFile(String name, boolean mode, byte[] binary)
            throws Exception {
        // Arguments are checked before the stream is opened, so invalid input never creates or
        // truncates a file.
        BufferedOutputStream out = null;

        // Exceptionのトラップ
        if (name == null || binary == null) {
            throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
        }
        try {
            // ファイルオープン.
            if (mode) {
                // FileOutputStream without the append flag truncates an existing file; with true,
                // writes go after the current end.
                out = new BufferedOutputStream(new FileOutputStream(name));
            } else {
                out = new BufferedOutputStream(new FileOutputStream(name, true));
            }
            // Bytes pass through the buffer and reach the file when close in finally flushes it;
            // an exception during that close is discarded.
            out.write(binary);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                out.close();
            } catch (Exception ee) {
            }
            out = null;
        }
    }

    /**
     * ファイル生成.
     *
     * @param name
     *            処理対象のファイル名を設定します.
     * @param value
     *            保存するデータを設定します.
     * @throws Exception
     *             例外.
     */
    public static final void setFileByString(String name, String value)
            throws Exception {
        // Overwrite mode with CHARSET.
        setFileByString(name, true, value, CHARSET);
    }

    /**
     * ファイル生成.
     *
     * @param name
     *            処理対象のファイル名を設定します.
     * @param mode
     *            [true]の場合、上書きで処理されます. [false]の場合、追記で処理されます.
     * @param value
     *            保存するデータを設定します.
     * @throws Exception
     *             例外.
     */
    public static final void setFileByString(String name, boolean mode,
            String value) throws Exception {
        // Caller-chosen mode with CHARSET.
        setFileByString(name, mode, value, CHARSET);
    }

    /**
     * ファイル生成.
     *
     * @param name
     *            処理対象のファイル名を設定します.
     * @param mode
     *            [true]の場合、上書きで処理されます. [false]の場合、追記で処理されます.
     * @param value
     *            保存するデータを設定します.
     * @param charset
     *            書き込み時の文字コードを設定します.
     * @throws Exception
     *             例外.
     */
    public static final void setFileByString(String name, boolean mode,
            String value, String charset) throws Exception {
        BufferedWriter writer = null;
        // A null name or value is rejected before any file is opened or truncated.
        if (name == null || value == null) {
            throw new IllegalArgumentException("\u5f15\u6570\u306f\u4e0d\u6b63\u3067\u3059");
        }
        try {
            if (mode) {
                // The FileOutputStream is created before OutputStreamWriter checks the charset
                // name, so with an unknown charset the file has already been opened, and truncated
                // in overwrite mode, when the exception is thrown.
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(name), charset));
            } else {
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(name, true), charset));
            }
            // Text is encoded as it is written; close in finally flushes the buffer, so the file
            // is complete only once the method returns.
            writer.write(value);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
            }
            writer = null;
        }
    }

    /**
     * リソースからスクリプトを取得.
     *
     * @param path
     *            対象のリソースのファイルを設定します.
     * @param charset
     *            読み込み時の文字キャラクタを設定します.
     * @return String 変換された文字列が返されます.
     * @throws Exception
     *             例外.
     */
    public static String getScriptByResource(String path, String charset)
            throws Exception {
        // A null or empty charset falls back to CHARSET.
        if (charset == null || charset.length() <= 0) {
            charset = CHARSET;
        }
        // The resource is found through the current thread's context class loader, where names are
        // relative to the class-path root and have no leading "/".
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            // A missing resource makes getResourceAsStream return null. Building the reader then
            // fails, and the exception is rethrown by the catch.
            reader = new BufferedReader(new InputStreamReader(
                    loader.getResourceAsStream(path), charset));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips each line terminator, and "\r\n" is added after every line.
                // Output therefore always uses CRLF and ends with one: "a\nb" becomes
                // "a\r\nb\r\n", and an empty resource gives "".
                sb.append(line).append("\r\n");
            }

            // BufferedReaderを閉じる.
            reader.close();
            // Clearing reader after the explicit close makes the finally block skip a second
            // close.
            reader = null;

            // 文字列を返す.
            return sb.toString();
        } catch (Exception e) {
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * 指定ディレクトリを元に、配下のファイルの最新更新日付を取得する.
     *
     * @param name
     *            検索ディレクトリ名を設定します.
     * @param ret
     *            更新日時が格納されます.
     * @return long 最新更新日時を取得します。０以下は存在しません.
     */
    private static final long lastUpdateByDirectory(String name, long ret) {
        // This is a depth-first walk that carries the newest file timestamp found so far in ret
        // and returns it; directories add only their files, not their own times. Starting at -1,
        // with files at 100 and 300 and a subdirectory holding a file at 200, the result is 300.
        String target;

        // ディレクトリがstring型[/] か [\]で終っていない場合.
        if (!name.endsWith("\\") && !name.endsWith("/")) {
            // A separator is added so names from list can be concatenated into child paths.
            name += FILE_SPACE;
        }

        // ファイルの一覧を取得.
        File file = new File(name);
        String[] names = file.list();
        file = null;
        // list returns null for an unreadable directory or an I/O error. The running value is then
        // returned unchanged, so one unreadable subdirectory does not stop the walk.
        if (names == null) {
            return ret;
        }

        // 一覧からディレクトリとファイルを調べ処理.
        int len = names.length;
        long now;
        File fp;
        for (int i = 0; i < len; i++) {
            // 対象パス＋ファイル名を作成.
            target = name + names[i];
            // The slot is cleared once its name has been used; names is not read again.
            names[i] = null;

            // 対象がディレクトリの場合は再帰呼び出し.
            fp = new File(target);
            if (fp.isDirectory()) {
                fp = null;
                // The current maximum is passed down and the returned value replaces it, which
                // merges the subtree's newest time without a further comparison here.
                ret = lastUpdateByDirectory(target, ret);
            } else {
                now = fp.lastModified();
                fp = null;
                if (now > ret) {
                    ret = now;
                }
            }
        }
        return ret;
    }

    /**
     * 指定ディレクトリを元に、配下のファイル一覧を取得する.
     *
     * @param lst
     *            ファイル一覧が格納される配列を設定します.
     * @param name
     *            対象のディレクトリを設定します.
     * @param targetTime
     *            対象の加算時間(最終更新時時刻)を設定します.
     */
    private static final void targetNextUpdateByDirectory(ArrayList<String> lst,
            String name, long targetTime) {
        // This is the same depth-first walk as lastUpdateByDirectory, but instead of keeping a
        // maximum it appends every file whose lastModified is strictly greater than targetTime.
        // With targetTime 150 and files at 100, 150 and 300, only the file at 300 is added. The
        // order follows File.list, which has no guaranteed order.
        String target;

        // ディレクトリがstring型[/] か [\]で終っていない場合.
        if (!name.endsWith("\\") && !name.endsWith("/")) {
            name += FILE_SPACE;
        }

        // ファイルの一覧を取得.
        File file = new File(name);
        String[] names = file.list();
        file = null;
        // An unlistable directory adds nothing, and the walk goes on with its siblings.
        if (names == null) {
            return;
        }

        // 一覧からディレクトリとファイルを調べ処理.
        int len = names.length;
        long now;
        File fp;
        for (int i = 0; i < len; i++) {
            // 対象パス＋ファイル名を作成.
            target = name + names[i];
            names[i] = null;

            // 対象がディレクトリの場合は再帰呼び出し.
            fp = new File(target);
            if (fp.isDirectory()) {
                fp = null;
                // The same list is passed down, so files from every level collect into one list as
                // full paths joined from directory and name.
                targetNextUpdateByDirectory(lst, target, targetTime);
            } else {
                now = fp.lastModified();
                fp = null;
                if (now > targetTime) {
                    lst.add(new String(target));
                }
            }
        }
    }
}
