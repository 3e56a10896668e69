/*
 * Orders PickupBinder entries for sorting. The keys "pickupDate" and "pickupCount" select the
 * public compare_<key> method here by reflection, and its result is multiplied by order. Any other
 * key is handed, with the order, to a BinderComparator that compares the loaded binders.
 */
package jp.co.fenritia.insuite.brd.binder;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * PickupBinderのソートに使用するComparator。
 * キーに対応する compare_<キー> の名前の関数があればそれを基に比較、
 * なければBinderComparatorに処理を委譲する。
 *
 */
public class PickupBinderComparator implements Comparator<PickupBinder> {
	private BinderComparator bc;

	final private int order;
	private Method compare_func = null;
	public PickupBinderComparator(String key, int order) {
		this.order = order;
		Set<String> func = new HashSet<String>(
				Arrays.asList("pickupDate", "pickupCount"));
		try {
			if (func.contains(key)) {
				// getMethod finds only public methods, so the compare_ methods must stay public; a
				// lookup failure becomes a RuntimeException.
				compare_func = this.getClass().getMethod("compare_"+key, new Class[] { PickupBinder.class, PickupBinder.class });
			} else {
				bc = new BinderComparator(key, order);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/* (非 Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(PickupBinder b1, PickupBinder b2) {
		if (bc != null) {
			return bc.compare(b1.getBinder(), b2.getBinder());
		}
		int return_value = 0;
		try {
			Object ret = compare_func.invoke(this, new Object[] { b1, b2 });
			return_value = ((Integer)ret).intValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return return_value * order;
	}

	public int compare_pickupDate(PickupBinder b1, PickupBinder b2) {
		// Null entries and null dates sort first before order is applied; with order -1 they come
		// last.
		if (b1 == null) return (b2 == null) ? 0 : -1;
		if (b2 == null) return 1;

		Date d1 = b1.getDate();
		Date d2 = b2.getDate();

		if (d1 == null) return (d2 == null) ? 0 : -1;
		if (d2 == null) return 1;

		return d1.compareTo(d2);
	}


	public int compare_pickupCount(PickupBinder b1, PickupBinder b2) {
		// Subtracts in reverse, so with order 1 higher counts come first: counts 5 and 2 give 2 -
		// 5 = -3.
		return b2.getCount() - b1.getCount(); // reverse order
	}
}
