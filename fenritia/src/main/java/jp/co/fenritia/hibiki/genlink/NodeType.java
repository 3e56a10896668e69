/*
 * Package-private enum that declares no constants, so it has no values.
 */
package jp.co.fenritia.hibiki.genlink;

enum NodeType {

}
