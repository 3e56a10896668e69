/*
 * Lists the kinds of process-definition permission, each tied to a fixed numeric id from 1 to 5.
 */
package jp.co.fenritia.hibiki.workflow.process;

/**
 * プロセス定義各種権限
 *
 */
public enum ProcessDefinitionRole {
	STARTER(1),//プロセス起動権限
    VIEWER(2),//Insuite検索閲覧権限
    ADMIN(3),//管理者権限
    INSTANCE_ADMIN(4),//Insuite管理権限
    INSTANCE_EXTRA_VIEWER(5);//インスタンス検索返信参照権限

    private int id;

    private ProcessDefinitionRole(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Searches values() in order; an id outside 1–5 throws IllegalArgumentException instead of
     * returning null.
     */
    static ProcessDefinitionRole getById(int id) {
        for (ProcessDefinitionRole p : values()) {
            if (p.getId() == id) {
                return p;
            }
        }
        throw new IllegalArgumentException("there is no ProcessDefinitionRole with id=" + id);
    }
}
