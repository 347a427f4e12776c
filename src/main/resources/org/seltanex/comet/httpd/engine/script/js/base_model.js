// ベースモデル: model/Name.ms の var Name = baseModel("Name") が使う関数.

// モデル(テーブル)を操作するオブジェクトを生成します. SQLの:nameは値(JavaScriptのオブジェクト)のnameに置き換わります.
// 実行はリクエストのベースモデル(_$script$base_model)のレコード(トランザクション)で行います.
function baseModel(name) {
	var dao = function() {
		return _$$seltanex_comet_manager.get("DAO_FACTORY").getDao(_$script$base_model.getRecord(), name);
	};
	return {
		// 検索: 結果は行(列名 → 値のMap)のListです.
		query: function(sql, values) {
			return dao().executeQuery(_$script$base_model.getRecord(), sql, (values === undefined) ? null : values);
		},
		// 更新: 結果は更新件数です.
		update: function(sql, values) {
			return dao().executeUpdate(_$script$base_model.getRecord(), sql, (values === undefined) ? null : values);
		}
	};
}
