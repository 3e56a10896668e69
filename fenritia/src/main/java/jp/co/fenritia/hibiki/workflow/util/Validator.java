/*
 * Collects validation errors, keyed by property name, in a sorted map. Validator hands out
 * Property objects bound to a name; their check methods record at most one Message per name and
 * return the property so calls can be chained. BasicProperty keeps the original value beside a
 * working value that wtrim can change. When checking is done, the errors are copied into Struts
 * ActionMessages or into one exception holding an entry per property.
 */
package jp.co.fenritia.hibiki.workflow.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class Validator {
  /**
   * TreeMap keeps property names in sorted order, so messages and exception entries come out in
   * name order, not in the order they were added.
   */
  private SortedMap<String, Message> errors = new TreeMap<String, Message>();

  public static class Message {
    /**
     * Two instances with empty texts that are told apart by identity: isError is false only for
     * these exact objects.
     */
    public static final Message NOT_CHECK = new Message("", "");
    public static final Message NOT_ERROR = new Message("", "");
    private String messageKey;
    private Object[] args;
    private String bandle;

    public Message(String messageKey, String bandle, Object... args) {
      this.messageKey = messageKey;
      this.args = args;
      this.bandle = bandle;
    }

    protected Message(ActionErrorException e) {
      this(e.getError().getKey(), e.getBundle(), e.getError().getValues());
    }

    public String getKey() {
      return messageKey;
    }

    public String getBandle() {
      return bandle;
    }

    public Object[] getValues() {
      return args;
    }

    public boolean isError() {
      return this != NOT_CHECK && this != NOT_ERROR;
    }

    public String getLocalizedMessage() {
      return Workflow.MESSAGE_TOOL.get(messageKey, bandle, args);
    }

    protected ActionMessage toActionMessage() {
      return new HibikiActionMessage(messageKey, bandle, args);
    }

    public ActionErrorException toActionErrorException() {
      return new ActionErrorException(messageKey, bandle, args);
    }

    @Override
    public String toString() {
      return getLocalizedMessage();
    }
  }

  public static class Property {
    protected Validator validator;
    protected String name;

    /**
     * Returns this so the factory methods can create and bind a property in one expression.
     */
    protected Property init(Validator validator, String name) {
      this.validator = validator;
      this.name = name;
      return this;
    }

    /**
     * オブジェクトの属性引き継ぎ用.
     */
    protected <P extends Property> P passValuesTo(P newInstance) {
      newInstance.validator = validator;
      newInstance.name = name;
      return newInstance;
    }

    public String getName() {
      return name;
    }

    /**
     * エラーが登録されているかチェックする.
     */
    public boolean isError() {
      return validator.hasError(name);
    }

    public void putError(String messageKey, String bandle, Object... args) {
      validator.putError(name, messageKey, bandle, args);
    }

    public void putError(Message message) {
      validator.putError(name, message);
    }

    /**
     * このPropertyに割り当てられているMessageを取得する.
     */
    public Message getError() {
      return validator.getError(name);
    }
  }

  public static class BasicProperty<T> extends Property {
    protected T sourceValue;
    protected T value;
    private Message alternativeMessage = null;

    protected T getValue() {
      return value;
    }

    protected void setValue(T value) {
      this.value = value;
    }

    /**
     * 値が空かどうかを判定する. <br>
     * null, 空のコレクション, 文字列表現が空のものを空と判定します.
     */
    public boolean isEmpty() {
      if (value == null) {
        return true;
      }
      if (value instanceof Collection) {
        return ((Collection<?>) value).isEmpty();
      }
      // Any other value is empty when its text is empty, so a BigDecimal zero ("0") is not empty.
      return value.toString().length() == 0;
    }

    /**
     * オブジェクトのフィールド初期化用.
     */
    protected BasicProperty<T> init(Validator validator, String name, T value) {
      super.init(validator, name);
      this.value = value;
      // sourceValue keeps the value as first given, and later transformations such as wtrim change
      // only value.
      this.sourceValue = value;
      return this;
    }

    /**
     * オブジェクトの属性とフィールドを引き継ぎます.
     */
    protected <T2, P extends BasicProperty<T2>> P passValuesTo(P newInstance, T2 newValue) {
      // The new instance's original and working values both become newValue, so the earlier
      // original value is not carried over.
      super.passValuesTo(newInstance);
      newInstance.value = newValue;
      newInstance.sourceValue = newValue;
      return newInstance;
    }

    public boolean isErrorOrEmpty() {
      return isError() || isEmpty();
    }

    /**
     * putError操作時の挙動を拡張. <br>
     * useMessageが設定されていれば, そのMessageを再利用する. <br>
     * 個別のputErrorオプションで指定されたMessageは使われなくなる.
     */
    @Override
    public void putError(String messageKey, String bandle, Object... args) {
      if (alternativeMessage != null) {
        messageKey = alternativeMessage.messageKey;
        bandle = alternativeMessage.bandle;
        args = alternativeMessage.args;
      }
      super.putError(messageKey, bandle, args);
    }

    public T getNormarizedValue() {
      // For example, "  ab " trimmed to "ab" and then failing checkLength(1) gives back "  ab ",
      // while a valid property gives "ab".
      if (isError())
        return sourceValue;
      else
        return value;
    }

    /**
     * 以降に実行するputError()に設定するMessageを指定.
     */
    public BasicProperty<T> useMessage(String messageKey, String bandle, Object... args) {
      alternativeMessage = new Message(messageKey, bandle, args);
      return this;
    }

    /**
     * useMessageの設定を解除する.
     */
    public BasicProperty<T> resetMessage() {
      alternativeMessage = null;
      return this;
    }

    // Checkers

    /**
     * 空でないかチェックする. <br>
     * 空ならValidatorエラーを登録するが, 既にエラーが登録されていればそのままreturnする.
     */
    public BasicProperty<T> checkNotEmpty() {
      // The Validator keeps only the first error per name anyway; this return just skips the work.
      if (isError()) {
        return this;
      }
      if (isEmpty()) {
        putError("jp.co.fenritia.hibiki.workflow.util.Validator.BasicProperty.checkNotEmpty", "Wf");
      }
      return this;
    }
  }

  /**
   * T=String版.
   */
  public static class StringProperty extends BasicProperty<String> {
    /**
     * The value must parse as a BigDecimal, as checkDecimal checks. Otherwise the BigDecimal
     * constructor throws, and a null value throws too.
     */
    public NumberProperty toNumberProperty() {
      BigDecimal number = new BigDecimal(getValue());
      return passValuesTo(new NumberProperty(), number);
    }

    /**
     * 文字列の前後の半角,全角空白を取り除きます.
     */
    public StringProperty wtrim() {
      setValue(StringUtil.wtrim(getValue()));
      return this;
    }

    /**
     * 最大文字数を超えていないかチェックする.
     */
    public StringProperty checkLength(final int maxLength) {
      if (isErrorOrEmpty()) {
        return this;
      }
      // String.length counts UTF-16 units, so a character outside the Basic Multilingual Plane
      // counts as two.
      int actualLength = getValue().length();
      if (actualLength > maxLength) {
        putError("jp.co.fenritia.hibiki.workflow.util.Validator.StringProperty.checkLength", "Wf", maxLength,
            actualLength);
      }
      return this;
    }

    /**
     * 数値として, BigDecimalに変換可能かチェックする.
     */
    public StringProperty checkDecimal() {
      if (isErrorOrEmpty()) {
        return this;
      }
      try {
        new BigDecimal(getValue());
      } catch (NumberFormatException e) {
        putError("jp.co.fenritia.hibiki.workflow.util.Validator.StringProperty.checkDecimal", "Wf");
      }
      return this;
    }

    /**
     * 値が選択肢リストの中に含まれているかどうか確認する.
     */
    public StringProperty checkIsOneOf(List<String> options) {
      // Unlike the other checks, this one runs even for an empty or failed value. An empty value
      // missing from options is reported, unless an earlier error already holds the name.
      if (!options.contains(getValue())) {
        putError("jp.co.fenritia.hibiki.workflow.util.Validator.StringProperty.invalidOption", "Wf");
      }
      return this;
    }

  }

  /**
   * T=BigDecimal版
   */
  public static class NumberProperty extends BasicProperty<BigDecimal> {

  }

  /**
   * Validatorにエラーが一つでも登録されているかを判定します.
   */
  public boolean hasError() {
    return !errors.isEmpty();
  }

  /**
   * ValidatorにpropertyNameに対応するエラーが登録されているかを判定します.
   */
  public boolean hasError(String propertyName) {
    return errors.containsKey(propertyName);
  }

  /**
   * 複数回putする場合にも最初の一度のみ反映される.
   */
  public void putError(String propertyName, String messageKey, String bandle, Object... args) {
    // Later errors for the same name are dropped, so the first failing check decides the message.
    if (hasError(propertyName)) {
      return;
    }
    Message message = new Message(messageKey, bandle, args);
    errors.put(propertyName, message);
  }

  public void putError(String propertyName, Message message) {
    if (hasError(propertyName)) {
      return;
    }
    errors.put(propertyName, message);
  }

  public void putError(MissingParameterException e) {
    putError(e.getParameterName(), e.getKey(), e.getBundle());
  }

  public Message getError(String propertyName) {
    return errors.get(propertyName);
  }

  public void appendMessagesTo(ActionMessages messages) {
    for (Map.Entry<String, Message> entry : errors.entrySet()) {
      messages.add(entry.getKey(), entry.getValue().toActionMessage());
    }
  }

  @Override
  public String toString() {
    return errors.toString();
  }

  /**
   * エラーがあればActionErrorExceptionを作成.
   */
  public ActionErrorException getActionErrorException() {
    if (hasError()) {
      // The exception gets one entry per property, in name order. When there are no errors the
      // method returns null instead of an exception.
      InvalidParametersException ex = new InvalidParametersException(null, null);
      for (Map.Entry<String, Validator.Message> m : errors.entrySet()) {
        ex.addInvalidParameter(new InvalidParameterException(m.getKey(), m.getValue().messageKey, m.getValue().bandle,
            m.getValue().args));
      }
      return ex;
    } else {
      return null;
    }
  }

  // ********************************* ファクトリメソッド *********************************

  public Property createProperty(String name) {
    return new Property().init(this, name);
  }

  public <T> BasicProperty<T> createBasicProperty(String name, T value) {
    return new BasicProperty<T>().init(this, name, value);
  }

  public StringProperty createStringProperty(String name, String value) {
    // init returns the same StringProperty instance, so this cast always holds.
    return (StringProperty) new StringProperty().init(this, name, value);
  }

}
