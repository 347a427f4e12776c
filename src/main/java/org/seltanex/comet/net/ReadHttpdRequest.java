/*
 * Reads one HTTP request byte by byte from an InputStream and builds an HttpdRequestImpl from it.
 * receiveHttpRequest reads the header block up to the first CRLFCRLF, then parses the request line
 * and each header line, and moves URL query parameters into the request's query. Only for POST
 * does it then read a body, framed by chunked transfer coding, by Content-Length or by end of
 * stream. convertBody then handles that body: it splits multipart/form-data into string and
 * HttpdBinary parameters, decodes an url-encoded form into query parameters, or stores any other
 * body as raw bytes. All methods are static and keep their working buffers in locals, so calls
 * share only the constants.
 */
package org.seltanex.comet.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.seltanex.comet.httpd.HttpdBinary;
import org.seltanex.comet.httpd.HttpdHeaders;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.engine.HttpdUtil;
import org.seltanex.util.ArrayBinary;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * HttpRequestを受信します.
 */
public class ReadHttpdRequest {
	/**
	 * Header names are looked up exactly as written here, and the Transfer-Encoding value must
	 * equal "chunked" exactly, because the check uses a case-sensitive equals.
	 */
	private static final String CONTENT_LENGTH = "Content-Length";
	private static final String TRANSFER_ENCODING = "Transfer-Encoding";
	private static final String CHUNKED = "chunked";
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	/**
	 * "UTF8" is Java's alias for UTF-8. It decodes chunk-size text and is the default charset for
	 * form bodies whose Content-Type has no charset= parameter.
	 */
	private static final String CHARSET = "UTF8";

	/** ENTER. **/
	private static final byte[] ENTER = new byte[] { 13, 10 };

	/** End Header. **/
	private static final byte[] END_HEADER = new byte[] { 13, 10, 13, 10 };

	/**
	 * コンストラクタ.
	 */
	private ReadHttpdRequest() {
	}

	/**
	 * Httpリクエストを受信.
	 *
	 * @param stream
	 * @param seqId
	 * @return
	 * @throws Exception
	 */
	public static final HttpdRequestImpl
		receiveHttpRequest(InputStream stream, int seqId) throws Exception {
		// HTTPヘッダを解析する.
		HttpdRequestImpl ret = readHeader(stream);

		// methodがpostの場合、ボディを受信する.
		if(ret != null && "POST".equals(ret.getMethod())) {
			// The boolean result of readRequestBody is ignored, so an empty or missing body still
			// returns the parsed header request.
			readRequestBody(ret, stream);
		}
		// This is null only when the stream ended before a single byte was read.
		return ret;
	}

	/**
	 * ヘッダ読み込み.
	 *
	 * @param stream
	 * @return
	 * @throws Exception
	 */
	private static final HttpdRequestImpl readHeader(InputStream stream)
		throws Exception {
		// ここでのbufはHTTPヘッダの終了番地(0x0D, 0x0A, 0x0D, 0x0A)までを
		// 1byte単位で読み込んで格納する一時バッファとなります.
		int endPoint = 0;
		// endPoint counts how many consecutive bytes of CR LF CR LF have matched so far; reaching
		// 4 ends the header.
		int endHeaderLen = END_HEADER.length;
		ArrayBinary buf = new ArrayBinary();

		for (int d;;) {
			// 1byte読み込み.
			d = stream.read();
			if(d <= -1) {
				break;
			}
			// read() gives 0..255 or -1, so after the -1 check this mask leaves the value
			// unchanged.
			d &= 0x000000ff;
			buf.write(d);
			// 0x0D, 0x0A, 0x0D, 0x0A を読み込んだ場合は、読み込んだデータをhttpdHeaderインスタンスで変換し返す.
			if(d == (END_HEADER[endPoint] & 0x000000ff)) {
				if((++endPoint) >= endHeaderLen) {
					// ヘッダ変換. (読み込みデータがないのなら普通に終了.)
					if(buf.getLength() <= 0) {
						return null;
					}
					// The buffer still holds the terminator, so convertHttpdHeader sees a final
					// empty line, which convertHttpHeader drops because it has no colon.
					return convertHttpdHeader(buf.getBinary(), buf.getLength());
				}
			} else {
				endPoint = 0;
			}
		}
		// リクエストデータが存在していない場合は、正しくないものとする.
		if(buf.getLength() <= 0) {
			return null;
		}
		return convertHttpdHeader(buf.getBinary(), buf.getLength());
	}

