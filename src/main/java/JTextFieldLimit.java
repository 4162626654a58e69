/*
 * Swing text model that silently drops any insert that would make the text longer than limit, and
 * in number-only mode also drops text that Helper.isHexStringValid rejects.
 */
import AcsCommon.Helper;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class JTextFieldLimit extends PlainDocument {
	private static final long serialVersionUID = 1L;
	private int limit;
	private boolean toNumOnly = false;

	JTextFieldLimit(int limit) {
		super();
		this.limit = limit;
	}

	JTextFieldLimit(int limit, boolean onNumOnly) {
		super();
		this.limit = limit;
		this.toNumOnly = onNumOnly;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attr)
			throws BadLocationException {
		if (str == null)
			return;

		if (toNumOnly) 
		{
			// A rejected insert is dropped whole, not trimmed: with limit 8 and 6 characters held,
			// pasting 3 adds nothing.
			if ((getLength() + str.length()) <= limit && (Helper.isHexStringValid(str)))
				super.insertString(offset, str, attr);
		} 
		else if ((getLength() + str.length()) <= limit) 
		{
			super.insertString(offset, str, attr);
		}	
	}
}
