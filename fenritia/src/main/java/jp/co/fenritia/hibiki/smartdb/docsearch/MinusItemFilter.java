/*
 * Selects record_id from the context's data table for records whose given item holds a value in
 * its current row. It combines the delete-flag conditions, ver=0, a bound item_id and a presence
 * test chosen by the item's type. A DynaChangeableLabel item is first resolved to its underlying
 * data type.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;

/**
 * NULLでないデータ
 */
public class MinusItemFilter implements DocumentQueryFilter, Serializable {

    private static final long serialVersionUID = -5530423473898536475L;

    final int itemId;

    public MinusItemFilter(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public String buildSql(DocumentQueryContext ctx,
                           List<Object> binds) {
        ItemTypes type = ctx.getItemType(itemId);
        if (type == ItemTypes.DynaChangeableLabel) {
            type = ctx.getDynaChangeableLabelDataType(itemId);
        }
        List<String> wheres = Lists.newArrayList();
        wheres.addAll(BasicInfoFilter.buildDelFlagConditionClause(ctx));
        wheres.add("ver=0");
        // Category and the text-like types need param3>0. Date and Number need param1 to differ
        // from the string null in either case. CheckBox, Select, Radio and Link need indx>=0. Any
        // other type throws RuntimeException.
        switch (type) {
            case Category:
                wheres.add("param3>0");
                break;
            case Text:
            case LongText:
            case Counter:
            case SelectInput:
            case AccountChoice:
            case AccountList:
            case DataRecordSelector:
            case DocLink:
                wheres.add("param3>0");
                break;
            case Date:
                wheres.add("param1!='null'");
                wheres.add("param1!='NULL'");
                break;
            case Number:
                wheres.add("param1!='null'");
                wheres.add("param1!='NULL'");
                break;
            case CheckBox:
            case Select:
            case Radio:
            case Link:
                wheres.add("indx>=0");
                break;
            default:
                throw new RuntimeException("unsupported search item type=" + type);
        }
        // itemId is the only value this filter appends to binds.
        wheres.add("item_id = ?");
        binds.add(itemId);
        return String.format("select record_id from %s where %s",
                             ctx.getDataTable(),
                             Joiner.on(" and ")
                                   .join(wheres));
    }

}