	/**
	 * ボディで受信.
	 *
	 * @param req
	 * @param stream
	 * @throws Exception
	 */
	private static final boolean readRequestBody(HttpdRequest req, InputStream stream) throws Exception {
		// ボディからチャンク、長さ指定、レングス無しから、データを読み取ってく.
		// ここでのbufは読み取れた受信データを格納する一時バッファとなります.
		ArrayBinary buf = new ArrayBinary();

		// Transfer-Encoding is tested before Content-Length, so it wins when both are present.
		// size() counts values after comma splitting, so "chunked, gzip" counts as 2 and falls
		// through to the next branch.
		if(req.getHeader().size(TRANSFER_ENCODING) == 1) {
			String s = req.getHeader().getHeader(TRANSFER_ENCODING, 0);
			if(!CHUNKED.equals(s)) {
				throw new IOException("不正な[" + TRANSFER_ENCODING + "="+s+"]を検出しました");
			}
			// chunkedモードで読み込み処理を行う.
			readBodyByChunked(buf, stream);
		} else if(req.getHeader().size(CONTENT_LENGTH) == 1) {
			String s = req.getHeader().getHeader(CONTENT_LENGTH, 0);
			if(s == null || s.length() <= 0) {
				throw new IOException("不正な[" + CONTENT_LENGTH + "]を検出しました");
			}
			// A non-numeric value makes parseInt throw NumberFormatException rather than
			// IOException.
			int contentLength = Integer.parseInt(s);
			if(contentLength <= -1) {
				throw new IOException("受信データ長[" + contentLength + "]は不正です");
			} else if(contentLength == 0) {
				// 受信データが無いので処理しない.
				return false;
			} else {
				// 受信データ長が存在する場合.
				// 受信できたデータを取り込み.
				readBodyByLength(buf, contentLength, stream);
			}
		} else if(!"1.1".equals(req.getVersion()) && !req.getHeader().isKeepAlive()) {
			// Transfer-Encoding、Content-Lengthが存在しない場合は、
			// 全データを受信する(持続接続(HTTP/1.1、Keep-Alive)の場合は、ボディ無し).
			readBodyByNoSetting(buf, stream);
		}

		// When nothing was read, convertBody is not called and the request's body is left unset.
		if(buf.getLength() > 0) {
			// リクエストボディを解釈.
			convertBody(req, buf.getBinary(buf.getLength()));
			return true;
		}
		return false;
	}

