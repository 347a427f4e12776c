/*
 * Serves static files from the "public/" folder under the working directory as HTTP responses. get
 * maps the request URL path to a file path with getUsePath, refuses with 403 any path whose
 * normalized absolute form lies outside the public folder, and rewrites the request URL path to
 * the part below that folder. It then streams the file with Last-Modified and Content-Length
 * headers. getFileTime, isPath and isRead apply the same mapping and containment check before
 * asking FileUtil, and every method reads publicDirectory, which is set once in the constructor.
 */
package org.seltanex.comet.httpd.engine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import org.seltanex.comet.httpd.HttpdExecutionManager;
import org.seltanex.comet.httpd.HttpdRequest;
import org.seltanex.comet.httpd.HttpdResponse;
import org.seltanex.comet.httpd.HttpdStateException;
import org.seltanex.comet.httpd.engine.script.ScriptDef;
import org.seltanex.util.FileUtil;
import org.seltanex.util.StringUtil;

/**
 * パブリック管理.
 *
 */
class HttpdPublicManager implements HttpdExecutionManager {
	// パブリックディレクトリ.
	private String publicDirectory = null;

	/**
	 * Private so that instances can only be built through the public constructor, which sets
	 * publicDirectory.
	 */
	@SuppressWarnings("unused")
	private HttpdPublicManager() {
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param currentDirectory
	 * @throws Exception
	 */
	public HttpdPublicManager(String currentDirectory) throws Exception {
		// The trailing slash lets getUsePath append a request path by plain concatenation.
		publicDirectory = ScriptDef
			.trimCurrentDirectory(currentDirectory) + "public/";
	}

	/**
	 * 破棄.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void finalize() throws Exception {
		publicDirectory = null;
	}

	/**
	 * HTTPリクエストに対するレスポンスを取得.
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public HttpdResponse get(HttpdRequest request) throws Exception {
		// リクエストが取得出来ない場合.
		if (request == null) {
			// A null request is rejected with 400 before any file access.
			throw new HttpdStateException(400,
				"リクエストが不正です");
		}

		// Declared outside the try so the catch blocks can cancel a response that was already
		// created.
		HttpdResponse ret = null;
		try {
			// レスポンス出力で使用するパスを取得する.
			String path = getUsePath(request.getUrlPath());
			// パブリックディレクトリ外の場合.
			if (!isPublicPath(path)) {
				// The check runs on the mapped file path, but the message shows the URL the client
				// sent.
				throw new HttpdStateException(403,
					"指定パス[" + request.getUrlPath() + "]は参照できません");
			}
			// ドキュメントルート以降のパスを、リクエストパスに変換する.
			pushUrl(request, path);

			// 指定ファイルが存在する場合.
			if (FileUtil.isFileExists(path)) {
				// 参照不可の場合.
				if (!FileUtil.isRead(path)) {
					// When the file does not exist, this whole block is skipped and get returns
					// null instead of a response.
					throw new HttpdStateException(403,
						"指定パス[" + path + "]は読み込み権限がありません");
				}
				// レスポンス(KeepAlive)を作成.
				ret = HttpdResponseInstance.createResponse(
					request,
					request.getUrlPath(),
					request.getKeepAliveTimeout(),
					request.getKeepAliveCount());

				// クッキーセッションを追加.
				ret.setCookieSession(request);
				// 最終更新時間を追加.
				ret.getHeader().addHeader("Last-Modified",
					HttpdTimestamp.getTimestamp(FileUtil.getLastTime(path)));
				// 通信長を追加.
				ret.getHeader().addHeader("Content-Length",
					String.valueOf(FileUtil.getLength(path)));
				// HTTP-CLOSEしない.
				ret.setHttpClose(false);
				BufferedInputStream bi = null;
				OutputStream out = null;
				try {
					// 入力ストリームを開く.
					bi = new BufferedInputStream(new FileInputStream(path));
					// レスポンス出力.
					out = ret.getOutput();
					// Copies in 1024-byte chunks; a read of 0 just loops again and -1 ends the
					// copy.
					byte[] bin = new byte[1024];
					int len = 0;
					while (true) {
						len = bi.read(bin);
						if (len > 0) {
							out.write(bin, 0, len);
						} else if (len <= -1) {
							break;
						}
					}
					// Streams are closed and set to null here so the finally block only closes
					// what an exception left open.
					out.flush();
					out.close();
					out = null;
					bi.close();
					bi = null;
				} finally {
					if (bi != null) {
						try {
							bi.close()
							;} catch (Exception e) {
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
						}
					}
				}

			}

			return ret;
		} catch (Exception e) {
			// Any failure after the response was created cancels it before rethrowing; Errors are
			// handled the same way.
			if (ret != null) {
				ret.cancel();
			}
			throw e;
		} catch (Error e) {
			if (ret != null) {
				ret.cancel();
			}
			throw e;
		}
	}

	/**
	 * ファイルの最終更新時間を取得する.
	 * 
	 * @param path
	 *            取得対象のファイルを設定します.
	 * @return long 最終更新時間が取得されます.
	 *         -1の場合は、ファイルが存在しないか参照不可.
	 */
	public long getFileTime(String path) {
		// Returns -1 when the path is outside the public folder, missing or unreadable.
		path = getUsePath(path);
		if (!isPublicPath(path) || !FileUtil.isFileExists(path) || !FileUtil.isRead(path)) {
			return -1L;
		}
		return FileUtil.getLastTime(path);
	}

	/**
	 * 指定パスが存在するかチェック.
	 * 
	 * @param path
	 *            対象のパスを設定します.
	 * @return boolean [true]の場合、存在します.
	 */
	public boolean isPath(String path) {
		path = getUsePath(path);
		if (isPublicPath(path) && FileUtil.isFileExists(path)) {
			return true;
		}
		return false;
	}

	/**
	 * 指定パスが参照可能かチェック.
	 * 
	 * @param path
	 *            対象のパスを設定します.
	 * @return boolean [true]の場合、参照可能です.
	 */
	public boolean isRead(String path) {
		path = getUsePath(path);
		if (isPublicPath(path) && FileUtil.isFileExists(path)) {
			return FileUtil.isRead(path);
		}
		return false;
	}

	/**
	 * 指定パスがパブリックディレクトリ配下かチェック.
	 * 
	 * @param path
	 *            対象のパスを設定します.
	 * @return boolean [true]の場合、パブリックディレクトリ配下です.
	 */
	private final boolean isPublicPath(String path) {
		// Null is treated as outside the public folder.
		if (path == null) {
			return false;
		}
		try {
			// Both sides become absolute, normalized URIs so "." and ".." are resolved before the
			// prefix test, e.g. "/srv/public/../conf/x" becomes "/srv/conf/x", which does not
			// start with "/srv/public/".
			String base = new File(publicDirectory).getAbsoluteFile().toURI()
				.normalize().getPath();
			// The trailing slash keeps a sibling folder such as "public2/" from matching the
			// "public" prefix.
			if (!base.endsWith("/")) {
				base = base + "/";
			}
			String target = new File(path).getAbsoluteFile().toURI()
				.normalize().getPath();
			return target.startsWith(base);
		} catch (Exception e) {
			// A path that cannot be converted counts as outside.
			return false;
		}
	}

	/**
	 * 実際の要求パス取得.
	 * 
	 * @param path
	 * @return
	 */
	private final String getUsePath(String path) {
		// favicon.icoの場合は、img配下を優先し、無ければpublic直下を扱います.
		if(path.endsWith("/favicon.ico")) {
			// Any URL ending in "/favicon.ico", at whatever depth, maps to img/favicon.ico first
			// and to public/favicon.ico otherwise.
			path = publicDirectory + "img/favicon.ico";
			if(!FileUtil.isFileExists(path)) {
				path = publicDirectory + "favicon.ico";
			}
		} else {
			// 先頭の/を除去する.
			if (path.startsWith("/")) {
				// The leading slash is removed so the path joins publicDirectory without a double
				// separator.
				path = path.substring(1, path.length());
			}
			// パスを追加する.
			path = publicDirectory + path;

			// ディレクトリ指定の場合、指定可能なファイル名を発見する.
			if (path.endsWith("/")) {
				// 登録可能なファイル名を発見していく.
				int len = HttpdDef.INDEX_HTML.length;
				// For a directory URL the first INDEX_HTML entry that exists wins; if none exists,
				// the path keeps its trailing "/".
				for (int i = 0; i < len; i++) {
					String ph = path + HttpdDef.INDEX_HTML[i];
					// 既存ファイルが見つかった場合、内部パスとして登録する.
					if (FileUtil.isFileExists(ph)) {
						path = ph;
						break;
					}
				}
			}
		}
		return path;
	}

	/**
	 * パブリックディレクトリより以降のパスから、 リクエストURLパスを構築し、 リクエストに登録する.
	 * 
	 * @param request
	 * @param path
	 * @return
	 * @throws Exception
	 */
	private final void pushUrl(HttpdRequest request, String path)
		throws Exception {
		// publicディレクトリのフルパス.
		String publicFullPath = FileUtil
			.getFullPath(publicDirectory);
		// ファイルのフルパス.
		path = FileUtil.getFullPath(path);
		// publicパスより先を取得.
		path = path.substring(publicFullPath.length(), path.length());
		// パスの区切り文字が¥の場合、/となります.
		path = StringUtil.changeString(path, "\\", "/");
		// The stored URL path always starts with "/", e.g. a remainder of "img/a.png" becomes
		// "/img/a.png".
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		// URLパスに登録.
		request.setUrlPath(path);
	}

}
