package jp.co.fenritia.hibiki.smartcab.helper;

/**
 * The image selector helper that image items, subforms and the application editor put on the
 * request ("imageSelectorUtil") for their templates. The code calls nothing on it.
 */
public class ImageSelectorUtil {
}
