/*
 * Keeps a separate key-to-object map for each thread, created lazily the first time the thread
 * reads, writes or removes a key. clearParams discards the whole map for the current thread; the
 * next access starts an empty one.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.collect.Maps;

import java.util.Map;

/** ThreadLocal に情報を保管する */
public class ThreadLocalParams {
	private final ThreadLocal<Map<String, Object>> localParams = new ThreadLocal<Map<String, Object>>();

	/** 任意のキーをもとに保管された情報を取り出します. */
	public Object getParam(String key){
		Map<String, Object> map = localParams.get();
		if(map == null){
			map = Maps.newHashMap();
			localParams.set(map);
		}
		return map.get(key);
	}

	/** 任意のキーに情報を登録します. */
	public void setParam(String key, Object obj){
		Map<String, Object> map = localParams.get();
		if(map == null){
			map = Maps.newHashMap();
			localParams.set(map);
		}
		map.put(key, obj);
	}

	/** 任意のキーをもとに保管された情報を削除します. */
	public void removeParam(String key){
		Map<String, Object> map = localParams.get();
		if(map == null){
			map = Maps.newHashMap();
			localParams.set(map);
		}
		map.remove(key);
	}

	/** ThreadLocal に保管されている情報をクリアします. */
	public void clearParams(){
		// Removes the map itself rather than emptying it, so this thread holds no map until its
		// next access.
		localParams.remove();
	}
}
