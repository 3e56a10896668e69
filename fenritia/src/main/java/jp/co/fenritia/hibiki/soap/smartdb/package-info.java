/**
 * Sets the smartdb SOAP namespace as the default XML namespace for the JAXB types in this package.
 */
@XmlSchema(namespace = "http://soap.hibiki.fenritia.co.jp/smartdb/")
package jp.co.fenritia.hibiki.soap.smartdb;

import javax.xml.bind.annotation.XmlSchema;
