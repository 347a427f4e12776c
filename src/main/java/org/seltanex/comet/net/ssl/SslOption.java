/*
 * Reads SSL server settings from an ini-style Config and turns them into an SSLContext, a
 * server-mode SSLEngine or an SSLServerSocketFactory. create fills a new instance from the [ssl],
 * [keystore] and optional [truststore] sections through setters that trim each string and store
 * blank values as null. getSslContext then loads a key store and a trust store from their files,
 * but only when that store's file, type and manager algorithm are all non-null, and caches the
 * resulting context under the instance lock. getSSLEngine and getSSLServerSocketFactory both go
 * through getSslContext, so they share one cached context until a caller asks for a new one.
 */
package org.seltanex.comet.net.ssl;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.seltanex.conf.Config;
import org.seltanex.conf.ConvIniParam;

/**
 * SSL情報.
 */
public class SslOption {
	// コンフィグ : [ssl]
	private static final String SSL_SECTION = "ssl";
	// コンフィグ : [keystore]
	private static final String KEYSTORE_SECTION = "keystore";
	// コンフィグ : [truststore]
	private static final String TRUSTSTORE_SECTION = "truststore";

	/**
	 * デフォルト キーストアタイプ.
	 */
	public static final String DEFAULT_STORE = "JKS";

	/**
	 * デフォルト キーマネージャアルゴリズム.
	 */
	public static final String DEFAULT_MANAGER_ALGORITHM = "SunX509";

	/**
	 * デフォルト SSLプロトコル.
	 */
	public static final String DEFAULT_SSL_PROTOCOL = "TLS";

	/**
	 * デフォルトポートＮＯ.
	 */
	public static final int DEFAULT_PORT = 3443;

	// キーストアタイプ.
	private String keyStore = DEFAULT_STORE;
	// トラストストアタイプ.
	private String trustStore = DEFAULT_STORE;
	// キーストアパスワード.
	private String keyStorePasswd = null;
	// トラストパスワード.
	private String trustPassword = null;
	// キーストアアルゴリズム.
	private String keyManagerAlgorithm = DEFAULT_MANAGER_ALGORITHM;
	// トラストキーストアアルゴリズム.
	private String trustKeyManagerAlgorithm = DEFAULT_MANAGER_ALGORITHM;
	// SSLプロトコル.
	private String sslProtocol = DEFAULT_SSL_PROTOCOL;
	// ランダムアルゴリズム.
	private String randomAlgorithm = null;
	// キーストアファイル.
	private String keyStoreFile = null;
	// トラストファイル.
	private String trustFile = null;
	// クライアント認証機能.
	private boolean needClientAuth = false;
	// クライアント認証要求.
	private boolean wantClientAuth = false;
	// SSLポート.
	private int sslPort = DEFAULT_PORT;
	// サーバBINDアドレス.
	private InetAddress sslAddress = null;
	// コンテキスト.
	private SSLContext ctx = null;

