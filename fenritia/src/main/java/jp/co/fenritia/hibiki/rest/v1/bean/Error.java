/*
 * Error body for REST responses, carrying an HTTP-style code, an optional message and optional
 * per-property messages. When no message is given, getMessage falls back to a fixed text chosen
 * from the code.
 */
package jp.co.fenritia.hibiki.rest.v1.bean;

import java.util.List;

import javax.ws.rs.Produces;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@Produces({"application/xml", "application/json"})
@XmlRootElement
public class Error {

	// One message tied to a property name, listed under messages.
	@Produces({"application/xml", "application/json"})
	@XmlRootElement
	public static class Message {

		// Bound through field annotations, unlike the outer class, which annotates its getters.
		@XmlElement(name = "property")
		private String property;

		@XmlElement(name = "message")
		private String message;

		public String getProperty() {
			return property;
		}

		public String getMessage() {
			return message;
		}

		public Message() {
		}

		public Message(String property, String message) {
			this.property = property;
			this.message = message;
		}
	}

	private int code;

	private String message;

	private List<Message> messages;

	public Error() {
	}

	// Only the code is set; the message comes from the fallback in getMessage.
	public Error(int code) {
		this.code = code;
	}

	public Error(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public Error(int code, String message, List<Message> messages) {
		this.code = code;
		this.message = message;
		this.messages = messages;
	}

	@XmlElement(name = "code")
	public int getCode() {
		return code;
	}

	// Null unless the three-argument constructor was used.
	@XmlElement(name = "messages")
	public List<Message> getMessages() {
		return messages;
	}

	@XmlElement(name = "message")
	public String getMessage() {
		// A null or empty message both count as absent.
		if (StringUtils.isNotEmpty(message)) {
			return message;
		}

		// Example: new Error(400) gives Bad request, while new Error(403), or the no-arg Error
		// with code 0, falls to the default and gives Not Found.
		switch (code) {
		case 400:
			return "Bad request";
		case 401:
			return "Unauthorized";
		case 500:
			return "Internal Server Error";
		case 501:
			return "Not implmented";
		default:
			return "Not Found";
		}
	}
}
