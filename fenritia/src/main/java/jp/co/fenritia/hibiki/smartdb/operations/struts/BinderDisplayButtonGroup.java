/*
 * Button group for binder operations that uses the "Binder" descriptor as both its id and its
 * type, with priority 2.0.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

public class BinderDisplayButtonGroup extends SimpleDisplayButtonGroup
{
  public final static String typeDescriptor = "Binder";
  public final static String bundle = "BRD_Operations";

  public BinderDisplayButtonGroup()
  {
    super();
    setPriority(2.0f);
  }

  @Override
  public String getId()
  {
    return typeDescriptor;
  }

  @Override
  public String getType()
  {
    return typeDescriptor;
  }
}
