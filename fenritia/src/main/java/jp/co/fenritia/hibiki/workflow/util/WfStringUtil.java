/*
 * Turns process status values into localized titles from the "Wf" message bundle. A status can be
 * given as the enum or as its constant name, which convertToStatus resolves first.
 */
package jp.co.fenritia.hibiki.workflow.util;

import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.struts.SessionUtil;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WfStringUtil {
  /**
   * One shared message tool, also reachable as a public static from outside this class.
   */
  public static final HibikiMessageTool msgTool = new HibikiMessageTool();
  private static final Log log = LogFactory.getLog(SessionUtil.class);

  public String getStatusTitle(WfStartedProcess.StartedProcessStatus status) {
    if (status.equals(WfStartedProcess.StartedProcessStatus.WORKING)) {
      // Only these four statuses have titles; any other status gives an empty string.
      return msgTool.get("process.status.working", "Wf");
    } else if (status.equals(WfStartedProcess.StartedProcessStatus.FINISHED)) {
      return msgTool.get("process.status.finished", "Wf");
    } else if (status.equals(WfStartedProcess.StartedProcessStatus.BROKEN)) {
      return msgTool.get("process.status.broken", "Wf");
    } else if (status.equals(WfStartedProcess.StartedProcessStatus.ABORTED)) {
      return msgTool.get("process.status.aborted", "Wf");
    }
    return "";
  }

  public String getStatusTitle(String str) {
    // staus.idではなくstatus.nameが渡ってくる.
    WfStartedProcess.StartedProcessStatus status = convertToStatus(str);

    // A null or unknown name gives an empty title rather than an exception.
    if (status == null) {
      return "";
    }
    return getStatusTitle(status);
  }

  public static WfStartedProcess.StartedProcessStatus convertToStatus(String name) {
    WfStartedProcess.StartedProcessStatus status = null;

    if (name != null) {
      try {
        // valueOf matches the exact constant name, so letter case must match. Any other name is
        // logged as a warning and becomes null.
        status = WfStartedProcess.StartedProcessStatus.valueOf(name);
      } catch (IllegalArgumentException ex) {
        log.warn("received invalid StartedProcessStatus: " + name + ", ignore.");
        status = null;
      }
    }

    return status;
  }

}
