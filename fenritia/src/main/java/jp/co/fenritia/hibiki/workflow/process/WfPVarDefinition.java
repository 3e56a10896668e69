/*
 * Defines the persisted, Hibernate-immutable record for one process variable definition (name,
 * type string and optional comment), with ids drawn from a shared sequence table. Setters mark the
 * object dirty in a transient flag that is never saved. Static methods describe its table and a
 * link table that pairs variable-set ids with definition ids. Equality and hashing follow the id,
 * while sorting follows the name.
 */
package jp.co.fenritia.hibiki.workflow.process;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import jp.co.fenritia.insuite.system.rdb.TableDefinition;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table(name = WfPVarDefinition.ENTITY_TABLENAME)
public class WfPVarDefinition implements Serializable, Comparable<WfPVarDefinition> {

	static final String ENTITY_TABLENAME = "TBL_WF_DEF_PRC_VAR";

	static final String TBL_WF_DEF_PRC_TO_PVAR = "TBL_WF_DEF_PRC_TO_PVAR";

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "[" + this.id + ": " + this.name + "(" + this.type + ")]";
	}

	/**
	 * Ids come one at a time from the TBL_WF_SEQUENCE row whose SEQ_NAME is this entity's table
	 * name, and cannot be changed by an update once written.
	 */
	@Id
	@TableGenerator( name = "WfPVarDefinition_id",
			pkColumnValue = WfPVarDefinition.ENTITY_TABLENAME,
			table = "TBL_WF_SEQUENCE",
			pkColumnName = "SEQ_NAME",
			valueColumnName = "CUR_NUM",
			allocationSize = 1 )
	@GeneratedValue( strategy = GenerationType.TABLE,
			generator = "WfPVarDefinition_id" )
	@Column( name = "DEF_PVAR_ID", updatable = false )
	private Long id = null;

	@Basic
	@Column( name = "VAR_NAME" )
	private String name = null;

	@Basic
	@Column( name = "VAR_TYPE" )
	private String type = null;

	@Basic
	@Column( name = "VAR_COMMENT" )
	private String comment = null;

	/**
	 * False after the no-arg constructor and true after the two-argument constructor or any
	 * setter; nothing in this class resets it to false.
	 */
	@Transient
	private boolean dirty = false;

	public WfPVarDefinition() {
		this.dirty = false;
		return;
	}// WfPVarDefinition()

	/**
	 * 
	 * @param type
	 * @param name
	 */
	public WfPVarDefinition( String type, String name ) {
		this.type = type;
		this.name = name;
		this.dirty = true;
		return;
	}// WfPVarDefinition()

	public Long getId() {
		return this.id;
	}// getId()

	/**
	 * Package-private, so only code in this package can assign an id by hand.
	 */
	void setId( Long id ) {
		this.id = id;
		return;
	}// setId()

	public String getName() {
		return this.name;
	}// getName()

	public void setName( String name ) {
		this.name = name;
		this.makeDirty();
		return;
	}// setName()

	public String getType() {
		return this.type;
	}// getType()

	void setType( String type ) {
		this.type = type;
		this.makeDirty();
		return;
	}// setType()

	public String getComment() {
		return this.comment;
	}// getComment()

	public void setComment( String comment ) {
		this.comment = comment;
		this.makeDirty();
		return;
	}// setComment()

	void makeDirty() {
		this.dirty = true;
		return;
	}// makeDirty()

	@Transient
	boolean isDirty() {
		return this.dirty;
	}// isDirty()

	/* このクラスに対する等値性の定義 */
	@Override
	public boolean equals( Object other ) {

		// (1) 同じオブジェクトであるかどうか
		if( this == other )
			return true;

		// (2) null かどうか
		if( other == null )
			return false;

		// (3) 同じクラスかどうか
		if( other instanceof WfPVarDefinition ) {

			// (4) フィールドに注意した論理比較
			WfPVarDefinition pver = (WfPVarDefinition) other;
			// Equality and hashCode use only the id. An object without an id is equal only to
			// itself, and its hashCode is its identity hash.
			return this.getId() != null && this.getId().equals( pver.getId() );
		}

		return false;
	}// equals()

	/* equalsに応じたハッシュコード生成 */
	@Override
	public int hashCode() {
		// The hash changes once an id is assigned, so an instance put into a hash-based collection
		// before it has an id cannot be found there afterwards.
		return this.getId() != null ? this.getId().hashCode() : System.identityHashCode( this );
	}// hashCode()

	/**
	 * テーブル定義
	 * @return
	 */
	public static TableDefinition getTableDefinition() {

		// Name and type are NOT NULL columns, while the comment may be null and holds up to 4000
		// characters.
		TableDefinition tbl = new TableDefinition( ENTITY_TABLENAME );
		tbl.addColumn( "DEF_PVAR_ID", "NUMBER(20)", false );
		tbl.setPrimaryKey( "DEF_PVAR_ID" );
		tbl.addColumn( "VAR_NAME", "VARCHAR2(255)", false );
		tbl.addColumn( "VAR_TYPE", "VARCHAR2(255)", false );
		tbl.addColumn( "VAR_COMMENT", "VARCHAR2(4000)", true );
		return tbl;
	}//getTableDefinition()

	/**
	 * 関連テーブル定義
	 * @return
	 */
	public static TableDefinition getLinkTableDefinition() {
		// Link rows use the pair of set id and definition id as a composite primary key, so a
		// definition can appear only once in each set.
		TableDefinition tbl = new TableDefinition( TBL_WF_DEF_PRC_TO_PVAR );
		tbl.addColumn( "PVAR_SET_ID", "NUMBER(20)", false );
		tbl.addColumn( "DEF_PVAR_ID", "NUMBER(20)", false );
		tbl.setPrimaryKey( new String[] { "PVAR_SET_ID", "DEF_PVAR_ID" } );
		tbl.setOrganizationIndex( true );
		return tbl;
	}//getLinkTableDefinition()

	/* コンパレート(主にソート用の大小比較) */
	@Override
	public int compareTo( WfPVarDefinition o ) {

		// null チェック

		if( o == null ) {
			// Any instance sorts after null.
			return 1;
		}

		// Ordering uses only the name, so both names must be non-null, and two definitions with
		// the same name compare as 0 even when their ids differ.
		return this.name.compareTo( o.name );
	}//compareTo()

	/* fields */
	public static final String TYPE_STRING = "string";
	public static final String TYPE_NUMBER = "number";
	public static final String TYPE_BOOLEAN = "boolean";
	public static final String TYPE_ACCOUNT = "account";
	public static final String TYPE_SMARTDB_DOCUMENT = "brd_doc";
	public static final String TYPE_DATE = "date";
	public static final String TYPE_TIMESTAMP = "timestamp";

}//WfPVarDefinition
