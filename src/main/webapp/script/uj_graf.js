// us_pyra writes result.addGraph(name, src) for each <XMLGRAPHIC> of a page.
var result = {
	addGraph: function (name, src) {
		document.write('<IMG SRC="' + src + '" ALT="' + name + '">');
	}
};
