// showSys_STAT(status, par, root, erret) is called by us_pyra at the end of sys_stat.htm.
// status: the pageinerror flag (0 or 1), the code, ';' and the failing page.
// The texts come from uj_ln_<language>.js, which us_pyra includes before this file.
function showSys_STAT(status, par, root, erret) {
	var code = status.substring(1, status.indexOf(";"));
	var text = sysStatText[code] || sysStatText.other;
	document.getElementById("sys_text").innerHTML = code + ": " + text;
	if (status.charAt(0) == "1")
		document.getElementById("sys_page").innerHTML = sysStatPage + ": " + status.substring(status.indexOf(";") + 1);
}