	/**
	 * リクエストボディをchunkedから取得.
	 *
	 * @param buf
	 * @param stream
	 */
	private static final void readBodyByChunked(ArrayBinary buf, InputStream stream)
		throws Exception {
		// chunkedを取得するパターンですが、最初に「サイズ+{Enter}」から判別してく.
		// そして読み取れたサイズ文のデータを取得していき、終了が来たのなら、{0}, {Enter}が送られてくる.
		// そしてデータ取得モードに移行して、「サイズ+{Enter}」の繰り返しからサイズ受信が{0}なら、まだ{Enter}が送られてくる.
		// -1の場合は、ヘッダを読み取る.
		// 0以外の場合はレングスのデータを読み取る.
		// 0の場合は、{Enter}を検出しデータ終端となる.
		// それ以外が来た場合は、読込異常とします.
		int len = -1;
		// When len is -1 the loop is reading a size line into headBuf, with pos as its fill count.
		// Otherwise pos counts the data bytes copied toward len. enterPos tracks progress through
		// CR LF.
		int enterPos = 0;
		int pos = 0;
		int cnt = 0;

		// ヘッダ長.
		byte[] headBuf = new byte[32];

		// Trace of "5\r\nhello\r\n0\r\n\r\n": '5' goes to headBuf and CRLF sets len=5. The five
		// data bytes are copied and len returns to -1. The following CRLF arrives with pos 0 and
		// only resets enterPos. Then "0" and CRLF give len 0, and two more bytes are consumed.
		for(int d;;) {
			// 1バイト読み込み.
			d = stream.read();
			// Running out of stream anywhere inside a chunked body is an error, even just before
			// the last chunk.
			if(d <= -1) {
				// 終了してはいけないので例外.
				throw new IOException("不正なchunked終端を検出しました("+len+")");
			}
			d &= 0x000000ff;
			cnt ++;

			// データの -1の場合.
			if(len == -1) {
				// {Enter}検出まち.
				if(d == (ENTER[enterPos] & 0x000000ff)) {
					// {Enter}検出.
					enterPos ++;
					// {Enter}検出できましたので、ステータスを変更.
					if(enterPos >= ENTER.length) {
						// データ取得.
						if(pos > 0) {
							// データが存在している.
							String chLen = new String(
								headBuf, 0, pos, CHARSET);
							// The size text is parsed untrimmed as hex, so a chunk extension such
							// as "5;x" or a padding space throws IOException.
							len = convertChunkedDataLength(chLen);
							// ０の場合、終了.
							if(len == 0){
								// 終了なので、終端の{Enter}を読み取って終了.
								int exitCnt = 0;
								// Up to ENTER.length further bytes are read without checking their
								// values, and end of stream here still counts as a complete body.
								for(;;) {
									// 受信を待って読み込む(受信できない場合も、データは揃っているので終了).
									if(stream.read() <= -1) {
										return;
									}
									exitCnt ++;
									if(exitCnt >= ENTER.length) {
										return;
									}
								}
							}
							// pos/enterPos初期化.
							pos = 0;
							enterPos = 0;
						} else {
							// データ登録が無い場合は、enterPosを初期化するのみ.
							enterPos = 0;
						}
					}
				} else if(enterPos >= 1) {
					// 1個以上、{Enter}があって
					// まだ１個の{Enter}を見つけている時になる.
					// この状態では、正しくないchunkedになる.
					throw new IOException("不正なchunkedデータを検出しました");
				} else {
					// A size line longer than the 32-byte headBuf is rejected instead of growing
					// the buffer.
					if(pos >= headBuf.length) {
						throw new IOException("不正なchunkedヘッダ長を検出しました");
					}
					headBuf[pos] = (byte)d;
					pos ++;
				}
				continue;
			}
			// データを取得して、長さ規定値になるまで、取得していく.
			buf.write(d);
			// After len data bytes the state goes back to reading a size line; the CRLF that
			// follows the data is then read as an empty size line.
			if(len <= (++ pos)) {
				len = -1;
				pos = 0;
				enterPos = 0;
			}
		}
	}

	/**
	 * リクエストボディをレングス方式で取得.
	 *
	 * @param buf
	 * @param contentLength
	 * @param stream
	 */
	private static final void readBodyByLength(ArrayBinary buf,
		int contentLength, InputStream stream) throws Exception {
		// Exactly contentLength bytes are consumed, so any bytes after the body remain unread in
		// the stream.
		int pnt = 0;
		for(int d;;) {
			d = stream.read();
			if(d <= -1) {
				// 受信データ長に満たないので例外.
				throw new IOException("受信データ長[" + contentLength + "]に対して受信データが不足しています("+pnt+")");
			}
			buf.write(d);
			// 受信データが満杯になった場合は、正しく受け取れたので処理終了.
			if(contentLength <= (++ pnt)) {
				break;
			}
		}
	}

