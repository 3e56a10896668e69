/*
 * Converts a started workflow activity, its definitions and its process instance into SOAP
 * transport objects. translate fills one ActivityInstanceTransport and a nested
 * ProcessInstanceTransport. It adds one PrincipalAndProxyTransport per principal-and-proxy entry,
 * using two null-tolerant helpers for dates and accounts.
 */
package jp.co.fenritia.hibiki.smartdb.soap;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import jp.co.fenritia.hibiki.soap.workflow.ActivityInstanceTransport;
import jp.co.fenritia.hibiki.soap.workflow.ActivityStatus;
import jp.co.fenritia.hibiki.soap.workflow.PrincipalAndProxyTransport;
import jp.co.fenritia.hibiki.soap.workflow.ProcessInstanceTransport;
import jp.co.fenritia.hibiki.soap.workflow.ProcessStatus;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.utils.DateUtil;

class ActivityInstanceTransportTranslator {

    /**
     * A date string that DateUtil cannot parse yields null, so the transport field stays unset.
     * Otherwise the date goes through a GregorianCalendar in the default time zone. A
     * DatatypeFactory failure is rethrown unchecked.
     */
    private static XMLGregorianCalendar getCal(String date) {
        final Date d = DateUtil.parseDateString(date);
        if (d == null) {
            return null;
        }
        final GregorianCalendar gcal = new GregorianCalendar();
        gcal.setTime(d);
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(gcal);
        } catch (final Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Returns the account id, or null for no account, such as an activity not yet finished by
     * anyone.
     */
    private static Integer getMid(Account a) {
        if (a == null) {
            return null;
        }
        return a.getId();
    }

    static ActivityInstanceTransport
            translate(WfStartedProcess iprc, WfProcessDefinition proc, WfStartedActivity iactv, WfActivityDefinition<?> actv) {
        final ActivityInstanceTransport t = new ActivityInstanceTransport();
        t.setId(iactv.getId());
        t.setActivityDefId(actv.getId());
        t.setActivityDefTitle(actv.getTitle());
        // The type code is the fully qualified runtime class name of the activity's individual
        // activity object.
        t.setActivityDefTypeCode(actv.getIndividualActivity().getClass().getName());
        t.setEndDate(getCal(iactv.getEndDate()));
        t.setStartDate(getCal(iactv.getStartDate()));
        t.setEndKey(iactv.getEndKey());
        t.setFinisher(getMid(iactv.getFinisher()));
        // Statuses are mapped by constant name. The transport enum needs a constant with the same
        // name, or valueOf throws IllegalArgumentException; the same holds for ProcessStatus
        // below.
        t.setStatus(ActivityStatus.valueOf(iactv.getStatus().name()));
        final ProcessInstanceTransport p = new ProcessInstanceTransport();
        p.setComment(iprc.getComment());
        p.setEndDate(getCal(iprc.getEndDate()));
        p.setId(iprc.getId());
        p.setProcessDefId(proc.getId());
        p.setProcessDefNumber(proc.getNumber());
        p.setProcessDefTitle(proc.getTitle());
        p.setStartDate(getCal(iprc.getStartDate()));
        p.setStarter(getMid(iprc.getStarter()));
        p.setStatus(ProcessStatus.valueOf(iprc.getStatus().name()));
        p.setTitle(iprc.getTitle());
        t.setProcessInstance(p);
        // Only the map's values are sent, in the map's iteration order. Each principal and proxy
        // list is carried as a list of account ids.
        for (final PrincipalAndProxy pap : iactv.getPrincipalAndProxy().values()) {
            final PrincipalAndProxyTransport papt = new PrincipalAndProxyTransport();
            papt.getPrincipals().addAll(pap.getPrincipals().getIdList());
            papt.getProxies().addAll(pap.getProxies().getIdList());
            t.getPrincipalAndProxy().add(papt);
        }
        return t;
    }
}
