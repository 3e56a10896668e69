/*
 * Acts as a factory for item search objects. It looks up conditions by data filter tag name,
 * builds workers and sorters for a form item and cabinet, and builds criteria from a condition
 * string. It can also register a finder class under a tag name.
 */
package jp.co.fenritia.insuite.smartcab;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;

/**
 * 項目検索擬似ファクトリインターフェイス
 *
 */
public interface FormItemFinder
{
	// FormItem.getDataFilterTagNameをキーにして検索オブジェクトを取得する
	public FormItemFinderCondition createWorker(String dataFilterTagName) throws SmartCabinetException;
	// create a new worker object
	public FormItemFinderWorker createWorker(FormItem item,SmartCabinet dsCabinet) throws SmartCabinetException;
	public FormItemFinderCriteria createCriteria(String condition);
	// create data sorter object
	public DataRecordSorter createSorter(FormItem item,SmartCabinet dsCabinet,boolean order,DelFlag delFlag);
	public void registerDataFinder(String dataFilterTagName,Class finder);
}
