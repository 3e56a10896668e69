/*
 * Reads and writes one account's workflow summary notification setup through
 * WorkflowSummaryNotifyDAO and returns it as a REST bean; an account with no stored setup gets an
 * empty bean.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import jp.co.fenritia.hibiki.rest.v1.bean.SummaryNotifySettings;
import jp.co.fenritia.hibiki.workflow.message.SummaryNotifySetup;
import jp.co.fenritia.hibiki.workflow.message.WorkflowSummaryNotifyDAO;
import jp.co.fenritia.insuite.common.account.Account;

import org.apache.commons.lang.StringUtils;

public class SummaryNotifySettingsUtil {

  public static SummaryNotifySettings getSummaryNotifySettings(
      Account user) throws Exception {
    SummaryNotifySetup setup = WorkflowSummaryNotifyDAO
            .loadSummaryNotifySetup(user);
    if (setup == null) {
      return new SummaryNotifySettings();
    } else {
      return new SummaryNotifySettings(setup);
    }

  }

  public static SummaryNotifySettings updateSummaryNotifySettings(
          MultivaluedMap<String, String> param, Account user) throws Exception {

    // A missing value, or any value other than "true" in any case, counts as disabled and deletes
    // the stored setup.
    boolean enable = Boolean.valueOf(param.getFirst("enable"));
    if (enable) {
      SummaryNotifySetup setup = new SummaryNotifySetup();

      // The setup is built from scratch: "9,13,18" gives hours {9, 13, 18}, a blank value leaves
      // the hours unset, and an element such as " 9" throws NumberFormatException because
      // Integer.valueOf does not trim.
      if (StringUtils.isNotBlank(param.getFirst("hours"))) {
        List<Integer> times = new ArrayList<Integer>();
        for (String hour : param.getFirst("hours").split(",")) {
          times.add(Integer.valueOf(hour));
        }
        setup.setHours(Ints.toArray(times));
      }

      WorkflowSummaryNotifyDAO.saveSummaryNotifySetup(setup,
              user);
      return new SummaryNotifySettings(setup);
    }else{
      WorkflowSummaryNotifyDAO.deleteSummaryNotifySetup(user);
      return new SummaryNotifySettings();
    }

  }

}
