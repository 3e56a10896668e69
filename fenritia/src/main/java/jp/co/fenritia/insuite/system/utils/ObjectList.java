package jp.co.fenritia.insuite.system.utils;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list kept as ids: the objects are made from the ids when they are read, so the list is cheap
 * to hold in a session. It is a raw List of the objects; {@link #getObjectList()} gives them typed.
 */
@SuppressWarnings("rawtypes")
public abstract class ObjectList<T> extends AbstractList implements Serializable {

	private static final long serialVersionUID = 1L;

	protected List<Long> idList = new ArrayList<>();

	/** The object for an id; null when it cannot be made. */
	protected abstract T createObject(Object id);

	/** The id of an object; null when it is not of this list's kind. */
	protected abstract Long getId(Object obj);

	@Override
	public int size() {
		return idList.size();
	}

	@Override
	public T get(int index) {
		return createObject(idList.get(index));
	}

	/** Stores the object's id at the index. */
	@Override
	public void add(int index, Object obj) {
		idList.add(index, requireId(obj));
	}

	@Override
	public T set(int index, Object obj) {
		return createObject(idList.set(index, requireId(obj)));
	}

	@Override
	public T remove(int index) {
		return createObject(idList.remove(index));
	}

	private Long requireId(Object obj) {
		Long id = getId(obj);
		if (id == null) {
			throw new IllegalArgumentException("not an element of this list: " + obj);
		}
		return id;
	}

	public List<Long> getIdList() {
		return idList;
	}

	/**
	 * The objects, in order; ids that give no object are left out.
	 */
	public List<T> getObjectList() {
		List<T> r = new ArrayList<>(idList.size());
		for (Long id : idList) {
			T o = createObject(id);
			if (o != null) {
				r.add(o);
			}
		}
		return r;
	}
}
