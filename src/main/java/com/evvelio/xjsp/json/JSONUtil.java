package com.evvelio.xjsp.json;

import org.json.simple.parser.ParseException;

/**
 * <p>Auxiliary functions to deal with JSON</p>
 * 
 */
public class JSONUtil {
	
	/** States of the {@code extractStanza} expression-extraction automaton */
	private static final int NOT_VALID = 0;
	private static final int BRACKETS = 1;
	private static final int QUOTES = 2;
	private static final int TRAILING = 3;
	
	/**
	 * Extracts expressions from the data buffer until requiring more data. The buffer is
	 * modified accordingly.
	 * 
	 * The contents are scanned directly for the start/end of objects and strings.
	 * 
	 * @return The expression or {@code null} if no complete expression was found
	 * @throws ParseException if syntax errors are detected
	 * @throws IllegalStateException if unexpected errors are detected
	 */
	public static String extractStanza(StringBuilder buffer) throws ParseException {
		// Leading spaces and commas are stripped even when no complete expression follows, so
		// separators between array elements never reach the automaton.
		discardSpaces(buffer);
		
		int state = NOT_VALID;		// Automaton initial state
		// The first '{' is already counted: {"a":{}} goes 1, 2, 1, 0 and is returned whole.
		int braces = 1;				// Number of brackets in level 1
		// The scan always restarts at index 0. The buffer changes only when a complete expression
		// or the closing ]} is found, so partial data is simply rescanned on the next call.
		for(int idx = 0; idx < buffer.length(); idx++) {
			char ch = buffer.charAt(idx);
			
			switch (state) {
			case NOT_VALID:
				if (ch == '{') {						// Start new expression
					state = BRACKETS;
				} else if (ch == ']') {					// XJSP stream end tag (trailing chars)
					state = TRAILING;
				} else {
					throw new ParseException(0);		// Invalid char
				}
				break;
				
			case BRACKETS:
				switch (ch) {
				case '{':
					braces++;
					break;
				case '}':
					braces--;
					if (braces == 0) { 						// End of expression
						String stanza = buffer.substring(0, idx + 1);
						buffer.replace(0, idx + 1, "");
						return stanza;
					}
					break;
				case '"':
					// Braces inside strings are not counted.
					state = QUOTES;						// Quoted expressions ...
					break;
				default:
					break;
				}
				break;
				
			case QUOTES:
				if (ch == '"') {
					state = BRACKETS;					// ... in brackets
				} else if (ch == '\\') {				// Escaped use, don't care
					// Skips the escaped char, so \" does not end the string. If the backslash is
					// the last char, the loop ends and null is returned.
					idx++;
				}
				break;
				
			case TRAILING:
				if (isSpace(ch)) {						// Space between ] and }
					break;
				} else if (ch == '}') {					// Final }. Stop parsing.
					buffer.replace(0, idx + 1, "");
					// The stream end is always reported as the literal "]}", whatever spaces sat
					// between the two chars.
					return "]}";
				} else {								// Invalid char
					throw new IllegalStateException();
				}
				
			default:
				throw new IllegalStateException();	// should not happen
			}
		}
		
		return null;								// stanza not found
	}


	/**
	 * @return if {@code (ch == '\n') || (ch == '\r') || Character.isSpaceChar(ch)}
	 */
	public static boolean isSpace(char ch) {
		// Tab is not a space separator for isSpaceChar, and it is not added here.
		return Character.isSpaceChar(ch) || ch == '\n' || ch == '\r';
	}

	/**
	 * Discards all spaces and "," at the head of the buffer, allowing movement between messages
	 * 
	 * @param buffer
	 */
	public static void discardSpaces(StringBuilder buffer) {
		while (buffer.length() > 0 && (isSpace(buffer.charAt(0)) || buffer.charAt(0) == ',')) {
			buffer.deleteCharAt(0);
		}
	}
}
