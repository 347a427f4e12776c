// RPC, JSONP: 返信の出力.

// JSONPで返信します: callbackパラメータの関数の呼び出しとして、値をJSONで出力します.
function jsonp(value) {
	setContentType("text/javascript; charset=utf-8");
	write(params.callback + "(" + JSON.stringify(value) + ");");
}

// RPCで返信します: methodsのうちmethodパラメータの名前の関数を、paramsパラメータ(JSONの配列)を引数に呼び出し、
// {"id": idパラメータ, "result": 結果, "error": エラー}をJSONで出力します.
function rpc(methods) {
	var ret = { id: (params.id === undefined) ? null : params.id, result: null, error: null };
	if (!methods.hasOwnProperty(params.method) || typeof methods[params.method] != "function") {
		ret.error = "method not found: " + params.method;
	} else {
		try {
			ret.result = methods[params.method].apply(methods, (params.params) ? JSON.parse(params.params) : []);
		} catch (e) {
			_isExitTo();
			ret.error = String(e);
		}
	}
	setContentType("application/json; charset=utf-8");
	write(JSON.stringify(ret));
}
