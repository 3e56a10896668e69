/*
 * Link built by the managers from stored values: it holds the source and target objects with their
 * Nodes, the link id, creation and deletion times, and a string attribute map.
 */
package jp.co.fenritia.hibiki.genlink;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class DBLink<A,B> implements Link<A,B> {
       
    private A a;
    private B b;
    private Node va, vb;
    private long id;
    private Map<String,String> props = new HashMap<String,String>();
    private Date created;
    private Date deleted;
    
    DBLink(long id, Date created, Date deleted, Map<String,String> props, 
            A a, long av, B b, long bv) {
    	// Wraps the raw node ids in SimpleNodes and delegates to the Node-taking constructor.
    	this(id,created,deleted,props,a,new SimpleNode(av),b,new SimpleNode(bv));
    }
    
    DBLink(long id, Date created, Date deleted, Map<String,String> props,
            A a, Node va, B b, Node vb) {

        this.id = id;
        // A null map keeps the empty HashMap from the field, so getAttribute returns null rather
        // than throwing.
        if (props!=null) { this.props = props; };
        this.created = created;
        this.deleted = deleted;
        this.a = a;
        this.b = b;
        this.va = va;
        this.vb = vb;
    }

    @Override public String getAttribute(String key) {
        return props.get(key);
    }
    
    @Override public Date getCreationTime() {
        return created;
    }
    
   
    @Override public Date getDeletionTime() {
        return deleted;
    }

  
    @Override public long getId() {
        return id;
    }

    
    @Override public A getSource() {
        return a;
    }
 
    
    @Override public B getTarget() {
        return b;
    }

  
    
    @Override public String getType() {
        return null;
    }

   
}
