// The tab menu that TopMenu writes (td.tab_on for the chosen tab, td.tab_off for the others): the chosen tab is
// coloured, the others take the colour while the pointer is over them.
(function () {
	var tabs = document.querySelectorAll("td.tab_on, td.tab_off");
	for (var i = 0; i < tabs.length; i++) {
		var t = tabs[i];
		if (/\btab_on\b/.test(t.className)) {
			t.style.backgroundColor = "#dde6f5";
		} else {
			t.onmouseover = function () { this.style.backgroundColor = "#eef2fa"; };
			t.onmouseout = function () { this.style.backgroundColor = ""; };
		}
	}
})();
