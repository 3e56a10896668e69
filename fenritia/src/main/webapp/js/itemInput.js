// The value of an item's own input in the row (name: the item's form name) as the bulk edit and the document update job
// post it: choices and accounts as their ids joined by commas, a date as "yyyy-M-d H:m" from the item's fields.
function itemInputValue(row, name) {
	if (row.dataset.type == "Date") {
		var parts = ["Y", "M", "D", "h", "m"].map(function (k) { var e = row.querySelector('[name="' + name + '_' + k + '"]'); return e && e.value.trim(); });
		if (!parts.some(Boolean)) return "";
		// a field of the item's mode left empty or not a number goes out of range, so the check calls the date not valid
		var joinParts = function (a, bad, sep) { return a.filter(function (x) { return x !== null; }).map(function (x) { return /^\d+$/.test(x) ? x : bad; }).join(sep); };
		return [joinParts(parts.slice(0, 3), "0", "-"), joinParts(parts.slice(3), "99", ":")].filter(String).join(" ");
	}
	return Array.prototype.filter.call(row.querySelectorAll('[name="' + name + '"]'), function (e) { return !/checkbox|radio/.test(e.type) || e.checked; }).map(function (e) { return e.value; }).join(",");
}
