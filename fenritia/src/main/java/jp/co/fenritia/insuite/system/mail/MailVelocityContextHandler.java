/*
 * Callback run just before each recipient's templates are merged; it may change the Velocity
 * context or the attachments of the send thread.
 */
package jp.co.fenritia.insuite.system.mail;

import jp.co.fenritia.insuite.system.mail.impl.MailImpl;

import org.apache.velocity.VelocityContext;

/**
 * 宛先ごとのメール展開の直前に呼ばれ、コンテキストや添付ファイルを宛先に合わせて変える。
 */
public interface MailVelocityContextHandler {

	void preMerge(MailImpl.SendTemplateMessageThread sendMsgThread, VelocityContext ctx);
}
