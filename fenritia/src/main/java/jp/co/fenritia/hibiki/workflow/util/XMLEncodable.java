/*
 * Contract for objects that convert themselves to and from string-keyed maps.
 */
package jp.co.fenritia.hibiki.workflow.util;

import java.io.Serializable;
import java.util.Map;

public interface XMLEncodable extends Serializable {

	public Map<String, Object> toBean();
	
	public void fromBean(Map<String, Object> bean);

}
