package jp.co.fenritia.insuite.system.utils;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;

/**
 * The message tool that templates and renderers get; it reads the same resources as
 * {@link HibikiMessageTool}.
 */
public class DAMessageTool extends HibikiMessageTool {
}
