/*
 * Converts values between the script side and JDBC column types. convertByDBObject finds the
 * column's java.sql.Types code in MetaColumn and coerces the incoming value into the Java type for
 * that column. It accepts strings, numbers, dates and Base64 text, and rejects any value it cannot
 * map with SeltanexDaoException. convertResult goes the other way: it turns SQL date and time
 * values into "new Date:" text with comma-separated fields, and passes wrapper types, strings and
 * byte arrays through. The two date helpers format and parse java.util.Date text, and
 * convertFloatByInteger drops the fraction of numeric text bound for integer columns.
 */
package org.seltanex.comet.httpd.engine.script.dao;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.seltanex.dao.SeltanexDaoException;
import org.seltanex.dao.dbms.DbUtil;
import org.seltanex.dao.dbms.MetaColumn;
import org.seltanex.util.Base64;

/**
 * Daoのユーティリティ.
 *
 */
public class DaoUtil {

	/**
	 * 日付をStringに変換.
	 * 
	 * @param date
	 *            対象の日付を設定します.
	 * @return String 日付情報が対象されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final String convertDateByString(final Date date) throws Exception {
		// 「年,月,日,時,分,秒」形式に変換.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy,M,d,H,m,s");
		// Fields are unpadded and the month is 1-based, so a time of 9:07:03 ends in ",9,7,3".
		return fmt.format(date);
	}

	/**
	 * Stringを日付に変換.
	 * 
	 * @param value
	 *            対象の文字列を設定します.
	 * @return Date 日付が対象されます.
	 * @throws Exception
	 *             例外.
	 */
	public static final Date convertStringByDate(final String value) throws Exception {
		// 日付情報::
		// 「曜日 月 日 年 時:分:秒 GMT+0900 (JST)」
		SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss 'GMT'Z' (JST)'", Locale.US);
		// Locale.US lets English weekday and month names parse under any default locale; Z reads
		// offsets like +0900, and the literal " (JST)" must be present or ParseException is
		// thrown.
		return fmt.parse(value);
	}

