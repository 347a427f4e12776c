package org.seltanex.conf;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 設定値の変換.
 * <p>
 * 値がない(null)、または変換できない場合は例外を出さずに
 * false、-1、-1L、nullを返します.
 * </p>
 */
public class ConvIniParam {

	/**
	 * コンストラクタ.
	 */
	private ConvIniParam() {
	}

	/**
	 * boolean変換.
	 *
	 * @param value
	 *            設定値.
	 * @return boolean "true"(大文字小文字は区別しない)の場合のみtrue.
	 */
	public static final boolean getBoolean(String value) {
		// Only "true", in any case, counts; "yes", "1" and "on" all give false.
		return value != null && "true".equalsIgnoreCase(value.trim());
	}

	/**
	 * int変換.
	 *
	 * @param value
	 *            設定値.
	 * @return int 変換結果.値がない、または不正な場合は-1.
	 */
	public static final int getInt(String value) {
		if (value == null) {
			return -1;
		}
		try {
			// A stored "-1" and a missing or invalid value both return -1, so callers cannot tell
			// them apart.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * long変換.
	 *
	 * @param value
	 *            設定値.
	 * @return long 変換結果.値がない、または不正な場合は-1L.
	 */
	public static final long getLong(String value) {
		if (value == null) {
			return -1L;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	/**
	 * InetAddress変換.
	 *
	 * @param value
	 *            設定値(IPアドレス、またはホスト名).
	 * @return InetAddress 変換結果.値がない、空、または解決できない場合はnull.
	 */
	public static final InetAddress getInetAddress(String value) {
		if (value == null || (value = value.trim()).length() <= 0) {
			return null;
		}
		try {
			// A host name is resolved through the system resolver here, so this call can block.
			return InetAddress.getByName(value);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
