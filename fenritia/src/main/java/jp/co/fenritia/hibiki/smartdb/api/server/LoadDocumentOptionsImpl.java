/*
 * Holds fluent options for loading documents: which item keys to load, whether basic info is
 * included, and which deletion state to use. Each setter returns this, so calls can be chained.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.Collection;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.LoadDocumentOptions;

public class LoadDocumentOptionsImpl implements LoadDocumentOptions{
	private Collection<String> itemKeys;
	private boolean withBasicInfo;
    /**
     * ACTIVE by default, and getDelFlag also reads a null back as ACTIVE.
     */
    private DelFlag delFlag = DelFlag.ACTIVE;

	protected LoadDocumentOptionsImpl(){}

	@Override
	public DelFlag getDelFlag() {
		return (delFlag != null) ? delFlag : DelFlag.ACTIVE;
	}

	@Override
	public LoadDocumentOptionsImpl setDelFlag(DelFlag delFlag) {
		this.delFlag = delFlag;
		return this;
	}

	@Override
	public boolean isWithBasicInfo() {
		return withBasicInfo;
	}

	@Override
	public LoadDocumentOptionsImpl setWithBasicInfo(boolean withBasicInfo) {
		this.withBasicInfo = withBasicInfo;
		return this;
	}

	@Override
	public Collection<String> getItemKeys() {
		return itemKeys;
	}

	@Override
	public LoadDocumentOptionsImpl setItemKeys(Collection<String> itemKeys) {
		// The given collection is kept as is, not copied; null is the default.
		this.itemKeys = itemKeys;
		return this;
	}
}
