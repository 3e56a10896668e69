/*
 * Declares load settings: a deletion flag, a basic-info switch and item keys. Each setter returns
 * the options object so calls can be chained.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.Collection;

public interface LoadDocumentOptions {

  DelFlag getDelFlag();

  LoadDocumentOptions setDelFlag(DelFlag delFlag);

  boolean isWithBasicInfo();

  LoadDocumentOptions setWithBasicInfo(boolean withBasicInfo);

  Collection<String> getItemKeys();

  LoadDocumentOptions setItemKeys(Collection<String> itemKeys);

}
