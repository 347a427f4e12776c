// HTML: レスポンスの種類の設定と、画面(mhtml)への転送.

// レスポンスのContent-Typeを設定します.
function setContentType(type) {
	var res = _$script$context.getAttribute("_$script$response");
	if (res != null) {
		res.getHeader().setHeader("Content-Type", type);
	}
}

// 画面(application/name.mhtml)に転送してスクリプトを終了します.
function forwardMHTML(name) {
	Packages.org.seltanex.comet.httpd.engine.script.EndScript.exit(_$script$context,
		Packages.org.seltanex.comet.httpd.engine.script.ScriptDef.SCRIPT_RESULT_FORWARD, name + ".mhtml");
}
