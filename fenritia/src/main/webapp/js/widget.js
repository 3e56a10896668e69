// The page objects that the date and account pickers built in Java call (DateSpanPicker, HtmlDateSpanPicker,
// HtmlAccountListPicker): the calendar (new Cal, fncPopup2, fncClose, zeroPadding, $), Widget.DateSelector (the
// Clear and Today buttons) and Widget.AccountSelector (the chosen accounts, posted as one NAME parameter each).
if (!window.$) window.$ = function(id) { return document.getElementById(id); };
function zeroPadding(n, len) { var s = String(n); while (s.length < len) s = "0" + s; return s; }
function fncClose(id) { document.getElementById(id).style.display = "none"; }
// A month drawn in the element divId; a click on a day sets nowYear, nowMonth (0-11) and nowDay and runs onSet.
function Cal(divId, objName, idkey, lang, onSet) { this.divId = divId; this.lang = lang; this.onSet = onSet; }
Cal.prototype.draw = function(y, m) {
	var self = this, div = document.getElementById(this.divId), first = new Date(y, m, 1).getDay(), days = new Date(y, m + 1, 0).getDate();
	var h = "<table><tr><th><a href='#' data-m='-1'>&lt;</a></th><th colspan='5'>" + y + "/" + zeroPadding(m + 1, 2) + "</th><th><a href='#' data-m='1'>&gt;</a></th></tr><tr>";
	(this.lang == "ja" ? ["日", "月", "火", "水", "木", "金", "土"] : ["Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"]).forEach(function(n) { h += "<th>" + n + "</th>"; });
	h += "</tr><tr>";
	for (var i = 0; i < first; i++) h += "<td></td>";
	for (var d = 1; d <= days; d++) h += "<td><a href='#' data-d='" + d + "'>" + d + "</a></td>" + ((first + d) % 7 == 0 && d < days ? "</tr><tr>" : "");
	div.innerHTML = h + "</tr></table>";
	div.onclick = function(e) {
		var a = e.target.closest("a"); if (!a) return;
		e.preventDefault();
		if (a.dataset.m) { var n = new Date(y, m + Number(a.dataset.m), 1); self.draw(n.getFullYear(), n.getMonth()); return; }
		self.nowYear = y; self.nowMonth = m; self.nowDay = Number(a.dataset.d);
		new Function(self.onSet)();
	};
};
// Opens (or closes) the calendar at the month of the selects' year and month, else at this month.
function fncPopup2(event, cal, divId, pickerId, y, m, d) {
	var div = document.getElementById(divId), t = new Date();
	if (div.style.display != "none") { div.style.display = "none"; return; }
	cal.draw(parseInt(y, 10) || t.getFullYear(), parseInt(m, 10) ? parseInt(m, 10) - 1 : t.getMonth());
	div.style.cssText = "display:block;position:absolute;background:#fff;border:1px solid #888";
}
var Widget = window.Widget || {};
Widget.DateSelector = {
	clear: function(a) { a.closest("div").querySelectorAll("select").forEach(function(s) { s.selectedIndex = 0; }); },
	today: function(a) {
		var t = new Date(), v = {_Y: zeroPadding(t.getFullYear(), 4), _M: zeroPadding(t.getMonth() + 1, 2), _D: zeroPadding(t.getDate(), 2)};
		a.closest("div").querySelectorAll("select").forEach(function(s) { var k = s.id.substring(s.id.lastIndexOf("_")); if (v[k]) s.value = v[k]; });
	}
};
// The accounts in the element of id NAME: a field of account ids (comma separated) with the names added; Select
// opens the account selector, which shows the ids of the accounts clicked there.
Widget.AccountSelector = function(name) {
	var span = document.getElementById(name), self = this;
	this.name = name; this.span = span; this.field = span.querySelector("input[type=text]");
	if (!this.field) {
		this.field = document.createElement("input"); this.field.type = "text"; this.field.size = 20;
		this.field.oninput = function() { self.sync(); };
		this.names = document.createElement("span");
		span.appendChild(this.field); span.append(" "); span.appendChild(this.names);
	} else this.names = this.field.nextElementSibling;
};
Widget.AccountSelector.prototype.ids = function() { return this.field.value.split(/[\s,]+/).filter(function(s) { return s; }); };
Widget.AccountSelector.prototype.sync = function() {
	this.span.querySelectorAll("input[type=hidden]").forEach(function(e) { e.remove(); });
	this.ids().forEach(function(id) { var e = document.createElement("input"); e.type = "hidden"; e.name = this.name; e.value = id; this.span.appendChild(e); }, this);
};
Widget.AccountSelector.prototype.add = function(id, name, type, status) {
	this.field.value += (this.field.value ? "," : "") + id;
	this.names.textContent += (this.names.textContent ? ", " : "") + name;
	this.sync();
};
Widget.AccountSelector.prototype.clear = function() { this.field.value = ""; this.names.textContent = ""; this.sync(); };
Widget.AccountSelector.prototype.openSelectorPopup = function(selectorType, maxSelected) {
	window.open("AccountSelector.do?selected=" + this.ids().join(","), "accountSelector");
};
