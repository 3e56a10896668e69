/**
 * Sets the workflow SOAP namespace as the default XML namespace for the JAXB types in this
 * package.
 */
@XmlSchema(namespace = "http://soap.hibiki.fenritia.co.jp/workflow/")
package jp.co.fenritia.hibiki.soap.workflow;

import javax.xml.bind.annotation.XmlSchema;
