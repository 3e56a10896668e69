package jp.co.fenritia.hibiki.smartdb.commonitem;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import jp.co.fenritia.insuite.system.utils.RGB;
import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * A Number common form item's properties as CommonItemDAO stores them (getProperties as text) and reads them back
 * (setPropertiesFromJSON): the properties taken from the data item come back as they were chosen, and the
 * background colour as it was given.
 */
public class CommonNumberFormItemTest {

    @Test
    public void inheritListSurvivesTheStoredProperties() {
        CommonNumberFormItem item = new CommonNumberFormItem();
        item.setInherit(Arrays.asList("titleStyle", "halign", "unitStringRight"));
        item.setSize(12);

        CommonNumberFormItem read = new CommonNumberFormItem();
        read.setPropertiesFromJSON(JSONObject.fromString(item.getProperties().toString()), MergeMode.All);

        assertEquals(Arrays.asList("titleStyle", "halign", "unitStringRight"), read.getInherit());
        assertEquals(12, read.getSize());
    }

    @Test
    public void backgroundColourSurvivesTheStoredProperties() {
        CommonNumberFormItem item = new CommonNumberFormItem();
        item.asAbstractFormItem().setBgColor(new RGB("#FC0"));

        CommonNumberFormItem read = new CommonNumberFormItem();
        read.setPropertiesFromJSON(JSONObject.fromObject(item.getProperties().toString()), MergeMode.All);

        assertEquals(new RGB("#ffcc00"), read.asAbstractFormItem().getBgColor());
    }
}
