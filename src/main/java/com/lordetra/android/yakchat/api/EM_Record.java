/*
 * Models an EM record that carries one text value, the email address in the one-argument
 * constructor, between a two-character type, a one-character format and a terminator. Values are
 * set directly or read in sequence from a StringReader or a ByteArrayInputStream. toString joins
 * the fields back in that same sequence, so the read order and toString must change together.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class EM_Record extends Record {
    private static final long serialVersionUID = 9045228749499572487L;
    
    /* field lengths */
    private static final int REC_TEXT_LENGTH = 100;
    
    //fields
    private String mRecType;
    private String mRecFormat;
    private String mText;
    
    public EM_Record(){
        setRecType("EM");
        setRecFormat("D");
        setRecTerm("*");
    }
    
    /**
     * The text is set before the type, format and terminator, and setText does not depend on them,
     * so this order has no effect on the result.
     */
    public EM_Record(String email){
        setText(email);
        setRecType("EM");
        setRecFormat("D");
        setRecTerm("*");
    }
    
    public void setText(String text) {
        mText = formatRec(text, REC_TEXT_LENGTH);
    }
    
    public String getText() {
        return mText;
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
    
    public String toString() { 
        // This concatenation order is the layout that both reader constructors expect. The type
        // code is written first here, but neither reader reads it.
        return getRecType() + getRecFormat() + getText() + getRecTerm();
    }
    
    /**
     * Reading starts at the format character, so the stream must already be positioned just past
     * the two-character type code.
     */
    public EM_Record(StringReader reader) throws IOException{
        char[] tmp = new char[1024];
        setRecType("EM");
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));
        
        reader.read(tmp, 0, REC_TEXT_LENGTH);
        setText(new String(tmp));
        
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
    }
    
    public EM_Record(ByteArrayInputStream reader){
        setRecType("EM");
        
        byte[] tmp = new byte[101];
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));
        
        // A new zero-filled array before each read keeps the previous field's bytes out of this
        // field's string. The bytes are decoded with the platform default charset.
        tmp = new byte[101];
        reader.read(tmp, 0, REC_TEXT_LENGTH);
        setText(new String(tmp));
        
        tmp = new byte[101];
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
    }

}
