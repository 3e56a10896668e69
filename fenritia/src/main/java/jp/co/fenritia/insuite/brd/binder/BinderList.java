/*
 * Stores binders as a list of their Long ids and turns an id back into a Binder through
 * createObject. The root id maps to the RootBinder instance, and any other id is loaded through
 * the binder factory. The add, contains, retain and subList methods work on idList alone.
 */
package jp.co.fenritia.insuite.brd.binder;

import java.util.Collection;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.system.utils.ObjectList;

//
// BinderList : Binder List
//
// Wrapper Class
//
public class BinderList extends ObjectList<Binder>
{
	private static final long serialVersionUID = 1L;

	public BinderList()
	{
	}

	/**
	 * Null entries are skipped, but objList itself must not be null.
	 */
	public BinderList(List<Binder> objList)
	{
		for (Binder b : objList)
		{
			if (b != null)
			{
				this.idList.add(b.getId());
			}
		}
	}

	protected Long getId(Object obj)
	{
		if (obj instanceof Binder)
		{
			Binder b = (Binder) obj;
			return b.getId();
		}
		return null;
	}

	public boolean addId(long id)
	{
		return this.idList.add(id);
	}

	public boolean addAllId(Collection<Long> ids)
	{
		return this.idList.addAll(ids);
	}

	public void addAllPickupBinders(Collection<PickupBinder> pickups)
	{
		for (PickupBinder p : pickups)
		{
			this.idList.add(p.getBinder().getId());
		}
	}

	/**
	 * Any failure yields null rather than an exception, including a null id, a non-Long id or a
	 * failed load.
	 */
	@Override
	protected Binder createObject(Object id)
	{
		try
		{
			Long i = (Long) id;
			if (i.longValue() == RootBinder.singleton.getId())
			{
				// ルート
				return RootBinder.getInstance();
			}

			// BINDER
			return BRD.getBinderFactory().loadBinder(i);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean contains(long binderId)
	{
		// Boxing to Long matters because idList holds Long values, and Long.equals matches only
		// another Long.
		Long id = new Long(binderId);
		return this.idList.contains(id);
	}

	public BinderList subList(int fromIndex, int toIndex)
	{
		BinderList s = new BinderList();
		// The new list's idList is this list's subList over [fromIndex, toIndex), so both lists
		// share those entries.
		s.idList = this.idList.subList(fromIndex, toIndex);
		return s;
	}

	/**
	 * 指定したIDを残して除去する
	 * @param c
	 */
	public void retainAllIds(Collection<Long> c)
	{
		this.idList.retainAll(c);
	}
}
