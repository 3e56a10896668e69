/*
 * Loads the item data for each item version named in a record's version list and works out which
 * earlier item data each changed value should be compared with. The constructor fills two indexes
 * from the same list: itemDataWithVer gathers an item's data across the whole history, and
 * itemDataInRecordWithHistory keeps, per record version, the data written in that version. Both
 * keep each item's list sorted with sortByVersion. getCompareList pairs each value of one record
 * version with the entry just before it in the whole-history list.
 */
package jp.co.fenritia.hibiki.smartdb.history;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class DataRecordHistory {

    private final Map<Integer, ListMultimap<Integer, FormItemData>>itemDataInRecordWithHistory;
    private final ListMultimap<Integer, FormItemData>itemDataWithVer;
    private final long recordId;
    private final SmartCabinet cabinet;
    /**
     * Sorts by ascending data version but puts version 0 after all others; for example, versions
     * 3, 0, 1 sort to 1, 3, 0, so a version 0 entry is treated as the newest.
     */
    private static final Comparator<FormItemData>sortByVersion = new Comparator<FormItemData>(){
        @Override
        public int compare(FormItemData o1, FormItemData o2){

            if(o1.getDataVersion()==0){
                return 1;
            }
            else if(o2.getDataVersion()==0){
                return -1;
            }
            else{
                return o1.getDataVersion()-o2.getDataVersion();
            }
        }
    };

    /**
     * versionList should be this record's history; each item version it names is read from the
     * cabinet's database during construction.
     */
    public DataRecordHistory(SmartCabinet cabinet,long recordId, List<DataRecordVersion>versionList)throws Exception
    {
        this.cabinet=cabinet;
        this.recordId=recordId;
        itemDataInRecordWithHistory=new HashMap<Integer, ListMultimap<Integer,FormItemData>>();
        itemDataWithVer=ArrayListMultimap.create();
        addItemData(versionList);
    }

    private FormItemData getFormItemData(DatabaseSession db,int itemId, int ver)throws Exception
    {
        FormItem formItem=cabinet.getForm().findItem(itemId);
        FormItemData itemData=cabinet.getDatabase().getItemData(db, recordId, formItem, ver);

        return itemData;
    }

    private void addItemDataWithVer(List<DataRecordVersion>versionList)throws Exception
    {
        for(DataRecordVersion recordVersion:versionList){
            for(DataRecordVersion.ItemVersion  iv:recordVersion.getItemVersionList()){
                // A database session is opened for each single item read and closed by
                // try-with-resources before the next one.
                try(DatabaseSession	db=Application.getHibikiApplication().getDatabaseSession()){
                    FormItemData itemData=getFormItemData(db, iv.getItemId(), iv.getVersion());
                    itemDataWithVer.put(iv.getItemId(),itemData);
                }
            }
        }
        // Sorting each item's list lets getPreVersionItemData take a value's predecessor from the
        // preceding index.
        for(int itemId:itemDataWithVer.keySet()){
            List<FormItemData>itemDataList = itemDataWithVer.get(itemId);
            if(itemDataList.size()>1){
                Collections.sort(itemDataList,sortByVersion);
            }
        }
    }

    private void addItemDataInRecordWithHistory(List<DataRecordVersion> versionList) throws Exception {
        for(DataRecordVersion recordVersion : versionList){
            ListMultimap<Integer,FormItemData>recordItemDataMap=ArrayListMultimap.create();
            for(DataRecordVersion.ItemVersion iv:recordVersion.getItemVersionList()){
                try(DatabaseSession	db=Application.getHibikiApplication().getDatabaseSession()){
                    FormItemData itemData=getFormItemData(db, iv.getItemId(), iv.getVersion());
                    recordItemDataMap.put(iv.getItemId(), itemData);
                }
            }
            for(int itemId:recordItemDataMap.keySet()){
                List<FormItemData>itemDataList=recordItemDataMap.get(itemId);
                if(itemDataList.size()>1){
                    Collections.sort(itemDataList,sortByVersion);
                }
            }
            // A record version number that appears twice in versionList replaces the earlier map
            // entry.
            itemDataInRecordWithHistory.put(recordVersion.getRecordVersion(), recordItemDataMap);
        }
    }


    private void addItemData(List<DataRecordVersion>versionList)throws Exception
    {
        // The two passes read the same item data independently, so each listed item version is
        // fetched from the database twice.
        addItemDataWithVer(versionList);
        addItemDataInRecordWithHistory(versionList);
    }

    public List<List<FormItemData>> getCompareList(int recordVersion,int itemId)
    {
        List<List<FormItemData>> result=new ArrayList<List<FormItemData>>();
        // Record version 1 and anything lower return an empty list, as there is no earlier version
        // to compare with.
        if(recordVersion>1){
            // recordVersion must be a version number present in the list given to the constructor.
            ListMultimap<Integer, FormItemData>map=itemDataInRecordWithHistory.get(recordVersion);
            List<FormItemData> itemDataList=map.get(itemId);
            if(itemDataList!=null){
                if(itemDataList.size()>0){
                    for(int i=0;i<itemDataList.size();i++){
                        // Each pair holds the preceding item data first, which is null when there
                        // is none, and the current item data second.
                        List<FormItemData> compareData=new ArrayList<FormItemData>(2);
                        compareData.add(getPreVersionItemData(itemId,itemDataList.get(i).getDataVersion()));
                        compareData.add(itemDataList.get(i));
                        result.add(compareData);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the entry before dataVersion in the item's sorted whole-history list; for example,
     * versions 1, 2, 5 with dataVersion 5 return the version 2 data, and versions 1, 3, 0 with
     * dataVersion 0 return version 3. It returns null when the item has fewer than two entries,
     * when the match is first, or when no entry has that version.
     */
    private FormItemData  getPreVersionItemData(int itemId,int dataVersion)
    {
        List<FormItemData>list=itemDataWithVer.get(itemId);
        if(list!=null && list.size()<2)
        {
            return null;
        }
        for(int i=0;i<list.size();i++)
        {
            FormItemData data=list.get(i);
            if(data.getDataVersion()==dataVersion)
            {
                if(i>0)
                {
                    return list.get(i-1);
                }
                else
                {
                    return null;
                }
            }
        }
        return null;
    }

}
