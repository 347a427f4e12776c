package org.seltanex.comet.conf;

import org.seltanex.conf.Config;

/**
 * パッケージ設定.
 */
public class PackagesConfig extends Config {
}