	/**
	 * リクエストボディを最後まで取得.
	 *
	 * @param buf
	 * @param stream
	 */
	private static final void readBodyByNoSetting(ArrayBinary buf, InputStream stream)
		throws Exception {
		// lengthとchunkedの指定が無い場合は、データ受信終了時にデータが無くなるまでデータを受信する.
		int pnt = 0;
		// Reads until end of stream; it is reached only for a request that is not HTTP/1.1 and not
		// keep-alive.
		for(int d;;) {
			d = stream.read();
			if(d <= -1) {
				break;
			}
			buf.write(d);
			pnt ++;
		}
	}

	/**
	 * chunkdデータ長さを変換.
	 *
	 * @param s
	 * @return
	 * @throws Exception
	 */
	private static final int convertChunkedDataLength(String s)
		throws Exception {
		try {
			// The length is parsed as hex, e.g. "1a" gives 26.
			return Integer.parseInt(s, 16);
		} catch(Exception e) {
			// 例外は不正なchunkedのデータ.
			if(s != null && s.length() > 0) {
				throw new IOException("不正なchunkedヘッダ数値["+s+"]を検出しました");
			}
			throw new IOException("不正なchunkedヘッダ数値を検出しました");
		}
	}

	/**
	 * バイナリの最初の位置を検出.
	 *
	 * @param binary
	 * @param data
	 * @return
	 */
	private static int binaryIndexOf(byte[] binary, String data, int off, int len)
		throws Exception {
		// Encodes the pattern as UTF-8 and delegates to the byte[] overload.
		if (binary == null || binary.length <= 0 || data == null
			|| data.length() <= 0) {
			return -1;
		}
		return binaryIndexOf(binary, data.getBytes("UTF8"), off, len);
	}

