/*
 * Wraps a stored form item as an API item definition, delegating id, handle, title and related
 * fields to the underlying AbstractFormItem and translating its numeric codes into API enums.
 * Title and description styles are built on demand as StyleImpl objects that pair a style mode
 * code with a decorator whose string form is read as lowercased, space-separated style text; font
 * attributes are parsed out of that text.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.FormItemDecorator;
import jp.co.fenritia.insuite.system.utils.RGB;

import org.apache.commons.lang.StringUtils;

public class ServerAPIItem implements APIItemDefn {
    protected final AbstractFormItem item;
    
    /**
     * Style view over one decorator: the mode code drives alignment and visibility, and font
     * values are pulled from the decorator's text.
     */
    public static class StyleImpl implements Style {
        private final FormItemDecorator dec;
        private final int mode;
        
        public StyleImpl(int mode, FormItemDecorator dec) {
            this.dec = dec;
            this.mode = mode;
        }
        
        @Override
        public String getColor() {
            return this.dec.getColor();
        }

        public String getCss() {
            return this.dec.toString();
        }

        @Override
        public Alignment getAlignment() {
            Alignment align;
            // Mode codes 1 to 6 map to top, left, bottom, right, legend and center; 0 and any
            // other value give a null alignment.
            switch (mode) {
            case 1: align = Alignment.top; break;
            case 2: align = Alignment.left; break;
            case 3: align = Alignment.bottom; break;
            case 4: align = Alignment.right; break;
            case 5: align = Alignment.legend; break;
            case 6: align = Alignment.center; break;
            default: align = null;
            }
            return align;
        }

        public boolean isVisible() {
            // Only mode 0 hides the text; unknown nonzero modes still count as visible even though
            // they have no alignment.
            return this.mode != 0;
        }
        
        // Returns the text following the attribute name in the space-separated, lowercased CSS string
        public String getFontAttribute(String name) {

            String css = StringUtils.lowerCase(this.getCss());
            if (css != null) {
                // The indexOf test is a quick reject; the token scan below does the real match and
                // returns the remainder of the first token starting with name, so for the token
                // "fontsizexlarge" and name "fontsize" the result is "xlarge". A null CSS string
                // gives null through lowerCase.
                int i = css.indexOf(name);
                if (i >= 0) {
                    String[] ss = css.split(" ");
                    for (String s : ss) {
                        if (s.startsWith(name)) {
                            return s.substring(name.length());
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public String getFontSize() {
            String fsize = getFontAttribute("fontsize");
            if (fsize == null) {
                return null;
            }
            String std;
            // Maps the compact size words to CSS keywords, e.g. "xxlarge" becomes "xx-large"; any
            // other value such as "large" passes through unchanged.
            if (fsize.equals("xxlarge")) {
                std = "xx-large";
            }
            else if (fsize.equals("xlarge")) {
                std = "x-large";
            }
            else if (fsize.equals("xsmall")) {
                std = "x-small";
            }
            else if (fsize.equals("xxsmall")) {
                std = "xx-small";
            } else {

                std = fsize;
            }
            return std;
        }

        @Override
        public String getFontStyle() {
            return getFontAttribute("fontstyle");
        }

        @Override
        public String getFontWeight() {
            String weight = getFontAttribute("fontweight");
            return weight != null && weight.equals("blod")? "bold":null;
        }

        @Override
        public String getTextDecoration() {
            return getFontAttribute("textdecoration");
        }        
        
    }

    public ServerAPIItem(FormItem item) {
        this.item = (AbstractFormItem) item;
    }
    
    public AbstractFormItem getAdaptee() {
        return this.item;
    }
    
    @Override
    public int getId() {
        return this.item.getId();
    }

    @Override
    public String getKey() {
        return this.item.getHandle();
    }

    @Override
    public String getTitle() {
        return this.item.getTitle();
    }

    @Override
    public String getDescription() {
        return this.item.getDescription();
    }

    @Override
    public String getFullName() {
        return this.item.getFullHandle();
    }

    @Override
    public ItemTypes getType() {
        return ItemTypes.valueOf(this.item.getTypeDescriptor());
    }

    @Override
    public Style getDescriptionStyle() {
        // A new StyleImpl is made on each call, pairing the description's mode code with its
        // decorator.
        return new StyleImpl(this.item.getDescriptionStyle(), this.item.getDescriptionDecorator());
    }

    @Override
    public Style getTitleStyle() {
        return new StyleImpl(this.item.getTitleStyle(), this.item.getTitleDecorator());
    }
    
    @Override
    public Alignment getHorizAlign() {
        Alignment align;
        // Horizontal codes 0, 1 and 2 give left, center and right; any other code gives null.
        switch (this.item.getHalign()) {
        case 0: align = Alignment.left; break;
        case 1: align = Alignment.center; break;
        case 2: align = Alignment.right; break;
        default: align = null;
        }
        return align;
    }
    
    @Override
    public boolean isRequired() {
        // Only a must-input flag of exactly 1 counts as required.
        return this.item.getMustInputFlag() == 1;
    }
    
    @Override
    public String getBgColor() {
        RGB rgb = this.item.getBgColor();
        // A missing background colour gives null rather than a string.
        return rgb != null ? rgb.toString() : null;
    }

    @Override
    public boolean isDisplayItemDescriptionForEditingOnly() {
        return item.isDisplayItemDescriptionForEditingOnly();
    }
}