	/**
	 * 生成.
	 * 
	 * [ini構成]
	 * 
	 * <pre>
	 * [ssl]
	 *   ssl = true
	 *   
	 *   address = 0.0.0.0
	 *   port = 3443
	 *   
	 *   
	 *   need-auth = false
	 *   want-auth = false
	 *   random-algorithm = SHA1PRNG
	 *   protocol = TLS
	 * 
	 *   
	 * [keystore]
	 *   # keystoreを指定する.
	 *   key-store = JKS
	 *   
	 *   # keystoreのkeymanagerのアルゴリズム.
	 *   key-manager-algorithm = SunX509
	 *   
	 *   # keyを展開するパスワード.
	 *   key-passwd = keystorePass
	 *   
	 *   # 使用するキーストアファイルを指定します.
	 *   key-file = keystore.ks
	 *   
	 *   
	 * [truststore]
	 *   # truststore機能を利用したい場合は、trueにします.
	 *   # trueにすると[keystore]と同じく関連パラメータを
	 *   # 追加する必要があります.
	 *   trust = false
	 *   
	 *   # truststoreを指定する.
	 *   trust-store = JKS
	 *   
	 *   # truststoreのkeymanagerのアルゴリズムなのですが.
	 *   trust-manager-algorithm = SunX509
	 *   
	 *   # trust-keystoreを展開するパスワード.
	 *   trust-passwd = keystorePass
	 *   
	 *   # 使用するtruststoreファイルを指定します.
	 *   trust-file = truststore.ks
	 * </pre>
	 * 
	 * @param conf
	 * @return
	 */
	public static final SslOption create(final Config conf) {
		// Stays null unless the guard below passes, so callers must read a null result as "SSL not
		// configured" rather than as an error.
		SslOption sslOpt = null;
		Object val = null;
		// SSL is enabled only when all four hold: [ssl] exists, its ssl key converts to true,
		// [keystore] exists, and it has a key-file entry. A config with ssl = true but no key-file
		// therefore yields null.
		if (conf.isSection(SSL_SECTION) && ConvIniParam.getBoolean(conf.get(SSL_SECTION, "ssl", 0)) == true
				&& conf.isSection(KEYSTORE_SECTION) && conf.get(KEYSTORE_SECTION, "key-file", 0) != null) {
			// A fresh instance starts from the field defaults (JKS, SunX509, TLS, port 3443, no
			// bind address), and each key below overrides a default only when it is present.
			sslOpt = new SslOption();
			// InetAddress.
			if ((val = ConvIniParam.getInetAddress(conf.get(SSL_SECTION, "address", 0))) != null) {
				sslOpt.setSslAddress((InetAddress) val);
			}
			// SSL Port.
			if ((val = conf.getIntObject(SSL_SECTION, "port", 0)) != null) {
				// getIntObject yields null for an absent key, which keeps DEFAULT_PORT. The
				// Integer is unboxed by setSslPort, and the value is stored without any range
				// check.
				sslOpt.setSslPort((Integer) val);
			}
			// SSL Protocol.
			if ((val = conf.get(SSL_SECTION, "protocol", 0)) != null) {
				sslOpt.setSslProtocol((String) val);
			}
			// SSL RandomAlgorithm
			if ((val = conf.get(SSL_SECTION, "random-algorithm", 0)) != null) {
				sslOpt.setRandomAlgorithm((String) val);
			}
			// SSL NeedClientAuth
			if (conf.getBoolean(SSL_SECTION, "need-auth", 0) == true) {
				// Both auth flags can only be switched on here; an absent or false key leaves them
				// false.
				sslOpt.setNeedClientAuth(true);
			}
			// SSL WantClientAuth
			if (conf.getBoolean(SSL_SECTION, "want-auth", 0) == true) {
				sslOpt.setWantClientAuth(true);
			}
			// keystore param.
			// key-store.
			if ((val = conf.get(KEYSTORE_SECTION, "key-store", 0)) != null) {
				sslOpt.setKeyStore((String) val);
			}
			// key-manager-algorithm
			if ((val = conf.get(KEYSTORE_SECTION, "key-manager-algorithm", 0)) != null) {
				sslOpt.setKeyManagerAlgorithm((String) val);
			}
			// key-passwd.
			if ((val = conf.get(KEYSTORE_SECTION, "key-passwd", 0)) != null) {
				sslOpt.setKeyStorePasswd((String) val);
			}
			// key-file.
			if ((val = conf.get(KEYSTORE_SECTION, "key-file", 0)) != null) {
				// The guard has already confirmed this key exists, so this branch always runs. If
				// the value is blank after trimming, the setter still stores null, and
				// getSslContext then builds no key managers.
				sslOpt.setKeyStoreFile((String) val);
			}

			// トラストストアの設定.
			// [truststore]が有効な場合はそのセクションの内容を書き込み.
			if (conf.isSection(TRUSTSTORE_SECTION) && conf.getBoolean(TRUSTSTORE_SECTION, "trust", 0) == true) {
				// 通常はkeystoreと同じ値.
				// trustStore
				if ((val = conf.get(TRUSTSTORE_SECTION, "trust-store", 0)) != null) {
					sslOpt.setTrustStore((String) val);
				} else {
					// Unlike the keystore keys, a missing truststore key becomes null instead of
					// keeping the JKS or SunX509 default. Because getSslContext needs file, type
					// and algorithm all non-null, omitting any one of them disables the trust
					// store.
					sslOpt.setTrustStore(null);
				}
				// trustKeyManagerAlgorithm
				if ((val = conf.get(TRUSTSTORE_SECTION, "trust-manager-algorithm", 0)) != null) {
					sslOpt.setTrustKeyManagerAlgorithm((String) val);
				} else {
					sslOpt.setTrustKeyManagerAlgorithm(null);
				}
				// trustPassword.
				if ((val = conf.get(TRUSTSTORE_SECTION, "trust-passwd", 0)) != null) {
					sslOpt.setTrustPassword((String) val);
				} else {
					sslOpt.setTrustPassword(null);
				}
				// trustFile
				if ((val = conf.get(TRUSTSTORE_SECTION, "trust-file", 0)) != null) {
					sslOpt.setTrustFile((String) val);
				} else {
					sslOpt.setTrustFile(null);
				}
			} else {
				// [truststore]セクションがない、または無効な場合は、情報を全部クリアします.
				sslOpt.setTrustStore(null);
				// Clearing all four means getSslContext passes null trust managers to
				// SSLContext.init, which leaves the JSSE default trust managers in use. toString
				// also omits the trust fields, because trustStore is null.
				sslOpt.setTrustPassword(null);
				sslOpt.setTrustKeyManagerAlgorithm(null);
				sslOpt.setTrustFile(null);
			}
		}
		return sslOpt;
	}

