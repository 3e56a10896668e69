/*
 * Orders binders by a sort key chosen at construction. The constructor looks up a public
 * compare_<key> method by reflection. compare puts nulls and the root binder first, calls that
 * method, falls back to phonetic name and then id on a tie, and multiplies the result by order to
 * set the direction.
 */
package jp.co.fenritia.insuite.brd.binder;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Date;

import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

import org.apache.commons.lang.builder.CompareToBuilder;

public class BinderComparator implements Comparator<Binder> {

    /**
     * Multiplier applied to the result. A value of 1 keeps the natural order and -1 reverses it.
     */
    private final int order;

    /**
     * Stays null when the key names no compare_ method; only the name comparison is then used.
     */
    private Method compare_func = null;

    public BinderComparator(String key, int orderby) {
        this.order = orderby;

        try {
            // getMethod finds only public methods, so a new sort key needs a public
            // compare_<key>(Binder, Binder) here. For example, key "updDate" resolves to
            // compare_updDate.
            compare_func = this.getClass()
                    .getMethod("compare_" + key, Binder.class, Binder.class);
        } catch (NoSuchMethodException e) {
            compare_func = null;
        }
    }

    private int checkRoot(Binder b1, Binder b2) {
        // Compares by identity with the root singleton: -1 when b1 is root, 1 when b2 is.
        if (b1 == RootBinder.singleton) return -1;
        if (b2 == RootBinder.singleton) return 1;
        return 0;
    }

    public int compare(Binder b1, Binder b2) {
        if (b1 == b2) return 0;

        // Null results are returned before order is applied, so nulls stay first even in reversed
        // order. The root check is multiplied, so the root goes last when order is -1.
        if (b1 == null) return -1;
        if (b2 == null) return 1;

        int return_value = this.checkRoot(b1, b2);
        if (return_value != 0) return return_value * order;

        try {
            if (compare_func != null) {
                Object ret = compare_func.invoke(this, b1, b2);
                return_value = (Integer)ret;
            }

            // Ties fall back to compare_name, whose id tiebreak keeps binders with different ids
            // from comparing equal.
            if (return_value == 0) {
                return_value = this.compare_name(b1, b2);
            }
        }
        catch (Exception e) {
            // Reflection failures and exceptions from the chosen method are wrapped unchecked,
            // because Comparator.compare cannot throw checked exceptions.
            throw new RuntimeException(e);
        }

        return return_value * order;
    }

    public static final String COMPARE_UPD_DATE = "updDate";
    public int compare_updDate(Binder b1, Binder b2) {
        Date v1 = ((Binder)b1).getUpdDate();
        Date v2 = ((Binder)b2).getUpdDate();

        CompareToBuilder builder = new CompareToBuilder();
        builder.append(v1, v2);

        return builder.toComparison();
    }

    public static final String COMPARE_NAME = "name";
    public int compare_name(Binder b1, Binder b2) {
        String v1 = ((Binder)b1).getPhoneticName();
        String v2 = ((Binder)b2).getPhoneticName();

        CompareToBuilder builder = new CompareToBuilder();
        builder.append(v1, v2);
        builder.append(b1.getId(), b2.getId());

        return builder.toComparison();
    }

    public static final String COMPARE_ADMIN_LIST = "adminList";
    public int compare_adminList(Binder b1, Binder b2) {
        AccountList l1 = ((Binder)b1).getAdminList();
        AccountList l2 = ((Binder)b2).getAdminList();

        // Ordering is delegated entirely to AccountList.compareTo.
        return l1.compareTo(l2);
    }

    public static final String COMPARE_PARENT_NAME = "parent";
    public int compare_parent(Binder b1, Binder b2) {
        Binder p1 = ((Binder)b1).getParent();
        Binder p2 = ((Binder)b2).getParent();

        // Identical parents are equal, and a root parent sorts first. A missing parent compares as
        // an empty phonetic name.
        if (p1 == p2) return 0;
        int return_value = this.checkRoot(p1, p2);
        if (return_value != 0) return return_value;

        String v1 = p1 != null ? p1.getPhoneticName() : "";
        String v2 = p2 != null ? p2.getPhoneticName() : "";

        CompareToBuilder builder = new CompareToBuilder();
        builder.append(v1, v2);

        return builder.toComparison();
    }

    public static final String COMPARE_OWNER = "owner";
    public int compare_owner(Binder b1, Binder b2) {
        Account a1 = ((Binder)b1).getOwner();
        Account a2 = ((Binder)b2).getOwner();

        // Binders without an owner sort before those with one, and two ownerless binders compare
        // equal.
        if (a1 != null && a2 != null)
            return a1.compareTo(a2);

        if (a1 == a2)
            return 0;

        return a1 == null ? -1 : 1;
    }
    
    /**
     * Selected by the key "id"; no constant is declared for it.
     */
    public int compare_id(Binder b1,Binder b2){
        long id1 = ((Binder)b1).getId();
        long id2 = ((Binder)b2).getId();
        CompareToBuilder builder = new CompareToBuilder();
        builder.append(id1, id2);
        return builder.toComparison();
    }
    
    public int compare_cabinet(Binder b1, Binder b2){
        Binder p1 = ((Binder)b1).getParent();
        Binder p2 = ((Binder)b2).getParent();

        // Compares the parents' display names rather than their phonetic names. Binders without a
        // parent sort first.
        if (p1 != null && p2 != null)
        {
            CompareToBuilder builder = new CompareToBuilder();
            builder.append(p1.getName(), p2.getName());
           return builder.toComparison();
        }

        if (p1 == p2)
            return 0;

        return p1 == null ? -1 : 1;
    }

    public static final String COMPARE_RESTRICT_VIEW = "restrictView";
    public int compare_restrictView(Binder b1, Binder b2) {
        boolean v1 = b1.isRestrictView();
        boolean v2 = b2.isRestrictView();

        CompareToBuilder builder = new CompareToBuilder();
        // CompareToBuilder orders false before true, so unrestricted binders come first in
        // ascending order.
        builder.append(v1, v2);

        return builder.toComparison();
    }
}
