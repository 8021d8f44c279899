/*
 * Models an MT record whose payload is a three-position count, between the type, format and
 * terminator fields. The count is stored only through setRecCount(int), so both reader
 * constructors parse the text to an integer first and formatRec rebuilds the field from that
 * number. getIntRecCount converts it back. The no-argument constructor also sets format "D", so a
 * new record needs only a count before toString has every field.
 */
package com.lordetra.android.yakchat.api;

import com.lordetra.android.yakchat.utils.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class MT_Record extends Record {
    private static final long serialVersionUID = 4046635261895881158L;

    /**
     * Type and format start empty, so toString has text for them even before a setter runs.
     */
    private String mRecType  = ""; 
    private String mRecFormat  = ""; 
    private String mRecCount;
    
    /* length fields  */
    private static final int REC_COUNT_LENGTH = 3;
    
    public MT_Record(){
        setRecType("MT");
        setRecTerm("*");
        setRecFormat("D");
    }
    
    public MT_Record(ByteArrayInputStream reader){
        setRecType("MT");
         
        byte[] tmp = new byte[4];
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));
        
        tmp = new byte[4];
        reader.read(tmp, 0, REC_COUNT_LENGTH);
        // Trimming removes surrounding spaces and the unused zero bytes of the four-byte buffer
        // before the text is converted to an integer.
        Integer i = TextUtils.toInteger(new String(tmp).trim());
        setRecCount(i);
        
        tmp = new byte[4];
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
    }
    
    public MT_Record(StringReader reader) throws IOException{
        char[] tmp = new char[1024];
        setRecType("MT");
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));
        
        reader.read(tmp, 0, REC_COUNT_LENGTH);
        // The character path applies the same trim-then-convert step, and the trim also drops the
        // zero characters left in the unused part of the 1024-character buffer.
        Integer i = TextUtils.toInteger(new String(tmp).trim());
        setRecCount(i);
        
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
    }

    public void setRecCount(int mRecCount) {
        this.mRecCount = formatRec(mRecCount, REC_COUNT_LENGTH);
    }

    public String getRecCount(){
        return mRecCount;
    }
    
    public int getIntRecCount(){
        return TextUtils.toInteger(mRecCount);
    }
    
    public String toString(){
        // The count sits between format and terminator, matching the read order in both reader
        // constructors.
        return getRecType() + getRecFormat() + getRecCount() + getRecTerm();
        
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

   
}
