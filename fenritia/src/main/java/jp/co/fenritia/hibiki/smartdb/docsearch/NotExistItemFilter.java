/*
 * Selects records that have no current data row holding a value for the given item. It does this
 * by wrapping per-type presence conditions in a not-exists subquery on the data table.
 * buildConditionClause gives that predicate for any host query, correlated on hostAlias.record_id.
 * buildSql applies it to the record table and passes the table name itself as the alias.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;

/**
 * NULLデータ
 */
public class NotExistItemFilter implements DocumentQueryFilter, Serializable {

    private static final long serialVersionUID = 2436817797656936436L;

    protected final int itemId;

    public NotExistItemFilter(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public String buildSql(DocumentQueryContext ctx,
                           List<Object> binds) {
        // The outer select has no alias, so the record table's own name serves as the correlation
        // qualifier.
        return String.format("select record_id from %s where %s",
                             ctx.getRecordTable(),
                             buildConditionClause(ctx,
                                                  binds,
                                                  ctx.getRecordTable()));
    }

    public String buildConditionClause(DocumentQueryContext ctx,
                                       List<Object> binds,
                                       String hostAlias) {
        ItemTypes type = ctx.getItemType(itemId);
        if (type == ItemTypes.DynaChangeableLabel) {
            type = ctx.getDynaChangeableLabelDataType(itemId);
        }
        List<String> wheres = Lists.newArrayList();
        wheres.addAll(BasicInfoFilter.buildDelFlagConditionClause(ctx));
        wheres.add("ver=0");
        // The subquery finds a row when the value is present. Category and the text-like types use
        // param3>0, and Date and Number use param1 other than 'null' or 'NULL'. The choice types
        // use indx>=0, and other types throw RuntimeException.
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
        wheres.add("item_id = ?");
        binds.add(itemId);
        // Ties the subquery to the host row. Without it, not exists would test the whole table and
        // give the same answer for every record.
        wheres.add(String.format("%s.record_id=record_id", hostAlias));
        return String.format("not exists (select 'X' from %s where %s)",
                             ctx.getDataTable(),
                             Joiner.on(" and ")
                                   .join(wheres));
    }

}
