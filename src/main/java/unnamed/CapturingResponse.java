/*
 * Wraps a servlet response so that body output goes to a CaptureOutputStream rather than the
 * wrapped response's own stream, while headers, status, cookies, errors, redirects and buffer
 * calls are forwarded directly to the wrapped response. getOutputStream and getWriter share that
 * one capture stream, with the writer encoding text in the wrapped response's character encoding.
 * contentLengthSet records whether setContentLength was called on this wrapper.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CapturingResponse extends HttpServletResponseWrapper {

	/**
	 * Kept alongside the superclass's own delegate so the overrides call the wrapped response
	 * directly.
	 */
	public HttpServletResponse response;
	public CaptureOutputStream outputStream;
	public PrintWriter writer;
	public boolean contentLengthSet;

	public CapturingResponse(HttpServletResponse response) {
		super(response);
		this.response = response;
		// Created eagerly, so every call to getOutputStream and the writer built in getWriter
		// write to this same instance.
		outputStream = new CaptureOutputStream();
	}

	@Override
	public ServletOutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public void addHeader(String key, String value) {
		response.addHeader(key, value);
	}

	@Override
	public String getCharacterEncoding() {
		return response.getCharacterEncoding();
	}

	@Override
	public boolean isCommitted() {
		return response.isCommitted();
	}

	@Override
	public boolean containsHeader(String name) {
		return response.containsHeader(name);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		response.sendError(sc, msg);
	}

	@Override
	public String getContentType() {
		return response.getContentType();
	}

	@Override
	public void setContentType(String contentType) {
		response.setContentType(contentType);
	}

	@Override
	public void addCookie(Cookie cookie) {
		response.addCookie(cookie);
	}

	@Override
	public String encodeURL(String url) {
		return response.encodeURL(url);
	}

	@Override
	public void flushBuffer() throws IOException {
		response.flushBuffer();
	}

	@Override
	public void setBufferSize(int size) {
		response.setBufferSize(size);
	}

	@Override
	public void resetBuffer() {
		response.resetBuffer();
	}

	@Override
	public void setStatus(int sc) {
		response.setStatus(sc);
	}

	@Override
	public PrintWriter getWriter() {
		try {
			// Built lazily on the first call and then reused, so repeated calls share one
			// PrintWriter; the charset is read from the wrapped response only at that first call,
			// so a later encoding change does not affect it.
			if (writer == null) {

				final OutputStreamWriter w = new OutputStreamWriter(outputStream,
						response.getCharacterEncoding());

				writer = new PrintWriter(w);
			}

			return writer;
		} catch (Throwable thrown) {
			// Any failure, such as UnsupportedEncodingException for an unknown charset name, is
			// rethrown unchanged even though getWriter declares no checked exceptions.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		response.sendRedirect(location);
	}

	@Override
	public void setDateHeader(String name, long date) {
		response.setDateHeader(name, date);
	}

	@Override
	public void reset() {
		response.reset();
	}

	@Override
	public void setContentLength(int len) {
		response.setContentLength(len);
		// The flag is set after forwarding and is never cleared in this class, not even by reset.
		contentLengthSet = true;
	}

	@Override
	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates as is; the
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
