package org.seltanex.comet.conf;

import org.seltanex.conf.Config;

/**
 * メール設定.
 */
public class MailConfig extends Config {
}
