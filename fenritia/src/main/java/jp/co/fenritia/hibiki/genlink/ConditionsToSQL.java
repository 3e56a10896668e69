/*
 * Translates a Condition tree into a parameterised SQL WHERE fragment against the link table and
 * link-attribute table named at construction. toSQL recurses through c2SQLFilter for And, Or and
 * Historical nodes. Each leaf that needs a value appends it to binds via emit, so binds follow the
 * order of the ? markers in the text. getQuery pairs that text with the binds.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.ArrayList;

import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.lang.StringUtils;

class ConditionsToSQL {
    
    /**
     * Lets the generic map call over a child condition list recurse back into toSQL.
     */
    private ObjectFilterCondition<Condition,String> c2SQLFilter =
        new ObjectFilterCondition.AbstractFilterCondition<Condition,String>() {
            public String filter(Condition in) {
                return toSQL(in);
            }            
    };
    
    private String linkTableName;
    private String linkAttrTableName;
    
    ConditionsToSQL(String linkTableName, String linkAttrTableName) {
        this.linkTableName = linkTableName;
        this.linkAttrTableName = linkAttrTableName;        
    }

    
    /**
     * Each leaf returns its own parenthesised fragment. And joins its children without adding
     * outer parentheses; Or adds them, so that it keeps its grouping inside an And.
     */
    String toSQL(Condition c) {
        if (c instanceof And) {
            And and = (And)c;
            return StringUtils.join(c2SQLFilter.map(and.conditions).iterator()," AND ");
        }
        if (c instanceof Or) {
            Or or = (Or)c;
            return "(" + StringUtils.join(c2SQLFilter.map(or.conditions).iterator()," OR ") + ")";
        }        
        // Source tests ANODE_ID and Target tests BNODE_ID. For and(sourceIs(x), targetIs(y)) the
        // text is (T.ANODE_ID = ?) AND (T.BNODE_ID = ?), with the ids of x and y bound in that
        // order, T being linkTableName.
        if (c instanceof Source) {
            Source s = (Source)c;
            emit(s.getId());
            return "(" + linkTableName + ".ANODE_ID = ?)";
        }
        if (c instanceof Target) {
            Target s = (Target)c;
            emit(s.getId());
            return "(" + linkTableName + ".BNODE_ID = ?)";
        }
        if (c instanceof AttribHasValue) {
            AttribHasValue ahv = (AttribHasValue)c;
            emit(ahv.getValue());
            return "(" + linkAttrTableName + "." + (ahv.getKey()) + " = ?)";
        }        
        if (c instanceof AttribExists) {
            AttribExists ahv = (AttribExists)c;
            return "(" + linkAttrTableName + "." + (ahv.getKey()) + " IS NOT NULL)";
        }                
        if (c instanceof Anything) {
            return "(1=1)";
        } 
        if (c instanceof LinkId) {
            LinkId lid = (LinkId)c;
            emit(lid.Id);            
            return "(" + linkTableName + ".LINK_ID = ? )";
        } 
        // A Historical condition adds no SQL of its own; only its wrapped conditions are rendered.
        if (c instanceof Historical) {                
            return c2SQLFilter.filter(((Historical)c).otherConditions);
            
        }
        
        // Any Condition subclass not matched above ends here, with its toString as the message.
        throw new UnsupportedOperationException(c.toString());
    }    
    
    
    public SQLQuery getQuery(Condition condition) {
       String sql = toSQL(condition);
        return new SQLQuery(sql,binds.toArray());
    }
    
    ArrayList<Object> binds = new ArrayList<Object>();
    
    private void emit(Object o) {
        binds.add(o);
    }
    
  
}
