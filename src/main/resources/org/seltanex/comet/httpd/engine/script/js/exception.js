// 終了処理: スクリプトの終了(_exit)と、catch句の先頭で終了を止めないための確認(_isExitTo).

// スクリプトを終了します. valueがスクリプトの実行結果になります.
function _exit(value) {
	Packages.org.seltanex.comet.httpd.engine.script.EndScript.exit(_$script$context, (value === undefined) ? null : value);
}

// 終了処理中の場合は、再度スクリプトを終了します(スクリプトのcatch句の先頭に追加されます).
function _isExitTo() {
	Packages.org.seltanex.comet.httpd.engine.script.EndScript.exitTo(_$script$context);
}
