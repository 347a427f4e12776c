package org.seltanex.comet.httpd;

/**
 * バージョン定義.
 */
public class HttpdVersionDef {
    /**
     * コンストラクタ.
     */
    private HttpdVersionDef() {
    }

    /**
     * アプリ名を取得.
     * 
     * @return String アプリ名が入ります.
     */
    public static final String getName() {
        return "SeltanexComet";
    }

    /**
     * バージョン情報を取得.
     * 
     * @return String バージョンが返されます.
     */
    public static final String getVersion() {
        return "b1.1E";
    }

    /**
     * 日付情報を取得.
     * 
     * @return String 日付が返されます.
     */
    public static final String getDate() {
        return "2008/06/13";
    }

    /**
     * 著作権情報を取得.
     * 
     * @return String 著作権が返されます.
     */
    public static final String getCopyright() {
        return "Copyright (c) 2007 Example Author, Inc. All Rights Reserved.";
    }

    /**
     * サーバ情報を取得.
     * 
     * @return String サーバ情報が返されます.
     */
    public static final String getServerName() {
        // Name and version joined by a hyphen, so changing getName() or getVersion() also changes
        // this server string.
        return getName() + "-" + getVersion();
    }

    /**
     * サーバ情報を表示する内容を取得.
     * 
     * @return String サーバ情報が返されます.
     */
    public static final String getPrintServerName() {
        // The version appears twice: once after the hyphen and again inside the brackets, where it
        // is followed by the date text.
        return getName() + "-" + getVersion() + "[" + "ver." + getVersion() + " "
                + getDate() + "]";
    }
}