	/**
	 * オブジェクトのタイプ変換を行う.
	 * 
	 * @param meta
	 *            カラム情報が設定されます.
	 * @param model
	 *            モデル名が設定されます.
	 * @param column
	 *            カラム名が設定されます.
	 * @param value
	 *            対象のデータが設定されます.
	 * @return Object タイプ変換したデータが返されます.
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public static Object convertByDBObject(final MetaColumn meta, final String model, final String column,
			Object value) throws SeltanexDaoException {
		try {
			// 設定値が無い場合nullで返す.
			if (value == null) {
				// Null returns at once, before the column is even looked up.
				return null;
			}

			// カラムに対する型を取得.
			// カラム番号を取得.
			int no = meta.getColumnNameByNumber(DbUtil.convertJavaNameByDBName(column));
			if (no == -1) {
				// The column name is converted with DbUtil.convertJavaNameByDBName before lookup,
				// and -1 means no such column.
				throw new SeltanexDaoException("指定モデル[" + model + "]に、カラム名[" + column + "]は存在しません");
			}
			int type = meta.getColumnType(no);

			// 型に従って、値変換.
			switch (type) {
			case Types.BIT:
			case Types.TINYINT:
			case Types.BOOLEAN:
				if (value instanceof String) {
					// new Boolean(String) is true only for "true" in any case, so every other
					// string becomes false; a value that is neither String nor Boolean becomes
					// null and fails at the check below.
					value = new Boolean((String) value);
				} else if (!(value instanceof Boolean)) {
					value = null;
				}
				break;
			case Types.BIGINT:
				if (value instanceof String) {
					value = new Long((String) value);
				} else {
					// Non-strings pass through their text, so a Double 3.9 becomes "3.9", then
					// "3", then 3L; a String goes straight to new Long, so "3.9" throws
					// NumberFormatException, wrapped below.
					value = new Long(convertFloatByInteger(String.valueOf(value)));
				}
				break;
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.BLOB:
				if (value instanceof String) {
					// Strings are taken as Base64 and decoded; byte arrays pass unchanged.
					value = Base64.decode((String) value);
				} else if (!(value instanceof byte[])) {
					value = null;
				}
				break;
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.DATALINK:
				if (!(value instanceof String)) {
					// Any non-string is stored as its String.valueOf text.
					value = String.valueOf(value);
				}
				break;
			case Types.INTEGER:
			case Types.SMALLINT:
				if (value instanceof String) {
					// Both branches drop the fraction, e.g. "1.0E7" becomes 10000000; text outside
					// the int range throws NumberFormatException, which is wrapped.
					value = new Integer(convertFloatByInteger((String) value));
				} else {
					value = new Integer(convertFloatByInteger(String.valueOf(value)));
				}
				break;
			case Types.FLOAT:
			case Types.REAL:
				if (value instanceof String) {
					// Text that does not parse as a float throws NumberFormatException, wrapped
					// into SeltanexDaoException.
					value = new Float((String) value);
				} else {
					value = new Float(String.valueOf(value));
				}
				break;
			case Types.DOUBLE:
				if (value instanceof String) {
					value = new Double((String) value);
				} else {
					value = new Double(String.valueOf(value));
				}
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				if (value instanceof Date) {
					// Any java.util.Date is rebuilt from its millisecond time as the SQL type the
					// column declares.
					long d = ((Date) value).getTime();
					if (type == Types.DATE) {
						value = new java.sql.Date(d);
					} else if (type == Types.TIME) {
						value = new java.sql.Time(d);
					} else if (type == Types.TIMESTAMP) {
						value = new java.sql.Timestamp(d);
					}
				} else if ((type == Types.DATE && value instanceof java.sql.Date)
						|| (type == Types.TIME && value instanceof java.sql.Time)
						|| (type == Types.TIMESTAMP && value instanceof java.sql.Timestamp)) {
					// OK.
				} else {
					// Strings are not parsed for date columns; they become null and are rejected
					// below.
					value = null;
				}
				break;
			default:
				// Types not listed here, such as DECIMAL or NUMERIC, end as null and are rejected.
				value = null;
				break;
			}
			// One check covers every branch above that set the value to null.
			if (value == null) {
				throw new SeltanexDaoException("テーブル[" + model + "]に対するカラム[" + column + "]の型は不正です");
			}

		} catch (SeltanexDaoException md) {
			throw md;
		} catch (Exception e) {
			// Number-format, decode and other failures are wrapped so callers only handle
			// SeltanexDaoException.
			throw new SeltanexDaoException(e);
		}

		return value;
	}

	/**
	 * 処理結果を面倒だけど、変換しておく（日付型）.
	 * 
	 * @param model
	 *            モデル名.
	 * @param column
	 *            カラム名.
	 * @param value
	 *            対象のデータ.
	 * @return Object 変換されたデータはここに格納されます.
	 * @throws SeltanexDaoException
	 *             例外.
	 */
	public static final Object convertResult(final String model, String column, final Object value)
			throws SeltanexDaoException {
		// データが存在しない場合.
		if (value == null) {
			return null;

			// 「java.sql.Date」「java.sql.Time」「java.sql.Timestamp」の場合.
		} else if (value instanceof java.sql.Date || value instanceof java.sql.Time ||
				value instanceof java.sql.Timestamp) {

			// Calendar.getInstance uses the default time zone, so the fields below are local time.
			final Calendar cal = Calendar.getInstance();
			cal.setTime((java.util.Date) value);

			if (value instanceof java.sql.Date) {
				// java.sql.Dateの場合、
				// 時間部分が0である日付.
				StringBuilder buf = new StringBuilder();
				buf.append("new Date:");
				buf.append(cal.get(Calendar.YEAR));
				buf.append(",");
				// Calendar.MONTH is 0-based; adding 1 gives 1 to 12.
				buf.append(cal.get(Calendar.MONTH) + 1);
				buf.append(",");
				buf.append(cal.get(Calendar.DATE));
				// The time part is written as zeros regardless of the stored value.
				buf.append(",0,0,0");
				return buf.toString();
			} else if (value instanceof java.sql.Time) {
				// java.sql.Timeの場合、
				// 日付部分が「0000/01/00」の時間.
				StringBuilder buf = new StringBuilder();
				// A time gets fixed date fields 0, 1, 0 before hour, minute and second.
				buf.append("new Date:0,1,0,");
				buf.append(cal.get(Calendar.HOUR_OF_DAY));
				buf.append(",");
				buf.append(cal.get(Calendar.MINUTE));
				buf.append(",");
				buf.append(cal.get(Calendar.SECOND));
				return buf.toString();
			} else if (value instanceof java.sql.Timestamp) {
				// java.sql.Timestampの場合.
				// 日付・時間情報が入る.
				StringBuilder buf = new StringBuilder();
				buf.append("new Date:");
				buf.append(cal.get(Calendar.YEAR));
				buf.append(",");
				buf.append(cal.get(Calendar.MONTH) + 1);
				buf.append(",");
				buf.append(cal.get(Calendar.DATE));
				buf.append(",");
				buf.append(cal.get(Calendar.HOUR_OF_DAY));
				buf.append(",");
				buf.append(cal.get(Calendar.MINUTE));
				buf.append(",");
				buf.append(cal.get(Calendar.SECOND));
				// Milliseconds and nanoseconds are dropped; only whole seconds are written.
				return buf.toString();
			}
		} else if (value instanceof byte[]) {
			// byte[]の場合、そのままで返す.
			return value;
		} else if (value instanceof Boolean || value instanceof Integer || value instanceof Long
				|| value instanceof Float || value instanceof Double) {
			// Only these wrapper types pass; other numbers such as BigDecimal or Short fall
			// through to the exception.
			return value;
		} else if (value instanceof String) {
			return value;
		}
		// The message names the actual class of the rejected value.
		throw new SeltanexDaoException("指定モデル[" + model + "]のカラム名[" + column + "]型は不正["
				+ value.getClass().getName() + "]です.");
	}

	/**
	 * 小数点付き数値をInt値に変換.
	 * 
	 * @param value
	 *            対象の数値文字列.
	 * @return String 小数点以下を除いた文字列が返されます.
	 */
	private static final String convertFloatByInteger(String value) {
		// 指数表記("1.0E7")は、通常の表記に変換.
		if (value.indexOf('E') != -1 || value.indexOf('e') != -1) {
			// toPlainString expands exponent notation, e.g. "1.5E3" becomes "1500".
			value = new BigDecimal(value).toPlainString();
		}
		final int p = value.indexOf(".");
		if (p != -1) {
			// The fraction is cut, not rounded: "-2.7" gives "-2".
			return value.substring(0, p);
		}
		return value;
	}
}
