// Encodes the login fields as us_pyra.decryptLogin decodes them: every character but the Swedish
// letters is shifted by a position-dependent amount within the printable range; all go as &#NNN;.
function encodeLogin(s) {
	var out = "";
	for (var i = 0; i < s.length; i++) {
		var y = s.length - s.length % (i + 1);
		var c = s.charCodeAt(i);
		if ("\u00e5\u00e4\u00f6\u00c5\u00c4\u00d6".indexOf(s.charAt(i)) < 0) {
			c += y;
			if (c > 126 && c - y <= 126)
				c -= 95;
		}
		out += "&#" + ("00" + c).slice(-3) + ";";
	}
	return out;
}

function loginSubmit(f) {
	f.login_NAME.value = encodeLogin(document.getElementById("namn").value);
	f.login_PASSWORD.value = encodeLogin(document.getElementById("losen").value);
	return true;
}
