/*
 * Holds one link as a label, a URL and a checked flag. fixup builds a cleaned copy, isEmpty tests
 * for a link with neither text, and compareTo reports only equal or not equal.
 */
package jp.co.fenritia.hibiki.imp.parts;

import java.io.Serializable;

import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;

public class HyperLink implements Serializable, Comparable<HyperLink> {

  private static final long serialVersionUID = -7007487665376806815L;

  private boolean checked;
  private String label;
  private String url;

  public boolean isChecked() {
    return checked;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  // Only reports equality: 0 when all fields match, otherwise 1.
  @Override
  public int compareTo(HyperLink o) {
    if (o.checked == checked && StringUtils.equals(o.label, label) && StringUtils.equals(o.url, url)) {
      return 0;
    } else {
      return 1;
    }
  }

  /**
   * Null and "" both count as empty here, but a label or URL of only spaces does not.
   */
  public boolean isEmpty() {
    return StringUtils.isEmpty(label) && StringUtils.isEmpty(url);
  }

  /**
   * Returns a new instance and leaves the argument unchanged; a null argument gives null. When the
   * label is empty after StringUtil.wtrim, the trimmed URL is used as the label, so a link given
   * only a URL shows that URL as its text.
   */
  public static HyperLink fixup(HyperLink link) {
    if (link == null) {
      return null;
    }
    HyperLink fix = new HyperLink();
    fix.setChecked(link.isChecked());
    fix.setUrl(StringUtil.wtrim(link.getUrl()));
    if (StringUtils.isEmpty(StringUtil.wtrim(link.getLabel()))) {
      fix.setLabel(fix.getUrl());
    } else {
      fix.setLabel(StringUtil.wtrim(link.getLabel()));
    }
    return fix;
  }
}
