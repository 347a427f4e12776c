package org.seltanex.dao;

/**
 * 削除連携プラグイン.
 * <p>
 * レコード削除と連携して、関連データ(イメージ等)を操作するプラグインの型です.
 * </p>
 */
public interface DeleteJoinPlugin {
}
