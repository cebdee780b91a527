/*
 * Wraps a JSF resource handler so that stylesheets with content type text/css are served through a
 * filtering stream that rewrites relative url references into request paths. The three
 * createResource overloads funnel into the three-argument one, which asks the wrapped handler for
 * the resource and wraps it only when it is CSS; other results, including null, pass through
 * untouched. The filtering stream scans characters with a small state machine. When it spots url
 * followed by '(' or a quote, it reads ahead to the end of the reference, resolves it against the
 * stylesheet's folder and library, and replays the rewritten text from a buffer.
 */
package de.wellelia.utilities.internal.web.jsf.stylesheetlinks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.faces.application.Resource;
import javax.faces.application.ResourceHandler;
import javax.faces.application.ResourceHandlerWrapper;
import javax.faces.application.ResourceWrapper;
import javax.faces.context.FacesContext;

public class CustomResourceHandler extends ResourceHandlerWrapper {
	/**
	 * Scanner states: LISTENING waits for a 'u', U, R and L track how much of url has matched, and
	 * NOT_LISTENING ignores input until whitespace, ':' or ','.
	 */
	private enum InternalState {
		NOT_LISTENING,
		LISTENING,
		U,
		R,
		L;
	}
	/**
	 * Handler to which every call not overridden here is forwarded through getWrapped.
	 */
	private final ResourceHandler delegate;

	public CustomResourceHandler(final ResourceHandler delegate) {
		this.delegate = delegate;
	}

	@Override
	public ResourceHandler getWrapped() {
		return this.delegate;
	}

	@Override
	public Resource createResource(final String resourceName) {
		// Passes a null library so every overload ends in the three-argument version, where the
		// CSS wrapping happens.
		return this.createResource(resourceName, null);
	}

	@Override
	public Resource createResource(final String resourceName, final String libraryName) {
		// Passes a null content type, leaving that choice to the wrapped handler.
		return this.createResource(resourceName, libraryName, null);
	}

	@Override
	public boolean isResourceRequest(final FacesContext context) {
		return super.isResourceRequest(context);
	}

