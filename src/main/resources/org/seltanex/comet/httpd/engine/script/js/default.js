// 基本スクリプト: 各スクリプトのヘッダが使う関数と変数.

// スクリプトメモリ, リクエストパラメータ, セッション(各スクリプトのヘッダで設定されます).
var scriptMemorys = null;
var params = null;
var sessions = null;

// スクリプトメモリを取得: 呼び出し元から渡されたもの(転送元と共有)があればそれを、なければ新しく作成して返します.
function Bindings() {
	return (scriptMemorys != null) ? scriptMemorys : new Packages.javax.script.SimpleBindings();
}

// JavaのMap(リクエストのクエリ情報)をJavaScriptのオブジェクトに変換します.
function jmap(map) {
	var ret = {};
	if (map != null) {
		var it = map.keySet().iterator();
		while (it.hasNext()) {
			var key = String(it.next());
			ret[key] = jvalue(map.get(key));
		}
	}
	return ret;
}

// Javaの値をJavaScriptの値に変換します(文字列 → 文字列, List → 配列, その他はそのまま).
function jvalue(value) {
	if (value instanceof java.lang.String) {
		return String(value);
	} else if (value instanceof java.util.List) {
		var ret = [];
		for (var i = 0; i < value.size(); i++) {
			ret.push(jvalue(value.get(i)));
		}
		return ret;
	}
	return value;
}

// セッションを取得します(セッションがない場合はnull).
function sessionMap() {
	return _$script$context.getAttribute("_$script$session");
}
