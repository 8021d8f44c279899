/*
 * Models an FQ record with a one-character transaction type and a four-position numeric "more"
 * value, between the type, format and terminator. The reader constructors trim and parse the value
 * text, then store it through setMore, which hands an int to formatRec, so the field is rebuilt
 * from a number rather than kept as read. getIntMore converts the stored text back to an int
 * through TextUtils.toInteger.
 */
package com.lordetra.android.yakchat.api;

import com.lordetra.android.yakchat.utils.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class FQ_Record extends Record {
    private static final long serialVersionUID = 5185470169440565710L;
    
    /* fields lengths */
    private static final int REC_TRANS_TYPE_LENGTH = 1;
    private static final int REC_MORE_LENGTH = 4;
    
    /* fields */
    private String mRecType;
    private String mRecFormat;
    private String mTransType;
    private String mMore;
    
    public FQ_Record(){
        setRecType("FQ");
        setRecTerm("*");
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

    /**
     * Takes an int, so callers pass a count rather than text, and formatRec applies the
     * four-position width.
     */
    public void setMore(int more) {
        mMore = formatRec(more, REC_MORE_LENGTH);
    }

    public String getMore() {
        return mMore;
    }
    
    public int getIntMore(){
        return TextUtils.toInteger(mMore);
    }

    public void setTransType(String transType) {
        mTransType = formatRec(transType, REC_TRANS_TYPE_LENGTH);
    }

    public String getTransType() {
        return mTransType;
    }
    
    public String toString(){
       // Both reader constructors follow this layout after the type code.
       return getRecType() + getRecFormat() + getTransType() + getMore() + getRecTerm();
    }

    public FQ_Record(StringReader reader) throws IOException {
        char[] tmp = new char[512];
        setRecType("FQ");
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));

        reader.read(tmp, 0, REC_TRANS_TYPE_LENGTH);
        setTransType(new String(tmp));
        
        reader.read(tmp, 0, REC_MORE_LENGTH);
        // String.trim drops leading and trailing characters up to and including the space, which
        // covers the zero characters left in the unused part of the buffer. A blank field
        // therefore becomes empty and is stored as 0, so "   7" yields 7 and "    " yields 0.
        String val = new String(tmp).trim();
        if (val.length() > 0){
            Integer i = TextUtils.toInteger(val);
            setMore(i);
        } 
        else {
            setMore(0);    
        }
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
     }
    
    public FQ_Record(ByteArrayInputStream reader){
        setRecType("FQ");
        
        byte[] tmp = new byte[5];
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));

        tmp = new byte[5];
        reader.read(tmp, 0, REC_TRANS_TYPE_LENGTH);
        setTransType(new String(tmp));
        
        tmp = new byte[5];
        // The byte path applies the same trim-then-parse rule, with blank meaning zero, as the
        // character path.
        reader.read(tmp, 0, REC_MORE_LENGTH);
        String val = new String(tmp).trim();
        if (val.length() > 0){
            Integer i = TextUtils.toInteger(val);
            setMore(i);
        } 
        else {
            setMore(0);    
        }
        
        tmp = new byte[5];
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
     }

}
