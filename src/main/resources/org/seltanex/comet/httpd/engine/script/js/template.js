// テンプレート: テンプレートのテキストと<%= %>が出力に使う関数.

// 値を文字列にしてレスポンスに出力します.
function write(value) {
	var res = _$script$context.getAttribute("_$script$response");
	if (res != null) {
		res.getPrint().print(String(value));
	}
}