	/**
	 * SSLコンテキスト作成.
	 * 
	 * @return
	 * @throws Exception
	 */
	public SSLContext getSslContext() throws Exception {
		// Reuses the cached context when one exists and builds it on first use.
		return getSslContext(false);
	}

	/**
	 * SSLコンテキスト作成.
	 * 
	 * @param isCreate
	 *            新規作成の場合は、trueを設定します.
	 * @return
	 * @throws Exception
	 */
	public synchronized SSLContext getSslContext(final boolean isCreate) throws Exception {
		// synchronized ensures concurrent first callers build only one context. isCreate = true
		// rebuilds and replaces the cache, while contexts already handed out stay with their
		// holders.
		if (isCreate || ctx == null) {
			// キーストア情報を設定.
			KeyManagerFactory keyFactory = null;
			if (getKeyStoreFile() != null && getKeyStore() != null && getKeyManagerAlgorithm() != null) {
				char[] keyStorePasswd = null;
				// An empty or absent password becomes a null char array, which is passed both to
				// KeyStore.load and to the key manager factory.
				if (getKeyStorePasswd() != null && getKeyStorePasswd().length() > 0) {
					keyStorePasswd = getKeyStorePasswd().toCharArray();
				}
				// Type names such as JKS are resolved by the installed security providers; an
				// unknown type throws KeyStoreException out of this method.
				KeyStore keyStore = KeyStore.getInstance(getKeyStore());
				keyStore.load(new FileInputStream(getKeyStoreFile()), keyStorePasswd);
				keyFactory = KeyManagerFactory.getInstance(getKeyManagerAlgorithm());
				// The same password is used to unlock the store and to recover the private keys,
				// so the key entries must share the store password.
				keyFactory.init(keyStore, keyStorePasswd);
			}

			// トラストストア情報を設定.
			TrustManagerFactory trustFactory = null;
			if (getTrustFile() != null && getTrustStore() != null && getTrustKeyManagerAlgorithm() != null) {
				char[] trustPasswd = null;
				if (getTrustPassword() != null && getTrustPassword().length() > 0) {
					trustPasswd = getTrustPassword().toCharArray();
				}
				KeyStore trust = KeyStore.getInstance(getTrustStore());
				trust.load(new FileInputStream(getTrustFile()), trustPasswd);
				trustFactory = TrustManagerFactory.getInstance(getTrustKeyManagerAlgorithm());
				// The trust factory is initialised from the loaded store alone; the trust password
				// is used only to load that store.
				trustFactory.init(trust);
			}

			// RandomAlgorithm.
			SecureRandom prng = null;
			if (getRandomAlgorithm() != null) {
				// For example, random-algorithm = SHA1PRNG selects that generator. An unsupported
				// name throws NoSuchAlgorithmException, so no context is built or cached.
				prng = SecureRandom.getInstance(getRandomAlgorithm());
			}

			// SSLプロトコル情報を設定.
			SSLContext context = SSLContext.getInstance(getSslProtocol());

			// 実データを設定.
			if (prng != null) {
				// A null key-manager or trust-manager array tells JSSE to use its defaults for
				// that slot. With null key managers the server has no certificate of its own to
				// present.
				context.init((keyFactory == null ? null : keyFactory.getKeyManagers()),
						(trustFactory == null ? null : trustFactory.getTrustManagers()), prng);
			} else {
				// A null SecureRandom lets JSSE pick its default generator.
				context.init((keyFactory == null ? null : keyFactory.getKeyManagers()),
						(trustFactory == null ? null : trustFactory.getTrustManagers()), null);
			}
			// The cache is replaced only after init succeeds, so an exception above leaves any
			// previous context in place.
			ctx = context;
		}
		return ctx;
	}

