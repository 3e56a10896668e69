/*
 * A marker interface for items that compute their value automatically.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;

public interface AutoCalculateItem extends DynaChangeableItem {

}