	/**
	 * バイナリの最初の位置を検出.
	 *
	 * @param binary
	 * @param data
	 * @return
	 */
	private static int binaryIndexOf(byte[] binary, byte[] data, int off, int len) {
		if (binary == null || binary.length <= 0 || data == null
			|| data.length <= 0) {
			return -1;
		}
		int dataLen = data.length;
		// len acts as an exclusive end index, not a count. Zero, a negative value or anything at
		// or past the array size means the whole array; e.g. off 4 with len 10 searches indices
		// 4..9.
		if(len <= 0 || len >= binary.length) {
			len = binary.length;
		}
		int ret = -1;
		for (int i = off; i < len; i++) {
			if (binary[i] == data[0]) {
				// A candidate whose full pattern would run past the end index is skipped, so
				// matches never straddle it.
				if ((i + dataLen) <= len) {
					ret = i;
					for (int j = 1; j < dataLen; j++) {
						if (binary[i + j] != data[j]) {
							ret = -1;
							break;
						}
					}
					if (ret != -1) {
						return ret;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * httpdの受信ヘッダを変換.
	 *
	 * @param binary
	 * @param endPos
	 * @return
	 * @throws Exception
	 */
	private static final HttpdRequestImpl convertHttpdHeader(
		final byte[] binary, int endPos) throws Exception {
		// b is the start of the current line and p the index of its CR LF, or endPos for a last
		// line that has none.
		HttpdRequestImpl ret = new HttpdRequestImpl();
		int p = 0;
		int b = 0;
		int line = 0;
		int enterLen = ENTER.length;

		for (;;) {
			// エンター区切で検索.
			p = binaryIndexOf(binary, ENTER, b, endPos);
			if (p == -1) {
				// Once no CR LF remains, the rest up to endPos becomes the last line unless
				// nothing is left.
				if (b >= endPos) {
					break;
				}
				p = endPos;
			}
			// 文字列に変換.
			String one = new String(binary, b, (p - b), "UTF8");
			// 開始位置を移動.
			b = p + enterLen;
			// 最初の行から実行メソッドを取り出す.
			if (line == 0) {
				convertHttpExecutionAndVersion(ret, one);
				// バージョンが0.9の場合はＧＥＴメソッドのみで対応.
				// この場合、ボディ取得はなし.
				if (ret.getHttpVersion().endsWith("0.9")) {
					convertAnalysisQuery(ret); // ?～を取り出す.
					return ret;
				}
			} else {
				// ヘッダー情報を取り出す.
				convertHttpHeader(ret, one);
			}
			if (p >= endPos) {
				break;
			}
			line++;
		}
		convertAnalysisQuery(ret); // ?～を取り出す.
		return ret;
	}

	/**
	 * HTTP実行とバージョンを解析.
	 *
	 * @param out
	 * @param oneLine
	 */
	private static final void convertHttpExecutionAndVersion(HttpdRequest out,
		String oneLine) {
		// タグ１行が(実行 URL パス バージョン)のような文字構成なので、２箇所の区切を見つけだす.
		int pos1 = oneLine.indexOf(" ");
		// "GET /a?x=1 HTTP/1.1" gives pos1=3 and pos2=10, so the method is "GET", the path
		// "/a?x=1" and the version "HTTP/1.1". A line with no space makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		int pos2 = oneLine.indexOf(" ", pos1 + 1);
		// バージョンが無い場合は、HTTP/0.9とする.
		if (pos2 == -1) {
			// A two-token line such as "GET /" gets " HTTP/0.9" appended, so it is parsed with
			// version "HTTP/0.9".
			oneLine = oneLine + " HTTP/0.9";
			pos2 = oneLine.indexOf(" ", pos1 + 1);
		}
		// 実行メソッドを取り出す.
		String exec = oneLine.substring(0, pos1);
		// URLパスを取り出す.
		String url = oneLine.substring(pos1 + 1, pos2);
		// バージョンを取り出す.
		String version = oneLine.substring(pos2 + 1, oneLine.length());
		// 設定する.
		out.setMethod(exec.trim());
		out.setUrlPath(url.trim());
		out.setHttpVersion(version.trim());
	}

	/**
	 * HTTPのヘッダを解析.
	 *
	 * @param out
	 * @param oneLine
	 */
	private static final void convertHttpHeader(HttpdRequest out, String oneLine) {
		// Getの場合は、一部項目で「Modified」と固定的な時間項目を入れるため、そのような
		// 項目を調査して、箇所ごとにヘッダ情報を取り込む.
		int p = oneLine.indexOf(":");
		// Lines without a colon, including the empty line that ends the header, add nothing.
		if (p == -1) {
			return;
		}
		// ヘッダーを取り出す.
		String key = oneLine.substring(0, p).trim();
		// Keys that contain User-Agent, Modified or Date anywhere, such as If-Modified-Since, keep
		// their whole value. Other values containing commas are split into several entries under
		// the same key.
		p += 1;
		// 内容を取り出す.
		oneLine = oneLine.substring(p, oneLine.length());

		// 内容が存在する場合.
		if (oneLine != null && (oneLine = oneLine.trim()).length() > 0) {
			// "User-Agent","Date","Modified"が含まれない場合.
			if (key.indexOf("User-Agent") == -1 && key.indexOf("Modified") == -1
				&& key.indexOf("Date") == -1) {
				// ","が含まれている場合.
				if (oneLine.indexOf(",") != -1) {
					// ヘッダ情報を一定の区切りを基本として取り出す.
					ArrayList<String> lst = StringUtil.cutString(oneLine, ",");
					// 当て込みします.
					int len = lst.size();
					// "max-age=0 foo, bar" splits to ["max-age=0 foo", " bar"]. The first element
					// is split again at its first space, giving the values "max-age=0", "foo" and
					// "bar".
					HttpdHeaders header = out.getHeader();
					for (int i = 0; i < len; i++) {
						if (i == 0) {
							// 先頭の場合の処理.
							String o = lst.get(i).trim();
							if (o.length() > 0) {
								// 次のPos.
								int sp = o.indexOf(" ");
								if (sp != -1) {
									// flg is set when a quote appears before the first space,
									// which keeps the first element in one piece.
									boolean flg = false;
									for (int j = 0; j < sp; j++) {
										char c = o.charAt(j);
										// ダブルクォーテーション又はシングルクォーテーションが含まれている場合は、このまま登録.
										if (c == '"' || c == '\'') {
											flg = true;
											break;
										}
									}
									// ダブルクォーテーション又はシングルクォーテーションが含まれている場合は、このまま登録.
									if (flg) {
										header.addHeader(key, o);
									} else {
										header.addHeader(key, o.substring(0, sp).trim());
										header.addHeader(key, o.substring(sp + 1).trim());
									}
								} else {
									header.addHeader(key, o);
								}
							}
						} else {
							// 先頭以外の場合は、単一登録.
							String o = lst.get(i).trim();
							if (o.length() > 0) {
								header.addHeader(key, o);
							}
						}
					}
				} else {
					// ","でheaderを区切れない場合は、単一登録とする.
					oneLine = oneLine.trim();
					if (oneLine.length() > 0) {
						out.getHeader().addHeader(key, oneLine);
					}
				}
			} else {
				// "User-Agent","Date","Modified"が含まれる場合は、単一登録とする.
				out.getHeader().addHeader(key, oneLine);
			}
		} else {
			// 項目だけで追加しておく.
			out.getHeader().addHeader(key, null);
		}
	}

	/**
	 * クエリ項目を取得.
	 */
	public static final void convertAnalysisQuery(HttpdRequest out) {
		// クエリ形式のデータを登録.
		String query = HttpdUtil.getQueryValue(out.getUrlPath());
		// The path is cut back to its name only when the query is non-empty. Parameters are
		// decoded as UTF-8 into the request's query.
		if (query != null && (query = query.trim()).length() > 0) {
			// 実際のURLパス名を設定.
			out.setUrlPath(HttpdUtil.getReadName(out.getUrlPath()));
			HttpdUtil.convertQueryByParams(out.getQuery(), query, "UTF8");
		}
	}

	/**
	 * body項目を取得.
	 *
	 * @param out
	 * @param body
	 */
	private static final void convertAnalysisBody(HttpdRequest out, String body) {
		if (body != null && (body = body.trim()).length() > 0) {
			HttpdUtil.convertQueryByParams(out.getQuery(), body, "UTF8");
		}
	}

	/**
	 * multipart/form-dataからファイルアップロード条件で、リクエストされた条件をbodyから取得.
	 *
	 * @param out
	 * @param binary
	 */
	public static final void convertBody(HttpdRequest out, byte[] binary)
		throws Exception {
		int p = 0;
		int b = 0;
		boolean end = false;
		int enterLen = ENTER.length;
		// Content-Type can have several values because header values are split on commas.
		int len = out.getHeader().size("Content-Type"); // 項目が複数ある場合があるため.
		String contentType, multiPartForm, dataType;
		multiPartForm = dataType = null;
		int n;

		// コンテントタイプごとに処理を分ける.
		for (int i = 0; i < len; i++) {
			contentType = out.getHeader().getHeader("Content-Type", i);
			// Only the first boundary found is kept. It is everything after "boundary=", so it
			// includes any quotes or later parameters.
			if (multiPartForm == null) {
				// マルチパート処理(定型文で含まれている場合).
				if ((n = contentType.indexOf("multipart/form-data")) != -1
						&& (n = contentType.indexOf("boundary=", n)) != -1) {
					multiPartForm = contentType.substring(n + "boundary=".length(),
							contentType.length());
				}
			}
			// フォーム処理.
			if (dataType == null
					|| !contentType.startsWith(FORM_CONTENT_TYPE)) {
				// dataType ends as the last value that does not start with the form type, or as
				// the first value if every value does.
				dataType = contentType;
			}
		}
		// dataTypeがnullの場合は、フォームデータ.
		if (dataType == null) {
			// A request with no Content-Type is treated as an url-encoded form.
			dataType = FORM_CONTENT_TYPE;
		}

		// multiPartFormの場合.
		if (multiPartForm != null) {
			// Bodyは設定しない.
			out.setBody(null);

			// 各パラメータを解析.
			final String target = "--" + multiPartForm;
			final String endTarget = target + "--";
			String keyName = null;
			String fileName = null;
			String mimeType = null;
			// keyFlag is set once a boundary line has been read. dataFlag is set once the part
			// headers end, meaning the next bytes are part content.
			boolean dataFlag = false;
			boolean keyFlag = false;
			int filenameLen = "; filename=\"".length();
			int nameLen = "; name=\"".length();

			// マルチパートからパラメータ情報を取り出す.
			// １行の(--[MultiPartForm])が来た後に、１行おきに(Content-Disposition: form-data; name="[Key]" filename="[FileName]")
			// 又は(Content-Type: [MimeType])が来て、その行の次の(Enter)が来た後は、ファイルデータ.
			// そしてファイルデータ後は(Enter + --[MultiPartForm])が来て、それ以後はまた次のノードが
			// 来て(Content-Disposition: form-data; name="[Key]" filename="[FileName]")
			// の文字列が来て(Enter + --[MultiPartForm]--)が来たら終了となる.
			for(;;) {
				// 通常１行取得.
				if(!dataFlag) {
					// 名称Listを読み取り.
					p = binaryIndexOf(binary, ENTER, b, binary.length);
					if (p == -1) {
						return;
					}
					// 空データの場合.
					if(p == b) {
						// Before a boundary, blank lines are skipped. After a boundary, a blank
						// line ends the part headers.
						b += enterLen;
						// バウンダリー検出後の空行の次からはデータ.
						if(keyFlag) {
							dataFlag = true;
						}
						continue;
					}
					// データを取り出す.
					String one = new String(binary, b, (p - b), "UTF8");
					b = p + enterLen;
					// Content-Typeで指定されたバウンダリーと一致したボディ開始判定.
					if(!keyFlag) {
						// Before a boundary, any line other than the boundary or the closing
						// boundary throws IllegalArgumentException.
						if(one.equals(target)) {
							keyFlag = true;
						} else if(one.equals(endTarget)) {
							return;
						} else {
							// 不正な条件.
							throw new IllegalArgumentException("不正な条件を検出しました");
						}
					}
					// バウンダリー検出後の場合.
					else {
						// データまちの場合.
						if(one.length() <= 0) {
							dataFlag = true;
							continue;
						}
						// 名称規定を取得.
						if(one.startsWith("Content-Disposition:")) {
							if((n = one.indexOf(
								"; filename=\"")) != -1) {
								n += filenameLen;
								// The quoted filename is reduced by FileUtil.getFileName before it
								// is trimmed.
								String fullPath = one.substring(n, one.indexOf("\"", n)).trim();
								fileName = FileUtil.getFileName(fullPath).trim();
							}
						}
						// This test also runs for Content-Disposition lines. A Content-Disposition
						// line without "; name=\"" that is not a Content-Type line therefore
						// throws.
						if((n = one.indexOf(
							"; name=\"")) != -1) {
							n += nameLen;
							keyName = one.substring(n, one.indexOf("\"", n)).trim();
						}
						else if(one.startsWith("Content-Type:")) {
							mimeType = one.substring(
								"Content-Type:".length(), one.length()).trim();
						}
						else {
							// 不正な条件.
							throw new IllegalArgumentException("不正な条件を検出しました");
						}
					}
				}

				// バイナリ取得.
				else {
					// A non-null fileName marks a file part. Its content runs up to the next
					// "--boundary", minus the CR LF just before it.
					if(fileName != null) {
						// １行の -- が来たら終了扱い.
						p = binaryIndexOf(binary, target, b, binary.length);
						if (p == -1) {
							// 不正な条件.
							throw new IllegalArgumentException("不正な条件を検出しました");
						}

						// ヘッダ情報よりファイルを作成.
						if(fileName != null && (fileName = fileName.trim()).length() > 0 ) {
							// ファイル名が存在している場合.
							len = (p - (b + enterLen));
							// len is reused as the content length: with b=100 and p=112, 10 bytes
							// are copied and the 2-byte CR LF is dropped.
							byte[] uploadBinary = new byte[len];
							System.arraycopy(binary, b, uploadBinary, 0, len);

							// 作成した内容をQueryにセット.
							b = p;
							HttpdBinary bin = new HttpdBinary(
								fileName,
								mimeType,
								uploadBinary);
							// b now points at the boundary, so the next header pass reads it as
							// either "--boundary" or the closing "--boundary--". A part with an
							// empty filename adds no parameter.
							out.getQuery().addParam(keyName, bin);
						} else {
							// ファイル名が指定されていない場合は、次へシーク.
							b = p;
						}
					} else {
						// １行の -- が来たら終了扱い.
						p = binaryIndexOf(binary, target, b, binary.length);
						if (p == -1) {
							// 不正な条件.
							throw new IllegalArgumentException("不正な条件を検出しました");
						}

						// ヘッダ情報よりバイナリを作成.
						String one = new String(binary, b, (p - (b + enterLen)), "UTF8");
						// Text part values are always decoded as UTF-8, whatever charset the part
						// declares.
						b = p;
						out.getQuery().addParam(keyName, one);
					}

					// 条件を初期化.
					keyName = null;
					fileName = null;
					mimeType = null;
					dataFlag = false;
					keyFlag = false;
				}
			}
		}
		// multipart/form-dataではなく通常のapplicationタイプの場合は、BODY設定とURLパラメータ処理.
		else if (dataType != null && dataType.startsWith(FORM_CONTENT_TYPE)) {
			// The charset is everything after "charset=", so a later parameter would become part
			// of the name.
			String charset = getCharset(dataType);

			// バイナリ just set.
			out.setBody(binary);

			// バイナリ変換.
			end = false;
			StringBuilder buf = new StringBuilder();
			for (;;) {
				if (end) { break; }
				p = binaryIndexOf(binary, ENTER, b, binary.length);
				// The last line may have no CR LF; end stops the loop after it.
				if (p <= -1) { p = binary.length; end = true; }

				// 空行はスキップ.
				if (p == b) {
					b += enterLen;
					continue;
				}
				String one = new String(binary, b, (p - b), charset);
				// 改行コードを除去.
				one = StringUtil.changeString(one, "\r", "");
				// A line left empty after stray CR or LF characters are removed ends the reading.
				one = StringUtil.changeString(one, "\n", "");
				b = p + enterLen;

				// 空データの場合は終了.
				if (one.length() <= 0) {
					break;
				}

				// リクエストボディを取り込む.
				buf.append(one);
			}

			// bodyをパラメータとして変換.
			String bodys = buf.toString();
			buf = null;
			// The lines are joined with no separator and then decoded as key=value parameters.
			convertAnalysisBody(out, bodys);
			bodys = null;
		} else {
			// バイナリ just set.
			out.setBody(binary);
		}
	}

	/**
	 * charsetを取得.
	 *
	 * @param contentType
	 * @return
	 */
	private static final String getCharset(String contentType) {
		// "application/x-www-form-urlencoded; charset=Shift_JIS" gives "Shift_JIS"; without
		// charset= the result is UTF8.
		int p = contentType.indexOf("charset=");
		if (p <= -1) {
			return CHARSET;
		}
		return contentType.substring(p + "charset=".length());
	}
}