	/**
	 * SSLEngineを取得.
	 * 
	 * @return
	 * @throws Exception
	 */
	public SSLEngine getSSLEngine() throws Exception {
		return getSSLEngine(false);
	}

	/**
	 * SSLEngineを取得
	 * 
	 * @param isCreate
	 *            新規作成の場合は、trueを設定します.
	 * @return
	 * @throws Exception
	 */
	public SSLEngine getSSLEngine(final boolean isCreate) throws Exception {
		SSLContext context = getSslContext(isCreate);
		// Each call returns a new engine, while every engine from this instance shares the cached
		// context.
		SSLEngine ret = context.createSSLEngine();
		// Order matters: on SSLEngine, setWantClientAuth replaces the need setting. With need =
		// true and want = false, the second call clears the request. With both true, want wins,
		// and a client without a certificate is still accepted.
		ret.setNeedClientAuth(isNeedClientAuth());
		ret.setWantClientAuth(isWantClientAuth());
		// Forces server-side handshaking; engines from this method are meant only for accepting
		// connections.
		ret.setUseClientMode(false);
		return ret;
	}

	/**
	 * SSLServerSocketFactoryを取得.
	 * 
	 * @param isCreate
	 *            新規作成の場合は、trueを設定します.
	 * @return
	 * @throws Exception
	 */
	public SSLServerSocketFactory getSSLServerSocketFactory(final boolean isCreate) throws Exception {
		SSLContext context = getSslContext(isCreate);
		// The factory belongs to the shared context, so a later isCreate = true call does not
		// change factories already returned.
		return context.getServerSocketFactory();
	}

	public String getKeyManagerAlgorithm() {
		return keyManagerAlgorithm;
	}

	public void setKeyManagerAlgorithm(String keyManagerAlgorithm) {
		// Normalisation shared by every string setter: "  SunX509 " is stored as "SunX509", while
		// null, "" or "   " are stored as null, which switches off the matching store in
		// getSslContext.
		if (keyManagerAlgorithm == null || (keyManagerAlgorithm = keyManagerAlgorithm.trim()).length() <= 0) {
			keyManagerAlgorithm = null;
		}
		this.keyManagerAlgorithm = keyManagerAlgorithm;
	}

	public String getTrustKeyManagerAlgorithm() {
		return trustKeyManagerAlgorithm;
	}

	public void setTrustKeyManagerAlgorithm(String trustKeyManagerAlgorithm) {
		if (trustKeyManagerAlgorithm == null || (trustKeyManagerAlgorithm = trustKeyManagerAlgorithm.trim())
				.length() <= 0) {
			trustKeyManagerAlgorithm = null;
		}
		this.trustKeyManagerAlgorithm = trustKeyManagerAlgorithm;
	}

	public String getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(String keyStore) {
		// A null keyStore makes getSslContext skip key managers entirely rather than fall back to
		// JKS.
		if (keyStore == null || (keyStore = keyStore.trim()).length() <= 0) {
			keyStore = null;
		}
		this.keyStore = keyStore;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String trustStore) {
		if (trustStore == null || (trustStore = trustStore.trim()).length() <= 0) {
			trustStore = null;
		}
		this.trustStore = trustStore;
	}

	public String getKeyStoreFile() {
		return keyStoreFile;
	}

	public void setKeyStoreFile(String keyStoreFile) {
		if (keyStoreFile == null || (keyStoreFile = keyStoreFile.trim()).length() <= 0) {
			keyStoreFile = null;
		}
		this.keyStoreFile = keyStoreFile;
	}

