/*
 * jsIncludes returns the full block of script tag, constants and style, while jsIncludeConstants
 * and cssIncludeConstants return only their bare bodies. fileSelector creates a new, unconfigured
 * selector.
 */
package jp.co.fenritia.hibiki.smartcab.helper;

/**
 * HtmlFileSelector の静的ヘルパーをインスタンスから呼び出せるようにします。
 */
public class FileFolderUtil {
    public String jsIncludeConstants(){
        return HtmlFileSelector.jsIncludeConstants();
    }

    public String jsIncludes() {
        return HtmlFileSelector.jsIncludes();
    }
    
    public String cssIncludeConstants() {
        return HtmlFileSelector.cssIncludeConstants();
    }
    
    public HtmlFileSelector fileSelector(String name) {
        return new HtmlFileSelector(name);
    }
}
