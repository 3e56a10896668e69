// The value of an item's own input in the row r (the item's form name n) as the bulk edit and the document update job
// post it: choices and accounts as their ids joined by commas, a date as "yyyy-M-d H:m" from the item's fields.
function itemInputValue(r, n) {
	if (r.dataset.type == "Date") {
		var p = ["Y", "M", "D", "h", "m"].map(function (k) { var e = r.querySelector('[name="' + n + '_' + k + '"]'); return e && e.value.trim(); });
		if (!p.some(Boolean)) return "";
		// a field of the item's mode left empty or not a number goes out of range, so the check calls the date not valid
		var q = function (a, bad, sep) { return a.filter(function (x) { return x !== null; }).map(function (x) { return /^\d+$/.test(x) ? x : bad; }).join(sep); };
		return [q(p.slice(0, 3), "0", "-"), q(p.slice(3), "99", ":")].filter(String).join(" ");
	}
	return Array.prototype.filter.call(r.querySelectorAll('[name="' + n + '"]'), function (e) { return !/checkbox|radio/.test(e.type) || e.checked; }).map(function (e) { return e.value; }).join(",");
}