	public String getKeyStorePasswd() {
		return keyStorePasswd;
	}

	public void setKeyStorePasswd(String keyStorePasswd) {
		// Trimming applies to passwords too, so leading or trailing spaces in a configured
		// password are dropped before the store is loaded.
		if (keyStorePasswd == null || (keyStorePasswd = keyStorePasswd.trim()).length() <= 0) {
			keyStorePasswd = null;
		}
		this.keyStorePasswd = keyStorePasswd;
	}

	public String getTrustPassword() {
		return trustPassword;
	}

	public void setTrustPassword(String trustPassword) {
		if (trustPassword == null || (trustPassword = trustPassword.trim()).length() <= 0) {
			trustPassword = null;
		}
		this.trustPassword = trustPassword;
	}

	public String getRandomAlgorithm() {
		return randomAlgorithm;
	}

	public void setRandomAlgorithm(String randomAlgorithm) {
		if (randomAlgorithm == null || (randomAlgorithm = randomAlgorithm.trim()).length() <= 0) {
			randomAlgorithm = null;
		}
		this.randomAlgorithm = randomAlgorithm;
	}

	public String getSslProtocol() {
		return sslProtocol;
	}

	public void setSslProtocol(String sslProtocol) {
		// A blank protocol is stored as null, and SSLContext.getInstance rejects a null protocol,
		// so getSslContext would throw.
		if (sslProtocol == null || (sslProtocol = sslProtocol.trim()).length() <= 0) {
			sslProtocol = null;
		}
		this.sslProtocol = sslProtocol;
	}

	public String getTrustFile() {
		return trustFile;
	}

	public void setTrustFile(String trustFile) {
		if (trustFile == null || (trustFile = trustFile.trim()).length() <= 0) {
			trustFile = null;
		}
		this.trustFile = trustFile;
	}

	/**
	 * These two flags are read only when an engine is created; sockets from
	 * getSSLServerSocketFactory do not have them applied here.
	 */
	public void setNeedClientAuth(boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
	}

	public boolean isNeedClientAuth() {
		return needClientAuth;
	}

	public void setWantClientAuth(boolean wantClientAuth) {
		this.wantClientAuth = wantClientAuth;
	}

	public boolean isWantClientAuth() {
		return wantClientAuth;
	}

	public void setSslPort(int sslPort) {
		// Only stored; nothing in this file binds the port or the address.
		this.sslPort = sslPort;
	}

	public int getSslPort() {
		return sslPort;
	}

	public void setSslAddress(InetAddress sslAddress) {
		this.sslAddress = sslAddress;
	}

	public InetAddress getSslAddress() {
		return sslAddress;
	}

	/**
	 * このオプションの内容を文字列化.
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		// Each field is written as " name:value"; null values print as "null", e.g. "
		// randomAlgorithm:null".
		buf.append(new StringBuilder(" sslProtocol:").append(getSslProtocol()).toString());
		buf.append(new StringBuilder(" sslPort:").append(getSslPort()).toString());
		buf.append(new StringBuilder(" sslAddress:").append(getSslAddress()).toString());
		buf.append(new StringBuilder(" needClientAuth:").append(isNeedClientAuth()).toString());
		buf.append(new StringBuilder(" wantClientAuth:").append(isWantClientAuth()).toString());
		buf.append(new StringBuilder(" randomAlgorithm:").append(getRandomAlgorithm()).toString());
		buf.append(new StringBuilder(" keyStore:").append(getKeyStore()).toString());
		buf.append(new StringBuilder(" keyManagerAlgorithm:").append(getKeyManagerAlgorithm()).toString());
		buf.append(new StringBuilder(" keyStoreFile:").append(getKeyStoreFile()).toString());
		// Trust settings are listed only when trustStore is non-null. Neither password is ever
		// included in the string.
		if (getTrustStore() != null) {
			buf.append(new StringBuilder(" trustStore:").append(getTrustStore()).toString());
			buf.append(new StringBuilder(" trustKeyManagerAlgorithm:").append(getTrustKeyManagerAlgorithm()).toString());
			buf.append(new StringBuilder(" trustFile:").append(getTrustFile()).toString());
		}
		return buf.toString();
	}
}
