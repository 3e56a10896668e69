/*
 * Form for the admin settings page that keeps the func value in its own field, overriding the base
 * form's getter and setter.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.struts;

import jp.co.fenritia.insuite.brd.form._BRDActionForm;

public class JobScheduleAdministratorForm extends _BRDActionForm {

    private static final long serialVersionUID = 1L;

    private String func;

    @Override
    public String getFunc() {
        return func;
    }

    @Override
    public void setFunc(String func) {
        this.func = func;
    }

}
