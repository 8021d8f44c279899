/*
 * Models an ME record that carries a message: a fourteen-character timestamp, a hundred-character
 * sender field, a two-character part value and 120 bytes of text, framed by type, format and
 * terminator. The text is kept as a byte array while the other fields are strings, and toString
 * decodes those bytes with the platform default charset when it assembles the record. The sender
 * field holds comma-separated values that the getSender methods split apart. Two reader
 * constructors fill the fields from a StringReader or a ByteArrayInputStream.
 */
package com.lordetra.android.yakchat.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

public class ME_Record extends Record {
    private static final long serialVersionUID = -8119482193942749196L;
    
    /* fields length */
    private static final int REC_TIME_STAMP_LENGTH = 14;
    /**
     * Width of the sender field. Its content is split on commas into an id, a name and a
     * last-login value.
     */
    private static final int REC_YAK_ID_LENGTH = 100;
    private static final int REC_PART_LENGTH = 2;
    private static final int REC_TEXT_LENGTH = 120;
    
    /* fields */
    private String mRecType;
    private String mRecFormat;
    private String mTimeStamp;
    private String mYakId;
    private String mPart;
    /**
     * Holds the message body as raw bytes, so setText uses the byte-array overload of formatRec.
     */
    private byte[] mText;
    
    public ME_Record(){
        setRecType("ME");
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

public String toString(){
        // If the text is null, the four letters null are appended, because string concatenation
        // renders a null reference that way. Otherwise the bytes are decoded with the platform
        // default charset.
        return getRecType() + getRecFormat() + getTimeStamp() + getYakId() + getPart() + (mText == null ? null : new String(mText)) + getRecTerm();
        
    }

    public void setTimeStamp(String timeStamp) {
        mTimeStamp = formatRec(timeStamp, REC_TIME_STAMP_LENGTH);
    }

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public void setYakId(String yakId) {
        mYakId = formatRec(yakId, REC_YAK_ID_LENGTH);
    }

    public String getYakId() {
        return mYakId;
    }
    
    public String getSenderId(){
        // Splits on commas and takes the first part: for a value shaped id,name,login this returns
        // id. A null sender field raises NullPointerException.
        return mYakId.split(",")[0];
    }
    
    public String getSenderName(){
        // Index 1 needs at least one comma. Without one, String.split yields a single element and
        // this throws ArrayIndexOutOfBoundsException.
        return mYakId.split(",")[1];
    }
    
    public String getSenderLastLogin(){
        // Index 2 exists only when the sender field contains at least two commas.
        return mYakId.split(",")[2];
    }

    public void setPart(String part) {
        mPart = formatRec(part, REC_PART_LENGTH);
    }

    public String getPart() {
        return mPart;
    }
    
    public void setText(byte[] text) {
        mText = formatRec(text, REC_TEXT_LENGTH);
    }

    public byte[] getText() {
        return mText;
    }
  
    public ME_Record (StringReader reader) throws IOException{
        char[] tmp = new char[512];
        setRecType("ME");
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));
        
        reader.read(tmp, 0, REC_TIME_STAMP_LENGTH);
        setTimeStamp(new String(tmp));
        
        reader.read(tmp, 0, REC_YAK_ID_LENGTH);
        setYakId(new String(tmp));
        
        reader.read(tmp, 0, REC_PART_LENGTH);
        setPart(new String(tmp));
        
        // Consumes the 120 text characters so that the following read lands on the terminator.
        reader.read(tmp, 0, REC_TEXT_LENGTH);
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
     }
    
    /**
     * ByteArrayInputStream version
     * @param reader
     */
    public ME_Record (ByteArrayInputStream reader){
        setRecType("ME");
        
        byte[] tmp = new byte[1];
        
        reader.read(tmp, 0, 1);
        setRecFormat(new String(tmp));
        
        // Each buffer is sized exactly to its field, so new String sees only that field's bytes.
        tmp = new byte[REC_TIME_STAMP_LENGTH];
        reader.read(tmp, 0, REC_TIME_STAMP_LENGTH);
        setTimeStamp(new String(tmp));
        
        tmp = new byte[REC_YAK_ID_LENGTH];
        reader.read(tmp, 0, REC_YAK_ID_LENGTH);
        setYakId(new String(tmp));
        
        tmp = new byte[REC_PART_LENGTH];
        reader.read(tmp, 0, REC_PART_LENGTH);
        setPart(new String(tmp));
        
        // The text stays as bytes and goes to setText without being decoded.
        tmp = new byte[REC_TEXT_LENGTH];
        reader.read(tmp, 0, REC_TEXT_LENGTH);
        setText(tmp);
        
        tmp = new byte[1];
        reader.read(tmp, 0, 1);
        setRecTerm(new String(tmp));
     }
}
