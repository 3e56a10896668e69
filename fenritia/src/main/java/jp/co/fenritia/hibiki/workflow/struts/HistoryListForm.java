/*
 * List form that adds the id of the process instance whose history HistoryListAction shows.
 */
package jp.co.fenritia.hibiki.workflow.struts;

public class HistoryListForm extends ListForm{

    private static final long serialVersionUID = -7801561702429696562L;

    /** 流程实例的Id */
    private int _iprcId;

    public int getIprcId() {
        return _iprcId;
    }
    public void setIprcId(int iprcId) {
        _iprcId = iprcId;
    }
}
