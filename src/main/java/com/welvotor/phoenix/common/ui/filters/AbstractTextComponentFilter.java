package com.welvotor.phoenix.common.ui.filters;

import javax.swing.JComponent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;

/**
 * Wraps the document of a text component: every Document call is passed to the component's
 * original document, and only insertString filters its input.
 */
public abstract class AbstractTextComponentFilter extends ComponentFilter implements Document {

    private Document internalDoc;

    @Override
    public void applyFilter(JComponent comp) {
        // Any other component is left as it is, and this filter then has no document to pass calls
        // to.
        if(comp instanceof JTextComponent) {
            JTextComponent textComp = (JTextComponent)comp;
            // The old document has to be captured before it is replaced. Every method below uses
            // internalDoc, so calling one before applyFilter on a text component throws
            // NullPointerException.
            internalDoc = textComp.getDocument();
            textComp.setDocument(this);
        }
    }

    /**
     * Determines if a given character is valid input.  Each implementation
     * should override this method to allow concrete implementations to
     * provide custom validation being settled on what to allow or disallow
     * as input.
     *
     * @param input Input character to validate
     * @param currentText Current text prior to applying the proposed input
     * @param caretPosition Current caret position of the text component
     * @return A boolean indicating input validity.
     */
    public abstract boolean isValidInput(char input,
            String currentText,
            int caretPosition);

    /**
     * Constructs an updated string that simulates the manner in which a text
     * component is updated.
     * @return An updated version of the specified text resulting from input.
     */
    protected String constructFullString(char input,
            String currentText,
            int caretPosition) {
        // caretPosition must lie in 0..currentText.length() or substring throws. Example: "12"
        // with 'x' at 1 gives "1x2".
        return currentText.substring(0, caretPosition) + input +
            currentText.substring(caretPosition);
    }

    /**
     * {@inheritDoc}
     */
    public void addDocumentListener(DocumentListener listener) {
        internalDoc.addDocumentListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void addUndoableEditListener(UndoableEditListener listener) {
        internalDoc.addUndoableEditListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public Position createPosition(int offset) throws BadLocationException {
        return internalDoc.createPosition(offset);
    }

    /**
     * {@inheritDoc}
     */
    public Element getDefaultRootElement() {
        return internalDoc.getDefaultRootElement();
    }

    /**
     * {@inheritDoc}
     */
    public Position getEndPosition() {
        return internalDoc.getEndPosition();
    }

    /**
     * {@inheritDoc}
     */
    public int getLength() {
        return internalDoc.getLength();
    }

    /**
     * {@inheritDoc}
     */
    public Object getProperty(Object key) {
        return internalDoc.getProperty(key);
    }

    /**
     * {@inheritDoc}
     */
    public Element[] getRootElements() {
        return internalDoc.getRootElements();
    }

    /**
     * {@inheritDoc}
     */
    public Position getStartPosition() {
        return internalDoc.getStartPosition();
    }

    /**
     * {@inheritDoc}
     */
    public void getText(int offset, int length, Segment text) throws BadLocationException {
        internalDoc.getText(offset, length, text);
    }

    /**
     * {@inheritDoc}
     */
    public String getText(int offset, int length) throws BadLocationException {
        return internalDoc.getText(offset, length);
    }

    /**
     * {@inheritDoc}
     */
    public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
        StringBuilder strBldr = new StringBuilder();
        // Each character is checked against the text as it would look with the characters accepted
        // so far already inserted.
        String curText = getText(0, getLength());
        if(str != null) {
            int caretPos = offset;
            for(char input : str.toCharArray()) {
                if(isValidInput(input, curText, caretPos)) {
                    strBldr.append(input);
                    // Only accepted characters move the simulated caret, so a rejected character
                    // leaves no gap for the ones after it.
                    curText = constructFullString(input, curText, caretPos++);
                }
            }
        }
        // Rejected characters are dropped silently. A null or fully rejected string still reaches
        // the document as an empty insert.
        internalDoc.insertString(offset, strBldr.toString(), attributes);
    }

    /**
     * {@inheritDoc}
     */
    public void putProperty(Object key, Object value) {
        internalDoc.putProperty(key, value);
    }

    /**
     * {@inheritDoc}
     */
    public void remove(int offset, int length) throws BadLocationException {
        // Removals are never filtered.
        internalDoc.remove(offset, length);
    }

    /**
     * {@inheritDoc}
     */
    public void removeDocumentListener(DocumentListener listener) {
        internalDoc.removeDocumentListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void removeUndoableEditListener(UndoableEditListener listener) {
        internalDoc.removeUndoableEditListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void render(Runnable runnable) {
        internalDoc.render(runnable);
    }
}