	@Override
	public Resource createResource(final String resourceName, final String libraryName, final String contentType) {
		final Resource result = super.createResource(resourceName, libraryName, contentType);
		// Only non-null resources whose content type is exactly text/css get the rewriting stream.
		if ((result != null) && "text/css".equals(result.getContentType())) {
			return new ResourceWrapper() {
				@Override
				public Resource getWrapped() {
					return result;
				}

				@Override
				public InputStream getInputStream() throws IOException {
					final InputStream result = super.getInputStream();
					// scans the stylesheet for "url" followed by '(' or a quote and rewrites the referenced path
					return new InputStream() {
						private final InputStream delegate = result;
						// Holds the read-ahead text of one url reference, rewritten in place and
						// handed out by read before the delegate is touched again.
						private final StringBuffer buffer = new StringBuffer();
						// Starts in LISTENING so a url at the very start of the file is
						// recognised.
						private InternalState state = InternalState.LISTENING;

						@Override
						public int read() throws IOException {
							// Buffered characters come out one per call and bypass the state
							// machine, so the reference text is never rescanned.
							if (this.buffer.length() > 0) {
								try {
									return this.buffer.charAt(0);
								} finally {
									this.buffer.deleteCharAt(0);
								}
							}
							final int charCode = this.delegate.read();
							if (charCode == -1) {
								// end of file
								this.state = InternalState.LISTENING;
							}
							else {
								switch (this.state) {
									case NOT_LISTENING:
										if (Character.isWhitespace(charCode) || (charCode == ':') || (charCode == ',')) {
											this.state = InternalState.LISTENING;
										}
										break;
									case LISTENING:
										if ((!Character.isWhitespace(charCode)) && (Character.toLowerCase(charCode) == 'u')) {
											this.state = InternalState.U;
										}
										break;
									case U:
										if (Character.toLowerCase(charCode) == 'r') {
											this.state = InternalState.R;
										}
										else if (Character.isWhitespace(charCode)) {
											this.state = InternalState.LISTENING;
										}
										else {
											this.state = InternalState.NOT_LISTENING;
										}
										break;
									case R:
										if (Character.toLowerCase(charCode) == 'l') {
											this.state = InternalState.L;
										}
										else if (Character.isWhitespace(charCode)) {
											this.state = InternalState.LISTENING;
										}
										else {
											this.state = InternalState.NOT_LISTENING;
										}
										break;
									case L:
										// Whitespace between url and its opening '(' or quote
										// keeps the state at L.
										if (!Character.isWhitespace(charCode)) {
											if (charCode == '(') {
												// The opening character is still returned by this
												// call. Parenthesised references may run across line
												// breaks, while quoted ones end at a newline.
												this.resourceUntil(')', true);
											}
											else if (charCode == '"') {
												this.resourceUntil('"', false);
											}
											else if (charCode == '\'') {
												this.resourceUntil('\'', false);
											}
											else {
												this.state = InternalState.NOT_LISTENING;
											}
										}
										break;
								}
							}
							return charCode;
						}

						// Reads ahead into the buffer until endChar, a ';' or, when line breaks
						// are not allowed, a newline, then rewrites the collected text. If input
						// ends first, the text stays as read.
						private void resourceUntil(final char endChar, final boolean allowLineBreak) throws IOException {
							int nextCode;
							this.state = InternalState.LISTENING;
							while ((nextCode = this.delegate.read()) != -1) {
								try {
									// The terminator is tested before it is appended, so the
									// buffer holds only the reference text while it is trimmed.
									if ((nextCode == endChar) || (nextCode == ';') || (!allowLineBreak && (nextCode == '\n'))) {
										// determine resource url from buffer
										char sep = ' ';
										int start = 0;
										int index = 0;
										// Skips leading whitespace and one opening quote,
										// remembering the quote so its closing match is trimmed
										// too. For example, buffer ` "a.png" ` gives start 2 and
										// end 6.
										while (index < this.buffer.length()) {
											final char ch = this.buffer.charAt(index);
											if (!Character.isWhitespace(ch)) {
												start = index;
												if ((ch == '"') || (ch == '\'')) {
													start++;
													sep = ch;
												}
												break;
											}
											index++;
										}
										int end = this.buffer.length() - 1;
										int pos = this.buffer.length() - 1;
										while (pos >= 0) {
											final char ch = this.buffer.charAt(pos);
											if (!Character.isWhitespace(ch)) {
												end = pos;
												if (ch == sep) {
													end--;
												}
												break;
											}
											pos--;
										}
										// resolve a path outside the context path against the stylesheet's folder
										final FacesContext facesContext = FacesContext.getCurrentInstance();
										String file = this.buffer.substring(start, end + 1);
										// References already starting with the context path are
										// request paths and are left as they are.
										if (!file.startsWith(facesContext.getExternalContext().getRequestContextPath() + "/")) {
											// Example: in stylesheet css/theme.css, ../img/a.png
											// becomes css/../img/a.png, normalised to img/a.png
											// with separators forced to '/'.
											file = new File(new File(resourceName).getParent(), file).toPath().normalize().toString().replace(File.separatorChar, '/');
											final Resource newResource = facesContext.getApplication().getResourceHandler().createResource(file, libraryName, null);
											// If no resource exists under that name, the original
											// text is kept.
											if (newResource != null) {
												this.buffer.replace(start, end + 1, newResource.getRequestPath());
											}
										}
										break;
									}
								} finally {
									// Runs on every pass, including the break, so the terminator
									// lands after the rewritten text and is replayed in order.
									this.buffer.append((char)nextCode);
								}
							}
						}

						@Override
						public void close() throws IOException {
							this.delegate.close();
						}
					};
				}

				@Override
				public String getRequestPath() {
					// Request path and URL stay those of the original stylesheet; only its content
					// is filtered.
					return super.getRequestPath();
				}

				@Override
				public URL getURL() {
					return super.getURL();
				}
			};
		}
		else {
			return result;
		}
	}

}
