/*
 * Models an RJ record that carries a one-character transaction type and a hundred-character text,
 * between the type, format and terminator fields. The byte and character reader constructors read
 * format, transaction type, text and terminator in that order, which matches the order toString
 * writes them after the type code. All four values pass through formatRec with their width
 * constants, and getLength measures the assembled string.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class RJ_Record extends Record {

    private static final long serialVersionUID = 3909242790343449851L;

    /**
     * These widths serve as both read counts and formatRec widths. With these values a full record
     * is 2+1+1+100+1=105 characters, provided each field is held at its width.
     */
    private static final int REC_TEXT_LENGTH = 100;
    private static final int REC_TRANS_TYPE_LENGTH = 1;
    
    /**
     * Empty-string defaults give toString a value for format, transaction type and text when only
     * the no-argument constructor has run.
     */
    private String mRecFormat  = "";
    private String mRecType = "";
    private String mRecTransType = "";
    private String mText = "";
    
    public RJ_Record(){
        setRecType("RJ");
        setRecTerm("*");
    }

    public RJ_Record(ByteArrayInputStream reader){
        setRecType("RJ");
        
        // A new buffer for each field keeps earlier bytes out of the next string. The bytes are
        // decoded with the platform default charset.
        byte[] tmp = new byte[1024];
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));
        
        tmp = new byte[1024];
        reader.read(tmp, 0, REC_TRANS_TYPE_LENGTH);
        setRecTransType(new String(tmp));
        
        tmp = new byte[1024];
        reader.read(tmp, 0, REC_TEXT_LENGTH);
        setText(new String(tmp));
        
        tmp = new byte[1024];
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
    }
    
    /**
     * Same read order as the byte version.
     */
    public RJ_Record(StringReader reader) throws IOException{
        // Reading starts at the format character, so the stream must already be past the
        // two-character type code.
        char[] tmp = new char[1024];
        setRecType("RJ");
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));
        
        reader.read(tmp, 0, REC_TRANS_TYPE_LENGTH);
        setRecTransType(new String(tmp));
        
        reader.read(tmp, 0, REC_TEXT_LENGTH);
        setText(new String(tmp));
        
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
    }
    
    @Override
    public int getLength() {
        return toString().length();
    }

    @Override
    public void setRecType(String type) {
        mRecType = formatRec(type, 2);
    }

    @Override
    public String getRecType() {
        return mRecType;
    }

    @Override
    public void setRecFormat(String format) {
        mRecFormat = formatRec(format, 1);
    }

    @Override
    public String getRecFormat() {
        return mRecFormat;
    }

    public void setRecTransType(String type) {
        mRecTransType = type;
        // The formatted value replaces the raw one assigned just above, so only the formatRec
        // result is kept.
        mRecTransType = formatRec(type, REC_TRANS_TYPE_LENGTH);
    }

    public String getRecTransType() {
        return mRecTransType;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = formatRec(text, REC_TEXT_LENGTH);
    }

    
    public String toString(){
        // This concatenation order is the layout both reader constructors parse, so a field moved
        // here must be moved in each of them.
        return getRecType() + getRecFormat() + getRecTransType() + getText()  + getRecTerm();
        
    }
}
